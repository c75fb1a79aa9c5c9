/*
 * Keeps one shopping basket cached on the client in RxJava BehaviorSubjects and sends the server
 * calls that read, change, pay for and finish it. Reads go through fetchBasket, which reuses the
 * cached value while basketCached is true. Otherwise it finds or creates the basket, resolves its
 * id from settings, loads it, fills in gift titles, merges other baskets found for the same email,
 * caches it and corrects its order source. Most request helpers clear basketCached, and often the
 * deliveries, pickups and count flags, when they are called, so the next read goes back to the
 * server. checkout chains delivery and pickup offers (with a database cache aged by a resource
 * interval), metadata, newsletter, card payment and finishBasket, and subclasses fix the basket
 * type through getBasketType.
 */
package com.brimeto.newCore.dataProviders;

import com.brimeto.AppContextHolder;
import com.brimeto.BasketUtils;
import com.brimeto.R;
import com.brimeto.core.AnalyticsHelper;
import com.brimeto.core.AppsFlyerTracker;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.GoogleTagTracker;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.user.UserInfoDescriptor;
import com.brimeto.core.database.DatabaseProvider;
import com.brimeto.core.notificationObjects.bunny.Data;
import com.brimeto.core.notificationObjects.bunny.Metadata;
import com.brimeto.newCore.BunnyServiceProvider;
import com.brimeto.newCore.dataTransferObjects.BasketDTO;
import com.brimeto.newCore.dataTransferObjects.BasketItemDTO;
import com.brimeto.newCore.dataTransferObjects.BasketWarrantyDTO;
import com.brimeto.newCore.dataTransferObjects.ContactsDataDTO;
import com.brimeto.newCore.dataTransferObjects.DeliveryDTO;
import com.brimeto.newCore.dataTransferObjects.PickupPointDTO;
import com.brimeto.newCore.exceptions.MultiChannelException;
import com.brimeto.newCore.exceptions.OrderPayException;
import com.brimeto.newCore.exceptions.ServiceAddressRequiredException;
import com.brimeto.newCore.jsonMirrors.StatusOnlyJM;
import com.brimeto.newCore.jsonMirrors.basket3.ArticlesRequirementJM;
import com.brimeto.newCore.jsonMirrors.basket3.BasketFinishJM;
import com.brimeto.newCore.jsonMirrors.basket3.CRMMaxSumJM;
import com.brimeto.newCore.jsonMirrors.basket3.FindOrCreateBasketJM;
import com.brimeto.newCore.jsonMirrors.basket3.GetBasketJM;
import com.brimeto.newCore.jsonMirrors.basket3.GetDeliveryOffersJM;
import com.brimeto.newCore.jsonMirrors.basket3.MetadataRequirementsJM;
import com.brimeto.newCore.jsonMirrors.basket3.MultiChannelJM;
import com.brimeto.newCore.jsonMirrors.basket3.NewBasketJM;
import com.brimeto.newCore.jsonMirrors.basket3.OrderPayJM;
import com.brimeto.newCore.jsonMirrors.basket3.PaymentStatusJM;
import com.brimeto.newCore.jsonMirrors.basket3.PaymentTypeOptionsJM;
import com.brimeto.newCore.jsonMirrors.basket3.PlaceTransactionJM;
import com.brimeto.newCore.jsonMirrors.basket3.RequirementsJM;
import com.brimeto.newCore.jsonMirrors.basket3.SetCountJM;
import com.brimeto.newCore.jsonMirrors.item.ItemFindShortJM;
import com.brimeto.newCore.jsonMirrors.item.ItemJM;
import com.brimeto.newCore.jsonMirrors.item.SubscriptionJM;
import com.brimeto.newCore.jsonMirrors.promo.GiftInjectionsJM;
import com.brimeto.newCore.jsonMirrors.salelocation.PickupLocationAllShortJM;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.fragments.basket.newBasket.BasketReviewSplitter;
import com.brimeto.ui.fragments.checkout.ConfirmPaymentBonusesFragment;
import com.brimeto.ui.fragments.checkout.tablet.UpdatedCheckoutFragmentTablet;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Контролирует корзину.
 */

public abstract class BaseBasketDataProvider extends BaseDataProvider {

    /**
     * Read once, when the class is loaded, from an integer resource, so AppContextHolder.context
     * must already be set by then. loadPickupsWithCache compares this number with the age in
     * seconds of each cached pickup row, and a row older than that many seconds is requested
     * again.
     */
    private static final int pickupActualityInterval = AppContextHolder.context.getResources().getInteger(R.integer.intervals_of_actuality_of_pickpoints);

    /**
     * toString gives the value sent as basket_type and compared with basket.basketType in
     * buildOrderSourceUpdater. NORMAL is the only type for which the multichannel lookup and merge
     * paths run.
     */
    public enum BasketType {
        NORMAL("iphone_quick"), ONE_CLICK("1click");

        private final String value;

        BasketType(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * toString gives the payment identifier. isCreditCardPayment and isMastercardPayment compare
     * it with basket.paymentTypeId, setPaymentType sends it, and buildPaymentTypeFunction passes
     * it to placeTransaction.
     */
    public enum PaymentType {
        Cash("cash"), RaiffeisenCreditCard("raiffeisen_credit_cards"), SberbankCreditCard("sberbank_credit_cards"), Crm("crm"), Mastercard("mastercard"), YandexPrepaid("yandex_prepaid");

        private final String value;

        PaymentType(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    private final static String LOG_TAG = BaseBasketDataProvider.class.getSimpleName();
    /**
     * Last basket published by cacheBasket. It is read only through getBasketSubject, which
     * replaces the subject after an error or completion.
     */
    private BehaviorSubject<BasketDTO> basketSubject;
    /**
     * Deliveries and pickups published by cacheDeliveries and cachePickups. buildDeliveryFunction
     * reuses them only while the matching loaded flags are also true.
     */
    protected BehaviorSubject<ArrayList<DeliveryDTO>> deliveriesSubject;
    protected BehaviorSubject<ArrayList<PickupPointDTO>> pickupPointsSubject;
    protected BehaviorSubject<Integer> countSubject;
    /**
     * Set to true only by cacheBasket. Most request helpers set it back to false, and
     * buildBasketRefreshFunction, buildMultiChannelRefresh and checkout also clear it. fetchBasket
     * reuses the subject value only while this flag is true.
     */
    private boolean basketCached = false;
    private boolean basketNeedsRefresh = true;
    /**
     * Both flags must be true, and both subjects must hold values, before buildDeliveryFunction
     * skips getDeliveryOffers. Helpers that change items, coupons, address, delivery offer, pickup
     * point or payment type clear them.
     */
    protected boolean deliveriesLoaded = false;
    protected boolean pickupsLoaded = false;
    protected boolean countLoaded = false;
    /**
     * Set to true by buildMultiChannelMerge when at least one other basket is merged into the
     * stored one. fetchBasket copies it onto the basket as needShowMultiChannelBasket, checkout
     * rejects the basket while that copy is set, and resetMultiChannelFlags clears both.
     */
    public boolean needMergeMultiChannel = false;
    /**
     * loadGiftItems sets this to false, so the next cached load in buildBasketLoadFunction skips
     * the multichannel lookup once and then sets it back to true.
     */
    protected boolean firstLoad = true;

    protected abstract BasketType getBasketType();

    /**
     * Starts a new server basket. createBasket is requested, two settings flags are raised once it
     * answers, and then fetchBasket loads the basket. createBasket clears basketCached while this
     * chain is being built, so fetchBasket normally takes its uncached branch through
     * findOrCreateBasket. The id returned by createBasket is not used directly here. The trailing
     * order-source step repeats the one inside fetchBasket and sends nothing when the source
     * already matches.
     */
    public Observable<BasketDTO> loadBasket() {
        String basketSession = UserInfoDataProvider.getInstance().getBasketSessionId();
        String saleLocationId = SaleLocationDataProvider.getInstance().getSaleLocationId();

        return createBasket(basketSession, saleLocationId)
                .doOnNext(new Consumer<NewBasketJM>() {
                    @Override
                    public void accept(NewBasketJM newBasketJM) throws Exception {
                        // Both flags are written only after the server has answered the create
                        // request, so a failed request leaves them as they were.
                        UserSettingsManager.getInstance().putBoolean(true, UserSettingsManager.SettingsKeys.BASKET_ID_CHANGED);
                        UserSettingsManager.getInstance().putBoolean(true, UserSettingsManager.SettingsKeys.IS_COUPON_ANOTATION_SHOWING);
                    }
                })
                .flatMap(new Function<NewBasketJM, ObservableSource<BasketDTO>>() {
                    @Override
                    public ObservableSource<BasketDTO> apply(NewBasketJM newBasketJM) throws Exception {
                        return fetchBasket();
                    }
                })
                .flatMap(buildOrderSourceUpdater())
                .flatMap(buildPassThrough());
    }

    /**
     * Each call creates a basket, ties it to the current user with updateCustomerData, and sends
     * count 1 for the article. It then reloads through buildBasketRefreshFunction, so the result reflects the
     * server after the change.
     */
    public Observable<BasketDTO> addItemToBasket(final ItemCard item) {
        String basketSession = UserInfoDataProvider.getInstance().getBasketSessionId();
        final String saleLocationId = SaleLocationDataProvider.getInstance().getSaleLocationId();

        return createBasket(basketSession, saleLocationId)
                .flatMap(new Function<NewBasketJM, ObservableSource<SetCountJM>>() {
                    @Override
                    public ObservableSource<SetCountJM> apply(NewBasketJM newBasketJM) throws Exception {
                        // The new basket's id is captured here and used for both the customer
                        // update and the count request, so these two calls address the basket that
                        // was just created.
                        final String basketId = newBasketJM.basket3Id;
                        String userId = UserInfoDataProvider.getInstance().getUserId();
                        return updateCustomerData(basketId, userId)
                                .flatMap(new Function<StatusOnlyJM, ObservableSource<SetCountJM>>() {
                                    @Override
                                    public ObservableSource<SetCountJM> apply(StatusOnlyJM statusOnlyJM) throws Exception {
                                        // setItemCount also clears the deliveries, pickups and
                                        // count flags when this step runs. Delivery and pickup
                                        // offers are therefore requested again at the next
                                        // checkout.
                                        return setItemCount(basketId, getBasketType().toString(), item, 1, saleLocationId)
                                                .doOnNext(new Consumer<SetCountJM>() {
                                                    @Override
                                                    public void accept(@NonNull SetCountJM setCountJM) throws Exception {
                                                        // doOnNext runs on the count response, so tracking
                                                        // happens only after the server accepted the item.
                                                        // Preorder items are never reported to the
                                                        // add-to-cart tracker.
                                                        if (!item.isPreorder()) {
                                                            AppsFlyerTracker.trackItemAddedToCart(String.valueOf(item.article), GoogleTagTracker.getCategoryName(item),
                                                                    GoogleTagTracker.getPrice(item), item.buildTitle());
                                                        }
                                                    }
                                                });
                                    }
                                });
                    }
                })
                .flatMap(buildBasketRefreshFunction());
    }

    /**
     * Returns the current basket by one of two paths. With a subject value and basketCached set,
     * that same object is reused and only re-checked. Otherwise the basket is found or created on
     * the server, its id is resolved, and it is loaded by id, enriched and cached. Both paths end
     * with the finished check, which swaps a finished basket for a new one from loadBasket, and
     * with the order-source correction.
     */
    public Observable<BasketDTO> fetchBasket() {

        BehaviorSubject<BasketDTO> subject = getBasketSubject();
        Observable<BasketDTO> observable;

        // No request is made for the basket itself here. For a confirmed user with a NORMAL
        // basket, buildBasketLoadFunction may still query multichannel baskets. If a different id
        // shows up, it clears basketCached and calls fetchBasket again, which then takes the
        // uncached branch.
        if (subject.getValue() != null && basketCached) {
            CoreUtils.logDebug(LOG_TAG + "PAYMENT_TYPE_TAG", "Берется кешированная корзина " + subject.getValue().basket3Id);
            observable = Observable.just(subject.getValue())
                    .flatMap(buildBasketLoadFunction())
                    .flatMap(buildFinishedCheck())
                    .flatMap(buildOrderSourceUpdater())
                    .flatMap(buildPassThrough());
        } else {
            // findOrCreateBasket clears all four cache flags as soon as it is called.
            // buildFindOrCreateFunction stores the returned id under BASKET3_ID, except under the
            // split-basket guard, and the next step reads that key back.
            String basketSession = UserInfoDataProvider.getInstance().getBasketSessionId();
            final String saleLocationId = SaleLocationDataProvider.getInstance().getSaleLocationId();

            observable = findOrCreateBasket(basketSession, getBasketType(), saleLocationId)
                    .flatMap(buildFindOrCreateFunction())
                    .flatMap(new Function<MultiChannelJM, ObservableSource<GetBasketJM>>() {
                        @Override
                        public ObservableSource<GetBasketJM> apply(MultiChannelJM find) throws Exception {

                            Observable<GetBasketJM> resultBasket;
                            // Если корзина splitted и текущим экраном является один из 3-х - не меняем корзину если это уже splitted корзина,
                            // берем любую. Во всех остальных случаях не касаемся идентификаторов корзин.
                            if (BasketReviewSplitter.getInstance().getBasketId() != null && (NavigationActivity.getInstance().isCheckoutStep(NavigationActivity.getCurrentFragment()) || NavigationActivity.getCurrentFragment() instanceof UpdatedCheckoutFragmentTablet || NavigationActivity.getCurrentFragment() instanceof ConfirmPaymentBonusesFragment)) {

                                CoreUtils.logDebug(LOG_TAG + "PAYMENT_TYPE_TAG", "Запрашиваем сплитованную корзину " + BasketReviewSplitter.getInstance().getBasketId());
                                // The same split-basket condition is tested in
                                // buildFindOrCreateFunction and buildBasketLoadFunction. Changing
                                // one copy without the others lets these steps pick different
                                // baskets.
                                resultBasket = getBasketById(BasketReviewSplitter.getInstance().getBasketId());

                            } else {
                                // Обычный флоу
                                String basket3Id = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.BASKET3_ID);
                                // Without a stored id, no request is made. An empty GetBasketJM is
                                // mapped instead, so the pipeline continues with whatever
                                // BasketDTO.mapFromGetBasketJM builds from an empty mirror.
                                if (basket3Id != null)
                                    resultBasket = getBasketById(basket3Id);
                                else
                                    resultBasket = Observable.just(new GetBasketJM());
                            }

                            return resultBasket;
                        }


                    })
                    .map(BasketDTO.mapFromGetBasketJM())
                    .flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                        @Override
                        public ObservableSource<BasketDTO> apply(final BasketDTO basket) throws Exception {

                            // Gift lines have their brandTitle and title overwritten from
                            // loadAccessoryDetails. When the basket holds no gift lines, it is
                            // emitted unchanged and no request is sent.
                            ArrayList<Integer> giftArticles = new ArrayList<>();
                            for (BasketItemDTO basketItemDTO : basket.items) {
                                if (basketItemDTO.isGift())
                                    giftArticles.add(basketItemDTO.article);
                            }

                            if (!giftArticles.isEmpty()) {
                                return AccessoryDataProvider.getInstance().loadAccessoryDetails(giftArticles, saleLocationId)
                                        .flatMap(new Function<ItemFindShortJM, ObservableSource<BasketDTO>>() {
                                            @Override
                                            public ObservableSource<BasketDTO> apply(ItemFindShortJM itemFindShortJM) throws Exception {
                                                // Every basket line whose article equals a returned
                                                // article is updated, not only gift lines, and a
                                                // line with no match keeps its mapped fields.
                                                // Example: gifts 7 and 9 with details returned only
                                                // for 7 update the line for 7 and leave the line for
                                                // 9 as mapped.
                                                for (int i = 0; i < itemFindShortJM.items.size(); i++) {
                                                    for (int k = 0; k < basket.items.size(); k++) {
                                                        if (basket.items.get(k).article.equals(itemFindShortJM.items.get(i).article)) {
                                                            basket.items.get(k).brandTitle = itemFindShortJM.items.get(i).brandTitle;
                                                            basket.items.get(k).title = itemFindShortJM.items.get(i).title;
                                                        }
                                                    }
                                                }

                                                return Observable.just(basket);
                                            }
                                        });
                            } else {
                                return Observable.just(basket);
                            }
                        }
                    })
                    .doOnNext(new Consumer<BasketDTO>() {
                        @Override
                        public void accept(@NonNull BasketDTO basketDTO) throws Exception {
                            CoreUtils.logDebug(LOG_TAG, "accept() Флаг needMergeMultiChannel " + needMergeMultiChannel);
                            // The flag set by buildMultiChannelMerge earlier in this same chain is
                            // copied onto the basket before it is cached. checkout and
                            // resetMultiChannelFlags both work on this copy.
                            basketDTO.needShowMultiChannelBasket = needMergeMultiChannel;

                            cacheBasket(basketDTO);
                        }
                    })
                    .flatMap(buildFinishedCheck())
                    .flatMap(buildOrderSourceUpdater())
                    .flatMap(buildPassThrough());
        }
        return observable;
    }

