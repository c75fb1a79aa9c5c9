/*
 * Wraps the data providers that the item page uses for modifications and basket additions,
 * returning RxJava observables for the caller to subscribe to. Loading modifications combines the
 * current sale location with the requested article numbers. Both add methods emit the added card's
 * article number. They also record a purchase analytics event whose action depends on whether the
 * card is a preorder.
 */
package com.brimeto.ui.fragments.items.currentItem.phone;

import com.brimeto.core.AnalyticsHelper;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.newCore.dataProviders.AccessoryDataProvider;
import com.brimeto.newCore.dataProviders.NormalBasketDataProvider;
import com.brimeto.newCore.dataProviders.SaleLocationDataProvider;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;

public class ModificationsDataModel {

    /**
     * Reads the sale location when this method is called, so an observable built earlier does not
     * pick up a later change of location.
     */
    public Observable<ArrayList<ItemCard>> requestModifications(ArrayList<Integer> articles) {
        String salelocationId = SaleLocationDataProvider.getInstance().getSaleLocationId();
        return AccessoryDataProvider.getInstance().loadItemCards(articles, salelocationId);
    }

    /**
     * Delegates directly to the basket provider's buildServiceAddressCheck observable.
     */
    public Observable<ArrayList<Integer>> getArticlesInAddingProcessBuffer() {
        return NormalBasketDataProvider.getInstance().buildServiceAddressCheck();
    }

    /**
     * Adds one unit with the source label Catalog, then flat-maps into the provider's basket
     * refresh. The article is emitted only after the refresh emits, and the analytics event runs
     * once per emission.
     */
    public Observable<Integer> addItemToBasket(final ItemCard itemCard) {
        return NormalBasketDataProvider.getInstance().addItem(itemCard, 1, "Catalog")
            .flatMap(NormalBasketDataProvider.getInstance().buildBasketRefreshFunction())
            .map(createItemArticleMapper(itemCard))
            .doOnNext(new Consumer<Integer>() {
                @Override
                public void accept(Integer article) throws Exception {
                    if (itemCard.isPreorder())
                        AnalyticsHelper.trackEventAndSocial("Покупка", "Предзаказ", itemCard.buildTitle());
                    else
                        AnalyticsHelper.trackEventAndSocial("Покупка", "Добавление в корзину", itemCard.buildTitle());
                }
            });
    }

    /**
     * Uses the provider's addItemToBasket with no refresh step chained, and emits the article for
     * each emission of that call.
     */
    public Observable<Integer> addItemToNewBasket(final ItemCard itemCard) {
        return NormalBasketDataProvider.getInstance().addItemToBasket(itemCard)
                .map(createItemArticleMapper(itemCard))
                .doOnNext(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer article) throws Exception {
                        if (itemCard.isPreorder()) {
                            AnalyticsHelper.trackEventAndSocial(
                                    "Покупка",
                                    "Предзаказ",
                                    itemCard.buildTitle()
                            );
                        } else {
                            AnalyticsHelper.trackEventAndSocial(
                                    "Покупка",
                                    "Добавление в корзину",
                                    itemCard.buildTitle()
                            );
                        }
                    }
                });
    }

    /**
     * The mapper ignores its input and always returns the captured card's article, so any upstream
     * value type can be turned into the article number.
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
