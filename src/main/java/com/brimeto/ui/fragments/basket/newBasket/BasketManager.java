/*
 * Coordinates the basket screen's data. It fetches the basket through NormalBasketDataProvider and
 * enriches the returned BasketDTO in place with soft-split info, split previews and available
 * services, warranties and gifts. It also turns basket, service and favorites edits into RxJava
 * Singles. loadBasket is the main path: fetch, run the soft-split check, store the basket in
 * currentBasket and push it to basketSubject, then attach availability. The split path depends on
 * shared state: loadSplitPreview fills the basket's preview list, sortSplitPreviews reads it back
 * through currentBasket and hands an ordered id list to the BasketReviewSplitter singleton, and
 * prepareForCheckout uses that singleton to decide whether to soft-split.
 */
package com.brimeto.ui.fragments.basket.newBasket;

import com.brimeto.core.AnalyticsHelper;
import com.brimeto.core.AppsFlyerTracker;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.GoogleTagTracker;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.newCore.dataProviders.AccessoryDataProvider;
import com.brimeto.newCore.dataProviders.FavoritesDataProvider;
import com.brimeto.newCore.dataProviders.NormalBasketDataProvider;
import com.brimeto.newCore.dataProviders.PromoDataProvider;
import com.brimeto.newCore.dataProviders.SaleLocationDataProvider;
import com.brimeto.newCore.dataProviders.UserInfoDataProvider;
import com.brimeto.newCore.dataTransferObjects.BasketDTO;
import com.brimeto.newCore.dataTransferObjects.BasketItemDTO;
import com.brimeto.newCore.dataTransferObjects.BasketLineDTO;
import com.brimeto.newCore.dataTransferObjects.BasketServiceDTO;
import com.brimeto.newCore.dataTransferObjects.BasketWarrantyDTO;
import com.brimeto.newCore.exceptions.MultiChannelException;
import com.brimeto.newCore.exceptions.UnauthorizedUserException;
import com.brimeto.newCore.jsonMirrors.StatusOnlyJM;
import com.brimeto.newCore.jsonMirrors.basket3.CanBeSoftSplitJM;
import com.brimeto.newCore.jsonMirrors.basket3.GetBasketJM;
import com.brimeto.newCore.jsonMirrors.basket3.SetCountJM;
import com.brimeto.newCore.jsonMirrors.basket3.SoftSplitJM;
import com.brimeto.newCore.jsonMirrors.basket3.SplitePreviewBasketJM;
import com.brimeto.newCore.jsonMirrors.promo.service.FindByArticleJM;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Function3;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BasketManager {

    /**
     * Log tag prefix; prepareForCheckout appends a payment-type suffix to it.
     */
    private static final String TAG = BasketManager.class.getSimpleName();
    /**
     * Set in loadBasket to the same object that buildBasketWithAvailability later fills, and again
     * in that function when the basket has no articles; sortSplitPreviews reads its preview list,
     * and the field stays null until a basket has loaded.
     */
    private BasketDTO currentBasket;

    /**
     * Delegates straight to the data provider's service address check stream, which emits lists of
     * integer ids.
     */
    public Observable<ArrayList<Integer>> observeBasketIds() {
        return NormalBasketDataProvider.getInstance().buildServiceAddressCheck();
    }

    /**
     * Each stage mutates and passes on the same BasketDTO, so basketSubject subscribers hold the
     * object that later gains availability data, without a second emission. singleOrError turns an
     * empty stream into NoSuchElementException and more than one emission into
     * IllegalArgumentException.
     */
    public Single<BasketDTO> loadBasket() {

        return NormalBasketDataProvider.getInstance().fetchBasket()
                .flatMap(withSoftSplitInfo())
                .flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
            @Override
            public ObservableSource<BasketDTO> apply(BasketDTO basketDTO) throws Exception {
                return Observable.just(basketDTO);
            }
        })
                .doOnNext(new Consumer<BasketDTO>() {
            @Override
            public void accept(BasketDTO basketDTO) throws Exception {
                currentBasket = basketDTO;
                getBasketSubject().onNext(basketDTO);
            }
        })
                .flatMap(buildBasketWithAvailability())
                .singleOrError();
    }

    /**
     * Only baskets with more than one item trigger the canBeSoftSplit request. With 0 or 1 items
     * the basket passes through and canBeSoftSplitJM keeps whatever value it already had. The
     * result is written onto the same DTO, so anyone holding that basket sees it.
     */
    public Function<BasketDTO, ObservableSource<BasketDTO>> withSoftSplitInfo() {
        return new Function<BasketDTO, ObservableSource<BasketDTO>>() {
            @Override
            public ObservableSource<BasketDTO> apply(final BasketDTO basketDTO) throws Exception {
                if (basketDTO.getItemsCount() > 1) {
                    return NormalBasketDataProvider.getInstance().canBeSoftSplit(basketDTO.basket3Id).flatMap(new Function<CanBeSoftSplitJM, ObservableSource<BasketDTO>>() {
                        @Override
                        public ObservableSource<BasketDTO> apply(CanBeSoftSplitJM canBeSoftSplitJM) throws Exception {
                            basketDTO.canBeSoftSplitJM = canBeSoftSplitJM;
                            return Observable.just(basketDTO);
                        }
                    });
                } else {
                    return Observable.just(basketDTO);
                }

            }
        };
    }

    /**
     * Requests previews of how the basket would be split. It rebuilds the basket's split item
     * lists from them and stores the raw preview list on the basket, where sortSplitPreviews later
     * reads it through currentBasket. The basket is mutated and re-emitted, not copied.
     */
    public Observable<BasketDTO> loadSplitPreview(final BasketDTO basket) {

        String basketId = basket.basket3Id;

        return NormalBasketDataProvider.getInstance().getSplitPreviews(basketId).flatMap(new Function<ArrayList<SplitePreviewBasketJM>, ObservableSource<BasketDTO>>() {
            @Override
            public ObservableSource<BasketDTO> apply(ArrayList<SplitePreviewBasketJM> splitePreviewBasketJM) throws Exception {

                return distribute(splitePreviewBasketJM);
            }

            public ObservableSource<BasketDTO> distribute(ArrayList<SplitePreviewBasketJM> splitePreviewBasketJM) throws Exception {

                if (basket == null) {
                    return Observable.just(basket);
                } else {

                    distributeSplitItems(splitePreviewBasketJM, basket);
                    basket.splitePreviewBasketJM = splitePreviewBasketJM;
                    return Observable.just(basket);
                }

            }
        });

    }

    public BasketDTO getCurrentBasket() {
        return currentBasket;
    }

    /**
     * The lists and digital totals are cleared first so repeated calls do not accumulate. Each
     * preview line is matched to a basket item by article, and lines with no match are skipped; a
     * non-numeric article makes parseInt throw and fails the stream. A digital match adds its
     * price and oldPrice to the digital totals. A non-digital match overwrites the split totals
     * with its preview's totals. Example: P1 (total 900) and P2 (total 400) each hold a
     * non-digital item, so the split total ends as 400. The split totals are not reset here.
     */
    private void distributeSplitItems(ArrayList<SplitePreviewBasketJM> splitePreviewBasketJM, BasketDTO basketDTO) {
        basketDTO.itemsForSplitedElements.clear();
        basketDTO.digitalItemsForSplitedElements.clear();
        basketDTO.totalItemsInDigitBasket = 0;
        basketDTO.totalItemsDiscountDigitalBasket = 0;

        for (int i = 0; i < splitePreviewBasketJM.size(); i++) {
            SplitePreviewBasketJM previewBasketJM = splitePreviewBasketJM.get(i);

            for (GetBasketJM.BasketItemLine basketItemLine : previewBasketJM.currentBasket.basketItemLines) {
                String article = basketItemLine.article;
                BasketItemDTO itemDTO = basketDTO.findBasketItemByArticle(Integer.parseInt(article));
                if (itemDTO != null) {
                    if (itemDTO.isDigital()) {
                        basketDTO.digitalItemsForSplitedElements.add(itemDTO);
                        basketDTO.totalItemsInDigitBasket += itemDTO.price;
                        basketDTO.totalItemsDiscountDigitalBasket += itemDTO.oldPrice;
                    } else {
                        basketDTO.itemsForSplitedElements.add(itemDTO);
                        basketDTO.totalItemsInSplitBasket = previewBasketJM.currentBasket.total;
                        basketDTO.totalItemsDiscountInSplitBasket = previewBasketJM.currentBasket.totalDiscount;
                    }
                }
            }
        }
    }

    /**
     * Reads the sale location id when this method is called, not when the result is subscribed, so
     * a location change in between is not picked up.
     */
    public Observable<ArrayList<ItemCard>> loadItemCards(ArrayList<String> articles) {
        String saleLocationId = SaleLocationDataProvider.getInstance().getSaleLocationId();

        return AccessoryDataProvider.getInstance().loadAccessoryCardsCapped(articles, saleLocationId);
    }

    /**
     * Favorites serve as the suggested items; singleOrError fails if the favorites stream emits no
     * list or several lists.
     */
    public Single<ArrayList<ItemCard>> loadSuggestedItems() {
        return FavoritesDataProvider.getInstance().getFavorites().singleOrError();
    }

    /**
     * Public and created lazily by getBasketSubject, so code that reads the field directly, as
     * clearSoftSplitInfo does, can see null before the first load.
     */
    public BehaviorSubject<BasketDTO> basketSubject;

    /**
     * A subject that has errored or completed cannot emit again, so a fresh one replaces it, and
     * subscribers of the old subject are not carried over. As a BehaviorSubject it hands new
     * subscribers the last basket at once.
     */
    public BehaviorSubject<BasketDTO> getBasketSubject() {
        if (basketSubject == null || basketSubject.hasThrowable() || basketSubject.hasComplete()) {
            basketSubject = BehaviorSubject.create();
        }
        return basketSubject;
    }

    /**
     * Mutates the cached basket in place without emitting, so current subscribers are not
     * notified. A later withSoftSplitInfo pass on a basket with more than one item sets the field
     * again.
     */
    public void clearSoftSplitInfo() {
        if (basketSubject != null && basketSubject.getValue() != null && basketSubject.getValue().canBeSoftSplitJM != null) {
            basketSubject.getValue().canBeSoftSplitJM = null;
        }
    }

    /**
     * Builds cards from the basket last pushed to the subject and skips items for which no card is
     * created. Returns an empty list when nothing has been pushed; the getBasketSubject call may
     * also replace a terminated subject.
     */
    public ArrayList<ItemCard> getBasketItemCards() {
        ArrayList<ItemCard> result = new ArrayList<>();

        BehaviorSubject<BasketDTO> basketSubject = getBasketSubject();
        if (basketSubject.getValue() != null) {
            for (final BasketItemDTO item : basketSubject.getValue().items) {
                ItemCard card = ItemCard.createFromBasketLineDTO(item);
                if (card != null) {
                    result.add(card);
                }
            }
        }

        return result;
    }

    /**
     * Converts the line to an ItemCard and reuses addToBasket, so the same multi-channel check
     * applies.
     */
    public <T extends BasketLineDTO> Single<Integer> addLineToBasket(T item) {
        final ItemCard card = ItemCard.createFromBasketLineDTO(item);

        return addToBasket(card);
    }

    /**
     * Calls addItem with count 1 and source "Cart", then reloads the basket through the provider's
     * refresh function. A refreshed basket that needs the multi-channel view fails the Single with
     * MultiChannelException. Otherwise the card's article is emitted, not the basket.
     */
    public Single<Integer> addToBasket(final ItemCard card) {

        return NormalBasketDataProvider.getInstance().addItem(card, 1, "Cart").flatMap(NormalBasketDataProvider.getInstance().buildBasketRefreshFunction())
                .flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                    @Override
                    public ObservableSource<BasketDTO> apply(@NonNull BasketDTO basketDTO) throws Exception {
                        if (basketDTO.needShowMultiChannelBasket) {
                            throw new MultiChannelException();
                        }
                        return Observable.just(basketDTO);
                    }
                })
                .map(extractArticle(card))
                .singleOrError();
    }

    /**
     * Emits the card's article once the provider's addItemToBasket call produces a value; the
     * response itself is discarded.
     */
    public Single<Integer> removeFromBasket(final ItemCard card) {

        return NormalBasketDataProvider.getInstance().addItemToBasket(card).map(extractArticle((card))).singleOrError();
    }

    /**
     * Calls the provider's removeItem with count 1 and source "Cart", then emits the card's
     * article.
     */
    public <T extends BasketLineDTO> Single<Integer> addOneItemLine(T item) {
        final ItemCard card = ItemCard.createFromBasketLineDTO(item);

        return NormalBasketDataProvider.getInstance().removeItem(card, 1, "Cart")
                .map(extractArticle(card))
                .singleOrError();
    }

    /**
     * Same as addOneItemLine but passes the line's own count, so a line with count 3 sends 3.
     */
    public <T extends BasketLineDTO> Single<Integer> addLineWithCount(T item) {
        final ItemCard card = ItemCard.createFromBasketLineDTO(item);

        return NormalBasketDataProvider.getInstance().removeItem(card, item.count, "Cart")
                .map(extractArticle(card))
                .singleOrError();
    }

    /**
     * Calls setItemCount with count 1 for the service attached to the item named by refersToItem.
     * The SetCountJM reply is ignored and the service's article is emitted.
     */
    public Single<Integer> addService(final BasketServiceDTO serviceDTO) {
        final int article = serviceDTO.article;
        int targetArticle = serviceDTO.refersToItem;

        return NormalBasketDataProvider.getInstance().setItemCount(targetArticle, article, 1).map(new Function<SetCountJM, Integer>() {
                    @Override
                    public Integer apply(SetCountJM setCountJM) throws Exception {
                        return article;
                    }
                }
        ).singleOrError();
    }

    /**
     * Calls changeItemQuantity with a fixed count of 1 for the service attached to refersToItem,
     * and emits the service's article.
     */
    public Single<Integer> removeService(BasketServiceDTO serviceDTO) {
        final int article = serviceDTO.article;
        int targetArticle = serviceDTO.refersToItem;

        return NormalBasketDataProvider.getInstance().changeItemQuantity(targetArticle, article, 1).map(new Function<SetCountJM, Integer>() {
                    @Override
                    public Integer apply(SetCountJM setCountJM) throws Exception {
                        return article;
                    }
                }
        ).singleOrError();
    }

    /**
     * Like removeService, but sends the service's own count, so the caller sets serviceDTO.count
     * before calling.
     */
    public Single<Integer> setServiceCount(final BasketServiceDTO serviceDTO) {
        final int article = serviceDTO.article;
        int targetArticle = serviceDTO.refersToItem;

        return NormalBasketDataProvider.getInstance().changeItemQuantity(targetArticle, article, serviceDTO.count).map(new Function<SetCountJM, Integer>() {
            @Override
            public Integer apply(@NonNull SetCountJM setCountJM) throws Exception {
                return article;
            }
        }).singleOrError();
    }

    /**
     * Uses the same fetch and soft-split step as loadBasket but does not touch currentBasket, the
     * subject or availability, and ends in checkout preparation instead. It stays an Observable,
     * so no single-emission check applies.
     */
    public Observable<BasketDTO> observeBasket() {
        return NormalBasketDataProvider.getInstance().fetchBasket()
                .flatMap(withSoftSplitInfo())
                .flatMap(prepareForCheckout());
    }

    /**
     * Only marks the provider's cached basket as not cached; nothing is fetched here.
     */
    public void resetBasket() {
        NormalBasketDataProvider.getInstance().setBasketCached(false);
    }

    /**
     * Checks run in this order. An empty basket fails with MultiChannelException. A digital basket
     * whose user id is null or "" fails with UnauthorizedUserException. Only then is splitting
     * considered: for a splittable basket the previews are ordered, the splitter is prepared, and
     * the first review may be soft-split on the server. Every other path, including a splittable
     * basket that does not meet the split condition, resets the splitter and emits the basket
     * unchanged.
     */
    private Function<BasketDTO, ObservableSource<BasketDTO>> prepareForCheckout() {
        return new Function<BasketDTO, ObservableSource<BasketDTO>>() {
            @Override
            public ObservableSource<BasketDTO> apply(BasketDTO basketDTO) throws Exception {
                return prepare(basketDTO);
            }

            public ObservableSource<BasketDTO> prepare(final BasketDTO basketDTO) throws Exception {

                if (basketDTO.items.isEmpty()) {
                    throw new MultiChannelException();
                }

                if (basketDTO.isDigitalBasket()) {
                    String userId = UserInfoDataProvider.getInstance().getUserId();
                    if (userId == null || userId.isEmpty()) {
                        throw new UnauthorizedUserException(null);
                    }
                }
                if (basketDTO.isBasketCanBeSplitted()) {

                    // Reads previews from currentBasket rather than from basketDTO, so split
                    // previews must already be loaded onto the current basket; a null current
                    // basket or preview list throws NullPointerException.
                    sortSplitPreviews();

                    CoreUtils.logDebug(TAG + "PAYMENT_TYPE_TAG", "Сплит id is " + BasketReviewSplitter.getInstance().getBasketId() + " Размер превьюшек " + BasketReviewSplitter.getInstance().getReviews().size());


                    BasketReviewSplitter.getInstance().prepare();

                    // The first review is the highest-total digital preview if there is one,
                    // otherwise the first non-digital one, in the order built by
                    // sortSplitPreviews. The split request runs only while the splitter holds no
                    // basket id.
                    if (BasketReviewSplitter.getInstance().getReviews() != null && BasketReviewSplitter.getInstance().getReviews().size() > 1 && BasketReviewSplitter.getInstance().getBasketId() == null) {
                        return NormalBasketDataProvider.getInstance().softSplit(BasketReviewSplitter.getInstance().getReviews().get(0), basketDTO.basket3Id).flatMap(new Function<SoftSplitJM, ObservableSource<BasketDTO>>() {

                            @Override
                            public ObservableSource<BasketDTO> apply(SoftSplitJM softSplitJM) throws Exception {
                                return applySoftSplit(softSplitJM);
                            }

                            public ObservableSource<BasketDTO> applySoftSplit(SoftSplitJM softSplitJM) throws Exception {

                                // An empty newBasket3id records nothing, and the original basket
                                // is emitted either way. On success the new basket id and the
                                // original basket id are stored on the splitter, and the provider
                                // is told no refresh is needed.
                                if (softSplitJM != null && !softSplitJM.newBasket3id.isEmpty()) {
                                    CoreUtils.logDebug(TAG + "PAYMENT_TYPE_TAG", " softSplitJM.newBasket3id " + softSplitJM.newBasket3id);
                                    BasketReviewSplitter.getInstance().setBasketId(softSplitJM.newBasket3id);
                                    BasketReviewSplitter.getInstance().setSplitId(basketDTO.basket3Id);
                                    NormalBasketDataProvider.getInstance().setBasketNeedsRefresh(false);
                                }
                                return Observable.just(basketDTO);
                            }
                        });
                    }
                }

                BasketReviewSplitter.getInstance().reset();
                return Observable.just(basketDTO);
            }
        };
    }

    /**
     * Removes the item from favorites, then reloads and emits the whole favorites list; the
     * StatusOnlyJM value is not checked.
     */
    public <T extends BasketLineDTO> Single<ArrayList<ItemCard>> removeLineAndReload(T item) {
        ItemCard card = ItemCard.createFromBasketLineDTO(item);
        return FavoritesDataProvider.getInstance().removeFavorite(card)
                .flatMapSingle(new Function<StatusOnlyJM, Single<ArrayList<ItemCard>>>() {
                    @Override
                    public Single<ArrayList<ItemCard>> apply(StatusOnlyJM statusOnlyJM) throws Exception {
                        return loadSuggestedItems();
                    }
                })
                .singleOrError();
    }

    /**
     * Adds the item to favorites, then emits the reloaded favorites list, in the same way as
     * removeLineAndReload.
     */
    public <T extends BasketLineDTO> Single<ArrayList<ItemCard>> addLineAndReload(T item) {
        ItemCard card = ItemCard.createFromBasketLineDTO(item);
        return FavoritesDataProvider.getInstance().addFavorite(card)
                .flatMapSingle(new Function<StatusOnlyJM, Single<ArrayList<ItemCard>>>() {
                    @Override
                    public Single<ArrayList<ItemCard>> apply(StatusOnlyJM statusOnlyJM) throws Exception {
                        return loadSuggestedItems();
                    }
                })
                .singleOrError();
    }

    /**
     * Calls deleteBasketItem with the given id, then runs the full loadBasket chain, so
     * currentBasket and the subject are updated. A reloaded basket that needs the multi-channel
     * view fails with MultiChannelException. A splittable basket is emitted only after its split
     * previews are attached.
     */
    public Single<BasketDTO> loadBasketById(final String basketId) {
        return NormalBasketDataProvider.getInstance().deleteBasketItem(basketId).flatMapSingle(new Function<StatusOnlyJM, Single<BasketDTO>>() {
            @Override
            public Single<BasketDTO> apply(StatusOnlyJM statusOnlyJM) throws Exception {
                return loadBasket();
            }
        })
                .flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                    @Override
                    public ObservableSource<BasketDTO> apply(BasketDTO basketDTO) throws Exception {

                        if (basketDTO.needShowMultiChannelBasket) {
                            throw new MultiChannelException();
                        }

                        if (basketDTO.isBasketCanBeSplitted()) {
                            return loadSplitPreview(basketDTO);
                        }
                        return Observable.just(basketDTO);
                    }
                }).singleOrError();

    }

    /**
     * Orders preview ids for BasketReviewSplitter: digital previews first, largest total first,
     * then non-digital previews in encounter order. Each preview is classified by its first line,
     * except that a non-digital first line whose preview id is already recorded moves on to the
     * next line. Previews with no lines land in neither list.
     */
    public void sortSplitPreviews() {

        ArrayList<String> nonDigitalIds = new ArrayList<>();
        ArrayList<SplitePreviewBasketJM> digitalPreviews = new ArrayList<>();
        ArrayList<String> orderedIds = new ArrayList<>();
        basketLabel:
        for (SplitePreviewBasketJM splitePreviewBasketJM : getCurrentBasket().splitePreviewBasketJM) {  //сортируем все сплиты на два типа
            for (GetBasketJM.BasketItemLine basketItemLine : splitePreviewBasketJM.currentBasket.basketItemLines) {
                if (basketItemLine.isNonDigitalItem()) {
                    // A repeated id skips only this line, so a later digital line in the same
                    // preview can still put the preview in the digital list.
                    if (!nonDigitalIds.contains(splitePreviewBasketJM.previewId)) { //избавляемся от дубликатов
                        nonDigitalIds.add(splitePreviewBasketJM.previewId);
                        continue basketLabel;
                    } else {
                        continue;
                    }
                } else {
                    digitalPreviews.add(splitePreviewBasketJM);
                    continue basketLabel; // переходим к следующей корзине
                }
            }
        }

        // Example: A digital total 500, B digital total 1200, C non-digital gives [B, A, C]. With
        // one digital preview no sort is needed. Collections.sort is stable, so equal totals keep
        // their encounter order.
        if (digitalPreviews.size() == 1) {
            orderedIds.add(0, digitalPreviews.get(0).previewId);
        } else if (digitalPreviews.size() > 1) { // сортируем сплиты от большего к меньшему

            Collections.sort(digitalPreviews, new Comparator<SplitePreviewBasketJM>() {
                @Override
                public int compare(SplitePreviewBasketJM lhs, SplitePreviewBasketJM rhs) {
                    return compareByTotal(lhs, rhs);
                }

                public int compareByTotal(SplitePreviewBasketJM lhs, SplitePreviewBasketJM rhs) {

                    if (rhs.currentBasket.total.intValue() > lhs.currentBasket.total.intValue()) {
                        return 1;
                    } else if (rhs.currentBasket.total.intValue() < lhs.currentBasket.total.intValue()) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });

            for (SplitePreviewBasketJM splitePreviewBasketJM : digitalPreviews) {
                // A preview id that repeats in the digital list is kept once, at its
                // highest-ranked position.
                if (!orderedIds.contains(splitePreviewBasketJM.previewId)) {
                    orderedIds.add(splitePreviewBasketJM.previewId);
                }

            }
        }

        // Non-digital ids go after all digital ones, and an id present in both lists appears
        // twice.
        orderedIds.addAll(nonDigitalIds);
        BasketReviewSplitter.getInstance().setReviews(orderedIds);

    }

    /**
     * Builds the action producer for an item: it offers the item's services and warranties (empty
     * lists when null) and no gifts. Each add action goes through addService or addLineToBasket,
     * and analytics fire only on success, so a failed request tracks nothing.
     */
    public AvailabilitiesPresenter.AvailabilitiesProducer createItemActions(final BasketItemDTO item, final String title) {
        return new AvailabilitiesPresenter.AvailabilitiesProducer() {

            @Override
            public String getTitle() {
                return title;
            }

            @Override
            public ArrayList<BasketServiceDTO> getServices() {
                return item.services != null ? item.services : new ArrayList<BasketServiceDTO>();
            }

            @Override
            public ArrayList<BasketWarrantyDTO> getWarranties() {
                return item.warranties != null ? item.warranties : new ArrayList<BasketWarrantyDTO>();
            }

            @Override
            public ArrayList<BasketItemDTO> getGifts() {
                return new ArrayList<>();
            }

            @Override
            public Single<?> addServiceItem(final BasketServiceDTO service) {
                return addService(service).doOnSuccess(new Consumer<Integer>() {
                    @Override
                    public void accept(@NonNull Integer article) throws Exception {
                        AnalyticsHelper.trackEventAndSocial("Покупка", "Добавление сервиса/гарантии в корзине", service.buildTitle());
                        AnalyticsHelper.trackAddServiceToBasket(service, "Корзина");
                        AppsFlyerTracker.trackItemAddedToCart(String.valueOf(service.article), "Сервис", String.valueOf(service.price), service.buildTitle());
                    }
                });
            }

            @Override
            public Single<?> addWarrantyItem(final BasketWarrantyDTO warranty) {
                // Warranties are posted as services via toService, so they share addService's
                // count of 1 and its article result.
                return addService(warranty.toService()).doOnSuccess(new Consumer<Integer>() {
                    @Override
                    public void accept(@NonNull Integer article) throws Exception {
                        AnalyticsHelper.trackEventAndSocial("Покупка", "Добавление сервиса/гарантии в корзине", warranty.buildTitle());
                        AnalyticsHelper.trackAddServiceToBasket(warranty, "Корзина");
                        AppsFlyerTracker.trackItemAddedToCart(String.valueOf(warranty.article), "Сервис", String.valueOf(warranty.price), warranty.buildTitle());
                    }
                });
            }

            @Override
            public Single<?> addGiftItem(final BasketItemDTO item) {
                // The parameter shadows the outer item, so the gift passed in is the one added and
                // tracked. AppsFlyer tracking is skipped when no card is built.
                return addLineToBasket(item).doOnSuccess(new Consumer<Integer>() {
                    @Override
                    public void accept(@NonNull Integer article) throws Exception {
                        AnalyticsHelper.trackEventAndSocial("Покупка", "Добавление в корзину", item.buildTitle());
                        AnalyticsHelper.trackAddServiceToBasket(item, "Корзина");
                        ItemCard card = ItemCard.createFromBasketLineDTO(item);
                        if (card != null) {
                            AppsFlyerTracker.trackItemAddedToCart(String.valueOf(card.article), GoogleTagTracker.getCategoryName(card), String.valueOf(card.price), card.buildTitle());
                        }
                    }
                });
            }
        };
    }

    /**
     * Gift counterpart of createItemActions: it offers only the item's gifts, and its add actions
     * leave out the trackAddServiceToBasket call that createItemActions makes.
     */
    public AvailabilitiesPresenter.AvailabilitiesProducer createGiftActions(final BasketItemDTO item, final String title) {
        return new AvailabilitiesPresenter.AvailabilitiesProducer() {
            @Override
            public String getTitle() {
                return title;
            }

            @Override
            public ArrayList<BasketServiceDTO> getServices() {
                return new ArrayList<>();
            }

            @Override
            public ArrayList<BasketWarrantyDTO> getWarranties() {
                return new ArrayList<>();
            }

            @Override
            public ArrayList<BasketItemDTO> getGifts() {
                return item.gifts != null ? item.gifts : new ArrayList<BasketItemDTO>();
            }

            @Override
            public Single<?> addServiceItem(final BasketServiceDTO service) {
                return addService(service).doOnSuccess(new Consumer<Integer>() {
                    @Override
                    public void accept(@NonNull Integer article) throws Exception {
                        AnalyticsHelper.trackEventAndSocial("Покупка", "Добавление сервиса/гарантии в корзине", service.buildTitle());
                        AppsFlyerTracker.trackItemAddedToCart(String.valueOf(service.article), "Сервис", String.valueOf(service.price), service.buildTitle());
                    }
                });
            }

            @Override
            public Single<?> addWarrantyItem(final BasketWarrantyDTO warranty) {
                return addService(warranty.toService()).doOnSuccess(new Consumer<Integer>() {
                    @Override
                    public void accept(@NonNull Integer article) throws Exception {
                        AnalyticsHelper.trackEventAndSocial("Покупка", "Добавление сервиса/гарантии в корзине", warranty.buildTitle());
                        AppsFlyerTracker.trackItemAddedToCart(String.valueOf(warranty.article), "Сервис", String.valueOf(warranty.price), warranty.buildTitle());
                    }
                });
            }

            @Override
            public Single<?> addGiftItem(final BasketItemDTO item) {
                return addLineToBasket(item).doOnSuccess(new Consumer<Integer>() {
                    @Override
                    public void accept(@NonNull Integer article) throws Exception {
                        AnalyticsHelper.trackEventAndSocial("Покупка", "Добавление в корзину", item.buildTitle());
                        ItemCard card = ItemCard.createFromBasketLineDTO(item);
                        if (card != null) {
                            AppsFlyerTracker.trackItemAddedToCart(String.valueOf(card.article), GoogleTagTracker.getCategoryName(card), String.valueOf(card.price), card.buildTitle());
                        }
                    }
                });
            }
        };
    }

    /**
     * When the basket has articles, services, warranties and gifts are requested for the current
     * sale location and zipped into the same basket. Zip pairs the n-th emission of each source,
     * and an error in any of them fails the whole load. With no articles nothing is requested, and
     * the basket is stored in currentBasket again and emitted as is.
     */
    private Function<BasketDTO, ObservableSource<BasketDTO>> buildBasketWithAvailability() {
        return new Function<BasketDTO, ObservableSource<BasketDTO>>() {
            @Override
            public ObservableSource<BasketDTO> apply(final BasketDTO basketDTO) throws Exception {
                ObservableSource<BasketDTO> obs;

                final String saleLocationId = SaleLocationDataProvider.getInstance().getSaleLocationId();
                final ArrayList<Integer> articles = basketDTO.getItemsArticles();
                if (!articles.isEmpty()) {
                    obs = Observable.zip(
                            fetchAvailableServices(articles, saleLocationId),
                            fetchAvailableWarranties(articles, saleLocationId),
                            fetchAvailableGifts(articles, saleLocationId),
                            new Function3<ArrayList<BasketServiceDTO>, ArrayList<BasketWarrantyDTO>, ArrayList<BasketItemDTO>, BasketDTO>() {
                                @Override
                                public BasketDTO apply(ArrayList<BasketServiceDTO> services, ArrayList<BasketWarrantyDTO> warranties, ArrayList<BasketItemDTO> gifts) throws Exception {
                                    basketDTO.setAvailableServices(services);
                                    basketDTO.setAvailableWarranties(warranties);
                                    basketDTO.setAvailableGifts(gifts);
                                    return basketDTO;
                                }
                            }
                    );
                } else {
                    currentBasket = basketDTO;
                    obs = Observable.just(basketDTO);
                }
                return obs;
            }
        };
    }

    /**
     * A response whose serviceItems is null gives an empty list rather than an error, and each
     * ServiceItem becomes one BasketServiceDTO.
     */
    private Observable<ArrayList<BasketServiceDTO>> fetchAvailableServices(ArrayList<Integer> articles, String locationId) {
        return PromoDataProvider.getInstance().findArticleInjections(articles, locationId).map(new Function<FindByArticleJM, ArrayList<BasketServiceDTO>>() {
            @Override
            public ArrayList<BasketServiceDTO> apply(@NonNull FindByArticleJM findByArticleJM) throws Exception {
                ArrayList<BasketServiceDTO> res = new ArrayList<>();
                if (findByArticleJM.serviceItems != null) {
                    for (FindByArticleJM.ServiceItem s : findByArticleJM.serviceItems) {
                        res.add(new BasketServiceDTO(s));
                    }
                }
                return res;
            }
        });
    }

    /**
     * Warranties and gifts come straight from the basket provider, while services go through the
     * promo provider.
     */
    private ObservableSource<ArrayList<BasketWarrantyDTO>> fetchAvailableWarranties(ArrayList<Integer> articles, String locationId) {
        return NormalBasketDataProvider.getInstance().loadWarranties(articles, locationId);
    }

    private Observable<ArrayList<BasketItemDTO>> fetchAvailableGifts(ArrayList<Integer> articles, String locationId) {
        return NormalBasketDataProvider.getInstance().loadGiftItems(articles, locationId);
    }

    /**
     * Ignores the emitted value and returns the article captured from the card, so callers emit
     * that article whatever the server replies. It is generic so that it fits any upstream type.
     */
    private <T> Function<T, Integer> extractArticle(final ItemCard card) {
        return new Function<T, Integer>() {
            @Override
            public Integer apply(@NonNull T t) throws Exception {
                return card.article;
            }
        };
    }
}
