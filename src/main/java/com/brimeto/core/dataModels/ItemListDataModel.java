/*
 * Loads one page of item cards for a category at the current sale location and reports it through
 * a weakly held ItemListListener. loadItems accepts one request at a time and rejects new ones
 * while a FetchTask is running or a download is pending. FetchTask reads the page, the total count
 * and the filter groups from the database in the background. It then delivers them directly, or,
 * when data is missing, stale while online, or Force was requested, registers ResponseHandler with
 * NotificationCenter and queues a category download. ResponseHandler checks that the response
 * belongs to the current category, forwards items, filters and the all-loaded state, and clears
 * pendingRequest so the next loadItems can run.
 */
package com.brimeto.core.dataModels;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.AsyncTaskExecutor;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.NotificationCenter;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.data.catalog.Category;
import com.brimeto.core.data.filter.FilterGroup;
import com.brimeto.core.data.filter.FilterSelector;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.support.ItemCardList;
import com.brimeto.core.database.DatabaseProvider;
import com.brimeto.core.downloading.DownloadManager;
import com.brimeto.core.notificationObjects.ItemListNotificationData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ItemListDataModel {

    private static final String TAG = ItemListDataModel.class.getSimpleName();
    /**
     * Seconds a cached page stays current, compared with CoreUtils.secondsBetween of the cards'
     * downloadTime and now.
     */
    public static final int actualityInterval = AppContextHolder.context.getResources().getInteger(R.integer.intervals_of_actuality_of_items_lists);

    public interface ItemListListener {
        void freshItemListFetched(ArrayList<ItemCard> items, ArrayList<FilterGroup> filterGroups, long count);
        void newPortionOfItemsFetched(ArrayList<ItemCard> items, long count);
        void userCanSort();
        void freshItemListFetchedWithError(ErrorDescriptor errorDescriptor);
        void allItemsCached();
        void countOfItemsFetched(int count);
    }

    /**
     * Force skips the database read. IfNeeded downloads when nothing is cached or the cache is
     * stale while online. None never downloads and delivers what the database has, or error 4 when
     * it has nothing.
     */
    public enum RequestType {Force, IfNeeded, None};

    private WeakReference<ItemListListener> listenerRef = new WeakReference<>(null);

    private Category category;
    private ArrayList<FilterGroup> filterGroups;
    private FetchTask fetchTask;

    /**
     * Set true by any database delivery at offset 0 and by the isThatAll of a download response;
     * while it is false, the database path adds one to the reported count.
     */
    private boolean allItemsLoaded = false;
    /**
     * Non-null from the moment a download is queued until ResponseHandler handles a response;
     * while it is set, loadItems ignores new requests.
     */
    private RequestParams pendingRequest;


    private ResponseHandler responseHandler = new ResponseHandler();
    long lastFetchTime;

    public void setListener(ItemListListener itemListListener) {
        listenerRef = new WeakReference<>(itemListListener);
    }

    /**
     * A null category reports error code 4. A call made while a database read or a download is in
     * flight is dropped with only a debug log, so the caller gets no callback for it.
     */
    public void loadItems(Category category, RequestType requestType, long offset, long limit, ItemCardList.SortType sortType, ArrayMap<String, ArrayList<FilterSelector>> filters, ArrayList<String> cardIds) {

        if (category == null) {
            if(listenerRef.get() != null) {
                ErrorDescriptor error = new ErrorDescriptor(4);
                listenerRef.get().freshItemListFetchedWithError(error);
            }
            CoreUtils.logDebug(TAG, "error - category == null!!!!");
            return;
        }

        if (pendingRequest != null) {
            CoreUtils.logDebug(TAG, "error - request already sent!!!!");
            return;
        }

        if (fetchTask != null) {
            CoreUtils.logDebug(TAG, "error - items already extracting!!!!");
            return;
        }

        // Stored on the model rather than the task because ResponseHandler matches incoming
        // responses against it.
        this.category = category;

        fetchTask = new FetchTask();
        fetchTask.requestType = requestType;
        fetchTask.filters = filters;
        fetchTask.limit = limit;
        fetchTask.offset = offset;
        fetchTask.sortType = sortType;
        fetchTask.cardIds = cardIds;
        fetchTask.executeOnExecutor(AsyncTaskExecutor.getExecutor());
    }

    /**
     * Runs the count query synchronously on the calling thread and reports the result through
     * countOfItemsFetched; with no sale location id it reports 0.
     */
    public void countItems(final Category category, final ArrayMap<String, ArrayList<FilterSelector>> filters, final ArrayList<String> cardIds) {
        String categoryId = SaleLocationManager.getSaleLocationId();

        DatabaseProvider provider = DatabaseProvider.getProvider();
        int itemsCount = categoryId != null ? provider.getItemCardsCountForCategory(categoryId, category.id, cardIds, filters) : 0;

        if (listenerRef.get() != null)
            listenerRef.get().countOfItemsFetched(itemsCount);
    }

    private class FetchTask extends AsyncTask<Void, Void, Void> {

        public RequestType requestType;

        public ArrayMap<String, ArrayList<FilterSelector>> filters;
        public long limit;
        public long offset;
        public ItemCardList.SortType sortType;
        private ArrayList<String> cardIds;

        private ItemCardList cards;
        private String timestamp;
        private boolean needsDownload;
        private String categoryId;

        public long count;

        /**
         * Reads both the requested page and the total count for the same filters; the count is
         * what listeners receive, possibly plus one.
         */
        protected Void loadFromDatabase(Void... params) {

            lastFetchTime = System.currentTimeMillis();
            categoryId = SaleLocationManager.getSaleLocationId();

            if (requestType != RequestType.Force && categoryId != null) {
                DatabaseProvider provider = DatabaseProvider.getProvider();
                cards = provider.getItemCardsForCategory(categoryId, category.id, offset, limit, cardIds, sortType, filters);
                count = provider.getItemCardsCountForCategory(categoryId, category.id, cardIds, filters);

                if (cards == null) {
                    if (requestType == RequestType.None) {
                        needsDownload = false;
                    } else {
                        needsDownload = true;
                    }
                } else {
                    timestamp = cards.timestamp;

                    // On every cache hit the filter groups are reloaded and get the user's chosen
                    // ranges applied, replacing the model's filterGroups from the background
                    // thread.
                    filterGroups = DatabaseProvider.getProvider().getFiltersForCategory(categoryId, category.id);
                    filterGroups = applyChosenRanges(filterGroups, filters);

                    // For example, with an interval of 600 and cards downloaded 900 s ago, an
                    // online IfNeeded request sets needsDownload, and the cached page is then not
                    // delivered at all; only the download response reaches the listener.
                    if (CoreUtils.secondsBetween(new Date(cards == null ? 0 : cards.downloadTime), new Date()) > actualityInterval && CoreUtils.isNetworkAvailable() && requestType != RequestType.None) {
                        needsDownload = true;
                    } else {
                        needsDownload = false;
                    }
                }
            } else {
                needsDownload = true;
            }

            return null;
        }

        protected void deliverResult(Void result) {
            super.onPostExecute(result);

            // Cleared first, so a new loadItems is accepted as soon as this task finishes unless a
            // download is queued below and sets pendingRequest.
            fetchTask = null;
            if (needsDownload) {
                if (categoryId != null) {
                    // enqueueCategoryItems receives only the sale location id, the category and
                    // the timestamp; the offset, limit, sort and filters recorded here are not
                    // passed to it.
                    pendingRequest = new RequestParams(filters, limit, offset, sortType);
                    NotificationCenter.getInstance().addObserver(responseHandler, 7);
                    DownloadManager.getInstance().enqueueCategoryItems(categoryId, category, timestamp);
                }
            } else {
                if (listenerRef.get() != null) {
                    // For example, a first page at offset 0 with count 50 reports 50 plus the
                    // all-loaded callbacks. A page at offset 24 with count 50, reached before any
                    // first page or after a response with isThatAll false, reports 51.
                    if(offset == 0){
                        allItemsLoaded = true;
                    }
                    // one extra item tells the listener that more can be loaded
                    if(!allItemsLoaded){
                        ++count;
                    }
                    if(cards != null) {
                        if (offset == 0) {
                            listenerRef.get().freshItemListFetched(cards.items, filterGroups, count);
                        } else {
                            listenerRef.get().newPortionOfItemsFetched(cards.items, count);
                        }
                        // userCanSort, allItemsCached and countOfItemsFetched follow the items in
                        // that order; the count sent is the unadjusted total because
                        // allItemsLoaded is true here.
                        if(allItemsLoaded){
                            listenerRef.get().userCanSort();
                            listenerRef.get().allItemsCached();
                            listenerRef.get().countOfItemsFetched((int) count);
                        }
                    }else{
                        ErrorDescriptor error = new ErrorDescriptor(4);
                        listenerRef.get().freshItemListFetchedWithError(error);
                    }

                }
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

    private class ResponseHandler extends Handler{

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // A response that arrives after the listener was collected, or with no category set,
            // is dropped but still frees the model for the next request.
            if (listenerRef.get() == null || category == null) {
                pendingRequest = null;
                return;
            }

            HashMap<String, Object> userData = (HashMap)msg.obj;

            if(userData.get(NotificationCenter.Keys.NOTIFICATION_DATA) instanceof ItemListNotificationData){
                ItemListNotificationData categoryData = (ItemListNotificationData) userData.get(NotificationCenter.Keys.NOTIFICATION_DATA);

                // Responses for a different category are ignored; categoryData.category must be
                // non-null for the equals call.
                if (!categoryData.category.equals(category)) {
                    pendingRequest = null;
                    return;
                }

                // The error is reported but processing continues, so the all-loaded callbacks and
                // items below may still be delivered for the same response.
                if(categoryData.errorDescriptor != null){
                    listenerRef.get().freshItemListFetchedWithError(categoryData.errorDescriptor);
                }

                // Unlike the database path, this can set allItemsLoaded back to false, which makes
                // later database pages report one extra item.
                allItemsLoaded = categoryData.isThatAll;
                if(allItemsLoaded){
                    listenerRef.get().userCanSort();
                    listenerRef.get().allItemsCached();
                    listenerRef.get().countOfItemsFetched(categoryData.itemsCount);
                }

                if(categoryData.arrayList != null){
                    int size = categoryData.arrayList.size();
                    // a full page of 24 that is not the last one reports one extra item
                    size = size != 24 || categoryData.isThatAll ? size : size + 1;
                    // The count is taken from the page size, not from itemsCount, and the filter
                    // groups are the model's last database ones, not the response's.
                    listenerRef.get().freshItemListFetched(categoryData.arrayList, filterGroups, size);
                    // Because the list is nulled on the notification object, handling the same
                    // object again would take the filters-only branch.
                    categoryData.arrayList = null;
                    pendingRequest = null;
                }else{
                    // With no items, only the response's filter groups are forwarded, as a fresh
                    // list with null items and a count of 0.
                    if(categoryData.filters != null){
                        listenerRef.get().freshItemListFetched(null, categoryData.filters, 0);
                    }
                    if(pendingRequest != null) {
                        pendingRequest = null;
                    }
                }
            }else{
                // Any other payload type is treated as the end of the list: the request is
                // released and allItemsCached is sent.
                pendingRequest = null;
                if(listenerRef.get() != null){
                    listenerRef.get().allItemsCached();
                }
            }
        }
    }

    /**
     * Paging arguments of a queued download; this class only checks pendingRequest for null and
     * never reads these fields.
     */
    private static class RequestParams {

        public ArrayMap<String, ArrayList<FilterSelector>> filters;
        public long limit;
        public long offset;
        public ItemCardList.SortType sortType;

        private RequestParams(ArrayMap<String, ArrayList<FilterSelector>> filters, long limit, long offset, ItemCardList.SortType sortType) {

            this.filters = filters;
            this.limit = limit;
            this.offset = offset;
            this.sortType = sortType;
        }
    }

    /**
     * Copies chosenMin and chosenMax from the first chosen selector of each RANGE group onto the
     * adapted selector with the same value; groups and selectors without a match are left
     * untouched. Mutates and returns the same list, and chosenFilters must be non-null.
     */
    private ArrayList<FilterGroup> applyChosenRanges(ArrayList<FilterGroup> filters, ArrayMap<String, ArrayList<FilterSelector>> chosenFilters) {
        // Нужно после получения списка фильтров применить выбранные юзером ренджи для каждого
        if (chosenFilters.size() > 0) {
            for (int i = 0, count = filters.size(); i < count; i++) {
                FilterGroup group = filters.get(i);
                if (group.type == FilterGroup.Type.RANGE) {
                    ArrayList<FilterSelector> array = group.filterSelectorsAdapted;
                    for (FilterSelector selector: array) {
                        if (chosenFilters.get(group.id) != null) {
                            FilterSelector gotSelector = chosenFilters.get(group.id).get(0);
                            if (gotSelector.value.equals(selector.value)) {
                                selector.chosenMin = gotSelector.chosenMin;
                                selector.chosenMax = gotSelector.chosenMax;
                            }
                        }
                    }
                }
            }
        }

        return filters;
    }
}
