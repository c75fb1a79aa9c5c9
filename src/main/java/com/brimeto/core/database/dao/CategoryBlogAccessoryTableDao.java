/*
 * Typed ORMLite wrapper for blog-to-category link rows with String ids; BlogItemDao writes these
 * rows and looks them up by blogId.
 */
package com.brimeto.core.database.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.brimeto.core.data.blog.CategoryBlogAccessoryTable;

public class CategoryBlogAccessoryTableDao extends RuntimeExceptionDao<CategoryBlogAccessoryTable, String> {

    public CategoryBlogAccessoryTableDao(Dao<CategoryBlogAccessoryTable, String> categoryBlogAccessoryTable) {
        super(categoryBlogAccessoryTable);
    }
}
