/*
 * Wraps the basket data provider singleton for the item description screen. Its add methods turn
 * basket operations into streams of the item's article number and send a purchase analytics event
 * for each value emitted. The buffer stream is returned as the provider builds it, for the
 * fragment to observe.
 */
package com.brimeto.ui.fragments.items.currentItem.itemDetails;

import com.brimeto.core.AnalyticsHelper;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.newCore.dataProviders.NormalBasketDataProvider;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;

public class ItemDescriptionFragmentModel {

    public Observable<ArrayList<Integer>> getArticlesInAddingProcessBuffer() {
        return NormalBasketDataProvider.getInstance().buildServiceAddressCheck();
    }

    /**
     * Adds one unit tagged "ProductPage", then flatMaps through the provider's refresh function,
     * so an article is emitted only for each value the refresh stream emits.
     */
    public Observable<Integer> addItemToBasket(final ItemCard itemCard) {
        return NormalBasketDataProvider.getInstance().addItem(itemCard, 1, "ProductPage")
                .flatMap(NormalBasketDataProvider.getInstance().buildBasketRefreshFunction())
                .map(createItemArticleMapper(itemCard))
                .doOnNext(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer itemArticle) throws Exception {
                        // The event label depends on whether the card is a preorder; the event
                        // title is built from the card in both cases.
                        if (itemCard.isPreorder()) {
                            AnalyticsHelper.trackEventAndSocial("Покупка", "Предзаказ", itemCard.buildTitle());
                        } else {
                            AnalyticsHelper.trackEventAndSocial("Покупка", "Добавление в корзину", itemCard.buildTitle());
                        }
                    }
                });

    }

    /**
     * Unlike addItemToBasket, this chain has no refresh step and passes no quantity or source; the
     * provider call's emissions are mapped straight to the article.
     */
    public Observable<Integer> addItemToNewBasket(final ItemCard itemCard) {
        return NormalBasketDataProvider.getInstance().addItemToBasket(itemCard)
                .map(createItemArticleMapper(itemCard))
                .doOnNext(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer itemArticle) throws Exception {
                        if (itemCard.isPreorder()) {
                            AnalyticsHelper.trackEventAndSocial("Покупка", "Предзаказ", itemCard.buildTitle());
                        } else {
                            AnalyticsHelper.trackEventAndSocial("Покупка", "Добавление в корзину", itemCard.buildTitle());
                        }
                    }
                });
    }

    /**
     * The upstream value is ignored: whatever type T the chain carries, each emission becomes the
     * card's article, read when the value passes through rather than when the mapper is created.
     */
    private <T> Function<T, Integer> createItemArticleMapper(final ItemCard basketItem) {
        return new Function<T, Integer>() {
            @Override
            public Integer apply(@NonNull T o) throws Exception {
                return basketItem.article;
            }
        };
    }
}
