/*
 * Stores blog items along with their category links, which live in a separate link table. Saving
 * writes one link row per entry of blogCategories before the item row itself. Loading finds the
 * item's link rows by blogId, then fetches every category row whose categoryId appears in them.
 * Both link tables are reached through DatabaseHelper.getDAO. SQL errors in these lookups are
 * printed and treated as missing data rather than thrown.
 */
package com.brimeto.core.database.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.brimeto.core.data.blog.BlogCategoryTable;
import com.brimeto.core.data.blog.BlogItem;
import com.brimeto.core.data.blog.CategoryBlogAccessoryTable;
import com.brimeto.core.database.DatabaseHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class BlogItemDao extends RuntimeExceptionDao<BlogItem, String> {

	public BlogItemDao(Dao<BlogItem, String> blogItems) {
		super(blogItems);
	}

	/**
	 * Loads the item and fills blogCategories from the link table. Returns null for a null id and
	 * for a missing row. It also returns null for an existing row that has no link rows or whose
	 * link lookup failed.
	 */
	@Override
	public BlogItem queryForId(String id) {
		final BlogItem obj;
		if (id == null) {
			obj = null;
		} else {
			obj = super.queryForId(id);
			if (obj == null) {
				return null;
			} else {
				QueryBuilder<CategoryBlogAccessoryTable, String> categoryBlogQueryBuilder =
						DatabaseHelper.getDAO(CategoryBlogAccessoryTableDao.class).queryBuilder();
				List<CategoryBlogAccessoryTable> categoryBlogs = null;
				try {
					categoryBlogQueryBuilder.where().eq("blogId", obj.id);
					categoryBlogs = categoryBlogQueryBuilder.query();

				} catch (SQLException e) {
					e.printStackTrace();
				}

				if (categoryBlogs == null || categoryBlogs.isEmpty()) {
					return null;
				}

				QueryBuilder<BlogCategoryTable, String> blogCategoryQueryBuilder =
						DatabaseHelper.getDAO(BlogCategoryTableDao.class).queryBuilder();
				List<BlogCategoryTable> blogCategoryTables = new ArrayList<>(categoryBlogs.size());

				try {
					if (categoryBlogs != null && !categoryBlogs.isEmpty()) {
						for (int i = 0; i < categoryBlogs.size(); i++) {
							// Each link row adds all category rows that share its categoryId, in
							// link order. A failure part way through keeps the rows gathered so
							// far.
							List<BlogCategoryTable> table = blogCategoryQueryBuilder.where().eq("categoryId", categoryBlogs.get(i).categoryId).query();
							if (table != null && !table.isEmpty()) {
								blogCategoryTables.addAll(table);
							}
						}
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}

				obj.blogCategories = new ArrayList<>(blogCategoryTables);
			}
		}
		return obj;
	}

	/**
	 * Upserts one link row per category, then updates the item. The link id is blogId + "+" +
	 * categoryId: blog "b1" with categories "c3" and "c7" gives "b1+c3" and "b1+c7", so saving
	 * again replaces these rows rather than adding copies. Link rows for categories no longer
	 * listed are left in place.
	 */
	@Override
	public int update(BlogItem blog) {
		if (blog.blogCategories != null && !blog.blogCategories.isEmpty()) {
			CategoryBlogAccessoryTableDao categoryBlogAccDao = DatabaseHelper.getDAO(CategoryBlogAccessoryTableDao.class);
			BlogCategoryTableDao blogCategoryTableDao = DatabaseHelper.getDAO(BlogCategoryTableDao.class);

			for (int i = 0; i < blog.blogCategories.size(); i++) {
				CategoryBlogAccessoryTable categoryBlog = new CategoryBlogAccessoryTable();
				categoryBlog.idTable = blog.id + "+" + blog.blogCategories.get(i).categoryId;
				categoryBlog.categoryId = blog.blogCategories.get(i).categoryId;
				categoryBlog.blogId = blog.id;
				categoryBlogAccDao.createOrUpdate(categoryBlog);
			}
		}
		return super.update(blog);
	}


	/**
	 * Writes the link rows the same way as update, then inserts the item, so the links are written
	 * before the item row exists.
	 */
	@Override
	public int create(BlogItem blog) {
		if (blog.blogCategories != null && !blog.blogCategories.isEmpty()) {
			CategoryBlogAccessoryTableDao categoryBlogAccDao = DatabaseHelper.getDAO(CategoryBlogAccessoryTableDao.class);
			BlogCategoryTableDao blogCategoryTableDao = DatabaseHelper.getDAO(BlogCategoryTableDao.class);

			for (int i = 0; i < blog.blogCategories.size(); i++) {
				CategoryBlogAccessoryTable categoryBlog = new CategoryBlogAccessoryTable();
				categoryBlog.idTable = blog.id + "+" + blog.blogCategories.get(i).categoryId;
				categoryBlog.categoryId = blog.blogCategories.get(i).categoryId;
				categoryBlog.blogId = blog.id;
				categoryBlogAccDao.createOrUpdate(categoryBlog);
			}
		}
		return super.create(blog);
	}

	/**
	 * Runs the same two-step lookup as queryForId without loading the item. Returns null when the
	 * blog has no link rows; otherwise returns a new list, which is empty if no category row
	 * matches.
	 */
	public ArrayList<BlogCategoryTable> getCategory(String id) {
		QueryBuilder<CategoryBlogAccessoryTable, String> categoryBlogQueryBuilder =
				DatabaseHelper.getDAO(CategoryBlogAccessoryTableDao.class).queryBuilder();
		List<CategoryBlogAccessoryTable> categoryBlogs = null;
		try {
			categoryBlogQueryBuilder.where().eq("blogId", id);
			categoryBlogs = categoryBlogQueryBuilder.query();

		} catch (SQLException e) {
			e.printStackTrace();
		}

		if (categoryBlogs == null || categoryBlogs.isEmpty()) {
			return null;
		}

		QueryBuilder<BlogCategoryTable, String> blogCategoryQueryBuilder =
				DatabaseHelper.getDAO(BlogCategoryTableDao.class).queryBuilder();
		List<BlogCategoryTable> blogCategoryTables = new ArrayList<>(categoryBlogs.size());

		try {
			if (categoryBlogs != null && !categoryBlogs.isEmpty()) {
				for (int i = 0; i < categoryBlogs.size(); i++) {
					List<BlogCategoryTable> table = blogCategoryQueryBuilder.where().eq("categoryId", categoryBlogs.get(i).categoryId).query();
					if (table != null && !table.isEmpty()) {
						blogCategoryTables.addAll(table);
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return new ArrayList<>(blogCategoryTables);
	}

	/**
	 * Chooses between the overridden create and update itself, instead of passing the call to the
	 * wrapped Dao, so the link rows are written on either path. A null item changes nothing and
	 * reports neither created nor updated.
	 */
	@Override
	public Dao.CreateOrUpdateStatus createOrUpdate(BlogItem data) {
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
