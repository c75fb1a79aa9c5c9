/*
 * Stores the filter groups of a catalog category and keeps their selectors in step through
 * FilterSelectorDao. Creating a group writes its row and then its selectors. Updating writes the
 * row, then replaces the selectors by deleting and recreating them. createOrUpdate chooses between
 * these two methods itself, so the selector work runs on either path.
 */
package com.brimeto.core.database.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.brimeto.core.data.catalog.CategoryInCatalog;
import com.brimeto.core.data.filter.FilterGroup;
import com.brimeto.core.database.DatabaseHelper;

import java.sql.SQLException;

public class FilterGroupDao extends RuntimeExceptionDao<FilterGroup, String> {

    public FilterGroupDao(Dao<FilterGroup, String> filterGroups) {
        super(filterGroups);
    }

    /**
     * Deletes every group row whose categoryInCatalog_id equals category.id and returns the count.
     * A null category or an SQL error gives 0.
     */
    public int deleteFilterGroupsForCategory(CategoryInCatalog category) {
        if (category == null) {
            return 0;
        }

        int numLines = 0;
        try {
            DeleteBuilder<FilterGroup, String> deleteBuilder = deleteBuilder();
            deleteBuilder.where().eq("categoryInCatalog_id", category.id);
            numLines = deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return numLines;
    }

    @Override
    public int update(FilterGroup data) {
        int numLinesChanged = super.update(data);
        FilterSelectorDao filterSelectorDao = DatabaseHelper.getDAO(FilterSelectorDao.class);
        filterSelectorDao.updateFilterSelectorsForGroup(data);
        return numLinesChanged;
    }

    @Override
    public int create(FilterGroup data) {
        if (data == null) {
            return 0;
        }
        int numLinesChanged = super.create(data);
        FilterSelectorDao filterSelectorDao = DatabaseHelper.getDAO(FilterSelectorDao.class);
        filterSelectorDao.createFilterSelectorsForGroup(data);
        return numLinesChanged;
    }

    /**
     * A null id or an id not yet stored means create, otherwise update. A null argument reports
     * that nothing changed.
     */
    @Override
    public Dao.CreateOrUpdateStatus createOrUpdate(FilterGroup data) {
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
