/*
 * ORMLite DAO for PickupLocation rows keyed by String, adding nothing to the library operations.
 */
package com.brimeto.core.database.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.brimeto.core.data.salelocation.PickupLocation;

public class PickupLocationDao extends RuntimeExceptionDao<PickupLocation, String> {

    public PickupLocationDao(Dao<PickupLocation, String> basicDao) {
        super(basicDao);
    }
}
