/*
 * Builds the reactive basket flows behind the checkout screen on top of the
 * NormalBasketDataProvider singleton. Most public flows start from fetchBasket and chain provider
 * functions through flatMap. A basket that needs the multi-channel view or has no items is
 * rejected with MultiChannelException. loadBasket also publishes contact data into a
 * BehaviorSubject that getContactsData exposes, falling back to the user profile when the basket
 * holds none. Contact-changing flows validate input synchronously and return an error observable
 * before any request is made, while the private apply helpers send a delivery offer, address or
 * payment type only when the basket's current value differs.
 */
package com.brimeto.ui.fragments.checkout;

import com.brimeto.BasketUtils;
import com.brimeto.core.data.user.UserInfoDescriptor;
import com.brimeto.core.CoreUtils;
import com.brimeto.newCore.dataProviders.BaseBasketDataProvider;
import com.brimeto.newCore.dataProviders.NormalBasketDataProvider;
import com.brimeto.newCore.dataProviders.UserInfoDataProvider;
import com.brimeto.newCore.dataTransferObjects.BasketDTO;
import com.brimeto.newCore.dataTransferObjects.ContactsDataDTO;
import com.brimeto.newCore.dataTransferObjects.DeliveryOffersDTO;
import com.brimeto.newCore.exceptions.MultiChannelException;
import com.brimeto.newCore.exceptions.UnauthorizedUserException;
import com.brimeto.newCore.jsonMirrors.StatusOnlyJM;
import com.brimeto.ui.fragments.basket.newBasket.BasketReviewSplitter;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Function3;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

public class CheckoutBasketRepository {
    private static final String         TAG = CheckoutBasketRepository.class.getSimpleName();
    /**
     * Latest contact data for the checkout form, created lazily and replaced by getContactsSubject
     * once it has terminated; anyone who subscribed before the replacement stays on the old,
     * finished subject.
     */
    private BehaviorSubject<ContactsDataDTO>  contactsSubject;



    /**
     * Subscribers get the most recent contacts at once if loadBasket has already published some,
     * then any later ones; nothing is emitted until a load runs.
     */
    public Observable<ContactsDataDTO> getContactsData() {
        return getContactsSubject();
    }

    /**
     * Order matters: publish contacts, pick a delivery offer when a pickup basket has none, apply
     * delivery data, load payment types, then force electronic delivery and a card payment type
     * for digital baskets. Each step receives the basket emitted by the step before it, and the
     * whole chain is subscribed on a new thread.
     */
    public Observable<BasketDTO> loadBasket() {
        return NormalBasketDataProvider.getInstance().fetchBasket()
                .flatMap(buildContactsFromBasket())
                .flatMap(ensureDeliveryOffer())
                .flatMap(NormalBasketDataProvider.getInstance().buildDeliveryFunction())
                .flatMap(NormalBasketDataProvider.getInstance().loadPaymentTypes())
                .flatMap(ensureDigitalBasket())
                .subscribeOn(Schedulers.newThread());
    }

    /**
     * Lighter reload that only re-fetches and submits metadata; with no subscribeOn it starts on
     * the subscribing thread.
     */
    public Observable<BasketDTO> reloadBasket(){
        return NormalBasketDataProvider.getInstance().fetchBasket()
                .flatMap(NormalBasketDataProvider.getInstance().buildMetadataSubmit());

    }

