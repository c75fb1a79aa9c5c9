/*
 * Holds the status and order id returned when a basket is finished.
 */
package com.brimeto.newCore.jsonMirrors.basket3;

import com.google.gson.annotations.SerializedName;

public class BasketFinishJM {

	@SerializedName("status")
	public String status;

	@SerializedName("order_id")
	public String orderId;

}
