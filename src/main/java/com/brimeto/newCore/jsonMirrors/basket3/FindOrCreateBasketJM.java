/*
 * Holds the basket3 id returned by a find-or-create basket reply.
 */
package com.brimeto.newCore.jsonMirrors.basket3;

import com.google.gson.annotations.SerializedName;

public class FindOrCreateBasketJM {

	@SerializedName("basket3_id")
	public String basket3Id;
}
