/*
 * Deletes and writes the feature rows of a feature group. On Jelly Bean and newer,
 * createFeaturesForGroup builds raw multi-row INSERT OR REPLACE statements. Older versions save
 * each feature through createOrUpdate.
 */
package com.brimeto.core.database.dao;

import android.os.Build;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.brimeto.core.data.item.Feature;
import com.brimeto.core.data.item.FeatureGroup;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FeatureDao extends RuntimeExceptionDao<Feature, Long> {

	public FeatureDao(Dao<Feature, Long> features) {
		super(features);
	}

	/**
	 * Deletes all rows whose group_id equals group.id. It is skipped when group.features is null,
	 * and an SQL error is printed and returns 0.
	 */
	public int deleteFeaturesForGroup(FeatureGroup group) {
		if (group.features == null) {
			return 0;
		}
		try {
			DeleteBuilder<Feature, Long> deleteBuilder = deleteBuilder();
			deleteBuilder.where().eq("group_id", group.id);
			int numLines = deleteBuilder.delete();
			return numLines;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public void createFeaturesForGroup(FeatureGroup group) {
		if (group.features == null) {
			return;
		}

		ArrayList<Feature> al = new ArrayList<>(group.features);
		String query = "";
		List<String> args = new ArrayList<>();
		for (int i = 0; i < al.size(); i++) {
			Feature feature = al.get(i);
			feature.group = group;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				// Rows are collected and written in batches with one multi-row insert
				String tooltip = (feature.toolTip == null)? ", null" : ", ?";
				query += "(?,?, " + feature.group.id + tooltip + "),";
				args.add(String.valueOf(feature.title));
				args.add(String.valueOf(feature.value));
				if (feature.toolTip != null) {
					args.add(String.valueOf(feature.toolTip));
				}
				// Flushes at index 10, 20, 30 and so on, and at the last feature: 25 features give
				// batches of 11, 10 and 4 rows.
				if (((i > 0 && i % 10 == 0) || i == al.size() - 1) && !query.isEmpty()) {
					query = "INSERT OR REPLACE INTO feature (title, value, group_id, toolTip) values " + query.substring(0, query.length() - 1);
					GenericRawResults<String[]> results = queryRaw(query, args.toArray(new String[0]));
					try {
						results.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					query = "";
					args.clear();
				}
			} else {
				createOrUpdate(feature);
			}
		}
	}
}
