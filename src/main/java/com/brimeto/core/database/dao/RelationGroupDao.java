package com.brimeto.core.database.dao;

import com.brimeto.core.data.item.RelationGroup;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;

/** DAO for RelationGroup rows keyed by a String id. */
public class RelationGroupDao extends RuntimeExceptionDao<RelationGroup, String> {

    public RelationGroupDao(Dao<RelationGroup, String> basicDao) {
        super(basicDao);
    }
}
