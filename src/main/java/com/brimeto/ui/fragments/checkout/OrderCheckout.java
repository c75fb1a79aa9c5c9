/*
 * Runs the checkout payment steps as chained Observables on the NormalBasketDataProvider
 * singleton. placeOrder unblocks the basket and blocks it again. It then places a transaction for
 * the resulting basket3Id with the string "crm" and the chosen payment type, fetches the basket
 * again, and finishes with the pin-code payment function given null. loadBasket pays by a payment
 * URI and then refreshes the basket.
 */
package com.brimeto.ui.fragments.checkout;

import com.brimeto.newCore.dataProviders.NormalBasketDataProvider;
import com.brimeto.newCore.dataTransferObjects.BasketDTO;
import com.brimeto.newCore.jsonMirrors.basket3.OrderPayJM;
import com.brimeto.newCore.jsonMirrors.basket3.PlaceTransactionJM;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;

public class OrderCheckout {

    private static final String TAG = OrderCheckout.class.getSimpleName();


    @NonNull
    public Observable<OrderPayJM> placeOrder(final int paymentTypeId) {
        // Each flatMap starts its step only after the previous one emits. An error at any step
        // ends the chain with that error and skips the later steps.
        return NormalBasketDataProvider.getInstance()
                .unblockBasket()
                .flatMap(NormalBasketDataProvider.getInstance().buildBlockFunction())
                .flatMap(new Function<BasketDTO, ObservableSource<PlaceTransactionJM>>() {
                    @Override
                    public ObservableSource<PlaceTransactionJM> apply(@NonNull BasketDTO basketDTO) throws Exception {
                        return NormalBasketDataProvider.getInstance().placeTransaction(basketDTO.basket3Id, "crm", paymentTypeId);
                    }
                })
                .flatMap(new Function<PlaceTransactionJM, ObservableSource<BasketDTO>>() {
                    @Override
                    public ObservableSource<BasketDTO> apply(PlaceTransactionJM transaction) throws Exception {
                        return NormalBasketDataProvider.getInstance().fetchBasket();
                    }
                })
                .flatMap(NormalBasketDataProvider.getInstance().payWithPinCodeFunction(null));
    }

    public Observable<BasketDTO> loadBasket(@NonNull String paymentUri, int paymentTypeId) {
        return NormalBasketDataProvider.getInstance().payOrder(paymentUri, paymentTypeId)
                .flatMap(NormalBasketDataProvider.getInstance().buildBasketRefreshFunction());
    }
}
