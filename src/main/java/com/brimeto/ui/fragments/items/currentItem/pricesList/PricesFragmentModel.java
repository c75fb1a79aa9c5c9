/*
 * Builds the basket Observables that PricesFragment subscribes to, all taken from the
 * NormalBasketDataProvider singleton. Both add flows end by emitting the item's article and
 * logging one analytics purchase event per emission, with a preorder or add-to-basket action
 * depending on the card.
 */
package com.brimeto.ui.fragments.items.currentItem.pricesList;

import com.brimeto.core.AnalyticsHelper;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.newCore.dataProviders.NormalBasketDataProvider;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;

public class PricesFragmentModel {

    public PricesFragmentModel() {
        super();
    }

    public Observable<ArrayList<Integer>> getArticlesInAddingProcessBuffer() {
        // Passes the provider's stream through unchanged; PricesFragment reads each emission as
        // the list of articles still being added.
        return NormalBasketDataProvider.getInstance().buildServiceAddressCheck();
    }

    public Observable<Integer> addItemToBasket(final ItemCard itemCard) {
        // Adds one unit with a fixed source label, then runs the provider's basket refresh on the
        // result, so the event is logged only after both steps succeed; an error in either step
        // skips the logging and reaches the subscriber.
        Observable<Integer> addOperation = NormalBasketDataProvider.getInstance()
                .addItem(itemCard, 1, "ProductPage")
                .flatMap(NormalBasketDataProvider.getInstance().buildBasketRefreshFunction())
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
        return addOperation;
    }

    public Observable<Integer> addItemToNewBasket(final ItemCard itemCard) {
        // Calls the provider's addItemToBasket directly, with no refresh step.
        Observable<Integer> addOperation = NormalBasketDataProvider.getInstance()
                .addItemToBasket(itemCard)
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
        return addOperation;
    }

    /**
     * Generic in the input type so one mapper fits any upstream value; it ignores that value and
     * returns the card's article.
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
