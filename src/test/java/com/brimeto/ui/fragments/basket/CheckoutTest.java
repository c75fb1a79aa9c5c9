package com.brimeto.ui.fragments.basket;

import android.location.Address;
import android.location.Geocoder;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brimeto.AppStart;
import com.brimeto.AppTestRunner;
import com.brimeto.newCore.dataProviders.NormalBasketDataProvider;
import com.brimeto.newCore.jsonMirrors.basket3.PaymentStatusJM;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.core.CoreUtils;
import com.brimeto.ui.customViews.NavigationView;
import com.brimeto.ui.fragments.checkout.MapWrapperLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Checkout from the basket: pickup chosen on the phone's map, delivery to an address and pickup on the tablet, and an empty contact refused. */
@RunWith(AppTestRunner.class)
@Config(shadows = CheckoutTest.AddressGeocoder.class)
public class CheckoutTest {

    /** The device's geocoding service, which Robolectric lacks: any address resolves to a point in Moscow. */
    @Implements(Geocoder.class)
    public static class AddressGeocoder {
        /**
         * Returns one address whose line is the queried text and whose coordinates are fixed,
         * whatever maxResults is.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, name);
            address.setLatitude(55.76);
            address.setLongitude(37.61);
            return Collections.singletonList(address);
        }
    }

    @Test
    public void phoneCheckoutWithPickupPlacesOrder() throws Exception {
        float[] takeHere = openPickupCard();
        // The tap goes to the wrapper, which owns the info card, at the centre of the card's
        // take-here button.
        tap(BuyingFlow.view("map_relative_layout"), takeHere[0], takeHere[1]);
        // Advances the looper 200 ms past the tap before the real-time wait.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        BuyingFlow.settle(40);
        assertEquals("Пункт выдачи у м. Белорусская", BuyingFlow.text("pickupShopAddress"));
        BuyingFlow.click("checkout_delivery_fragment_continue_button");
        BuyingFlow.click("checkout_payment_fragment_payment_type_cash_view");
        BuyingFlow.click("checkout_payment_fragment_make_order_button");
        assertOrderShown();
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-land")
    public void tabletCheckoutWithDeliveryPlacesOrder() throws Exception {
        String form = "updated_checkout_fragment_tablet_make_order_fragment_";
        toCheckout();
        // The form's make-order button is pressed after contacts and again after the address, and
        // each press moves the form on.
        BuyingFlow.fillContacts(form, "buyer@mail.test", "Пётр", "9991234567");
        BuyingFlow.click(form + "make_order_button");
        BuyingFlow.click("delivery_type_view_delivery_button");
        ((EditText) BuyingFlow.view("service_address_fragment_input_address")).setText("Москва, ул Тверская, 7");
        // Three seconds for the address suggestions to come back before the first one is chosen.
        BuyingFlow.settle(30);
        ((ViewGroup) BuyingFlow.view("service_address_fragment_suggests_recyclerview")).getChildAt(0).performClick();
        BuyingFlow.settle(10);
        BuyingFlow.click("service_address_fragment_pseudo_navbar_calculate_button");
        // Once the cost is calculated, the delivery interval view must be on screen before the
        // order moves on.
        assertTrue(BuyingFlow.view("deliveryIntervalView").isShown());
        BuyingFlow.click(form + "make_order_button");
        BuyingFlow.click("updated_checkout_tablet_make_order_fragment_payment_cash_view");
        BuyingFlow.click("updated_checkout_fragment_tablet_order_fragment_make_order_fragment");
        assertOrderShown();
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-land")
    public void tabletCheckoutWithPickupPlacesOrder() throws Exception {
        String form = "updated_checkout_fragment_tablet_make_order_fragment_";
        toBasket();
        View go = BuyingFlow.view("new_basket_fragment_continue_button");
        int textColor = ((TextView) go.findViewById(com.brimeto.R.id.material_standard_button_text)).getCurrentTextColor();
        // The continue button's label colour must differ from its background's current fill, so
        // the text stays readable.
        assertNotEquals(textColor, ((GradientDrawable) go.getBackground().getCurrent()).getColor().getDefaultColor());
        BuyingFlow.click("new_basket_fragment_continue_button");
        BuyingFlow.fillContacts(form, "buyer@mail.test", "Пётр", "9991234567");
        BuyingFlow.click(form + "make_order_button");
        BuyingFlow.click("delivery_type_view_pickups_button");
        ((RecyclerView) BuyingFlow.view("new_pickups_fragment_recycler_view")).getChildAt(0).performClick();
        BuyingFlow.settle(40);
        assertEquals("Пункт выдачи у м. Белорусская", BuyingFlow.text("pickupShopAddress"));
        BuyingFlow.click(form + "make_order_button");
        BuyingFlow.click("updated_checkout_tablet_make_order_fragment_payment_cash_view");
        BuyingFlow.click("updated_checkout_fragment_tablet_order_fragment_make_order_fragment");
        assertOrderShown();
    }

    @Test
    public void phoneTakeHereTapChoosesThePickupOnce() throws Exception {
        float[] takeHere = openPickupCard();
        MapWrapperLayout wrapper = BuyingFlow.view("map_relative_layout");
        float x = takeHere[0];
        float y = takeHere[1];
        // A plain tap: the finger lifts 50 ms after it went down.
        long now = SystemClock.uptimeMillis();
        wrapper.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Looper time runs 50 ms between down and up, as it would under a real finger.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        wrapper.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Three rounds of 100 ms looper time plus three seconds of waiting give the choice time to
        // reach the delivery screen.
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            BuyingFlow.settle(30);
        }
        assertTrue(NavigationActivity.getCurrentFragment() instanceof com.brimeto.ui.fragments.checkout.CheckoutDeliveryFragment);
        assertEquals("Пункт выдачи у м. Белорусская", BuyingFlow.text("pickupShopAddress"));
    }

    @Test
    public void emptyNameIsRefusedWithTheAppsMessage() throws Exception {
        toCheckout();
        BuyingFlow.fillContacts("checkout_main_fragment_", "buyer@mail.test", "", "9991234567");
        BuyingFlow.click("checkout_main_fragment_make_order_button");
        // The error text is shown and the screen stays on the contacts step.
        assertEquals("Укажите свое имя", BuyingFlow.text("error_message_text_view"));
        assertTrue(NavigationActivity.getCurrentFragment() instanceof com.brimeto.ui.fragments.checkout.CheckoutMainFragment);
    }

    /**
     * Down and up at one point 50 ms apart, then the looper runs once so click handlers fire.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Where a view sits inside one of its ancestors. */
    private static int[] offset(View view, View ancestor) {
        int[] xy = new int[2];
        // ancestor must be on the view's parent chain. Left and top are summed step by step, so a
        // button at 12 inside a row at 8 inside the card gives 20.
        for (View v = view; v != ancestor; v = (View) v.getParent()) {
            xy[0] += v.getLeft();
            xy[1] += v.getTop();
        }
        return xy;
    }

