/*
 * Wraps the normal basket's server requests in RxJava chains, most of which start from
 * fetchBasket, pass the basket through the inherited unblock step and then send one request keyed
 * by basket3Id. fetchBasket first moves the basket to the logged-in user when the owners differ,
 * then refreshes the basket tab badge for baskets without a parent split id. The checkout setters
 * (delivery offer, address, date, interval, pickup, payment) are returned as Function objects to
 * be chained with flatMap, and those that emit a BasketDTO update the passed instance in place to
 * match the accepted request. A BehaviorSubject holds the article numbers whose add request is
 * still running; addItem fills it and drains it. After an order is finished, finishBasket asks
 * BasketReviewSplitter which basket, if any, should be reloaded.
 */
package com.brimeto.newCore.dataProviders;

import com.brimeto.core.AnalyticsHelper;
import com.brimeto.core.AppsFlyerTracker;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.GoogleTagTracker;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.database.DatabaseProvider;
import com.brimeto.newCore.BunnyServiceProvider;
import com.brimeto.newCore.dataTransferObjects.BasketDTO;
import com.brimeto.newCore.dataTransferObjects.BasketItemDTO;
import com.brimeto.newCore.dataTransferObjects.CheckoutPaymentFragmentDTO;
import com.brimeto.newCore.dataTransferObjects.PaymentTypeDTO;
import com.brimeto.newCore.dataTransferObjects.PickupPointDTO;
import com.brimeto.newCore.exceptions.MultiChannelException;
import com.brimeto.newCore.exceptions.UnauthorizedUserException;
import com.brimeto.newCore.jsonMirrors.StatusOnlyJM;
import com.brimeto.newCore.jsonMirrors.basket3.BasketBonusJM;
import com.brimeto.newCore.jsonMirrors.basket3.BasketFinishJM;
import com.brimeto.newCore.jsonMirrors.basket3.CRMMaxSumJM;
import com.brimeto.newCore.jsonMirrors.basket3.CanBeSoftSplitJM;
import com.brimeto.newCore.jsonMirrors.basket3.CreateCopyWithResetPaymentJM;
import com.brimeto.newCore.jsonMirrors.basket3.OrderPayJM;
import com.brimeto.newCore.jsonMirrors.basket3.PaymentTypeOptionsJM;
import com.brimeto.newCore.jsonMirrors.basket3.SetCountJM;
import com.brimeto.newCore.jsonMirrors.basket3.SoftSplitJM;
import com.brimeto.newCore.jsonMirrors.basket3.SplitePreviewBasketJM;
import com.brimeto.newCore.jsonMirrors.item.ItemFindShortJM;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.TabBarView;
import com.brimeto.ui.fragments.basket.newBasket.BasketReviewSplitter;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;

/**
 * Class used for working with normal basket data provider
 */
public class NormalBasketDataProvider extends BaseBasketDataProvider {
    /**
     * Instance of {@link BehaviorSubject}
     */
    private BehaviorSubject<ArrayList<Integer>> basketSubject2 = null;


    /**
     * Private so that the only instance is the one SingletonHolder creates; getInstance is the
     * sole entry point.
     */
    private NormalBasketDataProvider() {
    }

    /**
     * Returns the singleton instance of the data provider
     *
     * @return Normal Basket data provider object
     */
    public static NormalBasketDataProvider getInstance() {
        // The holder class is initialised on the first call here, so the instance is built lazily,
        // and JVM class initialisation builds it once even when several threads call at the same
        // moment.
        return NormalBasketDataProvider.SingletonHolder.instance;
    }

    /**
     * Singleton must not be cloned
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Throws on every call, so clone cannot produce a second instance beside the one
        // getInstance returns.
        throw new CloneNotSupportedException();
    }

    /**
     * Observable of article numbers which are currently being added to the basket
     *
     * @return Basket subject
     */
    public Observable<ArrayList<Integer>> buildServiceAddressCheck() {
        // Returns the subject that addItem fills; as a BehaviorSubject it hands a new subscriber
        // the latest list at once. If the previous subject had completed or failed, a new one is
        // made here, and earlier subscribers will not see its values.
        return getBasketSubject2();
    }

    /**
     * Method create observable of basket DTO
     *
     * @return Basket DTO
     */
    @Override
    public Observable<BasketDTO> fetchBasket() {
        // ensureCustomerBasket runs before the doOnNext, so the badge count comes from the basket
        // after any transfer to the current user, not from the raw inherited response.
        return super.fetchBasket().flatMap(ensureCustomerBasket()).doOnNext(new Consumer<BasketDTO>() {
            @Override
            public void accept(BasketDTO basketDTO) throws Exception {
                // Only a basket whose parentSplitBasket3id is null changes the badge; a basket
                // that has a parent split id leaves the tab count as it was.
                if (basketDTO.parentSplitBasket3id == null) {
                    updateBasketBadge(basketDTO);
                }
            }
        });
    }

    /**
     * Shows the basket items count on the basket tab
     */
    public void updateBasketBadge(BasketDTO basketDTO) {
        // The badge shows getItemsCount of the given DTO, whatever that method counts; the same
        // value is logged on the next line.
        int count = basketDTO.getItemsCount();
        CoreUtils.logDebug(NormalBasketDataProvider.class.getSimpleName(), "count is setted" + basketDTO.getItemsCount());
        NavigationActivity.getInstance().setTabBadge(TabBarView.TabName.BASKET, count);
    }

