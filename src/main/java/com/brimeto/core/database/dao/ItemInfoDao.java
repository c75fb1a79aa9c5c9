/*
 * Stores ItemInfo rows keyed by a String id. A lookup by null id returns null without a query, and
 * update keeps the stored extras when the incoming record has none. create ignores null, and
 * createOrUpdate routes through update or create by whether the id exists.
 */
package com.brimeto.core.database.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.brimeto.core.data.item.ItemInfo;

public class ItemInfoDao extends RuntimeExceptionDao<ItemInfo, String> {

    public ItemInfoDao(Dao<ItemInfo, String> basicDao) {
        super(basicDao);
    }

    @Override
    public int delete(ItemInfo data) {
        return super.delete(data);
    }

    /**
     * A null id returns null instead of reaching the library lookup; update relies on this.
     */
    @Override
    public ItemInfo queryForId(String id) {
        return (id == null) ? null : super.queryForId(id);
    }

    /**
     * When data.hasExtras() is false and a stored row exists, benefits, categories and
     * categoriesItems are copied from it, so the update does not overwrite them with the incoming
     * values.
     */
    @Override
    public int update(ItemInfo data) {
        ItemInfo curInfo = queryForId(data.id);
        if (!data.hasExtras() && curInfo != null) {
            data.benefits = curInfo.benefits;
            data.categories = curInfo.categories;
            data.categoriesItems = curInfo.categoriesItems;
        }
        return super.update(data);
    }

    @Override
    public int create(ItemInfo data) {
        // A null record inserts nothing and returns 0.
        return (data == null) ? 0 : super.create(data);
    }

    @Override
    public CreateOrUpdateStatus createOrUpdate(ItemInfo data) {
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
