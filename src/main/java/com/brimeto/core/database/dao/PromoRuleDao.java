/*
 * Stores the promo rules that belong to an item promo, linked through the promo_id column.
 * ItemPromoDao calls deleteRulesForItemPromo and then createRulesForItemPromo to replace a promo's
 * rules.
 */
package com.brimeto.core.database.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.brimeto.core.data.item.ItemPromo;
import com.brimeto.core.data.item.PromoRule;

import java.sql.SQLException;

public class PromoRuleDao extends RuntimeExceptionDao<PromoRule, Integer> {

    public PromoRuleDao(Dao<PromoRule, Integer> basicDao) {
        super(basicDao);
    }

    /**
     * Deletes every rule row whose promo_id equals the promo's id, but only when the promo's rule
     * list is non-null. An SQLException is printed and 0 is returned.
     */
    public int deleteRulesForItemPromo(ItemPromo itemPromo) {
        int result = 0;
        if (itemPromo.promoRules != null) {
            try {
                DeleteBuilder<PromoRule, Integer> deleteBuilder = deleteBuilder();
                deleteBuilder.where().eq("promo_id", itemPromo.id);
                result = deleteBuilder.delete();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Sets each rule's promo back-reference before saving, so its promo_id column holds this
     * promo; a null list saves nothing.
     */
    public void createRulesForItemPromo(ItemPromo itemPromo) {
        if (itemPromo.promoRules != null) {
            for (PromoRule promoRule : itemPromo.promoRules) {
                promoRule.promo = itemPromo;
                createOrUpdate(promoRule);
            }
        }
    }
}
