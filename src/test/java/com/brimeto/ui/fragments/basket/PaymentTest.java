/*
 * Takes orders from the basket to payment through BuyingFlow, then checks the payment status the
 * server reports for the resulting order. toPayment and toPaymentFromBasket lead a basket through
 * contacts and pickup delivery to the payment screen. openCardPage chooses card payment and
 * returns the web view that holds the bank's form. payOnTheBankPage does the browser's part over
 * HTTP: it posts the form, posts the card, and hands the redirect address to the web view's
 * client. paymentStatus requires the check to be the current screen and reads the order number
 * from its label.
 */
package com.brimeto.ui.fragments.basket;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.brimeto.AppStart;
import com.brimeto.AppTestRunner;
import com.brimeto.core.dataModels.bunny.AccountDataModel;
import com.brimeto.newCore.dataProviders.NormalBasketDataProvider;
import com.brimeto.newCore.jsonMirrors.basket3.PaymentStatusJM;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.MaterialInputField;
import com.brimeto.ui.customViews.PriceView;
import com.brimeto.ui.fragments.CustomDialogFragment;
import com.brimeto.ui.fragments.basket.check.NewCheckFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import shopserver.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Paying an order by bank card on the bank's page and with bonus points confirmed by an SMS code. */
@RunWith(AppTestRunner.class)
public class PaymentTest {

    @Test
    public void cardPaymentOnTheBankPageShowsTheCheck() throws Exception {
        AppStart.navigation();
        toPayment(true);
        payOnTheBankPage(openCardPage());
        assertEquals("Paid", paymentStatus().status);
    }

    @Test
    public void couponLowersTheBasketPriceAndTheCardPaysIt() throws Exception {
        AppStart.navigation();
        BuyingFlow.toBasket();
        MaterialInputField coupon = BuyingFlow.view("new_basket_fragment_coupon_field");
        coupon.setText("SUMMER10");
        coupon.findViewById(com.brimeto.R.id.material_input_field_right_text_button).performClick();
        BuyingFlow.settle(40);
        // 2499 is a tenth of 24990, so the new total is 22491, while the old total view keeps the
        // undiscounted 24990.
        assertEquals(24990 - 2499, ((PriceView) BuyingFlow.view("new_basket_fragment_total_price_view")).getPrice());
        assertEquals(24990, ((PriceView) BuyingFlow.view("new_basket_fragment_old_total_price_view")).getPrice());
        // Continues from the basket already open, because toPayment would call BuyingFlow.toBasket
        // first.
        toPaymentFromBasket(true);
        payOnTheBankPage(openCardPage());
        assertEquals("Paid", paymentStatus().status);
    }

