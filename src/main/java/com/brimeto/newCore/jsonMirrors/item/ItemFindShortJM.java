/*
 * Gson mirror of an item search response whose items become ItemCard objects. toItemCardsMapper,
 * an RxJava Function, first runs finalSaleMutatePrice, which rewrites each item's price fields in
 * place. It then runs toItemCards, which wraps each item together with listName.
 */
package com.brimeto.newCore.jsonMirrors.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.item.ItemPrice;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;

import java.util.ArrayList;

public class ItemFindShortJM {

    @SerializedName("elapsed")
    @Expose
    public String elapsed;
    @SerializedName("server_time")
    @Expose
    public String serverTime;
    @SerializedName("processed_by")
    @Expose
    public String processedBy;
    @SerializedName("items")
    @Expose
    public ArrayList<ItemJM> items = null;

    public String listName;

    @NonNull
    public ArrayList<ItemCard> toItemCards() {
        // items must be non-null here; unlike finalSaleMutatePrice, this loop does not check for
        // null.
        ArrayList<ItemCard> result = new ArrayList<>();
        for (ItemJM jm : items)
            result.add(new ItemCard(jm, listName));
        return result;
    }

    @NonNull
    public static Function<ItemFindShortJM, ArrayList<ItemCard>> toItemCardsMapper() {
        return jm -> jm.finalSaleMutatePrice().toItemCards();
    }

    public ItemFindShortJM finalSaleMutatePrice() {
        if (items != null && !items.isEmpty()) {
            for (ItemJM jm : items) {
                if (jm != null && jm.extras != null && jm.price != null) {
                    float maxFinalPrice = jm.extras.getMaxPrice();
                    // A result of -1 means no stock entry qualified, so the item is marked
                    // NOT_IN_STOCK, and its price then becomes -1 after the cast.
                    if (maxFinalPrice < 0) {
                        jm.stockStatus = ItemPrice.StockStatus.NOT_IN_STOCK;
                    }
                    jm.price = (int) maxFinalPrice;
                    // The old price is zeroed when it is below the new price; for example,
                    // oldPrice 600 against a maximum of 700 clears both old price fields.
                    if (jm.extras.oldPrice < maxFinalPrice) {
                        jm.extras.oldPrice = 0;
                        jm.extras.oldPriceDifference = 0;
                    }
                }
            }
        }
        return this;
    }
}
