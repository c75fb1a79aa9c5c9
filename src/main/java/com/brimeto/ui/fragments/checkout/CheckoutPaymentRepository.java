/*
 * Produces the CheckoutPaymentFragmentDTO for the payment step of checkout, using the same
 * NormalBasketDataProvider singleton as the basket flows. getCheckoutPayment fetches the basket
 * and applies delivery data, payment types and metadata. Then attachDiscounts wraps the basket in
 * the DTO, attachBonuses sets maxBonusesForBasket and attachPaymentStatus adds the order's payment
 * status for a blocked basket. selectPaymentType and applyVoucherForCheckout change the basket on
 * the server and then rerun the whole getCheckoutPayment chain, while the remaining methods
 * delegate to the provider or the BasketReviewSplitter singleton.
 */
package com.brimeto.ui.fragments.checkout;

import com.brimeto.core.data.user.UserInfoDescriptor;
import com.brimeto.newCore.dataProviders.BaseBasketDataProvider;
import com.brimeto.newCore.dataProviders.NormalBasketDataProvider;
import com.brimeto.newCore.dataProviders.UserInfoDataProvider;
import com.brimeto.newCore.dataProviders.PromoDataProvider;
import com.brimeto.newCore.dataProviders.SaleLocationDataProvider;
import com.brimeto.newCore.dataProviders.UserDataProvider;
import com.brimeto.newCore.dataTransferObjects.BasketDTO;
import com.brimeto.newCore.dataTransferObjects.CheckoutPaymentFragmentDTO;
import com.brimeto.newCore.exceptions.MultiChannelException;
import com.brimeto.newCore.jsonMirrors.StatusOnlyJM;
import com.brimeto.newCore.jsonMirrors.basket3.PaymentStatusJM;
import com.brimeto.newCore.jsonMirrors.promo.DiscountInjectionsJM;
import com.brimeto.ui.fragments.basket.newBasket.BasketReviewSplitter;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class CheckoutPaymentRepository {



    /**
     * Each stage consumes the previous stage's output; from attachDiscounts onward the item is the
     * DTO wrapping the basket, which later stages mutate in place. Subscription happens on a new
     * thread.
     */
    public Observable<CheckoutPaymentFragmentDTO> getCheckoutPayment() {
        return NormalBasketDataProvider.getInstance()
                .fetchBasket()
                .flatMap(NormalBasketDataProvider.getInstance().buildDeliveryFunction())
                .flatMap(NormalBasketDataProvider.getInstance().loadPaymentTypes())
                .flatMap(NormalBasketDataProvider.getInstance().buildMetadataSubmit())
                .flatMap(attachDiscounts())
                .flatMap(attachBonuses())
                .flatMap(attachPaymentStatus())
                .subscribeOn(Schedulers.newThread());
    }


    @SuppressWarnings("ConstantConditions")
    public Observable<CheckoutPaymentFragmentDTO> selectPaymentType(@NonNull final BaseBasketDataProvider.PaymentType paymentType) {
        // The status returned by setPaymentType is ignored; the screen data is rebuilt from a
        // fresh fetch through getCheckoutPayment, so the emitted DTO reflects the basket after the
        // change.
        return NormalBasketDataProvider.getInstance()
                .fetchBasket()
                .flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                    @Override
                    public ObservableSource<BasketDTO> apply(BasketDTO basket) throws Exception {
                        // setBasketCached(false) runs before MultiChannelException is thrown, so
                        // the cached flag is already cleared when the error reaches the
                        // subscriber.
                        if (basket.needShowMultiChannelBasket || basket.items.isEmpty()) {
                            NormalBasketDataProvider.getInstance().setBasketCached(false);
                            throw new MultiChannelException();
                        }
                        return Observable.just(basket);
                    }
                })
                .flatMap(NormalBasketDataProvider.getInstance().setPaymentType(paymentType))
                .flatMap(new Function<StatusOnlyJM, ObservableSource<CheckoutPaymentFragmentDTO>>() {
                    @Override
                    public ObservableSource<CheckoutPaymentFragmentDTO> apply(@NonNull StatusOnlyJM basket) throws Exception {
                        return getCheckoutPayment();
                    }
                });
    }

    /**
     * Sends the value to deleteBasketItem and then rebuilds the full payment DTO; the returned
     * status is ignored.
     */
    public Observable<CheckoutPaymentFragmentDTO> applyVoucherForCheckout(@NonNull String value) {
        return NormalBasketDataProvider.getInstance()
                .deleteBasketItem(value)
                .flatMap(new Function<StatusOnlyJM, ObservableSource<CheckoutPaymentFragmentDTO>>() {
                    @Override
                    public ObservableSource<CheckoutPaymentFragmentDTO> apply(@NonNull StatusOnlyJM basket) throws Exception {
                        return getCheckoutPayment();
                    }
                })
                ;
    }

    /**
     * Requests checkout directly; no validation or contact update precedes it, unlike the basket
     * repository's updateContactsAndLoad.
     */
    public Observable<BasketDTO> getBasket(boolean isBillAtHome) {
        return NormalBasketDataProvider.getInstance()
                .checkout(isBillAtHome);
    }

    /**
     * Only clears the provider's cached flag; nothing is unsubscribed here.
     */
    public void stopLoading() {
        NormalBasketDataProvider.getInstance().setBasketCached(false);
    }

    public Observable<BasketDTO> refreshBasket() {
        return NormalBasketDataProvider.getInstance().buildSubscriptionFunction(true);
    }


    /**
     * Emits the fetched basket unchanged; updating the basket badge is a side effect done for each
     * emitted basket.
     */
    public Observable<BasketDTO> saveBasket() {
        return NormalBasketDataProvider.getInstance()
                .fetchBasket()
                .doOnNext(new Consumer<BasketDTO>() {
                    @Override
                    public void accept(BasketDTO basket) throws Exception {
                        NormalBasketDataProvider.getInstance().updateBasketBadge(basket);
                    }
                })
                ;
    }

    /**
     * Clears the split at call time, before subscription; restoreBasket below only re-fetches.
     */
    public Observable<BasketDTO> restoreSplitBasket() {
        BasketReviewSplitter.getInstance().clearSplit();
        return NormalBasketDataProvider.getInstance().fetchBasket();
    }

    public Observable<BasketDTO> restoreBasket() {
        return NormalBasketDataProvider.getInstance().fetchBasket();
    }

    /**
     * Resets only the provider's multi-channel flags.
     */
    public void resetCheckout() {
        NormalBasketDataProvider.getInstance().resetMultiChannelFlags();
    }


    /**
     * Callers without a user id get discounts only and a null user. For a logged-in user,
     * discounts and profile are zipped: a failed profile request becomes an empty
     * UserInfoDescriptor whose null userId leads to a null user, whereas a failed discounts
     * request fails the whole flow. Example: the profile call errors, so the DTO carries the
     * discounted basket and user null.
     */
    private Function<BasketDTO, ObservableSource<CheckoutPaymentFragmentDTO>> attachDiscounts() {
        return new Function<BasketDTO, ObservableSource<CheckoutPaymentFragmentDTO>>() {
            @Override
            public ObservableSource<CheckoutPaymentFragmentDTO> apply(@NonNull final BasketDTO basket) throws Exception {
                String authToken = UserInfoDataProvider.getInstance().getUserId();
                String saleLocationId = SaleLocationDataProvider.getInstance().getSaleLocationId();
                final ArrayList<Integer> itemsArticles = basket.getItemsArticles();

                if (authToken == null) {

                    return PromoDataProvider.getInstance()
                            .getDiscountInjections(itemsArticles, saleLocationId)
                            .map(new Function<DiscountInjectionsJM, CheckoutPaymentFragmentDTO>() {
                                @Override
                                public CheckoutPaymentFragmentDTO apply(@NonNull DiscountInjectionsJM injections) throws Exception {
                                    basket.setDiscountInjections(injections.injections);
                                    CheckoutPaymentFragmentDTO dto = new CheckoutPaymentFragmentDTO();
                                    dto.basket = basket;
                                    dto.user = null;
                                    return dto;
                                }
                            });
                }
                return Observable.zip(
                        PromoDataProvider.getInstance()
                                .getDiscountInjections(itemsArticles, saleLocationId),

                        UserDataProvider.getInstance()
                                .loadUserProfile()
                                .onErrorReturnItem(new UserInfoDescriptor())   // if the service call fails, an empty user is returned

                        , new BiFunction<DiscountInjectionsJM, UserInfoDescriptor, CheckoutPaymentFragmentDTO>() {
                            @Override
                            public CheckoutPaymentFragmentDTO apply(@NonNull DiscountInjectionsJM injections, @NonNull UserInfoDescriptor userInfoDescriptor) throws Exception {
                                basket.setDiscountInjections(injections.injections);
                                CheckoutPaymentFragmentDTO dto = new CheckoutPaymentFragmentDTO();
                                dto.basket = basket;
                                if(userInfoDescriptor.userId != null )
                                     dto.user = (userInfoDescriptor);
                                else
                                 dto.user = null;
                                return dto;
                            }
                        });
            }
        };
    }

    private Function<CheckoutPaymentFragmentDTO, ObservableSource<CheckoutPaymentFragmentDTO>> attachBonuses() {
        return new Function<CheckoutPaymentFragmentDTO, ObservableSource<CheckoutPaymentFragmentDTO>>() {
            @Override
            public ObservableSource<CheckoutPaymentFragmentDTO> apply(@NonNull final CheckoutPaymentFragmentDTO payment) throws Exception {
                Observable<CheckoutPaymentFragmentDTO> flow;
                // Every condition must hold: bonuses allowed by the basket, a user present (null
                // for guests and failed profile loads), confirmed with a confirmed mobile phone,
                // an active card with a positive balance, and cash selected, compared ignoring
                // case. Only then is the amount taken from buildPassThrough.
                if (payment.basket.isBonusesPaymentAvailable() &&
                        payment.user != null &&
                        payment.user.isConfirmed &&
                        payment.user.isMobilePhoneConfirmed &&
                        payment.user.activeCard != null &&
                        "active".equals(payment.user.activeCard.status) &&
                        payment.user.activeCard.activeBalance > 0 &&
                        payment.basket.paymentTypeId != null &&
                        payment.basket.paymentTypeId.equalsIgnoreCase("cash")
                        ) {

                    flow = NormalBasketDataProvider.getInstance()
                            .buildPassThrough()
                            .map(new Function<Integer, CheckoutPaymentFragmentDTO>() {
                                @Override
                                public CheckoutPaymentFragmentDTO apply(@NonNull Integer amount) throws Exception {
                                    payment.maxBonusesForBasket = amount;
                                    return payment;
                                }
                            });
                } else {
                    // -1 is the value for every failing case. Example: a confirmed user whose
                    // active card balance is 0 fails the balance test and gets -1.
                    payment.maxBonusesForBasket = -1;
                    flow = Observable.just(payment);
                }
                return flow;
            }
        };
    }
    /**
     * Only a blocked basket with a non-empty order id triggers getPaymentStatus; the status is
     * stored on the basket and the same DTO is re-emitted, otherwise the DTO passes through
     * unchanged.
     */
    private Function<CheckoutPaymentFragmentDTO, ObservableSource<CheckoutPaymentFragmentDTO>> attachPaymentStatus() {
        return new Function<CheckoutPaymentFragmentDTO, ObservableSource<CheckoutPaymentFragmentDTO>>() {
            @Override
            public ObservableSource<CheckoutPaymentFragmentDTO> apply(final CheckoutPaymentFragmentDTO payment) throws Exception {
                Observable<CheckoutPaymentFragmentDTO> flow;
                // a blocked basket with an order already placed: fetch the payment status of that order
                if (payment.basket.blocked && payment.basket.orderId != null && !payment.basket.orderId.isEmpty()) {
                    flow = NormalBasketDataProvider.getInstance()
                            .getPaymentStatus(payment.basket.orderId)
                            .map(new Function<PaymentStatusJM, CheckoutPaymentFragmentDTO>() {
                                @Override
                                public CheckoutPaymentFragmentDTO apply(PaymentStatusJM paymentStatus) throws Exception {
                                    payment.basket.paymentStatus = paymentStatus;
                                    return payment;
                                }
                            });
                } else {
                    flow = Observable.just(payment);
                }
                return flow;
            }
        };
    }


}
