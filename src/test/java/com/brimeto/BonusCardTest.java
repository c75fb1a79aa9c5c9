/*
 * Every test starts signed out. activate registers a confirmed user, walks the card screens and
 * confirms with the SMS code recorded under "+7" followed by PHONE. It then expects a zero
 * balance. The hourly test moves the main looper clock on one hour and fires the alarm aimed at
 * BonusCardReceiver. It expects the top bar to show the earlier balance plus the prize from a play
 * made directly against the server. The game test calls the WebView client's callbacks by hand and
 * checks the javascript URLs it loads against statistics fetched through LotteryDataProvider.
 */
package com.brimeto;

import android.app.AlarmManager;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brimeto.core.broadcastReceivers.BonusCardReceiver;
import com.brimeto.core.data.lottery.LotteryStatistics;
import com.brimeto.newCore.dataProviders.LotteryDataProvider;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.MaterialInputField;
import com.brimeto.ui.fragments.profile.ProfileFragment;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.parsers.DocumentBuilderFactory;

import shopserver.ShopServer;

import static com.brimeto.AccountFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A bonus card activated with its SMS code, and its balance (on tablets also in the top bar, refreshed hourly); the game played with a card. */
@RunWith(AppTestRunner.class)
public class BonusCardTest {

    @Before
    public void start() throws Exception {
        AccountFlow.start();
    }

    @Test
    public void activateBonusCardAndSeeBalance() throws Exception {
        // Each activation test uses its own card number.
        activate("2770000000000028");
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-land")
    public void tabletActivateBonusCardAndSeeBalance() throws Exception {
        activate("2770000000000036");
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-land")
    public void tabletTopBarBalanceRefreshedHourly() throws Exception {
        logIn();
        // The account logIn uses must show 1500 bonuses before the play.
        await(() -> topBarBonuses().equals("1500 бонусов"));
        // The play goes straight to the server, outside the app, so only a refresh can bring the
        // new balance onto the screen.
        int prize = playLotteryAtTheTill("2770000000011");
        // Moving the main looper's clock on by an hour runs any delayed main-thread work that
        // falls due in that time.
        ShadowLooper.idleMainLooper(1, TimeUnit.HOURS);
        shadowOf(alarms()).fireAlarm(bonusAlarm());
        // For example, a prize of 100 must turn the label into "1600 бонусов".
        await(() -> topBarBonuses().equals((1500 + prize) + " бонусов"));
        // An alarm aimed at the receiver must still be scheduled after this one has fired.
        assertNotNull(bonusAlarm());
    }

    @Test
    public void theGameShowsItsStatisticsAndThePrizeOfAPlay() throws Exception {
        click(logIn(), R.id.game_badge_button);
        // top compares simple names, so the name here includes the trailing underscore.
        Fragment game = await(() -> top("LotteryFragment_"));
        WebView page = find(game, R.id.lotteryWebView);
        ShadowWebView shown = shadowOf(page);
        await(() -> "file:///android_asset/index.html".equals(shown.getLastLoadedUrl()));
        // The page's finish is signalled by hand here. The fragment then answers by loading the
        // set_winners javascript URL.
        shown.getWebViewClient().onPageFinished(page, shown.getLastLoadedUrl());
        LotteryStatistics before = statistics();
        // For example, statistics of 3 winners, a maximum prize of 500 and 1200 total bonuses give
        // "javascript:set_winners(3,500,1200,0)".
        assertEquals("javascript:set_winners(" + before.totalWinners + "," + before.maximumPrize + "," + before.totalBonuses + ",0)", shown.getLastLoadedUrl());

        // A play, then a play again from the result: each shows the prize the server gave.
        for (String link : new String[] {"http://www.mm.com/", "http://www.mm1.com/"}) {
            int bonuses = statistics().totalBonuses;
            // The last loaded URL is reset, so the await below waits for this round's set_prize
            // and not the previous one.
            page.loadUrl("about:blank");
            // A true result means the fragment handles the play link itself instead of letting the
            // WebView navigate.
            assertTrue(shown.getWebViewClient().shouldOverrideUrlLoading(page, link));
            await(() -> shown.getLastLoadedUrl().startsWith("javascript:set_prize("));
            // The prize is inferred from the rise in total bonuses. 500 maps to "win500", 100 to
            // the bonus-card text, and anything else to the try-again text.
            int won = statistics().totalBonuses - bonuses;
            String prize = won == 500 ? "\"win500\"" : won == 100 ? "\"100 бонусов на карту\"" : "\"Попробуйте еще раз\"";
            assertEquals("javascript:set_prize(" + prize + ")", shown.getLastLoadedUrl());
        }

        // The page itself: well-formed, its two play links, and the two functions with the fragment's arguments.
        Document html = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(page.getContext().getAssets().open("index.html"));
        NodeList links = html.getElementsByTagName("a");
        assertEquals("http://www.mm.com/", ((Element) links.item(0)).getAttribute("href"));
        assertEquals("http://www.mm1.com/", ((Element) links.item(1)).getAttribute("href"));
        String script = html.getElementsByTagName("script").item(0).getTextContent();
        // (?s) lets .* cross line breaks. The four \w+ groups require set_winners to take exactly
        // four named parameters.
        assertTrue(script.matches("(?s).*function set_winners\\(\\w+, \\w+, \\w+, \\w+\\) \\{.*"));
        assertTrue(script.matches("(?s).*function set_prize\\(\\w+\\) \\{.*"));
    }

    private static String topBarBonuses() {
        TextView label = nav().getWindow().getDecorView().findViewById(R.id.bonuses_count);
        // This returns an empty string while the label is absent, so the await keeps polling
        // instead of throwing.
        return label == null ? "" : String.valueOf(label.getText());
    }

    private static AlarmManager alarms() {
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    private static ShadowAlarmManager.ScheduledAlarm bonusAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
            // An alarm is matched by the component class of the intent its PendingIntent was built
            // with.
            if (BonusCardReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /** A game of the shop's lottery for this card, as a till plays it; the server adds the prize to the card's balance. */
    private static int playLotteryAtTheTill(String card) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ShopServer.baseUrl() + "/crm.lottery.play").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("X-Api-Key", System.getProperty("keystore.BunnyApiKey"));
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            // The JSON body is built by string concatenation, so the card number goes in as it is.
            out.write(("{\"card_number\":\"" + card + "\",\"sale_location_id\":\"S001\"}").getBytes(StandardCharsets.UTF_8));
        }
        try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            // Only the amount of the first prize in the "prizes" array is returned.
            return JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("prizes").get(0).getAsJsonObject().get("amount").getAsInt();
        }
    }

