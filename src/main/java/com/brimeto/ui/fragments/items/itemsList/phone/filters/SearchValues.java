/*
 * Gson fills these fields from one entry of a FiltersSearchGroup's values array, matching JSON
 * keys through the SerializedName annotations.
 */
package com.brimeto.ui.fragments.items.itemsList.phone.filters;

import com.google.gson.annotations.SerializedName;

public class SearchValues {

    @SerializedName("title")
    public String title;

    @SerializedName("id")
    public String id;

    @SerializedName("slug")
    public String slug;

    @SerializedName("count")
    public int count;

    @SerializedName("active")
    public boolean isActive;
}
