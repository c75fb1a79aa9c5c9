/*
 * Maps a category entry for both Gson and Jackson; only fullPath needs its JSON key named under
 * both libraries' annotations.
 */
package com.brimeto.core.data.item;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/** A category an article belongs to. */
public class CategoriesItem implements Serializable {

    public String id;

    public String title;

    @SerializedName("full_path")
    @JsonProperty("full_path")
    public String fullPath;
}
