/*
 * Pairs a sale location with a distance that ShopListAdapter groups into sections.
 */
package com.brimeto.ui.fragments.shops;

import com.brimeto.core.data.salelocation.SaleLocation;

public class ShopEntry {
    public SaleLocation saleLocation;
    public double distance;
}