    /**
     * Clears the multichannel marks on both the cached basket and the provider field, then
     * republishes the basket. cacheBasket sets basketCached to true, so the next fetchBasket
     * returns the cleared basket without a request, and checkout no longer throws
     * MultiChannelException for it. The subject is expected to hold a basket, because cacheBasket
     * reads basket3Id from the value.
     */
    public void resetMultiChannelFlags() {

        BehaviorSubject<BasketDTO> subject = getBasketSubject();

        if (subject.getValue() != null)
            if (subject.getValue().needShowMultiChannelBasket)
                subject.getValue().needShowMultiChannelBasket = false;

        needMergeMultiChannel = false;

        CoreUtils.logDebug(LOG_TAG, " resetMultiChannelFalgsAfterShowingDialog() Флаг needMergeMultiChannel " + needMergeMultiChannel);

        cacheBasket(subject.getValue());

    }

    /**
     * Two requests build the warranty offers for the given items. The first loads the items to
     * learn their subscription articles, and the second loads those articles with stock. Example:
     * items 100 and 200, where 100 lists subscriptions 501 and 502 and 200 has no extras. The
     * second request asks for 501 and 502, and each one that is a warranty and buyable yields a
     * BasketWarrantyDTO tied to 100.
     */
    public Observable<ArrayList<BasketWarrantyDTO>> loadWarranties(ArrayList<Integer> items, final String saleLocationId) {
        return AccessoryDataProvider.getInstance().loadShortItems(items, saleLocationId)
                .flatMap(new Function<ItemFindShortJM, ObservableSource<ArrayList<BasketWarrantyDTO>>>() {
                    @Override
                    public ObservableSource<ArrayList<BasketWarrantyDTO>> apply(ItemFindShortJM itemFindShortJM) throws Exception {

                        final HashMap<Integer, ArrayList<Integer>> articles = new HashMap<>();
                        for (ItemJM item : itemFindShortJM.items) {
                            ArrayList<Integer> subscriptionArticles = new ArrayList<>();
                            if (item.extras != null && item.extras.subscriptions != null) {
                                for (SubscriptionJM subscription : item.extras.subscriptions) {
                                    subscriptionArticles.add(subscription.article);
                                }
                                // Only items with subscription data enter the map. An item whose
                                // subscription list is empty maps to an empty list and yields
                                // nothing.
                                articles.put(item.article, subscriptionArticles);
                            }
                        }

                        // The set removes articles shared by several items, so each is requested
                        // once. The order of the list sent is not defined.
                        HashSet<Integer> warrantyArticles = new HashSet<>();
                        for (ArrayList<Integer> values : articles.values()) {
                            warrantyArticles.addAll(values);
                        }

                        return AccessoryDataProvider.getInstance().loadShortItemsWithStock(new ArrayList<>(warrantyArticles), saleLocationId)
                                .map(new Function<ItemFindShortJM, ArrayList<BasketWarrantyDTO>>() {
                                    @Override
                                    public ArrayList<BasketWarrantyDTO> apply(ItemFindShortJM itemFindShortJM) throws Exception {
                                        ArrayList<BasketWarrantyDTO> result = new ArrayList<>();

                                        // A warranty article offered for several items produces
                                        // one DTO per owning item, each carrying its own key.
                                        for (Integer key : articles.keySet()) {
                                            ArrayList<Integer> subscriptions = articles.get(key);

                                            for (Integer subscription : subscriptions) {
                                                for (ItemJM item : itemFindShortJM.items) {
                                                    if (item.isWarranty() && item.userCanBuy() && item.article != null && subscription.equals(item.article)) {
                                                        result.add(new BasketWarrantyDTO(item, key));
                                                    }
                                                }
                                            }
                                        }

                                        return result;
                                    }
                                });

                    }
                });
    }

    /**
     * Returns buyable gift items that promo injections offer for the given articles in the current
     * basket. firstLoad is set to false before fetchBasket. If that call takes the cached branch,
     * buildBasketLoadFunction skips the multichannel lookup once and restores the flag. On the
     * uncached branch the flag stays false until a later cached load.
     */
    public Observable<ArrayList<BasketItemDTO>> loadGiftItems(final ArrayList<Integer> items, final String saleLocationId) {

        firstLoad = false;

        return fetchBasket()
                .flatMap(new Function<BasketDTO, ObservableSource<GiftInjectionsJM>>() {
                    @Override
                    public ObservableSource<GiftInjectionsJM> apply(@NonNull BasketDTO basketDTO) throws Exception {
                        return PromoDataProvider.getInstance().getGiftInjections(basketDTO.basket3Id, items, saleLocationId);
                    }
                })
                .flatMap(new Function<GiftInjectionsJM, ObservableSource<ArrayList<BasketItemDTO>>>() {
                    @Override
                    public ObservableSource<ArrayList<BasketItemDTO>> apply(final GiftInjectionsJM giftIn) throws Exception {
                        final HashMap<Integer, ArrayList<Integer>> gifts = new HashMap<>();
                        // Builds a map from injected article to its numeric benefit articles.
                        // Benefit strings that fail Integer.parseInt are dropped without error, a
                        // null benefit list gives an empty entry, and a repeated injection article
                        // overwrites the earlier entry.
                        for (GiftInjectionsJM.Injection injection : giftIn.injections) {
                            ArrayList<Integer> giftArticles = new ArrayList<>();
                            if (injection.benefitArticles != null) {
                                for (String benefit : injection.benefitArticles) {

                                    try {

                                        giftArticles.add(Integer.parseInt(benefit));

                                    } catch (Exception e) {

                                    }
                                }
                            }

                            gifts.put(injection.article, giftArticles);
                        }

                        HashSet<Integer> giftArticles = new HashSet<>();
                        for (ArrayList<Integer> values : gifts.values()) {
                            giftArticles.addAll(values);
                        }

                        // The details request is made once for the union of all benefit articles.
                        // Each returned item is then matched back to every injection key that
                        // lists it.
                        return AccessoryDataProvider.getInstance().loadAccessoryDetails(new ArrayList<>(giftArticles), saleLocationId)
                                .map(new Function<ItemFindShortJM, ArrayList<BasketItemDTO>>() {
                                    @Override
                                    public ArrayList<BasketItemDTO> apply(ItemFindShortJM itemFindShortJM) throws Exception {
                                        ArrayList<BasketItemDTO> result = new ArrayList<>();

                                        for (Integer key : gifts.keySet()) {
                                            ArrayList<Integer> giftss = gifts.get(key);

                                            for (Integer gift : giftss) {
                                                for (ItemJM item : itemFindShortJM.items) {
                                                    if (item.userCanBuy() && item.article != null && gift.equals(item.article)) {
                                                        BasketItemDTO bi = new BasketItemDTO(item, key);
                                                        // The price comes from the first injection whose
                                                        // article equals the key, not from the item details.
                                                        // Example: injection 10 with benefits "7" and "x"
                                                        // gives the entry 10 → [7]. If item 7 is buyable,
                                                        // the result is one BasketItemDTO for 7 under key
                                                        // 10, priced at injection 10's benefitArticlesPrice.
                                                        for (GiftInjectionsJM.Injection injection : giftIn.injections) {
                                                            if (injection.article.equals(key)) {
                                                                bi.price = injection.benefitArticlesPrice;
                                                                break;
                                                            }
                                                        }
                                                        result.add(bi);
                                                    }
                                                }
                                            }
                                        }

                                        return result;
                                    }
                                });

                    }
                });

    }

