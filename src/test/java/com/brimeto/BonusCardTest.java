package com.brimeto;

import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brimeto.core.data.lottery.LotteryStatistics;
import com.brimeto.newCore.dataProviders.LotteryDataProvider;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.MaterialInputField;
import com.brimeto.ui.fragments.profile.ProfileFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.concurrent.atomic.AtomicReference;

import javax.xml.parsers.DocumentBuilderFactory;

import shopserver.ShopServer;

import static com.brimeto.AccountFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A bonus card activated with its SMS code, and its balance; the game played with a card. */
@RunWith(AppTestRunner.class)
public class BonusCardTest {

    @Before
    public void start() throws Exception {
        AccountFlow.start();
    }

    @Test
    public void activateBonusCardAndSeeBalance() throws Exception {
        activate("2770000000000028");
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-land")
    public void tabletActivateBonusCardAndSeeBalance() throws Exception {
        activate("2770000000000036");
    }

    @Test
    public void theGameShowsItsStatisticsAndThePrizeOfAPlay() throws Exception {
        click(logIn(), R.id.game_badge_button);
        Fragment game = await(() -> top("LotteryFragment_"));
        WebView page = find(game, R.id.lotteryWebView);
        ShadowWebView shown = shadowOf(page);
        await(() -> "file:///android_asset/index.html".equals(shown.getLastLoadedUrl()));
        shown.getWebViewClient().onPageFinished(page, shown.getLastLoadedUrl());
        LotteryStatistics before = statistics();
        assertEquals("javascript:set_winners(" + before.totalWinners + "," + before.maximumPrize + "," + before.totalBonuses + ",0)", shown.getLastLoadedUrl());

        assertTrue(shown.getWebViewClient().shouldOverrideUrlLoading(page, "http://www.mm.com/"));
        await(() -> shown.getLastLoadedUrl().startsWith("javascript:set_prize("));
        String prize = statistics().totalBonuses > before.totalBonuses ? "\"win500\"" : "\"Попробуйте еще раз\"";
        assertEquals("javascript:set_prize(" + prize + ")", shown.getLastLoadedUrl());

        // The page itself: well-formed, its two play links, and the two functions with the fragment's arguments.
        Document html = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(page.getContext().getAssets().open("index.html"));
        NodeList links = html.getElementsByTagName("a");
        assertEquals("http://www.mm.com/", ((Element) links.item(0)).getAttribute("href"));
        assertEquals("http://www.mm1.com/", ((Element) links.item(1)).getAttribute("href"));
        String script = html.getElementsByTagName("script").item(0).getTextContent();
        assertTrue(script.matches("(?s).*function set_winners\\(\\w+, \\w+, \\w+, \\w+\\) \\{.*"));
        assertTrue(script.matches("(?s).*function set_prize\\(\\w+\\) \\{.*"));
    }

    /** The game's statistics as the server has them now. */
    private static LotteryStatistics statistics() throws Exception {
        AtomicReference<LotteryStatistics> got = new AtomicReference<>();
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
        Fragment confirm = await(() -> top("ConfirmPhoneForCardFragment") && ShopServer.lastCode("+7" + PHONE) != null);
        AccountFlow.<MaterialInputField>find(confirm, R.id.sms_code_input_field).setText(ShopServer.lastCode("+7" + PHONE));
        click(confirm, R.id.submit_button);
        Fragment withCard = await(() -> top("ProfileFragment") && text(NavigationActivity.getCurrentFragment(), R.id.bonus_card_button_label).equals("0 бонусов"));
        click(withCard, R.id.bonus_card_button);
        Fragment balance = await(() -> top("BalanceBonusCardFragment"));
        await(() -> text(balance, R.id.cardBalance).equals("0"));
    }
}
