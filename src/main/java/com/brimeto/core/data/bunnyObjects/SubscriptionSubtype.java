/*
 * Gson model of a subscription subtype's ordering and sale rules. convertToString and
 * parseFromString make a round trip through a JSON string.
 */
package com.brimeto.core.data.bunnyObjects;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

public class SubscriptionSubtype {

    @SerializedName("id")
    public String id;

    @SerializedName("digital_product_type")
    public String digitalProductType;

    @SerializedName("max_order_qty")
    public int maxOrderQty;

    @SerializedName("require_authentication")
    public boolean requireAuthentication;

    @SerializedName("listing")
    public boolean listing;

    @SerializedName("sale_with_products")
    public boolean saleWithProducts;

    @SerializedName("sale_separate_product")
    public boolean saleSeparateProduct;

    /**
     * Builds a default Gson on each call and writes keys under their SerializedName names, such as
     * max_order_qty, which are the keys parseFromString reads back.
     */
    public String convertToString() {
        return new GsonBuilder().create().toJson(this, SubscriptionSubtype.class);
    }

    /**
     * Gson returns null for a null input and throws JsonSyntaxException on malformed JSON.
     */
    public static SubscriptionSubtype parseFromString(final String json) {
        return new GsonBuilder().create().fromJson(json, SubscriptionSubtype.class);
    }

}
