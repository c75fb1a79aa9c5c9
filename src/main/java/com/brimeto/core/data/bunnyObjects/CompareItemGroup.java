/*
 * A named group of CompareItemFeature rows in a comparison response; both fields are Required and
 * keep their JSON key names.
 */
package com.brimeto.core.data.bunnyObjects;

import com.google.gson.annotations.SerializedName;
import com.brimeto.core.sync.Required;

import java.util.ArrayList;

public class CompareItemGroup {

    @Required
    @SerializedName("group")
    public String group;

    @Required
    @SerializedName("features")
    public ArrayList<CompareItemFeature> features;

    /**
     * Features print through each CompareItemFeature.toString, so the output nests one brace form
     * inside another.
     */
    @Override
    public String toString() {
        return "{" +
                "group: " + group +
                ", features: " + features +
                "}";
    }

}
