/*
 * Wraps NormalBasketDataProvider calls for the item detail screen and turns each basket result
 * into the added item's article number. addItemToBasket adds one unit tagged with the product page
 * source and then runs the provider's basket refresh. addItemToNewBasket uses the provider's
 * separate addItemToBasket with no refresh step. Both log a purchase analytics event for each
 * successful emission, choosing the preorder or add-to-basket action from the item.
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

public class ItemDetailFragmentModel {

    public Observable<ArrayList<Integer>> getArticlesInAddingProcessBuffer() {
        // Returns the provider's buildServiceAddressCheck stream; the fragment reads each emission
        // as the list of articles being added.
        return NormalBasketDataProvider.getInstance().buildServiceAddressCheck();
    }

    public Observable<Integer> addItemToBasket(final ItemCard itemCard) {
        // Order matters: add, then refresh, then map, so the article is emitted only after the
        // refresh emits, and an error at any step skips the analytics event.
        return NormalBasketDataProvider.getInstance().addItem(itemCard, 1, "ProductPage")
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

    public Observable<Integer> addItemToNewBasket(final ItemCard itemCard) {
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
     * Generic so one mapper fits any upstream type; it ignores the incoming value and always
     * returns the article of the captured card.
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
