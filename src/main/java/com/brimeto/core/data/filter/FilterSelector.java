package com.brimeto.core.data.filter;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** One choice of a filter group: an exact value, or a min..max range when value is null. */
@DatabaseTable
public class FilterSelector {

    @DatabaseField(generatedId = true)
    public long id;

    @DatabaseField(foreign = true)
    public FilterGroup filterGroup;

    @DatabaseField
    public String title;

    @DatabaseField
    public String value;

    @DatabaseField
    public String minValue;

    @DatabaseField
    public String maxValue;

    public float chosenMin;

    public float chosenMax;
}
