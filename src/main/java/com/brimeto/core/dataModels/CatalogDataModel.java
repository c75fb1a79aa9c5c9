/*
 * Loads the category tree of the catalog for the current sale location and hands it to a weakly
 * held listener, and separately looks up one category by path. loadCatalog reads the stored
 * catalog on a background executor. If nothing is stored, or the stored copy is older than the
 * configured interval while the network is up, it registers CatalogHandler with NotificationCenter
 * and queues a download; otherwise it publishes the stored tree. A download that reports an error
 * falls back to CatalogLocalTask, which republishes whatever the database holds or reports error
 * code 17. Every successful path clears and refills the same categories list, strips level-1
 * entries with one fixed title, and points the static catalog field at that list.
 */
package com.brimeto.core.dataModels;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.AsyncTaskExecutor;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.NotificationCenter;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.data.catalog.Catalog;
import com.brimeto.core.data.catalog.Category;
import com.brimeto.core.data.support.TimeDescriptor;
import com.brimeto.core.database.DatabaseProvider;
import com.brimeto.core.downloading.DownloadManager;
import com.brimeto.core.notificationObjects.CategoriesNotificationData;
import com.brimeto.newCore.dataProviders.ProductUrlDataProvider;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CatalogDataModel {

    private static final String TAG = CatalogDataModel.class.getSimpleName();

    /**
     * Maximum age in seconds of a stored catalog before a refresh download is queued. It is read
     * from resources once, when the class is initialized, so AppContextHolder.context must already
     * be set by then.
     */
    private static final int catalogActualityInterval = AppContextHolder.context.getResources().getInteger(R.integer.intervals_of_actuality_of_catalog);

    /**
     * Static alias of the categories list of the instance that published most recently, not a
     * copy: a later clear/addAll on that instance changes what this field shows.
     */
    public static ArrayList<Category> catalog;

    /**
     * Returns the live internal list, which is cleared and refilled in place on each publish, so
     * anyone holding the reference sees the updates.
     */
    public ArrayList<Category> getCategories() {
        return categories;
    }

    /**
     * Removes, in place through the iterator, every category whose title equals the fixed string
     * and whose nestingLevel is 1; deeper categories with the same title stay. Iterator.remove
     * avoids a ConcurrentModificationException during the loop, and title must be non-null for
     * equals.
     */
    private void removePromotionCategories(ArrayList<Category> categories) {

        Iterator<Category> iCategory = categories.iterator();
        Category tmpCategory;
        while (iCategory.hasNext()) {
            tmpCategory = iCategory.next();

            if (tmpCategory.title.equals("Акции") && tmpCategory.nestingLevel == 1) {
                iCategory.remove();
            }
        }
    }

    /**
     * downloaded is true only when the tree came from a fresh download through CatalogHandler, and
     * false for trees built from the database.
     */
    public interface  CatalogListener  {
        void catalogFetched(boolean downloaded);
        void catalogError(ErrorDescriptor errorDescriptor);
    }

    /**
     * Outcome of findCategory: found with the first returned category, or not found when the
     * status is nonzero or the list is missing or empty.
     */
    public interface CategoryListener {
        void categoryHasBeenFound(Category category);
        void categoryHasntBeenFound();
    }

    /**
     * Listeners are held weakly, and every delivery checks get(), so a result is silently dropped
     * once its listener has been collected.
     */
    private WeakReference<CatalogListener> listenerRef = new WeakReference<>(null);
    private WeakReference<CategoryListener> categoryListenerRef = new WeakReference<>(null);

    private ArrayList<Category> categories = new ArrayList<>();
    private CatalogHandler catalogHandler;
    private CategorySearchHandler categoryHandler;

    public CatalogDataModel() {

        // Both handlers use the no-argument Handler constructor, so they bind to the Looper of the
        // thread that constructs this model, and that thread must have a Looper.
        catalogHandler = new CatalogHandler();
        categoryHandler = new CategorySearchHandler();
    }

    public void setListener(CatalogListener catalogListener) {

        listenerRef = new WeakReference<>(catalogListener);
    }

    public void setCategoryListener(CategoryListener categoryListener) {

        categoryListenerRef = new WeakReference<>(categoryListener);
    }

    /**
     * Starts the refresh flow. The result arrives later through the CatalogListener, either
     * straight from the task or after a queued download.
     */
    public void loadCatalog() {

        new CatalogRefreshTask().executeOnExecutor(AsyncTaskExecutor.getExecutor());
    }

    /**
     * Nothing is delivered if no category listener is set or if no sale location id is available
     * when the task finishes.
     */
    public void findCategory(String categoryPath) {

        new CategorySearchTask(categoryPath).executeOnExecutor(AsyncTaskExecutor.getExecutor());
    }

    /**
     * Unlike the other lookups, this returns an Rx Single from ProductUrlDataProvider, subscribed
     * on the io scheduler and observed on the Android main thread. It bypasses both listeners and
     * NotificationCenter.
     */
    public Single<Map<String, Object>> fetchCategory(String categoryId) {
        return ProductUrlDataProvider.getInstance()
                .fetchFindItemsParams(categoryId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The background step only captures the sale location id; the actual lookup is queued in
     * deliverResult on the main thread.
     */
    private class CategorySearchTask extends AsyncTask<Void, Void, Void> {
        private String query;
        private String storeId;

        protected CategorySearchTask(String categoryPath) {
            this.query = categoryPath;
        }

        protected Void loadStoreId(Void... params) {
            this.storeId = SaleLocationManager.getSaleLocationId();
            return null;
        }

        protected void deliverResult(Void  result) {
            super.onPostExecute(result);

            // The observer for notification 78 is registered first and the download is queued
            // after it, so the handler is in place before the request starts.
            if (categoryListenerRef.get() != null && storeId != null) {
                NotificationCenter.getInstance().addObserver(categoryHandler, 78);
                DownloadManager.getInstance().enqueueCategoryByPath(storeId, query);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadStoreId(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            deliverResult(result);
        }
    }

    /**
     * Database-first refresh. Its own categories and catalog fields shadow the outer and static
     * ones, which is why deliverResult qualifies them with CatalogDataModel.this.
     */
    private class CatalogRefreshTask extends AsyncTask<Void, Void, Void> {

        private String storeId;
        private ArrayList<Category> categories;
        private String timestamp;
        private boolean needsDownload = false;
        private Catalog catalog;

        /**
         * With no sale location id the catalog stays null, which also forces a download.
         */
        protected Void loadFromDatabase(Void... params) {

            DatabaseProvider provider = DatabaseProvider.getProvider();
            storeId = SaleLocationManager.getSaleLocationId();

            if (storeId != null) {
                catalog = provider.getCatalog(storeId);
            }

            if (catalog == null) {
                needsDownload = true;
            } else {

                TimeDescriptor timeDescriptor = provider.getTimestampForCatalog(storeId);

                // For example, with an interval of 3600, a catalog downloaded 4000 s ago is
                // re-downloaded only when the network is available; offline it is still published
                // from the database. The stored timestamp is set only on this path, so after an
                // empty database it is passed to the download as null.
                if (((System.currentTimeMillis() - timeDescriptor.downloadTime) / 1000) > catalogActualityInterval && CoreUtils.isNetworkAvailable()) {
                    this.timestamp = timeDescriptor.timestamp;
                    needsDownload = true;
                } else {
                    // Category.initTree builds the tree off the main thread; the result is copied
                    // into the model only later, in deliverResult.
                    categories = Category.initTree(catalog.categories);
                    needsDownload = false;
                }
            }

            return null;
        }

        protected void deliverResult(Void result) {
            super.onPostExecute(result);

            if(listenerRef.get() == null){
                return ;
            }
            // On the download path the task registers CatalogHandler for notification 5 and
            // returns without notifying the listener; CatalogHandler delivers later.
            if (needsDownload) {
                NotificationCenter.getInstance().addObserver(catalogHandler, 5);
                DownloadManager.getInstance().enqueueCategories(storeId, timestamp);
            } else {
                // The existing list is refilled rather than replaced, so references taken from
                // getCategories and from the static catalog keep pointing at current data.
                CatalogDataModel.this.categories.clear();
                CatalogDataModel.this.categories.addAll(categories);
                removePromotionCategories(CatalogDataModel.this.categories);
                CatalogDataModel.catalog = CatalogDataModel.this.categories;
                // The downloaded flag is set here and after a download, but not by
                // CatalogLocalTask.
                UserSettingsManager.getInstance().putBoolean(true, UserSettingsManager.SettingsKeys.IS_CATALOG_DOWNLOADED);
                listenerRef.get().catalogFetched(false);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadFromDatabase(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            deliverResult(result);
        }
    }

    /**
     * Database-only fallback used after a failed download: it never downloads and ignores the age
     * of the stored catalog. It reports error 17 when nothing is stored or there is no sale
     * location id.
     */
    private class CatalogLocalTask extends AsyncTask<Void, Void, Void> {
        private ArrayList<Category> categories;
        private Catalog catalog;
        private boolean failed;

        protected Void loadFromDatabase(Void... params) {

            DatabaseProvider provider = DatabaseProvider.getProvider();
            String storeId = SaleLocationManager.getSaleLocationId();

            if (storeId != null) {
                catalog = provider.getCatalog(storeId);
            }

            if (catalog == null) {
                failed = true;
            } else {
                categories = Category.initTree(catalog.categories);
                failed = false;
            }

            return null;
        }

        protected void deliverResult(Void result) {
            super.onPostExecute(result);
            if(listenerRef.get() == null){
                return ;
            }
            if (failed) {
                ErrorDescriptor error = new ErrorDescriptor(17);
                listenerRef.get().catalogError(error);
            } else {
                CatalogDataModel.this.categories.clear();
                CatalogDataModel.this.categories.addAll(categories);
                removePromotionCategories(CatalogDataModel.this.categories);
                CatalogDataModel.catalog = CatalogDataModel.this.categories;
                listenerRef.get().catalogFetched(false);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadFromDatabase(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            deliverResult(aVoid);
        }
    }

    /**
     * Unregisters itself on the first message it handles while a category listener is set, so one
     * findCategory call yields at most one answer.
     */
    private class CategorySearchHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (categoryListenerRef.get() == null) {
                return ;
            }

            NotificationCenter.getInstance().removeHandler(categoryHandler);

            // msg.obj must be a HashMap. A value of another type under the data key throws
            // ClassCastException, while a missing value leads to the not-found callback.
            HashMap<String, Object> categoryData = (HashMap)msg.obj;

            CategoriesNotificationData categories = (CategoriesNotificationData) categoryData.get(NotificationCenter.Keys.NOTIFICATION_DATA);

            if (categories != null && categories.status == 0
                    && categories.categories != null && !categories.categories.isEmpty()) {
                Category category = categories.categories.get(0);

                if (categoryListenerRef != null && categoryListenerRef.get() != null) {
                    categoryListenerRef.get().categoryHasBeenFound(category);
                }
            } else {
                if (categoryListenerRef != null && categoryListenerRef.get() != null) {
                    categoryListenerRef.get().categoryHasntBeenFound();
                }
            }
        }

    }

    private class CatalogHandler extends Handler{

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (listenerRef.get() == null) {
                return ;
            }

            // The handler is removed before the payload is read, so it stops receiving further
            // notifications even when this result turns out to be an error.
            NotificationCenter.getInstance().removeHandler(catalogHandler);

            HashMap<String, Object> categoryData = (HashMap)msg.obj;
            CategoriesNotificationData categories = (CategoriesNotificationData) categoryData.get(NotificationCenter.Keys.NOTIFICATION_DATA);
            // categories must be non-null here; any error descriptor or a nonzero status triggers
            // the database fallback.
            if (categories.errorDescriptor != null || categories.status != 0) {
                // fall back to the catalog stored in the database
                new CatalogLocalTask().executeOnExecutor(AsyncTaskExecutor.getExecutor());
                return ;
            }

            CatalogDataModel.this.categories.clear();
            // The downloaded list is copied in as it is; unlike the database paths, it is not
            // passed through Category.initTree.
            CatalogDataModel.this.categories.addAll(categories.categories);
            removePromotionCategories(CatalogDataModel.this.categories);
            CatalogDataModel.catalog = CatalogDataModel.this.categories;
            UserSettingsManager.getInstance().putBoolean(true, UserSettingsManager.SettingsKeys.IS_CATALOG_DOWNLOADED);
            // true marks this tree as freshly downloaded.
            listenerRef.get().catalogFetched(true);
        }
    }
}
