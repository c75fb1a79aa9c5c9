/*
 * Holds a basket's delivery and pickup options. The constructor starts both lists empty. The
 * queries report emptiness, whether there are pickups, and whether the only delivery is the
 * electronic one.
 */
package com.brimeto.newCore.dataTransferObjects;

import com.brimeto.newCore.jsonMirrors.basket3.GetDeliveryOffersJM;

import java.util.ArrayList;

public class DeliveryOffersDTO {
    public static final String VIRTUAL_ELECTRONIC_DELIVERY = "virtual.electronic_delivery";

    public ArrayList<BasketDeliveryDTO> deliveries;
    public ArrayList<PickupPointDTO> pickups;

    public DeliveryOffersDTO(GetDeliveryOffersJM basket) {
        deliveries = new ArrayList<>();
        pickups = new ArrayList<>();
    }

    public boolean isEmpty() {
        return deliveries.isEmpty() && pickups.isEmpty();
    }

    /**
     * True only for exactly one delivery whose offer id equals VIRTUAL_ELECTRONIC_DELIVERY,
     * ignoring case.
     */
    public boolean hasDigitalDeliveryOnly() {
        return deliveries.size() == 1 && deliveries.get(0).deliveryOfferId != null && VIRTUAL_ELECTRONIC_DELIVERY.equalsIgnoreCase(deliveries.get(0).deliveryOfferId);
    }

    public boolean hasPickups() {
        boolean result = !pickups.isEmpty();
        return result;
    }
}
