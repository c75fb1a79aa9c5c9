/*
 * Wraps the Dao for catalog categories and adds null guards to create and createOrUpdate.
 */
package com.brimeto.core.database.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.brimeto.core.data.catalog.CategoryInCatalog;

public class CategoryInCatalogDao extends RuntimeExceptionDao<CategoryInCatalog, String> {

    public CategoryInCatalogDao(Dao<CategoryInCatalog, String> categoriesInCatalog) {
        super(categoriesInCatalog);
    }

    @Override
    public int update(CategoryInCatalog data) {
        int numLinesChanged = super.update(data);
        return numLinesChanged;
    }

    @Override
    public int create(CategoryInCatalog data) {
        return data == null ? 0 : super.create(data);
    }

    /**
     * Picks create when the id is null or not yet stored, and update otherwise, so the overridden
     * methods run. A null argument returns a status of not created, not updated and zero rows.
     */
    @Override
    public Dao.CreateOrUpdateStatus createOrUpdate(CategoryInCatalog data) {
        if (data == null) {
            return new Dao.CreateOrUpdateStatus(false, false, 0);
        }

        String id = extractId(data);
        if (id == null || !idExists(id)) {
            int result = create(data);
            return new Dao.CreateOrUpdateStatus(true, false, result);
        } else {
            int result = update(data);
            return new Dao.CreateOrUpdateStatus(false, true, result);
        }
    }
}
