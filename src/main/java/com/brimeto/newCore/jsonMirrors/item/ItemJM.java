/*
 * Gson mirror of one item in a search response: price, stock status and quantity, identifiers and
 * titles, plus the nested ExtrasJM from which finalSaleMutatePrice rewrites price and stock
 * status.
 */
package com.brimeto.newCore.jsonMirrors.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brimeto.core.data.item.ItemPrice;

public class ItemJM {

    @SerializedName("price")
    @Expose
    public Integer price;
    @SerializedName("extras")
    @Expose
    public ExtrasJM extras;
    @SerializedName("stock_location_id")
    @Expose
    public String stockLocationId;
    @SerializedName("stock_status")
    @Expose
    public ItemPrice.StockStatus stockStatus;
    @SerializedName("quantity")
    @Expose
    public Integer quantity;
    @SerializedName("slug")
    @Expose
    public String slug;
    @SerializedName("article")
    @Expose
    public Integer article;
    @SerializedName("title")
    @Expose
    public String title;
    @SerializedName("brand_title")
    @Expose
    public String brandTitle;

    /**
     * True only when extras exists and both type strings match, ignoring case: SUBSCRIPTION and
     * cert_warranty_plus.
     */
    public boolean isWarranty() {
        return extras != null && "SUBSCRIPTION".equalsIgnoreCase(extras.productType) && "cert_warranty_plus".equalsIgnoreCase(extras.productSubtype);
    }

    /**
     * Requires extras to be present and the status to be IN_STOCK, so DISPLAY_ITEM counts as false
     * here, even though getMaxPrice accepts it.
     */
    public boolean userCanBuy() {
        return extras != null && ItemPrice.StockStatus.IN_STOCK.equals(stockStatus);
    }

}
