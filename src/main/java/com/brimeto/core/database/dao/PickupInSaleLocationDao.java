/*
 * ORMLite DAO for PickupInSaleLocation rows keyed by String, adding nothing to the library
 * operations.
 */
package com.brimeto.core.database.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.brimeto.core.data.support.PickupInSaleLocation;

public class PickupInSaleLocationDao extends RuntimeExceptionDao<PickupInSaleLocation, String> {

    public PickupInSaleLocationDao(Dao<PickupInSaleLocation, String> basicDao) {
        super(basicDao);
    }
}
