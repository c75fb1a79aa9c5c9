/*
 * Turns calls to singleton data providers into RxJava Observables for the search screen. It covers
 * four jobs: the id list for basket checks, adding a card to a basket, fetching sort options, and
 * running a text or parameter search. Both basket paths map the provider's result to the card's
 * article number and log analytics per emission. Both search paths need a sale location id.
 * Without one they emit a single SearchDTO whose error field is set, instead of a failing stream,
 * so subscribers must check that field in onNext.
 */
package com.brimeto.ui.fragments.search;

import com.brimeto.core.AnalyticsHelper;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.GoogleTagTracker;
import com.brimeto.newCore.dataProviders.NormalBasketDataProvider;
import com.brimeto.newCore.dataProviders.SaleLocationDataProvider;
import com.brimeto.newCore.dataProviders.SearchDataProvider;
import com.brimeto.newCore.dataTransferObjects.SearchDTO;
import com.brimeto.newCore.jsonMirrors.search.SearchSortingJM;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Map;

public class SearchFragmentModel {
      /**
       * Match mode handed to the search provider; toString returns the stored word, so Strict
       * yields "and" and NonStrict yields "or".
       */
      public enum SearchType
    {
        Strict("and"),
        NonStrict("or");

        private final String c;

        SearchType(String c) {
            this.c = c;
        }

        @Override
        public String toString()
        {
            return this.c;
        }
    }

    public Observable<ArrayList<Integer>> observeSearchIds()
    {
        return NormalBasketDataProvider.getInstance().buildServiceAddressCheck();
    }

    /**
     * Adds one unit with source label "SearchResults", then flatMaps into the provider's basket
     * refresh function, so the article is emitted only after the refresh emits. Preorder cards log
     * only a preorder event; other cards log an add event plus an add-to-basket event with the
     * "Поиск" context.
     */
    public Observable<Integer> addItemToBasket(final ItemCard card)
    {
        return NormalBasketDataProvider.getInstance()
                .addItem(card, 1, "SearchResults")
                .flatMap(NormalBasketDataProvider.getInstance().buildBasketRefreshFunction())
                .map(mapToArticle(card))
                .doOnNext(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (card.isPreorder()) {
                            AnalyticsHelper.trackEventAndSocial("Покупка", "Предзаказ", card.buildTitle());
                        } else {
                            AnalyticsHelper.trackEventAndSocial("Покупка", "Добавление в корзину", card.buildTitle());
                            AnalyticsHelper.trackAddToBasket(card, "Поиск", AnalyticsHelper.TypeOffAddingBasket.ADD_ITEM_TO_BASKET);
                        }
                    }
                });
    }

    /**
     * Unlike addItemToBasket there is no refresh step, so the article is emitted as soon as the
     * provider's add emits; the analytics rules are the same.
     */
    public Observable<Integer> addItemToNewBasket(final ItemCard card)
    {
        return NormalBasketDataProvider.getInstance()
                .addItemToBasket(card)
                .map(mapToArticle(card))
                .doOnNext(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (card.isPreorder()) {
                            AnalyticsHelper.trackEventAndSocial("Покупка", "Предзаказ", card.buildTitle());
                        } else {
                            AnalyticsHelper.trackEventAndSocial("Покупка", "Добавление в корзину", card.buildTitle());
                            AnalyticsHelper.trackAddToBasket(card, "Поиск", AnalyticsHelper.TypeOffAddingBasket.ADD_ITEM_TO_BASKET);
                        }

                    }
                });
    }

    /**
     * Generic over T so it fits both basket chains; it ignores the upstream value and returns the
     * card's article.
     */
    private <T> Function<T, Integer> mapToArticle(final ItemCard card)
    {
        return new Function<T, Integer>() {

            @Override
            public Integer apply(@NonNull T t) throws Exception {
                return card.article;
            }
        };
    }

    public Observable<ArrayList<SearchSortingJM>> getSortingTypes()
    {
        return SearchDataProvider.getInstance().getSearchSortings();
    }

    /**
     * Page size is fixed at 24. The click event is sent before the location check, so it is logged
     * even when no request is made.
     */
    public Observable<SearchDTO> searchItems(String text, SearchType searchType, SearchSortingJM sorting, ArrayList<String> filters, int pageNumber)
    {

        trackSearchClick(text);
        String saleLocation = SaleLocationDataProvider.getInstance().getSaleLocationId();
        if (saleLocation != null) {
            return SearchDataProvider.getInstance().searchItems(saleLocation, text, searchType, sorting, filters, pageNumber, 24);
        } else {
            SearchDTO searchDTO = new SearchDTO();
            searchDTO.error = new Exception("Что-то пошло не так");
            return Observable.just(searchDTO);
        }
    }

    /**
     * Same location rule and page size as searchItems, but it sends no click event.
     */
    public Observable<SearchDTO> searchByFilters(Map<String, Object> filters, int pageNumber) {
        String saleLocation = SaleLocationDataProvider.getInstance().getSaleLocationId();
        if (saleLocation != null) {
            return SearchDataProvider.getInstance().searchItemsByParams(saleLocation, filters, pageNumber, 24);
        } else {
            SearchDTO searchDTO = new SearchDTO();
            searchDTO.error = new Exception("Что-то пошло не так");
            return Observable.just(searchDTO);
        }
    }

    private void trackSearchClick(String search)
    {
        GoogleTagTracker multiTracker = GoogleTagTracker.getInstance();
        // Only category, action, label and the search text are filled; every other slot is null.
        multiTracker.sendOwoxEvent("Interactions", "click", "search", null, search, null, null, null, null, null, null, null, null, null);
    }

}
