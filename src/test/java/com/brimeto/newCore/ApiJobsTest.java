package com.brimeto.newCore;

import com.brimeto.AppTestRunner;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.newCore.dataProviders.AuthDataProvider;
import com.brimeto.newCore.dataProviders.BaseBasketDataProvider;
import com.brimeto.newCore.dataProviders.NormalBasketDataProvider;
import com.brimeto.newCore.dataProviders.PromoDataProvider;
import com.brimeto.newCore.dataProviders.SaleLocationDataProvider;
import com.brimeto.newCore.dataProviders.SearchDataProvider;
import com.brimeto.newCore.dataProviders.UserDataProvider;
import com.brimeto.newCore.dataProviders.UserInfoDataProvider;
import com.brimeto.newCore.dataTransferObjects.BasketDTO;
import com.brimeto.newCore.dataTransferObjects.CheckoutPaymentFragmentDTO;
import com.brimeto.newCore.dataTransferObjects.PickupPointDTO;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.fragments.checkout.CheckoutPaymentRepository;
import com.brimeto.ui.fragments.comments.CommentsDataProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/**
 * The app's Retrofit jobs against the stand-in shop server, each through the data provider its screens use.
 */
@RunWith(AppTestRunner.class)
public class ApiJobsTest {

    @Before
    public void setUp() {
        UserSettingsManager.getInstance().clearUserData();
        UserSettingsManager.getInstance().putString("S001", UserSettingsManager.SettingsKeys.SALE_LOCATION_ID);
    }

    @Test
    public void signInStoresTokensAndProfileIsReadWithBearer() {
        // After sign-in the user id is available locally, and the profile request succeeds without
        // the credentials being passed again.
        assertEquals("ok", AuthDataProvider.getInstance().signInWithCredentials("demo@shop.test", "demo123", false).blockingFirst().status);
        assertEquals("u-1001", UserInfoDataProvider.getInstance().getUserId());
        assertEquals("demo@shop.test", UserDataProvider.getInstance().getUserInfo().blockingFirst().email);
    }

    @Test
    public void wrongPasswordGivesReadableError() {
        try {
            // blockingFirst surfaces the provider's error as a RuntimeException, and the server's
            // message is read from its cause.
            AuthDataProvider.getInstance().signInWithCredentials("demo@shop.test", "wrong", false).blockingFirst();
            // Reached only if the wrong password is accepted.
            fail();
        } catch (RuntimeException e) {
            assertEquals("Неверный логин или пароль", e.getCause().getMessage());
        }
    }

    @Test
    public void itemIsBoughtByCardWithPickup() {
        Robolectric.buildActivity(NavigationActivity.class).setup();
        NormalBasketDataProvider basket = NormalBasketDataProvider.getInstance();
        ItemCard card = new ItemCard();
        card.article = 10001;
        // The basket returned after adding holds article 10001 first; that article is compared as
        // an Integer.
        assertEquals(Integer.valueOf(10001), basket.addItemToBasket(card).blockingFirst().items.get(0).article);

        CheckoutPaymentFragmentDTO payment = new CheckoutPaymentRepository().getCheckoutPayment().blockingFirst();
        // The first pickup point offered for the basket supplies both the option id and the
        // delivery offer id used next.
        PickupPointDTO pickup = payment.basket.availablePickupPoints.get(0);
        // setBasketOption and setDeliveryOffer return functions for flatMap, so each is fed a
        // basket: first the one already fetched, then a freshly fetched one.
        Observable.just(payment.basket).flatMap(basket.setBasketOption(pickup.id)).blockingFirst();
        basket.fetchBasket().flatMap(basket.setDeliveryOffer(pickup.deliveryOfferId)).blockingFirst();
        // Contacts are sent with the first argument left null.
        basket.updateCustomerContacts(null, "buyer@mail.test", "Иван", "9990001122").blockingFirst();
        basket.setPaymentType(payment.basket.basket3Id, BaseBasketDataProvider.PaymentType.SberbankCreditCard).blockingFirst();

        // A card payment answers with an order id and a payment page.
        BasketDTO paid = basket.checkout(false).blockingFirst();
        assertNotNull(paid.orderId);
        assertNotNull(paid.paymentHTML);
    }

    @Test
    public void searchSuggestsItems() {
        assertFalse(SearchDataProvider.getInstance().getSearchSuggestions("Nova").blockingFirst().isEmpty());
    }

    @Test
    public void pickupPointsOfGroupAreListed() {
        assertEquals(2, SaleLocationDataProvider.getInstance().getPickupLocationsByGroup("1").blockingFirst().size());
    }

    @Test
    public void campaignAndItsInjectionsAreLoaded() {
        assertEquals("summer-sale", PromoDataProvider.getInstance().getCampaign("summer-sale").blockingFirst().code);
        assertNotNull(PromoDataProvider.getInstance().getDiscountInjections(new ArrayList<>(Collections.singletonList(10001)), "S001").blockingFirst());
    }

    @Test
    public void reviewsOfItemAreLoaded() {
        // Page 1 of 10 reviews for article 10001, sorted by rating in descending order, with both
        // filters null.
        assertFalse(CommentsDataProvider.getInstance().getReviews(10001, 1, 10, CommentsDataProvider.SortType.BY_RATING,
                CommentsDataProvider.SortType.DESC, null, null).blockingFirst().listComment.isEmpty());
    }
}