    /**
     * The basket is unblocked first. The updater's own unblock step then finds the DTO flag
     * already cleared and sends nothing more.
     */
    public Observable<BasketDTO> updateCustomerContacts(String userId, String email, String surname, String phoneNormalized) {
        return fetchBasket()
                .flatMap(buildUnblockFunction())
                .flatMap(buildContactsUpdater(userId, email, surname, phoneNormalized));
    }

    /**
     * The returned function writes contacts only when they differ from those on the basket, so
     * repeated calls with the same data send no request.
     */
    public Function<BasketDTO, ObservableSource<BasketDTO>> buildContactsUpdater(final String userId, final String email, final String name, final String phone) {
        return new Function<BasketDTO, ObservableSource<BasketDTO>>() {
            @Override
            public ObservableSource<BasketDTO> apply(final BasketDTO basket) throws Exception {
                ContactsDataDTO currentContacts = ContactsDataDTO.buildFromBasketDTO(basket);

                // An update is sent when there are no current contacts, or when email, name or
                // phone differ ignoring letter case. email, name and phone must be non-null,
                // because equalsIgnoreCase is called on them. Example: an email differing only in
                // letter case counts as unchanged.
                if (currentContacts == null || !email.equalsIgnoreCase(currentContacts.email) || !name.equalsIgnoreCase(currentContacts.getUserName()) || !phone.equalsIgnoreCase(currentContacts.phoneNormalized)) {
                    final ContactsDataDTO newContacts = new ContactsDataDTO(email, null, name, phone, userId);

                    return Observable.just(basket)
                            .flatMap(buildUnblockFunction())
                            .flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                                @Override
                                public ObservableSource<BasketDTO> apply(BasketDTO basketDTO) throws Exception {
                                    return updateContacts(basket.basket3Id, newContacts).flatMap(new Function<StatusOnlyJM, ObservableSource<BasketDTO>>() {
                                        @Override
                                        public ObservableSource<BasketDTO> apply(@NonNull StatusOnlyJM statusOnlyJM) throws Exception {
                                            // The server is not read again. The local basket gets
                                            // the given name as customerSurname, a cleared
                                            // customerName, the phone formatted by
                                            // BasketUtils.formatPhone and the user id. cacheBasket
                                            // then marks it as cached, so the next fetchBasket
                                            // returns these local values.
                                            basket.customerSurname = name;
                                            basket.customerName = null;
                                            basket.customerEmail = email;
                                            basket.customerPhone = BasketUtils.formatPhone(phone, false);
                                            basket.customerUserId = userId;

                                            cacheBasket(basket);
                                            return Observable.just(basket);
                                        }
                                    });
                                }
                            });
                } else {
                    return Observable.just(basket);
                }
            }
        };
    }

    /**
     * Fetches the basket and marks it blocked on the server unless the DTO already says blocked.
     * The overload that takes a basket id sends the request itself.
     */
    public Observable<BasketDTO> blockBasket() {
        return fetchBasket()
                .flatMap(buildBlockFunction());
    }

    /**
     * The order source is corrected before the block request. The updater unblocks before it
     * writes, so running it after this step would undo the block.
     */
    public Function<BasketDTO, ObservableSource<BasketDTO>> buildBlockFunction() {
        return new Function<BasketDTO, ObservableSource<BasketDTO>>() {
            @Override
            public ObservableSource<BasketDTO> apply(final BasketDTO basket) throws Exception {
                if (!basket.blocked) {
                    return Observable.just(basket)
                            .flatMap(buildOrderSourceUpdater())
                            .flatMap(new Function<BasketDTO, ObservableSource<StatusOnlyJM>>() {
                                @Override
                                public ObservableSource<StatusOnlyJM> apply(@NonNull BasketDTO basketDTO) throws Exception {
                                    return blockBasket(basketDTO.basket3Id);
                                }
                            })
                            .map(new Function<StatusOnlyJM, BasketDTO>() {
                                @Override
                                public BasketDTO apply(StatusOnlyJM statusOnlyJM) throws Exception {
                                    // Only the DTO flag is set, and the basket is not republished.
                                    // blockBasket(String) has already cleared basketCached, so the
                                    // next fetchBasket reloads from the server.
                                    basket.blocked = true;
                                    return basket;
                                }
                            });
                } else
                    return Observable.just(basket);
            }
        };
    }

    public Observable<BasketDTO> unblockBasket() {
        return fetchBasket()
                .flatMap(buildUnblockFunction());
    }

    /**
     * Sends the cancel request only when the DTO says blocked, then clears that flag. The decision
     * rests on the local flag alone, so a basket mapped with blocked false passes through
     * unchanged. The contacts, order-source and metadata paths run this step before they write.
     */
    public Function<BasketDTO, ObservableSource<BasketDTO>> buildUnblockFunction() {
        return new Function<BasketDTO, ObservableSource<BasketDTO>>() {
            @Override
            public ObservableSource<BasketDTO> apply(final BasketDTO basket) throws Exception {
                if (basket.blocked)
                    return unblockBasket(basket.basket3Id)
                            .map(new Function<StatusOnlyJM, BasketDTO>() {
                                @Override
                                public BasketDTO apply(StatusOnlyJM statusOnlyJM) throws Exception {
                                    basket.blocked = false;
                                    return basket;
                                }
                            });
                else
                    return Observable.just(basket);
            }
        };
    }

    /**
     * Runs the checkout on the current basket. It first checks the multichannel mark and
     * emptiness, then loads delivery and pickup offers, then runs buildPaymentFunction, which ends
     * with an order id. An empty basket is rejected with the same MultiChannelException as an
     * unacknowledged merge.
     */
    public Observable<BasketDTO> checkout(boolean subscribeEmail) {
        return fetchBasket()
                .flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                    @Override
                    public ObservableSource<BasketDTO> apply(@NonNull BasketDTO basketDTO) throws Exception {
                        // Проверка на мультиканал
                        if (!basketDTO.needShowMultiChannelBasket && !basketDTO.items.isEmpty())
                            return Observable.just(basketDTO);


                        // This clears the cache flag of the provider that runs the checkout,
                        // and it happens before the error reaches the caller.
                        setBasketCached(false);
                        throw new MultiChannelException();
                    }
                })
                .flatMap(buildDeliveryFunction())
                .flatMap(buildPaymentFunction(subscribeEmail));
    }

    /**
     * Sets deliveries and pickup points on the basket. It reuses the cached lists when both are
     * marked loaded; otherwise it turns the basket's delivery offers into courier and pickup
     * lists, caches them and sets them.
     */
    public Function<BasketDTO, ObservableSource<BasketDTO>> buildDeliveryFunction() {
        return new Function<BasketDTO, ObservableSource<BasketDTO>>() {
            @Override
            public ObservableSource<BasketDTO> apply(final BasketDTO basket) throws Exception {

                final BehaviorSubject<ArrayList<DeliveryDTO>> deliveriesSubject = getDeliveriesSubject();
                final BehaviorSubject<ArrayList<PickupPointDTO>> pickupsSubject = getPickupsSubject();

                if (deliveriesSubject.getValue() != null && pickupsSubject.getValue() != null && deliveriesLoaded && pickupsLoaded) {
                    basket.setDeliveries(deliveriesSubject.getValue());
                    basket.setPickups(pickupsSubject.getValue());

                    return Observable.just(basket);
                } else {
                    return getDeliveryOffers(basket.basket3Id)
                            .flatMap(new Function<ArrayList<GetDeliveryOffersJM>, ObservableSource<BasketDTO>>() {
                                @Override
                                public ObservableSource<BasketDTO> apply(ArrayList<GetDeliveryOffersJM> deliveries) throws Exception {

                                    ArrayList<PickupPointDTO> pickups = new ArrayList<>();
                                    ArrayList<DeliveryDTO> curier = new ArrayList<>();

                                    for (GetDeliveryOffersJM computationalDeliveryOffer : deliveries) {
                                        // A "pickup" offer adds one PickupPointDTO per location,
                                        // each carrying the offer id and total price, so one offer
                                        // can yield several points. A "delivery" offer adds at
                                        // most one courier option. Offers of other types are
                                        // ignored.
                                        switch (computationalDeliveryOffer.deliveryType) {
                                            case "pickup":
                                                if (computationalDeliveryOffer.pickupLocations != null && !computationalDeliveryOffer.pickupLocations.isEmpty()) {
                                                    for (GetDeliveryOffersJM.PickupLocation pickupJM : computationalDeliveryOffer.pickupLocations) {
                                                        pickups.add(new PickupPointDTO(pickupJM, computationalDeliveryOffer.deliveryOfferId, computationalDeliveryOffer.totalPrice));
                                                    }
                                                }
                                                break;
                                            case "delivery":
                                                DeliveryDTO del = new DeliveryDTO(computationalDeliveryOffer);
                                                if (basket.isPreorderBasket() && !del.isStandard()) {
                                                    // Для предзаказа подходит только стандартная доставка
                                                } else {

                                                    // Express offers are kept only if
                                                    // validateExpressDelivery passes, and other offers
                                                    // only if validate passes. Offers that fail their
                                                    // check are dropped without error.
                                                    if (del.isExspress) {
                                                        if (del.validateExpressDelivery())
                                                            curier.add(del);
                                                    } else {
                                                        if (del.validate())
                                                            curier.add(del);
                                                    }
                                                }
                                                break;
                                        }
                                    }

                                    // Courier options are ordered by DeliveryDTO's own comparison
                                    // before they are cached. The cached list is the same object
                                    // the basket holds.
                                    if (curier != null)
                                        Collections.sort(curier);
                                    cacheDeliveries(curier);
                                    basket.setDeliveries(curier);

                                    // Only a non-empty pickup list needs details. An empty list is
                                    // still cached, so pickupsLoaded becomes true and a later call
                                    // can reuse the result without a request.
                                    if (!pickups.isEmpty()) {
                                        return loadPickupsWithCache(pickups, basket);
                                    } else {
                                        cachePickups(pickups);
                                        basket.setPickups(pickups);
                                        return Observable.just(basket);
                                    }

                                }
                            });
                }
            }
        };
    }

    /**
     * Fetches details for all given points and copies them onto the points whose id matches,
     * ignoring letter case. Matched points that then fail validate are removed, while points with
     * no returned row stay without being validated. Unlike loadPickupsPartially, the rows are not
     * written to the database.
     */
    private Observable<BasketDTO> loadPickupsFromServer(final ArrayList<PickupPointDTO> pickups, final BasketDTO basket) {
        return SaleLocationDataProvider.getInstance()
                .getPickupLocations(pickups)
                .map(new Function<ArrayList<PickupLocationAllShortJM>, BasketDTO>() {
                    @Override
                    public BasketDTO apply(ArrayList<PickupLocationAllShortJM> pTitles) throws Exception {
                        ArrayList<PickupPointDTO> pickUpsToRemove = new ArrayList<>();

                        for (PickupPointDTO pickup : pickups) {
                            for (PickupLocationAllShortJM title : pTitles) {
                                if (pickup.id.equalsIgnoreCase(title.id)) {
                                    pickup.title = title.title;
                                    pickup.type = title.type;
                                    pickup.workingHours = title.getWorkingHours();
                                    pickup.latitude = title.latitude;
                                    pickup.longitude = title.longitude;
                                    pickup.subwayStations = title.subwayStations;
                                    pickup.pedestrainRouteText = title.pedestrainRouteText;
                                    pickup.maxStorageDuration = title.maxStorageDuration;
                                    pickup.addresObjectName = title.siteOwner;

                                    if (!pickup.validate())
                                        pickUpsToRemove.add(pickup);

                                    break;
                                }
                            }
                        }

                        // Removal happens after the loop, because removing during the for-each
                        // iteration over the same list would break it.
                        pickups.removeAll(pickUpsToRemove);

                        cachePickups(pickups);
                        basket.setPickups(pickups);

                        return basket;
                    }
                });
    }

    /**
     * Looks up cached rows for the point ids and chooses a source. With no rows, all points are
     * fetched from the server. With all matched rows fresh, the cached rows fill the points
     * without a request. Otherwise only the stale points are refetched by loadPickupsPartially.
     */
    private Observable<BasketDTO> loadPickupsWithCache(final ArrayList<PickupPointDTO> pickups, final BasketDTO basket) {

        ArrayList<String> pickupIds = new ArrayList<>();
        for (int i = 0; i < pickups.size(); i++) {
            pickupIds.add(pickups.get(i).id);

        }

        ArrayList<PickupLocationAllShortJM> cachedPickupPoints = DatabaseProvider.getProvider().getPickupPointsFromCache(pickupIds);

        if (cachedPickupPoints == null) {
            return loadPickupsFromServer(pickups, basket);
        } else {
            if (cachedPickupPoints.isEmpty()) {
                return loadPickupsFromServer(pickups, basket);
            } else {
                CoreUtils.logDebug(LOG_TAG, "Размер кешированного массива " + cachedPickupPoints.size());

                ArrayList<PickupPointDTO> pickupsNeedRefresh = new ArrayList<>();
                ArrayList<PickupPointDTO> pickupsCanBeUsedWithoutRefresh = new ArrayList<>();
                // A point with no cached row matches nothing here and is kept with the points
                // that need no refresh.
                for (PickupPointDTO pickUp : pickups) {
                    boolean cached = false;
                    for (PickupLocationAllShortJM title : cachedPickupPoints) {
                        if (pickUp.id.equalsIgnoreCase(title.id)) {
                            cached = true;
                            long currentDate = System.currentTimeMillis();

                            // timeStamp is in milliseconds, and integer division turns the age
                            // into whole seconds. Example: with an interval of 3600, a row written
                            // 7,200,500 ms ago gives 7200 > 3600 and is refreshed, while one
                            // written 3,600,900 ms ago gives 3600 and is kept.
                            if (((currentDate - title.timeStamp) / 1000) > pickupActualityInterval) {
                                pickupsNeedRefresh.add(pickUp);
                            } else {
                                pickupsCanBeUsedWithoutRefresh.add(pickUp);
                            }
                        }
                    }
                    if (!cached)
                        pickupsCanBeUsedWithoutRefresh.add(pickUp);
                }

                if (pickupsNeedRefresh.isEmpty()) {
                    CoreUtils.logDebug(LOG_TAG, "Получили все точки из БД");

                    // Same merge and validation as loadPickupsFromServer, but fed from the cached
                    // rows, so no network call is made.
                    return Observable.just(cachedPickupPoints)
                            .map(new Function<ArrayList<PickupLocationAllShortJM>, BasketDTO>() {
                                @Override
                                public BasketDTO apply(ArrayList<PickupLocationAllShortJM> pTitles) throws Exception {
                                    ArrayList<PickupPointDTO> pickUpsToRemove = new ArrayList<>();

                                    for (PickupPointDTO pickup : pickups) {
                                        for (PickupLocationAllShortJM title : pTitles) {
                                            if (pickup.id.equalsIgnoreCase(title.id)) {
                                                pickup.title = title.title;
                                                pickup.type = title.type;
                                                pickup.workingHours = title.getWorkingHours();
                                                pickup.latitude = title.latitude;
                                                pickup.longitude = title.longitude;
                                                pickup.subwayStations = title.subwayStations;
                                                pickup.pedestrainRouteText = title.pedestrainRouteText;
                                                pickup.maxStorageDuration = title.maxStorageDuration;
                                                pickup.addresObjectName = title.siteOwner;

                                                if (!pickup.validate())
                                                    pickUpsToRemove.add(pickup);

                                                break;
                                            }
                                        }
                                    }

                                    pickups.removeAll(pickUpsToRemove);
                                    cachePickups(pickups);
                                    basket.setPickups(pickups);

                                    return basket;
                                }
                            });
                } else {
                    return loadPickupsPartially(pickupsNeedRefresh, pickupsCanBeUsedWithoutRefresh, basket);
                }
            }
        }

    }

    /**
     * Requests only the stale points, then writes the returned rows to the database under the
     * current sale location before merging them. The next loadPickupsWithCache finds these rows in
     * the cache.
     */
    private Observable<BasketDTO> loadPickupsPartially(final ArrayList<PickupPointDTO> pickupsNeedRefresh, final ArrayList<PickupPointDTO> pickupsCanBeUseWithoutRefresh, final BasketDTO basket) {
        return SaleLocationDataProvider.getInstance().getPickupLocations(pickupsNeedRefresh)
                .doOnNext(new Consumer<ArrayList<PickupLocationAllShortJM>>() {
                    @Override
                    public void accept(ArrayList<PickupLocationAllShortJM> pickupLocationAllShortJMs) throws Exception {
                        String saleLocationId = SaleLocationDataProvider.getInstance().getSaleLocationId();
                        DatabaseProvider.getProvider().writePickUpPointsForCurrentLocation(pickupLocationAllShortJMs, saleLocationId);
                    }
                })
                .map(new Function<ArrayList<PickupLocationAllShortJM>, BasketDTO>() {
                    @Override
                    public BasketDTO apply(ArrayList<PickupLocationAllShortJM> pTitles) throws Exception {
                        CoreUtils.logDebug(LOG_TAG, "Получили обновленные точки самовывоза");
                        ArrayList<PickupPointDTO> pickUpsToRemove = new ArrayList<>();

                        for (PickupPointDTO pickup : pickupsNeedRefresh) {
                            for (PickupLocationAllShortJM title : pTitles) {
                                if (pickup.id.equalsIgnoreCase(title.id)) {
                                    pickup.title = title.title;
                                    pickup.type = title.type;
                                    pickup.workingHours = title.getWorkingHours();
                                    pickup.latitude = title.latitude;
                                    pickup.longitude = title.longitude;
                                    pickup.subwayStations = title.subwayStations;
                                    pickup.pedestrainRouteText = title.pedestrainRouteText;
                                    pickup.maxStorageDuration = title.maxStorageDuration;
                                    pickup.addresObjectName = title.siteOwner;
                                    if (!pickup.validate())
                                        pickUpsToRemove.add(pickup);

                                    break;
                                }
                            }
                        }

                        pickupsNeedRefresh.removeAll(pickUpsToRemove);

                        // The emitted list holds the still-fresh points followed by the refreshed
                        // points that passed validate(). Points that had no cached row are kept
                        // among the still-fresh points.
                        pickupsCanBeUseWithoutRefresh.addAll(pickupsNeedRefresh);
                        cachePickups(pickupsCanBeUseWithoutRefresh);
                        basket.setPickups(pickupsCanBeUseWithoutRefresh);

                        return basket;
                    }
                });
    }

    /**
     * Runs the payment half of checkout in order: service-address check, order source, metadata,
     * newsletter, card payment, finishing the basket and analytics. The one-element array holds
     * the paymentHTML set by the card step, and the last map writes it back onto the emitted
     * basket. The array is created once per buildPaymentFunction call and shared by every
     * application of the returned function.
     */
    public Function<BasketDTO, Observable<BasketDTO>> buildPaymentFunction(final boolean subscribeEmail) {
        final String[] html = new String[1];
        return new Function<BasketDTO, Observable<BasketDTO>>() {
            @Override
            public Observable<BasketDTO> apply(@NonNull BasketDTO basketDTO_) throws Exception {
                return Observable.just(basketDTO_)
                        .flatMap(buildMetadataFunction())
                        .flatMap(buildOrderSourceUpdater())
                        .flatMap(buildPassThrough())
                        .flatMap(buildMetadataSubmit())
                        .flatMap(buildSubscriptionFunction(subscribeEmail))
                        .flatMap(buildPaymentTypeFunction())
                        .doOnNext(new Consumer<BasketDTO>() {
                            @Override
                            public void accept(@NonNull BasketDTO basketDTO) throws Exception {
                                // Captured right after the card step, because that is where
                                // paymentHTML is filled; for non-card payments it holds whatever
                                // the basket already had.
                                html[0] = basketDTO.paymentHTML;
                                CoreUtils.logDebug(LOG_TAG + "PAYMENT_TYPE_TAG", "html is " + html[0] + "basket payment type is " + basketDTO.paymentTypeId);
                            }
                        })
                        .flatMap(buildOrderIdFunction())
                        .doOnNext(new Consumer<BasketDTO>() {
                            @Override
                            public void accept(@NonNull BasketDTO basketDTO) throws Exception {
                                if (basketDTO != null) {
                                    String saleLocationId = SaleLocationDataProvider.getInstance().getSaleLocationId();
                                    if (saleLocationId != null)
                                        AnalyticsHelper.trackBasket(DatabaseProvider.getProvider(), saleLocationId, basketDTO);
                                    // NORMAL baskets are reported as orders. ONE_CLICK baskets are
                                    // reported with their order id and total price only when they
                                    // are not preorders.
                                    switch (getBasketType()) {
                                        case NORMAL:
                                            AppsFlyerTracker.trackOrder(basketDTO);
                                            break;
                                        case ONE_CLICK:
                                            if (!basketDTO.isPreorderBasket())
                                                AppsFlyerTracker.trackOrderOneClick(basketDTO.orderId, (float) basketDTO.getTotalPrice());
                                            break;
                                    }
                                }
                            }
                        })
                        .map(new Function<BasketDTO, BasketDTO>() {
                            @Override
                            public BasketDTO apply(@NonNull BasketDTO basketDTO) throws Exception {
                                basketDTO.paymentHTML = html[0];
                                return basketDTO;
                            }
                        });
            }
        };
    }

    /**
     * Asks for the status of an order by its id and sends the hide_reverse_distributions extra
     * with the request. No cache flag is touched.
     */
    public Observable<PaymentStatusJM> getPaymentStatus(String orderId) {
        Map<String, Object> data = new HashMap<>();
        data.put("order_id", orderId);

        ArrayList<String> extras = new ArrayList<>();
        extras.add("hide_reverse_distributions");
        data.put("extras", extras);

        RequestBody jsonBody = toJsonBody(data);

        return processObservable(BunnyServiceProvider.getApi().getPaymentStatus(jsonBody));
    }

    /**
     * True only for the two credit-card identifiers. Mastercard is checked separately by
     * isMastercardPayment, and buildPaymentTypeFunction treats both as card payments.
     */
    public boolean isCreditCardPayment(String paymentType) {
        return PaymentType.SberbankCreditCard.toString().equals(paymentType) || PaymentType.RaiffeisenCreditCard.toString().equals(paymentType);
    }

    public boolean isMastercardPayment(String paymentType) {
        return PaymentType.Mastercard.toString().equals(paymentType);
    }

    /**
     * For card payments, the basket is blocked, the payment options are read, a transaction is
     * placed for basket.total, and the order is paid with a null PIN. The redirection form and
     * return URLs from the pay response are stored on the basket. Other payment types pass through
     * with no request.
     */
    private Function<BasketDTO, ObservableSource<BasketDTO>> buildPaymentTypeFunction() {
        return new Function<BasketDTO, ObservableSource<BasketDTO>>() {
            @Override
            public ObservableSource<BasketDTO> apply(final BasketDTO basket) throws Exception {

                CoreUtils.logDebug(LOG_TAG + "PAYMENT_TYPE_TAG", "Текущий пеймент тайп " + basket.paymentTypeId);

                if (!isCreditCardPayment(basket.paymentTypeId) && !isMastercardPayment(basket.paymentTypeId)) {
                    return Observable.just(basket);
                } else {
                    return blockBasket()
                            .flatMap(new Function<BasketDTO, ObservableSource<PaymentTypeOptionsJM>>() {
                                @Override
                                public ObservableSource<PaymentTypeOptionsJM> apply(@NonNull BasketDTO basketDTO) throws Exception {
                                    return getPaymentTypeOptions(basketDTO.basket3Id);
                                }
                            })
                            .flatMap(new Function<PaymentTypeOptionsJM, ObservableSource<BasketDTO>>() {
                                @Override
                                public ObservableSource<BasketDTO> apply(PaymentTypeOptionsJM paymentTypeOptionsJM) throws Exception {

                                    // The default card option is used unless the basket is
                                    // Mastercard, or the server lists the SberbankCreditCard
                                    // option, in which case that option is chosen.
                                    PaymentType paymentType = PaymentType.RaiffeisenCreditCard;
                                    CoreUtils.logDebug(LOG_TAG + "PAYMENT_TYPE_TAG", "payments is " + paymentTypeOptionsJM.toString());
                                    if (basket.paymentTypeId.equals(PaymentType.Mastercard.toString()))
                                        paymentType = PaymentType.Mastercard;
                                    else {
                                        for (PaymentTypeOptionsJM.PaymentOption payment : paymentTypeOptionsJM.allPaymentTypes) {
                                            CoreUtils.logDebug(LOG_TAG + "PAYMENT_TYPE_TAG", "Доступные способы оплаты " + paymentTypeOptionsJM.allPaymentTypes);
                                            if (PaymentType.SberbankCreditCard.toString().equals(payment.paymentOptionName)) {
                                                paymentType = PaymentType.SberbankCreditCard;
                                                break;
                                            }
                                        }
                                    }

                                    // basket3Id and total come from the basket given to this step,
                                    // not from the one re-fetched by blockBasket.
                                    return placeTransaction(basket.basket3Id, paymentType.toString(), basket.total)
                                            .flatMap(new Function<PlaceTransactionJM, ObservableSource<BasketDTO>>() {
                                                @Override
                                                public ObservableSource<BasketDTO> apply(PlaceTransactionJM placeTransactionJM) throws Exception {

                                                    return payWithPinCode(basket.basket3Id, null)
                                                            .map(new Function<OrderPayJM, BasketDTO>() {
                                                                @Override
                                                                public BasketDTO apply(@NonNull OrderPayJM orderPayJM) throws Exception {
                                                                    basket.paymentHTML = orderPayJM.redirectionForm;

                                                                    if (orderPayJM.redirection != null) {
                                                                        if (orderPayJM.redirection.successReturnUrl != null) {
                                                                            // Only the part before the first question mark is
                                                                            // kept. Example: a return value done?x=1 is stored
                                                                            // as done, and a value without a question mark is
                                                                            // stored whole.
                                                                            int queryStart = orderPayJM.redirection.successReturnUrl.indexOf("?");
                                                                            basket.paymentHTMLSuccessUrl = queryStart >= 0 ? orderPayJM.redirection.successReturnUrl.substring(0, queryStart) : orderPayJM.redirection.successReturnUrl;
                                                                        }

                                                                        if (orderPayJM.redirection.failReturnUrl != null) {
                                                                            int queryStart = orderPayJM.redirection.failReturnUrl.indexOf("?");
                                                                            basket.paymentHTMLFailUrl = queryStart >= 0 ? orderPayJM.redirection.failReturnUrl.substring(0, queryStart) : orderPayJM.redirection.failReturnUrl;
                                                                        }
                                                                    }

                                                                    return basket;
                                                                }
                                                            })
                                                            .flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                                                                @Override
                                                                public ObservableSource<BasketDTO> apply(BasketDTO basketDTO) throws Exception {
                                                                    return Observable.just(basketDTO);
                                                                }
                                                            });
                                                }
                                            });
                                }
                            });
                }
            }
        };
    }

    /**
     * Ignores its input, clears basketCached and calls fetchBasket. The reload therefore takes the
     * uncached branch after any change request.
     */
    public <T> Function<T, ObservableSource<BasketDTO>> buildBasketRefreshFunction() {
        return new Function<T, ObservableSource<BasketDTO>>() {
            @Override
            public ObservableSource<BasketDTO> apply(T basket) throws Exception {
                CoreUtils.logDebug(LOG_TAG + "PAYMENT_TYPE_TAG", "Отработало обновление корзины");

                setBasketCached(false);

                return fetchBasket();
            }
        };
    }

    /**
     * A basket the server marks finished is replaced by a newly created one through loadBasket;
     * unfinished baskets pass through.
     */
    protected Function<BasketDTO, ObservableSource<BasketDTO>> buildFinishedCheck() {
        return new Function<BasketDTO, ObservableSource<BasketDTO>>() {
            @Override
            public ObservableSource<BasketDTO> apply(final BasketDTO basket) throws Exception {
                if (basket.finished) {
                    return loadBasket();
                } else {
                    return Observable.just(basket);
                }
            }
        };
    }

    /**
     * Merges every basket found for the user's email into the id stored under BASKET3_ID, skipping
     * the stored one itself. Example: stored A and found A, B, C gives merges B→A and C→A, and the
     * flag is set. The zip emits an empty MultiChannelJM after all merges answer, whatever status
     * each one returns; a failed merge request fails the zip.
     */
    protected Function<MultiChannelJM, ObservableSource<MultiChannelJM>> buildMultiChannelMerge() {
        return new Function<MultiChannelJM, ObservableSource<MultiChannelJM>>() {
            @Override
            public ObservableSource<MultiChannelJM> apply(final MultiChannelJM find) throws Exception {

                final String basket3Id = UserSettingsManager.getInstance()
                        .getString(UserSettingsManager.SettingsKeys.BASKET3_ID);

                // The flag is reset on every run, so it reflects only the merges started by this
                // call.
                needMergeMultiChannel = false;

                if (find.baskets != null && basket3Id != null && !find.baskets.isEmpty()) {

                    List<Observable<StatusOnlyJM>> obeservables = new ArrayList<>();

                    for (int i = 0; i < find.baskets.size(); i++) {
                        MultiChannelJM.MultichannelBasket one = find.baskets.get(i);

                        CoreUtils.logDebug(LOG_TAG, "basket3id cycle!!! размер" + find.baskets.size());

                        if (!one.basket3id.equals(basket3Id))
                            obeservables.add(mergeBaskets(one.basket3id, basket3Id));
                    }

                    if (!obeservables.isEmpty()) {
                        needMergeMultiChannel = true;
                        return Observable.zip(obeservables, new Function<Object[], MultiChannelJM>() {
                            @Override
                            public MultiChannelJM apply(@NonNull Object[] objects) throws Exception {

                                try {

                                    for (Object statusOnly : objects) {
                                        if (!((StatusOnlyJM) statusOnly).status.equals("ok"))
                                            throw new Exception("Что-то пошло не так!");
                                    }

                                } catch (Exception e) {

                                    return new MultiChannelJM();
                                }

                                return new MultiChannelJM();
                            }
                        });
                    }
                }

                return Observable.just(new MultiChannelJM());
            }
        };
    }

    /**
     * Decides whether the cached basket is stale for multichannel reasons. It refreshes when the
     * found list is null, or when any found basket id differs from the cached basket's id. An
     * empty found list, or one that holds only the cached id, keeps the current basket without a
     * request.
     */
    protected Function<MultiChannelJM, ObservableSource<BasketDTO>> buildMultiChannelRefresh() {
        return new Function<MultiChannelJM, ObservableSource<BasketDTO>>() {
            @Override
            public ObservableSource<BasketDTO> apply(final MultiChannelJM find) throws Exception {

                String basket3Id = null;

                final BehaviorSubject<BasketDTO> subject = getBasketSubject();
                BasketDTO currentBasket = null;

                if (subject.getValue() != null) {
                    currentBasket = subject.getValue();
                    basket3Id = currentBasket.basket3Id;
                }

                boolean needToRefresh = false;

                if (find.baskets != null && basket3Id != null && !find.baskets.isEmpty()) {
                    for (int i = 0; i < find.baskets.size(); i++) {
                        MultiChannelJM.MultichannelBasket one = find.baskets.get(i);

                        CoreUtils.logDebug(LOG_TAG, "basket3id cycle!!! размер" + find.baskets.size());

                        if (!one.basket3id.equals(basket3Id)) {
                            needToRefresh = true;
                            break;
                        }
                    }
                }

                // A null found list forces a refresh even when no basket is cached.
                needToRefresh = find.baskets != null ? needToRefresh : true;

                if (needToRefresh) {
                    setBasketCached(false);
                    return fetchBasket();
                } else {
                    return Observable.just(currentBasket);
                }
            }
        };
    }

    /**
     * Handles the find-or-create response. Non-NORMAL baskets only store the id. NORMAL baskets
     * store it too, except under the split-basket guard. Then, for a cached, confirmed user with a
     * userId and a cached basket that is not a preorder, the baskets found for the user's email
     * are merged into the stored one.
     */
    public Function<FindOrCreateBasketJM, ObservableSource<MultiChannelJM>> buildFindOrCreateFunction() {
        return new Function<FindOrCreateBasketJM, ObservableSource<MultiChannelJM>>() {
            @Override
            public ObservableSource<MultiChannelJM> apply(FindOrCreateBasketJM find) throws Exception {

                Observable<MultiChannelJM> resultBasket;

                if (getBasketType() != BasketType.NORMAL) {
                    // Для необычных корзин только запоминаем идентификатор
                    UserSettingsManager.getInstance().putString(find.basket3Id, UserSettingsManager.SettingsKeys.BASKET3_ID);

                    resultBasket = Observable.just(new MultiChannelJM());
                } else {
                    // Если корзина splitted и текущим экраном является один из 3-х - не меняем корзину если это уже splitted корзина,
                    // берем любую. Во всех остальных случаях не касаемся идентификаторов корзин.
                    if (BasketReviewSplitter.getInstance().getBasketId() != null && (NavigationActivity.getInstance().isCheckoutStep(NavigationActivity.getCurrentFragment()) || NavigationActivity.getCurrentFragment() instanceof UpdatedCheckoutFragmentTablet || NavigationActivity.getCurrentFragment() instanceof ConfirmPaymentBonusesFragment)) {
                        resultBasket = Observable.just(new MultiChannelJM());
                    } else {
                        // Обычный флоу
                        UserSettingsManager.getInstance().putString(find.basket3Id, UserSettingsManager.SettingsKeys.BASKET3_ID);

                        // Without cached user info, this returns right away, but the basket id has
                        // already been stored.
                        UserInfoDescriptor userInfo = UserInfoDataProvider.getInstance().getCachedUserInfo();

                        if (userInfo == null) {
                            return Observable.just(new MultiChannelJM());
                        }

                        String userId = userInfo.userId;
                        boolean userConfirmed = userInfo.isConfirmed;

                        BehaviorSubject<BasketDTO> subject = getBasketSubject();
                        BasketDTO currentBasket = null;

                        if (subject.getValue() != null)
                            currentBasket = subject.getValue();


                        // currentBasket is the value cached before this fetch, so the first load
                        // after start, with an empty subject, never merges.
                        if (userId == null || !userConfirmed || currentBasket == null || currentBasket.isPreorderBasket()) {
                            resultBasket = Observable.just(new MultiChannelJM());
                        } else {
                            resultBasket = getBasketSessionIdForEmail(userInfo.email)
                                    .flatMap(buildMultiChannelMerge());
                        }
                    }
                }

                return resultBasket;
            }
        };
    }

    /**
     * Counterpart of buildFindOrCreateFunction for the cached branch of fetchBasket. It runs the
     * same guards but calls buildMultiChannelRefresh, which reloads, instead of merging.
     */
    public Function<BasketDTO, ObservableSource<BasketDTO>> buildBasketLoadFunction() {
        return new Function<BasketDTO, ObservableSource<BasketDTO>>() {
            @Override
            public ObservableSource<BasketDTO> apply(BasketDTO basketDTO) throws Exception {
                Observable<BasketDTO> resultBasket;

                if (getBasketType() != BasketType.NORMAL) {
                    resultBasket = Observable.just(basketDTO);
                } else {
                    // После loadGiftItems проверка мультиканала пропускается один раз
                    if (!firstLoad == true) {
                        firstLoad = true;
                        resultBasket = Observable.just(basketDTO);
                    } else {
                        // Если корзина splitted и текущим экраном является один из 3-х - не меняем корзину если это уже splitted корзина,
                        // берем любую. Во всех остальных случаях не касаемся идентификаторов корзин.
                        if (BasketReviewSplitter.getInstance().getBasketId() != null && (NavigationActivity.getInstance().isCheckoutStep(NavigationActivity.getCurrentFragment()) || NavigationActivity.getCurrentFragment() instanceof UpdatedCheckoutFragmentTablet || NavigationActivity.getCurrentFragment() instanceof ConfirmPaymentBonusesFragment)) {
                            resultBasket = Observable.just(basketDTO);
                        } else {
                            // Обычный флоу

                            UserInfoDescriptor userInfo = UserInfoDataProvider.getInstance().getCachedUserInfo();

                            if (userInfo == null) {
                                return Observable.just(basketDTO);
                            }

                            String userId = userInfo.userId;
                            boolean userConfirmed = userInfo.isConfirmed;

                            if (userId == null || !userConfirmed || basketDTO == null || basketDTO.isPreorderBasket()) {
                                resultBasket = Observable.just(basketDTO);
                            } else {
                                resultBasket = getBasketSessionIdForEmail(userInfo.email)
                                        .flatMap(buildMultiChannelRefresh());
                            }
                        }
                    }
                }

                return resultBasket;
            }
        };
    }

    /**
     * A terminated subject can no longer emit, so a fresh one is made. The previous cached value
     * is lost, and subscribers of the old subject receive nothing more.
     */
    protected BehaviorSubject<BasketDTO> getBasketSubject() {
        if (basketSubject == null || basketSubject.hasThrowable() || basketSubject.hasComplete()) {
            basketSubject = BehaviorSubject.create();
        }

        return basketSubject;
    }

    /**
     * Publishes the basket and marks it as cached. This is the only place basketCached becomes
     * true.
     */
    protected void cacheBasket(BasketDTO basketDTO) {
        getBasketSubject().onNext(basketDTO);

        CoreUtils.logDebug(LOG_TAG + "PAYMENT_TYPE_TAG", "Кешируем корзину" + basketDTO.basket3Id);

        setBasketCached(true);
    }

    public void setBasketCached(boolean basketCached) {
        this.basketCached = basketCached;
    }

    public void setBasketNeedsRefresh(boolean basketNeedsRefresh) {
        this.basketNeedsRefresh = basketNeedsRefresh;
    }

    /**
     * Same recreate-on-termination rule as getBasketSubject, applied to the deliveries list; the
     * pickups and count subjects below follow it too.
     */
    protected BehaviorSubject<ArrayList<DeliveryDTO>> getDeliveriesSubject() {
        if (deliveriesSubject == null || deliveriesSubject.hasThrowable() || deliveriesSubject.hasComplete()) {
            deliveriesSubject = BehaviorSubject.create();
        }

        return deliveriesSubject;
    }

    protected void cacheDeliveries(ArrayList<DeliveryDTO> deliveries) {
        getDeliveriesSubject().onNext(deliveries);

        setDeliveriesLoaded(true);
    }

    protected void setDeliveriesLoaded(boolean deliveriesLoaded) {
        this.deliveriesLoaded = deliveriesLoaded;
    }

    protected BehaviorSubject<ArrayList<PickupPointDTO>> getPickupsSubject() {
        if (pickupPointsSubject == null || pickupPointsSubject.hasThrowable() || pickupPointsSubject.hasComplete()) {
            pickupPointsSubject = BehaviorSubject.create();
        }

        return pickupPointsSubject;
    }

    protected void cachePickups(ArrayList<PickupPointDTO> pickups) {
        getPickupsSubject().onNext(pickups);

        setPickupsLoaded(true);
    }

    protected void setPickupsLoaded(boolean pickupsLoaded) {
        this.pickupsLoaded = pickupsLoaded;
    }

    protected BehaviorSubject<Integer> getCountSubject() {
        if (countSubject == null || countSubject.hasThrowable() || countSubject.hasComplete()) {
            countSubject = BehaviorSubject.create();
        }

        return countSubject;
    }

    /**
     * Publishes the count and marks it loaded; the setters in the request helpers clear that mark
     * again.
     */
    protected void cacheCount(int count) {
        getCountSubject().onNext(count);

        setCountLoaded(true);
    }

    protected void setCountLoaded(boolean countLoaded) {
        this.countLoaded = countLoaded;
    }

    /**
     * The request body holds only the basket type and sale location. All four cache flags are
     * cleared when this method is called, while the chain is being built, not when the request
     * later runs.
     */
    protected Observable<NewBasketJM> createBasket(String sessionId, String saleLocationId) {
        Map<String, Object> data = new HashMap<>();

        data.put("basket_type", getBasketType().toString());
        data.put("sale_location_id", saleLocationId);

        RequestBody jsonBody = toJsonBody(data);

        setBasketCached(false);
        setDeliveriesLoaded(false);
        setPickupsLoaded(false);
        setCountLoaded(false);

        return processObservable(BunnyServiceProvider.getPaymentApi().newBasket(jsonBody));
    }

    /**
     * Same flag clearing and body as createBasket, but with the basket type passed in and sent to
     * the find-or-create endpoint.
     */
    protected Observable<FindOrCreateBasketJM> findOrCreateBasket(String sessionId, BasketType basketType, String saleLocationId) {
        Map<String, Object> data = new HashMap<>();

        data.put("basket_type", basketType.toString());
        data.put("sale_location_id", saleLocationId);

        RequestBody jsonBody = toJsonBody(data);

        setBasketCached(false);
        setDeliveriesLoaded(false);
        setPickupsLoaded(false);
        setCountLoaded(false);

        return processObservable(BunnyServiceProvider.getPaymentApi().findOrCreateBasket(jsonBody));
    }

    /**
     * Read-only request by id; it leaves all cache flags untouched.
     */
    protected Observable<GetBasketJM> getBasketById(String basket3Id) {
        Map<String, Object> data = new HashMap<>();
        data.put("basket3_id", basket3Id);

        RequestBody jsonBody = toJsonBody(data);

        return processObservable(BunnyServiceProvider.getApi().getBasket(jsonBody));
    }

    /**
     * Clears basketCached, so the fetchBasket after buildOrderSourceUpdater reloads rather than
     * reusing the locally edited source.
     */
    protected Observable<StatusOnlyJM> setOrderSource(String basket3Id, String orderSource) {
        Map<String, Object> data = new HashMap<>();
        data.put("basket3_id", basket3Id);
        data.put("order_source", orderSource);

        RequestBody jsonBody = toJsonBody(data);

        setBasketCached(false);

        return processObservable(BunnyServiceProvider.getApi().setOrderSource(jsonBody));
    }

    /**
     * Returns the baskets the server links to the email; buildMultiChannelMerge and
     * buildMultiChannelRefresh read them from MultiChannelJM.baskets.
     */
    protected Observable<MultiChannelJM> getBasketSessionIdForEmail(String email) {
        Map<String, Object> data = new HashMap<>();
        data.put("email", email);

        RequestBody jsonBody = toJsonBody(data);

        return processObservable(BunnyServiceProvider.getApi().findMultiChannelBaskets(jsonBody));
    }


    /**
     * Moves the content of basket3IdFrom into basket3IdTo on the server and clears basketCached.
     */
    public Observable<StatusOnlyJM> mergeBaskets(String basket3IdFrom, String basket3IdTo) {
        Map<String, Object> data = new HashMap<>();
        data.put("basket3_id_from", basket3IdFrom);
        data.put("basket3_id_to", basket3IdTo);

        RequestBody jsonBody = toJsonBody(data);

        setBasketCached(false);

        return processObservable(BunnyServiceProvider.getApi().mergeBaskets(jsonBody));
    }

    /**
     * Uses the incrementCount endpoint, sending the basket type and the sale location as
     * stock_location_id, and asks for a short response.
     */
    protected Observable<SetCountJM> setItemCount(String basketId, String basketTy, ItemCard item, int count, String saleLocationId) {
        Map<String, Object> data = new HashMap<>();
        data.put("basket3_id", basketId);
        data.put("basket_type", basketTy);
        data.put("article", item.article);
        data.put("count", count);
        data.put("short_response", true);
        data.put("stock_location_id", saleLocationId);

        RequestBody jsonBody = toJsonBody(data);

        setBasketCached(false);
        setDeliveriesLoaded(false);
        setPickupsLoaded(false);
        setCountLoaded(false);

        return processObservable(BunnyServiceProvider.getApi().incrementCount(jsonBody));
    }

    /**
     * Variant of setItemCount that calls the setCount endpoint with only the basket id, article
     * and count.
     */
    protected Observable<SetCountJM> setItemCountShort(String basketId, ItemCard item, int count) {
        Map<String, Object> data = new HashMap<>();
        data.put("basket3_id", basketId);
        data.put("article", item.article);
        data.put("count", count);

        RequestBody jsonBody = toJsonBody(data);

        setBasketCached(false);
        setDeliveriesLoaded(false);
        setPickupsLoaded(false);
        setCountLoaded(false);

        return processObservable(BunnyServiceProvider.getApi().setCount(jsonBody));
    }

    /**
     * Article numbers are sent as strings, while count stays numeric. This helper clears the same
     * four flags as item changes.
     */
    protected Observable<SetCountJM> addService(String basketId, int article, int serviceArticle, int count) {
        Map<String, Object> data = new HashMap<>();
        data.put("basket3_id", basketId);
        data.put("article", String.valueOf(article));
        data.put("service_article", String.valueOf(serviceArticle));
        data.put("count", count);

        RequestBody jsonBody = toJsonBody(data);

        setBasketCached(false);
        setDeliveriesLoaded(false);
        setPickupsLoaded(false);
        setCountLoaded(false);

        return processObservable(BunnyServiceProvider.getApi().incrementServiceCount(jsonBody));
    }

    /**
     * Same body as addService, sent to the setServiceCount endpoint.
     */
    protected Observable<SetCountJM> removeService(String basketId, int article, int serviceArticle, int count) {
        Map<String, Object> data = new HashMap<>();
        data.put("basket3_id", basketId);
        data.put("article", String.valueOf(article));
        data.put("service_article", String.valueOf(serviceArticle));
        data.put("count", count);

        RequestBody jsonBody = toJsonBody(data);

        setBasketCached(false);
        setDeliveriesLoaded(false);
        setPickupsLoaded(false);
        setCountLoaded(false);

        return processObservable(BunnyServiceProvider.getApi().setServiceCount(jsonBody));
    }

    /**
     * Sends the coupon code and clears all four flags, so deliveries and pickups are requested
     * again at the next checkout.
     */
    protected Observable<StatusOnlyJM> applyCoupon(String basketId, String coupon) {
        Map<String, Object> data = new HashMap<>();
        data.put("basket3_id", basketId);
        data.put("coupon_code", coupon);

        RequestBody jsonBody = toJsonBody(data);

        setBasketCached(false);
        setDeliveriesLoaded(false);
        setPickupsLoaded(false);
        setCountLoaded(false);

        return processObservable(BunnyServiceProvider.getApi().setCouponCode(jsonBody));
    }

    /**
     * user_id is sent only when it is non-null and not empty. Unlike the other writers, this
     * leaves basketCached alone, and buildContactsUpdater republishes the basket itself.
     */
    protected Observable<StatusOnlyJM> updateContacts(final String basketId, final ContactsDataDTO contacts) {
        Map<String, Object> data = new HashMap<>();
        data.put("basket3_id", basketId);
        if (contacts.userId != null && !contacts.userId.equals(""))
            data.put("user_id", contacts.userId);
        data.put("surname", contacts.surname);
        data.put("name", contacts.name);
        data.put("email", contacts.email);
        data.put("phone", contacts.phoneNormalized);

        RequestBody jsonBody = toJsonBody(data);

        return processObservable(BunnyServiceProvider.getApi().setCustomerData(jsonBody));
    }

    /**
     * Binds the basket to the user with update_customer_data set to true; only basketCached is
     * cleared.
     */
    public Observable<StatusOnlyJM> updateCustomerData(String basketId, String userToken) {
        Map<String, Object> data = new HashMap<>();
        data.put("basket3_id", basketId);
        data.put("user_id", userToken);
        data.put("update_customer_data", true);

        RequestBody jsonBody = toJsonBody(data);

        setBasketCached(false);

        return processObservable(BunnyServiceProvider.getApi().setCustomerUserId(jsonBody));
    }

    /**
     * Returns the raw offers that buildDeliveryFunction sorts into courier options and pickup
     * points.
     */
    protected Observable<ArrayList<GetDeliveryOffersJM>> getDeliveryOffers(String basketId) {
        Map<String, Object> data = new HashMap<>();
        data.put("basket3_id", basketId);

        RequestBody jsonBody = toJsonBody(data);

        return processObservable(BunnyServiceProvider.getApi().getDeliveryOffers(jsonBody));
    }

    /**
     * Choosing an offer clears all four flags, so the next checkout loads offers and pickup points
     * again.
     */
    protected Observable<StatusOnlyJM> selectDeliveryOffer(final String basketId, String deliveryOfferId) {
        Map<String, Object> data = new HashMap<>();
        data.put("basket3_id", basketId);
        data.put("delivery_offer_id", deliveryOfferId);

        RequestBody jsonBody = toJsonBody(data);

        setBasketCached(false);
        setDeliveriesLoaded(false);
        setPickupsLoaded(false);
        setCountLoaded(false);

        return processObservable(BunnyServiceProvider.getApi().setDeliveryOfferId(jsonBody));
    }

    protected Observable<StatusOnlyJM> setAddress(String basketId, final String addressId) {
        Map<String, Object> data = new HashMap<>();
        data.put("basket3_id", basketId);
        data.put("address", addressId);

        RequestBody jsonBody = toJsonBody(data);

        setBasketCached(false);
        setDeliveriesLoaded(false);
        setPickupsLoaded(false);
        setCountLoaded(false);

        return processObservable(BunnyServiceProvider.getApi().setDeliveryAddress(jsonBody));
    }

    /**
     * The date is sent as yyyy-MM-dd. Only basketCached and countLoaded are cleared, so cached
     * deliveries and pickups stay in use.
     */
    protected Observable<StatusOnlyJM> setDeliveryDate(String basketId, Date deliveryDate) {
        Map<String, Object> data = new HashMap<>();
        data.put("basket3_id", basketId);
        data.put("delivery_date_iso8601", CoreUtils.formatDate(deliveryDate, "yyyy-MM-dd"));

        RequestBody jsonBody = toJsonBody(data);

        setBasketCached(false);
        setCountLoaded(false);

        return processObservable(BunnyServiceProvider.getApi().setDeliveryDate(jsonBody));
    }

    /**
     * Shares the setDeliveryOptions endpoint with setPickupDatetime but sends
     * delivery_interval_id, and clears the same two flags as setDeliveryDate.
     */
    protected Observable<StatusOnlyJM> setDeliveryInterval(String basketId, String intervalId) {
        Map<String, Object> data = new HashMap<>();
        data.put("basket3_id", basketId);
        data.put("delivery_interval_id", intervalId);

        RequestBody jsonBody = toJsonBody(data);

        setBasketCached(false);
        setCountLoaded(false);

        return processObservable(BunnyServiceProvider.getApi().setDeliveryOptions(jsonBody));
    }

    protected Observable<StatusOnlyJM> selectPickupLocation(final String basketId, String pickupLocationId) {
        Map<String, Object> data = new HashMap<>();
        data.put("basket3_id", basketId);
        data.put("pickup_location_id", pickupLocationId);

        RequestBody jsonBody = toJsonBody(data);

        setBasketCached(false);
        setDeliveriesLoaded(false);
        setPickupsLoaded(false);
        setCountLoaded(false);

        return processObservable(BunnyServiceProvider.getApi().setPickupLocationId(jsonBody));
    }

    /**
     * Same endpoint as setDeliveryInterval but sends pickup_datetime_available, leaving deliveries
     * and pickups cached.
     */
    protected Observable<StatusOnlyJM> setPickupDatetime(String basketId, String pickupDatetimeAvailable) {
        Map<String, Object> data = new HashMap<>();
        data.put("basket3_id", basketId);
        data.put("pickup_datetime_available", pickupDatetimeAvailable);

        RequestBody jsonBody = toJsonBody(data);

        setBasketCached(false);
        setCountLoaded(false);

        return processObservable(BunnyServiceProvider.getApi().setDeliveryOptions(jsonBody));
    }

    /**
     * Sends the address used for services, under the same address key as setAddress but to its own
     * endpoint, and clears all four flags.
     */
    protected Observable<StatusOnlyJM> setServiceAddress(String basketId, final String address) {
        Map<String, Object> data = new HashMap<>();
        data.put("basket3_id", basketId);
        data.put("address", address);

        RequestBody jsonBody = toJsonBody(data);

        setBasketCached(false);
        setDeliveriesLoaded(false);
        setPickupsLoaded(false);
        setCountLoaded(false);

        return processObservable(BunnyServiceProvider.getApi().setServiceAddress(jsonBody));
    }

    /**
     * Read-only request; buildPaymentTypeFunction scans allPaymentTypes in the response for the
     * card option it may prefer.
     */
    public Observable<PaymentTypeOptionsJM> getPaymentTypeOptions(String basketId) {
        Map<String, Object> data = new HashMap<>();
        data.put("basket3_id", basketId);

        RequestBody jsonBody = toJsonBody(data);

        return processObservable(BunnyServiceProvider.getApi().getPaymentTypeOptions(jsonBody));
    }


    /**
     * Sends the enum's string value and clears all four flags.
     */
    public Observable<StatusOnlyJM> setPaymentType(String basketId, PaymentType type) {
        Map<String, Object> data = new HashMap<>();
        data.put("basket3_id", basketId);
        data.put("payment_type", type.toString());

        RequestBody jsonBody = toJsonBody(data);

        setBasketCached(false);
        setDeliveriesLoaded(false);
        setPickupsLoaded(false);
        setCountLoaded(false);

        return processObservable(BunnyServiceProvider.getApi().setPaymentType(jsonBody));
    }

    /**
     * Starts the payment process, which the DTO records as blocked; unblockBasket(String) cancels
     * it. Both clear only basketCached.
     */
    protected Observable<StatusOnlyJM> blockBasket(String basketId) {
        Map<String, Object> data = new HashMap<>();
        data.put("basket3_id", basketId);

        RequestBody jsonBody = toJsonBody(data);

        setBasketCached(false);

        return processObservable(BunnyServiceProvider.getApi().startPaymentProcess(jsonBody));
    }

    protected Observable<StatusOnlyJM> unblockBasket(String basketId) {
        Map<String, Object> data = new HashMap<>();
        data.put("basket3_id", basketId);

        RequestBody jsonBody = toJsonBody(data);

        setBasketCached(false);

        return processObservable(BunnyServiceProvider.getApi().cancelPaymentProcess(jsonBody));
    }

    /**
     * Read-only request for the basket's CRM maximum sum; no flags are cleared.
     */
    protected Observable<CRMMaxSumJM> getCrmMaxSum(String basketId) {
        Map<String, Object> data = new HashMap<>();
        data.put("basket3_id", basketId);

        RequestBody jsonBody = toJsonBody(data);

        return processObservable(BunnyServiceProvider.getApi().getCrmMaxSum(jsonBody));
    }

    /**
     * The amount is sent as the int taken from basket.total; no cache flag is changed.
     */
    public Observable<PlaceTransactionJM> placeTransaction(String basketId, String paymentOptionName, int amount) {
        Map<String, Object> data = new HashMap<>();
        data.put("basket3_id", basketId);
        data.put("payment_option_name", paymentOptionName);
        data.put("amount", amount);

        RequestBody jsonBody = toJsonBody(data);

        return processObservable(BunnyServiceProvider.getApi().placeTransaction(jsonBody));
    }

    /**
     * Pays the order. HTTP errors are turned into an OrderPayException that carries the server's
     * public messages. The mapping is attached before processObservable wraps the call.
     */
    protected Observable<OrderPayJM> payWithPinCode(String basketId, String pinCode) {
        Map<String, Object> data = new HashMap<>();
        data.put("basket3_id", basketId);
        data.put("pin_code", pinCode);

        RequestBody jsonBody = toJsonBody(data);

        return processObservable(
                BunnyServiceProvider.getApi()
                        .payOrder(jsonBody).onErrorResumeNext(new Function<Throwable, ObservableSource<? extends OrderPayJM>>() {
                            @Override
                            public ObservableSource<? extends OrderPayJM> apply(Throwable throwable) throws Exception {
                                String errorMessage = "";

                                // Other errors keep an empty message and fall back to the default
                                // text. If the error body is not JSON with an errors array, the
                                // parsing exception fails the stream instead.
                                if (throwable instanceof HttpException) {
                                    HttpException httpException = (HttpException) throwable;
                                    Response<?> resp = httpException.response();

                                    String error = new String(resp.errorBody().bytes(), "UTF-8");
                                    JSONObject obj = new JSONObject(error);
                                    JSONArray array = obj.getJSONArray("errors");

                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject err = (JSONObject) array.get(i);
                                        errorMessage += err.getString("public_message") + "\n";
                                    }
                                }

                                // Drops the newline after the last message. Example: messages A
                                // and B give "A\nB".
                                errorMessage = errorMessage.isEmpty() ? "Что-то пошло не так" : errorMessage.substring(0, errorMessage.length()-1);
                                return Observable.error(new OrderPayException(errorMessage));
                            }
                        })

        );
    }

    /**
     * Identifies the subscriber by user_id when it is known, and by email otherwise. The mailing
     * list and channel are fixed, and initiatedSource is sent as vendor.
     */
    protected Observable<com.brimeto.newCore.jsonMirrors.user.SubscriptionJM> subscribeToNewsletter(String userId, String userName, String userEmail, String initiatedSource, String saleLocationId) {
        Map<String, Object> data = new HashMap<>();
        if (userId != null)
            data.put("user_id", userId);
        else
            data.put("email", userEmail);

        data.put("name", userName);
        data.put("mailing_list_id", "mm_promo");
        data.put("channel", "email");
        data.put("sale_location_id", saleLocationId);
        data.put("source", BunnyServiceProvider.getSource());
        data.put("initiated_ip", CoreUtils.getLocalIpAddress());
        data.put("initiated_source", BunnyServiceProvider.getCallingDevice());
        data.put("vendor", initiatedSource);

        RequestBody jsonBody = toJsonBody(data);

        return processObservable(BunnyServiceProvider.getApi().subscribe(jsonBody));
    }

    protected Observable<MetadataRequirementsJM> getMetadataRequirements(String basketId) {
        Map<String, Object> data = new HashMap<>();
        data.put("basket3_id", basketId);

        RequestBody jsonBody = toJsonBody(data);

        return processObservable(BunnyServiceProvider.getApi().getMetadataRequirements(jsonBody));
    }

    /**
     * Sends the built metadata list unchanged; basketCached is not cleared here.
     */
    protected Observable<StatusOnlyJM> setMetadata(String basketId, ArrayList<Metadata> metadata) {
        Map<String, Object> data = new HashMap<>();
        data.put("basket3_id", basketId);
        data.put("metadata", metadata);

        RequestBody jsonBody = toJsonBody(data);

        return processObservable(BunnyServiceProvider.getApi().saveItemMetadata(jsonBody));
    }

    /**
     * order_id is sent explicitly as null. Finishing clears all four flags, and
     * buildOrderIdFunction copies the returned orderId onto the basket.
     */
    protected Observable<BasketFinishJM> finishBasket(String basketId) {
        Map<String, Object> data = new HashMap<>();
        data.put("basket3_id", basketId);
        data.put("order_id", null);

        RequestBody jsonBody = toJsonBody(data);

        setBasketCached(false);
        setDeliveriesLoaded(false);
        setPickupsLoaded(false);
        setCountLoaded(false);

        return processObservable(BunnyServiceProvider.getApi().finishBasket(jsonBody));
    }

    /**
     * A basket passes when it has no services or has a non-empty serviceAddress. The check reads
     * the availableDeliveries and availablePickupPoints lists that buildDeliveryFunction set
     * earlier in checkout.
     */
    private Function<BasketDTO, ObservableSource<BasketDTO>> buildMetadataFunction() {
        return new Function<BasketDTO, ObservableSource<BasketDTO>>() {
            @Override
            public ObservableSource<BasketDTO> apply(BasketDTO basket) throws Exception {
                if (!basket.hasServices() || (basket.serviceAddress != null && !basket.serviceAddress.equals("")))
                    return Observable.just(basket);
                // Для услуг нужен адрес; флаг исключения показывает, есть ли доставки или самовывозы
                else if (basket.availableDeliveries.isEmpty() && basket.availablePickupPoints.isEmpty())
                    throw new ServiceAddressRequiredException(false);
                else
                    throw new ServiceAddressRequiredException(true);
            }
        };
    }

    /**
     * Makes the server order source match the device and basket type, unblocking the basket before
     * it writes. When the source already matches, no request is sent.
     */
    private Function<BasketDTO, ObservableSource<BasketDTO>> buildOrderSourceUpdater() {
        return new Function<BasketDTO, ObservableSource<BasketDTO>>() {
            @Override
            public ObservableSource<BasketDTO> apply(final BasketDTO basket) throws Exception {
                final StringBuilder orderSource = new StringBuilder();
                // Example: a one-click basket on a phone needs smartphone_android_quick_order, and
                // a normal basket on a tablet needs tablet_android.
                orderSource.append(CoreUtils.isTablet() ? "tablet_android" : "smartphone_android");
                if (BasketType.ONE_CLICK.toString().equals(basket.basketType))
                    orderSource.append("_quick_order");

                if (!orderSource.toString().equals(basket.orderSource)) {
                    return Observable.just(basket)
                            .flatMap(buildUnblockFunction())
                            .flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                                @Override
                                public ObservableSource<BasketDTO> apply(BasketDTO basketDTO) throws Exception {
                                    return setOrderSource(basket.basket3Id, orderSource.toString())
                                            .map(new Function<StatusOnlyJM, BasketDTO>() {
                                                @Override
                                                public BasketDTO apply(StatusOnlyJM statusOnlyJM) throws Exception {
                                                    basket.orderSource = orderSource.toString();
                                                    return basket;
                                                }
                                            });
                                }
                            });
                } else {
                    return Observable.just(basket);
                }
            }
        };
    }

    /**
     * Re-emits its input unchanged; the chains use it as a final step.
     */
    private Function<BasketDTO, Observable<BasketDTO>> buildPassThrough() {
        return new Function<BasketDTO, Observable<BasketDTO>>() {
            @Override
            public Observable<BasketDTO> apply(BasketDTO basketDTO) throws Exception {
                return Observable.just(basketDTO);
            }
        };
    }

    /**
     * Only baskets with digital items or warranties submit metadata. Any failure in that
     * submission, including an empty metadata list, is swallowed and the input basket is emitted,
     * so checkout continues.
     */
    private Function<BasketDTO, ObservableSource<BasketDTO>> buildMetadataSubmit() {
        return new Function<BasketDTO, ObservableSource<BasketDTO>>() {
            @Override
            public ObservableSource<BasketDTO> apply(@NonNull BasketDTO basketDTO) throws Exception {
                if (!basketDTO.hasDigitalItems() && !basketDTO.hasWarranties())
                    return Observable.just(basketDTO);
                else
                    return Observable.just(basketDTO)
                            .flatMap(buildUnblockFunction())
                            .flatMap(buildMetadataSubmitFunction())
                            .onErrorReturnItem(basketDTO);
            }
        };
    }

    /**
     * Reads the requirements, builds metadata from the basket's contacts and saves it. An empty
     * result raises an exception that buildMetadataSubmit turns back into the basket.
     */
    private Function<BasketDTO, ObservableSource<BasketDTO>> buildMetadataSubmitFunction() {
        return new Function<BasketDTO, ObservableSource<BasketDTO>>() {
            @Override
            public ObservableSource<BasketDTO> apply(final BasketDTO basket) throws Exception {
                return getMetadataRequirements(basket.basket3Id)
                        .flatMap(new Function<MetadataRequirementsJM, ObservableSource<StatusOnlyJM>>() {
                            @Override
                            public ObservableSource<StatusOnlyJM> apply(MetadataRequirementsJM metadataRequirements) throws Exception {

                                ArrayList<Metadata> metadata = buildMetadata(metadataRequirements, basket);

                                if (metadata == null || metadata.isEmpty())
                                    throw new Exception("");

                                return setMetadata(basket.basket3Id, metadata);
                            }
                        })
                        .flatMap(new Function<StatusOnlyJM, ObservableSource<BasketDTO>>() {
                            @Override
                            public ObservableSource<BasketDTO> apply(StatusOnlyJM statusOnlyJM) throws Exception {
                                return Observable.just(basket);
                            }
                        });

            }
        };
    }

    /**
     * Creates one Metadata per pair of required article and line metadata id of that article in
     * the basket, each carrying one Data entry per requirement. A null requirements list gives an
     * empty result.
     */
    private ArrayList<Metadata> buildMetadata(MetadataRequirementsJM metadataRequirements, BasketDTO basketDTO) {
        ArrayList<Metadata> metadata = new ArrayList<>();

        if (metadataRequirements.articlesRequirements != null)
            for (ArticlesRequirementJM ar : metadataRequirements.articlesRequirements) {
                String article = ar.article;

                ArrayList<String> metadataIds = basketDTO.getItemMetadataIds(ar.article);

                if (metadataIds != null && !metadataIds.isEmpty())
                    for (String id : metadataIds) {
                        Metadata metadataDTO = new Metadata();
                        metadataDTO.article = article;
                        metadataDTO.line_item_metadata_id = id;

                        if (ar.requirements != null && !ar.requirements.isEmpty())
                            for (RequirementsJM req : ar.requirements) {
                                Data data = new Data();
                                data.name = req.nameParameter;
                                data.value = "";

                                // Email, Name and Surname match ignoring letter case, while a
                                // phone parameter matches when its name contains Phone or phone.
                                // Other parameters are sent with an empty value. Example:
                                // requirements Email and City for one line give Email =
                                // customerEmail and City = "".
                                if (data.name.equalsIgnoreCase("Email"))
                                    data.value = basketDTO.customerEmail;
                                else if (data.name.equalsIgnoreCase("Name"))
                                    data.value = basketDTO.customerName;
                                else if (data.name.equalsIgnoreCase("Surname"))
                                    data.value = basketDTO.customerSurname;
                                else if (data.name.contains("Phone") || data.name.contains("phone"))
                                    data.value = basketDTO.customerPhone;

                                metadataDTO.data.add(data);
                            }

                        metadata.add(metadataDTO);
                    }
            }

        return metadata;
    }

    /**
     * Subscribes the basket's customer to the newsletter when asked. The basket is emitted whether
     * or not the subscription succeeds.
     */
    private Function<BasketDTO, ObservableSource<BasketDTO>> buildSubscriptionFunction(final boolean subscribeEmail) {
        return new Function<BasketDTO, ObservableSource<BasketDTO>>() {
            @Override
            public ObservableSource<BasketDTO> apply(final BasketDTO basket) throws Exception {
                if (subscribeEmail) {
                    // A basket without digital items is reported as checkout_1clk, and one with
                    // digital items as checkout.
                    String source = !basket.hasDigitalItems() ? "checkout_1clk" : "checkout";
                    final String saleLocationId = SaleLocationDataProvider.getInstance().getSaleLocationId();


                    return subscribeToNewsletter(basket.customerUserId, basket.customerName, basket.customerEmail, source, saleLocationId)
                            .flatMap(new Function<com.brimeto.newCore.jsonMirrors.user.SubscriptionJM, ObservableSource<BasketDTO>>() {
                                @Override
                                public Observable<BasketDTO> apply(@NonNull com.brimeto.newCore.jsonMirrors.user.SubscriptionJM subscriptionJM) throws Exception {
                                    return Observable.just(basket);
                                }
                            })
                            .onErrorReturnItem(basket)
                            .subscribeOn(Schedulers.newThread());
                } else {
                    return Observable.just(basket);
                }
            }
        };
    }

    /**
     * Finishes an unfinished basket and stores the returned orderId on the same DTO. An already
     * finished basket passes through with the orderId it has.
     */
    public Function<BasketDTO, ObservableSource<BasketDTO>> buildOrderIdFunction() {
        return new Function<BasketDTO, ObservableSource<BasketDTO>>() {
            @Override
            public ObservableSource<BasketDTO> apply(BasketDTO basket) throws Exception {
                return Observable.just(basket)
                        .flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                            @Override
                            public ObservableSource<BasketDTO> apply(final BasketDTO basket) throws Exception {
                                if (basket.finished)
                                    return Observable.just(basket);
                                else
                                    return finishBasket(basket.basket3Id)
                                            .map(new Function<BasketFinishJM, BasketDTO>() {
                                                @Override
                                                public BasketDTO apply(BasketFinishJM basketFinishJM) throws Exception {
                                                    basket.orderId = basketFinishJM.orderId;
                                                    return basket;
                                                }
                                            });
                            }
                        });
            }
        };
    }

    /**
     * Reports a cart change for one item. The item's category and portal data come from the
     * database, and the quantity is set to amount before sending. Only the actions add and remove
     * add an action marker to the extra data; any other action is sent without one.
     */
    protected void trackCartEvent(ItemCard card, String listName, String action, int amount) {
        ItemCard itemFromDB = DatabaseProvider.getProvider().getItemCategoryAndPortalInfo(card);
        itemFromDB.quantity = amount;
        ArrayList<ItemCard> cardsList = new ArrayList<>();
        cardsList.add(itemFromDB);

        Map<String, Object> additionalData = new HashMap<>();
        additionalData.put("list", listName);
        additionalData.put("products", cardsList);

        switch (action) {
            case "add":
                additionalData.put("addActionField", true);
                break;
            case "remove":
                additionalData.put("removeActionField", true);
                break;
        }

        GoogleTagTracker.getInstance().sendOwoxEvent("Conversions", action, "cart", null, null,
                GoogleTagTracker.getPosition(itemFromDB), listName,
                GoogleTagTracker.getPortalName(itemFromDB),
                GoogleTagTracker.getCategoryName(itemFromDB),
                GoogleTagTracker.getCategoryId(itemFromDB),
                GoogleTagTracker.getProductName(itemFromDB),
                GoogleTagTracker.getArticleId(itemFromDB),
                GoogleTagTracker.getPrice(itemFromDB),
                additionalData);
    }
}
