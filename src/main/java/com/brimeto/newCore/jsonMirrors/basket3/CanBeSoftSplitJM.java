/*
 * Reads the JSON result flag into splitResult; a missing key yields false.
 */
package com.brimeto.newCore.jsonMirrors.basket3;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CanBeSoftSplitJM {

	@SerializedName("result")
	@Expose
	public boolean splitResult;

}
