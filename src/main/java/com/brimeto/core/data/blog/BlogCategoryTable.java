/*
 * ORMLite table row for a blog category that Gson also fills from JSON.
 */
package com.brimeto.core.data.blog;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class BlogCategoryTable {

	/**
	 * categoryId is the primary key and is read from the JSON key category_id; articlesCount
	 * likewise comes from articles_count.
	 */
	@DatabaseField(id = true)
	@SerializedName("category_id")
    public String categoryId;

	@DatabaseField
    public String parent;
	
	@DatabaseField
    public int order;
	
	@DatabaseField
    public String name;
	
	@DatabaseField
	@SerializedName("articles_count")
    public int articlesCount;
	
}
