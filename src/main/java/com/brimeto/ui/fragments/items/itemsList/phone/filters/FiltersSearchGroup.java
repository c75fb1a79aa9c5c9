/*
 * Gson fills these fields from one JSON filter group by the SerializedName keys;
 * FiltersSearchAdapter.setFilters turns each into a FilterSelectorsGroup.
 */
package com.brimeto.ui.fragments.items.itemsList.phone.filters;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FiltersSearchGroup {

    @SerializedName("type")
    public String type;

    @SerializedName("values")
    public ArrayList<SearchValues> searchValues;

    @SerializedName("name")
    public String name;

    @SerializedName("tooltip")
    public String toolTip;
}