    /**
     * From the checkout's contacts to the pickups map with pickup 501's card open; returns the
     * centre of the card's "take here" button in the map wrapper.
     */
    private static float[] openPickupCard() throws Exception {
        // Contacts are filled and confirmed, and pickup is chosen as the delivery type, before the
        // map is opened.
        toCheckout();
        BuyingFlow.fillContacts("checkout_main_fragment_", "buyer@mail.test", "Пётр", "9991234567");
        BuyingFlow.click("checkout_main_fragment_make_order_button");
        BuyingFlow.click("delivery_type_view_pickups_button");
        ((View) ReflectionHelpers.getField(NavigationActivity.getInstance().navigationView, "secondRightItem")).performClick();
        BuyingFlow.settle(20);
        MapWrapperLayout wrapper = BuyingFlow.view("map_relative_layout");
        GoogleMap map = ((MapView) BuyingFlow.view("new_pickups_fragment_map_view")).getMap();
        Marker marker = null;
        for (Marker m : map.getMarkers()) {
            // The last marker titled 501 wins, and the rest of the method needs that marker to
            // exist.
            marker = "501".equals(m.getTitle()) ? m : marker;
        }
        Point at = map.getProjection().toScreenLocation(marker.getPosition());
        // Tapping 10 px above the marker's point hits the marker and opens its info card.
        tap(wrapper, at.x, at.y - 10);
        View card = (View) ReflectionHelpers.getField(wrapper, "infoWindow");
        assertTrue(marker.isInfoWindowShown());
        assertEquals("Пункт выдачи у м. Белорусская", ((TextView) card.findViewById(com.brimeto.R.id.pickup_map_marker_title)).getText().toString());
        View takeHere = card.findViewById(com.brimeto.R.id.pickup_map_marker_take_here_button);
        // The marker is projected again after the tap, since the map can move in between.
        at = map.getProjection().toScreenLocation(marker.getPosition());
        int[] inCard = offset(takeHere, card);
        // The card is centred over the marker with its bottom edge 59 dp above it. Take a marker
        // at (500, 800), a 300×200 card, 59 dp as 118 px, and a 260×40 button at (20, 150) inside
        // the card. The button's centre is then at (500, 652).
        return new float[] {at.x - card.getWidth() / 2 + inCard[0] + takeHere.getWidth() / 2,
                at.y - card.getHeight() - CoreUtils.dpToPx(59) + inCard[1] + takeHere.getHeight() / 2};
    }

    private static void toCheckout() throws Exception {
        toBasket();
        BuyingFlow.click("new_basket_fragment_continue_button");
    }

    private static void toBasket() throws Exception {
        // Every route starts from the app's navigation screen with item 10001 in the basket.
        AppStart.navigation();
        BuyingFlow.toBasket();
    }

    /** The check shows the order's number, and the stand-in server knows that order. */
    private static void assertOrderShown() {
        String label = BuyingFlow.text("order_number_label");
        assertTrue(label, label.startsWith("Номер заказа: "));
        // The text after the label prefix is the order id sent to the server's payment-status
        // call, and the status must carry the same id.
        String orderId = label.substring("Номер заказа: ".length());
        PaymentStatusJM status = NormalBasketDataProvider.getInstance().getPaymentStatus(orderId).blockingFirst();
        assertEquals(orderId, status.orderId);
    }
}
