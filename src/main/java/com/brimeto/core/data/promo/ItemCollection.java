/*
 * Holds a titled list of item cards parsed from JSON by Gson; unlike the banner, it has no
 * database mapping.
 */
package com.brimeto.core.data.promo;

import com.google.gson.annotations.SerializedName;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.support.ItemCardList;

public class ItemCollection {

    @SerializedName("collection_title")
    public String title;

    @SerializedName("is_log")
    public boolean isLog;

    @SerializedName("items")
    public ItemCardList items;

    @SerializedName("timestamp")
    public String timestamp;

    /**
     * Lists only the article of each card, each followed by a space, e.g. "[101 202 ]". It prints
     * null when either the wrapper or its inner list is missing.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("{");
        builder.append("title: ").append(title);
        builder.append(", isLog: ").append(isLog);
        builder.append(", items: ");
        if (items != null && items.items != null) {
            builder.append("[");
            for (ItemCard item : items.items) {
                builder.append(item.article + " ");
            }
            builder.append("]");
        } else {
            builder.append("null");
        }
        builder.append(", timestamp: ").append(timestamp);
        builder.append("}");
        return builder.toString();
    }
}
