/*
 * Wraps basket provider calls into observables for CompareFragment. Each emits the added item's
 * article number and logs a purchase analytics event per emission, labelled as a preorder or a
 * basket add depending on the item. Nothing runs until the caller subscribes.
 */
package com.brimeto.ui.fragments.comparing;

import com.brimeto.core.AnalyticsHelper;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.newCore.dataProviders.NormalBasketDataProvider;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;

public class CompareFragmentModel {

	public Observable<ArrayList<Integer>> getArticlesInAddingProcessBuffer() {
		return NormalBasketDataProvider.getInstance().buildServiceAddressCheck();
	}

	/**
	 * Adds one unit under the comparison list name, then flatMaps into the provider's basket
	 * refresh, so the article is emitted only after the refresh emits.
	 */
	public Observable<Integer> addItemToBasket(final ItemCard itemCard) {
		return NormalBasketDataProvider.getInstance().addItem(itemCard, 1, "ComparisonList")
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

	/**
	 * Uses the provider's separate addItemToBasket call with no refresh step, for the fresh-basket
	 * case.
	 */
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
	 * Ignores the upstream value and returns the captured item's article, so both chains emit the
	 * same number whatever the provider emits.
	 */
	private <T> Function<T, Integer> createItemArticleMapper(final ItemCard basketItem) {
		return new Function<T, Integer>() {
			@Override
			public Integer apply(@io.reactivex.annotations.NonNull T t) throws Exception {
				return basketItem.article;
			}
		};
	}
}
