/*
 * Gson mirror of a subscription entry listed in ExtrasJM: an article number and a sort position.
 */
package com.brimeto.newCore.jsonMirrors.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SubscriptionJM {

    @SerializedName("article")
    @Expose
    public Integer article;
    @SerializedName("sort")
    @Expose
    public Integer sort;
}
