/*
 * Builds article lookups against the booking API's findShort endpoint and turns the responses into
 * accessory lists and item cards. Each loader puts the same three keys (articles, sale location,
 * extras) into a map, turns it into a JSON body with toJsonBody and wraps the call with
 * processObservable. Most loaders then pass the result through finalPriceMapper. The accessory
 * card flows chain two requests: the first asks for accessory extras on the given articles,
 * collectAccessoryArticles gathers the accessory articles named there, and the second loads their
 * details before they become ItemCard lists. One shared instance is created lazily by getInstance.
 */
package com.brimeto.newCore.dataProviders;

import com.brimeto.core.CoreUtils;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.support.Item;
import com.brimeto.core.database.DatabaseProvider;
import com.brimeto.newCore.BunnyServiceProvider;
import com.brimeto.newCore.jsonMirrors.item.ItemFindShortJM;
import com.brimeto.newCore.jsonMirrors.item.ItemJM;
import com.brimeto.newCore.jsonMirrors.item.SaleableAccessoryJM;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;

/**
 * Provider to handle item requests specific for accessory features
 */
public class AccessoryDataProvider extends BaseDataProvider {

    /**
     * Holds the shared provider; it stays null until getInstance is called for the first time.
     */
    private static AccessoryDataProvider instance = null;

    /**
     * Creates the provider on the first call and returns that same object afterwards; the
     * constructor is private, so this is the only way to get one.
     */
    public static AccessoryDataProvider getInstance() {
        if (AccessoryDataProvider.instance == null)
            AccessoryDataProvider.instance = new AccessoryDataProvider();
        return AccessoryDataProvider.instance;
    }

    private AccessoryDataProvider() {
        super();
    }


    /**
     * Loads short item data for the given articles in one sale location, asking the server to
     * attach subscription, label and city stock extras to each item.
     */
    public Observable<ItemFindShortJM> loadShortItems(ArrayList<Integer> articles, String saleLocationId) {

        // extras
        ArrayList<String> extras = new ArrayList<>();
        extras.add("subscriptions");
        extras.add("labels");
        extras.add("city_stock");

        // query
        Map<String, Object> urlParams = new HashMap<>();
        urlParams.put("articles", articles);
        urlParams.put("sale_location", saleLocationId);
        urlParams.put("extras", extras);

        // body
        RequestBody body = toJsonBody(urlParams);

        // response
        return processObservable(BunnyServiceProvider.getBookingApi().findShort(body)).map(finalPriceMapper());
    }

    /**
     * Same request shape as loadShortItems, but the extras ask for product type, labels, stock
     * status and city stock instead of subscriptions.
     */
    public Observable<ItemFindShortJM> loadShortItemsWithStock(ArrayList<Integer> articles, String saleLocationId) {
        final ArrayList<String> extras = new ArrayList<>();
        extras.add("product_type");
        extras.add("labels");
        extras.add("stock_status");
        extras.add("city_stock");

        // query
        Map<String, Object> urlParams = new HashMap<>();
        urlParams.put("articles", articles);
        urlParams.put("sale_location", saleLocationId);
        urlParams.put("extras", extras);

        // body
        RequestBody body = toJsonBody(urlParams);

        // response
        return processObservable(BunnyServiceProvider.getBookingApi().findShort(body)).map(finalPriceMapper());
    }


