/*
 * Wraps the singleton data providers that a product screen needs for accessories and the basket,
 * and returns RxJava observables for the caller to subscribe to. Accessory requests combine the
 * item's article with the current sale location. Both add-to-basket paths map whatever the
 * provider emits to the added item's article number. They log a purchase analytics event as each
 * value passes through.
 */
package com.brimeto.ui.fragments.items.currentItem.phone;

import com.brimeto.core.AnalyticsHelper;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.dataModels.ItemDataModel;
import com.brimeto.newCore.dataProviders.AccessoryDataProvider;
import com.brimeto.newCore.dataProviders.NormalBasketDataProvider;
import com.brimeto.newCore.dataProviders.SaleLocationDataProvider;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;

public class AccesouriesDataModel {

    private static final String TAG = ItemDataModel.class.getSimpleName();

    /**
     * Builds a one-element list holding the item's article as a string and passes it with the
     * current sale location id and a fixed 100 to the accessory provider.
     */
    public Observable<ArrayList<ItemCard>> requestAccessories(ItemCard item) {
        ArrayList<String> articles = new ArrayList<>(1);
        articles.add(String.valueOf(item.article));

        String saleLocationId = SaleLocationDataProvider.getInstance().getSaleLocationId();

        return AccessoryDataProvider.getInstance().loadAccessoryCards(articles, saleLocationId, 100);
    }

    /**
     * Returns the basket provider's observable of article ids; a list of ids can be handed back to
     * resetAddingProcessBuffer, which passes it to resetBasketIds.
     */
    public Observable<ArrayList<Integer>> getArticlesInAddingProcessBuffer() {
        return NormalBasketDataProvider.getInstance().buildServiceAddressCheck();
    }

    public void resetAddingProcessBuffer(ArrayList<Integer> articles) {
        NormalBasketDataProvider.getInstance().resetBasketIds(articles);
    }

    public Observable<Integer> addItemToBasket(final ItemCard itemCard) {

        // Adds one unit with source "Catalog", then flatMaps into the provider's basket refresh
        // function, so every value the refresh emits is mapped to this item's article and logged;
        // analytics therefore fires once per emitted value, with a different action label for
        // preorder items.
        return NormalBasketDataProvider.getInstance().addItem(itemCard, /*quantity*/1, /*source*/"Catalog")
                .flatMap(NormalBasketDataProvider.getInstance().buildBasketRefreshFunction())
                .map(createItemArticleMapper(itemCard))
                .doOnNext(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (itemCard.isPreorder()) {
                            AnalyticsHelper.trackEventAndSocial("Покупка", "Предзаказ", itemCard.buildTitle());
                        } else {
                            AnalyticsHelper.trackEventAndSocial("Покупка", "Добавление в корзину", itemCard.buildTitle());
                        }
                    }
                });
    }

    public Observable<Integer> addItemToNewBasket (final ItemCard itemCard) {
        // Same mapping and analytics as addItemToBasket but without the refresh step, so each
        // value from the provider's addItemToBasket is logged directly.
        return NormalBasketDataProvider.getInstance().addItemToBasket(itemCard)
                .map(createItemArticleMapper(itemCard))
                .doOnNext(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (itemCard.isPreorder()) {
                            AnalyticsHelper.trackEventAndSocial("Покупка", "Предзаказ", itemCard.buildTitle());
                        } else {
                            AnalyticsHelper.trackEventAndSocial("Покупка", "Добавление в корзину", itemCard.buildTitle());
                        }
                    }
                });
    }

    /**
     * The mapper ignores its input and always returns the captured item's article, which lets it
     * follow upstreams of any element type T.
     */
    private <T> Function<T, Integer> createItemArticleMapper(final ItemCard basketItem) {
        return new Function<T, Integer>() {
            @Override
            public Integer apply(@NonNull T t) throws Exception {
                return basketItem.article;
            }
        };
    }

}
