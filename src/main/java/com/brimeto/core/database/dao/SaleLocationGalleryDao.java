/*
 * Plain DAO for SaleLocationGallery rows keyed by String, surfacing SQL failures as runtime
 * exceptions.
 */
package com.brimeto.core.database.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.brimeto.core.data.salelocation.SaleLocationGallery;

public class SaleLocationGalleryDao extends RuntimeExceptionDao<SaleLocationGallery, String> {
    public SaleLocationGalleryDao(Dao<SaleLocationGallery, String> dao) {
        super(dao);
    }
}
