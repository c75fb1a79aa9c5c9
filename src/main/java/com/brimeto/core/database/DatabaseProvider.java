/*
 * Stores and reads the app's cached shop data in SQLite through ORMLite: the chosen store and
 * city, store and city lists, per-store catalogs, item cards and their ordered lists, filter
 * groups, promo lists and banners, viewed items, blogs and pickup points. One shared
 * DatabaseProvider, created by whichever getProvider overload runs first, gets its DAOs from
 * DatabaseHelper.getDAO, and many writes run inside TransactionManager.callInTransaction on the
 * helper's connection source. An ordered list is an ItemCardList header row plus ItemCardInList
 * link rows that carry a rank. Readers that keep list order sort those links by rank descending,
 * so writers give the first item the largest rank. From API 16 several writes use raw INSERT OR
 * REPLACE statements whose text values pass through escapeSql. Freshness lives in Timestamp rows
 * and downloadTime columns, most methods report their duration through trackTiming, and most
 * failures are printed and turned into a null or empty result.
 */
package com.brimeto.core.database;

import android.content.Context;
import android.database.CursorIndexOutOfBoundsException;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.brimeto.AppContextHolder;
import com.brimeto.core.AnalyticsHelper;
import com.brimeto.core.AsyncTaskExecutor;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.data.blog.BlogCategoryTable;
import com.brimeto.core.data.blog.BlogItem;
import com.brimeto.core.data.blog.CategoryBlogAccessoryTable;
import com.brimeto.core.data.catalog.Catalog;
import com.brimeto.core.data.catalog.Category;
import com.brimeto.core.data.catalog.CategoryInCatalog;
import com.brimeto.core.data.catalog.CategoryInfo;
import com.brimeto.core.data.category.CategoryForCompare;
import com.brimeto.core.data.filter.FilterGroup;
import com.brimeto.core.data.filter.FilterSelector;
import com.brimeto.core.data.filter.FilterValue;
import com.brimeto.core.data.item.CategoriesItem;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.item.ItemDetail;
import com.brimeto.core.data.item.ItemFilter;
import com.brimeto.core.data.item.ItemInfo;
import com.brimeto.core.data.item.ItemPrice;
import com.brimeto.core.data.item.ItemUpdateCard;
import com.brimeto.core.data.item.ItemViewed;
import com.brimeto.core.data.item.RelationGroup;
import com.brimeto.core.data.item.RelationGroup.GroupType;
import com.brimeto.core.data.item.StockInfo;
import com.brimeto.core.data.promo.BannerInfo;
import com.brimeto.core.data.promo.ItemCollection;
import com.brimeto.core.data.salelocation.Location;
import com.brimeto.core.data.salelocation.Manager;
import com.brimeto.core.data.salelocation.PickupLocation;
import com.brimeto.core.data.salelocation.SaleLocation;
import com.brimeto.core.data.salelocation.SaleLocationGallery;
import com.brimeto.core.data.salelocation.SaleLocationGroup;
import com.brimeto.core.data.salelocation.ShortSaleLocationGroup;
import com.brimeto.core.data.support.Item;
import com.brimeto.core.data.support.ItemCardInList;
import com.brimeto.core.data.support.ItemCardList;
import com.brimeto.core.data.support.ItemCardList.SortType;
import com.brimeto.core.data.support.ItemCardLog;
import com.brimeto.core.data.support.ItemCardLogRecord;
import com.brimeto.core.data.support.PickupInSaleLocation;
import com.brimeto.core.data.support.PromoInfo;
import com.brimeto.core.data.support.SaleLocationGroupInfo;
import com.brimeto.core.data.support.SaleLocationInfo;
import com.brimeto.core.data.support.StringInDatabase;
import com.brimeto.core.data.support.TimeDescriptor;
import com.brimeto.core.data.support.Timestamp;
import com.brimeto.core.dataModels.SaleLocationManager;
import com.brimeto.core.database.dao.BannerInfoDao;
import com.brimeto.core.database.dao.BlogCategoryTableDao;
import com.brimeto.core.database.dao.BlogItemDao;
import com.brimeto.core.database.dao.CatalogDao;
import com.brimeto.core.database.dao.CategoryBlogAccessoryTableDao;
import com.brimeto.core.database.dao.CategoryInCatalogDao;
import com.brimeto.core.database.dao.CategoryInfoDao;
import com.brimeto.core.database.dao.FilterGroupDao;
import com.brimeto.core.database.dao.FilterValueDao;
import com.brimeto.core.database.dao.ItemCardDao;
import com.brimeto.core.database.dao.ItemCardInListDao;
import com.brimeto.core.database.dao.ItemCardListDao;
import com.brimeto.core.database.dao.ItemDetailDao;
import com.brimeto.core.database.dao.ItemFilterDao;
import com.brimeto.core.database.dao.ItemInfoDao;
import com.brimeto.core.database.dao.ItemPriceDao;
import com.brimeto.core.database.dao.ItemViewedDao;
import com.brimeto.core.database.dao.PickupLocationAllShortJMDao;
import com.brimeto.core.database.dao.RelationGroupDao;
import com.brimeto.core.database.dao.SaleLocationDao;
import com.brimeto.core.database.dao.SaleLocationGroupDao;
import com.brimeto.core.database.dao.StockInfoDao;
import com.brimeto.core.database.dao.StringInDatabaseDao;
import com.brimeto.core.database.dao.TimestampDao;
import com.brimeto.newCore.jsonMirrors.salelocation.PickupLocationAllShortJM;
import com.brimeto.ui.activities.NavigationActivity;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/**
 * 
 * Класс для хранения и получения данных об обычных категориях, об указанном городе и
 * магазине, продуктовых карточках
 *
 */
public class DatabaseProvider {
    private final static String TAG = DatabaseProvider.class.getSimpleName();
    /**
     * Supplies the connection source for every transaction opened here; the DAOs themselves come
     * from the static DatabaseHelper.getDAO, not from this field.
     */
    private DatabaseHelper mDatabaseHelper;
    /**
     * The one shared instance, built lazily by whichever getProvider overload runs first; once it
     * is set, later calls return it and ignore their arguments.
     */
    private static DatabaseProvider provider = null;

    private DatabaseProvider(Context ctx) {
        this.mDatabaseHelper = DatabaseHelper.getHelper(ctx);
        // Write-ahead logging is switched on only from API 16, the level at which SQLiteOpenHelper
        // gained setWriteAheadLoggingEnabled; it lets reads proceed while a transaction writes.
        // The helper-taking constructor skips this step.
        if (Build.VERSION.SDK_INT >= 16)
            this.mDatabaseHelper.setWriteAheadLoggingEnabled(true);
    }

    /**
     * Метод получения интсанса класса DatabaseProvider
     * @return DatabaseProvider
     */
    public static DatabaseProvider getProvider() {
        // The first call builds the provider from the application context held in
        // AppContextHolder, so that context must already be set; later calls return the same
        // object.
        if (provider == null)
            provider = new DatabaseProvider(AppContextHolder.context);
        return provider;
    }

    private DatabaseProvider(DatabaseHelper helper) {
        // Uses the given helper as it is, without enabling write-ahead logging.
        this.mDatabaseHelper = helper;
    }

    public static DatabaseProvider getProvider(DatabaseHelper helper) {
        // The helper matters only when no provider exists yet; if getProvider() ran earlier, that
        // instance is returned and this helper is ignored.
        if (provider == null)
            provider = new DatabaseProvider(helper);
        return provider;
    }

    private static String getCategoryNameForTimeTracking() {
        // Derives the analytics category for a timing from the current call stack. The first frame
        // whose source file name contains "Fragment" wins. Failing that, the class name of
        // NavigationActivity's current fragment is used. If neither is available, the result is
        // "Undefined" and the collected file names are logged.
        String categoryName = null;
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        StringBuilder builderOfStacktrace = new StringBuilder();
        for (StackTraceElement traceElement : stackTrace) {
            // Collects each frame's file name only for the debug log that is written when no
            // category can be found.
            builderOfStacktrace.append(traceElement.getFileName() + "\n");
            if (traceElement != null && traceElement.getFileName() != null
                    && traceElement.getFileName().contains("Fragment")) {
                String fileName = traceElement.getFileName();
                // Drops the last five characters, the ".java" suffix: "CatalogFragment.java" (20
                // characters) becomes "CatalogFragment".
                categoryName = fileName.substring(0, fileName.length() - 5);
                break;
            }
        }
        // No frame's file name contained "Fragment", so fall back to the fragment
        // NavigationActivity currently shows, or to "Undefined" when there is no activity instance
        // or no fragment.
        if (categoryName == null) {
            if (NavigationActivity.getInstance() != null) {
                Fragment fragment = NavigationActivity.getInstance().getCurrentFragment();
                if (fragment != null) {
                    categoryName = fragment.getClass().getSimpleName();
                } else {
                    categoryName = "Undefined";
                    CoreUtils.logDebug(TAG, "AnalyticsHelper: Undefined. StackTrace: \n"
                            + builderOfStacktrace.toString());
                }
            } else {
                categoryName = "Undefined";
                CoreUtils.logDebug(TAG, "AnalyticsHelper: Undefined. StackTrace: \n"
                        + builderOfStacktrace.toString());
            }
        }

        return categoryName;
    }

    private void trackTiming(long startTimeInMillis, long endTimeInMillis,
            String actionDescription) {
        // The duration is the plain difference, e.g. start 1000 and end 1250 give 250 ms. It is
        // sent under the label "DB - " plus the action name, such as "DB - getTimestamp", with an
        // empty last argument.
        long differenceBetweenTimes = endTimeInMillis - startTimeInMillis;
        // Each tracked call captures and walks the whole stack again to find its category.
        String categoryName = getCategoryNameForTimeTracking();
        AnalyticsHelper.trackTiming(categoryName, differenceBetweenTimes,
                "DB - " + actionDescription, "");

    }

    // экранирование одинарных кавычек для строковых литералов в сырых SQL-запросах
    private static String escapeSql(Object value) {
        // String.valueOf turns null into the four characters null, so a null id or title is
        // written as the text 'null', not as SQL NULL; O'Neil becomes O''Neil.
        return String.valueOf(value).replace("'", "''");
    }

    //методы для работы с таблицей Timestamp
    private TimeDescriptor getTimestamp(String id) {
        long startTime = System.currentTimeMillis();

        // Returns null both when no row has this id and when the lookup throws; otherwise returns
        // a fresh TimeDescriptor copying the stored timestamp string and downloadTime.
        TimeDescriptor td = null;

        TimestampDao dao = DatabaseHelper.getDAO(TimestampDao.class);

        try {
            Timestamp ts = dao.queryForId(id);
            if (ts == null) {
                trackTiming(startTime, System.currentTimeMillis(), "getTimestamp");
                return null;
            }
            td = new TimeDescriptor();
            td.timestamp = ts.timestamp;
            td.downloadTime = ts.downloadTime;
            trackTiming(startTime, System.currentTimeMillis(), "getTimestamp");
        } catch (Exception e) {
            trackTiming(startTime, System.currentTimeMillis(), "getTimestamp");
        }
        return td;
    }

