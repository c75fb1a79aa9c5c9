/*
 * Loads product items for a screen. Fresh database copies are served directly; otherwise a
 * download is queued through DownloadManager and the reply arrives as a NotificationCenter
 * message. A single-item load runs ItemLoadTask in the background, and its main-thread delivery
 * either reports cached data or registers ItemHandler and enqueues a details download. A
 * successful download then starts a bonus download answered in BonusesHandler, while a failed one
 * runs ItemFromDbTask to report the error plus whatever the database holds. MultipleItemsTask
 * splits an id list into fresh cached items and ids to download, and MultipleItemsHandler reports
 * the downloaded batch. Results go to one weakly held listener; this instance's hashCode tags its
 * downloads and replies, and currentArticleId matches single-item replies.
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
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.item.ItemDetail;
import com.brimeto.core.data.item.RelationGroup;
import com.brimeto.core.data.item.StockAvailability;
import com.brimeto.core.data.support.Item;
import com.brimeto.core.data.support.TimeDescriptor;
import com.brimeto.core.database.DatabaseProvider;
import com.brimeto.core.downloading.DownloadManager;
import com.brimeto.core.notificationObjects.BonusesNotificationData;
import com.brimeto.core.notificationObjects.ItemNotificationData;
import com.brimeto.core.notificationObjects.bunny.GetCampaignItemsNotificationData;
import com.brimeto.core.notificationObjects.bunny.Injection;
import com.brimeto.newCore.dataProviders.AccessoryDataProvider;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class ItemDataModel {
    private static final String TAG = ItemDataModel.class.getSimpleName();
    /**
     * Shared with CardReloadFunction, in seconds.
     */
    static final   int    actualityInterval = AppContextHolder.context.getResources().getInteger(R.integer.intervals_of_actuality_of_item);

    /**
     * For single items, Force always downloads; for lists, Force skips the database. IfNeeded
     * serves cached data unless it is missing or incomplete, or is older than actualityInterval
     * while the network is available.
     */
    public enum RequestType{
        Force, IfNeeded
    }
    private ItemLoadTask                 itemLoadTask;
    private ItemFromDbTask               itemFromDbTask;
    private MultipleItemsTask            multipleItemsTask;
    /**
     * Held weakly, so every callback first checks get() for null; the initial empty reference
     * means nothing is delivered before setListener.
     */
    private WeakReference<ItemDataListener> listener = new WeakReference<ItemDataListener>(null);
    /**
     * Last requested article; ItemHandler and BonusesHandler drop notifications for any other
     * article, so after a newer loadItem, replies for an older article go unanswered.
     */
    private int        currentArticleId = -1;
    private ItemHandler itemHandler = new ItemHandler();
    private CampaignItemsHandler campaignHandler = new CampaignItemsHandler();
    private MultipleItemsHandler multipleItemsHandler = new MultipleItemsHandler();
    private BonusesHandler bonusesHandler = new BonusesHandler();

    /**
     * Passing null cancels this instance's downloads and tears down tasks and handlers. Setting a
     * listener again recreates the multiple-items and bonus handlers; itemHandler is recreated in
     * ItemLoadTask.deliverResult.
     */
    public void setListener(ItemDataListener listener) {
        this.listener = new WeakReference<ItemDataListener>(listener);
        if (listener == null) {
            // Cancels downloads tagged with this instance's hashCode, the same tag passed to
            // enqueueBonus and enqueueItemList.
            DownloadManager.getInstance().cancelByTag(hashCode());
            releaseResources();
        } else {
            if (multipleItemsHandler == null) {
                multipleItemsHandler = new MultipleItemsHandler();
            }
            if (bonusesHandler == null) {
                bonusesHandler = new BonusesHandler();
            }
        }
    }

    public void loadItem(int articleId, RequestType requestType){
        // Set at once, so replies for an article requested earlier are ignored from now on.
        currentArticleId = articleId;
        itemLoadTask = new ItemLoadTask();
        itemLoadTask.articleId = articleId;
        itemLoadTask.requestType = requestType;
        itemLoadTask.executeOnExecutor(AsyncTaskExecutor.getExecutor(), new Void[0]);
    }

    public void loadMultipleItems(ArrayList<String> itemIds, RequestType requestType){
        // Each call creates a new task and overwrites the field, so releaseResources can cancel
        // only the most recent one.
        multipleItemsTask = new MultipleItemsTask();
        multipleItemsTask.requestedIds = itemIds;
        multipleItemsTask.requestType = requestType;
        multipleItemsTask.executeOnExecutor(AsyncTaskExecutor.getExecutor(), new Void[0]);
    }

    private void releaseResources() {
        if (itemLoadTask != null) {
            // cancel(true) may interrupt the background thread, and a cancelled AsyncTask does not
            // run onPostExecute, so no delivery follows.
            itemLoadTask.cancel(true);
            itemLoadTask = null;
        }
        if (itemFromDbTask != null){
            itemFromDbTask.cancel(true);
            itemFromDbTask = null;
        }
        if (multipleItemsTask != null){
            multipleItemsTask.cancel(true);
            multipleItemsTask = null;
        }
        NotificationCenter.getInstance().removeHandler(itemHandler);
        NotificationCenter.getInstance().removeHandler(multipleItemsHandler);
        NotificationCenter.getInstance().removeHandler(bonusesHandler);


        // Nulled after removal; deliverResult recreates itemHandler when it needs one, and
        // setListener recreates the other two.
        itemHandler = null;
        multipleItemsHandler = null;
        bonusesHandler = null;
    }

    private class ItemLoadTask extends AsyncTask {
        public int articleId;
        /**
         * When true, loadItem treats the cache as unusable and always asks for a download.
         */
        public boolean useCache;
        public RequestType requestType;


        protected String shopCode;
        protected String timestamp;
        protected boolean needsRefresh;

        private ItemCard itemCard = null;
        private RelationGroup relationGroup = null;
        private ItemDetail itemDetail = null;
        private ArrayList<StockAvailability> stockAvailabilities = null;


        @Override
        protected Object doInBackground(Object[] voids) {
            return loadItem((Void[]) voids);
        }


        /**
         * Runs on the main thread. The item argument is only cast; deliverResult decides from
         * needsRefresh and from the fields filled in loadItem.
         */
        protected void onPostExecute(Object o) {
            deliverResult((Item)o);
        }

        protected Item loadItem(Void... voids) {
            Item result = null;
            // The output fields are reset, so any path that takes no cached data leaves them null.
            itemCard = null;
            relationGroup = null;
            itemDetail = null;
            stockAvailabilities = null;

            shopCode = SaleLocationManager.getSaleLocationId();
            DatabaseProvider provider = DatabaseProvider.getProvider();
            Item item = provider.getItem(shopCode, articleId);
            // An item with no card, no details or zero images counts as incomplete, so it is
            // downloaded without the network check.
            if (useCache || item == null || item.card == null || item.details == null || item.details.imageCount == 0) {
                needsRefresh = true;
            } else {
                TimeDescriptor timeDescr = item.getTimeDescriptor();
                if (timeDescr != null) {
                    timestamp = timeDescr.timestamp;
                }

                if (requestType == RequestType.Force){
                    needsRefresh = true;
                }else {
                    // A missing time descriptor counts as infinitely old. Example: a downloadTime
                    // 7,200,000 ms ago gives 7200 s; if actualityInterval is below that and the
                    // network is up, a refresh is needed. Offline, stale data is shown.
                    long fromLastSave = timeDescr != null ? (System.currentTimeMillis() - timeDescr.downloadTime) / 1000 : Long.MAX_VALUE;
                    if (fromLastSave > actualityInterval && CoreUtils.isNetworkAvailable()) {
                        needsRefresh = true;
                    } else {
                        needsRefresh = false;
                    }
                    if (needsRefresh == false) {
                        ArrayList<ItemCard> cardList = new ArrayList<ItemCard>();
                        cardList.add(item.card);
                        // The cached card is passed through getItemCategoryAndPortalInfo, and the
                        // first element of the returned list replaces it; the stock list is copied
                        // into a new ArrayList.
                        itemCard = provider.getItemCategoryAndPortalInfo(cardList).get(0);
                        this.relationGroup = item.relationGroup;
                        this.itemDetail = item.details;
                        if (item.stockInfo != null) {
                            this.stockAvailabilities = new ArrayList<StockAvailability>(item.stockInfo.stockAvailabilities);
                        }
                    }
                    result = item;
                }
           }
          return result;
        }

        protected void deliverResult(Item item){
            // needsRefresh is the only switch here; when no sale location code was found, neither
            // a download nor a callback happens.
            if (needsRefresh) {
                currentArticleId = this.articleId;
                if (shopCode != null) {
                    if (itemHandler == null){
                        itemHandler = new ItemHandler();
                    }
                    // ItemHandler is registered before the download is enqueued and removes itself
                    // after the first notification for currentArticleId.
                    NotificationCenter.getInstance().addObserver(itemHandler, 8);
                    DownloadManager.getInstance().enqueueItemDetails(shopCode, this.articleId);
                }
            } else if (listener.get() != null) {
                // Cached path: the item and its stored bonus are both reported at once, with no
                // bonus download.
                listener.get().itemFetched(itemCard, relationGroup, itemDetail, stockAvailabilities);
                listener.get().bonusesFetched(itemCard.article, itemDetail.bonus);
            }

        }
    }

    private class ItemFromDbTask extends AsyncTask {

        private ItemCard itemCard;
        private RelationGroup relationGroup;
        private ItemDetail itemDetail;
        private ArrayList<StockAvailability> stockAvailabilities;
        public int articleId;
        public ErrorDescriptor error;

        @Override
        protected Object doInBackground(Object[] voids) {
            return loadItemFromDb((Void[]) voids);
        }

        @Override
        protected void onPostExecute(Object o) {
            deliverResult((Void) o);
        }

        /**
         * Rereads the database after a failed download, so the listener still gets whatever copy
         * is stored; the shop code is read again here.
         */
        protected Void loadItemFromDb(Void... voids){
                String shopCode = SaleLocationManager.getSaleLocationId();
                if (shopCode != null) {
                    DatabaseProvider provider = DatabaseProvider.getProvider();
                    Item item = provider.getItem(shopCode, this.articleId);
                    if (item != null) {
                        ArrayList<ItemCard> cardList = new ArrayList<ItemCard>();
                        cardList.add(item.card);
                        itemCard = provider.getItemCategoryAndPortalInfo(cardList).get(0);
                        this.relationGroup = item.relationGroup;
                        this.itemDetail = item.details;
                        if (item.stockInfo != null) {
                            this.stockAvailabilities = new ArrayList<StockAvailability>(item.stockInfo.stockAvailabilities);
                        }
                    }
                }
             return null;
        }

        protected void deliverResult(Void aVoid){
            // Error callbacks come first, then itemFetched only if the database had the item; the
            // bonus error uses currentArticleId rather than this task's articleId.
            super.onPostExecute(aVoid);
            if (listener.get() != null){
                listener.get().itemFetchedWithError(error);
                listener.get().bonusesFetchedWithError(currentArticleId, error);
                if (itemCard != null) {
                    listener.get().itemFetched(itemCard, relationGroup, itemDetail, stockAvailabilities);
                }
            }

        }

    }

    private class ItemHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (listener.get() != null) {
                // msg.obj must be a map holding the notification data under NOTIFICATION_DATA; any
                // other shape fails the cast.
                HashMap<String, Object> params = (HashMap<String, Object>) msg.obj;
                ItemNotificationData data = (ItemNotificationData) params.get(NotificationCenter.Keys.NOTIFICATION_DATA);
                // Replies for other articles are ignored, and the handler stays registered until
                // its own arrives.
                if (data.articleId == currentArticleId){
                    NotificationCenter.getInstance().removeHandler(itemHandler);
               if (data.errorDescriptor != null) {
                    // A failed download falls back to the database through ItemFromDbTask, which
                    // reports the error before any stored data.
                    itemFromDbTask = new ItemFromDbTask();
                    itemFromDbTask.articleId = data.articleId;
                    itemFromDbTask.error = data.errorDescriptor;
                    itemFromDbTask.executeOnExecutor(AsyncTaskExecutor.getExecutor(), new Void[0]);
                } else {
                    ArrayList<ItemCard> cardList = new ArrayList<ItemCard>();
                    cardList.add(data.itemCard);
                    // The downloaded card gets its category and portal info before delivery; its
                    // price then seeds the bonus request, tagged with this instance's hashCode.
                    data.itemCard = DatabaseProvider.getProvider().getItemCategoryAndPortalInfo(cardList).get(0);
                    listener.get().itemFetched(data.itemCard, data.relationGroup, data.itemDetail, data.stockAvailabilities);
                        // BonusesHandler is registered here and is not removed by its own
                        // handling; releaseResources removes it.
                        NotificationCenter.getInstance().addObserver(bonusesHandler, 58);
                        DownloadManager.getInstance().enqueueBonus(data.articleId, data.itemCard.price.price, data.saleLocationId, ItemDataModel.this.hashCode());
                    }
                }
            }
        }
    }

    private class CampaignItemsHandler extends  Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Here msg.obj is cast directly to the campaign data, not read from a parameter map as
            // in the item handlers.
            GetCampaignItemsNotificationData data = (GetCampaignItemsNotificationData)msg.obj;

            // Only replies tagged with this instance's hashCode are taken, and the handler then
            // unregisters itself.
            if (data!=null && data.dataModelCode == ItemDataModel.this.hashCode() &&  listener.get() != null){
                NotificationCenter.getInstance().removeHandler(campaignHandler);
                if (data.errorDescriptor != null) {
                    listener.get().campaignItemFetchedWithError(data.errorDescriptor, data.errors);
                } else {
                    listener.get().campaignItemsFetched(data.injections);
                }

            }
        }
    }

    private class MultipleItemsHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (listener.get() != null) {
                HashMap<String, Object> params = (HashMap<String, Object>)msg.obj ;
                ItemNotificationData data = (ItemNotificationData)params.get(NotificationCenter.Keys.NOTIFICATION_DATA);
                // Matches on the caller hashCode, not on ids; the handler unregisters after the
                // first matching reply.
                if (data!=null && data.caller ==  ItemDataModel.this.hashCode()) {
                    NotificationCenter.getInstance().removeHandler(multipleItemsHandler);
                    // Both an error and a missing card list are reported as
                    // multipleItemFetched(null), not through an error callback.
                    if (data.errorDescriptor != null) {
                        CoreUtils.logDebug(TAG, "TEMP: ItemDataModel" + ItemDataModel.this.hashCode() + " " + getClass().getSimpleName() + ". multipleItems not fetched: " + data.errorDescriptor.errorDescription);
                        listener.get().multipleItemFetched(null);
                    } else if (data.multipleRecievedItemCard == null) {
                        CoreUtils.logDebug(TAG, "TEMP: ItemDataModel" + ItemDataModel.this.hashCode() + " " + getClass().getSimpleName() + ". multipleItems not fetched: " + new ErrorDescriptor(4).errorDescription);
                        listener.get().multipleItemFetched(null);
                    } else {
                        DatabaseProvider provider = DatabaseProvider.getProvider();
                        ArrayList<ItemCard> cardList = new ArrayList<ItemCard>();
                        // Cards are collected in the order received and get their category and
                        // portal info in one database call.
                        for (int ii = 0; ii < data.multipleRecievedItemCard.size(); ++ii) {
                            cardList.add(data.multipleRecievedItemCard.get(ii).card);
                        }
                        cardList = provider.getItemCategoryAndPortalInfo(cardList);
                        CoreUtils.logDebug(TAG, "TEMP: ItemDataModel" + ItemDataModel.this.hashCode() + " " + getClass().getSimpleName() + ". multipleItems fetched (count = " + cardList.size() + ")");
                        listener.get().multipleItemFetched(cardList);
                    }
                }

            }
        }
    }

    private class BonusesHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            BonusesNotificationData data = (BonusesNotificationData)msg.obj;
            // Bonus replies for any article other than currentArticleId are dropped.
            if (listener.get()!= null && data.itemId == currentArticleId) {

                if (data.errorDescriptor != null) {
                    listener.get().bonusesFetchedWithError(data.itemId, data.errorDescriptor);
                }else {
                    listener.get().bonusesFetched(data.itemId, data.bonusValue);
                }
            }
        }
    }

    private class MultipleItemsTask extends AsyncTask{

        private String shopCode;
        private ArrayList<String> requestedIds;
        private RequestType requestType;
        private ArrayList<Item> fetchedItems = new ArrayList<Item>();
        public String downloadTag = "";


        @Override
        protected Object doInBackground(Object[] voids) {
            return resolveItems((Void[])voids);
        }

        @Override
        protected void onPostExecute(Object o) {
            deliverItems((ArrayList<String>)o);
        }

        /**
         * Returns the ids that still need downloading and fills fetchedItems with fresh cached
         * items. Example: a request for 10, 11 and 12 online, with 10 fresh, 11 absent and 12
         * stale, returns [11, 12] and puts item 10 in fetchedItems.
         */
        protected ArrayList<String> resolveItems(Void... vs){
            ArrayList<String> idsToFetch = null;
            // Force skips the database.
            if (requestType == RequestType.Force){
                idsToFetch = requestedIds;
                shopCode = SaleLocationManager.getSaleLocationId();
            }else{
                ArrayList<Integer> intIds = new ArrayList<Integer>();
                // IfNeeded parses each id with Integer.valueOf, so a non-numeric id throws
                // NumberFormatException.
                for (String s : requestedIds){
                    intIds.add(Integer.valueOf(s));
                }
                shopCode = SaleLocationManager.getSaleLocationId();
                ArrayList<Item> items = null;
                if (shopCode != null){
                    items = DatabaseProvider.getProvider().getItems(shopCode, intIds);
                }
                // With no sale location or no database result, every requested id is downloaded.
                if (items == null){
                    idsToFetch = requestedIds;
                }else{
                    HashMap<Integer, Item> mapedItems = new HashMap<Integer, Item>();
                    for (Item item : items){
                        if (item.card != null) {
                            // Keyed by card article; items without a card are left out, so their
                            // ids are downloaded. A repeated id in the request is checked and
                            // added once per occurrence.
                            mapedItems.put(item.card.article, item);
                        }
                    }
                    idsToFetch = new ArrayList<String>();
                    for (int ii = 0; ii < requestedIds.size(); ++ii){
                        String requestedIdStr = requestedIds.get(ii);
                        Integer requestesIdInt = Integer.valueOf(requestedIdStr);
                        Item item = mapedItems.get(requestesIdInt);
                        if (item == null || item.details == null || item.card == null){
                            idsToFetch.add(requestedIdStr);
                            continue;
                        }

                        // No time descriptor counts as infinitely old, so the item is downloaded
                        // whenever the network is available.
                        long fromLastSave = Long.MAX_VALUE;
                        TimeDescriptor timeDescriptor = item.getTimeDescriptor();
                        if (timeDescriptor != null){
                            long savedTime = timeDescriptor.downloadTime;
                            fromLastSave = (System.currentTimeMillis() - savedTime) / 1000;
                        }
                        if (fromLastSave > actualityInterval && CoreUtils.isNetworkAvailable()){
                            idsToFetch.add(requestedIdStr);
                            continue;
                        }

                        ArrayList<ItemCard> itemCards = new ArrayList<ItemCard>();
                        itemCards.add(item.card);
                        itemCards = DatabaseProvider.getProvider().getItemCategoryAndPortalInfo(itemCards);
                        item.card = itemCards.get(0);
                        this.fetchedItems.add(item);
                    }

                }
            }
            return idsToFetch;
        }

        protected void deliverItems(ArrayList<String> ids){
            if (listener.get() != null) {
                // Downloads run only if some id remains and a sale location is known; the fresh
                // cached items are passed along with the ids. Otherwise the cached cards are
                // delivered at once, which can be an empty list.
                if (!ids.isEmpty() && shopCode != null) {
                    NotificationCenter.getInstance().addObserver(multipleItemsHandler, 72);
                    DownloadManager.getInstance().enqueueItemList(shopCode, ids, this.fetchedItems, this.downloadTag, ItemDataModel.this.hashCode());
                } else {
                    ArrayList<ItemCard> cardList = new ArrayList<ItemCard>();
                    if (fetchedItems != null && !fetchedItems.isEmpty()) {
                        for (Item item : fetchedItems) {
                            cardList.add(item.card);
                        }
                    }
                    CoreUtils.logDebug(TAG, "TEMP: ItemDataModel" + ItemDataModel.this.hashCode() + " MultipleItemExtractorMM. multipleItems fetched from cache (count = " + cardList.size() + ")");
                    listener.get().multipleItemFetched(cardList);
                }
            }

        }

    }

     /**
      * Single-item loads report through itemFetched, itemFetchedWithError and the bonus callbacks;
      * list loads report only through multipleItemFetched, where null signals failure.
      */
     public interface  ItemDataListener {
         void itemFetchedWithError(ErrorDescriptor error);
         void itemFetched(ItemCard itemCard, RelationGroup relationGroup, ItemDetail itemDetail, ArrayList<StockAvailability> stockAvailabilities);
         void bonusesFetched(int itemId, float bonus);
         void bonusesFetchedWithError(int itemId, ErrorDescriptor error);
         void campaignItemFetchedWithError(ErrorDescriptor error, ArrayList<ErrorDescriptor> errors);
         void campaignItemsFetched (ArrayList<Injection> injections);
         void multipleItemFetched (ArrayList<ItemCard> itemCards);
    }

    /**
     * Rx step that keeps a cached card unless it is older than actualityInterval while the network
     * is up; in that case the card is reloaded through AccessoryDataProvider for articleId, which
     * must be set first. Age comes from the card's own downloadTime, not the item's time
     * descriptor. A missing item or card counts as infinitely old, so it is reloaded when online
     * and becomes an IllegalStateException error when offline.
     */
    static class CardReloadFunction implements Function<Item, ObservableSource<ItemCard>> {
        Integer articleId;
        @Override
        public ObservableSource<ItemCard> apply(@NonNull Item item) throws Exception {
            long fromLastSave = Long.MAX_VALUE;
            if (item != null && item.card != null){
                long savedTime = item.card.downloadTime;
                fromLastSave = (System.currentTimeMillis() - savedTime) / 1000;
            }
            if (fromLastSave > ItemDataModel.actualityInterval && CoreUtils.isNetworkAvailable()) {
                return AccessoryDataProvider.getInstance().loadItemCard(articleId);
            }
            if (item == null || item.card == null) {
                return Observable.error(new IllegalStateException("Item card is not available"));
            }
            return Observable.just(item.card);
        }
    }
}
