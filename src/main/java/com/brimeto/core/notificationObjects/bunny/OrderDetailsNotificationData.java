/*
 * Gson-mapped details of a single order: identifiers and statuses, payments, line items, a
 * delivery block, prices and return flags, plus the inherited errors list. Money fields differ in
 * type: total_price and each payment amount are ints, while bonus and delivery_price are strings,
 * and campaigns is also a plain string. The created_iso8601 value is read into a Date, but the
 * delivery's datetime_iso8601 stays a raw string.
 */
package com.brimeto.core.notificationObjects.bunny;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;

public class OrderDetailsNotificationData extends BaseBunnyNotificationData {
    @SerializedName("bonus")
    public String bonus;


    @SerializedName("payments")
    public ArrayList<Payment> payments;

    /**
     * Non-static inner class; one entry per payment, each with an amount, name and type.
     */
    public class Payment {
        @SerializedName("amount")
        public int amount;

        @SerializedName("name")
        public String name;

        @SerializedName("type")
        public String type;
    }

    /**
     * An order-level count read from the same key name that OrderDetailsItem reads for each line.
     */
    @SerializedName("number_available_for_return")
    public int availableForReturn;

    @SerializedName("order_id")
    public String orderId;

    @SerializedName("status")
    public String status;

    @SerializedName("customer_order_status")
    public String customerOrderStatus;

    @SerializedName("order_number")
    public String orderNumber;

    @SerializedName("is_online")
    public boolean isOnline;

    @SerializedName("created_iso8601")
    public Date created_iso8601;

    @SerializedName("items")
    public ArrayList<OrderDetailsItem> items;

    @SerializedName("campaigns")
    public String campaigns;

    @SerializedName("can_be_returned")
    public boolean canBeReturned;

    @SerializedName("delivery_price")
    public String deliveryPrice;

    @SerializedName("total_price")
    public int totalPrice;

    @SerializedName("sale_location_name")
    public String saleLocationName;

    @SerializedName("delivery")
    public Delivery delivery;

    public class Delivery {
        @SerializedName("address")
        public String address;

        @SerializedName("datetime_iso8601")
        public String datetime_iso8601;

        @SerializedName("city")
        public String city;

        @SerializedName("name")
        public String name;

        @SerializedName("type")
        public String type;
    }

}
