/*
 * Holds three public lists of what a basket line can be given, and any of them may be null.
 */
package com.brimeto.ui.fragments.basket.newBasket.model;

import com.brimeto.newCore.dataTransferObjects.BasketItemDTO;
import com.brimeto.newCore.dataTransferObjects.BasketServiceDTO;
import com.brimeto.newCore.dataTransferObjects.BasketWarrantyDTO;

import java.util.ArrayList;

/** Services, warranties and items offered for a basket line. */
public class AvailabilitiesData {
    public ArrayList<BasketServiceDTO> services;
    public ArrayList<BasketWarrantyDTO> warranties;
    public ArrayList<BasketItemDTO> items;

    public boolean isEmpty() {
        // Null counts as empty, so the result is true only when all three lists are null or empty.
        return (services == null || services.isEmpty())
                && (warranties == null || warranties.isEmpty())
                && (items == null || items.isEmpty());
    }
}
