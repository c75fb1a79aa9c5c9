/*
 * Gson-mapped line of an order's details: quantity, price, article, set info, statuses and return
 * eligibility. The set quantities qty_set and qty_in_set are strings while qty is an int and price
 * a float, so set values need parsing before any arithmetic. The count available for return and
 * the can_be_returned flag come from separate keys and are read independently.
 */
package com.brimeto.core.notificationObjects.bunny;

import com.google.gson.annotations.SerializedName;

public class OrderDetailsItem {
    @SerializedName("serial_number")
    public int serialNumber;

    @SerializedName("qty")
    public int qty;

    @SerializedName("price")
    public float price;

    @SerializedName("article")
    public String article;

    @SerializedName("set_name")
    public String setName;

    @SerializedName("customer_order_status")
    public String customerOrderStatus;

    @SerializedName("wws_number")
    public String wwsNumber;

    @SerializedName("title")
    public String title;

    @SerializedName("type")
    public String type;

    @SerializedName("qty_set")
    public String qtySet;

    @SerializedName("number_available_for_return")
    public int numberAvailableForReturn;

    @SerializedName("qty_in_set")
    public String qtyInSet;

    @SerializedName("online_order_id")
    public String onlineOrderId;

    @SerializedName("can_be_returned")
    public boolean canBeReturned;
}
