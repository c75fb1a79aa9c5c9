/*
 * Per-article validation result: the article, its line item metadata id and whether it has errors.
 */
package com.brimeto.newCore.jsonMirrors.basket3;

import com.google.gson.annotations.SerializedName;

public class MetadataValidateArticlesJM {

	@SerializedName("article")
	public String article;
	@SerializedName("line_item_metadata_id")
	public String lineItemMetadataId;
	@SerializedName("have_errors")
	public boolean haveErrors;

}