    /**
     * Emits the accessory cards for the given article strings, at most limit of them, keeping only
     * cards with a positive price. The request chain is subscribed right here, at call time, and
     * its output is pushed into a BehaviorSubject. A caller that subscribes later still gets the
     * latest list, or the error.
     */
    public Observable<ArrayList<ItemCard>> loadAccessoryCards(final ArrayList<String> articles, final String saleLocationId, final int limit) {

        final Observable<ArrayList<ItemCard>> result;

        // Bridges the eagerly started request chain to the observable returned below; a
        // BehaviorSubject replays its last value or its error to late subscribers.
        final BehaviorSubject<ItemFindShortJM> subject = BehaviorSubject.create();

        // Article strings are parsed to integers first; the request goes out only if at least one
        // article is left.
        final ArrayList<Integer> ids = CoreUtils.parseIntList(articles);
        if (ids.size() > 0) {
            // The first request asks for the neural accessory extra (fromList true).
            loadAccessoriesByType(ids, saleLocationId, true)
                    .flatMap(new Function<ItemFindShortJM, ObservableSource<ItemFindShortJM>>() {
                        @Override
                        public ObservableSource<ItemFindShortJM> apply(@NonNull ItemFindShortJM itemFindShortJM) throws Exception {
                            // Gathers the accessory articles from whichever accessory extras the
                            // response carries, deduplicated in first-seen order.
                            ArrayList<Integer> accessoriesArticles = collectAccessoryArticles(itemFindShortJM);
                            //Если блок аксессуаров пуст, повторяем запрос с обычными аксессуарами
                            if (accessoriesArticles.isEmpty()) {
                                // Falls back to the regular saleable accessories extra for the
                                // same articles when the neural request names no accessory.
                                return loadAccessoriesByType(ids, saleLocationId, false);
                            } else {
                                return Observable.just(itemFindShortJM);
                            }
                        }
                    })
                    .flatMap(new Function<ItemFindShortJM, Observable<ItemFindShortJM>>() {
                        @Override
                        public Observable<ItemFindShortJM> apply(@NonNull ItemFindShortJM itemFindShortJM) throws Exception {
                            ArrayList<Integer> accessoriesArticles = collectAccessoryArticles(itemFindShortJM);
                            //Отображать не более limit аксессуаров
                            if (accessoriesArticles.size() > limit) {
                                // Copies the prefix into a new list rather than keeping the
                                // subList view; for example, with 12 collected articles and limit
                                // 5, only the first 5 are looked up.
                                accessoriesArticles = new ArrayList<>(accessoriesArticles.subList(0, limit));
                            }

                            CoreUtils.logDebug(AccessoryDataProvider.class.getSimpleName(), "OnError Размер блока аксессуаров после фильтрации " + accessoriesArticles.size());

                            // The second request loads full details (stock, rating, old price and
                            // so on) only for the capped accessory articles.
                            return loadAccessoryDetails(accessoriesArticles, saleLocationId);
                        }
                    })
                    .subscribe(new Observer<ItemFindShortJM>() {
                        @Override
                        public void onSubscribe(@NonNull Disposable d) {

                        }

                        @Override
                        public void onNext(@NonNull ItemFindShortJM itemFindShortJM) {
                            deliver(itemFindShortJM);
                        }

                        private void deliver(@NonNull ItemFindShortJM itemFindShortJM) {
                            // Every delivered result is labelled with the accessories list name
                            // before it reaches the subject.
                            itemFindShortJM.listName = "Аксессуары";
                            if (subject != null)
                                subject.onNext(itemFindShortJM);
                        }

                        @Override
                        public void onError(@NonNull Throwable e) {
                            if (subject != null) {
                                // Any failure in the chain reaches subscribers as the same generic
                                // error, so the original cause is not passed on.
                                subject.onError(new Throwable("Что-то пошло не так"));
                            }
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } else {
            if (subject != null) {
                // With no parseable article, the subject fails at once, so subscribers get the
                // generic error without any request being made.
                subject.onError(new Throwable("Что-то пошло не так"));
            }
        }
        // Converts each delivered response into ItemCard objects, then keeps only the cards that
        // have a price object with a price above zero.
        result = subject.map(ItemFindShortJM.toItemCardsMapper())
                .map(new Function<ArrayList<ItemCard>, ArrayList<ItemCard>>() {
                    @Override
                    public ArrayList<ItemCard> apply(ArrayList<ItemCard> itemCards) throws Exception {
                        ArrayList<ItemCard> itemCardsPositivePrice = new ArrayList<>();

                        for (ItemCard item : itemCards) {
                            if (item.price != null && item.price.price > 0) {
                                itemCardsPositivePrice.add(item);
                            }
                        }

                        return itemCardsPositivePrice;
                    }
                });

        return result;
    }

    /**
     * Like loadAccessoryCards, but it uses the top-5 accessory extras and a fixed cap of 20
     * articles. No price filter is applied. Nothing is subscribed here; the returned chain is cold
     * and is an immediate error when no article string parses.
     */
    public Observable<ArrayList<ItemCard>> loadAccessoryCardsCapped(final ArrayList<String> articles, String saleLocationId) {
        final Observable<ArrayList<ItemCard>> result;

        final ArrayList<Integer> ids = CoreUtils.parseIntList(articles);
        if (ids.size() > 0) {
            // The first request asks for the neural top-5 extra and falls back to the regular
            // top-5 extra when that names no accessory.
            result = loadTop5Accessories(ids, saleLocationId, true)
                    .flatMap(new Function<ItemFindShortJM, ObservableSource<ItemFindShortJM>>() {
                        @Override
                        public ObservableSource<ItemFindShortJM> apply(@NonNull ItemFindShortJM itemFindShortJM) throws Exception {
                            ArrayList<Integer> accessoriesArticles = collectAccessoryArticles(itemFindShortJM);
                            //Если блок аксессуаров пуст, повторяем запрос с обычными аксессуарами
                            if (accessoriesArticles.isEmpty()) {
                                return loadTop5Accessories(ids, saleLocationId, false);
                            } else {
                                return Observable.just(itemFindShortJM);
                            }
                        }
                    })
                    .flatMap(new Function<ItemFindShortJM, Observable<ItemFindShortJM>>() {
                        @Override
                        public Observable<ItemFindShortJM> apply(@NonNull ItemFindShortJM itemFindShortJM) throws Exception {
                            ArrayList<Integer> accessoriesArticles = collectAccessoryArticles(itemFindShortJM);

                            // The logged size is the count before the cap below is applied.
                            CoreUtils.logDebug(AccessoryDataProvider.class.getSimpleName(), "OnError Размер блока аксессуаров после фильтрации " + accessoriesArticles.size());

                            if (accessoriesArticles.size() > 20) {
                                // Keeps only the first 20 collected articles, copied out of the
                                // subList view; for example, 27 articles become 20.
                                accessoriesArticles = new ArrayList<>(accessoriesArticles.subList(0, 20));
                            }

                            return loadAccessoryDetails(accessoriesArticles, saleLocationId)
                                    .map(new Function<ItemFindShortJM, ItemFindShortJM>() {
                                        @Override
                                        public ItemFindShortJM apply(ItemFindShortJM itemFindShortJM) throws Exception {
                                            // The list name is set on the details response here,
                                            // before the conversion to item cards.
                                            itemFindShortJM.listName = "Аксессуары";
                                            return itemFindShortJM;
                                        }
                                    });
                        }
                    })
                    .map(ItemFindShortJM.toItemCardsMapper());
        } else {
            result = Observable.error(new Throwable("Что-то пошло не так"));
        }

        return result;
    }

    /**
     * Reads four extras from every item in this order: neural top-5, top-5, neural, regular. Each
     * accessory article is added once, so the result keeps first-seen order. For example, neural
     * lists [3, 5] on one item and [5, 7] on another give [3, 5, 7]. Missing items, extras or
     * lists are skipped, and an empty list comes back when nothing is found.
     */
    private ArrayList<Integer> collectAccessoryArticles(@NonNull ItemFindShortJM itemFindShortJM) {
        ArrayList<Integer> accessories = new ArrayList<>();
        if (itemFindShortJM.items != null)
            for (ItemJM itemJM : itemFindShortJM.items) {
                if (itemJM.extras != null) {
                    if (itemJM.extras.saleableNeuralAccessoriesTop5 != null)
                        for (SaleableAccessoryJM accessoryJM : itemJM.extras.saleableNeuralAccessoriesTop5) {
                            // Duplicate check across all items and all four lists, not just within
                            // the current one.
                            if (!accessories.contains(accessoryJM.article)) {
                                accessories.add(accessoryJM.article);
                            }
                        }
                    if (itemJM.extras.saleableAccessoriesTop5 != null)
                        for (SaleableAccessoryJM accessoryJM : itemJM.extras.saleableAccessoriesTop5) {
                            if (!accessories.contains(accessoryJM.article)) {
                                accessories.add(accessoryJM.article);
                            }
                        }
                    if (itemJM.extras.saleableNeuralAccessories != null)
                        for (SaleableAccessoryJM accessoryJM : itemJM.extras.saleableNeuralAccessories) {
                            if (!accessories.contains(accessoryJM.article)) {
                                accessories.add(accessoryJM.article);
                            }
                        }
                    if (itemJM.extras.saleableAccessories != null)
                        for (SaleableAccessoryJM accessoryJM : itemJM.extras.saleableAccessories) {
                            if (!accessories.contains(accessoryJM.article)) {
                                accessories.add(accessoryJM.article);
                            }
                        }
                }
            }
        return accessories;
    }

    /**
     * Ignores both arguments and emits a single empty card list.
     */
    public Observable<ArrayList<ItemCard>> loadNoAccessoryCards(ArrayList<String> articles, String saleLocationId) {
        return Observable.just(new ArrayList<ItemCard>());
    }


    /**
     * Loads the detail extras used for accessory cards (stock status, orderability, rating, old
     * price, city stock, product type) for the given articles.
     */
    public Observable<ItemFindShortJM> loadAccessoryDetails(ArrayList<Integer> accessoriesArticles, String saleLocationId) {

        // extras
        ArrayList<String> extras = new ArrayList<>();
        extras.add("stock_status");
        extras.add("user_can_order");
        extras.add("rating");
        extras.add("old_price");
        extras.add("city_stock");
        extras.add("product_type");

        // query
        Map<String, Object> urlParams = new HashMap<>();
        urlParams.put("articles", accessoriesArticles);
        urlParams.put("sale_location", saleLocationId);
        urlParams.put("extras", extras);

        // body
        RequestBody body = toJsonBody(urlParams);

        // response
        return processObservable(BunnyServiceProvider.getBookingApi().findShort(body)).map(finalPriceMapper());
    }

    /**
     * Loads one article in the current sale location, saves it to the local database as a side
     * effect and emits it as an ItemCard. Unlike the other loaders, the response is not passed
     * through finalPriceMapper.
     */
    public Observable<ItemCard> loadItemCard(Integer articleId) {

        // The sale location is read once, when the call is made, and the same value is used both
        // for the request and as the database key below.
        final String saleLocationId = SaleLocationDataProvider.getInstance().getSaleLocationId();

        // extras
        ArrayList<String> extras = new ArrayList<>();
        extras.add("stock_status");
        extras.add("user_can_order");
        extras.add("city_stock");
        extras.add("rating");

        // articles
        ArrayList<Integer> articles = new ArrayList<>(1);
        articles.add(articleId);

        // query
        Map<String, Object> urlParams = new HashMap<>();
        urlParams.put("articles", articles);
        urlParams.put("sale_location", saleLocationId);
        urlParams.put("extras", extras);

        // body
        RequestBody body = toJsonBody(urlParams);

        // response
        return processObservable(BunnyServiceProvider.getBookingApi().findShort(body))
                .filter(new Predicate<ItemFindShortJM>() {
                    // Drops responses with no items, so an empty reply ends the stream with no
                    // emission instead of reaching get(0) below.
                    @Override
                    public boolean test(@NonNull ItemFindShortJM itemFindShortJM) throws Exception {
                        return itemFindShortJM.items != null && itemFindShortJM.items.size() > 0;
                    }
                })
                .doOnNext(new Consumer<ItemFindShortJM>() {
                    @Override
                    public void accept(@NonNull ItemFindShortJM itemFindShortJM) throws Exception {
                        // Only the first card is stored, wrapped in a local Item whose other three
                        // constructor arguments are null.
                        ItemCard item = itemFindShortJM.toItemCards().get(0);
                        Item localItem = new Item(item, null, null, null);

                        DatabaseProvider.getProvider().setItem(localItem, saleLocationId);
                    }
                })
                .map(new Function<ItemFindShortJM, ItemCard>() {
                    @Override
                    public ItemCard apply(@NonNull ItemFindShortJM itemFindShortJM) throws Exception {

                        return (itemFindShortJM != null && itemFindShortJM.items != null && itemFindShortJM.items.size() > 0) ? itemFindShortJM.toItemCards().get(0) : null;
                    }
                });
    }


    /**
     * Asks for one accessory extra on the given articles: the neural accessories when fromList is
     * true, the regular saleable accessories otherwise, always with city stock.
     */
    public Observable<ItemFindShortJM> loadAccessoriesByType(final ArrayList<Integer> articles, String saleLocationId, boolean fromList) {
        // extras
        final ArrayList<String> extras = new ArrayList<>();
        if (fromList)
            extras.add("saleable_neural_accessories");
        else
            extras.add("saleable_accessories");

        extras.add("city_stock");

        // query
        final Map<String, Object> urlParams = new HashMap<>();
        urlParams.put("articles", articles);
        urlParams.put("sale_location", saleLocationId);
        urlParams.put("extras", extras);

        // body
        RequestBody body = toJsonBody(urlParams);

        // response
        return processObservable(BunnyServiceProvider.getBookingApi().findShort(body)).map(finalPriceMapper());
    }

    /**
     * Same as loadAccessoriesByType, but it requests the top-5 variants of the neural or regular
     * accessory extras.
     */
    public Observable<ItemFindShortJM> loadTop5Accessories(final ArrayList<Integer> articles, String saleLocationId, boolean fromList) {
        // extras
        final ArrayList<String> extras = new ArrayList<>();
        if (fromList)
            extras.add("saleable_neural_accessories_top5");
        else
            extras.add("saleable_accessories_top5");

        extras.add("city_stock");

        // query
        final Map<String, Object> urlParams = new HashMap<>();
        urlParams.put("articles", articles);
        urlParams.put("sale_location", saleLocationId);
        urlParams.put("extras", extras);

        // body
        RequestBody body = toJsonBody(urlParams);

        // response
        return processObservable(BunnyServiceProvider.getBookingApi().findShort(body)).map(finalPriceMapper());
    }

    /**
     * Loads items with promo data through loadItemsWithPromo and converts the response into item
     * cards.
     */
    public Observable<ArrayList<ItemCard>> loadItemCards(ArrayList<Integer> articles, String saleLocationId) {

        return loadItemsWithPromo(articles, saleLocationId).map(ItemFindShortJM.toItemCardsMapper()).map(new Function<ArrayList<ItemCard>, ArrayList<ItemCard>>() {
            @Override
            public ArrayList<ItemCard> apply(ArrayList<ItemCard> itemCards) throws Exception {
                return itemCards;
            }
        });
    }

    /**
     * Requests the promotion-related extras (all promo rules, benefits, old price) together with
     * stock, orderability, rating and city stock.
     */
    public Observable<ItemFindShortJM> loadItemsWithPromo(ArrayList<Integer> articles, String saleLocationId) {
        // extras
        ArrayList<String> extras = new ArrayList<>();
        extras.add("stock_status");
        extras.add("user_can_order");
        extras.add("rating");
        extras.add("old_price");
        extras.add("promo_rules_all");
        extras.add("benefits");
        extras.add("city_stock");

        // query
        Map<String, Object> urlParams = new HashMap<>();
        urlParams.put("articles", articles);
        urlParams.put("sale_location", saleLocationId);
        urlParams.put("extras", extras);

        // body
        RequestBody body = toJsonBody(urlParams);

        // response
        return processObservable(BunnyServiceProvider.getBookingApi().findShort(body)).map(finalPriceMapper());
    }


    /**
     * Returns a mapper that replaces each response with whatever its finalSaleMutatePrice returns.
     * The loaders in this class apply it to their findShort responses, with loadItemCard as the
     * one exception.
     */
    public static Function<ItemFindShortJM, ItemFindShortJM> finalPriceMapper() {
        return new Function<ItemFindShortJM, ItemFindShortJM>() {
            @Override
            public ItemFindShortJM apply(ItemFindShortJM json) throws Exception {
                return json.finalSaleMutatePrice();
            }
        };
    }
}
