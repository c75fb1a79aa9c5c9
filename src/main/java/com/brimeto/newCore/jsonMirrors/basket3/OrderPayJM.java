/*
 * Mirrors a JSON reply for Gson: each field takes the value of the key named in its
 * @SerializedName. Nested objects land in the inner classes Status, Redirection and Error, and
 * Status in turn holds a list of Distribution. Nothing here computes anything; callers read the
 * public fields after parsing. Any key missing from the JSON leaves its field null, so readers
 * must check before walking into status, redirection or errors.
 */
package com.brimeto.newCore.jsonMirrors.basket3;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class OrderPayJM {

    @SerializedName("result")
    public String result;

    @SerializedName("status")
    public Status status;

    @SerializedName("redirection")
    public Redirection redirection;

    /**
     * Kept as one raw string, unlike redirection, which is parsed into its own fields.
     */
    @SerializedName("redirection_form")
    public String redirectionForm;

    /**
     * Stays null, not empty, when the reply carries no errors key.
     */
    @SerializedName("errors")
    public ArrayList<Error> errors = null;

    public class Error {

        @Expose
        @SerializedName("provider")
        public String provider;

        @Expose
        @SerializedName("public_message")
        public String publicMessage;

        @Expose
        @SerializedName("message")
        public String message;

        @Expose
        @SerializedName("code")
        public String code;
    }

    public class Status {

        @SerializedName("date_changed_iso8601")
        public String dateChangedIso8601;
        @SerializedName("distributions")
        public ArrayList<Distribution> distributions = null;
        /**
         * Integer rather than int, so an absent amount reads as null instead of 0.
         */
        @SerializedName("remained_to_pay")
        public Integer remainedToPay;
        @SerializedName("status")
        public String status;
        @SerializedName("amount_paid")
        public Integer amountPaid;
        @SerializedName("order_id")
        public String orderId;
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

    /**
     * Every part of the redirection object, including postBody and contentType, is kept as a plain
     * string.
     */
    public class Redirection {

        @SerializedName("success_return_url")
        public String successReturnUrl;
        @SerializedName("fail_return_url")
        public String failReturnUrl;
        @SerializedName("content_type")
        public String contentType;
        @SerializedName("method")
        public String method;
        @SerializedName("post_body")
        public String postBody;
        @SerializedName("url")
        public String url;
    }
}
