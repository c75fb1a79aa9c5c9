/*
 * Opens the app's ORMLite-backed SQLite file under the files directory, keeping one shared helper
 * and a list of typed DAOs built when the helper is constructed. getHelper compares the version
 * stored in the file with DATABASE_VERSION. On a mismatch it saves the chosen sale location,
 * replaces the file with the copy shipped in assets, reopens it and writes the sale location back.
 * The DAO list serves two roles: onCreate and onUpgrade create a table for each DAO's entity, and
 * the static getDAO hands a DAO out by its class. getHelper must run before getDAO, and release
 * resets the shared instance.
 */
package com.brimeto.core.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.data.blog.BlogCategoryTable;
import com.brimeto.core.data.blog.BlogItem;
import com.brimeto.core.data.blog.CategoryBlogAccessoryTable;
import com.brimeto.core.data.catalog.Catalog;
import com.brimeto.core.data.catalog.Category;
import com.brimeto.core.data.catalog.CategoryInCatalog;
import com.brimeto.core.data.catalog.CategoryInfo;
import com.brimeto.core.data.filter.FilterGroup;
import com.brimeto.core.data.filter.FilterSelector;
import com.brimeto.core.data.filter.FilterValue;
import com.brimeto.core.data.item.ColorVariant;
import com.brimeto.core.data.item.Feature;
import com.brimeto.core.data.item.FeatureGroup;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.item.ItemDetail;
import com.brimeto.core.data.item.ItemFilter;
import com.brimeto.core.data.item.ItemInfo;
import com.brimeto.core.data.item.ItemPrice;
import com.brimeto.core.data.item.ItemPromo;
import com.brimeto.core.data.item.ItemRating;
import com.brimeto.core.data.item.ItemViewed;
import com.brimeto.core.data.item.PromoRule;
import com.brimeto.core.data.item.RelationGroup;
import com.brimeto.core.data.item.StockAvailability;
import com.brimeto.core.data.item.StockInfo;
import com.brimeto.core.data.promo.BannerInfo;
import com.brimeto.core.data.salelocation.Location;
import com.brimeto.core.data.salelocation.Manager;
import com.brimeto.core.data.salelocation.PickupLocation;
import com.brimeto.core.data.salelocation.SaleLocation;
import com.brimeto.core.data.salelocation.SaleLocationGallery;
import com.brimeto.core.data.salelocation.SaleLocationGroup;
import com.brimeto.core.data.support.ItemCardInList;
import com.brimeto.core.data.support.ItemCardList;
import com.brimeto.core.data.support.PickupInSaleLocation;
import com.brimeto.core.data.support.StringInDatabase;
import com.brimeto.core.data.support.Timestamp;
import com.brimeto.core.database.dao.BannerInfoDao;
import com.brimeto.core.database.dao.BlogCategoryTableDao;
import com.brimeto.core.database.dao.BlogItemDao;
import com.brimeto.core.database.dao.CatalogDao;
import com.brimeto.core.database.dao.CategoryBlogAccessoryTableDao;
import com.brimeto.core.database.dao.CategoryInCatalogDao;
import com.brimeto.core.database.dao.CategoryInfoDao;
import com.brimeto.core.database.dao.ColorVariantDao;
import com.brimeto.core.database.dao.FeatureDao;
import com.brimeto.core.database.dao.FeatureGroupDao;
import com.brimeto.core.database.dao.FilterGroupDao;
import com.brimeto.core.database.dao.FilterSelectorDao;
import com.brimeto.core.database.dao.FilterValueDao;
import com.brimeto.core.database.dao.ItemCardDao;
import com.brimeto.core.database.dao.ItemCardInListDao;
import com.brimeto.core.database.dao.ItemCardListDao;
import com.brimeto.core.database.dao.ItemDetailDao;
import com.brimeto.core.database.dao.ItemFilterDao;
import com.brimeto.core.database.dao.ItemInfoDao;
import com.brimeto.core.database.dao.ItemPriceDao;
import com.brimeto.core.database.dao.ItemPromoDao;
import com.brimeto.core.database.dao.ItemRatingDao;
import com.brimeto.core.database.dao.ItemViewedDao;
import com.brimeto.core.database.dao.ManagerDao;
import com.brimeto.core.database.dao.PickupInSaleLocationDao;
import com.brimeto.core.database.dao.PickupLocationAllShortJMDao;
import com.brimeto.core.database.dao.PickupLocationDao;
import com.brimeto.core.database.dao.PromoRuleDao;
import com.brimeto.core.database.dao.RelationGroupDao;
import com.brimeto.core.database.dao.SaleLocationDao;
import com.brimeto.core.database.dao.SaleLocationGalleryDao;
import com.brimeto.core.database.dao.SaleLocationGroupDao;
import com.brimeto.core.database.dao.StockAvailabilityDao;
import com.brimeto.core.database.dao.StockInfoDao;
import com.brimeto.core.database.dao.StringInDatabaseDao;
import com.brimeto.core.database.dao.TimestampDao;
import com.brimeto.newCore.jsonMirrors.salelocation.PickupLocationAllShortJM;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Used both as the file name on disk and as the asset name that deployDatabase copies, so the
     * two must stay equal.
     */
    private final static String DATABASE_NAME = "mediamarkt.db";
    /**
     * Computed once at class load from AppContextHolder.context, so that context must be set
     * before this class is first touched; the helper, the deploy copy and the version check all
     * use this same folder.
     */
    private static final String DATABASE_PATH = AppContextHolder.context.getFilesDir()+ "/databases/";
    /**
     * Compared with the file's stored version in getHelper; raising it makes the next first call
     * of getHelper replace the database file with the asset copy, for example 107 on disk against
     * 108 here.
     */
    private final static int DATABASE_VERSION = 108;
    /**
     * The single shared helper; getDAO reads it directly, so it is non-null only between getHelper
     * and release.
     */
    private static DatabaseHelper mInstanse = null;
    /**
     * Guards the check-and-create in getHelper so two threads do not both deploy the file or build
     * a helper.
     */
    private static final Object mLock = new Object();
    /**
     * Filled by init in a fixed order, which is the order onCreate creates tables and getDAO
     * scans.
     */
    private ArrayList<RuntimeExceptionDao<?, ?>> mDaos;

    public DatabaseHelper(final Context pContext) {
        // R.raw.database_config is handed to ORMLite as its table configuration file.
        super(pContext, DATABASE_PATH + DATABASE_NAME, null, DATABASE_VERSION, R.raw.database_config);
        // init runs here, so the DAO list is ready before onCreate or onUpgrade, which fire only
        // once the database is first opened.
        init();
    }

    /**
     * Runs on a fresh file, when getHelper found no asset copy to deploy: the tables are created
     * from the entity classes of the DAOs.
     */
    @Override
    public void onCreate(final SQLiteDatabase pDatabase, final ConnectionSource pConnectionSource) {
        CoreUtils.logDebug("databasehelper", "OnCreate  deploy is false BuildConfig.DEBUG is false");
        try {
            for (final RuntimeExceptionDao<?, ?> dao : mDaos) {
                // createTableIfNotExists leaves existing tables and their rows untouched, so
                // running this again only adds tables that are missing.
                TableUtils.createTableIfNotExists(pConnectionSource, dao.getDataClass());
            }
        } catch (final SQLException pEx) {
            // Wrapping in an unchecked exception lets the failure pass through this framework
            // callback, which cannot declare SQLException; tables created before the failure stay
            // in place.
            throw new RuntimeException("Could not create the tables", pEx);
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase pDatabase,
            final ConnectionSource pConnectionSource, final int pOldVersion, final int pNewVersion) {
        CoreUtils.logDebug("databasehelper", "OnUpgrade  BuildConfig.DEBUG is false");
        // Upgrading only creates tables that do not yet exist; no table is dropped or altered, so
        // changed columns in existing tables are not applied. This path runs when the opened
        // file's stored version is lower than DATABASE_VERSION, for instance an asset copy stamped
        // with an older number.
        onCreate(pDatabase, pConnectionSource);
    }

    @Override
    public void onOpen(final SQLiteDatabase pDatabase) {
        super.onOpen(pDatabase);
        // enable foreign keys
        pDatabase.execSQL("PRAGMA foreign_keys=ON;");

        pDatabase.rawQuery("PRAGMA journal_mode=MEMORY;", null).close();
    }

    /**
     * Get an instance of the database helper (thread save).
     *
     * @param pContext Application or activity context.
     */
    public static DatabaseHelper getHelper(final Context pContext) {
    // Stay null when there is no readable old file, and are then passed as null to
    // setMySaleLocation.
    String mySaleLocation = null, my_saleLocationGroup = null;
        synchronized (mLock) {
            // Only the first call after start or after release does the version check and any
            // redeploy.
            if (mInstanse == null) {
                // Read before any helper exists, because getDatabaseVersion opens the file itself
                // and expects it closed; -1 means no file or an unreadable one.
                final int oldVersion = getDatabaseVersion();
            CoreUtils.logDebug("databasehelper", "db: old = " + oldVersion + ", new = " + DATABASE_VERSION + " deploy is false");

                // Any difference triggers a redeploy, whether the stored version is lower or
                // higher.
                if (DATABASE_VERSION != oldVersion) {
                CoreUtils.logDebug("databasehelper", "ConstantsHolder deploy is false");
                CoreUtils.logDebug("databasehelper", "oldVersion is "+oldVersion);

                    // keep the user's chosen sale location across a database redeploy
                    if (oldVersion > -1) {
                   // A temporary helper on the old file, used only to read the two saved strings;
                   // it is closed before deployDatabase deletes the file under it.
                   mInstanse = new DatabaseHelper(pContext);
                    DatabaseProvider provider = DatabaseProvider.getProvider(mInstanse);
                 // Keys into the stored strings table; the group and the location are read
                 // separately and restored together below.
                 my_saleLocationGroup = provider.getStringById("my_sale_location_group");
                   mySaleLocation = provider.getStringById("my_sale_location");
                   mInstanse.close();
                     }

                    // Overwrites the file with the asset copy; errors inside are swallowed, so the
                    // next line opens whatever file ends up on disk.
                    deployDatabase(pContext);
                    mInstanse = new DatabaseHelper(pContext);
                    // Runs after the new helper is stored in mInstanse; the saved values, null
                    // when there was no old file, are written back through the provider.
                    DatabaseProvider.getProvider().setMySaleLocation(mySaleLocation, my_saleLocationGroup);
                } else {
                    // Versions match, so the existing file is opened as it is without redeploying.
                    mInstanse = new DatabaseHelper(pContext);
                }
            }
        }

        // Later calls skip the block and get the same helper until release clears it.
        return mInstanse;
    }

    /**
     * Release resources of this database (associate {@link OpenHelperManager}).
     */
    public void release() {
        // Closes this helper, which getHelper created directly rather than through OpenHelperManager.
        close();
        // Clearing the field makes the next getHelper build a new helper and repeat the version
        // check; getDAO cannot be used again until getHelper has run.
        mInstanse = null;
    }


    /**
     * Get DAO by type.
     *
     * @param pClazz DAO type.
     */
    @SuppressWarnings("unchecked")
    public static <T extends RuntimeExceptionDao<?, ?>> T getDAO(final Class<T> pClazz) {
        // Reads the shared instance, so getHelper must have been called since the last release.
        // Matching is on the exact runtime class: getDAO(LocationDao.class) finds the LocationDao
        // added in init, while a superclass such as RuntimeExceptionDao.class matches nothing.
        for (final RuntimeExceptionDao<?, ?> dao : mInstanse.mDaos) {
            if (dao.getClass().equals(pClazz)) {
                return (T) dao;
            }
        }
        // Returned when no DAO of that exact class was registered in init.
        return null;
    }

    /** Init all DAOs. */
    private void init() {
        // Each block below asks ORMLite for the raw Dao of one entity and wraps it in its own
        // RuntimeExceptionDao subclass, whose class is what getDAO later looks up.
        mDaos = new ArrayList<RuntimeExceptionDao<?, ?>>();

        try {
            // The second type argument is the id type; ItemCard is keyed by String here, and the
            // wrapper's type must agree.
            final Dao<ItemCard, String> dao = getDao(ItemCard.class);
            mDaos.add(new ItemCardDao(dao));
        } catch (final SQLException pEx) {
            // Any DAO failure becomes unchecked and escapes the constructor, so no helper is
            // returned with a partial DAO list.
            throw new RuntimeException("Could not create RuntimeExceptionDao for class "
                    + ItemCard.class, pEx);
        }
        try {
            final Dao<ItemPrice, String> dao = getDao(ItemPrice.class);
            mDaos.add(new ItemPriceDao(dao));
        } catch (final SQLException pEx) {
            throw new RuntimeException("Could not create RuntimeExceptionDao for class "
                    + ItemPrice.class, pEx);
        }
        try {
            final Dao<ItemRating, String> dao = getDao(ItemRating.class);
            mDaos.add(new ItemRatingDao(dao));
        } catch (final SQLException pEx) {
            throw new RuntimeException("Could not create RuntimeExceptionDao for class "
                    + ItemRating.class, pEx);
        }
        try {
            final Dao<ItemInfo, String> dao = getDao(ItemInfo.class);
            mDaos.add(new ItemInfoDao(dao));
        } catch (final SQLException pEx) {
            throw new RuntimeException("Could not create RuntimeExceptionDao for class "
                    + ItemInfo.class, pEx);
        }
        try {
            final Dao<ItemPromo, String> dao = getDao(ItemPromo.class);
            mDaos.add(new ItemPromoDao(dao));
        } catch (final SQLException pEx) {
            throw new RuntimeException("Could not create RuntimeExceptionDao for class "
                    + ItemPromo.class, pEx);
        }
        try {
            final Dao<ItemFilter, String> dao = getDao(ItemFilter.class);
            mDaos.add(new ItemFilterDao(dao));
        } catch (final SQLException pEx) {
            throw new RuntimeException("Could not create RuntimeExceptionDao for class "
                    + ItemFilter.class, pEx);
        }
        try {
            // PromoRule, ItemDetail and ItemViewed use Integer ids and several others use Long,
            // each matching its wrapper's declared key type.
            final Dao<PromoRule, Integer> dao = getDao(PromoRule.class);
            mDaos.add(new PromoRuleDao(dao));
        } catch (final SQLException pEx) {
            throw new RuntimeException("Could not create RuntimeExceptionDao for class "
                    + PromoRule.class, pEx);
        }
        try {
            final Dao<FilterValue, Long> dao = getDao(FilterValue.class);
            mDaos.add(new FilterValueDao(dao));
        } catch (final SQLException pEx) {
            throw new RuntimeException("Could not create RuntimeExceptionDao for class "
                    + FilterValue.class, pEx);
        }
        try {
            final Dao<ItemDetail, Integer> dao = getDao(ItemDetail.class);
            mDaos.add(new ItemDetailDao(dao));
        } catch (final SQLException pEx) {
            throw new RuntimeException("Could not create RuntimeExceptionDao for class "
                    + ItemDetail.class, pEx);
        }
        try {
            final Dao<FeatureGroup, Long> dao = getDao(FeatureGroup.class);
            mDaos.add(new FeatureGroupDao(dao));
        } catch (final SQLException pEx) {
            throw new RuntimeException("Could not create RuntimeExceptionDao for class "
                    + FeatureGroup.class, pEx);
        }
        try {
            final Dao<Feature, Long> dao = getDao(Feature.class);
            mDaos.add(new FeatureDao(dao));
        } catch (final SQLException pEx) {
            throw new RuntimeException("Could not create RuntimeExceptionDao for class "
                    + Feature.class, pEx);
        }
        try {
            final Dao<ColorVariant, Long> dao = getDao(ColorVariant.class);
            mDaos.add(new ColorVariantDao(dao));
        } catch (final SQLException pEx) {
            throw new RuntimeException("Could not create RuntimeExceptionDao for class "
                    + ColorVariant.class, pEx);
        }
        try {
            final Dao<CategoryInfo, String> dao = getDao(CategoryInfo.class);
            mDaos.add(new CategoryInfoDao(dao));
        } catch (final SQLException pEx) {
            throw new RuntimeException("Could not create RuntimeExceptionDao for class "
                    + Category.class, pEx);
        }
        try {
            final Dao<Catalog, String> dao = getDao(Catalog.class);
            mDaos.add(new CatalogDao(dao));
        } catch (final SQLException pEx) {
            throw new RuntimeException("Could not create RuntimeExceptionDao for class "
                    + Catalog.class, pEx);
        }
        try {
            final Dao<SaleLocation, String> dao = getDao(SaleLocation.class);
            mDaos.add(new SaleLocationDao(dao));
        } catch (final SQLException pEx) {
            throw new RuntimeException("Could not create RuntimeExceptionDao for class "
                    + SaleLocation.class, pEx);
        }
        try {
            final Dao<SaleLocationGroup, String> dao = getDao(SaleLocationGroup.class);
            mDaos.add(new SaleLocationGroupDao(dao));
        } catch (final SQLException pEx) {
            throw new RuntimeException("Could not create RuntimeExceptionDao for class "
                    + SaleLocationGroup.class, pEx);
        }
        try {
            final Dao<Location, String> dao = getDao(Location.class);
            // LocationDao is the only wrapper here taken from this package rather than the dao
            // subpackage, which is why it has no import.
            mDaos.add(new LocationDao(dao));
        } catch (final SQLException pEx) {
            throw new RuntimeException("Could not create RuntimeExceptionDao for class "
                    + Location.class, pEx);
        }
        try {
            final Dao<Manager, String> dao = getDao(Manager.class);
            mDaos.add(new ManagerDao(dao));
        } catch (final SQLException pEx) {
            throw new RuntimeException("Could not create RuntimeExceptionDao for class "
                    + Manager.class, pEx);
        }
        try {
            final Dao<SaleLocationGallery, String> dao = getDao(SaleLocationGallery.class);
            mDaos.add(new SaleLocationGalleryDao(dao));
        } catch (final SQLException pEx) {
            throw new RuntimeException("Could not create RuntimeExceptionDao for class "
                    + SaleLocationGallery.class, pEx);
        }
        try {
            final Dao<PickupLocation, String> dao = getDao(PickupLocation.class);
            mDaos.add(new PickupLocationDao(dao));
        } catch (final SQLException pEx) {
            throw new RuntimeException("Could not create RuntimeExceptionDao for class "
                    + PickupLocation.class, pEx);
        }
        try {
            final Dao<CategoryInCatalog, String> dao = getDao(CategoryInCatalog.class);
            mDaos.add(new CategoryInCatalogDao(dao));
        } catch (final SQLException pEx) {
            throw new RuntimeException("Could not create RuntimeExceptionDao for class "
                    + CategoryInCatalog.class, pEx);
        }
        try {
            final Dao<FilterGroup, String> dao = getDao(FilterGroup.class);
            mDaos.add(new FilterGroupDao(dao));
        } catch (final SQLException pEx) {
            throw new RuntimeException("Could not create RuntimeExceptionDao for class "
                    + FilterGroup.class, pEx);
        }
        try {
            final Dao<FilterSelector, Long> dao = getDao(FilterSelector.class);
            mDaos.add(new FilterSelectorDao(dao));
        } catch (final SQLException pEx) {
            throw new RuntimeException("Could not create RuntimeExceptionDao for class "
                    + FilterSelector.class, pEx);
        }
        try {
            final Dao<ItemCardInList, String> dao = getDao(ItemCardInList.class);
            mDaos.add(new ItemCardInListDao(dao));
        } catch (final SQLException pEx) {
            throw new RuntimeException("Could not create RuntimeExceptionDao for class "
                    + ItemCardInList.class, pEx);
        }
        try {
            final Dao<ItemCardList, String> dao = getDao(ItemCardList.class);
            mDaos.add(new ItemCardListDao(dao));
        } catch (final SQLException pEx) {
            throw new RuntimeException("Could not create RuntimeExceptionDao for class "
                    + ItemCardList.class, pEx);
        }
        try {
            final Dao<RelationGroup, String> dao = getDao(RelationGroup.class);
            mDaos.add(new RelationGroupDao(dao));
        } catch (final SQLException pEx) {
            throw new RuntimeException("Could not create RuntimeExceptionDao for class "
                    + RelationGroup.class, pEx);
        }
        try {
            final Dao<BannerInfo, String> dao = getDao(BannerInfo.class);
            mDaos.add(new BannerInfoDao(dao));
        } catch (final SQLException pEx) {
            throw new RuntimeException("Could not create RuntimeExceptionDao for class "
                    + BannerInfo.class, pEx);
        }
        try {
            final Dao<Timestamp, String> dao = getDao(Timestamp.class);
            mDaos.add(new TimestampDao(dao));
        } catch (final SQLException pEx) {
            throw new RuntimeException("Could not create RuntimeExceptionDao for class "
                    + Timestamp.class, pEx);
        }
        try {
            final Dao<StringInDatabase, String> dao = getDao(StringInDatabase.class);
            mDaos.add(new StringInDatabaseDao(dao));
        } catch (final SQLException pEx) {
            throw new RuntimeException("Could not create RuntimeExceptionDao for class "
                    + StringInDatabase.class, pEx);
        }
        try {
            final Dao<PickupInSaleLocation, String> dao = getDao(PickupInSaleLocation.class);
            mDaos.add(new PickupInSaleLocationDao(dao));
        } catch (final SQLException pEx) {
            throw new RuntimeException("Could not create RuntimeExceptionDao for class "
                    + PickupInSaleLocation.class, pEx);
        }
        try {
            final Dao<StockInfo, String> dao = getDao(StockInfo.class);
            mDaos.add(new StockInfoDao(dao));
        } catch (final SQLException pEx) {
            throw new RuntimeException("Could not create RuntimeExceptionDao for class "
                    + StockInfo.class, pEx);
        }
        try {
            final Dao<StockAvailability, Long> dao = getDao(StockAvailability.class);
            mDaos.add(new StockAvailabilityDao(dao));
        } catch (final SQLException pEx) {
            throw new RuntimeException("Could not create RuntimeExceptionDao for class "
                    + StockAvailability.class, pEx);
        }

        try {
            final Dao<ItemViewed, Integer> dao = getDao(ItemViewed.class);
            // The last five blocks also log the Dao and log again before rethrowing, leaving a
            // trace of which entity failed.
            CoreUtils.logDebug("databasehelper", dao.toString());
            mDaos.add(new ItemViewedDao(dao));
        } catch (final SQLException pEx) {
            CoreUtils.logDebug("databasehelper", "dao ItemViewed Exception!!!! ");
            throw new RuntimeException("Could not create RuntimeExceptionDao for class "
                    + ItemViewed.class, pEx);
        }

        try {

            final Dao<BlogItem, String> dao = getDao(BlogItem.class);
            CoreUtils.logDebug("databasehelper", dao.toString());
            mDaos.add(new BlogItemDao(dao));
        } catch (final SQLException pEx) {
            CoreUtils.logDebug("databasehelper", "dao BlogItem Exception!!!! ");
            throw new RuntimeException("Could not create RuntimeExceptionDao for class "
                    + BlogItem.class, pEx);
        }

        try {

            final Dao<BlogCategoryTable, String> dao = getDao(BlogCategoryTable.class);
            CoreUtils.logDebug("databasehelper", dao.toString());
            mDaos.add(new BlogCategoryTableDao(dao));
        } catch (final SQLException pEx) {
            CoreUtils.logDebug("databasehelper", "dao BlogCategoryTable Exception!!!! ");
            throw new RuntimeException("Could not create RuntimeExceptionDao for class "
                    + BlogCategoryTable.class, pEx);
        }

        try {

            final Dao<CategoryBlogAccessoryTable, String> dao = getDao(CategoryBlogAccessoryTable.class);
            CoreUtils.logDebug("databasehelper", dao.toString());
            mDaos.add(new CategoryBlogAccessoryTableDao(dao));
        } catch (final SQLException pEx) {
            CoreUtils.logDebug("databasehelper", "dao CategoryBlogAccessoryTable Exception!!!! ");
            throw new RuntimeException("Could not create RuntimeExceptionDao for class "
                    + CategoryBlogAccessoryTable.class, pEx);
        }

        try {

            // This entity comes from the newCore JSON mirror package, yet it is registered and its
            // table created like the others.
            final Dao<PickupLocationAllShortJM, String> dao = getDao(PickupLocationAllShortJM.class);
            CoreUtils.logDebug("databasehelper", dao.toString());
            mDaos.add(new PickupLocationAllShortJMDao(dao));
        } catch (final SQLException pEx) {
            CoreUtils.logDebug("databasehelper", "dao PickupLocationAllShortJM Exception!!!! ");
            throw new RuntimeException("Could not create RuntimeExceptionDao for class "
                    + PickupLocationAllShortJM.class, pEx);
        }

    }

    /**
     * Copy a deployed database from the assets (copy only).
     *
     * @param pContext Application or application context.
     */
    private static void deployDatabase(final Context pContext) {
        // Removes the old file, whose sale location getHelper has already read out, before the
        // fresh copy is written.
        final File targetFile = new File(DATABASE_PATH, DATABASE_NAME);
        if (targetFile.exists()) {
            targetFile.delete();
        }

        try {
            // create dir if necessary
            targetFile.getParentFile().mkdirs();

            // copy db from assets
            OutputStream myOutput = null;
            InputStream myInput = null;
            // If opening the asset below then fails, this empty file remains and the next open
            // treats it as a new database, running onCreate.
            targetFile.createNewFile();
            try {
                myOutput = new FileOutputStream(targetFile);

                myInput = pContext.getAssets().open(DATABASE_NAME);
                // Copies in 1024-byte chunks: a 2500-byte asset is written as 1024, 1024 and 452
                // bytes, then read returns -1 and the loop stops.
                byte[] buffer = new byte[1024];
                int length;
                while ((length = myInput.read(buffer)) > 0) {
                    myOutput.write(buffer, 0, length);
                }

                myOutput.flush();
            } finally {
                // The nested finally closes the output even when closing the input throws.
                try {
                    if (myInput != null) {
                        myInput.close();
                    }
                } finally {
                    if (myOutput != null) {
                        myOutput.close();
                    }
                }
            }
        } catch (final Exception pEx) {
            // Errors are only printed; getHelper carries on and opens whatever file is left.
            pEx.printStackTrace();
        }
    }

    /**
     * Get database version (opens database in read only mode). Be sure deployed database is closed
     * when calling this method.
     *
     * @return Database version and -1 if there is no deployed database.
     */
    private static int getDatabaseVersion() {
        // Stays -1 when the file is missing or cannot be opened, which getHelper reads as no old
        // data to keep.
        int version = -1;
        final String dbFile = DATABASE_PATH + DATABASE_NAME;
        if (new File(dbFile).exists()) {
            SQLiteDatabase db;
            try {
                // Read-only open just to get the stored version number; for a file stamped 107
                // this returns 107, which getHelper then sees differs from 108.
                db = SQLiteDatabase.openDatabase(dbFile, null, SQLiteDatabase.OPEN_READONLY);
                version = db.getVersion();
                // Closed at once so the helper can open the same file afterwards.
                db.close();
            } catch (Exception pEx) {
                CoreUtils.logDebug("databasehelper", "getDatabaseVersion() !!! Exception is " + pEx.toString());
                pEx.printStackTrace();
            }
        }
        return version;
    }
}
