/*
 * ORMLite DAO for ItemCardList rows keyed by String, using the library operations unchanged.
 */
package com.brimeto.core.database.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.brimeto.core.data.support.ItemCardList;

public class ItemCardListDao extends RuntimeExceptionDao<ItemCardList, String> {

    public ItemCardListDao(Dao<ItemCardList, String> basicDao) {
        super(basicDao);
    }
}