    /**
     * Loads the basket, fills in titles of gift items and updates the basket tab badge
     *
     * @param cache Whether the loaded basket has to be cached
     * @return Basket Object
     */
    public Observable<BasketDTO> buildSubscriptionFunction(final boolean cache) {
        // The basket id comes from BasketReviewSplitter and not from fetchBasket, so this loads
        // whichever basket the splitter currently holds; the raw response is mapped to a BasketDTO
        // before the gift titles are filled in.
        return getBasketById(BasketReviewSplitter.getInstance().getBasketId())
                .map(BasketDTO.mapFromGetBasketJM())
                .flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                    @Override
                    public ObservableSource<BasketDTO> apply(final BasketDTO basketDTO) throws Exception {

                        // Collects the article numbers of gift items only; only these have their
                        // titles loaded in the extra request.
                        final ArrayList<Integer> giftIds = new ArrayList<>();
                        for (BasketItemDTO item : basketDTO.items) {
                            if (item.isGift()) {
                                giftIds.add(item.article);
                            }
                        }

                        String locationId = SaleLocationDataProvider.getInstance().getSaleLocationId();
                        Observable<BasketDTO> obs;
                        // The accessory details request runs only when at least one gift exists;
                        // with none, the DTO goes on unchanged and no extra request is made.
                        if (!giftIds.isEmpty()) {
                            obs = AccessoryDataProvider.getInstance().loadAccessoryDetails(giftIds, locationId)
                                    .flatMap(new Function<ItemFindShortJM, ObservableSource<BasketDTO>>() {
                                        @Override
                                        public ObservableSource<BasketDTO> apply(ItemFindShortJM findShort) throws Exception {
                                            // Compares every returned item with every basket item
                                            // by article and copies brandTitle and title on a
                                            // match; with 2 returned items and 5 basket rows that
                                            // is 10 comparisons, and an article present in two
                                            // rows updates both.
                                            for (int i = 0; i < findShort.items.size(); i++) {
                                                for (int j = 0; j < basketDTO.items.size(); j++) {
                                                    if (basketDTO.items.get(j).article.equals(findShort.items.get(i).article)) {
                                                        basketDTO.items.get(j).brandTitle = findShort.items.get(i).brandTitle;
                                                        basketDTO.items.get(j).title = findShort.items.get(i).title;
                                                    }
                                                }
                                            }

                                            // Emits the same DTO instance that was mutated above,
                                            // not a copy.
                                            return Observable.just(basketDTO);
                                        }
                                    });
                        } else {
                            obs = Observable.just(basketDTO);
                        }

                        return obs;
                    }
                })
                .doOnNext(new Consumer<BasketDTO>() {
                    @Override
                    public void accept(BasketDTO basketDTO) throws Exception {
                        // Caching depends on the flag, but the badge below is set for every
                        // emitted basket, unlike fetchBasket, which skips baskets with a parent
                        // split id.
                        if (cache) {
                            cacheBasket(basketDTO);
                        }
                        int count = basketDTO.getItemsCount();
                        NavigationActivity.getInstance().setTabBadge(TabBarView.TabName.BASKET, count);
                    }
                });
    }

    /**
     * Adds an item to the basket
     *
     * @param articleNumber Item to add
     * @return Added item status
     */
    public Observable<SetCountJM> addItem(final ItemCard articleNumber, final int count, final String source) {

        // The sale location is read once when addItem is called, not when the chain is subscribed.
        final String locationId = SaleLocationDataProvider.getInstance().getSaleLocationId();

        // The article is marked as being added at call time, before subscription; it is cleared
        // only by the doOnError or doOnNext steps below, so the returned Observable has to be
        // subscribed for the mark to go away.
        addToBasketIds(articleNumber.article);

        // Order of steps: fetch with customer sync, the multi-channel check, the inherited
        // finished check, unblock, then the count request; an exception at any step skips the rest
        // and reaches doOnError.
        return fetchBasket()
                .flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                    @Override
                    public ObservableSource<BasketDTO> apply(BasketDTO basket) throws Exception {
                        // A basket flagged needShowMultiChannelBasket stops the add only for a
                        // logged-in user; with no user id the chain goes on.
                        if (basket.needShowMultiChannelBasket && UserInfoDataProvider.getInstance().getUserId() != null) {
                            throw new MultiChannelException();
                        }
                        return Observable.just(basket);
                    }
                })
                .flatMap(buildFinishedCheck())
                .flatMap(buildUnblockFunction())
                .flatMap(new Function<BasketDTO, ObservableSource<SetCountJM>>() {
                    @Override
                    public ObservableSource<SetCountJM> apply(BasketDTO basket) throws Exception {
                        // Check user id for authorization
                        String userId = UserInfoDataProvider.getInstance().getUserId();
                        // Digital goods need a logged-in user; the exception carries the ItemCard
                        // that was being added.
                        if (articleNumber.isDigitalGood() && userId == null) {
                            throw new UnauthorizedUserException(articleNumber);
                        }
                        // Passes the count exactly as given, so a positive count here adds;
                        // removeItem sends a negated count through the same inherited call.
                        return setItemCount(
                                basket.basket3Id,
                                basket.basketType,
                                articleNumber,
                                count,
                                locationId);
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Clears the in-flight mark on every failure, including
                        // MultiChannelException and UnauthorizedUserException thrown above.
                        removeFromBasketIds(articleNumber.article);

                    }
                })
                .doOnNext(new Consumer<SetCountJM>() {
                    @Override
                    public void accept(SetCountJM setCountJM) throws Exception {
                        // The mark is cleared on success before any tracking, so a tracker
                        // exception cannot leave the article marked.
                        removeFromBasketIds(articleNumber.article);
                        // Preorder items skip all three trackers; other items report to AppsFlyer,
                        // the cart event with action "add" and AnalyticsHelper.
                        if (!articleNumber.isPreorder()) {
                            AppsFlyerTracker.trackItemAddedToCart(
                                    String.valueOf(articleNumber.article),
                                    GoogleTagTracker.getCategoryName(articleNumber),
                                    GoogleTagTracker.getPrice(articleNumber),
                                    articleNumber.buildTitle()
                            );
                            trackCartEvent(articleNumber, source, "add", count);
                            AnalyticsHelper.trackAddToBasket(articleNumber, "Корзина ", AnalyticsHelper.TypeOffAddingBasket.ADD_ITEM_TO_BASKET);
                        }

                    }
                });
    }


    /**
     * Removes an item from the basket; reloads the basket when it became empty
     */
    public Observable<SetCountJM> removeItem(final ItemCard item, final int count, final String source) {
        // The sale location is captured at call time, as in addItem.
        final String saleLocation = SaleLocationDataProvider.getInstance().getSaleLocationId();
        // Sets the inherited firstLoad flag to false at call time, before the chain is subscribed.
        firstLoad = false;
        return fetchBasket()
                .flatMap(buildUnblockFunction())
                .flatMap(new Function<BasketDTO, ObservableSource<SetCountJM>>() {
                    @Override
                    public ObservableSource<SetCountJM> apply(final BasketDTO basket) throws Exception {
                        Observable<SetCountJM> obs;
                        // A count of 1 sends the five-argument setItemCount with -1; any other
                        // count, such as 0 or 3, calls setItemCountShort with 0 instead.
                        if (count == 1) {
                            obs = setItemCount(
                                    basket.basket3Id,
                                    basket.basketType,
                                    item,
                                    -count,
                                    saleLocation);
                        } else {
                            obs = setItemCountShort(
                                    basket.basket3Id,
                                    item,
                                    0);
                        }
                        // A one-element array lets the inner anonymous classes keep the first
                        // response across the later fetchBasket, since they can only capture final
                        // locals.
                        final SetCountJM[] jms = new SetCountJM[1];
                        return obs
                                .flatMap(new Function<SetCountJM, ObservableSource<BasketDTO>>() {
                                    public ObservableSource<BasketDTO> apply(SetCountJM setCountJM) throws Exception {
                                        jms[0] = setCountJM;
                                        // The basket is fetched again after the change, so the
                                        // checks below see the state after the request, including
                                        // any customer transfer done by fetchBasket.
                                        return fetchBasket();
                                    }
                                })
                                .flatMap(new Function<BasketDTO, ObservableSource<SetCountJM>>() {
                                    @Override
                                    public ObservableSource<SetCountJM> apply(BasketDTO basketDTO) throws Exception {
                                        // Only a basket with no parent split id notifies the
                                        // splitter of the change.
                                        if (basketDTO.parentSplitBasket3id == null) {
                                            BasketReviewSplitter.getInstance().onBasketChanged();
                                        }
                                        // The same multi-channel rule as in addItem, but checked
                                        // after the change has already been sent.
                                        if (basketDTO.needShowMultiChannelBasket && UserInfoDataProvider.getInstance().getUserId() != null) {
                                            throw new MultiChannelException();
                                        }

                                        // When the basket has become empty (or items is null), the
                                        // singleton's loadBasket runs and a new SetCountJM with
                                        // status "ok" is emitted in place of the server response;
                                        // removing the last item ends on this path.
                                        if (basketDTO.items == null || basketDTO.isEmpty()) {
                                            return getInstance().loadBasket().flatMap(new Function<BasketDTO, ObservableSource<SetCountJM>>() {
                                                @Override
                                                public ObservableSource<SetCountJM> apply(BasketDTO basketDTO) throws Exception {
                                                    SetCountJM setCountJM = new SetCountJM();
                                                    setCountJM.status = "ok";
                                                    return Observable.just(setCountJM);
                                                }
                                            });
                                        } else {
                                            // For a basket that still has items, the response
                                            // stored in jms[0] by the first step is emitted.
                                            return Observable.just(jms[0]);
                                        }

                                    }
                                });
                    }
                })
                .doOnNext(new Consumer<SetCountJM>() {
                    @Override
                    public void accept(SetCountJM setCountJM) throws Exception {
                        // Tracks only successful removals, with action "remove" and the count as
                        // the caller gave it, not the negated value sent for a count of 1.
                        trackCartEvent(item, source, "remove", count);
                    }
                });
    }


    /**
     * Three-int overload that calls addService with itemArticle, serviceArticle and count, not the
     * five-argument setItemCount used by addItem; it fails with MultiChannelException when the
     * basket is multi-channel or has no items.
     */
    public Observable<SetCountJM> setItemCount(final int itemArticle, final int serviceArticle, final int count) {
        return fetchBasket().flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
            @Override
            public ObservableSource<BasketDTO> apply(BasketDTO basketDTO) throws Exception {
                // An empty item list throws the same MultiChannelException as a multi-channel
                // basket, so callers cannot tell the two apart by exception type.
                if (basketDTO.needShowMultiChannelBasket || basketDTO.items.isEmpty()) {
                    throw new MultiChannelException();
                } else {
                    return Observable.just(basketDTO);
                }

            }
        }).flatMap(buildUnblockFunction()).flatMap(new Function<BasketDTO, ObservableSource<SetCountJM>>() {
            @Override
            public ObservableSource<SetCountJM> apply(final BasketDTO basket) throws Exception {
                return addService(basket.basket3Id, itemArticle, serviceArticle, count);
            }
        });
    }


    /**
     * Uses the same guard as the three-int setItemCount; a quantity of 1 calls addService with -1,
     * while any other quantity calls removeService with 0.
     */
    public Observable<SetCountJM> changeItemQuantity(final int itemArticle, final int serviceArticle, final int quantity) {
        return fetchBasket().flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
            @Override
            public ObservableSource<BasketDTO> apply(BasketDTO basketDTO) throws Exception {
                if (basketDTO.needShowMultiChannelBasket || basketDTO.items.isEmpty()) {
                    throw new MultiChannelException();
                } else {
                    return Observable.just(basketDTO);
                }

            }
        }).flatMap(buildUnblockFunction()).flatMap(new Function<BasketDTO, ObservableSource<SetCountJM>>() {
            @Override
            public ObservableSource<SetCountJM> apply(final BasketDTO basket) throws Exception {
                Observable<SetCountJM> obs;
                if (quantity == 1) {
                    obs = addService(basket.basket3Id, itemArticle, serviceArticle, -quantity);
                } else {
                    obs = removeService(basket.basket3Id, itemArticle, serviceArticle, 0);
                }
                return obs;
            }
        });
    }


    /**
     * Applies the coupon to the basket; an empty coupon resets it
     */
    public Observable<StatusOnlyJM> deleteBasketItem(final String coupon) {
        // Resets the inherited firstLoad flag at call time, before either branch.
        firstLoad = false;

        // An empty coupon goes to buildOrderSourceUpdater, which sends applyCoupon with null; the
        // coupon must not be null, because equals is called on it directly and a null throws
        // NullPointerException before any Observable exists.
        if (coupon.equals("")) {
            return buildOrderSourceUpdater();
        } else {

            // A non-empty coupon needs a basket that is not multi-channel and has items; otherwise
            // MultiChannelException is emitted.
            return fetchBasket()
                    .flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                        @Override
                        public ObservableSource<BasketDTO> apply(BasketDTO basketDTO) throws Exception {
                            if (basketDTO.needShowMultiChannelBasket || basketDTO.items.isEmpty()) {
                                throw new MultiChannelException();
                            } else {
                                return Observable.just(basketDTO);
                            }

                        }
                    })
                    .flatMap(buildUnblockFunction())
                    .flatMap(new Function<BasketDTO, ObservableSource<StatusOnlyJM>>() {
                        @Override
                        public ObservableSource<StatusOnlyJM> apply(BasketDTO basketDTO) throws Exception {
                            return applyCoupon(basketDTO.basket3Id, coupon);
                        }
                    });
        }
    }

    /**
     * Removes the coupon from the basket
     */
    public Observable<StatusOnlyJM> buildOrderSourceUpdater() {
        // Unlike the coupon path in deleteBasketItem, no multi-channel or empty-basket check runs
        // before the coupon is sent as null.
        return fetchBasket()
                .flatMap(buildUnblockFunction())
                .flatMap(new Function<BasketDTO, ObservableSource<StatusOnlyJM>>() {
                    @Override
                    public ObservableSource<StatusOnlyJM> apply(final BasketDTO basket) throws Exception {
                        return applyCoupon(basket.basket3Id, null);
                    }
                });
    }


    /**
     * Returns the available CRM payment sum, cached value if it is already loaded
     */
    public Observable<Integer> buildPassThrough() {
        // Returns the stored sum without a request only when the subject holds a value and the
        // inherited countLoaded flag is true; otherwise it asks the server.
        BehaviorSubject<Integer> countSubject = getCountSubject();
        if (countSubject.getValue() != null && countLoaded) {
            return Observable.just(countSubject.getValue());
        } else {
            // This chain uses buildBlockFunction, while the other chains here use
            // buildUnblockFunction before their requests.
            return fetchBasket().flatMap(buildBlockFunction())
                    .flatMap(new Function<BasketDTO, ObservableSource<Integer>>() {
                        @Override
                        public ObservableSource<Integer> apply(BasketDTO basket) throws Exception {
                            return getCrmMaxSum(basket.basket3Id)
                                    .map(new Function<CRMMaxSumJM, Integer>() {
                                        @Override
                                        public Integer apply(CRMMaxSumJM crmMaxSumJM) throws Exception {
                                            // Only availablePayment from the CRM response is
                                            // passed on; the rest of the response is dropped.
                                            return crmMaxSumJM.availablePayment;
                                        }
                                    })
                                    .doOnNext(new Consumer<Integer>() {
                                        @Override
                                        public void accept(Integer integer) throws Exception {
                                            // Passes the loaded sum to the inherited cacheCount,
                                            // whose stored value the check at the top of this
                                            // method reads.
                                            cacheCount(integer);

                                        }
                                    });
                        }
                    });
        }

    }




    /**
     * The returned function skips the request when a non-null offer id equals the basket's current
     * one; a null offer id always sends a request, which clears the selection.
     */
    public Function<BasketDTO, ObservableSource<BasketDTO>> setDeliveryOffer(final String deliveryOfferId) {
        return new Function<BasketDTO, ObservableSource<BasketDTO>>() {
            @Override
            public ObservableSource<BasketDTO> apply(final BasketDTO basket) throws Exception {
                // If equals, no need to update, return existed value
                if (deliveryOfferId != null && deliveryOfferId.equals(basket.deliveryOfferId)) {
                    return Observable.just(basket);
                } else {
                    return Observable.just(basket)
                            .flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                                @Override
                                public ObservableSource<BasketDTO> apply(BasketDTO basketDTO) throws Exception {
                                    if (basketDTO.needShowMultiChannelBasket || basketDTO.items.isEmpty()) {
                                        // Marks the basket as not cached before failing, so the
                                        // failure also affects the inherited cache state.
                                        getInstance().setBasketCached(false);
                                        throw new MultiChannelException();
                                    } else {
                                        return Observable.just(basketDTO);
                                    }
                                }
                            })
                            .flatMap(buildUnblockFunction())
                            .flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                                @Override
                                public ObservableSource<BasketDTO> apply(final BasketDTO basketDTO) throws Exception {
                                    return selectDeliveryOffer(basketDTO.basket3Id, deliveryOfferId != null ? deliveryOfferId : null)
                                            .map(new Function<StatusOnlyJM, BasketDTO>() {
                                                @Override
                                                public BasketDTO apply(StatusOnlyJM statusOnlyJM) throws Exception {
                                                    // The local DTO is updated to match the request. A
                                                    // null offer clears the delivery type, pickup
                                                    // location, pickup time and delivery date. With a
                                                    // delivery address the type becomes "delivery".
                                                    // Without one, the type becomes "pickup" only when a
                                                    // pickup location is set. If neither is set, the new
                                                    // offer id is stored and the type keeps its old value.
                                                    if (deliveryOfferId == null) {
                                                        // Reset all data
                                                        basketDTO.deliveryOfferId = null;
                                                        basketDTO.deliveryType = null;
                                                        basketDTO.pickupLocationId = null;
                                                        basketDTO.pickupDateTimeAvailable = null;
                                                        basketDTO.deliveryDate = null;
                                                    } else if (basketDTO.deliveryAddress != null) {
                                                        basketDTO.deliveryType = "delivery";
                                                        basketDTO.deliveryOfferId = deliveryOfferId;
                                                        // Reset delivery date
                                                        basketDTO.deliveryDate = null;
                                                    } else {
                                                        if (basketDTO.pickupLocationId != null) {
                                                            basketDTO.deliveryType = "pickup";
                                                            basketDTO.deliveryOfferId = deliveryOfferId;
                                                            // Reset delivery date
                                                            basketDTO.deliveryDate = null;
                                                        } else {
                                                            basketDTO.deliveryOfferId = deliveryOfferId;
                                                            basketDTO.deliveryDate = null;
                                                        }
                                                    }
                                                    // Returns the same DTO instance the chain received,
                                                    // so holders of that basket see the updated fields.
                                                    return basketDTO;
                                                }
                                            });
                                }
                            });
                }
            }
        };
    }


    /**
     * A null address always sends a request, and the same non-null address as getDeliveryAddress
     * skips it; there is no multi-channel check here, unlike setDeliveryOffer.
     */
    public Function<BasketDTO, Observable<BasketDTO>> setDeliveryAddress(final String deliveryAddress) {
        return new Function<BasketDTO, Observable<BasketDTO>>() {
            @Override
            public Observable<BasketDTO> apply(final BasketDTO basket) throws Exception {
                // If equals, no need to update, return existed value
                if (deliveryAddress != null && deliveryAddress.equals(basket.getDeliveryAddress())) {
                    return Observable.just(basket);
                } else {
                    return Observable.just(basket)
                            .flatMap(buildUnblockFunction())
                            .flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                                @Override
                                public ObservableSource<BasketDTO> apply(final BasketDTO basketDTO) throws Exception {
                                    return setAddress(basketDTO.basket3Id, deliveryAddress)
                                            .map(new Function<StatusOnlyJM, BasketDTO>() {
                                                @Override
                                                public BasketDTO apply(StatusOnlyJM statusOnlyJM) throws Exception {
                                                    // Stores the address only after the server has
                                                    // accepted it; deliveryType becomes "delivery" only
                                                    // when an offer id is already set, otherwise it
                                                    // keeps its old value.
                                                    basketDTO.deliveryAddress = deliveryAddress;
                                                    if (basketDTO.deliveryOfferId != null) {
                                                        basketDTO.deliveryType = "delivery";
                                                    }
                                                    return basketDTO;
                                                }
                                            });
                                }
                            });
                }
            }
        };
    }

    /**
     * Builds a function that sets the delivery date unless the basket already has the same day
     */
    public Function<BasketDTO, ObservableSource<BasketDTO>> setDeliveryDate(final Date date) {
        // Compares dates by day: both dates go through CoreUtils.startOfDay, so a stored date at
        // 10:00 and a selected one at 18:00 on the same day send no request; a basket with no date
        // always sends one.
        return new Function<BasketDTO, ObservableSource<BasketDTO>>() {
            @Override
            public ObservableSource<BasketDTO> apply(final BasketDTO basket) throws Exception {
                Date currentDate = basket.getDeliveryDate();
                if (currentDate != null) {
                    currentDate = CoreUtils.startOfDay(currentDate);
                }
                Date selectedDate = CoreUtils.startOfDay(date);
                if ((currentDate != null) && (currentDate.getTime() == selectedDate.getTime())) {
                    return Observable.just(basket);
                } else {
                    return Observable.just(basket)
                            .flatMap(buildUnblockFunction())
                            .flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                                @Override
                                public ObservableSource<BasketDTO> apply(final BasketDTO basketDTO) throws Exception {
                                    // Calls the two-argument inherited overload with basket3Id,
                                    // not this one-argument method, so this does not recurse.
                                    return setDeliveryDate(basketDTO.basket3Id, date)
                                            .map(new Function<StatusOnlyJM, BasketDTO>() {
                                                @Override
                                                public BasketDTO apply(StatusOnlyJM statusOnlyJM) throws Exception {
                                                    // Stores the selected date as given, with its time
                                                    // of day, not the start-of-day value used for the
                                                    // comparison.
                                                    basketDTO.deliveryDate = date;
                                                    return basketDTO;
                                                }
                                            });
                                }
                            });
                }
            }
        };
    }


    /**
     * Unlike the other delivery setters, there is no equality check, so the interval request is
     * sent every time the function runs.
     */
    public Function<BasketDTO, ObservableSource<BasketDTO>> setDeliveryInterval(final String intervalId) {
        return new Function<BasketDTO, ObservableSource<BasketDTO>>() {
            @Override
            public ObservableSource<BasketDTO> apply(final BasketDTO basket) throws Exception {
                return Observable.just(basket)
                        .flatMap(buildUnblockFunction())
                        .flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                            @Override
                            public ObservableSource<BasketDTO> apply(final BasketDTO basketDTO) throws Exception {
                                // Resolves to the two-argument inherited overload, not this
                                // method.
                                return setDeliveryInterval(basketDTO.basket3Id, intervalId)
                                        .map(new Function<StatusOnlyJM, BasketDTO>() {
                                            @Override
                                            public BasketDTO apply(StatusOnlyJM setPaymentJM) throws Exception {
                                                basketDTO.deliveryIntervalId = intervalId;
                                                return basketDTO;
                                            }
                                        });
                            }
                        });
            }
        };
    }


    /***
     * Method that builds a function selecting the pickup location of the basket
     *
     * @return Status of the request
     */
    public Function<BasketDTO, ObservableSource<StatusOnlyJM>> setBasketOption(final String id) {
        // Sends the pickup location id and emits the raw status; the basket DTO is not updated
        // here, so its pickupLocationId keeps the old value until the basket is reloaded.
        return new Function<BasketDTO, ObservableSource<StatusOnlyJM>>() {
            @Override
            public ObservableSource<StatusOnlyJM> apply(BasketDTO basket) throws Exception {
                return Observable.just(basket)
                        .flatMap(buildUnblockFunction())
                        .flatMap(new Function<BasketDTO, ObservableSource<StatusOnlyJM>>() {
                            @Override
                            public ObservableSource<StatusOnlyJM> apply(BasketDTO basketDTO) throws Exception {
                                return selectPickupLocation(basketDTO.basket3Id, id);
                            }
                        });
            }
        };
    }


    /**
     * Builds a function that sets the pickup date unless the basket already has it
     */
    public Function<BasketDTO, ObservableSource<BasketDTO>> setPickupDate(final Date date) {
        // The date is formatted once when the function is built, with a pattern that ends in a
        // zone offset; a null date would fail here, before any basket is seen.
        final String availableDateTime = CoreUtils.formatDate(date, "yyyy-MM-dd'T'HH:mm:ssZ");
        return new Function<BasketDTO, ObservableSource<BasketDTO>>() {
            @Override
            public ObservableSource<BasketDTO> apply(final BasketDTO basket) throws Exception {
                // Date.equals needs the same millisecond, so a pickup time that differs only in
                // seconds still sends a request, unlike setDeliveryDate's day comparison.
                if (date.equals(basket.pickupDateTimeAvailable)) {
                    return Observable.just(basket);
                } else {
                    return Observable.just(basket)
                            .flatMap(buildUnblockFunction())
                            .flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                                @Override
                                public ObservableSource<BasketDTO> apply(final BasketDTO basketDTO) throws Exception {
                                    return setPickupDatetime(basketDTO.basket3Id, availableDateTime)
                                            .map(new Function<StatusOnlyJM, BasketDTO>() {
                                                @Override
                                                public BasketDTO apply(StatusOnlyJM statusOnlyJM) throws Exception {
                                                    // Stores the Date object, not the formatted string
                                                    // that was sent.
                                                    basketDTO.pickupDateTimeAvailable = date;
                                                    return basketDTO;
                                                }
                                            });
                                }
                            });
                }
            }
        };
    }


    /***
     * Method which select ServiceAddressOption
     */
    public Function<BasketDTO, ObservableSource<StatusOnlyJM>> setServiceAddressOption(final String option) {
        // Passes the option string to the inherited setServiceAddress after unblocking and emits
        // its status; the basket DTO is not changed.
        return new Function<BasketDTO, ObservableSource<StatusOnlyJM>>() {
            @Override
            public ObservableSource<StatusOnlyJM> apply(BasketDTO basket) throws Exception {
                return Observable.just(basket)
                        .flatMap(buildUnblockFunction())
                        .flatMap(new Function<BasketDTO, ObservableSource<StatusOnlyJM>>() {
                            @Override
                            public ObservableSource<StatusOnlyJM> apply(BasketDTO basketDTO) throws Exception {
                                return setServiceAddress(basketDTO.basket3Id, option);
                            }
                        });
            }
        };
    }


    /**
     * Builds a function that loads the available payment types into the basket
     */
    public Function<BasketDTO, ObservableSource<BasketDTO>> loadPaymentTypes() {
        return new Function<BasketDTO, ObservableSource<BasketDTO>>() {
            @Override
            public ObservableSource<BasketDTO> apply(final BasketDTO basket) throws Exception {
                // The options are requested for basket3Id, and buildPaymentTypes turns them into
                // the DTO's payment type list, emitting the same basket.
                return getPaymentTypeOptions(basket.basket3Id).map(buildPaymentTypes(basket));
            }
        };
    }


    /**
     * Builds a JSON body holding basket3_id and wraps the API call with the inherited
     * neverObservable, as each request builder below does.
     */
    public Observable<CanBeSoftSplitJM> canBeSoftSplit(String basketId) {
        final Map<String, Object> params = new HashMap<>();
        params.put("basket3_id", basketId);
        RequestBody body = toJsonBody(params);
        return neverObservable(BunnyServiceProvider.getApi().canBeSoftSplit(body));
    }

    public Observable<CreateCopyWithResetPaymentJM> createBasketCopy(String basketId, String requestId) {
        final Map<String, Object> params = new HashMap<>();
        params.put("basket3_id", basketId);
        params.put("basket3_request_id", requestId);
        RequestBody body = toJsonBody(params);
        // Marks the basket as not cached when this method is called, before the copy request is
        // subscribed.
        setBasketCached(false);
        return neverObservable(BunnyServiceProvider.getApi().createCopyWithResetPayment(body));
    }

    public Observable<ArrayList<SplitePreviewBasketJM>> getSplitPreviews(String basketId) {
        final Map<String, Object> params = new HashMap<>();
        params.put("basket3_id", basketId);
        RequestBody body = toJsonBody(params);
        // Same body shape as canBeSoftSplit; the response is a list of preview objects whose ids
        // softSplit takes as previewId.
        return neverObservable(BunnyServiceProvider.getApi().getSoftSplitPreview(body));
    }

    public Observable<SoftSplitJM> softSplit(String previewId, String basketId) {
        final Map<String, Object> params = new HashMap<>();
        params.put("preview_id", previewId);
        params.put("basket3_id", basketId);
        RequestBody body = toJsonBody(params);
        // Sends both the preview id and the basket id; which preview ids exist comes from
        // getSplitPreviews.
        return neverObservable(BunnyServiceProvider.getApi().softSplit(body));
    }

    public Observable<BasketBonusJM> getBasketBonuses(String id) {
        final Map<String, Object> params = new HashMap<>();
        // This body uses the key basket_id, while the other request builders here use basket3_id.
        params.put("basket_id", id);
        RequestBody body = toJsonBody(params);
        return neverObservable(BunnyServiceProvider.getApi().getBasketBonus(body));
    }

    /**
     * Builds a function that loads the basket bonuses; the basket is returned unchanged on error
     */
    public Function<BasketDTO, Observable<BasketDTO>> buildMetadataSubmit() {
        // Any error from the bonus request or the mapping is replaced by the unchanged input
        // basket, so a bonus failure never ends the chain.
        return new Function<BasketDTO, Observable<BasketDTO>>() {
            @Override
            public Observable<BasketDTO> apply(final BasketDTO basket) throws Exception {
                return getBasketBonuses(basket.basket3Id)
                        .map(new Function<BasketBonusJM, BasketDTO>() {
                            @Override
                            public BasketDTO apply(BasketBonusJM basketBonusJM) throws Exception {
                                CoreUtils.logDebug("Bonuses", "Количество бонусов " + basketBonusJM.bonus);
                                basket.setBasketBonuses(basketBonusJM.bonus);
                                // Caches the basket with its bonuses only when CoreUtils.isTablet
                                // is true.
                                if (CoreUtils.isTablet()) {
                                    cacheBasket(basket);
                                }
                                return basket;
                            }
                        })
                        .onErrorReturnItem(basket);
            }
        };
    }


    /**
     * Builds a function that loads the bonuses of the checkout basket; unchanged on error
     */
    public Function<CheckoutPaymentFragmentDTO, Observable<CheckoutPaymentFragmentDTO>> loadCheckoutBonuses() {
        // Works like buildMetadataSubmit but on the checkout's basket and without caching; on
        // error the checkout object goes on unchanged.
        return new Function<CheckoutPaymentFragmentDTO, Observable<CheckoutPaymentFragmentDTO>>() {
            @Override
            public Observable<CheckoutPaymentFragmentDTO> apply(final CheckoutPaymentFragmentDTO checkout) throws Exception {
                return getBasketBonuses(checkout.basket.basket3Id)
                        .map(new Function<BasketBonusJM, CheckoutPaymentFragmentDTO>() {
                            @Override
                            public CheckoutPaymentFragmentDTO apply(BasketBonusJM basketBonusJM) throws Exception {
                                CoreUtils.logDebug("Bonuses", "Количество бонусов " + basketBonusJM.bonus);
                                checkout.basket.setBasketBonuses(basketBonusJM.bonus);
                                return checkout;
                            }
                        })
                        .onErrorReturnItem(checkout);
            }
        };
    }


    /**
     * Passes the PaymentType to the inherited two-argument setPaymentType after unblocking and
     * emits its status; no basket field is changed here.
     */
    public Function<BasketDTO, ObservableSource<StatusOnlyJM>> setPaymentType(final PaymentType paymentType) {
        return new Function<BasketDTO, ObservableSource<StatusOnlyJM>>() {
            @Override
            public ObservableSource<StatusOnlyJM> apply(BasketDTO basket) throws Exception {

                return Observable.just(basket)
                        .flatMap(buildUnblockFunction())
                        .flatMap(new Function<BasketDTO, ObservableSource<StatusOnlyJM>>() {
                            @Override
                            public ObservableSource<StatusOnlyJM> apply(BasketDTO basketDTO) throws Exception {
                                return setPaymentType(basketDTO.basket3Id, paymentType);
                            }
                        });
            }
        };
    }


    /**
     * Pays the order; errors returned by the server are thrown as an exception
     */
    public Observable<BasketDTO> payOrder(final String promocode, final int bonuses) {
        // No unblock step runs before paying, unlike the setters above; bonuses is used only for
        // tracking, not sent with the payment.
        return fetchBasket().flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
            @Override
            public ObservableSource<BasketDTO> apply(final BasketDTO basket) throws Exception {
                return payWithPinCode(basket.basket3Id, promocode).flatMap(new Function<OrderPayJM, ObservableSource<BasketDTO>>() {
                    @Override
                    public ObservableSource<BasketDTO> apply(OrderPayJM orderPayJM) throws Exception {
                        // A null result counts as success, as does exactly "Success"
                        // (case-sensitive); any other value goes to the error branch.
                        if (orderPayJM.result == null || "Success".equals(orderPayJM.result)) {
                            if(basket!=null){
                                String id = SaleLocationDataProvider.getInstance().getSaleLocationId();
                                // The basket is tracked only when a sale location id is known; the
                                // bonus tracking on the next line does not depend on it.
                                if(id!=null){
                                    AnalyticsHelper.trackBasket(DatabaseProvider.getProvider(), id, basket);
                                }
                                AppsFlyerTracker.trackPayByBonuses(bonuses);
                            }

                            return Observable.just(basket);
                        } else {
                            String error;
                            // Joins every non-null publicMessage, each followed by a newline, so
                            // errors "A" and "B" give "A\nB\n"; if all messages are null the
                            // exception message is empty.
                            if (orderPayJM.errors != null && !orderPayJM.errors.isEmpty()) {
                                StringBuilder sb = new StringBuilder("");
                                for (OrderPayJM.Error e : orderPayJM.errors) {
                                    if (e.publicMessage != null) {
                                        sb.append(e.publicMessage + "\n");
                                    }
                                }
                                throw new Exception(sb.toString());
                            } else {
                                // With no error list at all, a fixed message is thrown, so the
                                // chain always fails on a non-success result.
                                throw new Exception("Что-то пошло не так");
                            }
                        }
                    }
                });
            }
        });
    }


    @Override
    protected final BasketType getBasketType() {
        // Tells the base class this provider handles the NORMAL basket type; final, so subclasses
        // cannot change it.
        return BasketType.NORMAL;
    }

    /**
     * Transfers the basket to the current customer if it belongs to another one
     */
    private Function<BasketDTO, ObservableSource<BasketDTO>> ensureCustomerBasket() {
        return new Function<BasketDTO, ObservableSource<BasketDTO>>() {
            @Override
            public ObservableSource<BasketDTO> apply(final BasketDTO basket) throws Exception {
                // The current user id is read on each run, so the check uses the login state at
                // subscription time.
                String userId = UserInfoDataProvider.getInstance().getUserId();
                // Basket is not in sync with current customer
                if ((userId == null && basket.customerUserId != null)  || (userId != null && !userId.equals(basket.customerUserId))) {
                    // A transfer happens when no user is logged in but the basket has an owner, or
                    // a user is logged in and the owner differs, including a null owner; for
                    // example user "u1" with owner null transfers, and both null passes through.
                    return Observable.just(basket).flatMap(buildUnblockFunction()).flatMap(transferBasket(userId));
                } else {
                    return Observable.just(basket);
                }
            }
        };
    }

    /**
     * Returns the subject, recreating it when it has terminated
     */
    protected BehaviorSubject<ArrayList<Integer>> getBasketSubject2() {
        // Recreated when missing, failed or completed, so the first call creates the subject and a
        // terminated one is never reused.
        if (basketSubject2 == null || basketSubject2.hasThrowable() || basketSubject2.hasComplete()) {
            basketSubject2 = BehaviorSubject.create();
        }
        return basketSubject2;
    }

    @Override
    protected Observable<BasketFinishJM> finishBasket(String basketId) {
        // Runs after the inherited finish call emits and always emits that same BasketFinishJM,
        // after any reload chosen below.
        return super.finishBasket(basketId).flatMap(new Function<BasketFinishJM, ObservableSource<BasketFinishJM>>() {
            @Override
            public ObservableSource<BasketFinishJM> apply(final BasketFinishJM basketFinishJM) throws Exception {

                Observable<BasketFinishJM> basketObservable;
                // With no split id the splitter is told the basket is finished, the basket is
                // reloaded and the badge updated before the finish response is passed on.
                if (BasketReviewSplitter.getInstance().getSplitId() == null) {
                    BasketReviewSplitter.getInstance().onBasketFinished();
                    basketObservable = loadBasket().map(new Function<BasketDTO, BasketFinishJM>() {
                        @Override
                        public BasketFinishJM apply(BasketDTO basketDTO) throws Exception {
                            updateBasketBadge(basketDTO);
                            return basketFinishJM;
                        }
                    });


                } else {
                    // onBasketFinished runs before the reviews are read, so the sizes checked
                    // below are the splitter's state after that call.
                    BasketReviewSplitter.getInstance().onBasketFinished();
                    // If basket splits
                    if (BasketReviewSplitter.getInstance().getReviews() != null && !BasketReviewSplitter.getInstance().getReviews().isEmpty()) {

                        // With one review left the split is cleared and the basket reloaded
                        // through buildSubscriptionFunction(true), which caches it and sets the
                        // badge; with two or more reviews the response is emitted with no reload.
                        if (BasketReviewSplitter.getInstance().getReviews().size() == 1) {
                            BasketReviewSplitter.getInstance().clearSplit();
                            basketObservable = buildSubscriptionFunction(true).flatMap(new Function<BasketDTO, ObservableSource<BasketFinishJM>>() {
                                @Override
                                public ObservableSource<BasketFinishJM> apply(BasketDTO basket) throws Exception {
                                    return Observable.just(basketFinishJM);
                                }
                            });

                        } else if (BasketReviewSplitter.getInstance().getReviews().size() > 1) {
                            basketObservable = Observable.just(basketFinishJM);
                        } else {
                            basketObservable = loadBasket().map(new Function<BasketDTO, BasketFinishJM>() {
                                @Override
                                public BasketFinishJM apply(BasketDTO basketDTO) throws Exception {
                                    updateBasketBadge(basketDTO);
                                    return basketFinishJM;
                                }
                            });
                        }
                    } else {
                        // With no reviews (null or empty) the basket is reloaded and the badge
                        // updated, as in the no-split case.
                        basketObservable = loadBasket().map(new Function<BasketDTO, BasketFinishJM>() {
                            @Override
                            public BasketFinishJM apply(BasketDTO basketDTO) throws Exception {
                                updateBasketBadge(basketDTO);
                                return basketFinishJM;
                            }
                        });
                    }
                }
                return basketObservable;

            }
        });
    }

    /**
     * Builds the list of payment types offered for the basket from the server options
     */
    private Function<PaymentTypeOptionsJM, BasketDTO> buildPaymentTypes(final BasketDTO basket) {
        return new Function<PaymentTypeOptionsJM, BasketDTO>() {
            @Override
            public BasketDTO apply(@NonNull final PaymentTypeOptionsJM options) throws Exception {

                //raiffeisenCreditCards
                boolean raiffeisenCreditCards = false;
                //sberbankCreditCards
                boolean sberbankCreditCards = false;
                //mastercardCreditCards
                boolean mcCreditCards = false;
                //cash
                boolean cash = false;
                //crm
                boolean hasCRM = false;
                // Sets a flag for each known option name; unknown names are ignored and repeated
                // names change nothing, and allPaymentTypes must not be null.
                for (PaymentTypeOptionsJM.PaymentOption paymentOption : options.allPaymentTypes) {
                    if ("cash".equals(paymentOption.paymentOptionName)) {
                        cash = true;
                    }
                    if ("crm".equals(paymentOption.paymentOptionName)) {
                        hasCRM = true;
                    }
                    if ("raiffeisen_credit_cards".equals(paymentOption.paymentOptionName)) {
                        raiffeisenCreditCards = true;
                    }
                    if ("sberbank_credit_cards".equals(paymentOption.paymentOptionName)) {
                        sberbankCreditCards = true;
                    }
                    if ("mastercard".equals(paymentOption.paymentOptionName)) {
                        mcCreditCards = true;
                    }
                }
                // Sberbank takes precedence over Raiffeisen
                if (sberbankCreditCards && raiffeisenCreditCards) {
                    // When both banks are offered only the Sberbank option is added; for example
                    // options cash, raiffeisen_credit_cards and sberbank_credit_cards give cash
                    // and Sberbank.
                    raiffeisenCreditCards = false;
                }

                // Entries are added in a fixed order, cash, Raiffeisen, Sberbank, Mastercard,
                // whatever the server's order.
                ArrayList<PaymentTypeDTO> paymentTypes = new ArrayList<>();

                if (cash) {
                    StringBuilder pickupAnnotation = new StringBuilder();
                    // The cash annotation comes from the selected pickup point when one is found;
                    // if there is none, or its annotation is empty, a fixed fallback text is used.
                    if (basket.pickupLocationId != null) {
                        PickupPointDTO pickupPoint = basket.findPickupOffer(basket.pickupLocationId);
                        if (pickupPoint != null) {
                            pickupAnnotation.append(pickupPoint.buildAnnotation());
                        }
                    }
                    String note = pickupAnnotation.toString();
                    if (note.equals("")) {
                        pickupAnnotation.append("Наличными");
                    }

                    PaymentTypeDTO cashOption = new PaymentTypeDTO();
                    cashOption.code = PaymentTypeDTO.PaymentCode.CASH.code;
                    cashOption.title = "При получении";
                    cashOption.annotation = pickupAnnotation.toString();
                    // Bonuses are allowed for cash only when the server offered "crm"; every card
                    // option sets the flag to false.
                    cashOption.isBonusesAvailable = hasCRM; // Bonus support for cash payment
                    paymentTypes.add(cashOption);

                }

                if (raiffeisenCreditCards) {
                    PaymentTypeDTO raiffeisenCreditOption = new PaymentTypeDTO();
                    raiffeisenCreditOption.code = PaymentTypeDTO.PaymentCode.RAIFFEISEN_CREDIT_CARDS.code;
                    raiffeisenCreditOption.title = "Онлайн банковской картой";
                    raiffeisenCreditOption.annotation = "Нажав \"Оформить заказ\" вы попадете на страницу банка для оплаты заказа";
                    raiffeisenCreditOption.isBonusesAvailable = false;
                    paymentTypes.add(raiffeisenCreditOption);
                }

                if (sberbankCreditCards) {
                    PaymentTypeDTO sberbankCaCreditOption = new PaymentTypeDTO();
                    sberbankCaCreditOption.code = PaymentTypeDTO.PaymentCode.SBERBANK_CREDIT_CARDS.code;
                    sberbankCaCreditOption.title = "Онлайн банковской картой";
                    sberbankCaCreditOption.annotation = "Нажав \"Оформить заказ\" вы попадете на страницу банка для оплаты заказа";
                    sberbankCaCreditOption.isBonusesAvailable = false;
                    paymentTypes.add(sberbankCaCreditOption);
                }

                if (mcCreditCards) {
                    PaymentTypeDTO mcCreditOption = new PaymentTypeDTO();
                    mcCreditOption.code = PaymentTypeDTO.PaymentCode.MASTERCARD.code;
                    mcCreditOption.title = "Картой Mastercard онлайн";
                    mcCreditOption.annotation = "Нажав \"Оформить заказ\" вы попадете на страницу банка для оплаты заказа";
                    mcCreditOption.isBonusesAvailable = false;
                    // Only the Mastercard option looks up promo data, using its own payment code.
                    mcCreditOption.promoData = options.getPromoData(PaymentTypeDTO.PaymentCode.MASTERCARD.code);
                    paymentTypes.add(mcCreditOption);
                }

                // Replaces the DTO's payment types with this list and returns the same basket
                // instance.
                basket.setPaymentTypes(paymentTypes);
                return basket;
            }
        };
    }

    /**
     * Add article number to basket ids
     *
     * @param article Article number
     */
    private void addToBasketIds(int article) {
        // Reuses the subject's current list and mutates it, so every emission sends the same
        // ArrayList object and a subscriber holding an earlier value sees later changes.
        BehaviorSubject<ArrayList<Integer>> val = getBasketSubject2();
        ArrayList<Integer> data = val.getValue() != null ? val.getValue() : new ArrayList<Integer>();
        // An article that is already listed is neither added again nor emitted.
        if (!data.contains(article)) {
            data.add(article);
            val.onNext(data);
        }
    }

    /**
     * Removes from basket list current article number
     *
     * @param article Article number
     */
    private void removeFromBasketIds(int article) {
        BehaviorSubject<ArrayList<Integer>> val = getBasketSubject2();
        // With no current value a new empty list is made, which cannot contain the article, so
        // nothing is emitted.
        ArrayList<Integer> data = val.getValue() != null ? val.getValue() : new ArrayList<Integer>();
        if (data.contains(article)) {
            // The Integer cast picks remove(Object); without it remove(int) would treat the
            // article as an index, so article 5 would remove the sixth element.
            data.remove((Integer) article);
            val.onNext(data);
        }
    }


    /**
     * Clears the list of article numbers being added
     */
    public void resetBasketIds(ArrayList<Integer> ids) {
        BehaviorSubject<ArrayList<Integer>> val = getBasketSubject2();
        // Emits a new empty list, so the previous list object stops being the subject's value and
        // later adds start from an empty list.
        val.onNext(new ArrayList<Integer>());
    }


    /**
     * Assigns the basket to the given customer and refreshes it
     */
    private Function<BasketDTO, ObservableSource<BasketDTO>> transferBasket(final String userId) {
        return new Function<BasketDTO, ObservableSource<BasketDTO>>() {
            @Override
            public ObservableSource<BasketDTO> apply(final BasketDTO basketDTO) throws Exception {
                // Sends the new owner for basket3Id through the inherited updateCustomerData, then
                // passes the result to the inherited refresh function; userId may be null when
                // nobody is logged in.
                return updateCustomerData(basketDTO.basket3Id, userId).flatMap(buildBasketRefreshFunction());
            }
        };
    }


    /**
     * Returns the raw OrderPayJM, without the success check, error handling or tracking that
     * payOrder adds.
     */
    public Function<BasketDTO, ObservableSource<OrderPayJM>> payWithPinCodeFunction(final String promocode) {
        return new Function<BasketDTO, ObservableSource<OrderPayJM>>() {
            @Override
            public ObservableSource<OrderPayJM> apply(final BasketDTO basket) throws Exception {
                return payWithPinCode(basket.basket3Id, promocode);
            }
        };
    }

    /**
     * Singleton organization pattern
     */
    private static class SingletonHolder {
        /**
         * Built when SingletonHolder is first accessed, which happens only inside getInstance.
         */
        private static final NormalBasketDataProvider instance = new NormalBasketDataProvider();
    }


}
