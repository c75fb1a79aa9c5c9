package com.brimeto;

import android.support.v4.app.Fragment;
import android.widget.Spinner;
import android.widget.TextView;

import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.MaterialInputField;
import com.brimeto.ui.fragments.profile.ProfileFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import shopserver.ShopServer;

import static com.brimeto.AccountFlow.*;

/** A bonus card activated with its SMS code, and its balance. */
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
