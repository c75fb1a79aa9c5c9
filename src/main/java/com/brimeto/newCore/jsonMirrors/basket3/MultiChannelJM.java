/*
 * Lists the baskets tied to an email across channels, each with a channel, an update time and a
 * basket3 id.
 */
package com.brimeto.newCore.jsonMirrors.basket3;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

@SuppressWarnings("UnusedDeclaration")
public class MultiChannelJM {

    @SerializedName("email")
    public String email;

    @SerializedName("baskets")
    public ArrayList<MultichannelBasket> baskets = null;


    public class MultichannelBasket {

        @SerializedName("channel")
        @Expose
        public String channel;

        @SerializedName("updated_at")
        public String updateDate;

        @SerializedName("basket3_id")
        @Expose
        public String basket3id;
    }

}
