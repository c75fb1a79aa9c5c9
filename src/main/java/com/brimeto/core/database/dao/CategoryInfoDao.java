/*
 * Typed ORMLite wrapper for CategoryInfo rows with String ids, with SQL errors rethrown as runtime
 * exceptions.
 */
package com.brimeto.core.database.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.brimeto.core.data.catalog.CategoryInfo;

public class CategoryInfoDao extends RuntimeExceptionDao<CategoryInfo, String> {

    public CategoryInfoDao(Dao<CategoryInfo, String> categoryInfo) {
        super(categoryInfo);
    }
}
