/*
 * Holds the soft preview id and new basket3 id from a copy-with-reset-payment reply.
 */
package com.brimeto.newCore.jsonMirrors.basket3;

import com.google.gson.annotations.SerializedName;

public class CreateCopyWithResetPaymentJM {
    @SerializedName("soft_preview_id")
    public String softPreviewId;

    @SerializedName("new_basket3_id")
    public String newBasket3id;
}