    @Test
    public void cardPageLeftAndTheCopyPaidInCashShowsTheCheck() throws Exception {
        AppStart.navigation();
        toPayment(true);
        WebView page = openCardPage();
        // The back key goes to the page's key listener, as the focused page gets it on a device (Robolectric's WebView passes keys to no engine).
        Object listeners = ReflectionHelpers.getField(page, "mListenerInfo");
        ((View.OnKeyListener) ReflectionHelpers.getField(listeners, "mOnKeyListener")).onKey(page, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        BuyingFlow.settle(5);
        CustomDialogFragment leave = null;
        // Keeps the last CustomDialogFragment in the manager's list as the leave dialog; if there
        // is none, leave stays null and the click below throws.
        for (Fragment f : NavigationActivity.getInstance().getSupportFragmentManager().getFragments()) {
            leave = f instanceof CustomDialogFragment ? (CustomDialogFragment) f : leave;
        }
        leave.getDialog().findViewById(com.brimeto.R.id.negative_button).performClick();
        BuyingFlow.settle(40);
        // After the dialog is dismissed, the test expects the payment screen's views again and
        // places the order for cash.
        BuyingFlow.click("checkout_payment_fragment_payment_type_cash_view");
        BuyingFlow.click("checkout_payment_fragment_make_order_button");
        // The order is placed for cash after the card page was left, so its status must still be
        // NotPaid.
        assertEquals("NotPaid", paymentStatus().status);
    }

    @Test
    public void bonusPaymentConfirmedBySmsCodeShowsTheCheck() throws Exception {
        AppStart.navigation();
        AccountDataModel.getInstance().login("demo@shop.test", "demo123");
        BuyingFlow.settle(40);
        // Contacts are not filled here, unlike the guest tests; this flow relies on the logged-in
        // account.
        toPayment(false);
        BuyingFlow.click("checkout_payment_fragment_payment_type_cash_view");
        MaterialInputField bonuses = BuyingFlow.view("checkout_payment_fragment_bonus_field");
        bonuses.setText("100");
        bonuses.findViewById(com.brimeto.R.id.material_input_field_right_text_button).performClick();
        BuyingFlow.settle(40);
        ((MaterialInputField) BuyingFlow.view("input_sms_field")).setText(ShopServer.lastCode("+79990001122"));
        BuyingFlow.click("confirm_payment_bonuses_confirm_button");
        BuyingFlow.click("checkout_payment_fragment_make_order_button");
        // getCrmPaid must equal the 100 entered in the bonus field.
        assertEquals(100, paymentStatus().getCrmPaid());
    }

    private static void toPayment(boolean fillContacts) throws Exception {
        BuyingFlow.toBasket();
        toPaymentFromBasket(fillContacts);
    }

    private static void toPaymentFromBasket(boolean fillContacts) throws Exception {
        BuyingFlow.click("new_basket_fragment_continue_button");
        if (fillContacts) {
            // The prefix names the screen whose email, name and phone fields fillContacts fills.
            BuyingFlow.fillContacts("checkout_main_fragment_", "buyer@mail.test", "Пётр", "9991234567");
        }
        BuyingFlow.click("checkout_main_fragment_make_order_button");
        BuyingFlow.click("delivery_type_view_pickups_button");
        ((RecyclerView) BuyingFlow.view("new_pickups_fragment_recycler_view")).getChildAt(0).performClick();
        BuyingFlow.settle(40);
        BuyingFlow.click("checkout_delivery_fragment_continue_button");
    }

    private static WebView openCardPage() throws Exception {
        // Card must be chosen before the make-order button so that the order opens the bank's web
        // page instead of the check.
        BuyingFlow.click("checkout_payment_fragment_payment_type_card_view");
        BuyingFlow.click("checkout_payment_fragment_make_order_button");
        return BuyingFlow.view("new_payment_html_fragment_web_view");
    }

    /** Fills the card on the bank's page and lets the app see the address the bank sends it back to. */
    private static void payOnTheBankPage(WebView page) throws Exception {
        // getLastLoadDataWithBaseURL returns the HTML the app loaded into the web view; its form's
        // action and value attributes are posted as transaction_id to start the bank step.
        String form = shadowOf(page).getLastLoadDataWithBaseURL().data;
        String bankPage = post(attr(form, "action"), "transaction_id=" + attr(form, "value"), false);
        // The second post adds the card number and must answer 302; its Location header is the
        // address the bank returns the browser to.
        String returnUrl = post(attr(bankPage, "action"), "transaction_id=" + attr(bankPage, "value") + "&card_number=4111111111111111", true);
        // Calling onPageStarted with that address plays the web view starting to load it, which is
        // where the app's client sees the bank's return.
        shadowOf(page).getWebViewClient().onPageStarted(page, returnUrl, null);
        BuyingFlow.settle(40);
    }

    private static String attr(String html, String name) {
        // The first match wins: for name "action" and html <form action="/pay">, group 1 is /pay.
        // The name is used as a regex unquoted, so it must be plain letters.
        Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(html);
        // A missing attribute fails with the whole HTML as the message.
        assertTrue(html, m.find());
        return m.group(1);
    }

    /** The bank page's part: posts a form, and returns the page or, for the card's submit, the address it sends the browser to. */
    private static String post(String url, String body, boolean redirect) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read directly.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        if (redirect) {
            assertEquals(302, c.getResponseCode());
            return c.getHeaderField("Location");
        }
        try (Scanner page = new Scanner(c.getInputStream(), "UTF-8")) {
            // With \\A as the delimiter, next() returns the whole body as one token; an empty body
            // makes it throw NoSuchElementException.
            return page.useDelimiter("\\A").next();
        }
    }

    /** The check shows, and the stand-in server's payment status of the order whose number it shows. */
    private static PaymentStatusJM paymentStatus() {
        // The current fragment's text is the failure message, so a wrong screen is named in the
        // report.
        assertTrue(String.valueOf(NavigationActivity.getCurrentFragment()), NavigationActivity.getCurrentFragment() instanceof NewCheckFragment);
        String label = BuyingFlow.text("order_number_label");
        // The order number is the label text after the fixed prefix; blockingFirst waits for the
        // first status emitted.
        return NormalBasketDataProvider.getInstance().getPaymentStatus(label.substring("Номер заказа: ".length())).blockingFirst();
    }
}
