/*
 * Holds a bonus integer read from JSON; a missing key leaves 0.
 */
package com.brimeto.newCore.jsonMirrors.basket3;

import com.google.gson.annotations.SerializedName;

public class BasketBonusJM {

	@SerializedName("bonus")
	public int bonus;

}
