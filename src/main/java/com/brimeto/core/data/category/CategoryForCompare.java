/*
 * Holds a category's id, title, article count and article ids, and converts them to and from an
 * org.json object under four fixed keys. Both conversions catch every exception instead of
 * throwing, and equals compares all four fields.
 */
package com.brimeto.core.data.category;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryForCompare {

	public static final String JSON_FIELD_ID = "id";
	public static final String JSON_FIELD_TITLE = "title";
	public static final String JSON_FIELD_COUNT = "count";
	public static final String JSON_FIELD_ARTICLES = "articles";

	public String id;
	public String title;
	public ArrayList<Integer> articles;
	public int count;

	public CategoryForCompare() {
		//empty
	}


	/**
	 * Fields are read in order, and the first missing key or wrong type ends parsing silently.
	 * Earlier fields keep their values and later ones stay default: a missing id leaves articles
	 * null, while a missing articles key leaves it an empty list.
	 */
	public CategoryForCompare(JSONObject object) {
		try {
			id = object.getString(JSON_FIELD_ID);
			title = object.getString(JSON_FIELD_TITLE);
			count = object.getInt(JSON_FIELD_COUNT);
			articles = new ArrayList<Integer>();
			JSONArray articlesArray = object.getJSONArray(JSON_FIELD_ARTICLES);
			for (int i = 0; i < articlesArray.length(); i++) {
				articles.add(articlesArray.getInt(i));
			}
		} catch (Exception e) {
		}
	}

	@Override
	public String toString() {
		return "{id: " + id + ", title: " + title + ", count: " + count + ", articles: " + articles + "}";
	}


	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if ((other == null) || (other.getClass() != this.getClass()))
			return false;
		CategoryForCompare categoryForCompare = (CategoryForCompare) other;
		// Each field is compared null-safely, so two instances that both hold null in a field
		// count as equal there.
		if (id != null ? !id.equals(categoryForCompare.id) : categoryForCompare.id != null)
			return false;
		if (title != null ? !title.equals(categoryForCompare.title) : categoryForCompare.title != null)
			return false;
		if (count != categoryForCompare.count)
			return false;
		if (articles != null ? !articles.equals(categoryForCompare.articles) : categoryForCompare.articles != null)
			return false;
		return true;
	}

	public JSONObject convertToJSONObject() {
		JSONObject result = new JSONObject();
		try {
			result.put(JSON_FIELD_ID, id);
			result.put(JSON_FIELD_TITLE, title);
			result.put(JSON_FIELD_COUNT, count);
			result.put(JSON_FIELD_ARTICLES, articles);
		} catch (Exception e) {
			// Any failing put yields null rather than a partly filled object.
			result = null;
		}
		return result;
	}
}
