/*
 * Holds the single id read from the new_basket3_id key; null if missing.
 */
package com.brimeto.newCore.jsonMirrors.basket3;

import com.google.gson.annotations.SerializedName;

public class SoftSplitJM {
    @SerializedName("new_basket3_id")
    public String newBasket3id;
}
