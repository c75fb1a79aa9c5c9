/*
 * Builds the reactive pipelines behind a one-click preorder: loading the basket or adding an item
 * to it, repairing or defaulting its delivery choice, applying a typed delivery address, choosing
 * a pickup point, and submitting the order. Every pipeline starts from the
 * OneClickBasketDataProvider singleton and passes the basket through buildDeliveryFunction. Each
 * provider update changes one basket field, and buildBasketRefreshFunction plus
 * buildDeliveryFunction run afterwards so the emitted basket matches the new state.
 * routeByDelivery feeds applyDeliveryOffer and applyPickupLocation, which store validation
 * problems in the basket's error field instead of failing the stream, while makePreorder fails the
 * stream on the first unmet requirement before it calls createBasket.
 */
package com.brimeto.ui.fragments.basket.preorder;

import com.brimeto.core.data.item.ItemCard;
import com.brimeto.newCore.dataProviders.OneClickBasketDataProvider;
import com.brimeto.newCore.dataTransferObjects.BasketDTO;
import com.brimeto.newCore.dataTransferObjects.BasketDeliveryDTO;
import com.brimeto.newCore.dataTransferObjects.DeliveryDTO;
import com.brimeto.newCore.dataTransferObjects.DeliveryIntervalDTO;
import com.brimeto.newCore.dataTransferObjects.PickupPointDTO;
import com.brimeto.newCore.jsonMirrors.StatusOnlyJM;
import com.brimeto.ui.fragments.basket.OneClickService;
import com.brimeto.ui.fragments.checkout.AddressSuggestRepository;
import com.brimeto.ui.fragments.checkout.NewPickupsFragmentModel;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Date;

/**
 * Implements the pickups-screen callbacks, so that screen reads and changes the same provider-held
 * basket that the preorder pipelines use.
 */
public class PreorderDeliveryModel implements NewPickupsFragmentModel.PickupsFragmentCallbacks {