    /**
     * Resets the checkout choices before submitting: delivery offer and address become null and
     * payment becomes cash, each sent only when the basket differs from that value.
     */
    public Observable<BasketDTO> submitBasket() {
        return NormalBasketDataProvider.getInstance().fetchBasket()
                .flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                    @Override
                    public ObservableSource<BasketDTO> apply(BasketDTO basket) throws Exception {
                            if (basket.needShowMultiChannelBasket || basket.items.isEmpty()) {
                                throw new MultiChannelException();
                            }

                        // zip waits for one status from each of the three changes and fails as
                        // soon as any of them fails; the statuses are discarded and the basket is
                        // fetched again, so the emitted basket reflects the changes.
                        return Observable.zip(
                                applyDeliveryOffer(basket, null),
                                applyDeliveryAddress(basket, null),
                                applyPaymentType(basket, BaseBasketDataProvider.PaymentType.Cash),
                                new Function3<StatusOnlyJM, StatusOnlyJM, StatusOnlyJM, StatusOnlyJM>() {
                                    @Override
                                    public StatusOnlyJM apply(StatusOnlyJM offerStatus, StatusOnlyJM addressStatus, StatusOnlyJM paymentStatus) throws Exception {
                                        return new StatusOnlyJM("ok");
                                    }
                                }
                        )
                                .flatMap(basketReloader())
                        ;
                    }
                })
                .doOnNext(new Consumer<BasketDTO>() {
                    @Override
                    public void accept(@NonNull BasketDTO basketDTO) throws Exception {
                    }
                })
                .subscribeOn(Schedulers.newThread());
    }

    public Observable<BasketDTO> refreshBasketForced() {
        return NormalBasketDataProvider.getInstance().buildSubscriptionFunction(true);
    }

    /**
     * Same multi-channel and empty-basket guard as submitBasket, followed only by the delivery
     * step; no scheduler is set here.
     */
    public Observable<BasketDTO> getValidatedBasket() {
        return NormalBasketDataProvider.getInstance().fetchBasket()
                .flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                    @Override
                    public ObservableSource<BasketDTO> apply(BasketDTO basket) throws Exception {
                            if (basket.needShowMultiChannelBasket || basket.items.isEmpty())
                                throw new MultiChannelException();
                        return Observable.just(basket);
                    }
                })
                .flatMap(NormalBasketDataProvider.getInstance().buildDeliveryFunction());
    }


    /**
     * Sends the value to deleteBasketItem, then reloads the basket with delivery data through
     * basketReloader, which ignores the status it receives.
     */
    public Observable<BasketDTO> applyVoucher(String value) {
        return NormalBasketDataProvider.getInstance().deleteBasketItem(value).flatMap(basketReloader());
    }


    /**
     * Validation runs when this method is called, not on subscription: any problem yields an error
     * observable whose message lists every failed check, one per line, and no request is made.
     */
    public Observable<BasketDTO> updateContactsAndLoad(final String email, final String name, final String phone, final boolean isBillAtHome) {

        String emailNameError = buildValidationErrors(email, name, phone);
        if (emailNameError != null)
            return Observable.error(new Throwable(emailNameError));

        final String userId = UserInfoDataProvider.getInstance().getUserId();
        Observable<BasketDTO> jm = NormalBasketDataProvider.getInstance().fetchBasket()
                .flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                    @Override
                    public ObservableSource<BasketDTO> apply(BasketDTO basket) throws Exception {
                        // A digital basket cannot proceed without a user id, so this check
                        // precedes the multi-channel guard and reports UnauthorizedUserException
                        // instead.
                        if (userId == null && basket.isDigitalBasket())
                            throw new UnauthorizedUserException(null);

                        if (basket.needShowMultiChannelBasket || basket.items.isEmpty())
                            throw new MultiChannelException();

                        return Observable.just(basket);
                    }
                })
                .flatMap(NormalBasketDataProvider.getInstance().buildContactsUpdater(userId, email, name, phone))
                .flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                    @Override
                    public ObservableSource<BasketDTO> apply(BasketDTO basket) throws Exception {
                        return NormalBasketDataProvider.getInstance().checkout(isBillAtHome);
                    }
                })
                ;
        return jm;
    }

    /**
     * Unlike updateContactsAndLoad, contacts are sent first and the returned basket is checked
     * afterwards, then refreshed; there is no digital-basket user check here.
     */
    public Observable<BasketDTO> updateContacts(final String senderEmail, final String name, final String senderPhone) {

        String emailNameError = buildValidationErrors(senderEmail, name, senderPhone);
        if (emailNameError != null) return Observable.error(new Throwable(emailNameError));

        final String userId = UserInfoDataProvider.getInstance().getUserId();
        Observable<BasketDTO> jm = NormalBasketDataProvider.getInstance()
                .updateCustomerContacts(userId, senderEmail, name, senderPhone)
                .flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                    @Override
                    public ObservableSource<BasketDTO> apply(BasketDTO basket) throws Exception {
                            if (basket.needShowMultiChannelBasket || basket.items.isEmpty())
                                throw new MultiChannelException();
                        return Observable.just(basket);
                    }
                })
                .flatMap(NormalBasketDataProvider.getInstance().buildBasketRefreshFunction())
                ;
        return jm;
    }

    /**
     * A BehaviorSubject that has received onError or onComplete ignores further onNext calls, so a
     * terminated one is swapped for a fresh one; buildContactsFromBasket can terminate it with
     * onError.
     */
    private BehaviorSubject<ContactsDataDTO> getContactsSubject() {
        if (contactsSubject == null
                || contactsSubject.hasThrowable()
                || contactsSubject.hasComplete()) {
            contactsSubject = BehaviorSubject.create();
        }
        return contactsSubject;
    }

    /**
     * The split is cleared immediately at call time, even if the returned observable is never
     * subscribed.
     */
    public Observable<BasketDTO> leaveCheckout() {
        restoreBasket();
        return NormalBasketDataProvider.getInstance().fetchBasket();
    }

    public void restoreBasket() {
        BasketReviewSplitter.getInstance().clearSplit();
    }

    /**
     * Only resets the provider's multi-channel flags; basket contents are not touched here.
     */
    public void clearBasket() {
        NormalBasketDataProvider.getInstance().resetMultiChannelFlags();
    }

    private Function<BasketDTO, ObservableSource<BasketDTO>> buildContactsFromBasket() {
        return new Function<BasketDTO, ObservableSource<BasketDTO>>() {
            @Override
            public ObservableSource<BasketDTO> apply(@NonNull final BasketDTO basket) throws Exception {

                final BehaviorSubject<ContactsDataDTO> subject = getContactsSubject();
                // Basket contacts take priority, and the user profile is consulted only when
                // buildFromBasketDTO returns null. If the profile request fails, onErrorResumeNext
                // still emits the basket, so loadBasket does not fail for lack of contacts; the
                // subject then receives nothing.
                ContactsDataDTO contactsData = ContactsDataDTO.buildFromBasketDTO(basket);
                if (contactsData != null) {
                    subject.onNext(contactsData);
                    return Observable.just(basket);
                }

                // so no contacts in basket, we need to use userInfo as contacts
                return UserInfoDataProvider.getInstance().getUserInfo()
                        .doOnNext(new Consumer<UserInfoDescriptor>() {
                            @Override
                            public void accept(@NonNull UserInfoDescriptor info) throws Exception {
                                ContactsDataDTO contactsData = ContactsDataDTO.buildFromUserDescriptor(info);
                                if (contactsData != null) {
                                    subject.onNext(contactsData);
                                } else {
                                    // Pushing an error terminates the subject, so the next
                                    // getContactsSubject call creates a new one; the basket stream
                                    // itself continues because onError on the subject does not
                                    // throw here.
                                    subject.onError(new Throwable("Данные о пользователе не получены"));
                                }
                            }
                        })
                        .flatMap(new Function<UserInfoDescriptor, ObservableSource<BasketDTO>>() {
                            @Override
                            public ObservableSource<BasketDTO> apply(@NonNull UserInfoDescriptor userInfoDescriptor) throws Exception {
                                return Observable.just(basket);
                            }
                        })
                        .onErrorResumeNext(Observable.just(basket));
            }
        };
    }

    /**
     * Example: a basket with pickupLocationId set and deliveryOfferId null is unconfigured, so
     * setDeliveryOffer(null) is sent and the basket is fetched again through basketReloader; any
     * other basket passes through unchanged.
     */
    private Function<BasketDTO, ObservableSource<BasketDTO>> ensureDeliveryOffer() {
        return new Function<BasketDTO, ObservableSource<BasketDTO>>() {
            @Override
            public ObservableSource<BasketDTO> apply(@NonNull BasketDTO basket) throws Exception {
                if (!isDeliveryConfigured(basket)) {
                    return Observable.just(basket)
                            .flatMap(NormalBasketDataProvider.getInstance().setDeliveryOffer(null))
                            .flatMap(basketReloader());
                }
                return Observable.just(basket);
            }
        };
    }

    /**
     * Only clears the provider's cached flag; running subscriptions are not disposed here.
     */
    public void stopLoading() {
        NormalBasketDataProvider.getInstance().setBasketCached(false);
    }

    /**
     * Sends the offer only when it differs from the basket's current one, null included. Example
     * with deliveryOfferId null: a basket holding an offer gives !offer.equals(null) true, so the
     * offer is cleared, while a basket with none is left alone and "ok" is emitted at once. Unlike
     * the other two helpers, no local basket field is updated.
     */
    private ObservableSource<StatusOnlyJM> applyDeliveryOffer(final BasketDTO source, final String deliveryOfferId) {
        if (    deliveryOfferId != null && source.deliveryOfferId == null ||
                source.deliveryOfferId != null && !source.deliveryOfferId.equals(deliveryOfferId)
                ) {
            return Observable.just(source)
                    .flatMap(NormalBasketDataProvider.getInstance().setDeliveryOffer(deliveryOfferId))
                    .map(new Function<BasketDTO, StatusOnlyJM>() {
                        @Override
                        public StatusOnlyJM apply(BasketDTO basket) throws Exception {
                            return new StatusOnlyJM("ok");
                        }
                    });
        }
        else {
            return Observable.just(new StatusOnlyJM("ok"));
        }
    }

    /**
     * Same null-aware difference test as applyDeliveryOffer; after the provider call, the emitted
     * basket's deliveryAddress is set to the requested value, which is null when called from
     * submitBasket.
     */
    private ObservableSource<StatusOnlyJM> applyDeliveryAddress(final BasketDTO source, final String deliveryAddress) {
        if (    source.deliveryAddress != null && !source.deliveryAddress.equals(deliveryAddress) ||
                source.deliveryAddress == null && deliveryAddress != null
                ) {
            return Observable.just(source)
                    .flatMap(NormalBasketDataProvider.getInstance().setDeliveryAddress(deliveryAddress))
                    .map(new Function<BasketDTO, StatusOnlyJM>() {
                        @Override
                        public StatusOnlyJM apply(BasketDTO basket) throws Exception {
                            basket.deliveryAddress = deliveryAddress;
                            return new StatusOnlyJM("ok");
                        }
                    });
        }
        else {
            return Observable.just(new StatusOnlyJM("ok"));
        }
    }

    /**
     * Compares the enum's toString with paymentTypeId, so a null paymentTypeId always triggers a
     * change, and paymentType itself must not be null. On success the source basket's
     * paymentTypeId is updated and the provider's status is passed on.
     */
    private ObservableSource<StatusOnlyJM> applyPaymentType(final BasketDTO source, final BaseBasketDataProvider.PaymentType paymentType) {
        if (!paymentType.toString().equals(source.paymentTypeId)) {
            return Observable.just(source)
                    .flatMap(NormalBasketDataProvider.getInstance().setPaymentType(paymentType))
                    .map(new Function<StatusOnlyJM, StatusOnlyJM>() {
                        @Override
                        public StatusOnlyJM apply(@NonNull StatusOnlyJM statusOnlyJM) throws Exception {
                            CoreUtils.logDebug(TAG + "PAYMENT_TYPE_TAG", "PaymentType отработал result is "+ paymentType.toString());
                            source.paymentTypeId = paymentType.toString();
                            return statusOnlyJM;
                        }
                    });
        }
        else {
            return Observable.just(new StatusOnlyJM("ok"));
        }
    }

    /**
     * Generic so it can follow any upstream item, whether a status or a basket; the item is
     * ignored and the basket is fetched again and run through the delivery step.
     */
    private <T> Function<T, ObservableSource<BasketDTO>> basketReloader() {
        return new Function<T, ObservableSource<BasketDTO>>() {
            @Override
            public ObservableSource<BasketDTO> apply(@NonNull T statusOnlyJM) throws Exception {
                return NormalBasketDataProvider.getInstance().fetchBasket()
                        .flatMap(NormalBasketDataProvider.getInstance().buildDeliveryFunction())
                        ;

            }
        };
    }

    /**
     * Only a basket with a pickup location but no delivery offer counts as unconfigured.
     */
    private boolean isDeliveryConfigured(BasketDTO basket) {
        return  basket.pickupLocationId == null ||
                basket.deliveryOfferId != null
                ;
    }

    /**
     * Non-digital baskets pass straight through. For digital ones the delivery offer is set to
     * electronic delivery unless it already is, then the card payment type is sent. The original
     * basket is emitted with both fields updated locally, not the provider's response.
     */
    private Function<BasketDTO, ObservableSource<BasketDTO>> ensureDigitalBasket() {
        return new Function<BasketDTO, ObservableSource<BasketDTO>>() {
            @Override
            public ObservableSource<BasketDTO> apply(final BasketDTO basket) throws Exception {
                if (!basket.isDigitalBasket()) return Observable.just(basket);

                // A one-element array gives the inner classes a final reference whose content can
                // still change; the alternative card type replaces the default when the basket's
                // availability check passes.
                final BaseBasketDataProvider.PaymentType[] paymentType = { BaseBasketDataProvider.PaymentType.RaiffeisenCreditCard };
                if(basket.isSberbankAvailable()){
                    paymentType[0] = BaseBasketDataProvider.PaymentType.SberbankCreditCard;
                }
                CoreUtils.logDebug(TAG + "PAYMENT_TYPE_TAG", "пеймент тайп 0 " + paymentType[0]);
                return Observable.just(basket)
                        .flatMap(new Function<BasketDTO, ObservableSource<StatusOnlyJM>>() {
                            @Override
                            public ObservableSource<StatusOnlyJM> apply(BasketDTO current) throws Exception {
                                // When the offer is already electronic delivery no request is
                                // made; either path emits a status that triggers the payment step.
                                if (current.deliveryOfferId != null && current.deliveryOfferId.equals(DeliveryOffersDTO.VIRTUAL_ELECTRONIC_DELIVERY))
                                    return Observable.just(new StatusOnlyJM("ok"));

                                return Observable.just(current)
                                        .flatMap(NormalBasketDataProvider.getInstance().setDeliveryOffer(DeliveryOffersDTO.VIRTUAL_ELECTRONIC_DELIVERY))
                                        .map(new Function<BasketDTO, StatusOnlyJM>() {
                                            @Override
                                            public StatusOnlyJM apply(BasketDTO updatedBasket) throws Exception {
                                                basket.deliveryOfferId = DeliveryOffersDTO.VIRTUAL_ELECTRONIC_DELIVERY;
                                                return new StatusOnlyJM("ok");
                                            }
                                        })
                                        ;
                            }
                        })
                        .flatMap(new Function<StatusOnlyJM, ObservableSource<BasketDTO>>() {
                            @Override
                            public ObservableSource<BasketDTO> apply(StatusOnlyJM statusOnlyJM) throws Exception {
                                return Observable.just(basket)
                                        .flatMap(NormalBasketDataProvider.getInstance().setPaymentType(paymentType[0]))
                                        .map(new Function<StatusOnlyJM, BasketDTO>() {
                                            @Override
                                            public BasketDTO apply(@NonNull StatusOnlyJM statusOnlyJM) throws Exception {
                                                basket.paymentTypeId = paymentType[0].toString();
                                                return basket;
                                            }
                                        });
                            }
                        });
            }
        };
    }


    /**
     * Returns null when every check passes, otherwise all failing messages joined by newlines,
     * each adding a separator only when the builder already has text. Example: a non-empty invalid
     * email, an empty name and a complete phone give two lines, the format message then the name
     * message. name is dereferenced unconditionally, and email and phone when their checks fail,
     * so none may be null there.
     */
    private String buildValidationErrors(String email, String name, String senderPhone) {


        StringBuilder validationErrors = new StringBuilder();

        if (!BasketUtils.isValidEmail(email)) {
            if (!email.equals("")) {
                validationErrors.append("Неверный формат e-mail");
            } else {
                validationErrors.append("Укажите свой e-mail");
            }
        }

        if (name.equals("")) {
            if (!validationErrors.toString().equals("")) validationErrors.append("\n");
            validationErrors.append("Укажите свое имя");
        }
        // surrogate pairs (e.g. emoji) and other symbols are not allowed in the name
        for (int i = 0; i < name.length(); i++){
            // Character.getType classifies each UTF-16 unit, so either half of a surrogate pair
            // reports SURROGATE; break keeps the message to one occurrence however many bad
            // characters appear.
            int type = Character.getType(name.charAt(i));
            if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                if (!validationErrors.toString().equals("")) validationErrors.append("\n");
                validationErrors.append("Некорректные символы в строке");
                break;
            }

        }

        // The message differs for an empty phone versus an incomplete one.
        if (!BasketUtils.isCompleteNumber(senderPhone)) {
            if (!validationErrors.toString().equals("")) validationErrors.append("\n");
            if (!senderPhone.equals("")) {
                validationErrors.append("Номер телефона должен содержать 10 цифр, без \u201C7\u201D или \u201C8\u201D в начале.");
            } else {
                validationErrors.append("Укажите свой номер телефона");
            }
        }
        return validationErrors.toString().equals("") ? null : validationErrors.toString();
    }


}
