/*
 * Pairs a basket, parsed with GetBasketJM from the basket key, with a preview id string.
 */
package com.brimeto.newCore.jsonMirrors.basket3;

import com.google.gson.annotations.SerializedName;

public class SplitePreviewBasketJM {
    @SerializedName("basket")
    public GetBasketJM currentBasket;

    @SerializedName("preview_id")
    public String previewId;
}