    /**
     * Used only in the last step of makePreorder, after every validation has passed.
     */
    private OneClickService deliverySaver = new OneClickService();
    /**
     * Fetches the basket, rebuilds its delivery data, then checks requirements in a fixed order,
     * so the user sees the first missing item. A failed check ends the stream with an Exception
     * carrying a user-facing message, and createBasket is not called. Only when all checks pass is
     * the order created, using the three caller arguments.
     */
    public Observable<BasketDTO> makePreorder(final String machineRegionId, final String paymentType, final String voucherCode) {
        return OneClickBasketDataProvider.getInstance().fetchBasket().flatMap(OneClickBasketDataProvider.getInstance().buildDeliveryFunction()).
                flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                    @Override
                    public ObservableSource<BasketDTO> apply(@NonNull BasketDTO basketDTO) throws Exception {
                        BasketDeliveryDTO delivery = basketDTO.getDeliveryInfo();
                        // Without delivery info neither the delivery branch nor the pickup branch
                        // can be checked, so the order is refused before the switch.
                        if (delivery == null) throw new Exception("Введите адрес доставки или точку самовывоза");
                        switch (delivery.deliveryType) {
                            case DELIVERY: {
                                if (basketDTO.getDeliveryAddress() == null)
                                    throw new Exception("Введите адрес доставки");
                                // The offer is looked up by the id stored on the basket; null
                                // means the offers for the current address no longer include the
                                // chosen one.
                                DeliveryDTO deliveryOffer = basketDTO.findDeliveryOffer(basketDTO.deliveryOfferId);
                                if (deliveryOffer == null)
                                    throw new Exception("Для выбранного адреса доставка недоступна");
                                if (basketDTO.getDeliveryDate() == null)
                                    throw new Exception("Введите дату доставки");
                                if (!deliveryOffer.validateDate(basketDTO.getDeliveryDate()))
                                    throw new Exception("Выбранная дата доставки недоступна");
                                // A standard offer only needs the current interval to belong to
                                // it. A precise offer also needs the basket's interval id to equal
                                // the interval the offer gives for the chosen date: if the date
                                // maps to interval B but the basket holds A, the order is refused
                                // even when A belongs to the offer. An offer of neither type
                                // passes once its date is valid.
                                if (deliveryOffer.isStandard()) {
                                    if (!deliveryOffer.hasInterval(basketDTO.getCurrentDeliveryInterval()))
                                        throw new Exception("Выбранное время доставки недоступно");
                                } else if (deliveryOffer.isPrecise()) {
                                    DeliveryIntervalDTO deliveryInterval = deliveryOffer.getIntervalForDate(basketDTO.getDeliveryDate());
                                    if (deliveryInterval == null)
                                        throw new Exception("Введите время доставки");
                                    if (!deliveryOffer.hasInterval(basketDTO.getCurrentDeliveryInterval()) || !basketDTO.getDeliveryIntervalId().equals(deliveryInterval.id))
                                        throw new Exception("Выбранное время доставки недоступно");
                                }
                            }
                            break;
                            // A pickup order needs a location id that still appears among the
                            // basket's pickup offers.
                            case PICKUP: {
                                if (basketDTO.pickupLocationId == null)
                                    throw new Exception("Выберите точку самовывоза");
                                PickupPointDTO pickError = basketDTO.findPickupOffer(basketDTO.pickupLocationId);
                                if (pickError == null)
                                    throw new Exception("Выбранная точка самовывоза недоступна");
                            }
                            break;
                        }
                        // Checked for both delivery types: a basket with services also needs a
                        // service address.
                        if (basketDTO.hasServices() && basketDTO.serviceAddress == null)
                            throw new Exception("Введите адрес установки");
                        return Observable.just(basketDTO);
                    }
                }).flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                    @Override
                    public ObservableSource<BasketDTO> apply(@NonNull BasketDTO basketDTO) throws Exception {
                        // The validated basket is not passed on; createBasket receives only the
                        // region, payment type and voucher arguments.
                        return deliverySaver.createBasket(machineRegionId, paymentType, voucherCode);
                    }
                });
    }

    /**
     * Runs the same rebuild and routing as loadBasket after adding the card, so the emitted basket
     * already has its delivery offer repaired or defaulted.
     */
    public Observable<BasketDTO> addItem(@NonNull ItemCard defaultCard) {
        return OneClickBasketDataProvider.getInstance().addItemToBasket(defaultCard).
                flatMap(OneClickBasketDataProvider.getInstance().buildDeliveryFunction()).
                flatMap(routeByDelivery());
    }

    /**
     * Same pipeline as reloadBasket.
     */
    public Observable<BasketDTO> loadBasket() {
        return OneClickBasketDataProvider.getInstance().fetchBasket().flatMap(OneClickBasketDataProvider.getInstance().buildDeliveryFunction()).flatMap(routeByDelivery());
    }

    // Clears the delivery offer and address, then reloads the basket
    public Observable<BasketDTO> resetDelivery() {
        // Both clearing updates start from the same fetched basket. zip subscribes to both, so
        // their order is not fixed, and it emits only after each one has produced an item. If
        // either update fails, the chain errors and no reload happens.
        return OneClickBasketDataProvider.getInstance().fetchBasket().flatMap(new Function<BasketDTO, ObservableSource<StatusOnlyJM>>() {
            @Override
            public ObservableSource<StatusOnlyJM> apply(@NonNull BasketDTO basketDTO) throws Exception {
                return Observable.zip(
                        Observable.just(basketDTO).flatMap(OneClickBasketDataProvider.getInstance().updateDeliveryOffer(null)),
                        Observable.just(basketDTO).flatMap(OneClickBasketDataProvider.getInstance().updateDeliveryAddress(null)),
                        new BiFunction<BasketDTO, BasketDTO, StatusOnlyJM>() {
                            @Override
                            public StatusOnlyJM apply(@NonNull BasketDTO basketDTO, @NonNull BasketDTO basketDTO2) throws Exception {
                                // The two updated baskets are discarded; only the completion of
                                // both matters before the reload.
                                return new StatusOnlyJM("ok");
                            }
                        });
            }
        }).flatMap(reloadAfter());
    }

    /**
     * Ignores whatever item it receives and switches to reloadBasket, so any stream, whatever its
     * item type, can end with a fresh basket.
     */
    private <T> Function<T, ObservableSource<BasketDTO>> reloadAfter() {
        return new Function<T, ObservableSource<BasketDTO>>() {
            @Override
            public ObservableSource<BasketDTO> apply(@NonNull T t) throws Exception {
                return reloadBasket();
            }
        };
    }

    /**
     * Fetches again rather than reusing an earlier basket, so the result reflects every update
     * made before it.
     */
    public Observable<BasketDTO> reloadBasket() {
        return OneClickBasketDataProvider.getInstance().fetchBasket().flatMap(OneClickBasketDataProvider.getInstance().buildDeliveryFunction()).flatMap(routeByDelivery());
    }

    /**
     * If the stored pickup id matches an offer, sets the delivery offer to that point's offer and
     * the pickup date and time to its earliest availability, then refreshes and rebuilds. If the
     * id no longer matches, only the delivery offer is cleared and pickupLocationId is left in
     * place. Unlike applyDeliveryOffer, there is no error fallback here, so a failed update fails
     * the stream.
     */
    private ObservableSource<BasketDTO> applyPickupLocation(@NonNull BasketDTO basketDTO) {
        if (basketDTO.pickupLocationId != null) {
            PickupPointDTO pickupOffer = basketDTO.findPickupOffer(basketDTO.pickupLocationId);
            if (pickupOffer != null) {
                return Observable
                        .just(basketDTO)
                        .flatMap(OneClickBasketDataProvider.getInstance().updateDeliveryOffer(pickupOffer.deliveryOfferId))
                        .flatMap(OneClickBasketDataProvider.getInstance().updatePickupDateTime(pickupOffer.getDateTimeAvailable()))
                        .flatMap(OneClickBasketDataProvider.getInstance().buildBasketRefreshFunction())
                        .flatMap(OneClickBasketDataProvider.getInstance().buildDeliveryFunction());
            } else {
                return Observable
                        .just(basketDTO)
                        .flatMap(OneClickBasketDataProvider.getInstance().updateDeliveryOffer(null))
                        .flatMap(OneClickBasketDataProvider.getInstance().buildBasketRefreshFunction())
                        .flatMap(OneClickBasketDataProvider.getInstance().buildDeliveryFunction());
            }
        }
        return Observable.just(basketDTO);
    }

    /**
     * A delivery address wins over a pickup point. A basket holding both a deliveryAddress and a
     * pickupLocationId goes to applyDeliveryOffer, and the pickup point is ignored. A basket with
     * neither passes through unchanged.
     */
    @NonNull
    public Function<BasketDTO, ObservableSource<BasketDTO>> routeByDelivery() {
        return new Function<BasketDTO, ObservableSource<BasketDTO>>() {
            @Override
            public ObservableSource<BasketDTO> apply(@NonNull BasketDTO basketDTO) throws Exception {
                return basketDTO.deliveryAddress != null ? applyDeliveryOffer(basketDTO) : basketDTO.pickupLocationId != null ? applyPickupLocation(basketDTO) : Observable.just(basketDTO);
            }
        };
    }

    // Validates the chosen delivery offer, date and interval, or fills in defaults;
    // validation failures are attached to the basket as its error
    private ObservableSource<BasketDTO> applyDeliveryOffer(@NonNull final BasketDTO basketDTO) {
        if (basketDTO.deliveryAddress == null) {
            return Observable.just(basketDTO);
        }
        // A chosen offer is validated and, where possible, completed. Otherwise the first
        // available offer is picked as the default.
        if (basketDTO.deliveryOfferId != null) {
            DeliveryDTO deliveryOffer = basketDTO.findDeliveryOffer(basketDTO.deliveryOfferId);
            // The chosen offer is not available for this address, so the address is cleared. The
            // emitted basket is what updateDeliveryAddress yields, with no refresh.
            if (deliveryOffer == null) {
                return Observable.just(basketDTO).flatMap(OneClickBasketDataProvider.getInstance().updateDeliveryAddress(null));
            }
            if (deliveryOffer.isPrecise()) {
                Date dateDelivery = basketDTO.getDeliveryDate();
                if (dateDelivery != null) {
                    // The exception thrown inside subscribe becomes onError, and onErrorReturn
                    // turns it into a normal item: the same basket with its error field set. The
                    // interval and standard-date checks below use the same pattern.
                    if (!deliveryOffer.validateDate(dateDelivery)) {
                        return Observable.<BasketDTO>create(new ObservableOnSubscribe<BasketDTO>() {
                            @Override
                            public void subscribe(ObservableEmitter<BasketDTO> emitter) throws Exception {
                                throw new Exception("Выбранная дата доставки недоступна");
                            }
                        }).onErrorReturn(new Function<Throwable, BasketDTO>() {
                            @Override
                            public BasketDTO apply(@NonNull Throwable throwable) throws Exception {
                                basketDTO.error = throwable;
                                return basketDTO;
                            }
                        });
                    }
                    // With a valid date and a chosen interval, the result depends only on
                    // hasInterval; no server update is made.
                    DeliveryIntervalDTO intervalDTO = basketDTO.getCurrentDeliveryInterval();
                    if (intervalDTO != null) {
                        return deliveryOffer.hasInterval(intervalDTO) ? Observable.just(basketDTO) : Observable.<BasketDTO>create(new ObservableOnSubscribe<BasketDTO>() {
                            @Override
                            public void subscribe(ObservableEmitter<BasketDTO> emitter) throws Exception {
                                throw new Exception("Выбранное время доставки недоступно");
                            }
                        }).onErrorReturn(new Function<Throwable, BasketDTO>() {
                            @Override
                            public BasketDTO apply(@NonNull Throwable throwable) throws Exception {
                                basketDTO.error = throwable;
                                return basketDTO;
                            }
                        });
                    }
                    // With a valid date but no chosen interval, the offer's interval for that date
                    // is saved, then the basket is refreshed. If any of these steps fails,
                    // onErrorReturnItem emits the original basket without setting error.
                    DeliveryIntervalDTO deliveryInterval = deliveryOffer.getIntervalForDate(dateDelivery);
                    // An interval without an id falls through to the unchanged basket at the end
                    // of the method.
                    if (deliveryInterval != null && deliveryInterval.id != null) {
                        return Observable.just(basketDTO)
                                .flatMap(OneClickBasketDataProvider.getInstance().updateDeliveryInterval(deliveryInterval.id))
                                .flatMap(OneClickBasketDataProvider.getInstance().buildBasketRefreshFunction())
                                .flatMap(OneClickBasketDataProvider.getInstance().buildDeliveryFunction())
                                .onErrorReturnItem(basketDTO);
                    }
                } else {
                    // With no date chosen, the earliest date and its interval are saved, in that
                    // order, before the refresh. If either is missing, the basket passes through
                    // unchanged.
                    Date minDate = deliveryOffer.getMinAvailableDate();
                    if (minDate != null) {
                        DeliveryIntervalDTO deliveryInterval = deliveryOffer.getIntervalForDate(minDate);
                        if (deliveryInterval != null && deliveryInterval.id != null)
                            return Observable.just(basketDTO)
                                    .flatMap(OneClickBasketDataProvider.getInstance().updateDeliveryDate(minDate))
                                    .flatMap(OneClickBasketDataProvider.getInstance().updateDeliveryInterval(deliveryInterval.id))
                                    .flatMap(OneClickBasketDataProvider.getInstance().buildBasketRefreshFunction())
                                    .flatMap(OneClickBasketDataProvider.getInstance().buildDeliveryFunction())
                                    .onErrorReturnItem(basketDTO);
                    }
                }
            } else if (deliveryOffer.isStandard()) {
                // For a standard offer only the date is examined here; the interval is not checked
                // in this method.
                Date dateDelivery = basketDTO.getDeliveryDate();
                if (dateDelivery != null) {
                    return deliveryOffer.validateDate(dateDelivery)
                            ? Observable.just(basketDTO)
                            : Observable.<BasketDTO>create(new ObservableOnSubscribe<BasketDTO>() {
                        @Override
                        public void subscribe(ObservableEmitter<BasketDTO> emitter) throws Exception {
                            throw new Exception("Выбранная дата доставки недоступна");
                        }
                    }).onErrorReturn(new Function<Throwable, BasketDTO>() {
                        @Override
                        public BasketDTO apply(@NonNull Throwable throwable) throws Exception {
                            basketDTO.error = throwable;
                            return basketDTO;
                        }
                    });
                } else {
                    // With no date chosen, the earliest date is saved and the basket refreshed; if
                    // the offer has no earliest date, the basket passes through unchanged.
                    Date minDate = deliveryOffer.getMinAvailableDate();
                    if (minDate != null)
                        return Observable.just(basketDTO)
                                .flatMap(OneClickBasketDataProvider.getInstance().updateDeliveryDate(minDate))
                                .flatMap(OneClickBasketDataProvider.getInstance().buildBasketRefreshFunction())
                                .flatMap(OneClickBasketDataProvider.getInstance().buildDeliveryFunction())
                                .onErrorReturnItem(basketDTO);
                }
            }
        } else {
            // No offer is chosen and none exists for this address, so the address is cleared.
            if (basketDTO.availableDeliveries.isEmpty()) {
                return Observable.just(basketDTO).flatMap(OneClickBasketDataProvider.getInstance().updateDeliveryAddress(null));
            }
            // The first listed offer becomes the default. If the list holds a standard offer and
            // then a precise one, the standard offer is set with its earliest date. If the first
            // offer has no earliest date, is precise without an interval id for that date, or is
            // of neither type, the basket passes unchanged and no later offer is tried.
            DeliveryDTO deliveryDTO = basketDTO.availableDeliveries.get(0);
            String deliveryOfferId = deliveryDTO.deliveryOfferId;
            Date minDate = deliveryDTO.getMinAvailableDate();
            if (minDate != null) {
                if (deliveryDTO.isStandard()) {
                    // Each update is its own flatMap step, so offer, date and then interval are
                    // saved one after another, and the refresh sees all of them.
                    return Observable.just(basketDTO)
                            .flatMap(OneClickBasketDataProvider.getInstance().updateDeliveryOffer(deliveryOfferId))
                            .flatMap(OneClickBasketDataProvider.getInstance().updateDeliveryDate(minDate))
                            .flatMap(OneClickBasketDataProvider.getInstance().buildBasketRefreshFunction())
                            .flatMap(OneClickBasketDataProvider.getInstance().buildDeliveryFunction())
                            .onErrorReturnItem(basketDTO);
                } else if (deliveryDTO.isPrecise()) {
                    DeliveryIntervalDTO deliveryInterval = deliveryDTO.getIntervalForDate(minDate);
                    if (deliveryInterval != null && deliveryInterval.id != null)
                        return Observable.just(basketDTO)
                                .flatMap(OneClickBasketDataProvider.getInstance().updateDeliveryOffer(deliveryOfferId))
                                .flatMap(OneClickBasketDataProvider.getInstance().updateDeliveryDate(minDate))
                                .flatMap(OneClickBasketDataProvider.getInstance().updateDeliveryInterval(deliveryInterval.id))
                                .flatMap(OneClickBasketDataProvider.getInstance().buildBasketRefreshFunction())
                                .flatMap(OneClickBasketDataProvider.getInstance().buildDeliveryFunction())
                                .onErrorReturnItem(basketDTO);
                }
            }
        }
        // Reached by every case not returned above, for example an offer that is neither precise
        // nor standard.
        return Observable.just(basketDTO);
    }

    @NonNull
    private AddressSuggestRepository.AddressProvider createAddressInput() {
        return new AddressSuggestRepository.AddressProvider() {
            @Override
            public String getAddressLabel() {
                return "Адрес доставки";
            }

            @Override
            public Observable<String> getCurrentLocation() {
                // A missing address becomes an empty string, because RxJava 2 streams cannot emit
                // null.
                return OneClickBasketDataProvider.getInstance().fetchBasket().flatMap(OneClickBasketDataProvider.getInstance().buildDeliveryFunction()).map(new Function<BasketDTO, String>() {
                    @Override
                    public String apply(@NonNull BasketDTO basketDTO) throws Exception {
                        String address = basketDTO.getDeliveryAddress();
                        return address == null ? "" : address;
                    }
                });
            }

            @Override
            public Observable<BasketDTO> fetchBasket(@NonNull final String address) {
                // Empty and whitespace-only input skip all server calls and end in an error asking
                // for an address.
                if (address != null && !address.equals("") && !address.trim().isEmpty()) {
                    // Clears the old offer before setting the new address, then fetches and
                    // rebuilds again so the offers for the new address can be checked.
                    return OneClickBasketDataProvider.getInstance().fetchBasket().flatMap(OneClickBasketDataProvider.getInstance().updateDeliveryOffer(null)).
                            flatMap(OneClickBasketDataProvider.getInstance().updateDeliveryAddress(address)).
                            flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                                @Override
                                public ObservableSource<BasketDTO> apply(@NonNull BasketDTO basketDTO) throws Exception {
                                    return OneClickBasketDataProvider.getInstance().fetchBasket()
                                            .flatMap(OneClickBasketDataProvider.getInstance().buildDeliveryFunction())
                                            .flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                                                @Override
                                                public ObservableSource<BasketDTO> apply(@NonNull BasketDTO basketDTO) throws Exception {
                                                    // An address with no delivery offers is turned into
                                                    // an error here, so the fallback below handles it.
                                                    return basketDTO.availableDeliveries.isEmpty()
                                                            ? Observable.<BasketDTO>error(new Exception("Для выбранного адреса доставка недоступна"))
                                                            : Observable.just(basketDTO);
                                                }
                                            })
                                            .flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                                                @Override
                                                public ObservableSource<BasketDTO> apply(@NonNull BasketDTO basketDTO) throws Exception {
                                                    // On success, the basket is fetched once more and
                                                    // emitted without another delivery rebuild.
                                                    return OneClickBasketDataProvider.getInstance().fetchBasket();
                                                }
                                            })
                                            .onErrorResumeNext(new Function<Throwable, ObservableSource<BasketDTO>>() {
                                                @Override
                                                public ObservableSource<BasketDTO> apply(@NonNull Throwable throwable) throws Exception {
                                                    return OneClickBasketDataProvider.getInstance().fetchBasket()
                                                            .flatMap(OneClickBasketDataProvider.getInstance().updateDeliveryAddress(null))
                                                            .flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                                                                @Override
                                                                public ObservableSource<BasketDTO> apply(@NonNull BasketDTO basketDTO) throws Exception {
                                                                    basketDTO.error = new Exception("Для выбранного адреса доставка недоступна");
                                                                    basketDTO.deliveryAddress = address;
                                                                    return Observable.just(basketDTO);
                                                                }
                                                            });
                                                }
                                            });
                                }
                            });
                }
                return Observable.<BasketDTO>error(new Throwable("Введите адрес доставки"));
            }

            @Override
            public String getCalculateLabel() {
                return "Рассчитать";
            }
        };
    }

    /**
     * Created once during construction; getAddressInput returns this same instance on every call.
     */
    private AddressSuggestRepository.AddressProvider addressInput = createAddressInput();

    public AddressSuggestRepository.AddressProvider getAddressInput() {
        return this.addressInput;
    }

    @Override
    @NonNull
    public Observable<ArrayList<PickupPointDTO>> requestPickups() {
        // A null pickup list becomes a generic error, while an empty list is emitted as is.
        return OneClickBasketDataProvider.getInstance().fetchBasket()
                .flatMap(OneClickBasketDataProvider.getInstance().buildDeliveryFunction())
                .map(new Function<BasketDTO, ArrayList<PickupPointDTO>>() {
                    @Override
                    public ArrayList<PickupPointDTO> apply(@NonNull BasketDTO basketDTO) throws Exception {
                        if (basketDTO.availablePickupPoints == null)
                            throw new Exception("Что-то пошло не так");
                        return basketDTO.availablePickupPoints;
                    }
                });
    }

    @Override
    @NonNull
    public Observable<StatusOnlyJM> pickupPointSelected(@NonNull final PickupPointDTO pickupPoint) {
        // Reselecting the current point emits "ok" without any server update. Otherwise the
        // delivery offer is cleared, the point id is passed to updateBasketStatus, and the basket
        // is fetched once more. That basket is discarded in favor of "ok". The pickup offer and
        // time are applied by applyPickupLocation on the next pass through routeByDelivery.
        return OneClickBasketDataProvider.getInstance().fetchBasket().
                flatMap(OneClickBasketDataProvider.getInstance().buildDeliveryFunction()).flatMap(new Function<BasketDTO, ObservableSource<StatusOnlyJM>>() {
            @Override
            public ObservableSource<StatusOnlyJM> apply(@NonNull BasketDTO basketDTO) throws Exception {
                // A null point id never counts as already selected, even when the basket's pickup
                // id is also null.
                if (pickupPoint.id != null && pickupPoint.id.equals(basketDTO.pickupLocationId))
                    return Observable.just(new StatusOnlyJM("ok"));
                return Observable.just(basketDTO)
                        .flatMap(OneClickBasketDataProvider.getInstance().updateDeliveryOffer(null))
                        .flatMap(OneClickBasketDataProvider.getInstance().updateBasketStatus(pickupPoint.id))
                        .flatMap(new Function<StatusOnlyJM, ObservableSource<BasketDTO>>() {
                            @Override
                            public ObservableSource<BasketDTO> apply(@NonNull StatusOnlyJM statusOnlyJM) throws Exception {
                                return OneClickBasketDataProvider.getInstance().fetchBasket();
                            }
                        })
                        .flatMap(new Function<BasketDTO, ObservableSource<StatusOnlyJM>>() {
                            @Override
                            public ObservableSource<StatusOnlyJM> apply(@NonNull BasketDTO basketDTO) throws Exception {
                                return Observable.just(new StatusOnlyJM("ok"));
                            }
                        });
            }
        });
    }

    @Override
    public boolean needDrawTakeHereButton() {
        return true;
    }
}
