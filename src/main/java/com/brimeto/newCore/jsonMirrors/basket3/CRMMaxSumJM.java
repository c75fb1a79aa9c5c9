/*
 * Maps the capitalized AvailablePayment key to an int; an absent key gives 0.
 */
package com.brimeto.newCore.jsonMirrors.basket3;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CRMMaxSumJM {

	@SerializedName("AvailablePayment")
	@Expose
	public int availablePayment;

}
