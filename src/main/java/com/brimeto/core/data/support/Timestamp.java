package com.brimeto.core.data.support;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** Row of the timestamp table: the server timestamp and download time stored under a key. */
@DatabaseTable
public class Timestamp {

    @DatabaseField(id = true)
    public String id;

    @DatabaseField
    public String timestamp;

    @DatabaseField
    public long downloadTime;
}
