/*
 * Mirrors a payment status reply and adds two checks over its distributions list. isCrmPaid
 * answers yes or no, and getCrmPaid sums amounts. Both match a distribution only when its provider
 * name is "crm" and its status is "Holded" or "Debited", ignoring case.
 */
package com.brimeto.newCore.jsonMirrors.basket3;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PaymentStatusJM {

    /**
     * Typed as Object, so Gson fills it with generic maps, lists, strings or numbers as the JSON
     * has them, and readers must cast.
     */
    @Expose
    @SerializedName("marker_articles")
    public Object markerArticles;

    @Expose
    @SerializedName("allowed_options")
    public Object allowedOptions;

    @Expose
    @SerializedName("status")
    public String status;

    @Expose
    @SerializedName("date_changed_iso8601")
    public String dateChangedIso8601;

    @Expose
    @SerializedName("order_id")
    public String orderId;

    @Expose
    @SerializedName("amount_paid")
    public Integer amountPaid;

    @Expose
    @SerializedName("remained_to_pay")
    public Integer remainedToPay;

    @Expose
    @SerializedName("distributions")
    public List<Distribution> distributions = null;

    /**
     * Also requires the order status to be Paid or PartiallyPaid; status "paid" with one
     * distribution from "CRM" in state "debited" gives true, while status "New" gives false
     * whatever the distributions hold. A null status or provider name simply fails the match,
     * since the literal is the receiver.
     */
    public boolean isCrmPaid() {
        if (("Paid".equalsIgnoreCase(status) || "PartiallyPaid".equalsIgnoreCase(status)) && distributions != null) {
            // Check distributions

            for (Distribution distribution : distributions) {
                if ("crm".equalsIgnoreCase(distribution.providerName) && ("Holded".equalsIgnoreCase(distribution.distributionStatus) || "Debited".equalsIgnoreCase(distribution.distributionStatus))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Ignores the order status, so it can return a positive sum while isCrmPaid is false. For crm
     * 300 Holded, crm 200 Debited and card 500 it returns 500. Each matching distribution needs an
     * amount, because the Integer is unboxed into the int sum.
     */
    public int getCrmPaid() {
        int sum = 0;
        // Check distributions
        if (distributions != null && !distributions.isEmpty()) {
            for (Distribution distribution : distributions) {
                if ("crm".equalsIgnoreCase(distribution.providerName) && ("Holded".equalsIgnoreCase(distribution.distributionStatus) || "Debited".equalsIgnoreCase(distribution.distributionStatus))) {
                    sum += distribution.distributionAmount;
                }
            }
        }
        return sum;
    }

}
