/*
 * Manages the user's favorite items: fetches them from the order API, mirrors their article
 * numbers into user settings for quick local checks, and adds or removes single items. addFavorite
 * and removeFavorite each send one request, replace its response with an "ok" status, then refetch
 * the whole list through getFavorites so the stored article list and tablet badge are refreshed
 * before analytics events are sent. isFavorite and getFavoritesCount read only that stored list
 * and make no network call, so they reflect the last successful getFavorites.
 */
package com.brimeto.newCore.dataProviders;

import com.brimeto.core.AnalyticsHelper;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.GoogleTagTracker;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.database.DatabaseProvider;
import com.brimeto.newCore.BunnyServiceProvider;
import com.brimeto.newCore.jsonMirrors.StatusOnlyJM;
import com.brimeto.newCore.jsonMirrors.userChannel.FavoriteItemsShortJM;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.TabBarView;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

public class FavoritesDataProvider extends BaseDataProvider {
    private FavoritesDataProvider() {
    }

    public static FavoritesDataProvider getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    private static class InstanceHolder {
        private static final FavoritesDataProvider INSTANCE = new FavoritesDataProvider();
    }

    // ----------------------------------------------------------------------------------------------

    public Observable<ArrayList<ItemCard>> getFavorites() {
        Map<String, Object> params = new HashMap<>();

        // The server is asked for at most 40 favorites, so the stored id list holds no more than
        // the response returns.
        params.put("limit", 40);

        ArrayList<String> params2 = new ArrayList<>();
        params2.add("categories");
        params2.add("parent_categories");
        params2.add("brand_slug");
        params2.add("benefits");
        params2.add("user_can_order");
        params2.add("old_price");
        params2.add("model");
        params2.add("rating");
        params2.add("colors");
        params2.add("active_campaigns");
        params2.add("product_type");
        // short_items names the extra fields requested for each item.
        params.put("short_items", params2);

        RequestBody body = toJsonBody(params);

        return processObservable(BunnyServiceProvider.getOrderApi().getFavoriteItemsShort(body))
                .flatMap(new Function<Object, Observable<ArrayList<ItemCard>>>() {
                    @Override
                    public Observable<ArrayList<ItemCard>> apply(Object a) throws Exception {
                        return toFavoriteCards((ArrayList<FavoriteItemsShortJM>) a);
                    }

                    public Observable<ArrayList<ItemCard>> toFavoriteCards(ArrayList<FavoriteItemsShortJM> data) throws Exception {
                        ArrayList<ItemCard> cards = new ArrayList<ItemCard>();
                        ArrayList<String> favorites = new ArrayList<String>();
                        // A null response yields an empty card list and also overwrites the stored
                        // favorites with an empty list.
                        if (data != null) {
                            for (FavoriteItemsShortJM jm : data) {
                                ItemCard card = new ItemCard(jm, "Избранное");
                                cards.add(card);
                                // Ids are stored as article numbers in string form, matching the
                                // String.valueOf lookup in isFavorite.
                                favorites.add(String.valueOf(card.article));
                            }
                        }

                        // The stored list is replaced wholesale, so it always mirrors the latest
                        // fetched response.
                        saveFavorites(favorites);

                        return Observable.just(cards);
                    }
                });
    }

    public Observable<StatusOnlyJM> addFavorite(final ItemCard itemCard) {
        Map<String, Object> params = new HashMap<>();

        params.put("article", itemCard.article);

        RequestBody body = toJsonBody(params);

        return processObservable(BunnyServiceProvider.getOrderApi().addFavoriteItem(body))
                .map(new Function<Object, StatusOnlyJM>() {
                    @Override
                    public StatusOnlyJM apply(Object obj) throws Exception {
                        return toStatus((ResponseBody) obj);
                    }

                    // The response body is ignored; any successful request becomes status "ok".
                    public StatusOnlyJM toStatus(ResponseBody rb) throws Exception {
                        return new StatusOnlyJM("ok");
                    }
                })
                .flatMap(refreshFavorites())
                .doOnNext(new Consumer<StatusOnlyJM>() {
                               @Override
                               public void accept(StatusOnlyJM obj) throws Exception {
                                   handleResult(obj);
                               }

                               // Analytics run only after both the add request and the refetch
                               // succeed.
                               public void handleResult(StatusOnlyJM statusOnly) throws Exception {
                                   trackFavoriteAction(itemCard, "add");
                                   AnalyticsHelper.trackFavorite(itemCard, "addFavorites");
                               }
                           });
    }


