/*
 * Gson mirror of one feature entry: title and value text, plus sort positions and show flags for a
 * main list and an additional list.
 */
package com.brimeto.newCore.jsonMirrors.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GroupJM {

    @SerializedName("title")
    @Expose
    public String title;
    @SerializedName("value")
    @Expose
    public String value;
    /**
     * Sort and flag fields are boxed, so a missing or null JSON value stays null rather than
     * becoming 0 or false.
     */
    @SerializedName("main_list_sort")
    @Expose
    public Integer mainListSort;
    @SerializedName("additional_list_sort")
    @Expose
    public Integer additionalListSort;
    @SerializedName("show_in_main_list")
    @Expose
    public Boolean showInMainList;
    @SerializedName("show_in_additional_list")
    @Expose
    public Boolean showInAdditionalList;
    @SerializedName("type")
    @Expose
    public String type;
    @SerializedName("tooltip")
    @Expose
    public Object tooltip;
}
