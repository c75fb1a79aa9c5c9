/*
 * Saves item cards together with their rating, price, info, promo and filter records, each written
 * through its own DAO fetched from DatabaseHelper.getDAO. create and update first save the
 * non-null child records with createOrUpdate and write the card row last, while delete removes the
 * children before the card. createOrUpdate picks create or update by whether the card's id already
 * exists, so those cascading overrides run instead of the library's own upsert.
 * createAllRaitingAndPrices skips the ORM and writes ratings, prices and cards for a whole list as
 * batched multi-row INSERT OR REPLACE statements.
 */
package com.brimeto.core.database.dao;

import android.database.DatabaseUtils;
import android.os.Build;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.item.ItemPrice;
import com.brimeto.core.data.item.ItemRating;
import com.brimeto.core.database.DatabaseHelper;

import java.util.ArrayList;

public class ItemCardDao extends RuntimeExceptionDao<ItemCard, String> {

    public ItemCardDao(Dao<ItemCard, String> basicDao) {
        super(basicDao);
    }

    /**
     * Child rows go first and the card row last. Each child is deleted only when its field is
     * non-null, and the value returned is the count from the card delete alone.
     */
    @Override
    public int delete(ItemCard data) {
        if (data.rating != null) {
            DatabaseHelper.getDAO(ItemRatingDao.class).delete(data.rating);
        }
        if (data.price != null) {
            DatabaseHelper.getDAO(ItemPriceDao.class).delete(data.price);
        }
        if (data.info != null) {
            DatabaseHelper.getDAO(ItemInfoDao.class).delete(data.info);
        }
        if (data.promo != null) {
            DatabaseHelper.getDAO(ItemPromoDao.class).delete(data.promo);
        }
        if (data.filter != null) {
            DatabaseHelper.getDAO(ItemFilterDao.class).delete(data.filter);
        }
        return super.delete(data);
    }

    /**
     * Info, promo and filter are saved first, then rating and price, and only then the card row. A
     * null child is skipped, not cleared, and the return value counts only card rows.
     */
    @Override
    public int update(ItemCard data) {
        if (data.info != null) {
            DatabaseHelper.getDAO(ItemInfoDao.class).createOrUpdate(data.info);
        }
        if (data.promo != null) {
            DatabaseHelper.getDAO(ItemPromoDao.class).createOrUpdate(data.promo);
        }
        if (data.filter != null) {
            DatabaseHelper.getDAO(ItemFilterDao.class).createOrUpdate(data.filter);
        }

        if (Build.VERSION.SDK_INT >= 16) {
            createOrUpdateRating(data.rating);
            createOrUpdatePrice(data.price);
            return super.update(data);
        } else {
            createOrUpdateRating(data.rating);
            createOrUpdatePrice(data.price);
            return super.update(data);
        }
    }

    /**
     * A null card writes nothing and returns 0; otherwise the children are saved in the same order
     * as in update before the card is inserted.
     */
    @Override
    public int create(ItemCard data) {
        if (data == null) {
            return 0;
        }
        if (data.info != null) {
            DatabaseHelper.getDAO(ItemInfoDao.class).createOrUpdate(data.info);
        }
        if (data.promo != null) {
            DatabaseHelper.getDAO(ItemPromoDao.class).createOrUpdate(data.promo);
        }
        if (data.filter != null) {
            DatabaseHelper.getDAO(ItemFilterDao.class).createOrUpdate(data.filter);
        }
        if (Build.VERSION.SDK_INT >= 16) {
            createOrUpdateRating(data.rating);
            createOrUpdatePrice(data.price);
            return super.create(data);
        } else {
            createOrUpdateRating(data.rating);
            createOrUpdatePrice(data.price);
            return super.create(data);
        }
    }

    /**
     * Null-safe helper shared by create and update; a null rating writes nothing.
     */
    private void createOrUpdateRating(ItemRating rating) {
        if (rating != null) {
            DatabaseHelper.getDAO(ItemRatingDao.class).createOrUpdate(rating);
        }
    }

