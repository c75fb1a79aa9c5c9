/*
 * Stores a category filter as an ORMLite row whose selectors load eagerly as a child collection.
 * The filter then copies those selectors into a plain in-memory list. adaptFilterSelectors must
 * run before filterSelectorsAdapted is read, because until then that list is null.
 */
package com.brimeto.core.data.filter;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;

/** A filter of a category's item list with its selectors; RANGE groups filter by a numeric range. */
@DatabaseTable
public class FilterGroup {

    public enum Type {
        BRAND, PRICE, FEATURE, BOOL, RANGE, FACET
    }

    public enum ValueType {
        NUMBER
    }

    @DatabaseField(id = true)
    public String id;

    @DatabaseField
    public String categoryId;

    @DatabaseField
    public String title;

    @DatabaseField(dataType = DataType.ENUM_STRING)
    public Type type;

    @DatabaseField(dataType = DataType.ENUM_STRING)
    public ValueType valueType;

    @DatabaseField
    public String toolTip;

    @DatabaseField
    public float rangeMin;

    @DatabaseField
    public float rangeMax;

    @DatabaseField
    public float rangeStep;

    @ForeignCollectionField(eager = true)
    public Collection<FilterSelector> filterSelectors;

    /**
     * This list is not a database column and is filled only by adaptFilterSelectors.
     */
    public ArrayList<FilterSelector> filterSelectorsAdapted;

    /**
     * Rebuilds the list on each call. It links every selector back to this group and resets the
     * selector's chosen range to the group's full range, so rangeMin 0 and rangeMax 100 give
     * 0..100. Null selectors leave an empty list.
     */
    public void adaptFilterSelectors() {
        filterSelectorsAdapted = new ArrayList<>();
        if (filterSelectors == null) {
            return;
        }
        for (FilterSelector selector : filterSelectors) {
            selector.filterGroup = this;
            selector.chosenMin = rangeMin;
            selector.chosenMax = rangeMax;
            filterSelectorsAdapted.add(selector);
        }
    }
}