    public Observable<StatusOnlyJM> removeFavorite(final ItemCard itemCard) {
        UserInfoDataProvider.getInstance().getBasketSessionId();
        Map<String, Object> params = new HashMap<>();

        params.put("article", itemCard.article);

        RequestBody body = toJsonBody(params);

        return processObservable(BunnyServiceProvider.getOrderApi().removeFavoriteItem(body))
                .map(new Function<Object, StatusOnlyJM>() {
                    @Override
                    public StatusOnlyJM apply(Object obj) throws Exception {
                        return toStatus((ResponseBody) obj);
                    }

                    public StatusOnlyJM toStatus(ResponseBody rb) throws Exception {
                        return new StatusOnlyJM("ok");
                    }
                })
                .flatMap(refreshFavorites())
                .doOnNext(new Consumer<StatusOnlyJM>() {
                               @Override
                               public void accept(StatusOnlyJM statusOnlyJM) throws Exception {
                                   handleResult(statusOnlyJM);
                               }

                               public void handleResult(@NonNull StatusOnlyJM statusOnlyJM) throws Exception {
                                   // Events for removal mirror those for adding, differing only in
                                   // the action names.
                                   trackFavoriteAction(itemCard, "remove");
                                   AnalyticsHelper.trackFavorite(itemCard, "removeFavorites");
                               }
                           }
                );
    }

    /**
     * Returns a function that runs getFavorites for its side effect of saving ids and the badge,
     * then maps the fetched list back to the incoming status so the caller's value passes through
     * unchanged.
     */
    private Function<StatusOnlyJM, ObservableSource<StatusOnlyJM>> refreshFavorites() {
        return new Function<StatusOnlyJM, ObservableSource<StatusOnlyJM>>() {
            @Override
            public ObservableSource<StatusOnlyJM> apply(StatusOnlyJM data) throws Exception {
                return passThrough(data);
            }

            public ObservableSource<StatusOnlyJM> passThrough(final StatusOnlyJM status) throws Exception {
                return getFavorites()
                        .map(new Function<ArrayList<ItemCard>, StatusOnlyJM>() {
                            @Override
                            public StatusOnlyJM apply(ArrayList<ItemCard> dummy) throws Exception {
                                return keepStatus(dummy);
                            }

                            public StatusOnlyJM keepStatus(@NonNull ArrayList<ItemCard> dummy) throws Exception {
                                return status;
                            }
                        });
            }
        };
    }

    /**
     * Purely local check: article 123 is found only if "123" is in the stored list.
     */
    public boolean isFavorite(int article) {
        ArrayList<String> favoritesList = loadFavoriteIds();
        int index = favoritesList.indexOf(String.valueOf(article));

        return (index != -1);
    }

    public int getFavoritesCount() {
        return loadFavoriteIds().size();
    }

    // ----------------------------------------------------------------------------------------------

    private ArrayList<String> loadFavoriteIds() {
        return UserSettingsManager.getInstance().getStringList(UserSettingsManager.SettingsKeys.FAVORITES_LIST);
    }

    /**
     * The badge is updated only on tablets, to the number of saved ids.
     */
    private void saveFavorites(ArrayList<String> favoritesList) {
        UserSettingsManager.getInstance().putStringList(UserSettingsManager.SettingsKeys.FAVORITES_LIST, favoritesList);

        if (CoreUtils.isTablet()) {
            NavigationActivity.getInstance().setTabBadge(TabBarView.TabName.FAVORITES, favoritesList.size());
        }
    }

    /**
     * Sends a wishlist conversion event enriched with the item's category and portal info.
     */
    private void trackFavoriteAction(ItemCard card, String actionType) {
        // The card is replaced by the database-enriched copy, from which the category and portal
        // fields below are read.
        card = DatabaseProvider.getProvider().getItemCategoryAndPortalInfo(card);

        GoogleTagTracker.getInstance().sendOwoxEvent("Conversions", actionType, "wishlist",
                null,
                null,
                null,
                null,
                GoogleTagTracker.getPortalName(card),
                GoogleTagTracker.getCategoryName(card),
                GoogleTagTracker.getCategoryId(card),
                GoogleTagTracker.getProductName(card),
                GoogleTagTracker.getArticleId(card),
                GoogleTagTracker.getPrice(card),
                null);
    }
}
