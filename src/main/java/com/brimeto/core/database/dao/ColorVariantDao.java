/*
 * Removes and writes the color variants of an item detail, linking each variant row to the
 * detail's article.
 */
package com.brimeto.core.database.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.brimeto.core.data.item.ColorVariant;
import com.brimeto.core.data.item.ItemDetail;

import java.sql.SQLException;
import java.util.Iterator;

public class ColorVariantDao extends RuntimeExceptionDao<ColorVariant, Long> {

    public ColorVariantDao(Dao<ColorVariant, Long> variants) {
        super(variants);
    }

    /**
     * Deletes every variant row whose detail_id equals detail.article and returns the count.
     * Nothing is deleted when the in-memory colorVariants is null, and an SQL error is printed and
     * yields 0.
     */
    public int deleteColorVariantsForItemDetail(ItemDetail detail) {
        if (detail.colorVariants == null) {
            return 0;
        }
        try {
            DeleteBuilder<ColorVariant, Long> deleteBuilder = deleteBuilder();
            deleteBuilder.where().eq("detail_id", detail.article);
            int numLines = deleteBuilder.delete();
            return numLines;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public void createColorVariantsForItemDetail(ItemDetail detail) {
        if (detail.colorVariants == null) {
            return;
        }

        Iterator<ColorVariant> iterator = detail.colorVariants.iterator();
        while (iterator.hasNext()) {
            ColorVariant variant = iterator.next();
            // The back-reference must be set before saving so the stored row is tied to this
            // detail.
            variant.detail = detail;
            createOrUpdate(variant);
        }
    }
}
