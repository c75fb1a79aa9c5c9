/*
 * Keeps item details in step with their feature groups and color variants, which FeatureGroupDao
 * and ColorVariantDao store. delete removes both child sets before the detail row, and create
 * writes both sets before inserting the detail. update deletes the stored sets and recreates them
 * from the incoming object before updating the row. createOrUpdate picks create or update by
 * whether the Integer id exists, so these cascading overrides are the ones that run.
 */
package com.brimeto.core.database.dao;

import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DataType;
import com.brimeto.core.data.item.ItemDetail;
import com.brimeto.core.database.DatabaseHelper;

import java.util.ArrayList;

public class ItemDetailDao extends RuntimeExceptionDao<ItemDetail, Integer> {

    public ItemDetailDao(Dao<ItemDetail, Integer> basicDao) {
        super(basicDao);
    }

    /**
     * Children are removed first, then the detail row; the count returned comes from the detail
     * delete only.
     */
    @Override
    public int delete(ItemDetail data) {
        DatabaseHelper.getDAO(FeatureGroupDao.class).deleteGroupsForItemDetail(data);
        DatabaseHelper.getDAO(ColorVariantDao.class).deleteColorVariantsForItemDetail(data);
        return super.delete(data);
    }

    /**
     * Replaces children rather than merging them: the stored groups and variants are deleted, then
     * the caller's lists are written again. The stored record is read first, by article, for use
     * in the color variant delete.
     */
    @Override
    public int update(ItemDetail data) {
        ItemDetail result = null;
        result = queryForId(data.article);
        FeatureGroupDao featureGroupDao = DatabaseHelper.getDAO(FeatureGroupDao.class);

        // The groups list is copied before the delete and put back after it, so the recreate step
        // works from the caller's groups whatever the delete does with data.
        ArrayList featureGroups = (data.featureGroups != null) ? new ArrayList<>(data.featureGroups) : null;
        featureGroupDao.deleteGroupsForItemDetail(data);
        data.featureGroups = featureGroups;
        featureGroupDao.createGroupsForItemDetail(data);

        ColorVariantDao colorVariantDao = DatabaseHelper.getDAO(ColorVariantDao.class);
        ArrayList colorVariants = (data.colorVariants != null) ? new ArrayList<>(data.colorVariants) : null;
        // Stored variants are deleted using the record read from the table, not the incoming
        // object.
        colorVariantDao.deleteColorVariantsForItemDetail(result);
        data.colorVariants = colorVariants;
        colorVariantDao.createColorVariantsForItemDetail(data);
        return super.update(data);

    }

    /**
     * A null detail writes nothing and returns 0.
     */
    @Override
    public int create(ItemDetail data) {
        if (data == null) {
            return 0;
        }
        DatabaseHelper.getDAO(FeatureGroupDao.class).createGroupsForItemDetail(data);
        DatabaseHelper.getDAO(ColorVariantDao.class).createColorVariantsForItemDetail(data);
        return super.create(data);
    }

    /**
     * Writes one detail row through queryRaw with INSERT OR REPLACE. Article, imageCount, bonus
     * and downloadTime are concatenated into the SQL, while description, timestamp and the Gson
     * JSON of videoURLs are passed as bound arguments.
     */
    private void createItemDetails(ItemDetail data){

        int size = data.videoURLs.size();
        byte[] byteArray = new byte[size];
        if (data.videoURLs != null) {
            for (int i = 0; i < size; i++) {
                byteArray[i] = Byte.valueOf(data.videoURLs.get(i));
            }
        }
        queryRaw("INSERT OR REPLACE INTO itemdetail (article, description, imageCount, bonus, downloadTime, timestamp, videoURLs) values ("+ data.article +", ?,"+ data.imageCount+", " + data.bonus+", " + data.downloadTime +", ?, ?)", new DataType[]{DataType.SERIALIZABLE},
                String.valueOf(data.description), String.valueOf(data.timestamp), new Gson().toJson(data.videoURLs));
    }

    /**
     * Same upsert-by-id routing as the other DAOs here: null returns a status with no flags and 0
     * rows, an existing id goes to update, and anything else goes to create.
     */
    @Override
    public CreateOrUpdateStatus createOrUpdate(ItemDetail data) {
        if (data == null) {
            return new CreateOrUpdateStatus(false, false, 0);
        } else {
            Integer id = extractId(data);
            boolean is_id_exists = ((id != null) && idExists(id));
            if (is_id_exists) {
                int rowsUpdated = update(data);
                return new CreateOrUpdateStatus(false, true, rowsUpdated);
            } else {
                int rowsUpdated = create(data);
                return new CreateOrUpdateStatus(true, false, rowsUpdated);
            }
        }
    }
}
