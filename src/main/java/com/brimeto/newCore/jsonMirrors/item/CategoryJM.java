/*
 * Gson mirror of a category, holding its id, title and full path under the JSON keys shown.
 */
package com.brimeto.newCore.jsonMirrors.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CategoryJM {

    @SerializedName("id")
    @Expose
    public String id;
    @SerializedName("title")
    @Expose
    public String title;
    @SerializedName("full_path")
    @Expose
    public String fullPath;
}
