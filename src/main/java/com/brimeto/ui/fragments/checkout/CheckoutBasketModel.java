/*
 * Drives checkout basket edits by building RxJava chains over the shared NormalBasketDataProvider
 * singleton. Most chains start with fetchBasket(), enrich the basket with buildDeliveryFunction(),
 * and then apply the provider's setter functions one after another through flatMap, so each write
 * starts only after the previous one emits. After a change, many chains fetch the basket again or
 * run requestBasketState(), whose deliveryOrPickupFunction step fills in or corrects delivery and
 * pickup fields. The constructor builds two address providers, one for the delivery address and
 * one for the service address, and they are this object's only state. Pickup screen callbacks use
 * the same provider singleton.
 */
package com.brimeto.ui.fragments.checkout;

import com.brimeto.core.CoreUtils;
import com.brimeto.newCore.dataProviders.NormalBasketDataProvider;
import com.brimeto.newCore.dataTransferObjects.BasketDTO;
import com.brimeto.newCore.dataTransferObjects.BasketDeliveryDTO;
import com.brimeto.newCore.dataTransferObjects.DeliveryDTO;
import com.brimeto.newCore.dataTransferObjects.DeliveryIntervalDTO;
import com.brimeto.newCore.dataTransferObjects.PickupPointDTO;
import com.brimeto.newCore.exceptions.MultiChannelException;
import com.brimeto.newCore.jsonMirrors.StatusOnlyJM;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class CheckoutBasketModel  implements NewPickupsFragmentModel.PickupsFragmentCallbacks{

    /**
     * Tag passed to every CoreUtils.logDebug call in this class.
     */
    private static final String logTag = CheckoutBasketModel.class.getSimpleName();

    /**
     * Built once in the constructor, so the getter returns the same provider on every call.
     */
    private final AddressSuggestRepository.AddressProvider deliveryAddressInput;
    /**
     * Built once in the constructor, as with the delivery provider, and used for the service
     * address.
     */
    private final AddressSuggestRepository.AddressProvider serviceAddressInput;

    /**
     * The two providers do not depend on each other, so their build order has no effect.
     */
    public CheckoutBasketModel(){
        deliveryAddressInput = createDeliveryAddressInput();
        serviceAddressInput = createServiceAddressInput();
    }

    /**
     * Fetches and enriches the basket, then runs it through deliveryOrPickupFunction, so the
     * emitted basket may already hold an auto-chosen offer, date or interval, or may carry a
     * validation error in basket.error. basketStateFunction subscribes to this method again at the
     * end of other chains.
     */
    public Observable<BasketDTO> requestBasketState() {
        CoreUtils.logDebug(logTag, "Перед чтением с БД requestBasketState Called");

        // buildDeliveryFunction() must run before deliveryOrPickupFunction, because the validation
        // reads availableDeliveries and the offer lookups that come from the enriched basket.
        return NormalBasketDataProvider.getInstance()
                .fetchBasket().flatMap(NormalBasketDataProvider.getInstance().buildDeliveryFunction())
                .flatMap(deliveryOrPickupFunction());
    }

    /**
     * Clears the delivery offer and the delivery address, then emits the recomputed basket state.
     * If either clearing call fails, the zip fails and requestBasketState is never subscribed.
     */
    public Observable<BasketDTO> confirmBasket() {
        return NormalBasketDataProvider.getInstance()
                .fetchBasket()
                .flatMap(new Function<BasketDTO, ObservableSource<StatusOnlyJM>>() {
                    @Override
                    public ObservableSource<StatusOnlyJM> apply(@NonNull BasketDTO basketDTO) throws Exception {
                        // Both setters start from the same fetched basket, and zip runs them side
                        // by side. It waits for the first item from each and reduces the pair to a
                        // StatusOnlyJM marker; both returned baskets are discarded.
                        return Observable.zip(Observable.just(basketDTO).flatMap(
                                NormalBasketDataProvider.getInstance().setDeliveryOffer(null)
                                ),Observable.just(basketDTO).flatMap(
                                NormalBasketDataProvider.getInstance().setDeliveryAddress(null)
                        ), new BiFunction<BasketDTO, BasketDTO, StatusOnlyJM>() {
                            @Override
                            public StatusOnlyJM apply(BasketDTO basketDTO, BasketDTO basketDTO2) throws Exception {
                                // Only the emission itself matters, because basketStateFunction
                                // ignores this value and re-reads the basket.
                                return new StatusOnlyJM("ok");
                            }
                        });
                    }
                })
                .flatMap(basketStateFunction());
    }

    /**
     * Only a guard: it emits the fetched basket unchanged and does not build delivery data.
     */
    public Observable<BasketDTO> requestValidBasket() {
        return NormalBasketDataProvider.getInstance()
                .fetchBasket()
                .flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                    @Override
                    public ObservableSource<BasketDTO> apply(BasketDTO basketDTO) throws Exception {
                        // A basket flagged for the multi-channel view or with no items fails the
                        // stream with MultiChannelException, and no basket is emitted.
                        if (basketDTO.needShowMultiChannelBasket || basketDTO.items.isEmpty()) {
                            throw new MultiChannelException();
                        } else
                            return Observable.just(basketDTO);
                    }
                });
    }

    /**
     * Sets the delivery date, picking an offer for that day. If the basket already holds the same
     * calendar day, it emits the enriched basket without any write.
     */
    public Observable<BasketDTO> selectDeliveryDate(Date date) {
        return NormalBasketDataProvider.getInstance()
                .fetchBasket()
                .flatMap(NormalBasketDataProvider.getInstance().buildDeliveryFunction())
                .flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                    @Override
                    public ObservableSource<BasketDTO> apply(@NonNull final BasketDTO basket) throws Exception {
                        // Both dates are cut to the start of the day before they are compared. For
                        // example, a stored 10:00 and a selected 18:30 on the same day both become
                        // midnight, compare equal, and take the no-change branch.
                        Date currentDate = basket.getDeliveryDate();
                        if (currentDate != null) currentDate = CoreUtils.startOfDay(currentDate);
                        final Date selectedDate = CoreUtils.startOfDay(date);

                        if (currentDate == null || currentDate.getTime() != selectedDate.getTime()) {
                            // availableDeliveries is the list of offers that the basket reports
                            // for the normalized selected day.
                            ArrayList<DeliveryDTO> availableDeliveries = basket.getAvailableDeliveries(selectedDate);
                            Iterator<DeliveryDTO> iterator = availableDeliveries.iterator();
                            // Express offers stay only if their dateTimeAvailable equals the
                            // normalized date exactly, that is midnight of the selected day.
                            // Iterator.remove deletes while looping without a
                            // ConcurrentModificationException.
                            while (iterator.hasNext()) {
                                DeliveryDTO next = iterator.next();
                                    if (next.isExspress && next.dateTimeAvailable.compareTo(selectedDate) != 0)
                                        iterator.remove();
                            }
                            // When filtering leaves no offer, the stream fails before any setter
                            // runs, so the basket is not changed.
                            if (availableDeliveries.isEmpty()) {
                                throw new Exception("Что-то пошло не так");
                            }

                            // Takes the first remaining offer in the order returned by
                            // getAvailableDeliveries.
                            final DeliveryDTO selectedDelivery = availableDeliveries.get(0);
                            // The offer is written before the date, and each setter waits for the
                            // previous one to emit.
                            return Observable.just(basket)
                                    .flatMap(NormalBasketDataProvider.getInstance().setDeliveryOffer(selectedDelivery.deliveryOfferId))
                                    .flatMap(NormalBasketDataProvider.getInstance().setDeliveryDate(selectedDate))
                                    .flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                                        @Override
                                        public ObservableSource<BasketDTO> apply(@NonNull BasketDTO basket) throws Exception {
                                            // A PRECISE offer also needs an interval for the day.
                                            // If none exists, or it has a null id, the stream
                                            // fails after the offer and date have already been
                                            // written.
                                            if (DeliveryDTO.Type.PRECISE.equals(selectedDelivery.type)) {
                                                DeliveryIntervalDTO deliveryIntervalDTO = selectedDelivery.getIntervalForDate(selectedDate);

                                                if (deliveryIntervalDTO != null && deliveryIntervalDTO.id != null) {

                                                    return Observable.just(basket)
                                                            .flatMap(NormalBasketDataProvider.getInstance().setDeliveryInterval(deliveryIntervalDTO.id))
                                                            .flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                                                                @Override
                                                                public ObservableSource<BasketDTO> apply(@NonNull BasketDTO basket) throws Exception {
                                                                    // Emits a freshly fetched and enriched basket
                                                                    // instead of the setter's output, so the caller sees
                                                                    // the state after all three writes.
                                                                    return NormalBasketDataProvider.getInstance()
                                                                            .fetchBasket().flatMap(NormalBasketDataProvider.getInstance().buildDeliveryFunction());
                                                                }
                                                            });
                                                } else {
                                                    throw new Exception("Что-то пошло не так");
                                                }
                                            } else {
                                                // Clears the interval on the local object only. The
                                                // value emitted is a new fetch, so this assignment
                                                // does not reach the result.
                                                basket.deliveryIntervalId = null;
                                                return NormalBasketDataProvider.getInstance()
                                                        .fetchBasket().flatMap(NormalBasketDataProvider.getInstance().buildDeliveryFunction());
                                            }
                                        }
                                    });
                        } else {
                            // The same day was selected again, so the enriched basket is passed
                            // through untouched.
                            return Observable.just(basket);
                        }
                    }
                });
    }

    /**
     * Applies a chosen interval and then emits requestBasketState(). For example, if the basket
     * holds offer A and the interval has offer B and id 7, the method sets offer B, writes the
     * date again, and sets interval 7. If the basket already holds offer A, it sets only interval
     * 7.
     */
    public Observable<BasketDTO> selectDeliveryInterval(final DeliveryIntervalDTO interval) {
        return NormalBasketDataProvider.getInstance()
                .fetchBasket()
                .flatMap(NormalBasketDataProvider.getInstance().buildDeliveryFunction())
                .flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                    @Override
                    public ObservableSource<BasketDTO> apply(@NonNull final BasketDTO basket) throws Exception {

                        // When the interval belongs to the offer already in the basket, only the
                        // interval is set. A null offer id on the interval always takes the
                        // switching branch.
                        if (interval.deliveryOfferId == null || !interval.deliveryOfferId.equals(basket.deliveryOfferId)) {
                            return Observable.just(basket)
                                    .flatMap(NormalBasketDataProvider.getInstance().setDeliveryOffer(interval.deliveryOfferId))
                                    .flatMap(NormalBasketDataProvider.getInstance().setDeliveryDate(basket.deliveryDate))

                                    .flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                                        @Override
                                        public ObservableSource<BasketDTO> apply(@NonNull BasketDTO basket) throws Exception {
                                            // An interval with no id switches the offer and date
                                            // only.
                                            if (interval.id != null) {
                                                return Observable.just(basket)
                                                        .flatMap(NormalBasketDataProvider.getInstance().setDeliveryInterval(interval.id));
                                            } else {
                                                // Only the local field is cleared.
                                                // basketStateFunction then re-reads the basket, so
                                                // this value is not what the caller finally
                                                // receives.
                                                basket.deliveryIntervalId = null;
                                                return Observable.just(basket);
                                            }
                                        }
                                    });
                        } else if (interval.id != null) {
                            // Same offer: a single write of the interval id.
                            return Observable.just(basket)
                                    .flatMap(NormalBasketDataProvider.getInstance().setDeliveryInterval(interval.id));
                        } else {
                            // Same offer and no interval id: nothing is written, but the basket
                            // still goes through basketStateFunction.
                            return Observable.just(basket);
                        }
                    }

                })
                .flatMap(basketStateFunction());
    }

    /**
     * Provider for the delivery address field. Its fetchBasket writes the address and checks that
     * delivery is available.
     */
    public AddressSuggestRepository.AddressProvider getDeliveryAddressInput() {
        return deliveryAddressInput;
    }

    /**
     * Provider for the service address field, which writes the address only for baskets that have
     * services.
     */
    public AddressSuggestRepository.AddressProvider getServiceAddressInput() {
        return serviceAddressInput;
    }

    /**
     * Ignores its input, so it can follow chains that emit either BasketDTO or StatusOnlyJM. Each
     * call subscribes a new requestBasketState() chain.
     */
    private <T> Function<T, ObservableSource<BasketDTO>> basketStateFunction() {
        return new Function<T, ObservableSource<BasketDTO>>() {
            @Override
            public ObservableSource<BasketDTO> apply(T response) throws Exception {
                // Every use re-fetches and re-validates the basket; nothing is reused from the
                // upstream value.
                return requestBasketState();
            }
        };

    }

    /**
     * Picks which validation runs on an enriched basket.
     */
    private Function<BasketDTO, ObservableSource<BasketDTO>> deliveryOrPickupFunction() {

        return new Function<BasketDTO, ObservableSource<BasketDTO>>() {
            @Override
            public ObservableSource<BasketDTO> apply(BasketDTO basket) throws Exception {

                // A delivery address takes precedence over a pickup location. A basket with
                // neither passes through unchanged.
                if (basket.deliveryAddress != null) {
                    return validateDeliveryFields(basket);
                } else if (basket.pickupLocationId != null) {
                    return validatePickupFields(basket);
                } else return Observable.just(basket);
            }
        };
    }

    /**
     * Delegates to the provider's subscription with the flag true. This class adds no filtering or
     * mapping.
     */
    public Observable<BasketDTO> observeBasketLoading(){
        return NormalBasketDataProvider.getInstance().buildSubscriptionFunction(true);
    }

    /**
     * Sets the provider's cached flag to false. The guards in the address providers and
     * pickupPointSelected make the same call before they throw MultiChannelException.
     */
    public void hideBasketLoading(){
        NormalBasketDataProvider.getInstance().setBasketCached(false);
    }

    //проверяет адрес доставки и слот доставки
    private ObservableSource<BasketDTO> validateDeliveryFields(final BasketDTO basket) {
        // Never fails the stream. It either writes corrected fields, emits the basket with an
        // exception stored in basket.error, or emits the basket as is. Every write chain ends with
        // onErrorReturnItem(basket), so a failed write emits the original input basket.
        if (basket.deliveryAddress != null) {
            CoreUtils.logDebug(logTag, "Перед чтением с БД validateDeliveryFields");

            if (basket.deliveryOfferId != null) {
                // The stored offer id is looked up among the basket's offers. An unknown id clears
                // the delivery address.
                final DeliveryDTO deliveryDTO = basket.findDeliveryOffer(basket.deliveryOfferId);
                if (deliveryDTO == null) {
                    return Observable.just(basket).flatMap(NormalBasketDataProvider.getInstance().setDeliveryAddress(null));
                } else if (deliveryDTO.isPrecise()) {

                    // For a precise offer that already has a date, the date is checked first and
                    // then the interval.
                    final Date selectedDeliveryDate = basket.getDeliveryDate();
                    if (selectedDeliveryDate != null) {
                        if (!deliveryDTO.validateDate(selectedDeliveryDate)) {
                            // Creating an Observable that throws, then recovering with
                            // onErrorReturn, turns the date error into a normal emission: the
                            // exception is stored in basket.error and the unchanged basket is
                            // emitted.
                            return Observable.<BasketDTO>create(new ObservableOnSubscribe<BasketDTO>() {
                                @Override
                                public void subscribe(@NonNull ObservableEmitter<BasketDTO> subscriber) throws Exception {
                                    throw new Exception("Выбранная дата доставки недоступна");
                                }
                            }).onErrorReturn(new Function<Throwable, BasketDTO>() {
                                @Override
                                public BasketDTO apply(@NonNull Throwable throwable) throws Exception {
                                    basket.error = throwable;
                                    return basket;
                                }
                            });
                        } else {
                            // With no interval chosen, the first interval the offer has for the
                            // date is written. If there is none, or its id is null, control falls
                            // through to the final plain emission.
                            DeliveryIntervalDTO selectedInterval = basket.getCurrentDeliveryInterval();
                            if (selectedInterval == null) {

                                DeliveryIntervalDTO selectedDeliveryInterval = deliveryDTO.getIntervalForDate(selectedDeliveryDate);

                                if (selectedDeliveryInterval != null && selectedDeliveryInterval.id != null) {
                                    // The write is followed by a refresh and by delivery
                                    // enrichment, so the emitted basket reflects the new interval.
                                    // Any failure emits the input basket.
                                    return Observable.just(basket)
                                            .flatMap(NormalBasketDataProvider.getInstance().setDeliveryInterval(selectedDeliveryInterval.id))
                                            .flatMap(NormalBasketDataProvider.getInstance().buildBasketRefreshFunction())
                                            .flatMap(NormalBasketDataProvider.getInstance().buildDeliveryFunction())
                                            .onErrorReturnItem(basket);
                                }
                            } else {
                                // A stored interval that the offer still has is kept. Otherwise
                                // the basket gets an error, in the same way as an invalid date.
                                if (deliveryDTO.hasInterval(selectedInterval)) {
                                    return Observable.just(basket);
                                } else {
                                    return Observable.<BasketDTO>create(new ObservableOnSubscribe<BasketDTO>() {
                                        @Override
                                        public void subscribe(@NonNull ObservableEmitter<BasketDTO> subscriber) throws Exception {
                                            throw new Exception("Выбранное время доставки недоступно");
                                        }
                                    }).onErrorReturn(new Function<Throwable, BasketDTO>() {
                                        @Override
                                        public BasketDTO apply(@NonNull Throwable throwable) throws Exception {
                                            basket.error = throwable;
                                            return basket;
                                        }
                                    });
                                }
                            }
                        }
                    } else {
                        // No date yet: the offer's earliest available date and that date's
                        // interval are written together. If either is missing, nothing is written.
                        Date minAvailableDate = deliveryDTO.getMinAvailableDate();
                        if (minAvailableDate != null) {
                            DeliveryIntervalDTO selectedInterval = deliveryDTO.getIntervalForDate(minAvailableDate);

                            if (selectedInterval != null && selectedInterval.id != null) {
                                return Observable.just(basket).flatMap(NormalBasketDataProvider.getInstance()
                                        .setDeliveryDate(minAvailableDate))
                                        .flatMap(NormalBasketDataProvider.getInstance()
                                                .setDeliveryInterval(selectedInterval.id))
                                        .flatMap(NormalBasketDataProvider.getInstance().buildBasketRefreshFunction())
                                        .flatMap(NormalBasketDataProvider.getInstance().buildDeliveryFunction())
                                        .onErrorReturnItem(basket);
                            }
                        }
                    }
                } else if (deliveryDTO.isStandard()) {

                    // Standard offers are checked by date only; no interval is read or written.
                    Date selectedDeliveryDate = basket.getDeliveryDate();
                    if (selectedDeliveryDate != null) {
                        if (deliveryDTO.validateDate(selectedDeliveryDate)) {
                            return Observable.just(basket);
                        } else {
                            return Observable.<BasketDTO>create(new ObservableOnSubscribe<BasketDTO>() {
                                @Override
                                public void subscribe(@NonNull ObservableEmitter<BasketDTO> subscriber) throws Exception {
                                    throw new Exception("Выбранная дата доставки недоступна");
                                }
                            }).onErrorReturn(new Function<Throwable, BasketDTO>() {
                                @Override
                                public BasketDTO apply(@NonNull Throwable throwable) throws Exception {
                                    basket.error = throwable;
                                    return basket;
                                }
                            });
                        }
                    } else {
                        // With no date, the earliest available date is written and the basket is
                        // refreshed. A null earliest date falls through to the plain emission.
                        Date minAvailableDate = deliveryDTO.getMinAvailableDate();
                        if (minAvailableDate != null) {
                            return Observable.just(basket)
                                    .flatMap(NormalBasketDataProvider.getInstance()
                                            .setDeliveryDate(minAvailableDate))
                                    .flatMap(NormalBasketDataProvider.getInstance().buildBasketRefreshFunction())
                                    .flatMap(NormalBasketDataProvider.getInstance().buildDeliveryFunction())
                                    .onErrorReturnItem(basket);
                        }
                    }
                }
            } else {

                // No offer chosen yet, so the checks below select one automatically.
                if (basket.availableDeliveries.isEmpty()) {

                    // The address has no deliveries at all, so it is cleared.
                    return Observable.just(basket).flatMap(NormalBasketDataProvider.getInstance().setDeliveryAddress(null));

                } else {
                    // The first available delivery is chosen. For example, a first offer X of
                    // standard type with earliest date D leads to writes of offer X and date D,
                    // then a refresh and enrichment.
                    DeliveryDTO selectedDelivery = basket.availableDeliveries.get(0);

                    String deliveryOfferId = selectedDelivery.deliveryOfferId;
                    Date minAvailableDate = selectedDelivery.getMinAvailableDate();
                    if (minAvailableDate != null) {
                        if (selectedDelivery.isStandard()) {
                            return Observable.just(basket)
                                    .flatMap(NormalBasketDataProvider.getInstance()
                                            .setDeliveryOffer(deliveryOfferId))
                                    .flatMap(NormalBasketDataProvider.getInstance()
                                            .setDeliveryDate(minAvailableDate))
                                    .flatMap(NormalBasketDataProvider.getInstance().buildBasketRefreshFunction())
                                    .flatMap(NormalBasketDataProvider.getInstance().buildDeliveryFunction())
                                    .onErrorReturnItem(basket);
                        } else if (selectedDelivery.isPrecise()) {
                            // A precise first offer also needs an interval for its earliest date.
                            // Without one nothing is written, and the basket falls through
                            // unchanged.
                            DeliveryIntervalDTO selectedInterval = selectedDelivery.getIntervalForDate(minAvailableDate);

                            if (selectedInterval != null && selectedInterval.id != null) {
                                return Observable.just(basket).flatMap(NormalBasketDataProvider.getInstance()
                                        .setDeliveryOffer(deliveryOfferId))
                                        .flatMap(NormalBasketDataProvider.getInstance()
                                                .setDeliveryDate(minAvailableDate))
                                        .flatMap(NormalBasketDataProvider.getInstance()
                                                .setDeliveryInterval(selectedInterval.id))
                                        .flatMap(NormalBasketDataProvider.getInstance().buildBasketRefreshFunction())
                                        .flatMap(NormalBasketDataProvider.getInstance().buildDeliveryFunction())
                                        .onErrorReturnItem(basket);
                            }
                        }
                    }
                }
            }
        }
        // Reached by every case above that does not return, such as an offer that is neither
        // precise nor standard, or a missing earliest date.
        return Observable.just(basket);
    }

    /**
     * Writes the offer and pickup date of the stored pickup point. If the point is not found among
     * the basket's offers, only the offer is cleared. A basket without a pickup location passes
     * through.
     */
    private ObservableSource<BasketDTO> validatePickupFields(final BasketDTO basket) {

        // Raw type: it is returned as ObservableSource<BasketDTO> through an unchecked conversion,
        // so the element type depends on what the setter functions emit.
        Observable observable;
        if (basket.pickupLocationId != null) {
            CoreUtils.logDebug(logTag, "Перед чтением с БД validatePickupFields");
            PickupPointDTO pickupPointDTO = basket.findPickupOffer(basket.pickupLocationId);
            if (pickupPointDTO != null) {
                // On tablets the chain also refreshes and re-enriches the basket. On other devices
                // it emits whatever setPickupDate's function emits.
                if (CoreUtils.isTablet()) {
                    observable = Observable.just(basket).flatMap(NormalBasketDataProvider.getInstance().setDeliveryOffer(pickupPointDTO.deliveryOfferId))
                            .flatMap(NormalBasketDataProvider.getInstance().setPickupDate(pickupPointDTO.getDateTimeAvailable()))
                            .flatMap(NormalBasketDataProvider.getInstance().buildBasketRefreshFunction())
                            .flatMap(NormalBasketDataProvider.getInstance().buildDeliveryFunction());

                } else {
                    observable = Observable.just(basket).flatMap(NormalBasketDataProvider.getInstance().setDeliveryOffer(pickupPointDTO.deliveryOfferId))
                            .flatMap(NormalBasketDataProvider.getInstance().setPickupDate(pickupPointDTO.getDateTimeAvailable()));
                }
            } else {
                // The stored pickup point is no longer offered, so the delivery offer is cleared.
                observable = Observable.just(basket).flatMap(NormalBasketDataProvider.getInstance().setDeliveryOffer(null));
            }
            return observable;
        } else
            return Observable.just(basket);
    }

    /**
     * Each method returns fixed label text or a basket chain that the address input field can use.
     */
    private AddressSuggestRepository.AddressProvider createDeliveryAddressInput() {
        return new AddressSuggestRepository.AddressProvider() {

            @Override
            public String getAddressLabel() {
                return "Адрес доставки";
            }

            @Override
            public String getCalculateLabel() {
                return "Рассчитать";
            }

            @Override
            public Observable<String> getCurrentLocation() {
                // The fetched basket is enriched before the address is read, the same as the other
                // read paths.
                return NormalBasketDataProvider.getInstance()
                        .fetchBasket().flatMap(NormalBasketDataProvider.getInstance().buildDeliveryFunction())
                        .map(new Function<BasketDTO, String>() {
                            @Override
                            public String apply(BasketDTO response) throws Exception {
                                String deliveryAddress = response.getDeliveryAddress();
                                // A null address becomes an empty string, because RxJava 2 does
                                // not allow map to emit null.
                                return deliveryAddress == null ? "" : deliveryAddress;
                            }
                        });
            }

            @Override
            public Observable<BasketDTO> fetchBasket(final String address) {
                // Null, empty and whitespace-only input fail at once with Observable.error, before
                // any fetch.
                if (address == null || address.equals("") || address.trim().isEmpty())
                    return Observable.error(new Throwable("Введите адрес доставки"));

                // Order: guard the basket, clear the offer, write the new address, then check the
                // result in the inner chain. Failures in these outer steps are not covered by the
                // recovery below and reach the caller.
                return NormalBasketDataProvider.getInstance()
                        .fetchBasket()
                        .flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                            @Override
                            public ObservableSource<BasketDTO> apply(BasketDTO basket) throws Exception {
                                // The cached flag is cleared before the throw, so the provider
                                // does not keep this basket as cached.
                                if (basket.needShowMultiChannelBasket || basket.items.isEmpty()) {
                                    NormalBasketDataProvider.getInstance().setBasketCached(false);
                                    throw new MultiChannelException();
                                } else
                                    return Observable.just(basket);
                            }
                        })
                        .flatMap(NormalBasketDataProvider.getInstance().setDeliveryOffer(null))
                        .flatMap(NormalBasketDataProvider.getInstance().setDeliveryAddress(address))
                        .flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                            @Override
                            public ObservableSource<BasketDTO> apply(@NonNull BasketDTO basket) throws Exception {
                                // The basket is re-read after the address write, so
                                // availableDeliveries reflects the new address.
                                return NormalBasketDataProvider.getInstance()
                                        .fetchBasket().flatMap(NormalBasketDataProvider.getInstance().buildDeliveryFunction())
                                        .flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                                            @Override
                                            public ObservableSource<BasketDTO> apply(BasketDTO response) throws Exception {

                                                // No deliveries for the new address is an error
                                                // here, which sends the chain into the recovery
                                                // branch.
                                                if (response.availableDeliveries.isEmpty()) {
                                                    throw new Exception("Для выбранного адреса доставка недоступна");
                                                } else return Observable.just(response);
                                            }
                                        }).flatMap(applyServiceAddress(address, false)).flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                                            @Override
                                            public ObservableSource<BasketDTO> apply(@NonNull BasketDTO basketDTO) throws Exception {
                                                // The final value is a plain fetch with no delivery
                                                // enrichment.
                                                return NormalBasketDataProvider.getInstance().fetchBasket();
                                            }
                                        })
                                        .onErrorResumeNext(new Function<Throwable, ObservableSource<BasketDTO>>() {
                                            @Override
                                            public ObservableSource<BasketDTO> apply(Throwable throwable) throws Exception {
                                                return NormalBasketDataProvider.getInstance()
                                                        .fetchBasket().flatMap(NormalBasketDataProvider.getInstance().setDeliveryAddress(null))
                                                        .flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                                                            @Override
                                                            public ObservableSource<BasketDTO> apply(@NonNull BasketDTO basket) throws Exception {
                                                                basket.error = new Exception("Для выбранного адреса доставка недоступна");
                                                                // The typed address is put back on the returned
                                                                // object only, after the clearing write, so the
                                                                // emitted basket still carries the text.
                                                                basket.deliveryAddress = address;
                                                                return Observable.just(basket);
                                                            }
                                                        });
                                            }
                                        });
                            }
                        });
            }

        };
    }

    /**
     * Only null or empty input is rejected; a whitespace-only address passes on to the write.
     */
    private AddressSuggestRepository.AddressProvider createServiceAddressInput() {
        return new AddressSuggestRepository.AddressProvider() {

            @Override
            public String getAddressLabel() {
                return "Адрес установки";
            }

            @Override
            public String getCalculateLabel() {
                return "Рассчитать";
            }

            @Override
            public Observable<String> getCurrentLocation() {
                return NormalBasketDataProvider.getInstance()
                        .fetchBasket()
                        .flatMap(NormalBasketDataProvider.getInstance().buildDeliveryFunction())
                        .map(new Function<BasketDTO, String>() {
                            @Override
                            public String apply(BasketDTO response) throws Exception {
                                // A null service address becomes an empty string so map never
                                // emits null.
                                String serviceAddress = response.serviceAddress;
                                return serviceAddress == null ? "" : serviceAddress;
                            }
                        });
            }

            @Override
            public Observable<BasketDTO> fetchBasket(final String address) {
                if (address == null || address.equals("")) {
                    return Observable.error(new Throwable("Введите адрес установки"));
                } else {
                    // It applies the same multi-channel guard, then applyServiceAddress with
                    // skipCheck true, which always writes for baskets with services, and then a
                    // refresh.
                    return NormalBasketDataProvider.getInstance().fetchBasket().flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                        @Override
                        public ObservableSource<BasketDTO> apply(BasketDTO basket) throws Exception {
                            if (basket.needShowMultiChannelBasket || basket.items.isEmpty()) {
                                NormalBasketDataProvider.getInstance().setBasketCached(false);
                                throw new MultiChannelException();
                            } else
                                return Observable.just(basket);
                        }
                    }).flatMap(applyServiceAddress(address, true)).flatMap(NormalBasketDataProvider.getInstance().buildBasketRefreshFunction());
                }
            }
        };
    }



    /**
     * Runs the pre-order checks in sequence. The first failing check ends the stream with an
     * Exception carrying a user-facing message. After the checks pass it loads payment types and
     * requires at least one.
     */
    public Observable<BasketDTO> validateCheckout() {
        return NormalBasketDataProvider.getInstance()
                .fetchBasket()
                .flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                    @Override
                    public ObservableSource<BasketDTO> apply(BasketDTO basket) throws Exception {
                        if (basket.needShowMultiChannelBasket || basket.items.isEmpty()) {
                            throw new MultiChannelException();
                        } else
                            return Observable.just(basket);
                    }
                })
                .flatMap(NormalBasketDataProvider.getInstance().buildDeliveryFunction())
                .flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                    @Override
                    public ObservableSource<BasketDTO> apply(BasketDTO basket) throws Exception {
                        // A basket without delivery info fails, whichever of address or pickup is
                        // set.
                        BasketDeliveryDTO deliveryInfo = basket.getDeliveryInfo();
                        if (deliveryInfo == null) {
                            throw new Exception("Введите адрес доставки или точку самовывоза");
                        } else {
                            DeliveryDTO delivery;
                            DeliveryIntervalDTO interval;
                            // Enum values other than DELIVERY and PICKUP hit the empty default and
                            // skip both sets of checks.
                            switch (deliveryInfo.deliveryType) {
                                case DELIVERY:
                                    if (basket.getDeliveryAddress() == null) {
                                        throw new Exception("Введите адрес доставки");
                                    } else {
                                        // Order of checks: address, then offer, then date
                                        // presence, then date validity, then interval. The first
                                        // one that fails decides the message.
                                        delivery = basket.findDeliveryOffer(basket.deliveryOfferId);
                                        if (delivery == null) {
                                            throw new Exception("Для выбранного адреса доставка недоступна");
                                        }
                                        if (basket.getDeliveryDate() == null) {
                                            throw new Exception("Введите дату доставки");
                                        }
                                        if (!delivery.validateDate(basket.getDeliveryDate())) {
                                            throw new Exception("Выбранная дата доставки недоступна");
                                        }
                                        // For a standard offer, the stored interval must be one
                                        // the offer has. break skips the precise check.
                                        if (delivery.isStandard()) {
                                            interval = basket.getCurrentDeliveryInterval();
                                            if (!delivery.hasInterval(interval)) {
                                                throw new Exception("Выбранное время доставки недоступно");
                                            }
                                            break;
                                        }

                                        if (delivery.isPrecise()) {
                                            // The expected interval comes from the date. For
                                            // example, if the date maps to interval id 5, a basket
                                            // holding 5 passes, and one holding 6 fails with the
                                            // time error.
                                            interval = delivery.getIntervalForDate(basket.getDeliveryDate());
                                            if (interval == null) {
                                                throw new Exception("Введите время доставки");
                                            } else if (!delivery.hasInterval(basket.getCurrentDeliveryInterval()) || !basket.getDeliveryIntervalId().equals(interval.id)) {
                                                throw new Exception("Выбранное время доставки недоступно");
                                            }
                                        }
                                    }
                                    break;
                                case PICKUP:
                                    // Pickup needs a stored location that is still among the
                                    // basket's pickup offers.
                                    if (basket.pickupLocationId == null) {
                                        throw new Exception("Выберите точку самовывоза");
                                    } else if (basket.findPickupOffer(basket.pickupLocationId) == null) {
                                        throw new Exception("Выбранная точка самовывоза недоступна");
                                    }
                                    break;
                                default:
                            }

                            // Runs for every delivery type, pickup included: a basket with
                            // services needs a service address.
                            if (basket.hasServices()) {

                                if (basket.serviceAddress == null) {
                                    throw new Exception("Введите адрес установки");
                                }
                            }
                            return Observable.just(basket);
                        }
                    }
                })
                .flatMap(NormalBasketDataProvider.getInstance().loadPaymentTypes())
                .flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                    @Override
                    public ObservableSource<BasketDTO> apply(BasketDTO basket) throws Exception {
                        // Если методов оплаты нет
                        if (basket.availablePaymentTypes == null || basket.availablePaymentTypes.isEmpty()) {
                            // A null or empty payment type list fails the checkout even after all
                            // delivery checks have passed.
                            throw new Exception("К сожалению, для выбранного способа получения нет доступных способов оплаты. Пожалуйста, выберите другой способ получения или оформите заказ в краткой форме");
                        }
                        return Observable.just(basket);
                    }
                });
    }


    /**
     * Baskets without services pass through unchanged. With skipCheck the address is always
     * written and a write error reaches the caller. Without it, the address is written only when
     * none is stored, and a write error emits the basket anyway. Either way the emitted item is
     * the input basket, not the setter's status.
     */
    private Function<BasketDTO, Observable<BasketDTO>> applyServiceAddress(final String addressStr, final boolean skipCheck) {
        return new Function<BasketDTO, Observable<BasketDTO>>() {
            @Override
            public Observable<BasketDTO> apply(@NonNull final BasketDTO basketDTO) throws Exception {

                if (basketDTO.hasServices()) {

                    // This branch returns, so the null check below runs only when skipCheck is
                    // false.
                    if (skipCheck) {
                        return Observable.just(basketDTO).flatMap(NormalBasketDataProvider.getInstance()
                                .setServiceAddressOption(addressStr)).flatMap(new Function<StatusOnlyJM, ObservableSource<BasketDTO>>() {
                            @Override
                            public ObservableSource<BasketDTO> apply(@NonNull StatusOnlyJM status) throws Exception {
                                return Observable.just (basketDTO);
                            }
                        }
                        );
                    }

                    if (basketDTO.serviceAddress == null ) {
                        return Observable.just(basketDTO).flatMap(NormalBasketDataProvider.getInstance()
                                .setServiceAddressOption(addressStr)).flatMap(new Function<StatusOnlyJM, ObservableSource<BasketDTO>>() {
                            @Override
                            public ObservableSource<BasketDTO> apply(@NonNull StatusOnlyJM status) throws Exception {
                                return Observable.just(basketDTO);
                            }
                        }).onErrorReturnItem(basketDTO);
                    }
                }

                return Observable.just(basketDTO);
            }
        };
    }

    /**
     * Emits the enriched basket's pickup point list. A null list fails the stream, while an empty
     * list is emitted as is.
     */
    @Override
    public Observable<ArrayList<PickupPointDTO>> requestPickups() {

        CoreUtils.logDebug(logTag, "Перед чтением с БД requestPickups Called");

        return NormalBasketDataProvider.getInstance()
                        .fetchBasket().flatMap(NormalBasketDataProvider.getInstance().buildDeliveryFunction())
                        .map(new Function<BasketDTO, ArrayList<PickupPointDTO>>() {
                            @Override
                            public ArrayList<PickupPointDTO> apply(@NonNull BasketDTO basketDTO) throws Exception {
                                if (basketDTO.availablePickupPoints != null) {
                                    return basketDTO.availablePickupPoints;
                                } else {
                                    throw new Exception("Что-то пошло не так");
                                }
                            }
                        });
    }



    /**
     * Selects a pickup point and emits a StatusOnlyJM marker.
     */
    @Override
    public Observable<StatusOnlyJM> pickupPointSelected(final PickupPointDTO pickupPoint) {

        // Runs when this method is called, before subscription, so the flag changes even if the
        // returned Observable is never subscribed.
        NormalBasketDataProvider.getInstance().setBasketNeedsRefresh(false);

        return NormalBasketDataProvider.getInstance()
                .fetchBasket()
                .flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                    @Override
                    public ObservableSource<BasketDTO> apply(BasketDTO basket) throws Exception {
                        if (basket.needShowMultiChannelBasket || basket.items.isEmpty()) {
                            NormalBasketDataProvider.getInstance().setBasketCached(false);
                            throw new MultiChannelException();
                        } else
                            return Observable.just(basket);
                    }
                })
                .flatMap(NormalBasketDataProvider.getInstance().buildDeliveryFunction())
                .flatMap(new Function<BasketDTO, ObservableSource<StatusOnlyJM>>() {
                    @Override
                    public ObservableSource<StatusOnlyJM> apply(@NonNull BasketDTO basketDTO) throws Exception {

                        // Selecting the stored point again emits ok without writes. A point with a
                        // null id always takes the switching branch.
                        if (pickupPoint.id != null && pickupPoint.id.equals(basketDTO.pickupLocationId)) {
                            return Observable.just(new StatusOnlyJM("ok"));

                        } else {
                            // Clears the offer, writes the point id through setBasketOption, and
                            // re-fetches before emitting ok. The re-fetched basket is discarded.
                            return Observable.just(basketDTO)
                                    .flatMap(NormalBasketDataProvider.getInstance().setDeliveryOffer(null))
                                    .flatMap(NormalBasketDataProvider.getInstance().setBasketOption(pickupPoint.id))
                                    .flatMap(new Function<StatusOnlyJM, ObservableSource<BasketDTO>>() {
                                        @Override
                                        public ObservableSource<BasketDTO> apply(@NonNull StatusOnlyJM response) throws Exception {
                                            return NormalBasketDataProvider.getInstance().fetchBasket();
                                        }
                                    })
                                    .flatMap(new Function<BasketDTO, ObservableSource<StatusOnlyJM>>() {
                                        @Override
                                        public ObservableSource<StatusOnlyJM> apply(@NonNull BasketDTO basketDTO) throws Exception {
                                            return Observable.just(new StatusOnlyJM("ok"));
                                        }
                                    });
                        }
                    }
                });

    }

    /**
     * Always true; this model never hides that button.
     */
    @Override
    public boolean needDrawTakeHereButton() {
        return true;
    }

    /**
     * Delegates to the provider's reset of its multi-channel flags and builds no chain.
     */
    public void resetBasket() {
        NormalBasketDataProvider.getInstance().resetMultiChannelFlags();
    }
}
