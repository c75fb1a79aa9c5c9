/*
 * Gson model of summary lottery figures: largest prize, winner count and bonus total.
 */
package com.brimeto.core.data.lottery;

import com.google.gson.annotations.SerializedName;

public class LotteryStatistics {

    @SerializedName("maximum_prize")
    public int maximumPrize;

    @SerializedName("total_winners")
    public int totalWinners;

    @SerializedName("total_bonuses")
    public int totalBonuses;
}