    /**
     * Same as the rating helper, for the price record.
     */
    private void createOrUpdatePrice(ItemPrice price) {
        if (price != null) {
            DatabaseHelper.getDAO(ItemPriceDao.class).createOrUpdate(price);
        }
    }

    /**
     * Renders any value as a quoted SQL string literal, with embedded quotes doubled by
     * sqlEscapeString, so it's becomes 'it''s'. A null value becomes the quoted text 'null', not
     * SQL NULL.
     */
    private static String sqlText(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Leaves null, numbers and booleans unquoted and quotes everything else: 12.5 stays 12.5, null
     * stays a bare null so the column gets SQL NULL, and a String id such as abc becomes 'abc'.
     * That is why the optional foreign-key ids below go through this method rather than sqlText.
     */
    private static String sqlNumber(Object value) {
        if (value == null || value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        return DatabaseUtils.sqlEscapeString(value.toString());
    }

    /**
     * Accumulates one value tuple per non-null card, plus a price and a rating tuple when those
     * are present, and flushes all three lists at positions 200, 400 and so on, and at the last
     * index. With 450 cards it flushes at 200 (rows 0 to 200, so 201 rows), at 400 (rows 201 to
     * 400) and at 449. An empty list writes nothing. Rows are replaced outright, without the
     * timestamp checks the rating and price DAOs apply in update, and info, promo and filter rows
     * are not written here.
     */
    public void createAllRaitingAndPrices(ArrayList<ItemCard> data){

        int size = data.size();
        String ratingTable = "";
        String priceTable = "";
        String itemtable = "";
        // The three DAOs are looked up once before the loop and reused for every flush.
        ItemRatingDao ratingDao = DatabaseHelper.getDAO(ItemRatingDao.class);
        ItemPriceDao priceDao = DatabaseHelper.getDAO(ItemPriceDao.class);
        ItemCardDao itemDao = DatabaseHelper.getDAO(ItemCardDao.class);

        for (int position = 0; position < size; position++){
            // Null entries add no tuples but still count toward the flush positions, so a null at
            // the last index still triggers the final flush.
            if (data.get(position)!= null) {
                ItemPrice price = data.get(position).price;
                ItemRating rating = data.get(position).rating;
                // userCanOrder is stored as 1 or 0, and a missing price or stock status falls back
                // to NOT_IN_STOCK.
                int userCanOrder = (price != null && price.userCanOrder) ? 1 : 0;
                String stockStatus = (price == null || price.stockStatus == null) ? ItemPrice.StockStatus.NOT_IN_STOCK.name() : price.stockStatus.name();
                if (price != null) {
                    // The value order here must match the column list of the itemprice INSERT in
                    // the flush; every tuple ends with a comma that the flush strips off.
                    priceTable += "(" + sqlText(price.id) + "," + sqlText(price.saleLocationId) + ", " + sqlNumber(price.price) + "," + sqlNumber(price.oldPrice) + ", " +
                            sqlText(price.oldPricePercentDifference) + "," + sqlText(price.oldPriceDifference) + ", " + sqlNumber(price.quantity) + ", " +
                            sqlText(stockStatus) + "," + userCanOrder + "," + sqlNumber(price.otherShopsCount) + "," + sqlText(price.timestamp) + "),";
                }
                if (rating != null) {
                    // Values follow the itemrating column order: id, votes, commentsCount,
                    // overall, stars, timestamp.
                    ratingTable += "(" + sqlText(rating.id) + "," + sqlNumber(rating.votes) + ", " + sqlNumber(rating.commentsCount) + ", " + sqlNumber(rating.overall) + ", " + sqlNumber(rating.stars) + ", " + sqlText(rating.timestamp) + "),";
                }
                // Ids stay null for absent children and reach the SQL as a bare NULL through
                // sqlNumber.
                String filterId = null;
                String priceId = null;
                String ratingId = null;
                String promoId = null;
                String infoId = null;
                if (data.get(position).filter!=null) {
                    filterId = data.get(position).filter.id;
                }
                if (data.get(position).price!=null) {
                    priceId = data.get(position).price.id;
                }

                if (data.get(position).rating!=null) {
                    ratingId = data.get(position).rating.id;
                }
                if (data.get(position).promo!=null) {
                    promoId = data.get(position).promo.id;
                }
                if (data.get(position).info!=null) {
                    infoId = data.get(position).info.id;
                }

                // One query per card reads the stored row. INSERT OR REPLACE rewrites every listed
                // column, so an incoming card with null modifications would overwrite the stored
                // ones; the non-empty stored value is copied onto the caller's object first.
                ItemCard result = queryForId(data.get(position).id);
                if (result != null && result.modifications != null && !result.modifications.isEmpty() &&
                        (data.get(position).modifications == null)) {
                    data.get(position).modifications = result.modifications;
                }
                // isNew is written as 1 or 0.
                int isNew = (data.get(position).isNew)? 1 : 0 ;
                // Fifteen values in the order of the itemcard column list in the flush;
                // modifications goes through sqlText, so it is written as the quoted text of
                // String.valueOf.
                itemtable += "(" + sqlText(data.get(position).id) + ", " + sqlNumber(data.get(position).article) + ", " +
                        sqlText(data.get(position).saleLocationId) + ", " +
                        sqlNumber(priceId) + ", " +
                        sqlNumber(ratingId) + ", " +
                        sqlNumber(infoId) + ", " +
                        sqlNumber(promoId) + "," +
                        sqlNumber(filterId) + ", " +
                        sqlText(data.get(position).product_type) + ", " +
                        sqlText(data.get(position).product_subtype) + "," +
                        sqlNumber(data.get(position).downloadTime) + ", " +
                        sqlText(data.get(position).timestamp) + ", " +
                        sqlText(data.get(position).preorderReleaseDate) + "," +
                        sqlText(data.get(position).modifications) + ", " +
                        isNew +
                        "),";
            }
                // Flush the collected rows every 200 items and after the last one
                if ((position >0 && position%200 == 0) || position == size -1){
                    // Each list is written only if non-empty, and substring drops its trailing
                    // comma. Ratings and prices are written before the cards that reference them.
                    if (!ratingTable.isEmpty()) {
                        ratingDao.executeRaw("INSERT OR REPLACE INTO itemrating (id, votes, commentsCount, overall, stars, timestamp)" + "VALUES" + ratingTable.substring(0, ratingTable.length() - 1));
                    }
                    if (!priceTable.isEmpty()) {
                    priceDao.executeRaw("INSERT OR REPLACE INTO itemprice (id, saleLocationId, price, oldPrice, oldPricePercentDifference, oldPriceDifference, quantity, stockStatus, userCanOrder, otherShopsCount, timestamp)" + "VALUES" + priceTable.substring(0, priceTable.length() - 1));
                    }
                    if (!itemtable.isEmpty()) {
                    itemDao.executeRaw("INSERT OR REPLACE INTO itemcard (id, article, saleLocationId, price_id, rating_id, info_id, promo_id, filter_id, product_type, product_subtype,downloadTime, timestamp, preorderReleaseDate, modifications, isNew) values" + itemtable.substring(0, itemtable.length() - 1));
                    }
                    // Clearing the lists after every flush keeps each statement limited to its own
                    // batch.
                    priceTable = "";
                    ratingTable = "";
                    itemtable = "";
                }
        }

    }

    /**
     * Reimplements upsert by id so that the overridden update and create, with their child writes,
     * are the ones called. A null card returns a status with neither flag set and 0 rows, and a
     * null id always goes to create.
     */
    @Override
    public CreateOrUpdateStatus createOrUpdate(ItemCard data) {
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
