/*
 * Mirrors one category entry read by Gson; its string fields stay null when their keys are absent.
 */
package com.brimeto.newCore.jsonMirrors.category;

import com.google.gson.annotations.SerializedName;

public class CategoryByPathJM {
    @SerializedName("id")
    public String id;

    @SerializedName("title")
    public String title;

    @SerializedName("slug")
    public String slug;

    @SerializedName("path")
    public String path;

    /**
     * The primitive fields differ: a missing nesting_level reads as 0 and a missing is_leaf as
     * false, the same as sent values.
     */
    @SerializedName("nesting_level")
    public int nestingLevel;

    @SerializedName("parent_id")
    public String parentId;

    @SerializedName("is_leaf")
    public boolean isLeaf;
}
