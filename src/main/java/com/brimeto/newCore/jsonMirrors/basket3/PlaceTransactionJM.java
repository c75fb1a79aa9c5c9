/*
 * Mirrors a transaction reply. It carries a transaction id, a remaining sum and a numeric
 * distribution status at the top level, plus a nested Status with its own list of Distribution and
 * a list of allowed options. The inner Status and Distribution repeat the keys of the ones in
 * OrderPayJM but are separate types, so values must be copied field by field to move between them.
 * Every field carries @Expose, which a default Gson ignores.
 */
package com.brimeto.newCore.jsonMirrors.basket3;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PlaceTransactionJM {

    @Expose
    @SerializedName("status")
    public Status status;

    /**
     * Read as a number here, whereas each Distribution carries distribution_status as text.
     */
    @Expose
    @SerializedName("distribution_status")
    public Integer distributionStatus;

    /**
     * Integer, so it is null rather than 0 when the key is absent.
     */
    @Expose
    @SerializedName("order_remaining_sum")
    public Integer orderRemainingSum;

    @Expose
    @SerializedName("transaction_id")
    public String transactionId;

    /**
     * Stays null when the reply has no allowed_options key.
     */
    @Expose
    @SerializedName("allowed_options")
    public ArrayList<AllowedOption> allowedOptions = null;

    public class Status {

        @Expose
        @SerializedName("date_changed_iso8601")
        public String dateChangedIso8601;

        @Expose
        @SerializedName("remained_to_pay")
        public Integer remainedToPay;

        @Expose
        @SerializedName("status")
        public String status;

        @Expose
        @SerializedName("amount_paid")
        public Integer amountPaid;

        @Expose
        @SerializedName("order_id")
        public String orderId;

        /**
         * Null when absent, so callers check it before iterating.
         */
        @Expose
        @SerializedName("distributions")
        public ArrayList<Distribution> distributions = null;
    }

    public class Distribution {

        @Expose
        @SerializedName("cancellation_transaction_id")
        public String cancellationTransactionId;

        @Expose
        @SerializedName("distribution_id")
        public String distributionId;

        @Expose
        @SerializedName("distribution_amount")
        public Integer distributionAmount;

        @Expose
        @SerializedName("transaction_id")
        public String transactionId;

        @Expose
        @SerializedName("info_message")
        public String infoMessage;

        @Expose
        @SerializedName("distribution_status")
        public String distributionStatus;

        @Expose
        @SerializedName("payment_option_name_ext")
        public String paymentOptionNameExt;

        @Expose
        @SerializedName("provider_id")
        public String providerId;

        @Expose
        @SerializedName("provider_name")
        public String providerName;

        @Expose
        @SerializedName("payment_option_name")
        public String paymentOptionName;

    }

    public class AllowedOption {

        /**
         * Holds option names as plain strings, and is null when the key is missing.
         */
        @Expose
        @SerializedName("could_mix_with_payment_options")
        public ArrayList<String> couldMixWithPaymentOptions = null;

        @Expose
        @SerializedName("payment_option_name")
        public String paymentOptionName;

        @Expose
        @SerializedName("payment_option_name_ext")
        public String paymentOptionNameExt;

        @Expose
        @SerializedName("payment_type_kind")
        public String paymentTypeKind;

        @Expose
        @SerializedName("provider_name")
        public String providerName;

    }

}
