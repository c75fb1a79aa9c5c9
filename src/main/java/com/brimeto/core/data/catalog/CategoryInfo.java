/*
 * Holds the catalog-independent part of a category, its id, title and two icon URLs, as an ORMLite
 * row keyed by category id, which CategoryInCatalog rows reference.
 */
package com.brimeto.core.data.catalog;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class CategoryInfo {
	@DatabaseField(id = true)
	public String id;

	@DatabaseField
	public String title;

	@DatabaseField
	public String imageUrl;

	@DatabaseField
	public String selectedImageUrl;

	public CategoryInfo() {
	}

	/**
	 * A null category leaves all fields null.
	 */
	public CategoryInfo(Category category) {
		if (category != null) {
			this.id = category.id;
			this.title = category.title;
			this.imageUrl = category.imageUrl;
			this.selectedImageUrl = category.selectedImageUrl;
		}
	}

	@Override
	public String toString() {
		return "{id: " + id + ", title: " + title + ", imageUrl: " + imageUrl + ", selectedImageUrl: " + selectedImageUrl + "}";
	}

}
