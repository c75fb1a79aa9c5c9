package com.brimeto.core.data.item;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** One feature of an article: title, value and an optional tooltip. */
@DatabaseTable
public class Feature {

    @DatabaseField(generatedId = true)
    public long id;

    @DatabaseField(foreign = true)
    public FeatureGroup group;

    @DatabaseField
    public String title;

    @DatabaseField
    public String value;

    @DatabaseField
    public String toolTip;
}
