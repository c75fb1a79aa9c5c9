/*
 * Wraps the String-keyed Location DAO so DatabaseHelper.init registers it and getDAO finds it by
 * class.
 */
package com.brimeto.core.database;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.brimeto.core.data.salelocation.Location;

public class LocationDao extends RuntimeExceptionDao<Location, String> {

    public LocationDao(final Dao<Location, String> pDao) {
        super(pDao);
    }
}
