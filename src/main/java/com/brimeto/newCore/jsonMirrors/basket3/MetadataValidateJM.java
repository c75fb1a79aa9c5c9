/*
 * Overall metadata validation result: a global haveErrors flag plus a list of per-article results.
 */
package com.brimeto.newCore.jsonMirrors.basket3;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MetadataValidateJM {

	@SerializedName("have_errors")
	public boolean haveErrors;
	@SerializedName("articles")
	public ArrayList<MetadataValidateArticlesJM> arrayListMetadataValidateArticlesJM;

}
