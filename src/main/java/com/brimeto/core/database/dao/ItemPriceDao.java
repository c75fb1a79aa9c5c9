/*
 * Stores item prices. update overwrites a row only when no stored row or timestamp exists, or when
 * the stored timestamp sorts before the incoming one case-insensitively.
 */
package com.brimeto.core.database.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.brimeto.core.data.item.ItemPrice;

public class ItemPriceDao extends RuntimeExceptionDao<ItemPrice, String> {

    public ItemPriceDao(Dao<ItemPrice, String> basicDao) {
        super(basicDao);
    }

    /**
     * rows starts at 1, so a skipped write, including one with equal timestamps, still reports one
     * row.
     */
    @Override
    public int update(ItemPrice data) {
        ItemPrice result = queryForId(data.id);
        int rows = 1;
        if (result == null ||
                result.timestamp == null ||
                (data == null) ||
                (data.timestamp == null) ||
                (result.timestamp.compareToIgnoreCase(data.timestamp) < 0)) {
            rows = super.update(data);
        }
        return rows;
    }

}
