/*
 * Holds an item's price and stock state for a sale location id, with ORMLite column mappings and
 * JSON names for Gson and Jackson. The nested StockStatus enum gives the stock states their JSON
 * strings. update refreshes a held instance from another one, and equals and hashCode cover all
 * eleven fields.
 */
package com.brimeto.core.data.item;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.brimeto.core.sync.Required;

public class ItemPrice {

    /**
     * Gson reads and writes each constant by its SerializedName string, and toString returns that
     * same string. The ENUM_STRING column holds the constant name instead, such as IN_STOCK.
     */
    public enum StockStatus {
        @SerializedName("not_in_stock")
        NOT_IN_STOCK("not_in_stock"),
        @SerializedName("in_stock")
        IN_STOCK("in_stock"),
        @SerializedName("display_item")
        DISPLAY_ITEM("display_item"),
        @SerializedName("is_blocked")
        IS_BLOCKED("is_blocked"),
        @SerializedName("is_archived")
        IS_ARCHIVED("is_archived"),
        @SerializedName("pre_order")
        PRE_ORDER("pre_order");

        /**
         * Same value as the constant's SerializedName, so toString output matches the JSON form.
         */
        private final String text;

        private StockStatus(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Primary key with no JSON name; update leaves it unchanged.
     */
    @DatabaseField(id = true)
    public String id;

    @DatabaseField
    @SerializedName("sale_location")
    @JsonProperty("sale_location")
    @Required
    public String saleLocationId;

    /**
     * Plain float, so a missing JSON value leaves 0.0f rather than null.
     */
    @DatabaseField
    @SerializedName("price")
    @JsonProperty("price")
    @Required
    public float price;

    @DatabaseField
    @SerializedName("old_price")
    @JsonProperty("old_price")
    public float oldPrice;

    @DatabaseField
    @SerializedName("old_price_percent_difference")
    @JsonProperty("old_price_percent_difference")
    public String oldPricePercentDifference;

    @DatabaseField
    @SerializedName("old_price_difference")
    @JsonProperty("old_price_difference")
    public String oldPriceDifference;

    @DatabaseField
    @SerializedName("quantity")
    @JsonProperty("quantity")
    @Required
    public int quantity;

    @DatabaseField(dataType = DataType.ENUM_STRING)
    @SerializedName("stock_status")
    @JsonProperty("stock_status")
    @Required
    public StockStatus stockStatus;

    @DatabaseField
    @SerializedName("user_can_order")
    @JsonProperty("user_can_order")
    @Required
    public boolean userCanOrder;

    /**
     * Only a Gson name is given here, and update does not copy this field, so it keeps its old
     * value after an update.
     */
    @DatabaseField
    @SerializedName("other_city_shops_in_stock")
    public int otherShopsCount;

    @DatabaseField
    @SerializedName("timestamp")
    @JsonProperty("timestamp")
    @Required
    public String timestamp;

    public ItemPrice() {
    }

    /**
     * Copies every field except id and otherShopsCount. The parameter shares its name with the
     * price field, hence this.price on the left.
     */
    public void update(final ItemPrice price) {
        saleLocationId = price.saleLocationId;
        this.price = price.price;
        oldPrice = price.oldPrice;
        oldPricePercentDifference = price.oldPricePercentDifference;
        oldPriceDifference = price.oldPriceDifference;
        quantity = price.quantity;
        stockStatus = price.stockStatus;
        userCanOrder = price.userCanOrder;
        timestamp = price.timestamp;
    }

    @Override
    public String toString() {
        return "{" +
                "id: " + id +
                ", saleLocationId: " + saleLocationId +
                ", price: " + price +
                ", oldPrice: " + oldPrice +
                ", oldPricePercentDifference: " + oldPricePercentDifference +
                ", oldPriceDifference: " + oldPriceDifference +
                ", quantity: " + quantity +
                ", stockStatus: " + stockStatus +
                ", userCanOrder: " + userCanOrder +
                ", otherShopsCount: " + otherShopsCount +
                ", timestamp: " + timestamp +
                '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final ItemPrice price = (ItemPrice) o;

        // Float.compare makes NaN equal to NaN and keeps 0.0f apart from -0.0f.
        if (Float.compare(price.oldPrice, oldPrice) != 0) return false;
        if (Float.compare(price.price, this.price) != 0) return false;
        if (quantity != price.quantity) return false;
        if (userCanOrder != price.userCanOrder) return false;
        if (id != null ? !id.equals(price.id) : price.id != null) return false;
        if (oldPriceDifference != null ? !oldPriceDifference.equals(price.oldPriceDifference) : price.oldPriceDifference != null) {
            return false;
        }
        if (oldPricePercentDifference != null ? !oldPricePercentDifference.equals(price.oldPricePercentDifference) : price.oldPricePercentDifference != null) {
            return false;
        }
        if (saleLocationId != null ? !saleLocationId.equals(price.saleLocationId) : price.saleLocationId != null) {
            return false;
        }
        // Enum constants are singletons, so comparing references is enough.
        if (stockStatus != price.stockStatus) return false;
        if (otherShopsCount != price.otherShopsCount) return false;
        return !(timestamp != null ? !timestamp.equals(price.timestamp) : price.timestamp != null);

    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (saleLocationId != null ? saleLocationId.hashCode() : 0);
        // In Java -0.0f == +0.0f is true, so both signed zeros add 0 and any other value adds its
        // bit pattern. NaN adds the canonical NaN bits, which matches equals treating NaNs as
        // equal.
        result = 31 * result + (price != +0.0f ? Float.floatToIntBits(price) : 0);
        result = 31 * result + (oldPrice != +0.0f ? Float.floatToIntBits(oldPrice) : 0);
        result = 31 * result + (oldPricePercentDifference != null ? oldPricePercentDifference.hashCode() : 0);
        result = 31 * result + (oldPriceDifference != null ? oldPriceDifference.hashCode() : 0);
        result = 31 * result + quantity;
        result = 31 * result + (stockStatus != null ? stockStatus.hashCode() : 0);
        // true adds 1 and false adds 0 before the next multiply by 31.
        result = 31 * result + (userCanOrder ? 1 : 0);
        result = 31 * result + (otherShopsCount);
        result = 31 * result + (timestamp != null ? timestamp.hashCode() : 0);
        return result;
    }

}
