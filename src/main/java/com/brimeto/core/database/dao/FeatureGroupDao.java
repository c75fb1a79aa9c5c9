/*
 * Keeps feature groups and their features in step: each create, update and delete of a group also
 * writes or removes that group's feature rows through FeatureDao. Create writes the group row
 * first and then its features. Update replaces the features by deleting and recreating them, then
 * updates the group row. The item-detail helpers apply these steps to all groups of an ItemDetail,
 * linking each group to the detail.
 */
package com.brimeto.core.database.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.brimeto.core.data.item.FeatureGroup;
import com.brimeto.core.data.item.ItemDetail;
import com.brimeto.core.database.DatabaseHelper;

import java.sql.SQLException;
import java.util.Iterator;

public class FeatureGroupDao extends RuntimeExceptionDao<FeatureGroup, Long> {

    public FeatureGroupDao(Dao<FeatureGroup, Long> groups) {
        super(groups);
    }

    /**
     * Removes the features of each group in itemDetail.featureGroups, then every group row whose
     * detail_id equals itemDetail.article. Returns only the number of group rows deleted, and does
     * nothing when featureGroups is null.
     */
    public int deleteGroupsForItemDetail(ItemDetail itemDetail) {
        int numLines = 0;
        if (itemDetail.featureGroups != null) {
            FeatureDao featureDao = DatabaseHelper.getDAO(FeatureDao.class);

            Iterator<FeatureGroup> iterator = itemDetail.featureGroups.iterator();
            while (iterator.hasNext()) {
                FeatureGroup group = iterator.next();
                featureDao.deleteFeaturesForGroup(group);
            }

            try {
                DeleteBuilder<FeatureGroup, Long> deleteBuilder = deleteBuilder();
                deleteBuilder.where().eq("detail_id", itemDetail.article);
                numLines = deleteBuilder.delete();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return numLines;
    }

    public int createGroupsForItemDetail(ItemDetail itemDetail) {
        int numLines = 0;
        if (itemDetail == null || itemDetail.featureGroups == null) {
            return numLines;
        }

        Iterator<FeatureGroup> iterator = itemDetail.featureGroups.iterator();
        while (iterator.hasNext()) {
            FeatureGroup group = iterator.next();
            group.detail = itemDetail;
            // Counts only group rows changed; feature rows written inside create and update are
            // not included.
            numLines += createOrUpdate(group).getNumLinesChanged();
        }
        return numLines;
    }

    @Override
    public int delete(FeatureGroup data) {
        FeatureDao featureDao = DatabaseHelper.getDAO(FeatureDao.class);
        featureDao.deleteFeaturesForGroup(data);
        return super.delete(data);
    }

    /**
     * When data.features is null both feature steps are skipped, so the stored features stay as
     * they are.
     */
    @Override
    public int update(FeatureGroup data) {
        FeatureDao featureDao = DatabaseHelper.getDAO(FeatureDao.class);
        featureDao.deleteFeaturesForGroup(data);
        featureDao.createFeaturesForGroup(data);
        return super.update(data);
    }

    @Override
    public int create(FeatureGroup data) {
        if (data == null) {
            return 0;
        }
        int numLinesChanged = super.create(data);
        FeatureDao featureDao = DatabaseHelper.getDAO(FeatureDao.class);
        featureDao.createFeaturesForGroup(data);
        return numLinesChanged;
    }

    /**
     * Routes to the overridden create or update so the feature rows follow the group.
     */
    @Override
    public Dao.CreateOrUpdateStatus createOrUpdate(FeatureGroup data) {
        if (data == null) {
            return new Dao.CreateOrUpdateStatus(false, false, 0);
        }

        Long id = extractId(data);
        if (id == null || !idExists(id)) {
            int result = create(data);
            return new Dao.CreateOrUpdateStatus(true, false, result);
        } else {
            int result = update(data);
            return new Dao.CreateOrUpdateStatus(false, true, result);
        }

    }
}
