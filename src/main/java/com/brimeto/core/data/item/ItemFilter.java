package com.brimeto.core.data.item;

import com.brimeto.core.data.filter.FilterValue;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

/** The filter values an item card matches, used to filter item lists in the database. */
@DatabaseTable
public class ItemFilter {

    @DatabaseField(id = true)
    public String id;

    @ForeignCollectionField(eager = true)
    public Collection<FilterValue> filterValues;

    @DatabaseField
    public String timestamp;
}
