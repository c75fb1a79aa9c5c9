/*
 * Processes the promo reply for one sale location: it parses the reply into a PromoInfo, saves it,
 * refreshes two stored string lists and posts notification 11. The PromosNotificationData is
 * passed to postNotification directly rather than wrapped in a map. An empty JSON object reports
 * error code 69, while a null parse or any exception reports error code 4, both through onFailure.
 */
package com.brimeto.core.downloading.downloadOperations;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.NotificationCenter;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.data.support.PromoInfo;
import com.brimeto.core.database.DatabaseProvider;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.notificationObjects.PromosNotificationData;

import java.util.ArrayList;

public class PromosDownloadOperation extends BaseDownloadOperation {

    private static final String TAG = PromosDownloadOperation.class.getSimpleName();
    private String saleLocationId;
    /**
     * Refilled from the reply on each success and saved with the sale location id as its settings
     * key.
     */
    private ArrayList<String> itemHeroIds;

    public PromosDownloadOperation(String saleLocationId) {
        super();
        this.saleLocationId = saleLocationId;
    }

    @Override
    protected void onFailure() {
        super.onFailure();

        PromosNotificationData data = new PromosNotificationData();
        data.errorDescriptor = new ErrorDescriptor(this.errorCode);

        NotificationCenter.getInstance().postNotification(11, data);
    }

    @Override
    protected void onSuccess() {
        super.onSuccess();
        try {

            JsonObject jsonObject = responseJson.getAsJsonObject();
            // An empty object {} counts as a failure with code 69 before any parsing is done.
            if (jsonObject.size() == 0) {
                this.errorCode = 69;
                onFailure();
            } else {
                PromoInfo promoCache = new Gson().fromJson(responseJson, PromoInfo.class);
                // Banners are sorted before the info is saved to the database.
                if (promoCache != null)
                    promoCache.sortBanners();
                if (promoCache == null) {
                    this.errorCode = 4;
                    onFailure();
                } else {
                    // On phones only, the stored popular-category ids are replaced by the ids in
                    // popularCats when that list is present; otherwise the stored list is left
                    // unchanged.
                    if (!CoreUtils.isTablet()) {
                        ArrayList<String> popularCategories = UserSettingsManager.getInstance().getStringList(UserSettingsManager.SettingsKeys.LIST_ID_POPULAR_CATEGORY);
                        if (promoCache.popularCats != null) {
                            popularCategories.clear();
                            for (int i = 0; i < promoCache.popularCats.size(); i++) {
                                popularCategories.add(promoCache.popularCats.get(i).id);
                            }
                            UserSettingsManager.getInstance().putStringList(UserSettingsManager.SettingsKeys.LIST_ID_POPULAR_CATEGORY,
                                    popularCategories);
                        }
                    }
                    DatabaseProvider.getProvider().setPromoInfo(this.saleLocationId, promoCache);
                    // When the reply is not marked as updated, the posted data falls back to
                    // stored data. With both hits and flyers present only the banners are
                    // reloaded; otherwise the whole PromoInfo for this location is read back from
                    // the database.
                    if (!promoCache.updated) {
                        if (promoCache.hits != null && promoCache.flyers != null) {
                            promoCache.banners = DatabaseProvider.getProvider().getBanners(saleLocationId);
                        } else {
                            promoCache = DatabaseProvider.getProvider().getPromoInfo(this.saleLocationId);
                        }
                    }

                    PromosNotificationData data = new PromosNotificationData();
                    data.flyers = promoCache.flyers;
                    data.hits = promoCache.hits;
                    data.campaigns = promoCache.banners;
                    data.popularCategories = promoCache.popularCats;
                    data.itemHeroes = promoCache.itemHeroes;

                    // Item hero articles are saved as strings, in reply order, under the sale
                    // location id, and a reply with no heroes clears that list.
                    itemHeroIds = UserSettingsManager.getInstance().getStringList(this.saleLocationId);

                    if (promoCache.itemHeroes == null) {
                        itemHeroIds.clear();
                        UserSettingsManager.getInstance().putStringList(this.saleLocationId, itemHeroIds);
                    } else {
                        if (itemHeroIds == null) {
                            itemHeroIds = new ArrayList<>();
                        }
                        itemHeroIds.clear();
                        for (int i = 0; i < promoCache.itemHeroes.size(); i++) {
                            itemHeroIds.add(i,String.valueOf(promoCache.itemHeroes.get(i).article));
                        }
                        UserSettingsManager.getInstance().putStringList(this.saleLocationId, itemHeroIds);
                    }
                    NotificationCenter.getInstance().postNotification(11, data);
                }
            }
        } catch (Exception e) {
            this.errorCode = 4;
            onFailure();
        }
    }
}
