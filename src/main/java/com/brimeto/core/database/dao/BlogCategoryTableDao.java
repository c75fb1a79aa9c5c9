/*
 * Typed ORMLite wrapper for BlogCategoryTable rows with String ids; BlogItemDao queries it by
 * categoryId when it loads a blog's categories.
 */
package com.brimeto.core.database.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.brimeto.core.data.blog.BlogCategoryTable;

public class BlogCategoryTableDao extends RuntimeExceptionDao<BlogCategoryTable, String> {

    public BlogCategoryTableDao(Dao<BlogCategoryTable, String> blogCategoryTable) {
        super(blogCategoryTable);
    }
}
