/*
 * Loads the promo screen's flyers, hits and banners for the current sale location, either from the
 * local database when the stored copy is fresh enough or the network is down, or by queueing a
 * server download whose result arrives later through a notification handler. PromoLoadTask decides
 * in the background whether a download is needed and reads cached data. Its onPostExecute then
 * either registers the handler and enqueues the download, or splits the banners and notifies the
 * listener. On both paths, when the refresh flag is set, the saved hero article ids are loaded
 * through ItemDataModel and come back via multipleItemFetched, which ends with onLoaded.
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
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.item.ItemDetail;
import com.brimeto.core.data.item.RelationGroup;
import com.brimeto.core.data.item.StockAvailability;
import com.brimeto.core.data.promo.BannerInfo;
import com.brimeto.core.data.promo.ItemCollection;
import com.brimeto.core.data.support.PromoInfo;
import com.brimeto.core.data.support.TimeDescriptor;
import com.brimeto.core.database.DatabaseProvider;
import com.brimeto.core.downloading.DownloadManager;
import com.brimeto.core.notificationObjects.PromosNotificationData;
import com.brimeto.core.notificationObjects.bunny.Injection;
import com.brimeto.newCore.dataProviders.PromoDataProvider;
import com.brimeto.newCore.dataProviders.SearchDataProvider;
import com.brimeto.newCore.dataTransferObjects.ItemOfTheDayDTO;
import com.brimeto.newCore.jsonMirrors.promo.CampaignJM;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

/**
 * Loads promo data (flyers, hits, banners) and the hero item cards.
 */
public class PromoDataModel implements ItemDataModel.ItemDataListener {
    private static final String TAG = PromoDataModel.class.getSimpleName();
    /**
     * Maximum age of stored promo data, compared against CoreUtils.secondsBetween, so it is in the
     * same seconds unit; read from resources once when the class loads.
     */
    private static final int actualityIntervals = AppContextHolder.context.getResources().getInteger(R.integer.intervals_of_actuality_of_promo);
    /**
     * Holds the useCache argument of the last load or reload call; the download handler reads it
     * later to decide whether hero cards are fetched after server data arrives.
     */
    private boolean refresh;
    private ItemCollection flyers;
    private ItemCollection hits;
    private ArrayList<BannerInfo> banners;
    /**
     * Static, so every instance shares and overwrites these two lists; splitBanners rebuilds them.
     */
    private static final ArrayList<BannerInfo> carouselBanners = new ArrayList<>();
    private static final ArrayList<BannerInfo> columnBanners = new ArrayList<>();
    private ArrayList<ItemCard> itemCards;
    private ArrayList<String> heroIds;
    /**
     * Starts as an empty reference so listener.get() can be checked before setListener is called;
     * every callback is skipped once the listener has been collected.
     */
    private WeakReference <PromoListener> listener = new WeakReference<>(null);
    private ItemDataModel itemDataModel = new ItemDataModel();

	private String promoKey;
    /**
     * Registered with NotificationCenter under id 11, and only when a download is enqueued.
     */
    private PromoHandler notificationHandler = new PromoHandler();

    public interface PromoListener {
        void onDataChanged(boolean downloaded);
		void onLoaded();
        void onLoadFailed(ErrorDescriptor errorDescriptor);
    }

    public PromoDataModel() {
    }

