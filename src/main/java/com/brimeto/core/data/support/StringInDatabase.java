package com.brimeto.core.data.support;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** A string value stored in the database under a key. */
@DatabaseTable
public class StringInDatabase {

    @DatabaseField(id = true)
    public String id;

    @DatabaseField
    public String value;
}
