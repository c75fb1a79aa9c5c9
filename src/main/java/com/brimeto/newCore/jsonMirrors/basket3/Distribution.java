/*
 * Mirrors one payment distribution entry: bank and transaction ids, payment option names, status,
 * amount, provider and an info message. Gson maps each field from its snake_case key.
 */
package com.brimeto.newCore.jsonMirrors.basket3;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Distribution {

	@SerializedName("wws_bank_oid")
	@Expose
	public String wwsBankOid;
	@SerializedName("transaction_id")
	@Expose
	public String transactionId;
	@SerializedName("payment_option_name")
	@Expose
	public String paymentOptionName;
	@SerializedName("distribution_status")
	@Expose
	public String distributionStatus;
	@SerializedName("payment_option_name_ext")
	@Expose
	public String paymentOptionNameExt;
	/**
	 * Object-typed, so Gson keeps whatever JSON arrives here as a generic value rather than a
	 * string.
	 */
	@SerializedName("cancellation_transaction_id")
	@Expose
	public Object cancellationTransactionId;
	/**
	 * Boxed Integer, so an absent amount stays null, not 0.
	 */
	@SerializedName("distribution_amount")
	@Expose
	public Integer distributionAmount;
	@SerializedName("distribution_id")
	@Expose
	public String distributionId;
	@SerializedName("provider_id")
	@Expose
	public String providerId;
	@SerializedName("provider_name")
	@Expose
	public String providerName;
	@SerializedName("info_message")
	@Expose
	public Object infoMessage;

}
