package com.brimeto.core.data.blog;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Таблица для привязки статьи к категории.
 */
@DatabaseTable
public class CategoryBlogAccessoryTable {

	/**
	 * Id в записи базы данных (таблицы).
	 */
	@DatabaseField(id = true)
	public String idTable;
	
    /**
     * Each row links one category to one article; idTable is this table's own key.
     */
    @DatabaseField
    public String categoryId;

	@DatabaseField
    public String blogId;

}