    /** The game's statistics as the server has them now. */
    private static LotteryStatistics statistics() throws Exception {
        AtomicReference<LotteryStatistics> got = new AtomicReference<>();
        // Errors are ignored, so a failed request shows up as the await below timing out.
        LotteryDataProvider.getInstance().getStatistics().subscribe(got::set, e -> { });
        await(() -> got.get() != null);
        return got.get();
    }

    private static void activate(String card) throws Exception {
        ProfileFragment profile = registerConfirmed();
        click(profile, R.id.bonus_card_button);
        Fragment choose = await(() -> top("ChooseCardActivationFragment_"));
        click(choose, R.id.activate_normal_card_button);
        Fragment add = await(() -> top("AddBonusCardFragment"));
        AccountFlow.<MaterialInputField>find(add, R.id.card_input_field).setText(card);
        AccountFlow.<MaterialInputField>find(add, R.id.birthday_field).setText("01.02.1990");
        AccountFlow.<Spinner>find(add, R.id.gender_field).setSelection(1);
        AccountFlow.<TextView>find(add, R.id.add_bonuscard_fragment_switcher).performClick();
        click(add, R.id.send_code_button);
        // Card activation sends its code to the number with the "+7" prefix, unlike the bare
        // number used for the password change.
        Fragment confirm = await(() -> top("ConfirmPhoneForCardFragment") && ShopServer.lastCode("+7" + PHONE) != null);
        AccountFlow.<MaterialInputField>find(confirm, R.id.sms_code_input_field).setText(ShopServer.lastCode("+7" + PHONE));
        click(confirm, R.id.submit_button);
        // A newly activated card must show "0 бонусов" on the profile's button.
        Fragment withCard = await(() -> top("ProfileFragment") && text(NavigationActivity.getCurrentFragment(), R.id.bonus_card_button_label).equals("0 бонусов"));
        click(withCard, R.id.bonus_card_button);
        Fragment balance = await(() -> top("BalanceBonusCardFragment"));
        // The balance screen shows the bare number, without the bonus word.
        await(() -> text(balance, R.id.cardBalance).equals("0"));
    }
}
