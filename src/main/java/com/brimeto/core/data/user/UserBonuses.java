/*
 * Gson bonus record; the unannotated totalBonuses binds to a JSON key spelled the same way.
 */
package com.brimeto.core.data.user;

import com.google.gson.annotations.SerializedName;

public class UserBonuses {
    public int totalBonuses;
    @SerializedName("amount")
    public float bonusesAmount;
    @SerializedName("activated_iso8601")
    public String date;


}
