/*
 * Groups all availability rows for one article and sale location under a string key built from
 * those two values, and derives the highest usable price among them. ORMLite fills
 * stockAvailabilities from the rows whose stockInfo points here.
 */
package com.brimeto.core.data.item;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.brimeto.BasketUtils;

import java.util.Collection;

@DatabaseTable
public class StockInfo {

    //ID=article-sale_location
    @DatabaseField(id = true)
    public String id;

    @DatabaseField(uniqueCombo = true)
    public String saleLocationId;

    @DatabaseField(uniqueCombo = true)
    public int article;

    @ForeignCollectionField
    public Collection<StockAvailability> stockAvailabilities;

    /**
     * Same article-dash-location format as RelationGroup.getId, e.g. 405-S12.
     */
    public static String getId(String saleLocationId, int article) {
        return article + "-" + saleLocationId;
    }

    public void generateId() {
        this.id = getId(saleLocationId, article);
    }

    /**
     * Returns the highest price among rows that are in stock or a display item, have positive
     * quantity and price, and whose location BasketUtils.hasSaleLocation accepts; -1 if none
     * qualify or the collection is null or empty. E.g. prices 10 (qty 2), 25 (qty 0), 18 (display
     * item, qty 1) give 18.
     */
    public float getMaxPrice() {
        float maxPriceInStock = -1;
        if (stockAvailabilities != null && !stockAvailabilities.isEmpty()) {
            for (StockAvailability stockAvailability : stockAvailabilities) {
                if ((stockAvailability.stockStatus == ItemPrice.StockStatus.IN_STOCK || stockAvailability.stockStatus == ItemPrice.StockStatus.DISPLAY_ITEM) && stockAvailability.quantity > 0 &&
                        stockAvailability.price > 0 && maxPriceInStock < stockAvailability.price && BasketUtils.hasSaleLocation(stockAvailability.saleLocationId))
                    maxPriceInStock = stockAvailability.price;
            }
        }
        return maxPriceInStock;
    }

}
