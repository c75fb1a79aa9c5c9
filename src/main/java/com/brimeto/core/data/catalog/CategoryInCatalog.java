/*
 * Stores one category's placement within one catalog as an ORMLite row. Title and icons live in a
 * referenced CategoryInfo row, while parent, rank, group, leaf flag and level are kept per
 * catalog. The categoryInfo and catalogId pair is marked unique together, and the row id joins
 * both ids.
 */
package com.brimeto.core.data.catalog;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class CategoryInCatalog {
	@DatabaseField(foreign = true, foreignAutoRefresh = true, uniqueCombo = true)
	public CategoryInfo categoryInfo;

	@DatabaseField
	public String parentId;

	@DatabaseField
	public int rank;

	@DatabaseField
	public String groupName;

	@DatabaseField
	public boolean isLeaf;

	@DatabaseField
	public int nestingLevel;

	@DatabaseField(id = true)
	public String id;

	@DatabaseField(uniqueCombo = true)
	public String catalogId;

	public CategoryInCatalog() {
	}

	/**
	 * Leaves every field unset when either argument is null. generateId must run after
	 * categoryInfo and catalogId are set, since it reads both.
	 */
	public CategoryInCatalog(Category category, String catalogId) {
		if (category != null && catalogId != null) {
			this.catalogId = catalogId;
			this.categoryInfo = new CategoryInfo(category);
			this.rank = category.rank;
			this.parentId = category.parentId;
			this.groupName = category.groupName;
			this.isLeaf = category.isLeaf;
			this.nestingLevel = category.nestingLevel;
			generateId();
		}
	}

	public void generateId() {
		this.id = getId(categoryInfo.id, catalogId);
	}

	/**
	 * For category 12 in catalog 7 this yields "12-7".
	 */
	public static String getId(String categoryId, String catalogId) {
		return categoryId + "-" + catalogId;
	}

	@Override
	public String toString() {
		return "{id: " + id + ", categoryInfo.id: " + categoryInfo.id + ", catalogId: " + catalogId + ", parentId: " + parentId + ", groupName: " + groupName
				+ ", isLeaf: " + isLeaf + ", nestingLevel: " + nestingLevel + "}";
	}

}
