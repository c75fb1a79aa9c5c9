/*
 * Describes price, quantity and stock status of one article at one sale location, as parsed from
 * JSON and stored as a child row of StockInfo. The foreign column's definition references
 * StockInfo(id) with on delete cascade. Each row gets a generated numeric key, while the parent
 * link has no JSON name and is set separately from parsing.
 */
package com.brimeto.core.data.item;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brimeto.core.sync.Required;

@DatabaseTable
public class StockAvailability {

    @DatabaseField(generatedId = true)
    public long id;

    @DatabaseField(columnDefinition = "references StockInfo(id) on delete cascade", foreign = true)
    public StockInfo stockInfo;

    @SerializedName("sale_location")
    @DatabaseField
    @Required
    public String saleLocationId;

    @SerializedName("price")
    @DatabaseField
    @Required
    public float price;

    @SerializedName("quantity")
    @DatabaseField
    @Required
    public int quantity;

    /**
     * Stored as the enum constant name; StockInfo.getMaxPrice counts only IN_STOCK and
     * DISPLAY_ITEM rows.
     */
    @SerializedName("stock_status")
    @DatabaseField(dataType = DataType.ENUM_STRING)
    @Required
    public ItemPrice.StockStatus stockStatus;

    @SerializedName("user_can_order")
    @DatabaseField
    @Required
    public boolean userCanOrder;

    @SerializedName("sale_location_title")
    @DatabaseField
    @Required
    public String saleLocationTitle;

    @SerializedName("sale_location_phone")
    @DatabaseField
    @Required
    public String saleLocationPhoneNumber;

    /**
     * Leaves out stockInfo so printing does not walk into the parent.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");

        sb.append("id: ").append(id);
        sb.append(", saleLocationId: ").append(saleLocationId);
        sb.append(", price: ").append(price);
        sb.append(", quantity: ").append(quantity);
        sb.append(", stockStatus: ").append(stockStatus);
        sb.append(", userCanOrder: ").append(userCanOrder);
        sb.append(", saleLocationTitle: ").append(saleLocationTitle);
        sb.append(", saleLocationPhoneNumber: ").append(saleLocationPhoneNumber);

        sb.append('}');
        return sb.toString();
    }

}
