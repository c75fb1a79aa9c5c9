/*
 * Holds one downloaded catalog per sale location. Gson fills the serialized fields from JSON, and
 * ORMLite stores a row keyed by the location id. The categories list has no DatabaseField, so that
 * table does not store it.
 */
package com.brimeto.core.data.catalog;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brimeto.core.sync.Required;

import java.util.ArrayList;

@DatabaseTable
public class Catalog {


	@SerializedName("sale_location")
	@DatabaseField(id = true)
	@Required
	public String saleLocationId;

	@SerializedName("categories")
	@Required
	public ArrayList<Category> categories;

	@SerializedName("timestamp")
	@DatabaseField
	@Required
	public String timestamp;

	@DatabaseField
	public long downloadTime;

	@Override
	public String toString() {
		return "{saleLocationId(id): " + saleLocationId + ", categories: " + categories + ", timestamp: " + timestamp + ", downloadTime: " + downloadTime + "}";
	}
}
