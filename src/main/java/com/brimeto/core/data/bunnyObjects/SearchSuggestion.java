/*
 * A search suggestion parsed from JSON, made of a link_type, a name, an article number and a
 * category with id and full_path.
 */
package com.brimeto.core.data.bunnyObjects;

import com.google.gson.annotations.SerializedName;

public class SearchSuggestion {

    /**
     * A non-static inner class, so each Category belongs to an enclosing SearchSuggestion.
     */
    public class Category {

        @SerializedName("id")
        public String id;

        @SerializedName("full_path")
        public String fullPath;

    }

    @SerializedName("link_type")
    public String linkType;

    @SerializedName("name")
    public String name;

    @SerializedName("article")
    public int article;

    @SerializedName("category")
    public Category category;

}