    public void setListener(PromoListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    /**
     * Cached data counts as fresh until actualityIntervals seconds have passed since it was
     * downloaded.
     */
    public void loadPromos(boolean useCache) {
        this.refresh = useCache;

        PromoLoadTask task = new PromoLoadTask(useCache);

        task.executeOnExecutor(AsyncTaskExecutor.getExecutor());
    }

    /**
     * Passes ignoreAge, so stored data is treated as expired and downloaded again, except when the
     * network is unavailable.
     */
    public void reloadPromos(boolean useCache) {
        this.refresh = useCache;

        PromoLoadTask task = new PromoLoadTask(useCache, true);
        task.executeOnExecutor(AsyncTaskExecutor.getExecutor());
    }

	public ItemCollection getFlyers() {
		return flyers;
	}

    /**
     * Section 0 returns the carousel list, 1 the column list, and any other value null; callers
     * get the shared static lists themselves.
     */
    public ArrayList<BannerInfo> getBanners2(int section) {
        ArrayList<BannerInfo> bannerList = null;
        switch (section) {
            case 0:
                bannerList = carouselBanners;
                break;
            case 1:
                bannerList = columnBanners;
                break;
        }
        return bannerList;
    }

    /**
     * Each banner lands in at most one list by its destination, and banners with other
     * destinations are dropped; with null banners the previous list contents stay.
     */
    private void splitBanners() {
        if (banners != null) {
            carouselBanners.clear();
            columnBanners.clear();
            for (int i = 0; i < banners.size(); i++) {
                if (banners.get(i).destination == BannerInfo.Destination.CAROUSEL) {
                    carouselBanners.add(banners.get(i));
                }
                if (banners.get(i).destination == BannerInfo.Destination.COLUMN_OF_BANNERS) {
                    columnBanners.add(banners.get(i));
                }
            }
        }
    }

    public ArrayList<ItemCard> getItemCards() {
        return itemCards;
    }

    /**
     * Obtains the "item of the day" for the user
     */
    public Observable<ItemOfTheDayDTO> fetchItemOfTheDay() {
        // The campaign code feeds a zip of the campaign details and its item card, which pairs one
        // emission from each source into a single ItemOfTheDayDTO.
        return PromoDataProvider.getInstance().getItemOfTheDayCampaignCode()
                .flatMap(new Function<String, ObservableSource<ItemOfTheDayDTO>>() {
                    @Override
                    public ObservableSource<ItemOfTheDayDTO> apply(@NonNull String campaignCode) throws Exception {
                        return zipCampaignWithItem(campaignCode);
                    }

                    public ObservableSource<ItemOfTheDayDTO> zipCampaignWithItem(@NonNull String campaignCode) throws Exception {
                        return Observable.zip(PromoDataProvider.getInstance().getCampaignWithoutItems(campaignCode),
                                SearchDataProvider.getInstance().getCampaignItemCard(campaignCode), new BiFunction<CampaignJM, ItemCard, ItemOfTheDayDTO>() {
                                    @Override
                                    public ItemOfTheDayDTO apply(@NonNull CampaignJM campaignJM, @NonNull ItemCard itemCard) throws Exception {
                                        return toItemOfTheDay(campaignJM, itemCard);
                                    }

                                    public ItemOfTheDayDTO toItemOfTheDay(@NonNull CampaignJM campaignJM, @NonNull ItemCard itemCard) throws Exception {
                                        ItemOfTheDayDTO itemOfTheDayDTO = new ItemOfTheDayDTO();
                                        itemOfTheDayDTO.campaignJM = campaignJM;
                                        itemOfTheDayDTO.itemCard = itemCard;
                                        return itemOfTheDayDTO;
                                    }
                                });
                    }
                });
    }

    /**
     * doInBackground runs on the shared executor and fills the model's fields; onPostExecute runs
     * on the main thread and acts on needsDownload.
     */
    private class PromoLoadTask extends AsyncTask<Void, Object, Void> {
        private boolean useCache;
        private String timestamp;
        private boolean needsDownload;
        private boolean ignoreAge = false;

        public PromoLoadTask(boolean useCache) {
            this.useCache = useCache;
        }

        public PromoLoadTask(boolean useCache, boolean ignoreAge) {
            this.useCache = useCache;
            this.ignoreAge = ignoreAge;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Without a sale location needsDownload is set, but onPostExecute skips the download
            // because promoKey is null, so the listener hears nothing.
            promoKey = SaleLocationManager.getSaleLocationId();

            if (promoKey == null) {
                needsDownload = true;
                return null;
            }

            // checking if we need to download promo
            TimeDescriptor timestampAndTime = DatabaseProvider.getProvider().getTimestampForPromoInfo(promoKey);
            // Download is the default; it is cleared only when a stored timestamp exists and the
            // data is not expired or there is no network. With an interval of 3600, data
            // downloaded 600 seconds ago gives 600 > 3600 false, so the cache is used; ignoreAge
            // forces expiry, yet offline still falls back to the cache.
            needsDownload = true;
            if (timestampAndTime != null) {
                // Kept so the download request can send the stored timestamp.
                timestamp = timestampAndTime.timestamp;
                boolean isExpired = CoreUtils.secondsBetween(new Date(), new Date(timestampAndTime.downloadTime)) > actualityIntervals || ignoreAge;
                if (!isExpired || (!CoreUtils.isNetworkAvailable())) {
                    needsDownload = false;
                }
            }

            if (!needsDownload) {
                // With useCache the whole promo info is read; otherwise only banners are loaded
                // and flyers and hits are cleared.
                if (useCache) {
                    // get the data from the database
                    PromoInfo promoInfo = DatabaseProvider.getProvider().getPromoInfo(promoKey);
                    flyers = promoInfo.flyers;
                    hits = promoInfo.hits;
                    // update category info and portal info of the items
                    if (flyers != null && flyers.items != null && flyers.items.items != null && !flyers.items.items.isEmpty()){
                        // The item list is replaced by the version the database returns with
                        // category and portal info added.
                        flyers.items.items = DatabaseProvider.getProvider().getItemCategoryAndPortalInfo(flyers.items.items);
                    }
                    if (hits != null && hits.items != null && hits.items.items != null && !hits.items.items.isEmpty()) {
                        hits.items.items = DatabaseProvider.getProvider().getItemCategoryAndPortalInfo(hits.items.items);
                    }
                    banners = promoInfo.banners;
                } else {
                    flyers = null;
                    hits = null;
                    banners = DatabaseProvider.getProvider().getBanners(promoKey);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (needsDownload) {
                // request data from the server
                if (promoKey != null) {
                    // The observer is added before the download is enqueued, so the handler is in
                    // place when the result notification is posted.
                    NotificationCenter.getInstance().addObserver(notificationHandler, 11);
                    DownloadManager.getInstance().enqueueMainScreen(promoKey, timestamp, true);
                }
            } else {
                splitBanners();
                if (listener.get() != null) {
                    if (useCache) {
                        // Hero article ids are stored in user settings under the promo key;
                        // onDataChanged(false) marks data that came from local storage.
                        heroIds = UserSettingsManager.getInstance().getStringList(promoKey);
                        listener.get().onDataChanged(false);
                        if(heroIds != null && !heroIds.isEmpty()) {
                            // The list is created or emptied here so multipleItemFetched can
                            // refill it in place.
                            if (itemCards == null) {
                                itemCards = new ArrayList<>();
                            } else {
                                itemCards.clear();
                            }
                            itemDataModel.setListener(PromoDataModel.this);
                            itemDataModel.loadMultipleItems(heroIds,ItemDataModel.RequestType.IfNeeded);
                        }
                    } else {
                        listener.get().onDataChanged(false);
                    }
                }
            }
        }
    }

    private class PromoHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (listener.get() != null) {
                // The message object is cast to PromosNotificationData; an error descriptor on it
                // means the download failed.
                PromosNotificationData promoInfo = (PromosNotificationData)msg.obj;
                DatabaseProvider provider = DatabaseProvider.getProvider();

                if (promoInfo.errorDescriptor == null) {

                    flyers = promoInfo.flyers;
                    hits = promoInfo.hits;
                    // Unlike the cache path, empty item lists are also passed to the database
                    // lookup here.
                    if(flyers != null && flyers.items != null) {
                        flyers.items.items = provider.getItemCategoryAndPortalInfo(flyers.items.items);
                    }
                    if(hits != null && hits.items != null) {
                        hits.items.items = provider.getItemCategoryAndPortalInfo(hits.items.items);
                    }
                    banners = promoInfo.campaigns;

                    // drop banners whose campaign has already finished
                    Iterator<BannerInfo> iterator = banners.iterator();
                    while (iterator.hasNext()) {
                        BannerInfo currentRow = iterator.next();
                        if (currentRow.campaignFinishTime.getTime() <= System.currentTimeMillis()) {
                            iterator.remove();
                        }
                    }

                    splitBanners();

                    // refresh holds the useCache value of the last load call, so only
                    // cache-enabled loads fetch hero cards.
                    if(refresh){
						heroIds = UserSettingsManager.getInstance().getStringList(promoKey);
						listener.get().onDataChanged(true);
						if (heroIds != null && !heroIds.isEmpty()) {
							if (itemCards == null) {
								itemCards = new ArrayList<>();
							} else {
								itemCards.clear();
							}
							CoreUtils.logDebug(TAG, "arrayListHeroes size " + heroIds.size());
							itemDataModel.setListener(PromoDataModel.this);
							itemDataModel.loadMultipleItems(heroIds, ItemDataModel.RequestType.IfNeeded);
                        }
					}else{
						listener.get().onDataChanged(true);
					}

                } else {
                    // On failure the previously loaded flyers, hits and banners stay unchanged.
                    listener.get().onLoadFailed(promoInfo.errorDescriptor);
                }
            }
        }
    }

    /***************************************************
     List of methods relates to ItemDataModel.ItemDataListener
     **************************************************/
    @Override
    public void itemFetched(ItemCard itemCard, RelationGroup relationGroup, ItemDetail itemDetail, ArrayList<StockAvailability> stockAvailabilities) {

    }

    @Override
    public void itemFetchedWithError(ErrorDescriptor errorDescriptor) {

    }

    @Override
    public void multipleItemFetched(ArrayList<ItemCard> itemCards) {
        // A null or empty result is ignored and onLoaded is not called; this.itemCards was created
        // before loadMultipleItems on both paths, so it is non-null here.
        if(itemCards != null && !itemCards.isEmpty()) {
            this.itemCards.clear();
            for(int i=0; i<itemCards.size(); i++) {
                this.itemCards.add(itemCards.get(i));
            }

            if (listener.get() != null) {
                // Only the first card is compared with the first hero id; when they differ, the
                // whole list is reversed. With hero ids "12","34" and cards returned as 34, 12,
                // the reverse yields 12, 34. The ids must parse as integers.
                if(this.itemCards.get(0).article != Integer.parseInt(heroIds.get(0))) {
                    Collections.reverse(this.itemCards);
                }
                listener.get().onLoaded();
            }
        }
    }

    @Override
    public void bonusesFetched(int articel, float bonus) {
    }

    @Override
    public void bonusesFetchedWithError(int article, ErrorDescriptor errorDescriptor) {
    }

    @Override
    public void campaignItemsFetched(ArrayList<Injection> injections) {
    }

    @Override
    public void campaignItemFetchedWithError(ErrorDescriptor errorDescriptor, ArrayList<ErrorDescriptor> errorDescriptors) {
    }
}
