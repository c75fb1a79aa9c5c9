/*
 * Deletes, writes and replaces the values of an item filter. On Jelly Bean and newer it uses raw
 * SQL, batching inserts into multi-row INSERT OR REPLACE statements with filter.id bound as
 * filter_id. Older versions use DeleteBuilder and a createOrUpdate for each value.
 */
package com.brimeto.core.database.dao;

import android.os.Build;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.brimeto.core.data.filter.FilterValue;
import com.brimeto.core.data.item.ItemFilter;

import java.util.ArrayList;
import java.util.List;

public class FilterValueDao extends RuntimeExceptionDao<FilterValue, Long> {

	public FilterValueDao(Dao<FilterValue, Long> filterValues) {
		super(filterValues);
	}

	/**
	 * On the raw path the DELETE's row count is not read, so that path returns 0. Only the
	 * DeleteBuilder path returns the number of rows removed. Errors are printed and also give 0.
	 */
	public int deleteValuesForItemFilter(ItemFilter filter) {
		if (filter == null) {
			return 0;
		}
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				queryRaw("DELETE from filtervalue where filter_id = ?", String.valueOf(filter.id)).close();
			} else {
				DeleteBuilder<FilterValue, Long> deleteBuilder = deleteBuilder();
				deleteBuilder.where().eq("filter_id", filter.id);
				int numLines = deleteBuilder.delete();
				return numLines;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public int createValuesForItemFilter(ItemFilter filter) {
		if (filter == null || filter.filterValues == null) {
			return 0;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// Rows are collected and written in batches with one multi-row insert
			int length = filter.filterValues.size();
			String query = "";
			List<String> args = new ArrayList<>();
			int i = 0;
			for (FilterValue valueFil : filter.filterValues) {
				// rangeValue goes into the SQL text itself, while groupId, value and filter.id are
				// bound as string arguments.
				query += "(?, ?, ?," + valueFil.rangeValue + "),";
				args.add(String.valueOf(valueFil.groupId));
				args.add(String.valueOf(valueFil.value));
				args.add(String.valueOf(filter.id));
				// Flushes after indexes 10, 20, 30 and so on, and after the last value: 12 values
				// are written as 11 rows and then 1.
				if ((i > 0 && i % 10 == 0) || i == length - 1) {
					if (!query.isEmpty()) {
						query = "INSERT OR REPLACE INTO filtervalue (groupId, value, filter_id, rangeValue) values " + query.substring(0, query.length() - 1);
						GenericRawResults<String[]> results = queryRaw(query, args.toArray(new String[0]));
						try {
							results.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
						query = "";
						args.clear();
					} else {
						continue;
					}
				}
				i++;
			}
		} else {
			for (FilterValue valueFil : filter.filterValues) {
				valueFil.filter = filter;
				createOrUpdate(valueFil);
			}
		}

		// Returns the size of the filter's value collection, not a database row count.
		return filter.filterValues.size();
	}

	public void updateValuesForItemFilter(ItemFilter filter) {
		// Keep a copy of the values, since deleting them may clear the filter's collection
		ArrayList<FilterValue> list = filter.filterValues == null ? null : new ArrayList<>(filter.filterValues);
		deleteValuesForItemFilter(filter);
		filter.filterValues = list;
		createValuesForItemFilter(filter);
	}


}
