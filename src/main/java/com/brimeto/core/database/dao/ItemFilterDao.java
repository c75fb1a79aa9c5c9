/*
 * Stores item filters together with their filter values, which FilterValueDao manages. update
 * writes the filter and its values only when the incoming copy is newer by timestamp, and create
 * inserts the filter row before its values. createOrUpdate routes through these two overrides by
 * whether the id exists.
 */
package com.brimeto.core.database.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.brimeto.core.data.item.ItemFilter;
import com.brimeto.core.database.DatabaseHelper;

public class ItemFilterDao extends RuntimeExceptionDao<ItemFilter, String> {

    public ItemFilterDao(Dao<ItemFilter, String> basicDao) {
        super(basicDao);
    }

    /**
     * Writes when no stored row exists, when either timestamp is null, or when the stored
     * timestamp sorts before the incoming one in a case-insensitive text comparison; equal
     * timestamps skip the write. rows starts at 1, so a skipped write still reports one row.
     */
    @Override
    public int update(ItemFilter data) {
        int rows = 1;
        ItemFilter result = queryForId(data.id);
        if (result == null ||
                result.timestamp == null ||
                (data == null) ||
                (data.timestamp == null) ||
                (result.timestamp.compareToIgnoreCase(data.timestamp) < 0)) {
            DatabaseHelper.getDAO(FilterValueDao.class).updateValuesForItemFilter(data);
            rows = super.update(data);
        }
        return rows;
    }

    @Override
    public int create(ItemFilter data) {
        if (data == null) {
            return 0;
        }
        // The filter row is inserted before its values, and the return value counts only the
        // filter row.
        int ret = super.create(data);
        DatabaseHelper.getDAO(FilterValueDao.class).createValuesForItemFilter(data);
        return ret;
    }

    /**
     * Null gives a status with no flags and 0 rows; an existing id goes to update, and any other
     * case, including a null id, goes to create.
     */
    @Override
    public CreateOrUpdateStatus createOrUpdate(ItemFilter data) {
        if (data == null) {
            return new CreateOrUpdateStatus(false, false, 0);
        } else {
            String id = extractId(data);
            boolean is_id_exists = ((id != null) && idExists(id));
            if (is_id_exists) {
                int rowsUpdated = update(data);
                return new CreateOrUpdateStatus(false, true, rowsUpdated);
            } else {
                int rowsUpdated = create(data);
                return new CreateOrUpdateStatus(true, false, rowsUpdated);
            }
        }
    }
}
