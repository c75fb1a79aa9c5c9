/*
 * ORMLite DAO for ItemViewed rows keyed by Integer, using the library operations unchanged.
 */
package com.brimeto.core.database.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.brimeto.core.data.item.ItemViewed;

public class ItemViewedDao extends RuntimeExceptionDao<ItemViewed, Integer> {

    public ItemViewedDao(Dao<ItemViewed, Integer> basicDao) {
        super(basicDao);
    }
}
