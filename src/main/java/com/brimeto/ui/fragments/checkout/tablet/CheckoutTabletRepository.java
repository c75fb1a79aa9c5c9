/*
 * Gathers the tablet checkout's data calls behind one object by forwarding each request to one of
 * three sources that it creates itself. Basket and contact calls go to the basket repository,
 * delivery, date, interval and pickup calls go to the basket model, and payment calls go to the
 * payment repository. Some streams are then passed through the shared basket data provider
 * singleton before the caller receives them. Because it implements the pickups callbacks, an
 * instance can be passed straight to the navigator's showNewPickups as the pickup source.
 */
package com.brimeto.ui.fragments.checkout.tablet;

import com.brimeto.newCore.dataProviders.BaseBasketDataProvider;
import com.brimeto.newCore.dataProviders.NormalBasketDataProvider;
import com.brimeto.newCore.dataTransferObjects.BasketDTO;
import com.brimeto.newCore.dataTransferObjects.CheckoutPaymentFragmentDTO;
import com.brimeto.newCore.dataTransferObjects.ContactsDataDTO;
import com.brimeto.newCore.dataTransferObjects.DeliveryIntervalDTO;
import com.brimeto.newCore.dataTransferObjects.PickupPointDTO;
import com.brimeto.newCore.jsonMirrors.StatusOnlyJM;
import com.brimeto.ui.fragments.checkout.AddressSuggestRepository;
import com.brimeto.ui.fragments.checkout.CheckoutBasketModel;
import com.brimeto.ui.fragments.checkout.CheckoutBasketRepository;
import com.brimeto.ui.fragments.checkout.CheckoutPaymentRepository;
import com.brimeto.ui.fragments.checkout.NewPickupsFragmentModel;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;

import java.util.ArrayList;
import java.util.Date;

public class CheckoutTabletRepository implements NewPickupsFragmentModel.PickupsFragmentCallbacks {

    private CheckoutBasketRepository basketSource;
    private CheckoutBasketModel deliverySource;
    private CheckoutPaymentRepository paymentSource;

    /**
     * Every repository owns fresh source instances, so any state those sources keep is not shared
     * between repositories.
     */
    public CheckoutTabletRepository() {
        this.basketSource = new CheckoutBasketRepository();
        this.deliverySource = new CheckoutBasketModel();
        this.paymentSource = new CheckoutPaymentRepository();
    }

    public Observable<BasketDTO> fetchBasket() {
        // The loaded basket is flat-mapped through the provider's metadata-submit function, so
        // subscribers get the basket emitted after that step rather than the raw load.
        return basketSource
                .loadBasket()
                .flatMap(NormalBasketDataProvider.getInstance().buildMetadataSubmit());
    }

    public Observable<ContactsDataDTO> fetchContactsData() {
        return basketSource.getContactsData();
    }

    public Observable<BasketDTO> fetchTabletBasket() {
        return deliverySource.requestBasketState();
    }

    public Observable<CheckoutPaymentFragmentDTO> fetchPaymentDetails() {
        // The payment screen data is passed through the provider's bonus-loading step before it
        // reaches the caller.
        return paymentSource
                .getCheckoutPayment()
                .flatMap(NormalBasketDataProvider.getInstance().loadCheckoutBonuses());
    }

    public Observable<CheckoutPaymentFragmentDTO> fetchPaymentByType(@NonNull BaseBasketDataProvider.PaymentType paymentType) {
        return paymentSource.selectPaymentType(paymentType);
    }

    public Observable<BasketDTO> fetchBasketSummary() {
        return basketSource.submitBasket();
    }

    public Observable<BasketDTO> fetchBasketUpdate() {
        return basketSource.getValidatedBasket();
    }

    public Observable<BasketDTO> fetchBasketByCode(String code) {
        // The voucher result is then sent through the same metadata-submit step that fetchBasket
        // uses, so both return baskets that have been processed the same way.
        return basketSource
                .applyVoucher(code)
                .flatMap(NormalBasketDataProvider.getInstance().buildMetadataSubmit());
    }

    public void clearBasket() {
        basketSource.clearBasket();
    }

    public Observable<BasketDTO> fetchBasketWithAddressFlag(String firstName,
                                                            String lastName,
                                                            String email,
                                                            boolean isLoggedIn) {
        // This forwards the login flag along with the contacts, whereas fetchBasketWithAddress
        // calls a separate update that takes no flag.
        return basketSource.updateContactsAndLoad(firstName, lastName, email, isLoggedIn);
    }

    public Observable<BasketDTO> fetchBasketWithAddress(String firstName,
                                                        String lastName,
                                                        String email) {
        return basketSource.updateContacts(firstName, lastName, email);
    }

    public Observable<BasketDTO> fetchDeliveryBasket() {
        return deliverySource.validateCheckout();
    }

    public Observable<BasketDTO> fetchPickupBasket() {
        return deliverySource.confirmBasket();
    }

    public Observable<BasketDTO> fetchBasketForDate(Date date) {
        return deliverySource.selectDeliveryDate(date);
    }

    public Observable<BasketDTO> fetchBasketForInterval(DeliveryIntervalDTO deliveryInterval) {
        return deliverySource.selectDeliveryInterval(deliveryInterval);
    }

    @Override
    public Observable<ArrayList<PickupPointDTO>> requestPickups() {
        return deliverySource.requestPickups();
    }

    @Override
    public Observable<StatusOnlyJM> pickupPointSelected(PickupPointDTO pickupPoint) {
        return deliverySource.pickupPointSelected(pickupPoint);
    }

    public Observable<BasketDTO> fetchPreorderBasket() {
        return deliverySource.requestValidBasket();
    }

    @Override
    public boolean needDrawTakeHereButton() {
        return true;
    }

    public AddressSuggestRepository.AddressProvider getServiceAddressCallbacks() {
        // Returns the basket model's delivery-address input, whereas getPickupCallbacks below
        // returns its service-address input.
        return deliverySource.getDeliveryAddressInput();
    }

    public AddressSuggestRepository.AddressProvider getPickupCallbacks() {
        return deliverySource.getServiceAddressInput();
    }
}
