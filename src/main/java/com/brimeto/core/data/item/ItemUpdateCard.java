/*
 * Bundles the price, rating, info, filter and promo parts of one item, keyed by article number, as
 * read from JSON; it has no table mapping. update merges another card into this one part by part
 * and keeps the newer of each. isFull tells whether all five parts are present.
 */
package com.brimeto.core.data.item;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;
import com.brimeto.core.sync.Required;

public class ItemUpdateCard {


    @SerializedName("article")
    @JsonProperty("article")
    @Required
    public int article;

    @SerializedName("product_type")
    @JsonProperty("product_type")
    public String product_type;

    @SerializedName("product_subtype")
    @JsonProperty("product_subtype")
    public String product_subtype;

    @SerializedName("price")
    @JsonProperty("price")
    public ItemPrice price;

    @SerializedName("rating")
    @JsonProperty("rating")
    public ItemRating rating;

    @SerializedName("info")
    @JsonProperty("info")
    public ItemInfo info;

    @SerializedName("filter")
    @JsonProperty("filter")
    public ItemFilter filter;

    @SerializedName("promo")
    @JsonProperty("promo")
    public ItemPromo promo;

    public ItemUpdateCard() {
    }

    public boolean isFull(){
        return (price != null) && (rating != null) && (info != null) && (promo != null) && (filter != null);
    }
    /**
     * A part is replaced only when the incoming one is non-null and either there is no current one
     * or the current timestamp sorts strictly before the incoming one as a String. With "100" held
     * and "101" incoming the part is replaced; with equal timestamps the current one stays.
     * article is never changed.
     */
    public void update(final ItemUpdateCard card) {
        if (card.price != null && (price == null || price.timestamp.compareTo(card.price.timestamp) < 0)) {
            price = card.price;
        }
        if (card.rating != null && (rating == null || rating.timestamp.compareTo(card.rating.timestamp) < 0)) {
            rating = card.rating;
        }
        if (card.info != null && (info == null || info.timestamp.compareTo(card.info.timestamp) < 0)) {
            info = card.info;
        }
        if (card.promo != null && (promo == null || promo.timestamp.compareTo(card.promo.timestamp) < 0)) {
            promo = card.promo;
        }
        if (card.filter != null && (filter == null || filter.timestamp.compareTo(card.filter.timestamp) < 0)) {
            filter = card.filter;
        }
        // The type strings are overwritten only by non-null values, with no timestamp check.
        if (card.product_type != null){
            product_type  = card.product_type;
        }
        if (card.product_subtype != null){
            product_subtype  = card.product_subtype;
        }
    }

    @Override
    public String toString() {
        return "{" +
                "article: " + article +
                ", price: " + price +
                ", rating: " + rating +
                ", info: " + info +
                ", promo: " + promo +
                ", filter: " + filter +
                '}';
    }
}
