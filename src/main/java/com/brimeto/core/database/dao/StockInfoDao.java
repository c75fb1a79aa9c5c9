/*
 * Writes stock info rows and keeps their availability rows in step through StockAvailabilityDao.
 * Create inserts the row and then its availabilities. Update writes the row and then deletes and
 * recreates every availability. createOrUpdate routes to one of these by whether the id is already
 * stored. Each method returns the stock info row count only.
 */
package com.brimeto.core.database.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.brimeto.core.data.item.StockInfo;
import com.brimeto.core.database.DatabaseHelper;

public class StockInfoDao extends RuntimeExceptionDao<StockInfo, String> {

    public StockInfoDao(Dao<StockInfo, String> dao) {
        super(dao);
    }

    @Override
    public int update(StockInfo stockInfo) {
        // The parent row is updated first; then all of its availability rows are replaced from
        // stockInfo.stockAvailabilities.
        int update = super.update(stockInfo);

        StockAvailabilityDao stockAvailabilityDao = DatabaseHelper.getDAO(StockAvailabilityDao.class);
        stockAvailabilityDao.updateStockAvailabilities(stockInfo);

        return update;
    }

    @Override
    public int create(StockInfo stockInfo) {
        // Null input creates nothing and returns 0.
        if (stockInfo == null) return 0;

        int create = super.create(stockInfo);

        StockAvailabilityDao stockAvailabilityDao = DatabaseHelper.getDAO(StockAvailabilityDao.class);
        stockAvailabilityDao.createStockAvailabilities(stockInfo);

        return create;
    }

    @Override
    public Dao.CreateOrUpdateStatus createOrUpdate(StockInfo stockInfo) {

        if (stockInfo == null) return new Dao.CreateOrUpdateStatus(false, false, 0);

        String id = extractId(stockInfo);
        // A null id, or an id with no row, means create; otherwise update. Both go through the
        // overrides, so availabilities are written either way.
        if ((id == null) || (!idExists(id))) {
            int create = create(stockInfo);
            return new Dao.CreateOrUpdateStatus(true, false, create);
        } else {
            int update = update(stockInfo);
            return new Dao.CreateOrUpdateStatus(false, true, update);
        }
    }
}
