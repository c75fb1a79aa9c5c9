/*
 * Plain DAO for SaleLocationGroup rows keyed by String, surfacing SQL failures as runtime
 * exceptions.
 */
package com.brimeto.core.database.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.brimeto.core.data.salelocation.SaleLocationGroup;

public class SaleLocationGroupDao extends RuntimeExceptionDao<SaleLocationGroup, String> {
    public SaleLocationGroupDao(Dao<SaleLocationGroup, String> dao) {
        super(dao);
    }
}
