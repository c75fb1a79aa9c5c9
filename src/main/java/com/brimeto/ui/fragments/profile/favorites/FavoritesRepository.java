/*
 * Wraps the basket data provider for the favorites screen. It exposes the favorite id stream and
 * two ways to add a card to the basket. Both basket paths end with the card's article through
 * articleMapper and record purchase analytics in doOnNext, so tracking happens only when an add
 * succeeds.
 */
package com.brimeto.ui.fragments.profile.favorites;

import com.brimeto.core.AnalyticsHelper;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.newCore.dataProviders.NormalBasketDataProvider;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;

public class FavoritesRepository {

    public Observable<ArrayList<Integer>> getFavoriteIds() {
        // The ids come from the basket provider's buildServiceAddressCheck stream, unchanged.
        return NormalBasketDataProvider.getInstance().buildServiceAddressCheck();
    }

    public Observable<Integer> addToBasketFromFavorites(final ItemCard item) {
        // Adds quantity 1 with source "WishList", then flat-maps into the provider's basket
        // refresh function, so the article is emitted only after the refresh emits.
        return NormalBasketDataProvider.getInstance().addItem(item, 1, "WishList")
                .flatMap(NormalBasketDataProvider.getInstance().buildBasketRefreshFunction())
                .map(articleMapper(item))
                .doOnNext(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onItemAdded((Integer) o);
                    }

                    public void onItemAdded(Integer response) throws Exception {
                        if (item.isPreorder()) {
                            AnalyticsHelper.trackEventAndSocial("Покупка", "Предзаказ", item.buildTitle());
                        } else {
                            AnalyticsHelper.trackEventAndSocial("Покупка", "Добавление в корзину", item.buildTitle());
                            AnalyticsHelper.trackAddToBasket(item, "Избранное", AnalyticsHelper.TypeOffAddingBasket.ADD_ITEM_TO_BASKET);
                        }
                    }
                });
    }

    public Observable<Integer> addToBasket(final ItemCard item) {
        // Same analytics as addToBasketFromFavorites, but it uses addItemToBasket with no refresh
        // step.
        return NormalBasketDataProvider.getInstance().addItemToBasket(item)
                .map(articleMapper(item))
                .doOnNext(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onItemAdded((Integer) o);
                    }

                    public void onItemAdded(Integer response) throws Exception {
                        if (item.isPreorder()) {
                            AnalyticsHelper.trackEventAndSocial("Покупка", "Предзаказ", item.buildTitle());
                        } else {
                            AnalyticsHelper.trackEventAndSocial("Покупка", "Добавление в корзину", item.buildTitle());
                            AnalyticsHelper.trackAddToBasket(item, "Избранное", AnalyticsHelper.TypeOffAddingBasket.ADD_ITEM_TO_BASKET);
                        }
                    }
                });
    }

    /**
     * The generic type lets one mapper follow any upstream type; the response is discarded and the
     * card's article is emitted instead.
     */
    private <T> Function<T, Integer> articleMapper(final ItemCard card) {
        return new Function<T, Integer>() {
            @Override
            public Integer apply(@NonNull T resp) throws Exception {
                return card.article;
            }
        };
    }
}
