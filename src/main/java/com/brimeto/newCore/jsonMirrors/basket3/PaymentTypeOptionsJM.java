/*
 * Mirrors a list of payment options, each with an optional promo data block, and finds that block
 * by option name.
 */
package com.brimeto.newCore.jsonMirrors.basket3;

import com.google.gson.annotations.SerializedName;
import com.brimeto.core.notificationObjects.bunny.Injection;

import java.util.ArrayList;

public class PaymentTypeOptionsJM {

    public class PaymentOption {
        @SerializedName("payment_option_name")
        public String paymentOptionName;

        @SerializedName("promo_data")
        public PromoData promoData;
    }

    public class PromoData {
        /**
         * An int, so a missing benefit reads as 0.
         */
        @SerializedName("benefit")
        public int benefit;
        @SerializedName("campaign_code")
        public String campaignCode;

        @SerializedName("outcome")
        public Injection.Outcome outcome;
    }


    @SerializedName("payment_options")
    public ArrayList<PaymentOption> allPaymentTypes;

    /**
     * Walks the list in order and returns the promo data of the first option whose name equals
     * paymentType exactly, case included. It returns null when nothing matches or the match has no
     * promo data. Both paymentType and the list must be non-null.
     */
    public PromoData getPromoData(String paymentType) {
        for(PaymentOption paymentOption: allPaymentTypes){
            if(paymentType.equals(paymentOption.paymentOptionName)){
                return paymentOption.promoData;
            }
        }
        return null;
    }
}
