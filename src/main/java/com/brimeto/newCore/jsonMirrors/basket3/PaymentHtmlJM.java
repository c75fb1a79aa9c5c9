/*
 * Holds one string read from the html key; null when that key is missing.
 */
package com.brimeto.newCore.jsonMirrors.basket3;

import com.google.gson.annotations.SerializedName;

public class PaymentHtmlJM {

    @SerializedName("html")
    public String html;
}
