/*
 * Wraps basket operations of the shared NormalBasketDataProvider as Observables for the phone item
 * list. Each successful add is reduced to the added item's article number. Both add paths end with
 * the same mapper, which replaces whatever the upstream emits with item.article. They also share a
 * side effect that logs an analytics event, using the preorder label when item.isPreorder() is
 * true and the add-to-basket label otherwise.
 */
package com.brimeto.ui.fragments.items.itemsList.phone;

import com.brimeto.core.AnalyticsHelper;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.newCore.dataProviders.NormalBasketDataProvider;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;

public class ItemListFragmentPhoneModel {

    /**
     * Returns the provider's buildServiceAddressCheck observable unchanged, with no mapping or
     * tracking added.
     */
    public Observable<ArrayList<Integer>> getArticlesInAddingProcessBuffer() {
        return NormalBasketDataProvider.getInstance().buildServiceAddressCheck();
    }

    public Observable<Integer> addItemToBasket(final ItemCard item) {
        // Passes 1 and "Catalog" to the provider's addItem and chains its result into the basket
        // refresh function, so the article is emitted only after the refresh emits. An error at
        // either step skips both the mapper and the analytics call.
        return NormalBasketDataProvider.getInstance().addItem(item, 1, "Catalog")
                .flatMap(NormalBasketDataProvider.getInstance().buildBasketRefreshFunction())
                .map(createItemArticleMapper(item))
                .doOnNext(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (item.isPreorder()) {
                            AnalyticsHelper.trackEventAndSocial("Покупка", "Предзаказ", item.buildTitle());
                        } else {
                            AnalyticsHelper.trackEventAndSocial("Покупка", "Добавление в корзину", item.buildTitle());
                        }
                    }
                });
    }

    /**
     * No refresh step is chained here, so each value from the provider's addItemToBasket maps
     * straight to the article.
     */
    public Observable<Integer> addItemToNewBasket(final ItemCard item) {
        return NormalBasketDataProvider.getInstance().addItemToBasket(item)
                .map(createItemArticleMapper(item))
                .doOnNext(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (item.isPreorder()) {
                            AnalyticsHelper.trackEventAndSocial("Покупка", "Предзаказ", item.buildTitle());
                        } else {
                            AnalyticsHelper.trackEventAndSocial("Покупка", "Добавление в корзину", item.buildTitle());
                        }
                    }
                });
    }

    /**
     * Generic over the upstream type so one helper fits both chains; apply ignores its input and
     * returns basketItem.article as read at call time.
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
