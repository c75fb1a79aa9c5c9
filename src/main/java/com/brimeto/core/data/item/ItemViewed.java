/*
 * Records a viewed item as a table row keyed by its article number, with its category, title and a
 * write time.
 */
package com.brimeto.core.data.item;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class ItemViewed {


    @DatabaseField(id = true)
    public int articleOfItemViewed;

    @DatabaseField
    public String categoryId;
    @DatabaseField
    public String titleItem;

    @DatabaseField
    public long timeWrite;

}
