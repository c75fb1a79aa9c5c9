/*
 * Deletes, writes and replaces the selectors of a filter group, linking each selector row to its
 * group through the filterGroup back-reference.
 */
package com.brimeto.core.database.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.brimeto.core.data.filter.FilterGroup;
import com.brimeto.core.data.filter.FilterSelector;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

public class FilterSelectorDao extends RuntimeExceptionDao<FilterSelector, Long> {

    public FilterSelectorDao(Dao<FilterSelector, Long> filterSelectors) {
        super(filterSelectors);
    }

    /**
     * Deletes by filterGroup_id equal to group.id, whatever selectors the group holds in memory. A
     * null group or an SQL error gives 0.
     */
    public int deleteFilterSelectorsForGroup(FilterGroup group) {
        if (group == null) {
            return 0;
        }

        int numLines = 0;
        try {
            DeleteBuilder<FilterSelector, Long> deleteBuilder = deleteBuilder();
            deleteBuilder.where().eq("filterGroup_id", group.id);
            numLines = deleteBuilder.delete();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return numLines;
    }

    public int createFilterSelectorsForGroup(FilterGroup group) {
        if (group == null || group.filterSelectors == null) {
            return 0;
        }
        Iterator<FilterSelector> iter = group.filterSelectors.iterator();
        while (iter.hasNext()) {
            FilterSelector selector = iter.next();
            selector.filterGroup = group;
            createOrUpdate(selector);
        }
        // Returns the number of selectors passed to createOrUpdate, not the number of rows the
        // database reports changed.
        return group.filterSelectors.size();
    }

    /**
     * group must be non-null here, because its collection is read before any null check.
     */
    public void updateFilterSelectorsForGroup(FilterGroup group) {
        // Keep a copy of the selectors, since deleting them may clear the group's collection
        ArrayList<FilterSelector> list = group.filterSelectors == null ? null : new ArrayList<>(group.filterSelectors);
        deleteFilterSelectorsForGroup(group);
        // Restores the copy so the create step sees the original selectors: a group with 3
        // selectors has its stored rows deleted and the same 3 written back.
        group.filterSelectors = list;
        createFilterSelectorsForGroup(group);
    }
}
