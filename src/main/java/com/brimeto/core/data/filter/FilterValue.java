package com.brimeto.core.data.filter;

import com.brimeto.core.data.item.ItemFilter;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** A filter value an item card carries: the group it belongs to and its value (or range value). */
@DatabaseTable
public class FilterValue {

    @DatabaseField(generatedId = true)
    public long id;

    @DatabaseField(foreign = true)
    public ItemFilter filter;

    @DatabaseField
    public String groupId;

    @DatabaseField
    public String value;

    @DatabaseField
    public int rangeValue;
}
