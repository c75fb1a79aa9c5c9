/*
 * Plain DAO for Timestamp rows keyed by String, surfacing SQL failures as runtime exceptions.
 */
package com.brimeto.core.database.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.brimeto.core.data.support.Timestamp;

public class TimestampDao extends RuntimeExceptionDao<Timestamp, String> {
    public TimestampDao(Dao<Timestamp, String> dao) {
        super(dao);
    }
}
