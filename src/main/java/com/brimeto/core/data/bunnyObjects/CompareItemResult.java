/*
 * Comparison result whose groups are read from the JSON key result; only groups is marked
 * Required.
 */
package com.brimeto.core.data.bunnyObjects;

import com.google.gson.annotations.SerializedName;
import com.brimeto.core.sync.Required;

import java.util.ArrayList;

public class CompareItemResult {

    public String saleLocationId;
    public int[] articles;

    @Required
    @SerializedName("result")
    public ArrayList<CompareItemGroup> groups;

    /**
     * articles is an int array, so concatenation prints the array's type and hash rather than its
     * elements.
     */
    @Override
    public String toString() {
        return "{" +
                "saleLocationId: " + saleLocationId +
                ", articles: " + articles +
                ", groups: " + groups +
                "}";
    }

}
