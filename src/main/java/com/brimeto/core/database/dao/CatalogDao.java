/*
 * Typed ORMLite wrapper for Catalog rows with String ids, turning checked SQL errors into
 * unchecked ones.
 */
package com.brimeto.core.database.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.brimeto.core.data.catalog.Catalog;

public class CatalogDao extends RuntimeExceptionDao<Catalog, String> {

    public CatalogDao(Dao<Catalog, String> catalogs) {
        super(catalogs);
    }
}