    public void updateTimestamp(final String id, final long downloadTime) {
        // Only refreshes downloadTime of an existing row. Unlike setTimestamp it never creates a
        // row, so an id that was never set stays absent and getTimestamp keeps returning null for
        // it.
        final long startTime = System.currentTimeMillis();
        try {
            TransactionManager.callInTransaction(mDatabaseHelper.getConnectionSource(),
                    new Callable<Void>() {

                        @Override
                        public Void call() throws Exception {
                            TimestampDao dao = DatabaseHelper.getDAO(TimestampDao.class);

                            // Missing row: leave the table unchanged and report timing from inside
                            // the transaction.
                            if (!dao.idExists(id)) {
                                long endTime = System.currentTimeMillis();
                                trackTiming(startTime, endTime, "updateTimestamp");
                                return null;
                            }
                            UpdateBuilder<Timestamp, String> builder = dao.updateBuilder();
                            // An SQL error in the update is printed and swallowed, so the
                            // transaction still commits with no change.
                            try {
                                builder.updateColumnValue("downloadTime", downloadTime);
                                builder.where().eq("id", id);
                                builder.update();
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                            long endTime = System.currentTimeMillis();
                            trackTiming(startTime, endTime, "updateTimestamp");
                            return null;
                        }
                    });
        } catch (Exception e) {
            // Reached when the transaction itself fails; timing is then reported here instead of
            // inside the callable.
            long endTime = System.currentTimeMillis();
            trackTiming(startTime, endTime, "updateTimestamp");
            e.printStackTrace();
        }
    }

    public void setTimestamp(final String id, final String timestamp, final long downloadTime) {
        // Writes the whole row, the id plus the server timestamp string plus the local
        // downloadTime, with createOrUpdate, so it creates a missing row and overwrites an
        // existing one.
        final long startTime = System.currentTimeMillis();
        try {
            TransactionManager.callInTransaction(mDatabaseHelper.getConnectionSource(),
                    new Callable<Void>() {

                        @Override
                        public Void call() throws Exception {
                            TimestampDao dao = DatabaseHelper.getDAO(TimestampDao.class);
                            Timestamp ts = new Timestamp();
                            ts.id = id;
                            ts.timestamp = timestamp;
                            ts.downloadTime = downloadTime;
                            dao.createOrUpdate(ts);
                            long endTime = System.currentTimeMillis();
                            trackTiming(startTime, endTime, "setTimestamp");
                            return null;
                        }
                    });
        } catch (Exception e) {
            long endTime = System.currentTimeMillis();
            trackTiming(startTime, endTime, "setTimestamp");
            e.printStackTrace();
        }
    }

    /**
     * Метод для получения времени для обновления данных магазинов
     */
    public TimeDescriptor getTimestampForSaleLocationInfo(String saleLocationId) {
        long startTime = System.currentTimeMillis();
        // Rows are keyed per store, e.g. store "42" uses the id "SALE_LOCATION_INFO-42".
        // getTimestamp reports its own timing as well as this outer one.
        TimeDescriptor result = getTimestamp("SALE_LOCATION_INFO-" + saleLocationId);
        long endTime = System.currentTimeMillis();
        trackTiming(startTime, endTime, "getTimestampForSaleLocationInfo");
        return result;
    }

    public void updateTimestampForSaleLocationInfo(String saleLocationId) {

        long t = System.currentTimeMillis();
        // Builds an ISO-8601 UTC string with a literal Z, e.g. 0 ms becomes
        // "1970-01-01T00:00:00Z", so the stored timestamp and downloadTime describe the same
        // moment t.
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        setTimestamp(
                "SALE_LOCATION_INFO-" + saleLocationId,
                utcFormat.format(Long.valueOf(t)), t);

        long endTime = System.currentTimeMillis();
        trackTiming(t, endTime, "updateTimestampForSaleLocationInfo");
    }

    public TimeDescriptor getTimestampForSaleLocationGroupInfo() {
        long startTime = System.currentTimeMillis();
        // A single shared key for all cities, unlike the per-store keys of the store and promo
        // variants.
        TimeDescriptor result = getTimestamp("SALE_LOCATION_GROUP_INFO");
        long endTime = System.currentTimeMillis();
        trackTiming(startTime, endTime, "getTimestampForSaleLocationGroupInfo");
        return result;
    }

    public void updateTimestampForSaleLocationGroupInfo() {
        // Goes through updateTimestamp, so only downloadTime changes, and nothing happens if the
        // SALE_LOCATION_GROUP_INFO row was never created.
        final long startTime = System.currentTimeMillis();
        updateTimestamp("SALE_LOCATION_GROUP_INFO", System.currentTimeMillis());
        final long endTime = System.currentTimeMillis();
        trackTiming(startTime, endTime, "updateTimestampForSaleLocationGroupInfo");
    }

    public TimeDescriptor getTimestampForPromoInfo(String saleLocationId) {
        final long startTime = System.currentTimeMillis();
        // Keyed per store as "PROMO_INFO-" plus the store id, the same key that
        // setTimestampForPromoInfo writes.
        TimeDescriptor result = getTimestamp("PROMO_INFO-" + saleLocationId);
        final long endTime = System.currentTimeMillis();
        trackTiming(startTime, endTime, "getTimestampForPromoInfo");
        return result;
    }

    public void setTimestampForPromoInfo(String saleLocationId, String timestamp) {
        final long startTime = System.currentTimeMillis();
        // The server's timestamp is stored unchanged, while downloadTime is taken from the local
        // clock now.
        long ts = System.currentTimeMillis();
        setTimestamp("PROMO_INFO-" + saleLocationId, timestamp, ts);
        final long endTime = System.currentTimeMillis();
        trackTiming(startTime, endTime, "setTimestampForPromoInfo");
    }

    public TimeDescriptor getTimestampForCatalog(String saleLocationId) {
        long startTime = System.currentTimeMillis();
        TimeDescriptor result = null;
        // A null store id gives null, and so do a store with no Catalog row and any failure of the
        // raw select.
        if (saleLocationId == null) {
            trackTiming(startTime, System.currentTimeMillis(), "getTimestampForCatalog");
            return result;
        }

        CatalogDao dao = DatabaseHelper.getDAO(CatalogDao.class);
        if (!dao.idExists(saleLocationId)) {
            trackTiming(startTime, System.currentTimeMillis(), "getTimestampForCatalog");
            return result;
        }

        QueryBuilder<Catalog, String> queryBuilder = dao.queryBuilder();
        List<String[]> stringArray = null;
        try {
            // Selects only the two freshness columns of the catalog row keyed by saleLocationId.
            // Raw results come back as strings: column 0 is timestamp and column 1 is
            // downloadTime, in the order given to selectRaw.
            queryBuilder.selectRaw("timestamp", "downloadTime").where()
                    .eq("saleLocationId", saleLocationId);
            GenericRawResults<String[]> queryResult = dao.queryRaw(queryBuilder.prepareStatementString());
            List<String[]> results = queryResult.getResults();
            // Exactly one matching row is accepted; zero or several rows leave stringArray null
            // and the method returns null.
            if (results != null && results.size() == 1)
                stringArray = results;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (stringArray == null) {
            trackTiming(startTime, System.currentTimeMillis(), "getTimestampForCatalog");
            return result;
        }

        result = new TimeDescriptor();
        result.timestamp = stringArray.get(0)[0];
        // downloadTime comes back as text and is parsed back into a long.
        result.downloadTime = Long.parseLong(stringArray.get(0)[1]);
        trackTiming(startTime, System.currentTimeMillis(), "getTimestampForCatalog");
        return result;
    }

    public void updateTimestampForCatalog(final String saleLocationId, final long downloadTime) {
        // Sets the catalog's downloadTime without touching its server timestamp; a null id or a
        // missing catalog row ends the transaction with no change.
        final long startTime = System.currentTimeMillis();
        try {
            TransactionManager.callInTransaction(mDatabaseHelper.getConnectionSource(),
                    new Callable<Void>() {

                        @Override
                        public Void call() throws Exception {
                            if (saleLocationId == null) {
                                long endTime = System.currentTimeMillis();
                                trackTiming(startTime, endTime, "updateTimestampForCatalog");
                                return null;
                            }

                            CatalogDao dao = DatabaseHelper.getDAO(CatalogDao.class);
                            if (!dao.idExists(saleLocationId)) {
                                long endTime = System.currentTimeMillis();
                                trackTiming(startTime, endTime, "updateTimestampForCatalog");
                                return null;
                            }

                            UpdateBuilder<Catalog, String> updateBuilder = dao.updateBuilder();
                            updateBuilder.updateColumnValue("downloadTime", downloadTime);
                            Where<Catalog, String> where = updateBuilder.where();
                            where.eq("saleLocationId", saleLocationId);
                            updateBuilder.update();
                            long endTime = System.currentTimeMillis();
                            trackTiming(startTime, endTime, "updateTimestampForCatalog");
                            return null;
                        }
                    });
        } catch (Exception e) {
            long endTime = System.currentTimeMillis();
            trackTiming(startTime, endTime, "updateTimestampForCatalog");
            e.printStackTrace();
        }
    }

    public TimeDescriptor getTimestampForCategoryItemList(String saleLocationId, String categoryId) {
        long startTime = System.currentTimeMillis();
        TimeDescriptor result = null;
        // A null store or category gives null before any query runs.
        if (saleLocationId == null || categoryId == null) {
            trackTiming(startTime, System.currentTimeMillis(), "getTimestampForCategoryItemList");
            return result;
        }

        ItemCardListDao dao = DatabaseHelper.getDAO(ItemCardListDao.class);
        // The list id is CategoryInCatalog.getId(categoryId, saleLocationId), the same key under
        // which setItemCardsForCategory stores the list and getItemCardsForCategory reads it back.
        String itemCardeListId = CategoryInCatalog.getId(categoryId, saleLocationId);
        if (!dao.idExists(itemCardeListId)) {
            trackTiming(startTime, System.currentTimeMillis(), "getTimestampForCategoryItemList");
            return result;
        }

        QueryBuilder<ItemCardList, String> queryBuilder = dao.queryBuilder();
        List<String[]> stringArray = null;
        try {
            queryBuilder.selectRaw("timestamp", "downloadTime").where()
                    .eq("id", itemCardeListId);
            GenericRawResults<String[]> queryResult = dao.queryRaw(queryBuilder.prepareStatementString());
            List<String[]> results = queryResult.getResults();
            if (results != null && results.size() == 1)
                stringArray = results;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (stringArray == null) {
            trackTiming(startTime, System.currentTimeMillis(), "getTimestampForCategoryItemList");
            return result;
        }

        result = new TimeDescriptor();
        result.timestamp = stringArray.get(0)[0];
        result.downloadTime = Long.parseLong(stringArray.get(0)[1]);
        trackTiming(startTime, System.currentTimeMillis(), "getTimestampForCategoryItemList");
        return result;
    }

    public void updateTimestampForCategoryItemList(final String saleLocationId,
            final String categoryId, final long downloadTime, final String timestamp) {
        // Refreshes the category list header. downloadTime is always replaced, while the timestamp
        // column changes only when a non-null timestamp is passed, so null keeps the previous
        // server timestamp. Null ids or a missing header row leave the table unchanged.
        final long startTime = System.currentTimeMillis();
        try {
            TransactionManager.callInTransaction(mDatabaseHelper.getConnectionSource(),
                    new Callable<Void>() {

                        @Override
                        public Void call() throws Exception {
                            if (saleLocationId == null || categoryId == null) {
                                long endTime = System.currentTimeMillis();
                                trackTiming(startTime, endTime,
                                        "updateTimestampForCategoryItemList");
                                return null;
                            }

                            ItemCardListDao dao = DatabaseHelper.getDAO(ItemCardListDao.class);
                            String itemCardeListId = CategoryInCatalog.getId(categoryId,
                                    saleLocationId);
                            if (!dao.idExists(itemCardeListId)) {
                                long endTime = System.currentTimeMillis();
                                trackTiming(startTime, endTime,
                                        "updateTimestampForCategoryItemList");
                                return null;
                            }

                            UpdateBuilder<ItemCardList, String> updateBuilder = dao
                                    .updateBuilder();
                            updateBuilder.updateColumnValue("downloadTime", downloadTime);
                            if (timestamp != null)
                                updateBuilder.updateColumnValue("timestamp", timestamp);
                            Where<ItemCardList, String> where = updateBuilder.where();
                            where.eq("id", itemCardeListId);
                            updateBuilder.update();
                            long endTime = System.currentTimeMillis();
                            trackTiming(startTime, endTime, "updateTimestampForCategoryItemList");
                            return null;
                        }
                    });
        } catch (Exception e) {
            long endTime = System.currentTimeMillis();
            trackTiming(startTime, endTime, "updateTimestampForCategoryItemList");
            e.printStackTrace();
        }
    }

    public void updateTimestampForItem(final String saleLocationId, final int article,
            final long downloadTime) {
        // Refreshes downloadTime for one article on up to three tables, each only when its row
        // already exists: the store-specific ItemCard, the ItemDetail keyed by article alone, and
        // the RelationGroup. Article 0 counts as missing and changes nothing.
        final long startTime = System.currentTimeMillis();
        try {
            TransactionManager.callInTransaction(mDatabaseHelper.getConnectionSource(),
                    new Callable<Void>() {

                        @Override
                        public Void call() throws Exception {
                            if (saleLocationId == null || article == 0) {
                                long endTime = System.currentTimeMillis();
                                trackTiming(startTime, endTime, "updateTimestampForItem");
                                return null;
                            }

                            ItemCardDao dao = DatabaseHelper.getDAO(ItemCardDao.class);
                            // Card ids combine article and store; getId takes the article first
                            // here, while RelationGroup.getId below takes the store first.
                            String itemCardId = ItemCard.getId(article, saleLocationId);
                            if (dao.idExists(itemCardId)) {
                                UpdateBuilder<ItemCard, String> updateBuilder = dao
                                        .updateBuilder();
                                updateBuilder.updateColumnValue("downloadTime", downloadTime);
                                Where<ItemCard, String> where = updateBuilder.where();
                                where.eq("id", itemCardId);
                                updateBuilder.update();
                            }
                            ItemDetailDao itemDetailDao = DatabaseHelper.getDAO(ItemDetailDao.class);
                            // ItemDetail is looked up by the bare article number, so this
                            // downloadTime is shared by every store that shows the article.
                            if (itemDetailDao.idExists(article)) {
                                UpdateBuilder<ItemDetail, Integer> updateBuilderItemDetail = itemDetailDao
                                        .updateBuilder();
                                updateBuilderItemDetail
                                        .updateColumnValue("downloadTime", downloadTime);
                                Where<ItemDetail, Integer> whereItemDetail = updateBuilderItemDetail
                                        .where();
                                whereItemDetail.eq("article", article);
                                updateBuilderItemDetail.update();
                            }
                            RelationGroupDao relationGroupDao = DatabaseHelper
                                    .getDAO(RelationGroupDao.class);
                            String itemCardRelId = RelationGroup
                                    .getId(saleLocationId, article);
                            if (relationGroupDao.idExists(itemCardRelId)) {
                                UpdateBuilder<RelationGroup, String> updateBuilderRelItem = relationGroupDao
                                        .updateBuilder();
                                updateBuilderRelItem.updateColumnValue("downloadTime",
                                        downloadTime);
                                Where<RelationGroup, String> wherc = updateBuilderRelItem.where();
                                wherc.eq("id", itemCardRelId);
                                updateBuilderRelItem.update();
                            }
                            long endTime = System.currentTimeMillis();
                            trackTiming(startTime, endTime, "updateTimestampForItem");
                            return null;
                        }
                    });
        } catch (Exception e) {
            long endTime = System.currentTimeMillis();
            trackTiming(startTime, endTime, "updateTimestampForItem");
            e.printStackTrace();
        }
    }

    // методы для работы с таблицей StringInDatabase
    /**
     * Сохранение строки по id
     */
    public void setStringWithId(String id, String value) {
        // Upserts one key-value row; setMySaleLocation relies on this to store or clear the chosen
        // store and city. Any exception is swallowed without a log line.
        long startTime = System.currentTimeMillis();

        try {
            StringInDatabaseDao dao = DatabaseHelper.getDAO(StringInDatabaseDao.class);
            StringInDatabase string = new StringInDatabase();
            string.id = id;
            string.value = value;
            dao.createOrUpdate(string);
            trackTiming(startTime, System.currentTimeMillis(), "setStringWithId");
        } catch (Exception e) {

            trackTiming(startTime, System.currentTimeMillis(), "setStringWithId");
        }
    }

    /**
     * Метод для получения вставленных ранее данных по id
     */
    public String getStringById(String id) {
        // Returns the stored value, or null when the key is absent, when the lookup throws or when
        // null was stored, so callers cannot tell these cases apart.
        long startTime = System.currentTimeMillis();

        try {
            StringInDatabaseDao dao = DatabaseHelper.getDAO(StringInDatabaseDao.class);
            StringInDatabase str = dao.queryForId(id);
            if (str == null) {
                trackTiming(startTime, System.currentTimeMillis(), "getStringById");
                return null;
            }
            trackTiming(startTime, System.currentTimeMillis(), "getStringById");
            return str.value;
        } catch (Exception e) {

            trackTiming(startTime, System.currentTimeMillis(), "getStringById");
            return null;
        }
    }

    /**
     * Метод для вставки данных об указанных городе и магазине
     */
    public void setMySaleLocation(SaleLocation saleLocation) {
        // Stores the store id and its city id under "my_sale_location" and
        // "my_sale_location_group" in one transaction; a null saleLocation clears both. Unlike the
        // two-string overload, it does not check that either row exists.
        final long startTime = System.currentTimeMillis();
        String idSaleLocation = null;
        String idSaleLocationGroup = null;
        if (saleLocation != null) {
            idSaleLocation = saleLocation.id;
            idSaleLocationGroup = saleLocation.saleLocationGroupId;
        }
        final String saleLocationId = idSaleLocation;
        final String saleLocationGroupId = idSaleLocationGroup;
        try {
            TransactionManager.callInTransaction(mDatabaseHelper.getConnectionSource(),
                    new Callable<Void>() {

                        @Override
                        public Void call() throws Exception {
                            setStringWithId("my_sale_location", saleLocationId);
                            setStringWithId("my_sale_location_group", saleLocationGroupId);
                            long endTime = System.currentTimeMillis();
                            trackTiming(startTime, endTime, "setMySaleLocation_1");
                            return null;
                        }
                    });
        } catch (SQLException e) {
            long endTime = System.currentTimeMillis();
            trackTiming(startTime, endTime, "setMySaleLocation_1");
            e.printStackTrace();
        }
    }

    /**
     * Сохранение выбранных магазина и города, если оба есть в базе
     */
    public void setMySaleLocation(String saleLocationId, String saleLocationGroupId) {
        long startTime = System.currentTimeMillis();

        // Stores the pair only when both ids are non-null and both rows exist. Any other case
        // clears both keys, so getMySaleLocationGroupInfo returns null until a new choice is
        // saved.
        SaleLocationGroupDao groupDao = DatabaseHelper.getDAO(SaleLocationGroupDao.class);
        SaleLocationDao dao = DatabaseHelper.getDAO(SaleLocationDao.class);
        // в выбранном городе (saleLocationGroupId) умолчательного маг-на
        // (saleLocationId) нет или вообще этот город ( saleLocationGroupId)
        // удалили
        if (saleLocationId == null || saleLocationGroupId == null
                || !dao.idExists(saleLocationId) || !groupDao.idExists(saleLocationGroupId)) {
            setStringWithId("my_sale_location_group", null);
            setStringWithId("my_sale_location", null);
        } else {
            setStringWithId("my_sale_location_group", saleLocationGroupId);
            setStringWithId("my_sale_location", saleLocationId);
        }
        long endTime = System.currentTimeMillis();
        trackTiming(startTime, endTime, "setMySaleLocation_2");
    }

    /**
     * AsyncTask оболочка для одноименного метода
     */
    public SaleLocationGroupInfo getMySaleLocationGroupInfoReciever() {
        // Runs getMySaleLocationGroupInfo on AsyncTaskExecutor's executor and blocks on get(), so
        // the caller's thread waits for the database work. An interruption or a failure inside the
        // task makes it return null.
        long startTime = System.currentTimeMillis();

        GetMySaleLocationGroupInfoRecieverTask task = new GetMySaleLocationGroupInfoRecieverTask();
        SaleLocationGroupInfo result;
        try {
            result = task.executeOnExecutor(AsyncTaskExecutor.getExecutor()).get();
            long endTime = System.currentTimeMillis();
            trackTiming(startTime, endTime, "getMySaleLocationGroupInfoReciever");
            return result;
        } catch (Exception e) {
            long endTime = System.currentTimeMillis();
            trackTiming(startTime, endTime, "getMySaleLocationGroupInfoReciever");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Has no UI callbacks; its result is read only through the blocking get() above.
     */
    private class GetMySaleLocationGroupInfoRecieverTask extends
            AsyncTask<Void, Void, SaleLocationGroupInfo> {

        @Override
        protected SaleLocationGroupInfo doInBackground(Void... params) {

            return getMySaleLocationGroupInfo();
        }

    }

    /**
     * Получение данных о городе
     * @return SaleLocationGroupInfo
     */
    public SaleLocationGroupInfo getMySaleLocationGroupInfo() {
        long startTime = System.currentTimeMillis();

        // Both ids come from the key-value table; without a saved city the method stops with null
        // before touching the store tables.
        String saleLocationGroupId = getStringById("my_sale_location_group");
        String saleLocationId = getStringById("my_sale_location");

        if (saleLocationGroupId == null) {
            long endTime = System.currentTimeMillis();
            trackTiming(startTime, endTime, "getMySaleLocationGroupInfo");
            return null;
        }
        // Loads the city with its store list; confirmMySaleLocationId then checks the stored store
        // against that list.
        SaleLocationGroupInfo result = getSaleLocationGroupInfo(saleLocationGroupId);
        if (result != null) {
            // If the stored store is missing or no longer selectable, the first selectable store
            // replaces it and is persisted. E.g. a stored "s2" that is not selectable, in the list
            // [s1 selectable, s2], saves and returns "s1". When no store is selectable, the
            // two-string setMySaleLocation clears both keys and the method returns null.
            String mySaleLocationId = confirmMySaleLocationId(result.saleLocations, saleLocationId);
            if (!saleLocationId.equalsIgnoreCase(mySaleLocationId))
                setMySaleLocation(mySaleLocationId, saleLocationGroupId);
            else
                mySaleLocationId = saleLocationId;
            if (mySaleLocationId == null) {
                long endTime = System.currentTimeMillis();
                trackTiming(startTime, endTime, "getMySaleLocationGroupInfo");
                return null;
            }

            result.saleLocationId = mySaleLocationId;
        }
        long endTime = System.currentTimeMillis();
        trackTiming(startTime, endTime, "getMySaleLocationGroupInfo");

        return result;
    }

    /**
     * Получение информации о месте продажи
     */
    public SaleLocationGroupInfo getSaleLocationGroupInfo(String saleLocationGroupId) {
        long startTime = System.currentTimeMillis();
        // Returns null only for a null id. Otherwise a result always comes back, with group left
        // null if the row is missing or the query throws, and saleLocations filled from
        // getSaleLocations.
        if (saleLocationGroupId == null) {
            long endTime = System.currentTimeMillis();
            trackTiming(startTime, endTime, "getSaleLocationGroupInfo");
            return null;
        }
        SaleLocationGroupDao groupDao = DatabaseHelper.getDAO(SaleLocationGroupDao.class);
        SaleLocationGroupInfo result = new SaleLocationGroupInfo();
        try {
            result.group = groupDao.queryForId(saleLocationGroupId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        result.saleLocations = getSaleLocations(saleLocationGroupId);
        long endTime = System.currentTimeMillis();
        trackTiming(startTime, endTime, "getSaleLocationGroupInfo");
        return result;
    }

    /**
     * Возвращает saleLocationId, если этот магазин доступен для выбора,
     * иначе id первого доступного магазина
     */
    private String confirmMySaleLocationId(ArrayList<SaleLocation> saleLocations,
            String saleLocationId) {
        // Scans the list once. Returns saleLocationId as soon as a store with that id (ignoring
        // case) is selectable; otherwise the id of the first selectable store, or null if none is
        // selectable or the list is null. E.g. [A not selectable, B, C] gives C when C is asked
        // for and B when A is asked for.
        String selectableId = null;
        long startTime = System.currentTimeMillis();
        if (saleLocations == null) {
            long endTime = System.currentTimeMillis();
            trackTiming(startTime, endTime, "confirmMySaleLocationId");
            return selectableId;
        }
        for (int i = 0; i < saleLocations.size(); i++) {
            SaleLocation loc = saleLocations.get(i);
            if (loc.id.equalsIgnoreCase(saleLocationId) && loc.selectable == true) {
                long endTime = System.currentTimeMillis();
                trackTiming(startTime, endTime, "confirmMySaleLocationId");
                return saleLocationId;
            }
            // Set once, from the first selectable store, and never overwritten afterwards.
            selectableId = (selectableId != null || loc.selectable == false) ? selectableId : loc.id;
        }
        long endTime = System.currentTimeMillis();
        trackTiming(startTime, endTime, "confirmMySaleLocationId");
        return selectableId;
    }

    // работа с таблицей itemCard

    /**
     * Сохранение порядка товаров в списке категории
     */
    public void setItemCardOrdering(final String saleLocationId, final String categoryId,
            final ArrayList<Integer> orderArray) {

        // Replaces the rank links of one category list. All ItemCardInList rows with its listId
        // are deleted, then one row per article is written with rank count - i, so readers sorting
        // by rank descending see orderArray's order. Only link rows are written; the ItemCard rows
        // come from setItemCardsForCategory.
        final long startTime = System.currentTimeMillis();

        try {
            TransactionManager.callInTransaction(mDatabaseHelper.getConnectionSource(),
                    new Callable<Void>() {

                        @Override
                        public Void call() throws Exception {
                            ItemCardInListDao dao = DatabaseHelper.getDAO(ItemCardInListDao.class);

                            String itemCardInListListId = CategoryInCatalog
                                    .getId(categoryId, saleLocationId);

                            DeleteBuilder<ItemCardInList, String> builder = dao.deleteBuilder();
                            // A failed delete is printed and swallowed, so the new links are still
                            // written over whatever remains.
                            try {
                                builder.where().eq("listId", itemCardInListListId);
                                builder.delete();
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }

                            // One card and one link object are reused for every article. Each pass
                            // sets the article and regenerates the card id, then sets the rank and
                            // regenerates the link id, before those values are copied into SQL or
                            // saved.
                            ItemCard itemCard = new ItemCard();
                            itemCard.saleLocationId = saleLocationId;
                            ItemCardInList itemCardInList = new ItemCardInList(itemCard,
                                    itemCardInListListId, 0);

                            int count = orderArray.size();

                            String s = "";
                            for (int i = 0; i < count; i++) {
                                itemCard.article = orderArray.get(i);
                                itemCard.generateId();
                                // E.g. three articles get ranks 3, 2 and 1.
                                itemCardInList.rank = count - i;
                                itemCardInList.generateId();
                                if (Build.VERSION.SDK_INT >= 16) {
                                    // Builds one quoted VALUES tuple per article, each ending in a
                                    // comma; the last comma is cut off before the statement runs.
                                    s += "(" + "'" + escapeSql(itemCardInList.id) + "'" + ", "
                                            + "'" + escapeSql(itemCardInList.itemCard.id) + "'" + ", "
                                            + "'" + escapeSql(itemCardInList.listId) + "'" + ", "
                                            + itemCardInList.rank + ")," + "";

                                    // Flushes when i is a positive multiple of 10 or the last
                                    // index, so the first batch holds 11 rows and later ones 10.
                                    // E.g. 25 articles flush at i = 10, 20 and 24 with 11, 10 and
                                    // 4 rows. An empty orderArray only deletes.
                                    if (((i > 0) && (i % 10 == 0)) || i == count - 1) {
                                        if (!s.isEmpty() && !s.isEmpty()) {
                                            // queryRaw is used to run the INSERT OR REPLACE; the
                                            // returned results object is closed at once because no
                                            // rows are read.
                                            GenericRawResults<String[]> orderResults = dao.queryRaw("INSERT OR REPLACE"
                                                            + " INTO itemcardinlist (id, itemCard_id, listId, rank)"
                                                            + "VALUES " + s.substring(0, s.length() - 1)
                                            );
                                            orderResults.close();
                                            s = "";
                                        }
                                    }
                                } else
                                    dao.createOrUpdate(itemCardInList);
                            }

                            long endTime = System.currentTimeMillis();
                            trackTiming(startTime, endTime, "setItemCardOrdering");

                            return null;
                        }
                    });
        } catch (SQLException e) {
            long endTime = System.currentTimeMillis();
            trackTiming(startTime, endTime, "setItemCardOrdering");
            e.printStackTrace();
        }
    }

    /**
     * Метод для сохранения товаров для списка необходимой категории
     */
    public void setItemCardsForCategory(final String saleLocationId, final String categoryId,
            final ItemCardList itemCardList) {
        // Stores a category's product list: the header row under
        // CategoryInCatalog.getId(categoryId, saleLocationId) and each ItemCard, all sharing one
        // downloadTime taken before the transaction. No ItemCardInList links are written, so
        // getItemCardsForCategory returns these cards only once setItemCardOrdering has saved
        // their ranks.
        final long startTime = System.currentTimeMillis();
        final long downloadTime = System.currentTimeMillis();
        //Clone an object
        final ItemCardList itemCardListClone = new ItemCardList(itemCardList);
        try {
            TransactionManager.callInTransaction(mDatabaseHelper.getConnectionSource(),new Callable<Object>() {

                        @Override
                        public Object call() throws Exception {

                            // The transaction works on the object built by ItemCardList's copy
                            // constructor; its id, downloadTime and item fields are overwritten
                            // below.
                            ItemCardList mSavingItemCardList = itemCardListClone;

                            ItemCardListDao dao = DatabaseHelper
                                    .getDAO(ItemCardListDao.class);
                            ItemCardDao itemCardDao = DatabaseHelper
                                    .getDAO(ItemCardDao.class);

                            mSavingItemCardList.id = CategoryInCatalog
                                    .getId(categoryId, saleLocationId);
                            mSavingItemCardList.downloadTime = downloadTime;

                            // From API 16 the header is written with a raw INSERT OR REPLACE of
                            // its three columns; older versions use createOrUpdate on the whole
                            // object.
                            if (Build.VERSION.SDK_INT >= 16) {
                                dao.queryRaw("INSERT OR REPLACE INTO itemcardlist(id, timestamp, downloadTime) VALUES('"
                                        + escapeSql(mSavingItemCardList.id)
                                        + "','"
                                        + escapeSql(mSavingItemCardList.timestamp)
                                        + "',"
                                        + mSavingItemCardList.downloadTime
                                        + ")").close();
                            } else {
                                dao.createOrUpdate(mSavingItemCardList);
                            }

                            final int size = mSavingItemCardList.items.size();

                            // Items get their store, id and downloadTime before
                            // createAllRaitingAndPrices receives them. The batch below sets the
                            // same values again, which is what sets them on versions below 16.
                            if (Build.VERSION.SDK_INT >= 16) {
                                for (int i = 0; i < size; i++){
                                    mSavingItemCardList.items.get(i).saleLocationId = saleLocationId;
                                    mSavingItemCardList.items.get(i).generateId();
                                    mSavingItemCardList.items.get(i).downloadTime = downloadTime;
                                }
                                itemCardDao.createAllRaitingAndPrices(mSavingItemCardList.items);
                            }

                            // callBatchTasks runs the per-card upserts as one batch; every card is
                            // created or updated whatever the API level.
                            dao.callBatchTasks(new Callable<Object>() {

                                        @Override
                                        public Object call() throws Exception {
                                            for (int i = 0; i < size; i++) {
                                                mSavingItemCardList.items.get(i).saleLocationId = saleLocationId;
                                                mSavingItemCardList.items.get(i)
                                                        .generateId();
                                                mSavingItemCardList.items.get(i).downloadTime = downloadTime;
                                                itemCardDao.createOrUpdate(mSavingItemCardList.items
                                                        .get(i));
                                            }

                                            return null;
                                        }
                                    });

                            final long endTime = System.currentTimeMillis();
                            trackTiming(startTime, endTime,
                                    "setItemCardsForCategory");
                            return null;
                        }
                    });
        } catch (Exception e) {
            // A failure of the whole transaction is logged with its message and printed;
            // callInTransaction rolls back, so nothing from this call is kept.
            final long endTime = System.currentTimeMillis();
            trackTiming(startTime, endTime, "setItemCardsForCategory");
            CoreUtils.logDebug(TAG, e.getMessage());
            e.printStackTrace();
        }

    }

    public ItemCardList getItemCardsForCategory(String saleLocationId, String categoryId) {
        // Returns the whole list in recommendation order: offset 0, no practical limit, no facet
        // types and no filters.
        return getItemCardsForCategory(saleLocationId, categoryId, 0, Long.MAX_VALUE, null,
                SortType.Recomendation, null);
    }

    /**
     * Метод для получения товаров для списка необходимой категории
     */
    public ItemCardList getItemCardsForCategory(String saleLocationId, String categoryId,
            long startRange, long pageSize, ArrayList<String> type, SortType sortType,
            ArrayMap<String, ArrayList<FilterSelector>> filterGroups) {
        // Pages with startRange as the offset and pageSize as the limit. type adds facet
        // conditions, and filterGroups maps a filter group id to the selectors chosen in it;
        // buildItemCardQuery turns both into SQL.
        return getItemCardsForCategoryInternal(saleLocationId, categoryId, startRange, pageSize,
                type, sortType, filterGroups);
    }

    public int getItemCardsCountForCategory(final String saleLocationId,
            final String categoryId, final ArrayList<String> type,
            final ArrayMap<String, ArrayList<FilterSelector>> filterGroups) {
        // Counts the cards matching the same facets and filters through buildItemCardQuery, always
        // in recommendation mode; -1 means the count failed with an SQL error. Timing is tracked
        // only on success.
        int result = -1;
        try {
            result = TransactionManager.callInTransaction(
                    mDatabaseHelper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            final long startTime = System.currentTimeMillis();
                            QueryBuilder<ItemCard, String> queryBuilder = buildItemCardQuery(
                                    saleLocationId, categoryId, type, SortType.Recomendation,
                                    filterGroups);
                            int countOf = (int)queryBuilder.countOf();
                            final long endTime = System.currentTimeMillis();
                            trackTiming(startTime, endTime, "getItemCardsCountForCategory");
                            return countOf;
                        }
                    });
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    private ItemCardList getItemCardsForCategoryInternal(final String saleLocationId,
            final String categoryId, final long startRange, final long pageSize,
            final ArrayList<String> type, final SortType sortType,
            final ArrayMap<String, ArrayList<FilterSelector>> filterGroups) {
        // Returns null when the list header is missing (the list was never stored), when the card
        // query gives null, or on an SQLException or IllegalStateException. Otherwise returns the
        // stored header with items set to the requested page.
        ItemCardList result = null;
        try {
            result = TransactionManager.callInTransaction(
                    mDatabaseHelper.getConnectionSource(), new Callable<ItemCardList>() {
                        @Override
                        public ItemCardList call() throws Exception {

                            final long startTime = System.currentTimeMillis();
                            ItemCardList mItemCardList = null;
                            ItemCardDao mItemCardDao = DatabaseHelper
                                    .getDAO(ItemCardDao.class);
                            ItemCardListDao mItemCardListDao = DatabaseHelper
                                    .getDAO(ItemCardListDao.class);
                            String itemCardeListId = CategoryInCatalog
                                    .getId(categoryId, saleLocationId);
                            CoreUtils.logDebug(TAG, "listId is " + itemCardeListId);

                            mItemCardList = mItemCardListDao
                                    .queryForId(itemCardeListId);
                            if (mItemCardList == null) {

                                CoreUtils.logDebug(TAG, "itemCardList null!!!");

                                final long endTime = System.currentTimeMillis();
                                trackTiming(startTime, endTime,
                                        "getItemCardsForCategoryInternal");

                                return null;
                            }

                            QueryBuilder<ItemCard, String> queryBuilder = buildItemCardQuery(
                                    saleLocationId, categoryId, type, sortType, filterGroups);

                            // setCountOf(null) keeps the builder producing a row select rather
                            // than a COUNT query.
                            queryBuilder.setCountOf(null);

                            // Paging is applied in SQL, e.g. startRange 40 and pageSize 20 return
                            // rows 41 to 60 of the filtered, sorted result.
                            queryBuilder.offset(startRange);
                            queryBuilder.limit(pageSize);

                            PreparedQuery<ItemCard> preparedQuery = queryBuilder
                                    .prepare();
                            List<ItemCard> itemCards = mItemCardDao.query(preparedQuery);

                            if (itemCards == null) {
                                CoreUtils.logDebug(TAG, "itemcards null!!!");

                                final long endTime = System.currentTimeMillis();
                                trackTiming(startTime, endTime,
                                        "getItemCardsForCategoryInternal");

                                return null;
                            }
                            // The header object read from the table is returned with its items
                            // replaced by this page.
                            mItemCardList.items = new ArrayList<>(
                                    itemCards);

                            final long endTime = System.currentTimeMillis();
                            trackTiming(startTime, endTime,
                                    "getItemCardsForCategoryInternal");
                            return mItemCardList;
                        }
                    });
        } catch (SQLException | IllegalStateException e) {
            e.printStackTrace();

        }

        return result;
    }

    /**
     * Конструктор запроса выборки
     */
    private QueryBuilder<ItemCard, String> buildItemCardQuery(String saleLocationId,
            String categoryId, ArrayList<String> type, SortType sortType,
            ArrayMap<String, ArrayList<FilterSelector>> filterGroups) throws SQLException {
        // Builds the card query in two steps. The sort picks the shape: recommendation joins the
        // list's ItemCardInList rows sorted by rank descending, while price sorts join ItemPrice
        // sorted by price (ascending only for CheapFirst) and restrict ids to the list through a
        // subquery. Every facet type and active filter then adds one id IN subquery, and all
        // conditions are finally joined with AND.
        long startTime = System.currentTimeMillis();
        ItemCardDao mItemCardDao = DatabaseHelper.getDAO(ItemCardDao.class);
        ItemPriceDao mItemPriceDao = DatabaseHelper.getDAO(ItemPriceDao.class);
        ItemCardInListDao mItemCardInListDao = DatabaseHelper.getDAO(ItemCardInListDao.class);

        QueryBuilder<ItemCard, String> queryBuilderItemCardInList = mItemCardDao.queryBuilder();
        QueryBuilder<ItemPrice, String> queryBuilderItemPrice = mItemPriceDao.queryBuilder();
        QueryBuilder<ItemCardInList, String> queryBuilderList = mItemCardInListDao.queryBuilder();
        QueryBuilder<ItemCard, String> queryBuilder = mItemCardDao.queryBuilder();

        String itemCardeListId = CategoryInCatalog.getId(categoryId, saleLocationId);

        // Created lazily on the first condition, so an unfiltered recommendation query has no
        // WHERE at all; whereSetSize counts the conditions for the final and(n).
        Where<ItemCard, String> whereItemCards = null;
        int whereSetSize = 0;
        // Ordinals are compared, which for enum constants amounts to comparing the constants
        // themselves.
        if (sortType.ordinal() == SortType.Recomendation.ordinal()) {
            // The join carries this listId filter and the rank ordering into the card query, so
            // only cards linked to the list come back, highest rank first.
            queryBuilderList.orderBy("rank", false).where().eq("listId", itemCardeListId);
            queryBuilder.join(queryBuilderList);

        } else {
            queryBuilderList.where().eq("listId", itemCardeListId);
            // Subquery of the ids of cards linked to the list; the outer query joins ItemPrice for
            // sorting, so list membership has to come from this IN condition.
            queryBuilderItemCardInList.join(queryBuilderList).selectColumns("id");
            queryBuilderItemPrice.orderBy("price",
                    sortType.ordinal() == SortType.CheapFirst.ordinal());
            queryBuilder.join(queryBuilderItemPrice);
            whereItemCards = queryBuilder.where();
            whereItemCards.in("id", queryBuilderItemCardInList);
            whereSetSize++;
        }

        if (type != null) {
            for (int i = 0; i < type.size(); i++) {
                if (whereItemCards == null) {
                    whereItemCards = queryBuilder.where();
                }
                String facet = type.get(i);
                // Each facet adds its own condition, so several facets must all hold; a facet
                // matches cards whose filter rows join FilterValue rows with that groupId.
                whereItemCards.in("id", getQueryBuilderForFacet(facet));
                whereSetSize++;
            }

        }

        if (filterGroups != null) {
            FilterGroupDao filterGroupDao = DatabaseHelper.getDAO(FilterGroupDao.class);
            for (int i = 0; i < filterGroups.size(); i++) {
                String groupId = filterGroups.keyAt(i);
                ArrayList<FilterSelector> filterSelectors = filterGroups.get(groupId);
                // Filter groups are looked up by id; a group that is no longer stored is skipped
                // instead of failing the query.
                FilterGroup currentFilterGroup = filterGroupDao.queryForId(groupId);

                if (currentFilterGroup == null)
                    continue;

                if (currentFilterGroup.type == FilterGroup.Type.BRAND) {
                    if (whereItemCards == null) {
                        whereItemCards = queryBuilder.where();
                    }

                    QueryBuilder<ItemInfo, String> itemInfoQueryBuilder = getQueryBuilderForBrand(
                            currentFilterGroup, filterSelectors);
                    whereItemCards.in("id", itemInfoQueryBuilder);
                    whereSetSize++;
                } else if (currentFilterGroup.type == FilterGroup.Type.PRICE) {
                    if (whereItemCards == null) {
                        whereItemCards = queryBuilder.where();
                    }

                    QueryBuilder<ItemPrice, String> itemPriceQueryBuilder = getQueryBuilderForPrice(
                            currentFilterGroup, filterSelectors);
                    whereItemCards.in("id", itemPriceQueryBuilder);
                    whereSetSize++;
                } else if (currentFilterGroup.type == FilterGroup.Type.FEATURE
                        || currentFilterGroup.type == FilterGroup.Type.BOOL) {
                    // A boolean filter whose first selector value ends with "none" means no choice
                    // and adds no condition; filterSelectors must not be empty here, since its
                    // first element is read.
                    if (currentFilterGroup.type == FilterGroup.Type.BOOL) {
                        if (filterSelectors.get(0).value.endsWith("none")) {
                            continue;
                        }
                    }
                    if (whereItemCards == null) {
                        whereItemCards = queryBuilder.where();
                    }

                    QueryBuilder<ItemFilter, String> itemFilterQueryBuilder = getQueryBuilderForFeature(
                            currentFilterGroup, filterSelectors);
                    whereItemCards.in("id", itemFilterQueryBuilder);
                    whereSetSize++;
                } else if (currentFilterGroup.type == FilterGroup.Type.RANGE) {
                    // A range filter counts only when its chosen bounds differ from the group's
                    // full range; left at the full range it adds nothing. The comparison is exact.
                    if (filterSelectors.get(0).chosenMin != filterSelectors.get(0).filterGroup.rangeMin
                            || filterSelectors.get(0).chosenMax != filterSelectors.get(0).filterGroup.rangeMax) {
                        if (whereItemCards == null) {
                            whereItemCards = queryBuilder.where();
                        }

                        QueryBuilder<ItemFilter, String> itemFilterQueryBuilder = getQueryBuilderForRange(filterSelectors.get(0));
                        whereItemCards.in("id", itemFilterQueryBuilder);
                        whereSetSize++;
                    }
                }
            }
        }
        // and(n) merges the last n conditions on the Where into one AND. E.g. CheapFirst with one
        // facet and one brand filter gives whereSetSize 3. n must match the number of conditions
        // added, or the clause stack stays unbalanced.
        if (whereSetSize > 0) {
            whereItemCards.and(whereSetSize);
        }
        long endTime = System.currentTimeMillis();
        trackTiming(startTime, endTime, "buildItemCardQuery");
        return queryBuilder;
    }

    private QueryBuilder<ItemFilter, String> getQueryBuilderForFacet(String value)
            throws SQLException {
        // Selects the ids of ItemFilter rows joined to FilterValue rows whose groupId equals the
        // facet string; the caller compares these ids with ItemCard ids.
        long startTime = System.currentTimeMillis();
        ItemFilterDao itemFilterDao = DatabaseHelper.getDAO(ItemFilterDao.class);
        FilterValueDao filterValueDao = DatabaseHelper.getDAO(FilterValueDao.class);

        QueryBuilder<ItemFilter, String> itemInfoQueryBuilder = itemFilterDao.queryBuilder();

        QueryBuilder<FilterValue, Long> queryValueBuilder = filterValueDao.queryBuilder();
        queryValueBuilder.where().eq("groupId", value);

        itemInfoQueryBuilder.join(queryValueBuilder).selectColumns("id");

        long endTime = System.currentTimeMillis();
        trackTiming(startTime, endTime, "getQueryBuilderForFacet");
        return itemInfoQueryBuilder;

    }

    private QueryBuilder<ItemFilter, String> getQueryBuilderForRange(FilterSelector filterSelector)
            throws SQLException {
        long startTime = System.currentTimeMillis();
        ItemFilterDao itemFilterDao = DatabaseHelper.getDAO(ItemFilterDao.class);
        FilterValueDao filterValueDao = DatabaseHelper.getDAO(FilterValueDao.class);

        QueryBuilder<FilterValue, Long> queryValueBuilder = filterValueDao.queryBuilder();
        QueryBuilder<ItemFilter, String> itemInfoQueryBuilder = itemFilterDao.queryBuilder();
        // rangePower scales the chosen bounds to the units of rangeValue. It is parsed from the
        // text between the first '_' and the next '_' found from index 3, e.g. "r_100_w" gives
        // 100. When parsing fails, as for "abc_5_x" whose substring would run backwards, it stays
        // 1.
        int rangePower = 1;
        String value = filterSelector.value;
        try {
            rangePower = Integer.valueOf(value.substring(value.indexOf("_") + 1,
                    value.indexOf('_', 3)));
        } catch (Exception e) {

        }
        // Matches value rows whose value equals the selector's value and whose rangeValue lies in
        // the scaled range, ends included as in SQL BETWEEN. E.g. chosenMin 2 and chosenMax 5 with
        // rangePower 100 select 200 to 500.
        queryValueBuilder
                .where()
                .eq("value", filterSelector.value)
                .and()
                .between("rangeValue", filterSelector.chosenMin * rangePower,
                        filterSelector.chosenMax * rangePower);
        itemInfoQueryBuilder.join(queryValueBuilder).selectColumns("id");

        long endTime = System.currentTimeMillis();
        trackTiming(startTime, endTime, "getQueryBuilderForRange");
        return itemInfoQueryBuilder;

    }

    private QueryBuilder<ItemInfo, String> getQueryBuilderForBrand(FilterGroup currentFilterGroup,
            ArrayList<FilterSelector> filterSelectors) throws SQLException {
        long startTime = System.currentTimeMillis();
        ItemInfoDao itemInfoDao = DatabaseHelper.getDAO(ItemInfoDao.class);

        QueryBuilder<ItemInfo, String> itemInfoQueryBuilder = itemInfoDao.queryBuilder();
        Where<ItemInfo, String> where = itemInfoQueryBuilder.where();

        // Builds an OR over the selected brands. A named brand adds brandTitle = value, while
        // "other" adds one AND of NOT brandTitle = each named brand of the group. E.g. brands A, B
        // and other, with A and other selected, give (brandTitle = 'A') OR (NOT brandTitle = 'A'
        // AND NOT brandTitle = 'B').
        int whereSetSize = 0;
        for (int i = 0; i < filterSelectors.size(); i++) {
            FilterSelector filterSelector = filterSelectors.get(i);
            // Null selectors and selectors without a value are skipped and add no condition.
            if (filterSelector == null || filterSelector.value == null)
                continue;

            if (filterSelector.value.equals("other")) {
                int whereSetSizeLocal = 0;
                for (FilterSelector filterSelectorTest : currentFilterGroup.filterSelectors) {
                    if (filterSelectorTest.value == null
                            || filterSelectorTest.value.equals("other"))
                        continue;
                    where.not().eq("brandTitle", filterSelectorTest.value);
                    whereSetSizeLocal++;
                }
                // If the group has no named brands, "other" adds nothing. Rows with a null
                // brandTitle fail every NOT ... = test in SQL, so "other" does not select them.
                if (whereSetSizeLocal > 0) {
                    where.and(whereSetSizeLocal);
                    whereSetSize++;
                }

            } else {
                where.eq("brandTitle", filterSelector.value);
                whereSetSize++;
            }

        }
        if (whereSetSize > 0) {
            where.or(whereSetSize);
        }
        // Selects only id, so the subquery can feed the caller's id IN condition.
        itemInfoQueryBuilder.selectColumns("id");
        long endTime = System.currentTimeMillis();
        trackTiming(startTime, endTime, "getQueryBuilderForBrand");
        return itemInfoQueryBuilder;
    }

    private QueryBuilder<ItemPrice, String> getQueryBuilderForPrice(FilterGroup currentFilterGroup,
            ArrayList<FilterSelector> filterSelectors) throws SQLException {
        long startTime = System.currentTimeMillis();
        ItemPriceDao itemPriceDao = DatabaseHelper.getDAO(ItemPriceDao.class);

        QueryBuilder<ItemPrice, String> itemPriceQueryBuilder = itemPriceDao.queryBuilder();
        Where<ItemPrice, String> where = itemPriceQueryBuilder.where();

        // Each selector adds one OR branch. No value means a range between minValue and maxValue,
        // with a missing bound replaced by -Float.MAX_VALUE or Float.MAX_VALUE; a numeric value
        // means an exact price; "other" means an AND that negates every other selector of the
        // group. E.g. minValue "100" with no maxValue becomes price BETWEEN 100 and 3.4028235E38.
        int whereSetSize = 0;
        for (int i = 0; i < filterSelectors.size(); i++) {
            FilterSelector filterSelector = filterSelectors.get(i);
            if (filterSelector.value != null) {
                if (filterSelector.value.equals("other")) {
                    int whereSetSizeLocal = 0;
                    for (FilterSelector filterSelectorTest : currentFilterGroup.filterSelectors) {
                        // Inside "other", range selectors are negated with NOT BETWEEN and exact
                        // ones with NOT =, so only prices outside every listed option remain.
                        if (filterSelectorTest.value == null) {
                            float priceMin = (filterSelectorTest.minValue == null) ? -Float.MAX_VALUE
                                    : Float.parseFloat(filterSelectorTest.minValue);
                            float priceMax = (filterSelectorTest.maxValue == null) ? Float.MAX_VALUE
                                    : Float.parseFloat(filterSelectorTest.maxValue);
                            where.not().between("price", priceMin, priceMax);
                            whereSetSizeLocal++;
                            continue;
                        }
                        if (filterSelectorTest.value.equals("other"))
                            continue;
                        where.not().eq("price", Float.parseFloat(filterSelectorTest.value));
                        whereSetSizeLocal++;
                    }
                    if (whereSetSizeLocal > 0) {
                        where.and(whereSetSizeLocal);
                        whereSetSize++;
                    }
                } else {

                    where.eq("price", Float.parseFloat(filterSelector.value));
                    whereSetSize++;
                }
            } else {
                float priceMin = (filterSelector.minValue == null) ? -Float.MAX_VALUE : Float
                        .parseFloat(filterSelector.minValue);
                float priceMax = (filterSelector.maxValue == null) ? Float.MAX_VALUE : Float
                        .parseFloat(filterSelector.maxValue);
                where.between("price", priceMin, priceMax);
                whereSetSize++;
            }

        }
        if (whereSetSize > 0) {
            where.or(whereSetSize);
        }
        itemPriceQueryBuilder.selectColumns("id");
        long endTime = System.currentTimeMillis();
        trackTiming(startTime, endTime, "getQueryBuilderForPrice");
        return itemPriceQueryBuilder;
    }

    private QueryBuilder<ItemFilter, String> getQueryBuilderForFeature(FilterGroup currentFilterGroup,
            ArrayList<FilterSelector> filterSelectors) throws SQLException {
        long startTime = System.currentTimeMillis();
        ItemFilterDao itemFilterDao = DatabaseHelper.getDAO(ItemFilterDao.class);
        QueryBuilder<ItemFilter, String> itemFilterQueryBuilder = itemFilterDao.queryBuilder();
        FilterValueDao fvDao = DatabaseHelper.getDAO(FilterValueDao.class);

        Where<ItemFilter, String> where = itemFilterQueryBuilder.where();

        // Uses the same OR-of-selectors scheme as the price filter, but against filter values
        // stored as text. NUMBER groups cast value to REAL and accept a window of 0.00001 around
        // the parsed number, other groups compare the text exactly, and ranges cast and compare
        // both ends. Each branch is an id IN subquery through FilterValue, and "other" becomes one
        // NOT IN over all the group's other options.
        int whereSetSize = 0;
        for (int i = 0; i < filterSelectors.size(); i++) {
            FilterSelector filterSelector = filterSelectors.get(i);

            if (filterSelector.value != null) {
                // For "other", the conditions of every other option are joined as raw SQL text,
                // with " OR" before every condition but the first, e.g. " (groupId = 'g' AND value
                // = 'red') OR (groupId = 'g' AND value = 'blue')". Cards matching none of them
                // pass.
                if (filterSelector.value.equals("other")) {
                    int whereSetSizeLocal = 0;
                    StringBuilder stringBuilder = new StringBuilder();
                    for (FilterSelector filterSelectorTest : currentFilterGroup.filterSelectors) {
                        if (filterSelectorTest.value == null) {
                            float priceMin = (filterSelectorTest.minValue == null) ? -Float.MAX_VALUE
                                    : Float.parseFloat(filterSelectorTest.minValue);
                            float priceMax = (filterSelectorTest.maxValue == null) ? Float.MAX_VALUE
                                    : Float.parseFloat(filterSelectorTest.maxValue);
                            if (whereSetSizeLocal > 0) {
                                stringBuilder.append(" OR");
                            }
                            stringBuilder.append(" (").append("groupId = '")
                                    .append(escapeSql(currentFilterGroup.id)).append("'")
                                    .append(" AND (CAST (value AS REAL) >= ").append(priceMin)
                                    .append(" AND ").append("CAST (value AS REAL) <= ")
                                    .append(priceMax).append("))");

                            whereSetSizeLocal++;
                            continue;
                        }
                        if (filterSelectorTest.value.equals("other"))
                            continue;
                        if (currentFilterGroup.valueType == FilterGroup.ValueType.NUMBER) {
                            if (whereSetSizeLocal > 0) {
                                stringBuilder.append(" OR");
                            }
                            float valueTest = Float.parseFloat(filterSelectorTest.value);

                            // The window accepts stored numbers within 0.00001 of the parsed
                            // value, so texts such as "2.50" and "2.5" both match 2.5.
                            float test = 0.00001f;
                            float priceMin = valueTest - test;
                            float priceMax = valueTest + test;
                            stringBuilder.append(" (").append("groupId = '")
                                    .append(escapeSql(currentFilterGroup.id)).append("'")
                                    .append(" AND (CAST (value AS REAL) >= ").append(priceMin)
                                    .append(" AND ").append("CAST (value AS REAL) <= ")
                                    .append(priceMax).append("))");
                        } else {
                            if (whereSetSizeLocal > 0) {
                                stringBuilder.append(" OR");
                            }
                            stringBuilder.append(" (").append("groupId = '")
                                    .append(escapeSql(currentFilterGroup.id)).append("'")
                                    .append(" AND value = '").append(escapeSql(filterSelectorTest.value))
                                    .append("')");
                        }
                        whereSetSizeLocal++;
                    }
                    if (whereSetSizeLocal > 0) {
                        QueryBuilder<FilterValue, Long> filterValueQueryBuilder2 = fvDao
                                .queryBuilder();
                        // The raw text becomes the whole WHERE of the value query. Group ids and
                        // text values went through escapeSql; numbers are appended as Java prints
                        // them, e.g. -3.4028235E38, which SQLite reads as a real.
                        filterValueQueryBuilder2.where().raw(stringBuilder.toString());

                        QueryBuilder<ItemFilter, String> itemFiltercQueryBuilder2 = itemFilterDao
                                .queryBuilder();
                        itemFiltercQueryBuilder2.join(filterValueQueryBuilder2).selectColumns("id");

                        where.notIn("id", itemFiltercQueryBuilder2);
                        whereSetSize++;
                    }
                } else {

                    QueryBuilder<FilterValue, Long> fvb = fvDao.queryBuilder();

                    if (currentFilterGroup.valueType == FilterGroup.ValueType.NUMBER) {
                        float test = 0.00001f;
                        float valueTest = Float.parseFloat(filterSelector.value);
                        float priceMin = valueTest - test;
                        float priceMax = valueTest + test;
                        String rawValue = " (" + "groupId = '" + escapeSql(currentFilterGroup.id) + "'"
                                + " AND (CAST (value AS REAL) >= " + priceMin + " AND "
                                + "CAST (value AS REAL) <= " + priceMax + "))";
                        fvb.where().raw(rawValue);
                    } else {
                        // Text groups match the group id and the exact value with ORMLite's own eq
                        // instead of raw text.
                        fvb.where().eq("groupId", currentFilterGroup.id).and()
                                .eq("value", filterSelector.value);
                    }

                    QueryBuilder<ItemFilter, String> ifb = itemFilterDao.queryBuilder();
                    ifb.join(fvb).selectColumns("id");

                    where.in("id", ifb);
                    whereSetSize++;
                }
            } else {
                // A selector with no value is a range; its bounds become cast comparisons in raw
                // SQL, defaulting to ±Float.MAX_VALUE when missing.
                float priceMin = (filterSelector.minValue == null) ? -Float.MAX_VALUE : Float
                        .parseFloat(filterSelector.minValue);
                float priceMax = (filterSelector.maxValue == null) ? Float.MAX_VALUE : Float
                        .parseFloat(filterSelector.maxValue);

                QueryBuilder<FilterValue, Long> fvb = fvDao.queryBuilder();

                String rawValue = "groupId = '" + escapeSql(currentFilterGroup.id) + "'"
                        + " AND (CAST (value AS REAL) >= " + priceMin + " AND "
                        + "CAST (value AS REAL) <= " + priceMax + ")";
                fvb.where().raw(rawValue);

                QueryBuilder<ItemFilter, String> ifb = itemFilterDao.queryBuilder();
                ifb.join(fvb).selectColumns("id");

                where.in("id", ifb);

                whereSetSize++;
            }
        }
        if (whereSetSize > 0) {
            where.or(whereSetSize);
        }
        itemFilterQueryBuilder.selectColumns("id");
        long endTime = System.currentTimeMillis();
        trackTiming(startTime, endTime, "getQueryBuilderForFeature");
        return itemFilterQueryBuilder;

    }

    /**
     * Обновление товаров к определенной категории
     */
    public void updateItemCardsForCategory(final String saleLocationId, final String categoryId,
            final ItemCardLog itemCardsUpdates, final String timestamp) {
        // Applies an incremental change log to a category. The list header's downloadTime, and its
        // timestamp when one is given, is refreshed first; then each updated card is loaded or
        // created and written only if ItemCard.update reports a change. A null store or category
        // returns before anything is written; a null log, merged record or update list stops after
        // the header refresh.
        final long startTime = System.currentTimeMillis();
        if (saleLocationId == null || categoryId == null) {

            final long endTime = System.currentTimeMillis();
            trackTiming(startTime, endTime, "updateItemCardsForCategory");
            return;
        }

        try {
            TransactionManager.callInTransaction(mDatabaseHelper.getConnectionSource(),
                    new Callable<Void>() {

                        @Override
                        public Void call() throws Exception {
                            final long downloadTime = System.currentTimeMillis();
                            // Runs its own callInTransaction nested inside this one, on the same
                            // connection source.
                            updateTimestampForCategoryItemList(saleLocationId, categoryId,
                                    downloadTime, timestamp);
                            if (itemCardsUpdates == null) {
                                final long endTime = System.currentTimeMillis();
                                trackTiming(startTime, endTime, "updateItemCardsForCategory");

                                return null;
                            }

                            // The log is reduced to one record by mergeRecords before that
                            // record's updatedItems are applied.
                            ItemCardLogRecord itemCardLogRecord = itemCardsUpdates
                                    .mergeRecords();
                            if (itemCardLogRecord == null) {
                                final long endTime = System.currentTimeMillis();
                                trackTiming(startTime, endTime, "updateItemCardsForCategory");

                                return null;
                            }

                            ArrayList<ItemUpdateCard> itemsForUpdate = itemCardLogRecord.updatedItems;
                            if (itemsForUpdate == null) {

                                final long endTime = System.currentTimeMillis();
                                trackTiming(startTime, endTime, "updateItemCardsForCategory");

                                return null;
                            }

                            ItemCardDao mItemCardDao = DatabaseHelper
                                    .getDAO(ItemCardDao.class);

                            for (int i = 0; i < itemsForUpdate.size(); i++) {
                                ItemUpdateCard itemUpdateCard = itemsForUpdate.get(i);
                                String itemCardId = ItemCard.getId(itemUpdateCard.article,
                                        saleLocationId);
                                ItemCard itemCard = mItemCardDao.queryForId(itemCardId);
                                // A card that is not yet stored is built from the update's
                                // article, type and subtype, with this store, time and timestamp,
                                // so update() has a base to apply changes to.
                                if (itemCard == null) {
                                    itemCard = new ItemCard();
                                    itemCard.article = itemUpdateCard.article;
                                    itemCard.product_type = itemUpdateCard.product_type;
                                    itemCard.product_subtype = itemUpdateCard.product_subtype;
                                    itemCard.saleLocationId = saleLocationId;
                                    itemCard.downloadTime = downloadTime;
                                    itemCard.timestamp = timestamp;
                                    itemCard.generateId();
                                }
                                // Only changed cards are written. ItemCardInList links are not
                                // touched, so a new card joins the list order only when
                                // setItemCardOrdering saves a rank for it.
                                if (itemCard.update(itemUpdateCard) == true) {
                                    CoreUtils.logDebug(TAG, "updated: " + itemCard.id);
                                    mItemCardDao.createOrUpdate(itemCard);
                                }
                            }

                            final long endTime = System.currentTimeMillis();
                            trackTiming(startTime, endTime, "updateItemCardsForCategory");

                            return null;
                        }
                    });
        } catch (SQLException e) {
            final long endTime = System.currentTimeMillis();
            trackTiming(startTime, endTime, "updateItemCardsForCategory");
            e.printStackTrace();
        }
    }

    // relation group

    /**
     * Сохранение группы связанных товаров
     */
    public void setItemCardsForRelationGroup(final String saleLocationId, final int article,
            final GroupType groupType, final ItemCardList itemCardList) {
        // Replaces a related-items list keyed by RelationGroup.getGroupId(saleLocationId, article,
        // groupType). An existing header and its links are deleted, then the header, every card
        // and one link per card are written, all with one downloadTime. Unlike
        // setItemCardsForCategory, it changes the caller's itemCardList: its id, downloadTime and
        // the items' store and ids are overwritten.
        final long startTime = System.currentTimeMillis();

        final long downloadTime = System.currentTimeMillis();

        try {
            TransactionManager.callInTransaction(mDatabaseHelper.getConnectionSource(),
                    new Callable<Void>() {

                        @Override
                        public Void call() throws Exception {

                            ItemCardDao mItemCardDao = DatabaseHelper
                                    .getDAO(ItemCardDao.class);
                            ItemCardListDao mItemCardListDao = DatabaseHelper
                                    .getDAO(ItemCardListDao.class);
                            ItemCardInListDao mItemCardInListDao = DatabaseHelper
                                    .getDAO(ItemCardInListDao.class);

                            String groupId = RelationGroup.getGroupId(saleLocationId, article, groupType);
                            ItemCardList itemCardListForDelete = mItemCardListDao
                                    .queryForId(groupId);

                            // Old links are removed only when a header exists; the new rows are
                            // then written from scratch.
                            if (itemCardListForDelete != null) {
                                mItemCardListDao.deleteById(groupId);

                                DeleteBuilder<ItemCardInList, String> deleteBuilder = mItemCardInListDao
                                        .deleteBuilder();
                                deleteBuilder.where().eq("listId", groupId);
                                deleteBuilder.delete();
                            }

                            itemCardList.id = groupId;
                            itemCardList.downloadTime = downloadTime;

                            if (Build.VERSION.SDK_INT >= 16) {
                                mItemCardListDao.queryRaw("INSERT OR REPLACE INTO itemcardlist(id, timestamp, downloadTime) VALUES('"
                                        + escapeSql(itemCardList.id)
                                        + "','"
                                        + escapeSql(itemCardList.timestamp)
                                        + "',"
                                        + itemCardList.downloadTime
                                        + ")").close();
                            } else {
                                mItemCardListDao.createOrUpdate(itemCardList);
                            }
                            // Every item is tied to this store and gets a regenerated id and the
                            // shared downloadTime before any card is written.
                            final int size = itemCardList.items.size();
                            for (int i = 0; i < size; i++) {
                                itemCardList.items.get(i).saleLocationId = saleLocationId;
                                itemCardList.items.get(i).generateId();
                                itemCardList.items.get(i).downloadTime = downloadTime;
                            }

                            if (Build.VERSION.SDK_INT >= 16) {
                                mItemCardDao.createAllRaitingAndPrices(itemCardList.items);
                            }

                            for (int i = 0; i < size; i++) {
                                mItemCardDao.createOrUpdate(itemCardList.items.get(i));
                                // The link rank is size - i, so four items get ranks 4, 3, 2, 1,
                                // and getItemCardsForRelationGroup returns them in the original
                                // order.
                                ItemCardInList itemCardInList = new ItemCardInList(
                                        itemCardList.items.get(i), groupId, size - i);

                                // From API 16 each link is one raw INSERT OR REPLACE, run through
                                // queryRaw and closed at once; older versions use createOrUpdate.
                                if (Build.VERSION.SDK_INT >= 16) {
                                    GenericRawResults<String[]> entryResults = mItemCardInListDao.queryRaw("INSERT OR REPLACE INTO itemcardinlist (id, itemCard_id, listId, rank)"
                                                    + "VALUES "
                                                    + "('"
                                                    + escapeSql(itemCardInList.id) + "', '"
                                                    + escapeSql(itemCardInList.itemCard.id) + "', '"
                                                    + escapeSql(itemCardInList.listId) + "', "
                                                    + itemCardInList.rank + ")"
                                    );
                                    entryResults.close();

                                } else
                                    mItemCardInListDao.createOrUpdate(itemCardInList);
                            }

                            final long endTime = System.currentTimeMillis();
                            trackTiming(startTime, endTime, "setItemCardsForRelationGroup");

                            return null;
                        }
                    });
        } catch (SQLException e) {
            final long endTime = System.currentTimeMillis();
            trackTiming(startTime, endTime, "setItemCardsForRelationGroup");
            CoreUtils.logDebug(TAG, "Exception !!!" + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Получение всех товаров из группы связанных товаров
     */
    public ItemCardList getItemCardsForRelationGroup(String saleLocationId, int article,
            GroupType groupType) {
        // Reads a related-items list back. Returns null when no header is stored; otherwise
        // returns the header with items from a join on its links sorted by rank descending, which
        // turns the size - i ranks given on save back into the original order.
        long startTime = System.currentTimeMillis();
        ItemCardDao mItemCardDao = DatabaseHelper.getDAO(ItemCardDao.class);
        ItemCardInListDao mItemCardInListDao = DatabaseHelper.getDAO(ItemCardInListDao.class);
        ItemCardListDao mItemCardListDao = DatabaseHelper.getDAO(ItemCardListDao.class);

        String itemCardeListId = RelationGroup.getGroupId(saleLocationId, article, groupType);

        ItemCardList itemCardList = mItemCardListDao.queryForId(itemCardeListId);
        if (itemCardList == null) {
            long endTime = System.currentTimeMillis();

            trackTiming(startTime, endTime, "getItemCardsForRelationGroup");
            return null;
        }
        QueryBuilder<ItemCardInList, String> queryBuilderList = mItemCardInListDao.queryBuilder();
        QueryBuilder<ItemCard, String> queryBuilderCards = mItemCardDao.queryBuilder();

        List<ItemCard> items = null;
        try {
            queryBuilderList.orderBy("rank", false).where().eq("listId", itemCardeListId);
            queryBuilderCards.join(queryBuilderList);
            items = queryBuilderCards.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        itemCardList.items = new ArrayList<ItemCard>(items);
        long endTime = System.currentTimeMillis();
        trackTiming(startTime, endTime, "getItemCardsForRelationGroup");
        return itemCardList;
    }

    /**
     * Сохранение группы связанных товаров по цвету из RelationGroup
     */
    public void setItemCardsForRelationGroup(RelationGroup relationGroup) {
        try {

            // Only the colour group is persisted, and only when colorItems is set; failures are
            // logged and swallowed, so the caller carries on.
            if (relationGroup.colorItems != null) {
                setItemCardsForRelationGroup(relationGroup.saleLocationId,
                        relationGroup.article, GroupType.COLOR,
                        relationGroup.colorItems);

            }

        } catch (Exception e) {
            CoreUtils.logDebug(TAG, "Exception !!!" + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Получение всех связанных товаров 
     */
    private ItemCardList getItemCardsForRelationGroup(RelationGroup relationGroup, GroupType groupType) {

        return getItemCardsForRelationGroup(relationGroup.saleLocationId, relationGroup.article, groupType);
    }

    /**
     * Метод для сохранения промо
     */
    public void setItemCardsForPromo(String saleLocationId, ItemCollection flyers,
            ItemCollection hits) {
        // Each collection is saved only when both it and its items are present. Its title goes
        // into the key-value table under "flyer-" or "hit-" plus the store id, while the list is
        // keyed store id, "-", collection; store 12 uses "12-flyer" and "flyer-12".
        long startTime = System.currentTimeMillis();
        if (flyers != null && flyers.items != null) {
            setItemCardsForPromoList(saleLocationId, "flyer", flyers.items);
            setStringWithId("flyer-" + saleLocationId, flyers.title);
        }

        if (hits != null && hits.items != null) {
            setItemCardsForPromoList(saleLocationId, "hit", hits.items);
            setStringWithId("hit-" + saleLocationId, hits.title);
        }

        long endTime = System.currentTimeMillis();
        trackTiming(startTime, endTime, "setItemCardsForPromo");
    }

    /**
     * Сохранение списка товаров промо-коллекции
     */
    private void setItemCardsForPromoList(final String saleLocationId,
            final String collectionId,
            final ItemCardList itemCardList) {
        // Rebuilds a promo list. The header and all its links are deleted unconditionally, then
        // the header and each card, with a size - i rank link, are written through createOrUpdate,
        // with no raw SQL path. size is 0 when the list has no items, leaving only the header.
        final long startTime = System.currentTimeMillis();

        final long downloadTime = System.currentTimeMillis();

        try {
            TransactionManager.callInTransaction(mDatabaseHelper.getConnectionSource(),
                    new Callable<Void>() {

                        @Override
                        public Void call() throws Exception {

                            ItemCardDao mItemCardDao = DatabaseHelper
                                    .getDAO(ItemCardDao.class);
                            ItemCardListDao mItemCardListDao = DatabaseHelper
                                    .getDAO(ItemCardListDao.class);
                            ItemCardInListDao mItemCardInListDao = DatabaseHelper
                                    .getDAO(ItemCardInListDao.class);

                            // The same id format that getItemCardsForList reads, e.g. "12-hit".
                            String promoListId = saleLocationId + "-" + collectionId;

                            // Deleting a header that does not exist changes nothing, so a first
                            // save goes through the same path.
                            mItemCardListDao.deleteById(promoListId);

                            DeleteBuilder<ItemCardInList, String> deleteBuilder = mItemCardInListDao
                                    .deleteBuilder();
                            deleteBuilder.where().eq("listId", promoListId);
                            deleteBuilder.delete();

                            itemCardList.id = promoListId;
                            itemCardList.downloadTime = downloadTime;
                            mItemCardListDao.createOrUpdate(itemCardList);

                            final int size = (itemCardList != null && itemCardList.items != null) ? itemCardList.items
                                    .size() : 0;
                            for (int i = 0; i < size; i++) {
                                itemCardList.items.get(i).saleLocationId = saleLocationId;
                                itemCardList.items.get(i).generateId();
                                itemCardList.items.get(i).downloadTime = downloadTime;
                            }

                            if (Build.VERSION.SDK_INT >= 16) {
                                mItemCardDao.createAllRaitingAndPrices(itemCardList.items);
                            }

                            for (int i = 0; i < size; i++) {
                                ItemCard itemCard = itemCardList.items.get(i);
                                mItemCardDao.createOrUpdate(itemCard);
                                ItemCardInList itemCardInList = new ItemCardInList(itemCard,
                                        promoListId, size - i);
                                mItemCardInListDao.createOrUpdate(itemCardInList);
                            }

                            final long endTime = System.currentTimeMillis();

                            trackTiming(startTime, endTime, "setItemCardsForPromoList");

                            return null;
                        }
                    });
        } catch (SQLException e) {
            final long endTime = System.currentTimeMillis();

            trackTiming(startTime, endTime, "setItemCardsForPromoList");

            e.printStackTrace();
        }
    }

    /**
     * Получение информации о промо-акциях для магазина
     */
    public PromoInfo getPromoInfo(String saleLocationId) {
        long startTime = System.currentTimeMillis();
        // Always returns a PromoInfo. Parts that are not stored come back null: items when the
        // list header is missing, titles when the key is absent, banners when the query fails.
        ItemCollection flyers = new ItemCollection();
        flyers.items = getItemCardsForList(saleLocationId, "flyer");
        flyers.title = getStringById("flyer-" + saleLocationId);

        ItemCollection hits = new ItemCollection();
        hits.items = getItemCardsForList(saleLocationId, "hit");
        hits.title = getStringById("hit-" + saleLocationId);

        PromoInfo result = new PromoInfo();
        result.banners = getBanners(saleLocationId);
        result.flyers = flyers;
        result.hits = hits;

        long endTime = System.currentTimeMillis();
        trackTiming(startTime, endTime, "getPromoInfo");
        return result;
    }

    /**
     * Получения баннеров по магазину
     */
    public ArrayList<BannerInfo> getBanners(String saleLocationId) {
        long startTime = System.currentTimeMillis();
        BannerInfoDao dao = DatabaseHelper.getDAO(BannerInfoDao.class);
        QueryBuilder<BannerInfo, String> builder = dao.queryBuilder();
        List<BannerInfo> mBannerCollection = null;
        // Returns the store's banners, highest rank first. Expired ones, whose campaignFinishTime
        // is not after now, are dropped from the result and deleted from the table, so this read
        // also prunes stored data.
        try {
            mBannerCollection = builder.orderBy("rank", false).where()
                    .eq("saleLocationId", saleLocationId).query();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (mBannerCollection == null) {
            long endTime = System.currentTimeMillis();

            trackTiming(startTime, endTime, "getBanners");
            return null;
        }
        ArrayList<BannerInfo> bannerCollection = new ArrayList<BannerInfo>(mBannerCollection);
        BannerInfo mBannerInfo;
        ArrayList<String> mDeleteBanners = new ArrayList<>();

        for (int i = 0; i < bannerCollection.size(); i++) {
            mBannerInfo = bannerCollection.get(i);
            if (mBannerInfo.campaignFinishTime.getTime() <= System.currentTimeMillis()) {
                mDeleteBanners.add(String.valueOf(mBannerInfo.id));
                // Removing at i shifts the next banner into slot i, so i-- makes the loop look at
                // that slot again.
                bannerCollection.remove(i);
                i--;
            }
        }
        // Deletions run after the scan, by each banner id converted to text.
        for (int i = 0; i < mDeleteBanners.size(); i++) {
            dao.deleteById(mDeleteBanners.get(i));
        }
        long endTime = System.currentTimeMillis();
        trackTiming(startTime, endTime, "getBanners");
        return bannerCollection;
    }

    /**
     * Помощник для получения карточки товаров
     */
    private ItemCardList getItemCardsForList(String saleLocationId, String collectionId) {
        long startTime = System.currentTimeMillis();

        // Reads a promo list stored by setItemCardsForPromoList. Returns null when its header is
        // missing or the card query fails; otherwise returns the header with cards sorted by rank
        // descending.
        ItemCardDao mItemCardDao = DatabaseHelper.getDAO(ItemCardDao.class);
        ItemCardInListDao mItemCardInListDao = DatabaseHelper.getDAO(ItemCardInListDao.class);
        ItemCardListDao mItemCardListDao = DatabaseHelper.getDAO(ItemCardListDao.class);
        String promoListId = saleLocationId + "-" + collectionId;

        ItemCardList itemCardList = mItemCardListDao.queryForId(promoListId);
        if (itemCardList == null) {
            long endTime = System.currentTimeMillis();

            trackTiming(startTime, endTime, "getItemCardsForList");
            return null;
        }

        QueryBuilder<ItemCard, String> queryBuilderCards = mItemCardDao.queryBuilder();
        QueryBuilder<ItemCardInList, String> queryBuilderList = mItemCardInListDao.queryBuilder();
        List<ItemCard> items = null;
        try {
            queryBuilderList.orderBy("rank", false).where().eq("listId", promoListId);
            queryBuilderCards.join(queryBuilderList);
            items = queryBuilderCards.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (items == null) {
            long endTime = System.currentTimeMillis();
            trackTiming(startTime, endTime, "getItemCardsForList");
            return null;
        }

        itemCardList.items = new ArrayList<>(items);

        long endTime = System.currentTimeMillis();

        trackTiming(startTime, endTime, "getItemCardsForList");
        return itemCardList;
    }

    /**
     * Метод для сохранения каталога
     */
    public void setCatalog(final Catalog catalog) {
        final long startTime = System.currentTimeMillis();
        try {
            TransactionManager.callInTransaction(mDatabaseHelper.getConnectionSource(),
                    new Callable<Void>() {

                        @Override
                        public Void call() throws Exception {

                            // Stamps downloadTime with now before syncing; the catalog's server
                            // timestamp is kept as received.
                            catalog.downloadTime = System.currentTimeMillis();
                            setCatalogSync(catalog);
                            long endTime = System.currentTimeMillis();
                            trackTiming(startTime, endTime, "setCatalog");
                            return null;
                        }
                    });
        } catch (SQLException e) {
            long endTime = System.currentTimeMillis();
            trackTiming(startTime, endTime, "setCatalog");
            e.printStackTrace();
        }

    }

    /**
     * Сохранение каталога без категорий из раздела кампаний
     */
    public void setDeployCatalog(final Catalog catalog) {
        final long startTime = System.currentTimeMillis();
        try {
            TransactionManager.callInTransaction(mDatabaseHelper.getConnectionSource(),
                    new Callable<Void>() {

                        @Override
                        public Void call() throws Exception {

                            // A catalog stored here gets downloadTime 0 and the epoch timestamp
                            // instead of the current time, and loses the Category.PROMO subtree
                            // before syncing. catalog.categories is changed in place, so the
                            // caller's catalog loses that subtree too.
                            catalog.downloadTime = 0;
                            catalog.timestamp = "1970-01-01T00:00:00+00:00";
                            ArrayList<Category> mCategories = catalog.categories;
                            ArrayList<String> mCampaignsCategoryIds = new ArrayList<String>();
                            Category mCategory;
                            mCampaignsCategoryIds.add(Category.PROMO);
                            // deleting all categories (and subcategories of
                            // these) which have
                            // Campaigns category as parent
                            while (!mCampaignsCategoryIds.isEmpty()) {
                                // Breadth-first removal: each removed child's id is queued, so its
                                // own children go in a later pass. Ids are matched exactly.
                                // The list is changed in place, and i-- keeps the scan from
                                // skipping the element that moves into slot i.
                                String mParentId = mCampaignsCategoryIds.remove(0);
                                for (int i = 0; i < mCategories.size(); i++) {
                                    mCategory = mCategories.get(i);

                                    // This test matches only the PROMO root itself. The root is
                                    // removed without being queued because its children are caught
                                    // by the parentId test in the same pass.
                                    if (mParentId.equals(mCategory.id)) {
                                        mCategories.remove(i);
                                        i--;
                                    } else if (mCategory.parentId != null
                                            && mParentId.equals(mCategory.parentId)) {
                                        mCampaignsCategoryIds.add(mCategories.remove(i).id);
                                        i--;

                                    }
                                }
                            }

                            setCatalogSync(catalog);
                            long endTime = System.currentTimeMillis();
                            trackTiming(startTime, endTime, "setDeployCatalog");

                            return null;
                        }
                    });
        } catch (SQLException e) {
            long endTime = System.currentTimeMillis();
            trackTiming(startTime, endTime, "setDeployCatalog");
            e.printStackTrace();
        }

    }

    private void setCatalogSync(Catalog catalog) {
        // Makes the stored categories of this catalog equal catalog.categories. It reads the
        // current CategoryInCatalog rows for the store, deletes those whose id is absent from the
        // new list together with their item lists, then upserts every new row and finally the
        // catalog header. E.g. stored {a, b, c} and new {b, c, d} delete a and write b, c, d. If
        // the read fails, nothing is deleted.
        long startTime = System.currentTimeMillis();

        CatalogDao catalogDao = DatabaseHelper.getDAO(CatalogDao.class);
        CategoryInCatalogDao categ_in_CatalogDao = DatabaseHelper
                .getDAO(CategoryInCatalogDao.class);
        List<CategoryInCatalog> categ_in_Catalog = null;
        QueryBuilder<CategoryInCatalog, String> builder = categ_in_CatalogDao.queryBuilder();
        try {
            // Reads the current rows of this catalog, matched by catalogId equal to the store id.
            categ_in_Catalog = builder.where().eq("catalogId", catalog.saleLocationId).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        ArrayList<CategoryInCatalog> mCategoryInCatalogsWhichMustBeInDb = new ArrayList<CategoryInCatalog>();

        int mCategoriesCount = catalog.categories.size();
        Category mCategory;
        for (int i = 0; i < mCategoriesCount; i++) {
            mCategory = catalog.categories.get(i);
            CategoryInCatalog catInCat = new CategoryInCatalog(mCategory,
                    catalog.saleLocationId);
            mCategoryInCatalogsWhichMustBeInDb.add(catInCat);
        }
        ArrayList<String> mCategoryInCatalogsForDeleting = new ArrayList<String>();

        int oldCategoryInCatalogsLength = (categ_in_Catalog == null) ? 0
                : categ_in_Catalog.size();
        int newCategoryInCatalogsLength = mCategoryInCatalogsWhichMustBeInDb.size();
        // проверка что все что раньше было нужно и в новом списке категорий
        // (новое нужно в любом случае устанавливить)
        for (int j = 0; j < oldCategoryInCatalogsLength; j++) {
            CategoryInCatalog mNewCategoryOldDevice = categ_in_Catalog.get(j);
            String mOldDeviceCategoryID = mNewCategoryOldDevice.id;
            boolean mNeedToDelete = true;
            // A plain nested scan: old count times new count comparisons.
            for (int k = 0; k < newCategoryInCatalogsLength; k++) {
                if (mCategoryInCatalogsWhichMustBeInDb.get(k).id.equals(mOldDeviceCategoryID)) {
                    mNeedToDelete = false;
                    break;
                }
            }
            if (mNeedToDelete == true)
                mCategoryInCatalogsForDeleting.add(mOldDeviceCategoryID);
        }
        // Deletion comes first, then the upserts, then the header. Both callers run this inside
        // their transaction, so all three steps commit together.
        deleteCategoryInCatalog(mCategoryInCatalogsForDeleting);
        updateCategoriesInCatalog(mCategoryInCatalogsWhichMustBeInDb);
        catalogDao.createOrUpdate(catalog);

        long endTime = System.currentTimeMillis();
        trackTiming(startTime, endTime, "setCatalogSync");
    }

    private void updateCategoriesInCatalog(ArrayList<CategoryInCatalog> categoriesInCatalog) {
        // Upserts categories with their CategoryInfo rows. From API 16 rows are appended to two
        // VALUES lists, flushed together when i is a positive multiple of 200 or the last index,
        // so 450 categories flush at 200, 400 and 449 with 201, 200 and 49 rows. Older versions
        // upsert each object. A null list does nothing.
        long startTime = System.currentTimeMillis();
        if (categoriesInCatalog == null) {
            long endTime = System.currentTimeMillis();
            trackTiming(startTime, endTime, "updateCategoriesInCatalog");
            return;
        }

        CategoryInCatalogDao mCategoryInCatalogDao = DatabaseHelper
                .getDAO(CategoryInCatalogDao.class);
        CategoryInfoDao mCategoryInfoDao = DatabaseHelper.getDAO(CategoryInfoDao.class);

        CategoryInCatalog mCategoryInCatalog;

        int size = categoriesInCatalog.size();
        String category_in_catalog_table_string = "";
        String category_info_table_string = "";
        for (int i = 0; i < size; i++) {
            mCategoryInCatalog = categoriesInCatalog.get(i);
            if (Build.VERSION.SDK_INT >= 16) {
                // isLeaf is written as 1 or 0; getCatalog turns it back into a boolean by
                // comparing with "1".
                int mIsLeaf = (mCategoryInCatalog.isLeaf == true) ? 1 : 0;

                // The column order must match the INSERT column list below: id, categoryInfo_id,
                // catalogId, rank, parentId, groupName, isLeaf, nestingLevel. Text values go
                // through escapeSql, so a null parentId or groupName is stored as the text null.
                category_in_catalog_table_string += "(" + "'"
                        + escapeSql(mCategoryInCatalog.id) + "'" + "," + "'"
                        + escapeSql(mCategoryInCatalog.categoryInfo.id) + "'" + "," + "'"
                        + escapeSql(mCategoryInCatalog.catalogId) + "'" + "," + ""
                        + mCategoryInCatalog.rank + "," + "'"
                        + escapeSql(mCategoryInCatalog.parentId) + "'" + "," + "'"
                        + escapeSql(mCategoryInCatalog.groupName) + "'" + "," + ""
                        + mIsLeaf + "," + "" + mCategoryInCatalog.nestingLevel + "),"
                        + "";
                category_info_table_string += "(" + "'"
                        + escapeSql(mCategoryInCatalog.categoryInfo.id) + "'" + "," + "'"
                        + escapeSql(mCategoryInCatalog.categoryInfo.title) + "'" + "," + "'"
                        + escapeSql(mCategoryInCatalog.categoryInfo.imageUrl) + "'" + ","
                        + "'" + escapeSql(mCategoryInCatalog.categoryInfo.selectedImageUrl) + "'"
                        + ")," + "";

                if (((i > 0) && (i % 200 == 0)) || i == size - 1) {
                    if (!category_in_catalog_table_string.isEmpty()
                            && !category_in_catalog_table_string.isEmpty()) {
                        // substring cuts each list's trailing comma.
                        String query_for_category_info = category_info_table_string
                                .substring(0, category_info_table_string.length() - 1);
                        String query_for_category_in_catalog = category_in_catalog_table_string
                                .substring(0, category_in_catalog_table_string.length() - 1);

                        GenericRawResults<String[]> infoResults = mCategoryInfoDao.queryRaw("INSERT OR REPLACE"
                                + " INTO categoryinfo (id, title, imageUrl, selectedImageUrl)"
                                + " VALUES" + query_for_category_info
                        );

                        GenericRawResults<String[]> inCatalogResults = mCategoryInCatalogDao.queryRaw("INSERT OR REPLACE"
                                        + " INTO categoryincatalog (id, categoryInfo_id, catalogId, rank, parentId, groupName, isLeaf, nestingLevel)"
                                        + " VALUES"
                                        + query_for_category_in_catalog
                        );
                        // The results are closed after both statements have run; a close failure
                        // is printed and the loop continues.
                        try {
                            infoResults.close();
                            inCatalogResults.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        category_in_catalog_table_string = "";
                        category_info_table_string = "";
                    }
                }

            } else {
                mCategoryInfoDao.createOrUpdate(mCategoryInCatalog.categoryInfo);
                mCategoryInCatalogDao.createOrUpdate(mCategoryInCatalog);
            }
        }

        long endTime = System.currentTimeMillis();

        trackTiming(startTime, endTime, "updateCategoriesInCatalog");
    }

    /**
     * Получение каталога по сaleLocation
     */
    public Catalog getCatalog(final String saleLocationId) {
        final long startTime = System.currentTimeMillis();
        // Loads a catalog with its categories. Returns null when the store has no catalog row or
        // anything fails; otherwise returns the header with categories from one join of
        // categoryincatalog and categoryinfo, sorted by rank ascending.
        Catalog cat = null;
        try {
            cat = TransactionManager.callInTransaction(mDatabaseHelper.getConnectionSource(),
                    new Callable<Catalog>() {

                        @Override
                        public Catalog call() throws Exception {
                            CatalogDao mCatalogDao = DatabaseHelper.getDAO(CatalogDao.class);
                            CategoryInCatalogDao mCategoryInCatalogDao = DatabaseHelper
                                    .getDAO(CategoryInCatalogDao.class);

                            Catalog catalog = mCatalogDao.queryForId(saleLocationId);
                            if (catalog == null) {
                                long endTime = System.currentTimeMillis();

                                trackTiming(startTime, endTime, "getCatalog");
                                return null;
                            }

                            // saleLocationId is bound to the ? placeholder as a query argument
                            // rather than pasted into the text.
                            String rawReqestForCategories = "select "
                                    + "categoryincatalog.id, categoryincatalog.catalogId,"
                                    + "categoryincatalog.rank, categoryincatalog.parentId, "
                                    + "categoryincatalog.groupName,"
                                    + "categoryincatalog.isLeaf, categoryincatalog.nestingLevel,"
                                    + "categoryinfo.id, categoryinfo.title, categoryinfo.imageUrl, categoryinfo.selectedImageUrl "
                                    + "from categoryincatalog, categoryinfo "
                                    + " where catalogId = ? "
                                    + " and categoryinfo.id  = categoryincatalog.categoryInfo_id order by rank asc";

                            GenericRawResults<Category> rawResults = mCategoryInCatalogDao
                                    .queryRaw(rawReqestForCategories,
                                            new RawRowMapper<Category>() {

                                                @Override
                                                public Category mapRow(String[] columnNames,
                                                        String[] resultColumns)
                                                        throws SQLException {
                                                    CategoryInCatalog categInCat = new CategoryInCatalog();
                                                    CategoryInfo categInCatInfo = new CategoryInfo();
                                                    // Columns 7 to 10 are the categoryinfo id, title,
                                                    // imageUrl and selectedImageUrl, and 0 to 6 are
                                                    // categoryincatalog fields, in the select's order;
                                                    // isLeaf is true only for "1".
                                                    categInCatInfo.id = resultColumns[7];
                                                    categInCatInfo.title = resultColumns[8];
                                                    categInCatInfo.imageUrl = resultColumns[9];
                                                    categInCatInfo.selectedImageUrl = resultColumns[10];

                                                    categInCat.id = resultColumns[0];
                                                    categInCat.catalogId = resultColumns[1];
                                                    categInCat.rank = Integer
                                                            .parseInt(resultColumns[2]);
                                                    categInCat.parentId = resultColumns[3];
                                                    categInCat.groupName = resultColumns[4];
                                                    categInCat.isLeaf = "1"
                                                            .equals(resultColumns[5]);
                                                    categInCat.nestingLevel = Integer
                                                            .parseInt(resultColumns[6]);
                                                    categInCat.categoryInfo = categInCatInfo;
                                                    return new Category(categInCat);
                                                }

                                            }, saleLocationId);

                            ArrayList<Category> mCategories = (ArrayList<Category>) rawResults
                                    .getResults();

                            // Category.initTree receives the flat, rank-ordered list before it is
                            // attached to the catalog.
                            Category.initTree(mCategories);

                            catalog.categories = mCategories;
                            long endTime = System.currentTimeMillis();

                            trackTiming(startTime, endTime, "getCatalog");
                            return catalog;
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            long endTime = System.currentTimeMillis();

            trackTiming(startTime, endTime, "getCatalog");
        }

        return cat;
    }

    private void deleteCategoryInCatalog(ArrayList<String> categoryIds) {
        // Removes CategoryInCatalog rows by id, plus the ItemCardList headers and ItemCardInList
        // links whose id or listId equals one of those ids, so a removed category's cached product
        // list goes with it; ItemCard rows stay. One SQL failure skips the remaining deletes.
        long startTime = System.currentTimeMillis();

        try {
            CategoryInCatalogDao mCategoryInCatalogDao = DatabaseHelper
                    .getDAO(CategoryInCatalogDao.class);
            // deleteIds removes the whole id list in one call.
            mCategoryInCatalogDao.deleteIds(categoryIds);
            // we need to delete category items
            ItemCardListDao mItemCardListDao = DatabaseHelper.getDAO(ItemCardListDao.class);
            DeleteBuilder<ItemCardList, String> itemCardList = mItemCardListDao.deleteBuilder();
            itemCardList.where().in("id", categoryIds);
            itemCardList.delete();
            ItemCardInListDao mItemCardInListDao = DatabaseHelper
                    .getDAO(ItemCardInListDao.class);
            DeleteBuilder<ItemCardInList, String> itemCardInList = mItemCardInListDao
                    .deleteBuilder();
            itemCardInList.where().in("listId", categoryIds);
            itemCardInList.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // Timing is reported in finally, on success and on failure.
            long endTime = System.currentTimeMillis();

            trackTiming(startTime, endTime, "deleteCategoryInCatalog");
        }
    }

    /**
     * Сохранение информации о магазинах
     */
    public void setSaleLocationInfo(final SaleLocationInfo saleLocationInfo) {
        final long startTime = System.currentTimeMillis();
        // Runs setSaleLocationInfoSync in one transaction, so city and store changes commit
        // together or not at all.
        try {
            TransactionManager.callInTransaction(mDatabaseHelper.getConnectionSource(),
                    new Callable<Void>() {

                        @Override
                        public Void call() throws Exception {
                            setSaleLocationInfoSync(saleLocationInfo);
                            long endTime = System.currentTimeMillis();

                            trackTiming(startTime, endTime, "deleteCategoryInCatalog");
                            return null;
                        }
                    });
        } catch (SQLException e) {
            long endTime = System.currentTimeMillis();

            trackTiming(startTime, endTime, "deleteCategoryInCatalog");
            e.printStackTrace();
        }

    }

    /**
     * Синхронизация информации о на боре магазинов между ядром и устройством
     */
    private void setSaleLocationInfoSync(SaleLocationInfo saleLocationInfo) {
        long startTime = System.currentTimeMillis();
        // The Timestamp row with id "SALE_LOCATION_INFO" acts as a marker. Without it, groups and
        // stores are only upserted; with it, stored groups missing from saleLocationInfo.groups
        // are deleted first. Stores are passed to updateSaleLocations in both cases.
        String id = "SALE_LOCATION_INFO";

        TimestampDao mTimestampDao = DatabaseHelper.getDAO(TimestampDao.class);
        SaleLocationDao saleLocationDao = DatabaseHelper.getDAO(SaleLocationDao.class);
        SaleLocationGroupDao saleLocationGroupDao = DatabaseHelper
                .getDAO(SaleLocationGroupDao.class);

        Timestamp mDeviceTimestamp = mTimestampDao.queryForId(id);
        boolean mDoWeNeedContinue = false;
        String mOldSaleLocationId;
        String mNewSaleLocationId;
        ArrayList<String> mToDeleteIds;

        if (mDeviceTimestamp == null) {
            mDeviceTimestamp = new Timestamp();
            mDeviceTimestamp.id = id;
            mDoWeNeedContinue = true;
        }

        if (!mDoWeNeedContinue) {

            mToDeleteIds = new ArrayList<String>();
            // mOldSaleLocationId holds the chosen city id here and is reused for the chosen store
            // id further down.
            mOldSaleLocationId = getStringById("my_sale_location_group");
            List<SaleLocationGroup> mOldSaleLocationGroups = saleLocationGroupDao
                    .queryForAll();
            ArrayList<SaleLocationGroup> mNewSaleLocationGroups = saleLocationInfo.groups;

            // Deletion runs only when new groups are sent; a null groups list keeps every stored
            // city.
            if (mNewSaleLocationGroups != null) {

                boolean mDeleted;

                int mNewSaleLocationGroupCount;
                int oldLength = mOldSaleLocationGroups.size();
                String mOldId;
                SaleLocationGroup mSaleLocationGroup;

                for (int i = 0; i < oldLength; i++) {
                    // A stored city is deleted when no new group has its id. If it was the chosen
                    // city, matched ignoring case, both chosen-store keys are cleared. E.g. stored
                    // {A, B} and new {A} delete B.
                    mNewSaleLocationId = mOldSaleLocationGroups.get(i).id;
                    mNewSaleLocationGroupCount = mNewSaleLocationGroups.size();
                    mDeleted = true;
                    for (int j = 0; j < mNewSaleLocationGroupCount; j++) {
                        mSaleLocationGroup = mNewSaleLocationGroups.get(j);
                        mOldId = mSaleLocationGroup.id;
                        if (mOldId.equals(mNewSaleLocationId)) {
                            mDeleted = false;
                            break;
                        }
                    }
                    if (mDeleted == true) {
                        mToDeleteIds.add(mNewSaleLocationId);
                        if (mNewSaleLocationId.equalsIgnoreCase(mOldSaleLocationId)) {
                            setMySaleLocation(null, null);
                            mOldSaleLocationId = null;
                        }
                    }
                }

                // deleteIds removes the collected cities in one call; their stores are not deleted
                // here.
                saleLocationGroupDao.deleteIds(mToDeleteIds);
            }
            updateSaleLocationGroups(mNewSaleLocationGroups);

            mOldSaleLocationId = getStringById("my_sale_location");
            List<SaleLocation> mOldSaleLocations = saleLocationDao.queryForAll();

            // A null shops list becomes an empty one, so no store is upserted.
            ArrayList<SaleLocation> mNewSaleLocations = (saleLocationInfo.shops == null) ? new ArrayList<SaleLocation>()
                    : saleLocationInfo.shops;

            int mNewSaleLocationsCount = mNewSaleLocations.size();
            int oldLength = mOldSaleLocations.size();
            String oldId;

            for (int i = 0; i < oldLength; i++) {
                mNewSaleLocationId = mOldSaleLocations.get(i).id;
                for (int j = 0; j < mNewSaleLocationsCount; j++) {
                    oldId = mNewSaleLocations.get(j).id;
                    if (oldId.equals(mNewSaleLocationId)) {
                        break;
                    }
                }
            }

            updateSaleLocations(mNewSaleLocations);

        } else {
            updateSaleLocationGroups(saleLocationInfo.groups);
            updateSaleLocations(saleLocationInfo.shops);
        }
        long endTime = System.currentTimeMillis();

        trackTiming(startTime, endTime, "setSaleLocationInfoSync");

    }

    private void updateSaleLocationGroups(ArrayList<SaleLocationGroup> saleLocationGroups) {
        // Upserts each city; null does nothing, and stored cities absent from the list are left
        // alone.
        long startTime = System.currentTimeMillis();
        if (saleLocationGroups == null) {
            long endTime = System.currentTimeMillis();

            trackTiming(startTime, endTime, "updateSaleLocationGroups");
            return;
        }

        SaleLocationGroupDao dao = DatabaseHelper.getDAO(SaleLocationGroupDao.class);
        SaleLocationGroup mSaleLocationGroup;
        int saleLocationGroupsCount = saleLocationGroups.size();
        for (int i = 0; i < saleLocationGroupsCount; i++) {
            mSaleLocationGroup = saleLocationGroups.get(i);
            dao.createOrUpdate(mSaleLocationGroup);
        }

        long endTime = System.currentTimeMillis();

        trackTiming(startTime, endTime, "updateSaleLocationGroups");
    }

    private void updateSaleLocations(ArrayList<SaleLocation> saleLocations) {
        // Upserts each store row; null does nothing.
        long startTime = System.currentTimeMillis();
        if (saleLocations == null) {
            long endTime = System.currentTimeMillis();

            trackTiming(startTime, endTime, "updateSaleLocations");
            return;
        }

        SaleLocationDao saleLocationDao = DatabaseHelper.getDAO(SaleLocationDao.class);
        SaleLocation mSaleLocation;
        int saleLocationsCount = saleLocations.size();
        for (int i = 0; i < saleLocationsCount; i++) {
            mSaleLocation = saleLocations.get(i);
            saleLocationDao.createOrUpdate(mSaleLocation);
        }

        long endTime = System.currentTimeMillis();

        trackTiming(startTime, endTime, "updateSaleLocations");
    }

    private void deleteSaleLocation(SaleLocation mSaleLocation) {
        // Deletes everything cached for one store, step by step, without opening a transaction of
        // its own: the store row, its catalog and catalog categories, filter groups, item cards,
        // item lists and links, relation groups and stock info. Most steps catch their own SQL
        // error, so later steps still run.
        long startTime = System.currentTimeMillis();

        SaleLocationDao mSaleLocationDao = DatabaseHelper.getDAO(SaleLocationDao.class);
        mSaleLocationDao.delete(mSaleLocation);

        CatalogDao mCalaogDao = DatabaseHelper.getDAO(CatalogDao.class);
        mCalaogDao.deleteById(mSaleLocation.id);

        CategoryInCatalogDao mCatInCatalogDao = DatabaseHelper
                .getDAO(CategoryInCatalogDao.class);
        DeleteBuilder<CategoryInCatalog, String> deleteBuilder = mCatInCatalogDao
                .deleteBuilder();
        try {
            deleteBuilder.where().eq("catalogId", mSaleLocation.id);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        FilterGroupDao mFilterGroupDao = DatabaseHelper.getDAO(FilterGroupDao.class);
        DeleteBuilder<FilterGroup, String> deleteBuilderFilterGroup = mFilterGroupDao
                .deleteBuilder();
        try {
            // Filter groups, item lists and links are matched with LIKE '%_' + id + '%'. In LIKE,
            // _ stands for any one character, so the pattern matches any value that contains the
            // store id after at least one character.
            deleteBuilderFilterGroup.where().like("categoryId",
                    "%_" + mSaleLocation.id + "%");
            deleteBuilderFilterGroup.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        ItemCardDao mItemCardDao = DatabaseHelper.getDAO(ItemCardDao.class);
        QueryBuilder<ItemCard, String> queryBuilderItemCard = mItemCardDao.queryBuilder();
        CloseableIterator<ItemCard> iterator;
        ItemCard itemCard;
        // Cards are iterated and deleted one by one through the DAO; the iterator is closed after
        // the loop.
        try {
            iterator = mItemCardDao.iterator(queryBuilderItemCard.where()
                    .eq("saleLocationId", mSaleLocation.id).prepare());
            while (iterator.hasNext()) {
                itemCard = iterator.next();
                mItemCardDao.delete(itemCard);
            }
            iterator.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        ItemCardListDao mItemCardListDao = DatabaseHelper.getDAO(ItemCardListDao.class);
        DeleteBuilder<ItemCardList, String> deleteBuilderItemCardList = mItemCardListDao
                .deleteBuilder();
        try {
            deleteBuilderItemCardList.where().like("id",
                    "%_" + mSaleLocation.id + "%");
            deleteBuilderItemCardList.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        ItemCardInListDao mItemCardInListDao = DatabaseHelper
                .getDAO(ItemCardInListDao.class);
        DeleteBuilder<ItemCardInList, String> deleteBuilderItemCardInList = mItemCardInListDao
                .deleteBuilder();
        try {
            deleteBuilderItemCardInList.where().like("listId",
                    "%_" + mSaleLocation.id + "%");
            deleteBuilderItemCardInList.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        RelationGroupDao mRelationGroupDao = DatabaseHelper
                .getDAO(RelationGroupDao.class);
        DeleteBuilder<RelationGroup, String> deleteBuilderRelationGroup = mRelationGroupDao
                .deleteBuilder();
        try {
            deleteBuilderRelationGroup.where().eq("saleLocationId", mSaleLocation.id);
            deleteBuilderRelationGroup.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        StockInfoDao mStockInfoDao = DatabaseHelper.getDAO(StockInfoDao.class);
        DeleteBuilder<StockInfo, String> deleteBuilderStockInfo = mStockInfoDao.deleteBuilder();
        try {
            deleteBuilderStockInfo.where().eq("saleLocationId", mSaleLocation.id);
            deleteBuilderStockInfo.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        long endTime = System.currentTimeMillis();

        trackTiming(startTime, endTime, "deleteSaleLocation");

    }

    /**
     * Метод для получения место покупки по параметру
     */
    public ArrayList<SaleLocation> getSaleLocations(String saleLocationGroupId) {
        long startTime = System.currentTimeMillis();
        // Copies the internal list into an ArrayList; null stays null.
        List<SaleLocation> saleLocations = getSaleLocationsInternal(saleLocationGroupId);

        if (saleLocations == null) {
            long endTime = System.currentTimeMillis();

            trackTiming(startTime, endTime, "getSaleLocations");
            return null;
        }
        ArrayList<SaleLocation> result = new ArrayList<SaleLocation>(saleLocations);
        long endTime = System.currentTimeMillis();

        trackTiming(startTime, endTime, "getSaleLocations");
        return result;
    }

    private List<SaleLocation> getSaleLocationsInternal(final String saleLocationGroupId) {
        long startTime = System.currentTimeMillis();
        // Loads a city's stores with one raw implicit inner join of salelocation, location,
        // manager and salelocationgallery, so a store lacking any of those rows is left out; the
        // city id is an escaped literal. Each mapped store then runs its own query for pickup
        // points. Any failure, including a parse error in one row, returns null for the whole
        // call.
        SaleLocationDao mSaleLocationDao = DatabaseHelper.getDAO(SaleLocationDao.class);
        if (saleLocationGroupId == null) {
            long endTime = System.currentTimeMillis();

            trackTiming(startTime, endTime, "getSaleLocationsInternal");
            return null;
        }

        List<SaleLocation> mSaleLocationList = null;
        try {
            GenericRawResults<SaleLocation> rawResults = mSaleLocationDao

                    .queryRaw("select "
                                    + "salelocation.id, salelocation.title, salelocation.shortTitle, salelocation.location_id,"
                                    + "salelocation.hasBasket, salelocation.hasOnlinePayments, salelocation.phone, salelocation.openHours,"
                                    + "salelocation.manager_id, salelocation.saleLocationGroupId, salelocation.daysOrderReserve,"
                                    + "salelocation.sapCode, salelocation.gallery_id, salelocation.selectable, salelocation.isVirtual,"
                                    + "location.address, location.latitude, location.longitude, location.directions, "
                                    + "manager.photo, manager.name, manager.description, "
                                    + "salelocationgallery.mainPicture, salelocation.isMetro "
                                    + "FROM salelocation, location, manager, salelocationgallery "
                                    + "WHERE salelocation.saleLocationGroupId = '"
                                    + escapeSql(saleLocationGroupId)
                                    + "' and salelocation.location_id = location.id "
                                    + "and manager.id = salelocation.manager_id "
                                    + "and salelocationgallery.id = salelocation.gallery_id",
                            new RawRowMapper<SaleLocation>() {
                                @Override
                                public SaleLocation mapRow(String[] columnNames,
                                                           String[] resultColumns) throws SQLException {
                                    Location location = new Location();
                                    Manager manager = new Manager();
                                    SaleLocationGallery gallery = new SaleLocationGallery();
                                    SaleLocation saleLoc = new SaleLocation();
                                    // Result indexes follow the select: 0 to 14 are store columns,
                                    // 15 to 18 location, 19 to 21 manager, 22 the gallery picture
                                    // and 23 isMetro; flags are true only for "1".
                                    location.id = resultColumns[3];
                                    location.address = resultColumns[15];
                                    location.latitude = Float.parseFloat(resultColumns[16]);
                                    location.longitude = Float.parseFloat(resultColumns[17]);
                                    location.directions = resultColumns[18];
                                    manager.id = resultColumns[8];
                                    manager.photo = resultColumns[19];
                                    manager.name = resultColumns[20];
                                    manager.description = resultColumns[21];
                                    gallery.id = resultColumns[12];
                                    gallery.mainPicture = resultColumns[22];
                                    saleLoc.id = resultColumns[0];
                                    saleLoc.title = resultColumns[1];
                                    saleLoc.shortTitle = resultColumns[2];
                                    saleLoc.location = location;
                                    saleLoc.hasBasket = "1".equals(resultColumns[4]);
                                    saleLoc.hasOnlinePayments = "1".equals(resultColumns[5]);
                                    saleLoc.phone = resultColumns[6];
                                    saleLoc.openHours = resultColumns[7];
                                    saleLoc.manager = manager;
                                    saleLoc.saleLocationGroupId = resultColumns[9];
                                    saleLoc.daysOrderReserve = Integer
                                            .parseInt(resultColumns[10]);
                                    saleLoc.sapCode = resultColumns[11];
                                    saleLoc.gallery = gallery;
                                    saleLoc.selectable = "1".equals(resultColumns[13]);
                                    saleLoc.isVirtual = "1".equals(resultColumns[14]);
                                    saleLoc.isMetro = "1".equals(resultColumns[23]);

                                    final SaleLocation saleLocation = saleLoc;
                                    // A per-store query over the pickupinsalelocation link table;
                                    // each row pairs this store with a PickupLocation built from
                                    // columns 0 to 7.
                                    GenericRawResults<PickupInSaleLocation> pickupRawResults = DatabaseHelper
                                            .getDAO(SaleLocationDao.class)
                                            .queryRaw(
                                                    "select "
                                                            + " pickuplocation.id, pickuplocation.title, pickuplocation.isActive,"
                                                            + " pickuplocation.cityName, pickuplocation.address, pickuplocation.latitude,"
                                                            + "pickuplocation.longitude, pickuplocation.subwayStationsNames"
                                                            + " from pickupinsalelocation, pickuplocation"
                                                            + " where pickupinsalelocation.pickupLocation_id = pickuplocation.id and "
                                                            + "pickupinsalelocation.saleLocation_id = '"
                                                            + escapeSql(saleLocation.id) + "'",
                                                    new RawRowMapper<PickupInSaleLocation>() {

                                                        @Override
                                                        public PickupInSaleLocation mapRow(
                                                                String[] columnNames,
                                                                String[] resultColumns)
                                                                throws SQLException {

                                                            PickupLocation pickupLocation = new PickupLocation();
                                                            pickupLocation.id = resultColumns[0];
                                                            pickupLocation.title = resultColumns[1];
                                                            pickupLocation.isActive = "1"
                                                                    .equals(resultColumns[2]);
                                                            pickupLocation.cityName = resultColumns[3];
                                                            pickupLocation.address = resultColumns[4];
                                                            pickupLocation.latitude = Float
                                                                    .parseFloat(resultColumns[5]);
                                                            pickupLocation.longitude = Float
                                                                    .parseFloat(resultColumns[6]);
                                                            pickupLocation.subwayStationsNames = resultColumns[7];

                                                            return new PickupInSaleLocation(
                                                                    saleLocation,
                                                                    pickupLocation
                                                            );

                                                        }
                                                    });

                                    saleLoc.pickupInSaleLocations = pickupRawResults
                                            .getResults();

                                    return saleLoc;
                                }

                            });
            // getResults reads every row, running the per-store pickup query as each store is
            // mapped.
            mSaleLocationList = rawResults.getResults();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mSaleLocationList == null) {
            long endTime = System.currentTimeMillis();

            trackTiming(startTime, endTime, "getSaleLocationsInternal");
            return null;
        }

        ArrayList<SaleLocation> result = new ArrayList<SaleLocation>(mSaleLocationList);
        long endTime = System.currentTimeMillis();

        trackTiming(startTime, endTime, "getSaleLocationsInternal");
        return result;
    }

    /**
     * Метод для получения информации по SaleLocationGroup
     * @return ArrayList<SaleLocationGroup>
     */
    public ArrayList<SaleLocationGroup> getSaleLocationGroups() {
        long startTime = System.currentTimeMillis();
        ArrayList<SaleLocationGroup> mSaleLocationGroup = null;
        SaleLocationGroupDao mSaleLocationGroupDao = DatabaseHelper
                .getDAO(SaleLocationGroupDao.class);

        // A raw select grouped by id, so each city appears once; coordinates and zoom are parsed
        // as floats. Only a NullPointerException is caught, e.g. Float.parseFloat on a null
        // column, and the method then returns null.
        mSaleLocationGroup = new ArrayList<SaleLocationGroup>();
        try {
            String querySaleLocationGroups = "select " + "salelocationgroup.id, "
                    + "salelocationgroup.name, " + "salelocationgroup.latitude, "
                    + "salelocationgroup.longitude, " + "salelocationgroup.zoom "
                    + "from salelocationgroup " + "group by salelocationgroup.id";

            GenericRawResults<SaleLocationGroup> rawResultsGroups = mSaleLocationGroupDao
                    .queryRaw(querySaleLocationGroups, new RawRowMapper<SaleLocationGroup>() {

                        @Override
                        public SaleLocationGroup mapRow(String[] columnNames,
                                                        String[] resultColumns) throws SQLException {
                            SaleLocationGroup saleLocGroup = new SaleLocationGroup();

                            // String.valueOf turns a null id or name into the text null.
                            saleLocGroup.id = String.valueOf(resultColumns[0]);
                            saleLocGroup.name = String.valueOf(resultColumns[1]);

                            saleLocGroup.latitude = Float.parseFloat(resultColumns[2]);
                            saleLocGroup.longitude = Float.parseFloat(resultColumns[3]);
                            saleLocGroup.zoom = Float.parseFloat(resultColumns[4]);

                            return saleLocGroup;
                        }

                    }
                    );
            for (SaleLocationGroup mGroup : rawResultsGroups) {
                mSaleLocationGroup.add(mGroup);
            }
            long endTime = System.currentTimeMillis();

            trackTiming(startTime, endTime, "getSaleLocationGroups");
        } catch (NullPointerException e) {
            e.printStackTrace();
            long endTime = System.currentTimeMillis();

            trackTiming(startTime, endTime, "getSaleLocationGroups");
            return null;
        }
        return mSaleLocationGroup;
    }

    public ArrayList<ShortSaleLocationGroup> getShortSaleLocationGroups() {
        // Lists city ids and names only, then drops every city for which getSaleLocationsInternal
        // finds no stores or fails. That call runs the full store join plus one pickup query per
        // store, for each city. E.g. city A with two stores and city B with none give just A.
        long startTime = System.currentTimeMillis();
        SaleLocationGroupDao mSaleLocationGroupDao = DatabaseHelper
                .getDAO(SaleLocationGroupDao.class);
        QueryBuilder<SaleLocationGroup, String> queryBuilder = mSaleLocationGroupDao
                .queryBuilder();
        queryBuilder.selectRaw("id", "name");
        ArrayList<String[]> groupIds = null;
        try {
            GenericRawResults<String[]> rawResultsGroups = mSaleLocationGroupDao
                    .queryRaw(queryBuilder.prepareStatementString());
            groupIds = new ArrayList<>();
            List<String[]> results = rawResultsGroups.getResults();
            for (int i = 0; i < results.size(); i++) {
                groupIds.add(results.get(i));
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        ArrayList<ShortSaleLocationGroup> mShortSaleLocationGroupList = new ArrayList<ShortSaleLocationGroup>();
        for (int i = 0; i < groupIds.size(); i++) {
            ShortSaleLocationGroup mShortSaleLocationGroup = new ShortSaleLocationGroup();
            mShortSaleLocationGroup.id = groupIds.get(i)[0];
            mShortSaleLocationGroup.name = groupIds.get(i)[1];
            mShortSaleLocationGroupList.add(mShortSaleLocationGroup);
        }

        // Removing at i shifts the next entry into slot i, so i-- checks that slot again.
        for (int i = 0; i < mShortSaleLocationGroupList.size(); i++) {
            ShortSaleLocationGroup mShortSaleLocationGroup = mShortSaleLocationGroupList.get(i);
            if (mShortSaleLocationGroup == null) {
                mShortSaleLocationGroupList.remove(i);
                i--;
                continue;
            }
            List<SaleLocation> mSaleLocationsList = getSaleLocationsInternal(mShortSaleLocationGroup.id);
            if (mSaleLocationsList == null || mSaleLocationsList.isEmpty()) {
                mShortSaleLocationGroupList.remove(i);
                i--;
            }

        }
        long endTime = System.currentTimeMillis();

        trackTiming(startTime, endTime, "getShortSaleLocationGroups");

        return mShortSaleLocationGroupList;
    }

    /**
     * Метод, чтобы вставить информцию об промо-акциях
     */
    public void setPromoInfo(String saleLocationId, PromoInfo promoInfo) {
        // The promo timestamp is stored on every call. Banners are replaced only when updated is
        // true, by deleting all the store's banners and inserting the new ones with the store id
        // and a generated id. Flyer and hit lists are saved in every case. The steps do not share
        // one transaction, so each commits on its own.
        long startTime = System.currentTimeMillis();
        setTimestampForPromoInfo(saleLocationId, promoInfo.timestamp);
        if (promoInfo.updated == true) {
            // удаление все промо-баннеров по данному магазину
            // и вставка заного

            BannerInfoDao dao = DatabaseHelper.getDAO(BannerInfoDao.class);
            DeleteBuilder<BannerInfo, String> deleteBuilder = dao.deleteBuilder();
            try {
                deleteBuilder.where().eq("saleLocationId", saleLocationId);
                deleteBuilder.delete();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            ArrayList<BannerInfo> banners = promoInfo.banners;
            BannerInfo banner;
            int s;
            if (banners != null) {
                s = banners.size();
                for (int i = 0; i < s; i++) {
                    banner = banners.get(i);
                    banner.saleLocationId = saleLocationId;
                    banner.generateId();
                    dao.createOrUpdate(banner);
                }
            }

        }

        setItemCardsForPromo(saleLocationId, promoInfo.flyers, promoInfo.hits);

        long endTime = System.currentTimeMillis();
        trackTiming(startTime, endTime, "setPromoInfo");
    }

    /**
     * Метод, чтобы сохранить информацию об конкретном товаре
     */
    public void setItem(Item item, String saleLocationId) {
        // Wraps the one item in a list so it takes the same transactional path as setItems.
        long startTime = System.currentTimeMillis();
        ArrayList<Item> items = new ArrayList<Item>();
        items.add(item);

        setItemsInternal(items, saleLocationId);

        long endTime = System.currentTimeMillis();
        trackTiming(startTime, endTime, "setItem");
    }

    /**
     * Сохранение информации по массиву товаров
     */
    public void setItems(ArrayList<Item> items, String saleLocationId) {
        // All items are saved in one transaction by setItemsInternal, sharing one downloadTime.
        long startTime = System.currentTimeMillis();

        setItemsInternal(items, saleLocationId);

        long endTime = System.currentTimeMillis();
        trackTiming(startTime, endTime, "setItems");
    }

    private void setItemsInternal(final ArrayList<Item> items, final String saleLocationId) {
        // Saves every part of each Item in one transaction with one shared downloadTime: the card
        // tied to the store, the detail, and the relation group and stock info tied to the store.
        // Parts that are null are skipped.
        final long startTime = System.currentTimeMillis();
        final long downloadTime = System.currentTimeMillis();

        final ItemCardDao itemCardDao = DatabaseHelper.getDAO(ItemCardDao.class);
        final ItemDetailDao itemDetailDao = DatabaseHelper.getDAO(ItemDetailDao.class);
        final RelationGroupDao relationGroupDao = DatabaseHelper
                .getDAO(RelationGroupDao.class);
        final StockInfoDao stockInfoDao = DatabaseHelper.getDAO(StockInfoDao.class);

        try {
            TransactionManager.callInTransaction(mDatabaseHelper.getConnectionSource(),
                    new Callable<Void>() {

                        @Override
                        public Void call() throws Exception {
                            Item cur;
                            ItemCard itemCard;
                            ItemDetail itemDetail;
                            RelationGroup relationGroup;
                            StockInfo stockInfo;
                            int count = items.size();

                            for (int i = 0; i < count; i++) {
                                cur = items.get(i);
                                itemCard = cur.card;
                                itemDetail = cur.details;
                                relationGroup = cur.relationGroup;
                                stockInfo = cur.stockInfo;

                                if (itemCard != null) {
                                    itemCard.saleLocationId = saleLocationId;
                                    itemCard.generateId();
                                    itemCard.downloadTime = downloadTime;
                                    // createAllRaitingAndPrices takes a list, so the single card
                                    // is wrapped in a one-element list.
                                    ArrayList<ItemCard> tmpForCardsAndRating = new ArrayList<>(
                                            1);
                                    tmpForCardsAndRating.add(itemCard);
                                    if (Build.VERSION.SDK_INT >= 16) {
                                        itemCardDao
                                                .createAllRaitingAndPrices(tmpForCardsAndRating);
                                    }
                                    itemCardDao.createOrUpdate(itemCard);
                                }
                                if (itemDetail != null) {
                                    itemDetail.downloadTime = downloadTime;
                                    itemDetailDao.createOrUpdate(itemDetail);
                                }

                                if (relationGroup != null) {
                                    relationGroup.saleLocationId = saleLocationId;
                                    relationGroup.generateId();
                                    relationGroup.downloadTime = downloadTime;

                                    // From API 16 the relation group header is written by raw SQL
                                    // and its colour list is saved through
                                    // setItemCardsForRelationGroup. Older versions only upsert the
                                    // header, so no colour list is stored there.
                                    if (Build.VERSION.SDK_INT >= 16) {
                                        relationGroupDao
                                                .queryRaw("INSERT OR REPLACE INTO relationgroup (id, saleLocationId, article, downloadTime, timestamp) values ("
                                                                + "'"
                                                                + escapeSql(relationGroup.id)
                                                                + "', '"
                                                                + escapeSql(relationGroup.saleLocationId)
                                                                + "', "
                                                                + relationGroup.article
                                                                + ", "
                                                                + relationGroup.downloadTime
                                                                + ", "
                                                                + "'"
                                                                + escapeSql(relationGroup.timestamp)
                                                                + "'" + ")"
                                                ).close();
                                        setItemCardsForRelationGroup(relationGroup);
                                    } else
                                        relationGroupDao.createOrUpdate(relationGroup);
                                }
                                if (stockInfo != null) {
                                    stockInfo.saleLocationId = saleLocationId;
                                    stockInfo.generateId();
                                    stockInfoDao.createOrUpdate(stockInfo);
                                }
                            }

                            long endTime = System.currentTimeMillis();
                            trackTiming(startTime, endTime, "setItemsInternal");
                            return null;
                        }
                    });
        } catch (Exception e) {
            long endTime = System.currentTimeMillis();
            trackTiming(startTime, endTime, "setItemsInternal");
            e.printStackTrace();
        }

    }

    /**
     * Возможность полученить все товары по массиву id
     */
    public ArrayList<Item> getItems(final String saleLocationId, final ArrayList<Integer> articles) {
        // Reads all stored parts for a list of articles of one store with four IN queries, then
        // pairs them with each card by linear scan: details and relation groups by article, stock
        // info by card id. Articles without a stored card give no Item, and the output follows the
        // card query's order. Any failure returns null.
        final ArrayList<Item> items = new ArrayList<Item>();
        final ArrayList<String> itemIds = new ArrayList<String>();

        int count = articles.size();

        for (int i = 0; i < count; i++) {
            itemIds.add(ItemCard.getId(articles.get(i), saleLocationId));
        }

        ArrayList<Item> result = null;
        try {
            TransactionManager.callInTransaction(mDatabaseHelper.getConnectionSource(),
                    new Callable<Object>() {

                        @Override
                        public Object call() throws Exception {
                            // Cards, relation groups and stock infos are selected by card id,
                            // details by bare article.
                            List<ItemCard> cards = DatabaseHelper.getDAO(ItemCardDao.class)
                                    .queryBuilder().where().in("id", itemIds).query();
                            List<ItemDetail> details = DatabaseHelper.getDAO(
                                    ItemDetailDao.class).queryBuilder().where()
                                    .in("article", articles).query();
                            List<RelationGroup> relationGroups = DatabaseHelper.getDAO(
                                    RelationGroupDao.class).queryBuilder().where().in("id", itemIds)
                                    .query();
                            List<StockInfo> stockInfos = DatabaseHelper.getDAO(
                                    StockInfoDao.class).queryBuilder().where().in("id", itemIds)
                                    .query();

                            ItemCard card;
                            ItemDetail detail = null;
                            RelationGroup relationGroup = null;
                            StockInfo stockInfo = null;

                            int countCards = cards.size();
                            int countOthers;
                            for (int i = 0; i < countCards; i++) {
                                card = cards.get(i);

                                countOthers = details.size();
                                for (int j = 0; j < countOthers; j++) {
                                    detail = details.get(j);
                                    if (detail.article == card.article) {
                                        break;
                                    }
                                    detail = null;
                                }

                                countOthers = relationGroups.size();
                                for (int j = 0; j < countOthers; j++) {
                                    relationGroup = relationGroups.get(j);
                                    if (relationGroup.article == card.article) {
                                        break;
                                    }
                                    relationGroup = null;
                                }

                                countOthers = stockInfos.size();
                                for (int j = 0; j < countOthers; j++) {
                                    stockInfo = stockInfos.get(j);
                                    if (card.id.equals(stockInfo.id)) {
                                        break;
                                    }
                                    stockInfo = null;
                                }

                                items.add(new Item(card, detail, relationGroup, stockInfo));
                            }

                            return null;
                        }
                    });
            // result is set only after the transaction returns, so a failure leaves it null.
            result = items;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Получение товара
     */
    public Item getItem(String saleLocationId, final int article) {
        final long startTime = System.currentTimeMillis();
        // Loads one article's card, detail, relation group with its colour items, and stock info
        // in one transaction; missing rows are passed as null to the Item constructor. SQL or
        // cursor index errors return null.
        final String itemId = ItemCard.getId(article, saleLocationId);

        Item item = null;
        try {
            // Reopens the helper when it reports closed, before any DAO work.
            if (!mDatabaseHelper.isOpen()) {
                mDatabaseHelper.onOpen(mDatabaseHelper.getReadableDatabase());
            }
            item = (Item) TransactionManager.callInTransaction(mDatabaseHelper.getConnectionSource(),
                    new Callable<Object>() {

                        @Override
                        public Object call() throws Exception {
                            ItemCard card = DatabaseHelper.getDAO(ItemCardDao.class).queryForId(
                                    itemId);
                            // ItemDetail is keyed by article alone, as elsewhere here.
                            ItemDetail detail = DatabaseHelper.getDAO(ItemDetailDao.class)
                                    .queryForId(article);
                            RelationGroup relationGroup = DatabaseHelper.getDAO(
                                    RelationGroupDao.class).queryForId(itemId);
                            if (relationGroup != null) {
                                // Only the colour list is attached; the relation group's header
                                // fields come from its own row.
                                relationGroup.colorItems = getItemCardsForRelationGroup(
                                        relationGroup, GroupType.COLOR);
                            }
                            StockInfo stockInfo = DatabaseHelper.getDAO(StockInfoDao.class)
                                    .queryForId(itemId);

                            Item returnedValue = new Item(card, detail, relationGroup, stockInfo);
                            final long endTime = System.currentTimeMillis();
                            trackTiming(startTime, endTime, "getItem");
                            return returnedValue;
                        }
                    });
        } catch (SQLException | CursorIndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        return item;
    }

    /**
     * Получение товара без связанных групп
     */
    public Item getItemWithoutRelationGroup(String saleLocationId, int article) {
        // Does the same lookups as getItem except the relation group, which is always null, and
        // runs without a transaction.
        long startTime = System.currentTimeMillis();
        ItemCard card;
        ItemDetail detail;
        RelationGroup relationGroup = null;
        StockInfo stockInfo;

        String itemId = ItemCard.getId(article, saleLocationId);
        card = DatabaseHelper.getDAO(ItemCardDao.class).queryForId(itemId);
        detail = DatabaseHelper.getDAO(ItemDetailDao.class).queryForId(article);
        stockInfo = DatabaseHelper.getDAO(StockInfoDao.class).queryForId(itemId);

        Item result = new Item(card, detail, relationGroup, stockInfo);
        long endTime = System.currentTimeMillis();
        trackTiming(startTime, endTime, "getItemWithoutRelationGroup");
        return result;
    }

    /**
     * Сохранение фильтров для группы
     */
    public void setFiltersForCategory(final String saleLocationId, final String categoryId,
            final ArrayList<FilterGroup> filterGroups) {
        // Replaces a category's filter groups. Every group stored under
        // CategoryInCatalog.getId(categoryId, saleLocationId) is deleted, then each given group is
        // tied to that key and upserted. A group without an id is named key + ":" + title, e.g.
        // key K and title Brand give "K:Brand".
        final long startTime = System.currentTimeMillis();
        try {
            TransactionManager.callInTransaction(mDatabaseHelper.getConnectionSource(),
                    new Callable<Void>() {

                        @Override
                        public Void call() throws Exception {
                            String categoryInCatalogId = CategoryInCatalog.getId(categoryId,
                                    saleLocationId);
                            FilterGroupDao dao = DatabaseHelper.getDAO(FilterGroupDao.class);
                            DeleteBuilder<FilterGroup, String> builder = dao.deleteBuilder();
                            // A failed delete is printed and the inserts still run.
                            try {
                                builder.where().eq("categoryId", categoryInCatalogId);
                                builder.delete();
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }

                            int count = filterGroups.size();
                            FilterGroup current;
                            for (int i = 0; i < count; i++) {
                                current = filterGroups.get(i);
                                current.categoryId = categoryInCatalogId;
                                if (current.id == null) {
                                    current.id = categoryInCatalogId + ":" + current.title;
                                }
                                // createOrUpdate inserts new groups and overwrites a group that
                                // has the same id.
                                dao.createOrUpdate(current);
                            }

                            long endTime = System.currentTimeMillis();
                            trackTiming(startTime, endTime, "setFiltersForCategory");
                            return null;
                        }
                    });
        } catch (Exception e) {
            long endTime = System.currentTimeMillis();
            trackTiming(startTime, endTime, "setFiltersForCategory");
            e.printStackTrace();
        }

    }

    /**
     * Метод для получения списка фильтров для данного списка категорий
     */
    public ArrayList<FilterGroup> getFiltersForCategory(String saleLocationId, String categoryId) {
        long startTime = System.currentTimeMillis();
        // Reads the groups for the same key that setFiltersForCategory uses; returns null when the
        // query fails.
        String id = CategoryInCatalog.getId(categoryId, saleLocationId);

        FilterGroupDao dao = DatabaseHelper.getDAO(FilterGroupDao.class);
        List<FilterGroup> filters = null;
        QueryBuilder<FilterGroup, String> builder = dao.queryBuilder();

        try {
            filters = builder.where().eq("categoryId", id).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (filters == null) {
            long endTime = System.currentTimeMillis();
            trackTiming(startTime, endTime, "getFiltersForCategory");
            return null;
        }
        for (FilterGroup filter : filters) {
            // adaptFilterSelectors runs on every group before the list is copied and returned.
            filter.adaptFilterSelectors();
        }

        ArrayList<FilterGroup> result = new ArrayList<FilterGroup>(filters);
        long endTime = System.currentTimeMillis();
        trackTiming(startTime, endTime, "getFiltersForCategory");
        return result;
    }

    /**
     * Метод получения имени категрий или портала по категории
     */
    public String getCategoryName(String categoryId) {
        long startTime = System.currentTimeMillis();
        // Returns the title of the CategoryInfo row with this id; null for a null id or a missing
        // row.
        if (categoryId == null) {
            long endTime = System.currentTimeMillis();
            trackTiming(startTime, endTime, "getCategoryName");
            return null;
        }

        CategoryInfoDao dao = DatabaseHelper.getDAO(CategoryInfoDao.class);
        CategoryInfo info = dao.queryForId(categoryId);
        if (info == null) {
            long endTime = System.currentTimeMillis();
            trackTiming(startTime, endTime, "getCategoryName");
            return null;
        }

        long endTime = System.currentTimeMillis();
        trackTiming(startTime, endTime, "getCategoryName");

        return info.title;

    }

    /**
     * Получение категорий для товара (сравнение)
     */
    public ArrayList<CategoryForCompare> getCategoriesForItem(final int articleId) {
        // Builds comparison categories for one article in the current store, taken from
        // SaleLocationManager. These are the categories in its ItemInfo, read by card id, minus
        // those listed under a fixed parentId in categoryincatalog. Each result starts with this
        // one article and count 1. Any failure is swallowed, leaving the list empty or partly
        // filled.
        String saleLocationId = SaleLocationManager.getSaleLocationId();
        ArrayList<CategoryForCompare> result = new ArrayList<CategoryForCompare>();
        try {
            String itemId = ItemCard.getId(articleId, saleLocationId);
            ItemInfo info = DatabaseHelper.getDAO(ItemInfoDao.class).queryForId(itemId);
            // Nothing is queried when the article has no ItemInfo or no categories; the result is
            // then empty.
            if (info != null && info.categories != null && !info.categories.isEmpty()) {
                StringBuilder builder = new StringBuilder();
                builder.append(" (");
                // Builds a quoted, escaped list with a comma before all but the first value, e.g.
                // [a, b] gives " ('a','b') ".
                for (String value : info.categories) {
                    if (!builder.toString().equals(" ("))
                        builder.append(",");
                    builder.append("'");
                    builder.append(escapeSql(value));
                    builder.append("'");
                }
                builder.append(") ");

                String query = "SELECT id, title "
                        + "FROM categoryinfo "
                        + "WHERE id IN "
                        + builder
                        + "AND id NOT IN ( "
                        + "   SELECT id "
                        + "   FROM categoryincatalog "
                        + "   WHERE parentId = 'compaigns' "
                        + ") ";
                CategoryInfoDao dao = DatabaseHelper.getDAO(CategoryInfoDao.class);
                GenericRawResults<CategoryForCompare> rawResults = dao.queryRaw(
                        query,
                        new RawRowMapper<CategoryForCompare>() {

                            @Override
                            public CategoryForCompare mapRow(String[] columnNames,
                                    String[] resultColumns) throws SQLException {
                                CategoryForCompare category = new CategoryForCompare();
                                category.id = resultColumns[0];
                                category.title = resultColumns[1];
                                category.articles = new ArrayList<Integer>();
                                category.articles.add(articleId);
                                category.count = 1;
                                return category;
                            }

                        });

                for (CategoryForCompare category : rawResults) {
                    result.add(category);
                }
            }

        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Метод для получения категории и портала по id карточки товара категории
     */
    public ItemCard getItemCategoryAndPortalInfo(ItemCard card) {
        // Runs the list version on a one-card list; returns the card passed in when the result is
        // null or empty.
        ArrayList<ItemCard> cards = new ArrayList<>(1);
        cards.add(card);
        ArrayList<ItemCard> result = getItemCategoryAndPortalInfo(cards);
        return (result != null && !result.isEmpty()) ? result.get(0) : card;
    }

    public ArrayList<ItemCard> getItemCategoryAndPortalInfo(
            ArrayList<ItemCard> cards) {
        // Fills in category and portal on each card, skipping cards that already have both titles.
        // When ItemInfo has parent categories, both come straight from it. Otherwise category ids
        // are collected and resolved with one raw query that joins categoryincatalog to the
        // categoryinfo of its parent, copying groupName as the category title and the parent's id
        // and title as the portal. Null or empty input is returned unchanged.
        long startTime = System.currentTimeMillis();

        if (cards == null || cards.isEmpty()) {
            long endTime = System.currentTimeMillis();
            trackTiming(startTime, endTime, "getItemCategoryAndPortalInfo");
            return cards;
        }
        // fill sql for category and portal

        Set<String> mCategories = new HashSet<>();
        for (ItemCard card : cards) {
            if (card == null) {
                continue;
            }
            if (card.portal != null && card.portal.title != null && card.category != null
                    && card.category.title != null)

                continue;

            if (card.info != null
                    && card.info.categoriesItems != null && !card.info.categoriesItems.isEmpty()) {
                if (card.info.parentCategories != null
                        && !card.info.parentCategories.isEmpty()) {
                    // The first parent becomes the portal, and the category is the first item
                    // whose fullPath contains that parent's fullPath; such cards need no query and
                    // skip the rest of the loop.
                    CategoriesItem parentItem = card.info.parentCategories.get(0);
                    card.portal = new Category();
                    card.portal.title = parentItem.title;
                    card.portal.id = parentItem.id;
                    String key = parentItem.fullPath;

                    for (CategoriesItem catItem : card.info.categoriesItems) {
                        if (catItem.fullPath != null && catItem.fullPath.contains(key)) {
                            card.category = new Category();
                            card.category.title = catItem.title;
                            card.category.id = catItem.id;
                            card.category.parentId = card.portal.id;
                            break;
                        }
                    }

                    continue;
                }
                // Without parent categories, the first categoriesItems id is queued for the query.
                String category = card.info.categoriesItems.get(0).id;
                mCategories.add(category);
                card.category = new Category();
                card.category.id = category;
            }

            // This block also runs when categoriesItems was used just above, and then overrides
            // that id. It keeps the first category containing a fixed substring, or the last one
            // when none does, e.g. ["x", "y"] gives "y".
            if (card.info != null
                    && card.info.categories != null && !card.info.categories.isEmpty()) {
                String category = null;
                for (String cat : card.info.categories) {
                    category = cat;
                    if (category.contains("mediamarkt")) {
                        break;
                    }
                }

                mCategories.add(category);
                card.category = new Category();
                card.category.id = category;
            }
        }
        // No ids are left to resolve, e.g. every card was skipped or resolved from its parents, so
        // the method returns without querying.
        if (mCategories.isEmpty()) {
            long endTime = System.currentTimeMillis();
            trackTiming(startTime, endTime, "getItemCategoryAndPortalInfo");
            return cards;
        }
        StringBuilder builder = new StringBuilder();
        for (String categid : mCategories) {
            // Ids are double-quoted with inner double quotes doubled, e.g. a"b becomes "a""b", and
            // joined as ("id1","id2").
            String escapedId = String.valueOf(categid).replace("\"", "\"\"");
            if (builder.toString().equals("")) {
                builder.append("(\"" + escapedId + "\"");

            } else {
                builder.append(",\"" + escapedId + "\"");
            }

        }
        if (builder.toString().equals("")) {
            return cards;
        }

        builder.append(")");
        CategoryInfoDao dao = DatabaseHelper.getDAO(CategoryInfoDao.class);
        GenericRawResults<CategoryAndPortalData> rawResults = null;
        try {
            rawResults = dao
                    .queryRaw(
                            "select categoryincatalog.groupName, "
                                    + "categoryincatalog.parentId, "
                                    + "categoryincatalog.categoryinfo_id , "
                                    + "categoryinfo.title  "
                                    + "from categoryincatalog "
                                    + "inner Join categoryinfo on categoryincatalog.parentId = categoryinfo.id "
                                    + "where categoryincatalog.categoryInfo_id in "
                                    + builder.toString(), new RawRowMapper<CategoryAndPortalData>() {

                                @Override
                                public CategoryAndPortalData mapRow(
                                        String[] columnNames,
                                        String[] resultColumns)
                                        throws SQLException {

                                    CategoryAndPortalData data = new CategoryAndPortalData();
                                    data.categoryName = resultColumns[0];
                                    data.portalId = resultColumns[1];
                                    data.categoryId = resultColumns[2];
                                    data.portalName = resultColumns[3];
                                    return data;
                                }
                            }
                            );

            // Every card whose category id matches a row is filled; when one id has several rows,
            // the later row wins.
            for (CategoryAndPortalData data : rawResults) {
                for (ItemCard card : cards) {
                    if (card.category != null
                            && card.category.id != null
                            && card.category.id.equals(data.categoryId)) {
                        card.category.title = data.categoryName;
                        card.category.parentId = data.portalId;
                        card.portal = new Category();
                        card.portal.id = data.portalId;
                        card.portal.title = data.portalName;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        long endTime = System.currentTimeMillis();
        trackTiming(startTime, endTime, "getItemCategoryAndPortalInfo");
        return cards;
    }

    /**
     * Row holder for the category and portal query: categoryName holds
     * categoryincatalog.groupName, portalId its parentId, and portalName the parent's title.
     */
    private class CategoryAndPortalData {
        public String categoryName;
        public String portalId;
        public String portalName;
        public String categoryId;
    }

    /**
     * Метод, чтобы записать просмотренный товар
     */
    public void setViewedItem(ItemViewed item) {
        long startTime = System.currentTimeMillis();
        try {
            // Upserts a viewed item; null is ignored and any failure is only printed.
            ItemViewedDao dao = DatabaseHelper.getDAO(ItemViewedDao.class);
            if (item != null)
                dao.createOrUpdate(item);
        } catch (Exception e) {
            e.printStackTrace();
        }
        long endTime = System.currentTimeMillis();
        trackTiming(startTime, endTime, "setViewedItem");

    }

    /**
     * Получение просмотренных товаров
     */
    public ArrayList<ItemCard> getViewedItems(int currentResultSize, int limit) {
        long startTime = System.currentTimeMillis();

        // Returns one page of viewed items, newest first. The inner query L pages itemviewed
        // joined with itemcard and iteminfo by timeWrite descending. L is left-joined with R for
        // category title and portal, then grouped by title and brand. Because grouping happens
        // after LIMIT and OFFSET, a page can hold fewer than limit rows. Failures are swallowed,
        // giving an empty or partial list.
        ItemViewedDao dao = DatabaseHelper.getDAO(ItemViewedDao.class);

        ArrayList<ItemCard> result = new ArrayList<>();
        try {
            GenericRawResults<ItemCard> rawResults = dao
                    .queryRaw("SELECT * FROM ( "
                                    + "SELECT itemviewed.articleOfItemViewed as article, "
                                    + "iteminfo.title as title, "
                                    + "iteminfo.brandTitle as brand_title, "
                                    + "itemviewed.categoryid as category_id, "
                                    + "itemviewed.timeWrite as time "
                                    + "FROM itemViewed, itemCard, iteminfo "
                                    + "WHERE itemviewed.articleOfItemViewed = itemcard.article AND itemcard.info_id = iteminfo.id "
                                    + "ORDER BY itemviewed.timeWrite DESC "
                                    + "LIMIT " + limit + " " + "OFFSET " + currentResultSize + ") "
                                    + "AS L LEFT OUTER JOIN ( "
                                    + "SELECT categoryinfo.id as category_id, "
                                    + "categoryinfo.title as category_title, "
                                    + "categoryincatalog.parentId as portal_id, "
                                    + "categoryincatalog.groupName as portal_title "
                                    + "FROM categoryincatalog, categoryinfo "
                                    + "WHERE categoryincatalog.categoryInfo_id = categoryinfo.id "
                                    + ") AS R ON L.category_id = R.category_id "
                                    + "GROUP BY title, brand_title " + "ORDER BY time DESC ",
                            new RawRowMapper<ItemCard>() {

                                @Override
                                public ItemCard mapRow(String[] columnNames,
                                        String[] resultColumns) throws SQLException {
                                    ItemCard card = new ItemCard();
                                    // SELECT * yields L's five columns (0 to 4), then R's four (5
                                    // to 8). Index 3 is L's category_id; 5 is R's and is skipped;
                                    // 6 is category_title, 7 portal_id and 8 portal_title.
                                    card.article = Integer.valueOf(resultColumns[0]);
                                    card.info = new ItemInfo();
                                    card.info.title = resultColumns[1];
                                    card.info.brandTitle = resultColumns[2];
                                    card.category = new Category();
                                    card.category.id = resultColumns[3];
                                    card.category.title = resultColumns[6];
                                    card.portal = new Category();
                                    card.portal.id = resultColumns[7];
                                    card.portal.title = resultColumns[8];
                                    return card;
                                }

                            }
                    );
            for (ItemCard card : rawResults) {
                result.add(card);
            }
        } catch (Exception e) {

        }

        long endTime = System.currentTimeMillis();
        trackTiming(startTime, endTime, "getViewedItems");

        return result;
    }

    // Методы для работы с таблицей BLOGS

    /**
     * Метод для записи итоговой коллекции блогов в базу данных
     */
    public void writeBlogsInDB(ArrayList<BlogItem> the_blogs_collection) {
        final long startTime = System.currentTimeMillis();
        try {
            // Null or empty input records timing and returns. Each blog gets a fresh
            // blogCategories list built from its categories (id to categoryId, name to name)
            // before it is upserted. There is no transaction, so a failure stops the loop and
            // keeps the blogs already written.
            if (the_blogs_collection == null || the_blogs_collection.isEmpty()) {
                trackTiming(startTime, System.currentTimeMillis(), "writeBlogsInDB");
                return;
            }

            BlogItemDao dao = null;
            for (int i = 0; i < the_blogs_collection.size(); i++) {
                BlogItem item = the_blogs_collection.get(i);
                dao = DatabaseHelper.getDAO(BlogItemDao.class);
                item.blogCategories = new ArrayList<BlogCategoryTable>();
                for (int j = 0; j < item.categories.size(); j++) {
                    BlogItem.Category currentContainer = item.categories.get(j);
                    BlogCategoryTable table = new BlogCategoryTable();
                    table.categoryId = currentContainer.id;
                    table.name = currentContainer.name;

                    item.blogCategories.add(table);

                }
                dao.createOrUpdate(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            final long endTime = System.currentTimeMillis();
            trackTiming(startTime, endTime, "writeBlogsInDB");
        }
    }

    private ArrayList<BlogItem> readBlogsFromDB(long pageSize, long currentResultSize) {
        // Reads one page of blogs, newest dateOfPublished first, with pageSize as the limit and
        // currentResultSize as the offset; null when the query fails.
        long startTime = System.currentTimeMillis();
        long stopTime;

        BlogItemDao dao;
        List<BlogItem> blogArray = null;
        QueryBuilder<BlogItem, String> queryBuilder;
        try {
            dao = DatabaseHelper.getDAO(BlogItemDao.class);
            queryBuilder = dao.queryBuilder();

            blogArray = queryBuilder.limit(pageSize).offset(currentResultSize)
                    .orderBy("dateOfPublished", false).query();

        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayList<BlogItem> readBlogs_collection = null;

        if (blogArray != null)
            readBlogs_collection = new ArrayList<BlogItem>(blogArray);
        else {
            stopTime = System.currentTimeMillis();
            trackTiming(startTime, stopTime, "readBlogsFromDB");

            return null;
        }
        stopTime = System.currentTimeMillis();
        trackTiming(startTime, stopTime, "readBlogsFromDB");
        return readBlogs_collection;
    }

    /**
     * ========================================
     * Методы для работы с адресами пунктов выдачи
     * =======================================
     * Запись списка пунктов самовывоза в БД
     */
    public void writePickUpPointsForCurrentLocation(final ArrayList<PickupLocationAllShortJM> the_points,
            String city) {
        CoreUtils.logDebug(TAG, "Пишем в БД Точки самовывоза");
        // Stamps every point with the current time and upserts it, one row at a time and without a
        // transaction; a failure logs and stops, keeping the points already written. Null or empty
        // input writes nothing.
        final long startTime = System.currentTimeMillis();

        try {

            if (the_points == null || the_points.isEmpty()) {
                long endTime = System.currentTimeMillis();
                trackTiming(startTime, endTime, "writePickUpPointsForCurrentLocation");
                return;
            }

            PickupLocationAllShortJM point;
            PickupLocationAllShortJMDao dao;
            for (int i = 0; i < the_points.size(); i++) {
                point = the_points.get(i);
                point.timeStamp = System.currentTimeMillis();
                dao = DatabaseHelper.getDAO(PickupLocationAllShortJMDao.class);
                if (dao != null) {
                    dao.createOrUpdate(point);
                }
            }
        } catch (Exception e) {
            CoreUtils.logDebug(TAG, "Exception при записи!!! ТОчек самовывоза в БД");
            e.printStackTrace();
            CoreUtils.logDebug(TAG, "Параметры исключения!!! "
                    + e.getLocalizedMessage());
        } finally {
            long endTime = System.currentTimeMillis();
            trackTiming(startTime, endTime, "writePickUpPointsForCurrentLocation");
        }
    }

    public ArrayList<PickupLocationAllShortJM> getPickupPointsFromCache(ArrayList<String> a_sale_ids) {
        // Returns the points whose id is in the given list; any failure, including a null id list,
        // returns null. Timing is tracked only on success.
        ArrayList<PickupLocationAllShortJM> the_points_list = null;
        List<PickupLocationAllShortJM> the_list = null;
        PickupLocationAllShortJMDao dao;
        QueryBuilder<PickupLocationAllShortJM, String> queryBuilder;
        try {
            long startTime1 = System.currentTimeMillis();
            dao = DatabaseHelper.getDAO(PickupLocationAllShortJMDao.class);
            queryBuilder = dao.queryBuilder();
            the_list = queryBuilder.where().in("id", a_sale_ids).query();
            the_points_list = new ArrayList<PickupLocationAllShortJM>(the_list);
            long endTime1 = System.currentTimeMillis();
            CoreUtils.logDebug(TAG, "Время чтения элементов из БД " + (endTime1 - startTime1));
            trackTiming(startTime1, endTime1, "getPickUpPoints");
        } catch (Exception e) {
            CoreUtils.logDebug(TAG, "Exception in method getPickupPointsFromCache!!!!!");
        }
        return the_points_list;
    }

    public ArrayList<BlogItem> readBlogsForCurrentCategory(String connection_catgory_id,
            long check_pages, long offset) {
        // The id "-1" means all categories and reads the plain blog page. Otherwise blog ids are
        // first collected from CategoryBlogAccessoryTable for the category, then blogs with those
        // ids are paged newest first, with check_pages as the limit and offset as the offset;
        // paging applies after the category filter. Null on failure.
        ArrayList<BlogItem> specific_blog_collection = null;
        if ("-1".equals(connection_catgory_id))
            specific_blog_collection = readBlogsFromDB(check_pages, offset);
        else {
            long startTime = System.currentTimeMillis();
            long stopTime;

            CategoryBlogAccessoryTableDao dao;
            QueryBuilder<CategoryBlogAccessoryTable, String> queryBuilder;

            List<CategoryBlogAccessoryTable> mBlogCategoryAccessor = null;
            List<BlogItem> mBlogList = null;

            try {
                dao = DatabaseHelper.getDAO(CategoryBlogAccessoryTableDao.class);

                queryBuilder = dao.queryBuilder();
                mBlogCategoryAccessor = queryBuilder.where()
                        .eq("categoryId", connection_catgory_id).query();

                BlogItemDao blogItemDao = DatabaseHelper.getDAO(BlogItemDao.class);
                ArrayList<String> the_container_id = new ArrayList<>();
                // Collects the blog ids linked to the category, which then restrict the blog
                // query.
                for (int j = 0; j < mBlogCategoryAccessor.size(); j++) {
                    the_container_id.add(mBlogCategoryAccessor.get(j).blogId);
                }

                mBlogList = blogItemDao.queryBuilder()
                        .limit(check_pages).offset(offset)
                        .orderBy("dateOfPublished", false)
                        .where()
                        .in("id", the_container_id)
                        .query();

            } catch (Exception e) {
                e.printStackTrace();
            }

            if (mBlogList == null) {
                stopTime = System.currentTimeMillis();
                trackTiming(startTime, stopTime, "readBlogsForCurrentCategory");
                return null;
            } else {
                specific_blog_collection = new ArrayList<BlogItem>(mBlogList);
            }
            stopTime = System.currentTimeMillis();
            trackTiming(startTime, stopTime, "readBlogsForCurrentCategory");
        }
        return specific_blog_collection;
    }

    public void writeBlogCategory(ArrayList<BlogCategoryTable> blogCategory) {
        // Stores each category with its position as order, except id "-1", which gets -1 so that
        // getCategoryBlogs, sorting ascending, lists it first. E.g. [news, -1, tips] get 0, -1, 2
        // and read back as -1, news, tips.
        long startTime = System.currentTimeMillis();
        BlogCategoryTableDao blogCategoryDao = DatabaseHelper
                .getDAO(BlogCategoryTableDao.class);
        BlogCategoryTable blogCategoryItem;
        for (int i = 0; i < blogCategory.size(); i++) {
            blogCategoryItem = blogCategory.get(i);
            if (blogCategoryItem.categoryId.equals("-1")) {
                blogCategoryItem.order = -1;

            } else {
                blogCategoryItem.order = i;
            }
            blogCategoryDao.createOrUpdate(blogCategoryItem);
        }
        CoreUtils.logDebug(TAG, "Сделано " + blogCategory.size() + " записей");
        long endTime = System.currentTimeMillis();
        trackTiming(startTime, endTime, "writeBlogCategory");
    }

    public ArrayList<BlogCategoryTable> getCategoryBlogs() {
        // Returns all blog categories sorted by order ascending; null when the query fails.
        long startTime = System.currentTimeMillis();

        long stopTime;
        BlogCategoryTableDao dao;
        List<BlogCategoryTable> blogArray = null;
        QueryBuilder<BlogCategoryTable, String> queryBuilder;
        try {
            dao = DatabaseHelper.getDAO(BlogCategoryTableDao.class);
            queryBuilder = dao.queryBuilder();

            blogArray = queryBuilder.orderBy("order", true).query();
        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayList<BlogCategoryTable> readBlogCategory = null;
        if (blogArray == null) {
            stopTime = System.currentTimeMillis();
            trackTiming(startTime, stopTime, "getCategoryBlogs");
            return null;
        } else {
            CoreUtils.logDebug(TAG, "Прочитано " + blogArray.size() + " записей");
            readBlogCategory = new ArrayList<BlogCategoryTable>(blogArray);
        }

        stopTime = System.currentTimeMillis();
        trackTiming(startTime, stopTime, "getCategoryBlogs");
        return readBlogCategory;
    }
}
