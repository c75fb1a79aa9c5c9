/*
 * ORMLite DAO for ItemCardInList rows keyed by String; getMaxRank returns 0 without running a
 * query.
 */
package com.brimeto.core.database.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.brimeto.core.data.support.ItemCardInList;

public class ItemCardInListDao extends RuntimeExceptionDao<ItemCardInList, String> {

    public ItemCardInListDao(Dao<ItemCardInList, String> basicDao) {
        super(basicDao);
    }

    public int getMaxRank() {
        return 0;
    }
}
