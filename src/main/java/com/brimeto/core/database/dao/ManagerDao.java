/*
 * ORMLite DAO for Manager rows keyed by String, using the library operations unchanged.
 */
package com.brimeto.core.database.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.brimeto.core.data.salelocation.Manager;

public class ManagerDao extends RuntimeExceptionDao<Manager, String> {

    public ManagerDao(Dao<Manager, String> basicDao) {
        super(basicDao);
    }
}
