package com.brimeto.core.data.item;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** Another article that is the same product in another colour. */
@DatabaseTable
public class ColorVariant {

    @DatabaseField(generatedId = true)
    public long id;

    @DatabaseField(foreign = true)
    public ItemDetail detail;

    @DatabaseField
    public String article;
}
