/*
 * Gson-mapped line-item metadata: an id, the article as a string, and a list of name/value Data
 * pairs.
 */
package com.brimeto.core.notificationObjects.bunny;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Metadata {
    @SerializedName("line_item_metadata_id")
    public String line_item_metadata_id;

    @SerializedName("article")
    public String article;

    @SerializedName("data")
    public ArrayList<Data> data;
}
