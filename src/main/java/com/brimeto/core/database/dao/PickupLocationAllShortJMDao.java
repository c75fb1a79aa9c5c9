/*
 * ORMLite DAO for PickupLocationAllShortJM rows keyed by String, adding nothing to the library
 * operations.
 */
package com.brimeto.core.database.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.brimeto.newCore.jsonMirrors.salelocation.PickupLocationAllShortJM;

public class PickupLocationAllShortJMDao extends RuntimeExceptionDao<PickupLocationAllShortJM, String> {

    public PickupLocationAllShortJMDao(Dao<PickupLocationAllShortJM, String> basicDao) {
        super(basicDao);
    }
}
