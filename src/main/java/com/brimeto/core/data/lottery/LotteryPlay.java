/*
 * Gson model of one lottery play result: the game id, the prizes won and the slip issued for it.
 * The two nested types are plain field holders with no logic.
 */
package com.brimeto.core.data.lottery;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class LotteryPlay {

    @SerializedName("game_id")
    public int gameId;

    @SerializedName("prizes")
    public ArrayList<LotteryPrize> prizes;

    @SerializedName("slip")
    public Slip slip;

    /**
     * One prize entry; type is a raw int from the JSON with no mapping here.
     */
    public class LotteryPrize {

        @SerializedName("description")
        public String description;

        @SerializedName("amount")
        public int amount;

        @SerializedName("type")
        public int type;

        @SerializedName("name")
        public String name;

        @SerializedName("id")
        public int id;
    }

    public class Slip {

        @SerializedName("datetime")
        public String datetime;

        @SerializedName("number")
        public int number;

        @SerializedName("pos_number")
        public String posNumber;
    }
}
