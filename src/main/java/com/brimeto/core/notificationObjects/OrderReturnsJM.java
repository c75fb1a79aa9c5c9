/*
 * Gson-mapped model of an order-returns response: the top-level returns array is parsed into
 * OrderReturnItemJM entries, each nesting its returned items, an account block, client info and
 * delivery info. The JSON value under each key has to match the Java type declared here, for
 * example total_price must fit an int.
 */
package com.brimeto.core.notificationObjects;

import com.google.gson.annotations.SerializedName;
import com.brimeto.core.data.support.CustomerHistoryOrders;
import com.brimeto.core.data.support.DeliveryHistoryOrders;
import com.brimeto.core.data.support.ItemsForHistoryOrder;

import java.util.ArrayList;
import java.util.Date;

public class OrderReturnsJM {
    /**
     * One return record; it and OrderReturnAccount are non-static inner classes, so Java code
     * creates them through an enclosing instance.
     */
    public class OrderReturnItemJM {
        /**
         * Bank and card details attached to a return, every one of them kept as a string.
         */
        public class OrderReturnAccount {
            @SerializedName("bank_name")
            public String bankName;
            @SerializedName("bank_account")
            public String bankAccount;
            @SerializedName("bank_corr_account")
            public String bankCorrAccount;
            @SerializedName("beneficiary_name")
            public String beneficiaryName;
            @SerializedName("bik")
            public String bik;
            @SerializedName("card_no")
            public String cardNo;
        }

        @SerializedName("created_iso8601")
        public Date createdDate;

        @SerializedName("rco_id")
        public String rco_id;

        @SerializedName("total_price")
        public int totalPrice;

        /**
         * Holds the entries under the items key, reusing the item type of the order history.
         */
        @SerializedName("items")
        public ArrayList<ItemsForHistoryOrder> arrayListWithItems;

        @SerializedName("account")
        public OrderReturnAccount orderReturnAccount;

        @SerializedName("sale_location_name")
        public String saleLocationName;

        @SerializedName("return_reason")
        public String returnReason;

        @SerializedName("wws_number")
        public String wwsNumber;

        @SerializedName("order_id")
        public String orderId;

        @SerializedName("status")
        public String status;

        @SerializedName("client_info")
        public CustomerHistoryOrders customerHistoryOrders;

        @SerializedName("payment_type")
        public String paymentType;

        @SerializedName("receiving_method")
        public String receivingMethod;

        @SerializedName("delivery")
        public DeliveryHistoryOrders deliveryHistoryOrders;

    }

    @SerializedName("returns")
    public ArrayList<OrderReturnItemJM> returns;
}
