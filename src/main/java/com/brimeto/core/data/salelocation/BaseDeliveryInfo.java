/*
 * Carries the delivery options for one article at one sale location, read from JSON through Gson
 * field names. Standard delivery and standard pickup share the StandardDelivery shape, while
 * virtual delivery only says whether it is possible. Numeric fields start at -1, so a value never
 * set stays apart from a real 0. Callers read everything through getters and setters.
 */
package com.brimeto.core.data.salelocation;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class BaseDeliveryInfo {

    @SerializedName("sale_location_id")
    private String saleLocationId;

    /**
     * Holds -1 until an article number is set.
     */
    @SerializedName("article")
    private int article = -1;

    @SerializedName("standard_delivery")
    private StandardDelivery standardDelivery;

    /**
     * Same type as standardDelivery, so pickup carries the same price, time and possibility
     * fields.
     */
    @SerializedName("standard_pickup")
    private StandardDelivery standardPickup;

    @SerializedName("virtual_delivery")
    private VirtualDelivery virtualDelivery;

    public String getSaleLocationId() {
        return saleLocationId;
    }

    public void setSaleLocationId(String saleLocationId) {
        this.saleLocationId = saleLocationId;
    }

    public int getArticle() {
        return article;
    }

    public void setArticle(int article) {
        this.article = article;
    }

    public StandardDelivery getStandardDelivery() {
        return standardDelivery;
    }

    public void setStandardDelivery(StandardDelivery standardDelivery) {
        this.standardDelivery = standardDelivery;
    }

    public StandardDelivery getStandardPickup() {
        return standardPickup;
    }

    public void setStandardPickup(StandardDelivery standardPickup) {
        this.standardPickup = standardPickup;
    }


    public VirtualDelivery getVirtualDelivery() {
        return virtualDelivery;
    }

    public void setVirtualDelivery(VirtualDelivery virtualDelivery) {
        this.virtualDelivery = virtualDelivery;
    }

    /**
     * Non-static inner class, so creating one in code needs an enclosing instance, as in info.new
     * StandardDelivery().
     */
    public class StandardDelivery {

        @SerializedName("time_iso8601")
        private Date timeISO8601;

        /**
         * Starts at -1 rather than 0, so a free option and an unset price read differently.
         */
        @SerializedName("price")
        private int price = -1;

        @SerializedName("lead_time_mins")
        private int leadTime = -1;

        @SerializedName("order_before_time_mins")
        private int orderBeforeTime = -1;

        @SerializedName("order_before_delivery_time_mins")
        private int orderBeforeDeliveryTime = -1;

        /**
         * False until set, so an option counts as unavailable unless it is marked possible.
         */
        @SerializedName("possible")
        private boolean possible = false;

        /**
         * Holds a count, not the locations themselves; -1 means it was never set.
         */
        @SerializedName("pickup_locations")
        private int pickupLocations = -1;

        public Date getTimeISO8601() {
            return timeISO8601;
        }

        public void setTimeISO8601(Date timeISO8601) {
            this.timeISO8601 = timeISO8601;
        }

        public int getPrice() {
            return price;
        }

        public void setPrice(int price) {
            this.price = price;
        }

        public int getLeadTime() {
            return leadTime;
        }

        public void setLeadTime(int leadTime) {
            this.leadTime = leadTime;
        }

        public int getOrderBeforeTime() {
            return orderBeforeTime;
        }

        public void setOrderBeforeTime(int orderBeforeTime) {
            this.orderBeforeTime = orderBeforeTime;
        }

        public int getOrderBeforeDeliveryTime() {
            return orderBeforeDeliveryTime;
        }

        public void setOrderBeforeDeliveryTime(int orderBeforeDeliveryTime) {
            this.orderBeforeDeliveryTime = orderBeforeDeliveryTime;
        }

        public boolean isPossible() {
            return possible;
        }

        public void setPossible(boolean possible) {
            this.possible = possible;
        }

        public int getPickupLocations() {
            return pickupLocations;
        }

        public void setPickupLocations(int pickupLocations) {
            this.pickupLocations = pickupLocations;
        }
    }

    /**
     * Also a non-static inner class; it has only the possible flag, which defaults to false.
     */
    public class VirtualDelivery {
        @SerializedName("possible")
        private boolean possible;

        public boolean isPossible() {
            return possible;
        }

        public void setPossible(boolean possible) {
            this.possible = possible;
        }
    }
}
