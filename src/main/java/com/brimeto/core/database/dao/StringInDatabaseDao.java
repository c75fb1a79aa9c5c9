/*
 * Plain DAO for StringInDatabase rows keyed by String, surfacing SQL failures as runtime
 * exceptions.
 */
package com.brimeto.core.database.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.brimeto.core.data.support.StringInDatabase;

public class StringInDatabaseDao extends RuntimeExceptionDao<StringInDatabase, String> {
    public StringInDatabaseDao(Dao<StringInDatabase, String> dao) {
        super(dao);
    }
}
