/*
 * Builds the Rx streams that add an item card to the basket from the tablet list. Each stream
 * emits the card's article after the basket call emits. addItemToBasket adds one unit and then
 * chains the basket refresh, while addItemToNewBasket uses the provider's other add call with no
 * refresh. Both log a purchase analytics event for each emission, labelled preorder or basket add
 * according to the card.
 */
package com.brimeto.ui.fragments.items.itemsList.tablet;

import com.brimeto.core.AnalyticsHelper;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.newCore.dataProviders.NormalBasketDataProvider;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;

public class ItemListFragmentTabletModel {

    /**
     * Returns the provider's buildServiceAddressCheck stream unchanged, as lists of integer ids.
     */
    public Observable<ArrayList<Integer>> getArticlesInAddingProcessBuffer() {
        return NormalBasketDataProvider.getInstance().buildServiceAddressCheck();
    }

    public Observable<Integer> addItemToBasket(final ItemCard itemCard) {
        // Adds a quantity of 1 from the Catalog source. The article is emitted only after the
        // refresh stream emits, and the analytics event fires once per emitted value.
        return NormalBasketDataProvider.getInstance().addItem(itemCard, 1, "Catalog")
                .flatMap(NormalBasketDataProvider.getInstance().buildBasketRefreshFunction())
                .map(createItemArticleMapper(itemCard))
                .doOnNext(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer value) throws Exception {
                        if (itemCard.isPreorder()) {
                            AnalyticsHelper.trackEventAndSocial("Покупка", "Предзаказ", itemCard.buildTitle());
                        } else {
                            AnalyticsHelper.trackEventAndSocial("Покупка", "Добавление в корзину", itemCard.buildTitle());
                        }
                    }
                });
    }

    public Observable<Integer> addItemToNewBasket(final ItemCard itemCard) {
        return NormalBasketDataProvider.getInstance().addItemToBasket(itemCard)
                .map(createItemArticleMapper(itemCard))
                .doOnNext(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer value) throws Exception {
                        if (itemCard.isPreorder()) {
                            AnalyticsHelper.trackEventAndSocial("Покупка", "Предзаказ", itemCard.buildTitle());
                        } else {
                            AnalyticsHelper.trackEventAndSocial("Покупка", "Добавление в корзину", itemCard.buildTitle());
                        }
                    }
                });
    }

    /**
     * Ignores the upstream value and returns the captured card's article, so every stream built
     * here emits the article whatever the basket call returned.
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
