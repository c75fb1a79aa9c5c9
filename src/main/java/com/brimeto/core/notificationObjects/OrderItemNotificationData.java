/*
 * Gson-mapped payload of a customer's orders: a list of order entries plus name, surname, mobile
 * phone and email, with the errors list from the bunny base class. Each SerializedName binds a
 * field to its JSON key, so renaming a Java field leaves parsing unchanged, while editing an
 * annotation string changes which key is read.
 */
package com.brimeto.core.notificationObjects;

import com.google.gson.annotations.SerializedName;
import com.brimeto.core.notificationObjects.bunny.BaseBunnyNotificationData;

import java.util.ArrayList;
import java.util.Date;

public class OrderItemNotificationData extends BaseBunnyNotificationData {
    /**
     * A non-static inner class, so Java code that builds an OrderItem needs an enclosing
     * OrderItemNotificationData instance.
     */
    public class OrderItem {
        @SerializedName("created_iso8601")
        public Date createdDate;
        @SerializedName("is_online")
        public boolean isOnline;
        @SerializedName("total_price")
        public int totalPrice;
        @SerializedName("order_id")
        public String orderId;
        @SerializedName("status")
        public String status;
        @SerializedName("order_number")
        public String orderNumber;
        @SerializedName("customer_order_status")
        public String customerOrderStatus;

    }

    @SerializedName("orders")
    public ArrayList<OrderItem> orders;

    @SerializedName("name")
    public String name;

    @SerializedName("surname")
    public String surname;

    @SerializedName("mobile_phone")
    public String mobilePhone;

    @SerializedName("email")
    public String email;
}
