/*
 * One comparison row: a feature name, its per-article values and a mark. Each field is flagged
 * Required for the sync layer and read from its JSON key.
 */
package com.brimeto.core.data.bunnyObjects;

import com.google.gson.annotations.SerializedName;
import com.brimeto.core.sync.Required;

import java.util.ArrayList;

public class CompareItemFeature {

    @Required
    @SerializedName("name")
    public String name;

    @Required
    @SerializedName("values")
    public ArrayList<String> values;

    @Required
    @SerializedName("mark")
    public String mark;

    /**
     * Renders the fields in brace form for logging; values prints through the list's own toString,
     * for example [a, b].
     */
    @Override
    public String toString() {
        return "{" +
                "name: " + name +
                ", values: " + values +
                ", mark: " + mark +
                "}";
    }

}
