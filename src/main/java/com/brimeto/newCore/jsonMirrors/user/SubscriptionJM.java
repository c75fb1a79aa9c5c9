/*
 * Gson mirror of a subscription reply: subscription_id and a success flag that reads false when
 * absent.
 */
package com.brimeto.newCore.jsonMirrors.user;

import com.google.gson.annotations.SerializedName;

public class SubscriptionJM {

    @SerializedName("subscription_id")
    public String subscriptionId;

    @SerializedName("success")
    public boolean success;

}
