package com.brimeto.ui.fragments.basket;

import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;

import com.brimeto.AppStart;
import com.brimeto.AppTestRunner;
import com.brimeto.core.dataModels.bunny.AccountDataModel;
import com.brimeto.newCore.dataProviders.NormalBasketDataProvider;
import com.brimeto.newCore.jsonMirrors.basket3.PaymentStatusJM;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.MaterialInputField;
import com.brimeto.ui.fragments.basket.check.NewCheckFragment;

import org.junit.Test;
import org.junit.runner.RunWith;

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
        BuyingFlow.click("checkout_payment_fragment_payment_type_card_view");
        BuyingFlow.click("checkout_payment_fragment_make_order_button");
        WebView page = BuyingFlow.view("new_payment_html_fragment_web_view");
        String form = shadowOf(page).getLastLoadDataWithBaseURL().data;
        String bankPage = post(attr(form, "action"), "transaction_id=" + attr(form, "value"), false);
        String returnUrl = post(attr(bankPage, "action"), "transaction_id=" + attr(bankPage, "value") + "&card_number=4111111111111111", true);
        shadowOf(page).getWebViewClient().onPageStarted(page, returnUrl, null);
        BuyingFlow.settle(40);
        assertEquals("Paid", paymentStatus().status);
    }

    @Test
    public void bonusPaymentConfirmedBySmsCodeShowsTheCheck() throws Exception {
        AppStart.navigation();
        AccountDataModel.getInstance().login("demo@shop.test", "demo123");
        BuyingFlow.settle(40);
        toPayment(false);
        BuyingFlow.click("checkout_payment_fragment_payment_type_cash_view");
        MaterialInputField bonuses = BuyingFlow.view("checkout_payment_fragment_bonus_field");
        bonuses.setText("100");
        bonuses.findViewById(com.brimeto.R.id.material_input_field_right_text_button).performClick();
        BuyingFlow.settle(40);
        ((MaterialInputField) BuyingFlow.view("input_sms_field")).setText(ShopServer.lastCode("+79990001122"));
        BuyingFlow.click("confirm_payment_bonuses_confirm_button");
        BuyingFlow.click("checkout_payment_fragment_make_order_button");
        assertEquals(100, paymentStatus().getCrmPaid());
    }

    private static void toPayment(boolean fillContacts) throws Exception {
        BuyingFlow.addFromCard(10001);
        NavigationActivity.getInstance().showBasket();
        BuyingFlow.settle(40);
        BuyingFlow.click("new_basket_fragment_continue_button");
        if (fillContacts) {
            BuyingFlow.fillContacts("checkout_main_fragment_", "buyer@mail.test", "Пётр", "9991234567");
        }
        BuyingFlow.click("checkout_main_fragment_make_order_button");
        BuyingFlow.click("delivery_type_view_pickups_button");
        ((RecyclerView) BuyingFlow.view("new_pickups_fragment_recycler_view")).getChildAt(0).performClick();
        BuyingFlow.settle(40);
        BuyingFlow.click("checkout_delivery_fragment_continue_button");
    }

    private static String attr(String html, String name) {
        Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(html);
        assertTrue(html, m.find());
        return m.group(1);
    }

    /** The bank page's part: posts a form, and returns the page or, for the card's submit, the address it sends the browser to. */
    private static String post(String url, String body, boolean redirect) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        if (redirect) {
            assertEquals(302, c.getResponseCode());
            return c.getHeaderField("Location");
        }
        try (Scanner page = new Scanner(c.getInputStream(), "UTF-8")) {
            return page.useDelimiter("\\A").next();
        }
    }

    /** The check shows, and the stand-in server's payment status of the order whose number it shows. */
    private static PaymentStatusJM paymentStatus() {
        assertTrue(String.valueOf(NavigationActivity.getCurrentFragment()), NavigationActivity.getCurrentFragment() instanceof NewCheckFragment);
        String label = BuyingFlow.text("order_number_label");
        return NormalBasketDataProvider.getInstance().getPaymentStatus(label.substring("Номер заказа: ".length())).blockingFirst();
    }
}
