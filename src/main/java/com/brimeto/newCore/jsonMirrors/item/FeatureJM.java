/*
 * Gson mirror of one feature group: a group name and the GroupJM entries it contains.
 */
package com.brimeto.newCore.jsonMirrors.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FeatureJM {

    @SerializedName("group_name")
    @Expose
    public String groupName;
    @SerializedName("group")
    @Expose
    public List<GroupJM> group = null;
}
