/*
 * Gson-mapped card record: each field binds to the JSON key named in its annotation, and both
 * balances are parsed as floats.
 */
package com.brimeto.core.data.user;

import com.google.gson.annotations.SerializedName;

public class ActiveCard {
    @SerializedName("card_number")
    public String cardNumber;
    @SerializedName("status")
    public String status;
    @SerializedName("uid")
    public String uid;
    @SerializedName("balance")
    public float balance;
    @SerializedName("active_balance")
    public float activeBalance;

}
