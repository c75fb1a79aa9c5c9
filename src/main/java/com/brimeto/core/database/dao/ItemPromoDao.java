/*
 * Stores item promos together with their promo rules, kept by PromoRuleDao. delete removes the
 * rules before the promo row, and create writes the rules first. When the incoming promo is newer
 * by timestamp, update deletes and recreates the rules and then updates the row. createOrUpdate
 * routes through update or create by whether the id exists.
 */
package com.brimeto.core.database.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.brimeto.core.data.item.ItemPromo;
import com.brimeto.core.database.DatabaseHelper;

import java.util.ArrayList;

public class ItemPromoDao extends RuntimeExceptionDao<ItemPromo, String> {

    public ItemPromoDao(Dao<ItemPromo, String> basicDao) {
        super(basicDao);
    }

    /**
     * Rules are deleted by promo id, but PromoRuleDao does this only when data.promoRules is
     * non-null.
     */
    @Override
    public int delete(ItemPromo data) {
        PromoRuleDao promoRuleDao = DatabaseHelper.getDAO(PromoRuleDao.class);
        promoRuleDao.deleteRulesForItemPromo(data);
        return super.delete(data);
    }

    /**
     * The write happens when no stored row or timestamp exists, or when the stored timestamp sorts
     * lower case-insensitively; otherwise nothing changes and 1 is returned.
     */
    @Override
    public int update(ItemPromo data) {
        int rows = 1;
        ItemPromo result = queryForId(data.id);
        if (result == null ||
                result.timestamp == null ||
                (data == null) ||
                (data.timestamp == null) ||
                (result.timestamp.compareToIgnoreCase(data.timestamp) < 0)) {
            PromoRuleDao promoRuleDao = DatabaseHelper.getDAO(PromoRuleDao.class);
            // A copy is taken before the delete and restored after it, so the rules recreated are
            // the caller's list.
            ArrayList rules = (data.promoRules != null) ? new ArrayList<>(data.promoRules) : null;
            promoRuleDao.deleteRulesForItemPromo(data);
            data.promoRules = rules;
            promoRuleDao.createRulesForItemPromo(data);
            rows = super.update(data);
        }
        return rows;
    }

    @Override
    public int create(ItemPromo data) {
        if (data == null) {
            return 0;
        }
        // Rules are saved before the promo row, and PromoRuleDao links each one back to this
        // promo.
        DatabaseHelper.getDAO(PromoRuleDao.class).createRulesForItemPromo(data);
        return super.create(data);
    }

    @Override
    public CreateOrUpdateStatus createOrUpdate(ItemPromo data) {
        if (data == null) {
            return new CreateOrUpdateStatus(false, false, 0);
        } else {
            String id = extractId(data);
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
