/*
 * Plain holder that pairs a list of order items with per-item returnable and selected flag lists
 * and a total; nothing here keeps the lists the same length.
 */
package com.brimeto.ui.fragments.orders;

import com.brimeto.core.notificationObjects.bunny.OrderDetailsItem;

import java.util.ArrayList;

public class OrdersCart {

    public ArrayList<OrderDetailsItem> items;
    public ArrayList<Boolean> canBeReturnedFlags = new ArrayList<>();
    public ArrayList<Boolean> selectedFlags = new ArrayList<>();
    public float total;
}
