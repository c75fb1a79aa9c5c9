/*
 * Keeps the stock availability rows that belong to one StockInfo, matched through the stockInfo_id
 * column. One method deletes all rows for a stock info. Another writes each entry of its
 * stockAvailabilities collection after pointing that entry back at the stock info. Update combines
 * the two: it deletes the existing rows and then recreates them from the collection.
 */
package com.brimeto.core.database.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;
import com.brimeto.core.data.item.StockAvailability;
import com.brimeto.core.data.item.StockInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

public class StockAvailabilityDao extends RuntimeExceptionDao<StockAvailability, Long> {
    public StockAvailabilityDao(Dao<StockAvailability, Long> dao) {
        super(dao);
    }

    public int deleteStockAvailabilities(StockInfo stockInfo) {

        int delete = 0;

        // A null stock info deletes nothing and returns 0.
        if (stockInfo == null) return delete;

        try {
            DeleteBuilder<StockAvailability, Long> builder = this.deleteBuilder();
            Where<StockAvailability, Long> where = builder.where();
            where.eq("stockInfo_id", stockInfo.id);
            delete = builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return delete;
    }

    public int createStockAvailabilities(StockInfo stockInfo) {

        int create = 0;

        if (stockInfo == null) return create;

        Collection<StockAvailability> availabilities = stockInfo.stockAvailabilities;
        // With no collection there is nothing to write, so the method returns 0.
        if (availabilities == null) return create;

        StockAvailabilityDao stockAvailabilityDao = this;

        for (StockAvailability availability : availabilities) {
            // Sets the back-reference so each row is stored with this stock info's id in
            // stockInfo_id.
            availability.stockInfo = stockInfo;
            stockAvailabilityDao.createOrUpdate(availability);
        }

        // Returns how many entries were processed, not how many rows changed.
        return availabilities.size();
    }

    /**
     * stockInfo must not be null, since it is dereferenced directly.
     */
    public void updateStockAvailabilities(StockInfo stockInfo) {

        ArrayList<StockAvailability> arrayList = null;

        if (stockInfo.stockAvailabilities != null) {
            // Takes a snapshot of the entries before their rows are deleted, and this snapshot is
            // what gets recreated.
            arrayList = new ArrayList<StockAvailability>(stockInfo.stockAvailabilities);
        }

        try {
            DeleteBuilder<StockAvailability, Long> builder = this.deleteBuilder();
            builder.where().eq("stockInfo_id", stockInfo.id);
            builder.delete();
        } catch (SQLException e) {
            // Unlike deleteStockAvailabilities, a failure here is rethrown, so no recreation runs
            // after a failed delete.
            throw new RuntimeException(e);
        }
        stockInfo.stockAvailabilities = arrayList;
        this.createStockAvailabilities(stockInfo);
    }
}
