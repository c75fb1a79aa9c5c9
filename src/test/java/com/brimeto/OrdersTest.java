/*
 * Drives the account screens end to end under Robolectric: each test starts from
 * AccountFlow.start, signs in, and walks the profile, history, order details and return screens by
 * clicking views and waiting for the expected fragment on top. openFirstOrder builds on
 * openHistory and hands back the details screen with its order lines filled. Tablet variants rerun
 * a phone test under landscape 1024 by 768 qualifiers.
 */
package com.brimeto;

import android.support.v4.app.Fragment;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.MaterialInputField;
import com.brimeto.ui.customViews.MaterialMaskedInputField;
import com.brimeto.ui.customViews.MaterialPhoneInputField;
import com.brimeto.ui.fragments.profile.ProfileFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import static com.brimeto.AccountFlow.*;
import static org.junit.Assert.assertTrue;

/** An order placed earlier: in the history, its status by number, and a return started from it. */
@RunWith(AppTestRunner.class)
public class OrdersTest {

    @Before
    public void start() throws Exception {
        AccountFlow.start();
    }

    @Test
    public void findOrderInHistoryAndItsStatusByNumber() throws Exception {
        ProfileFragment profile = logIn();
        ListView list = openHistory(profile);
        // Builds the first history row with no recycled view and checks that its texts include the
        // order number 7001.
        assertTrue(texts(list.getAdapter().getView(0, null, list)).contains("7001"));
        // Goes back to the profile to reach the status lookup, which needs the order number and
        // the birth date before the request is sent.
        nav().goBack();
        await(() -> top("ProfileFragment"));
        click(profile, R.id.order_status);
        Fragment status = await(() -> top("OrderStatusFragment_"));
        AccountFlow.<MaterialMaskedInputField>find(status, R.id.order_id_field).setText("7001");
        AccountFlow.<MaterialInputField>find(status, R.id.birth_date_field).setText("20.05.2024");
        click(status, R.id.get_status_button);
        await(() -> text(status, R.id.status_text).equals("Выдан"));
    }


    @Test
    public void orderLineOpensItsItem() throws Exception {
        Fragment details = openFirstOrder();
        AccountFlow.<LinearLayout>find(details, R.id.itemsListLayout).getChildAt(0).performClick();
        await(() -> top("ItemsPagerFragmentPhone"));
    }

    @Test
    public void startAReturn() throws Exception {
        Fragment details = openFirstOrder();
        LinearLayout items = find(details, R.id.itemsListLayout);
        // The first press of the return button fills the lines with return checkboxes, which are
        // awaited below; the second press, once a line is ticked, opens the return form.
        click(details, R.id.go_to_create_order_return_button);
        await(() -> items.getChildCount() > 0);
        // performClick returns true only when a click listener ran, so the assert also checks that
        // the checkbox handles taps.
        assertTrue(items.getChildAt(0).findViewById(R.id.checked_return_button).performClick());
        click(details, R.id.go_to_create_order_return_button);
        Fragment form = await(() -> top("CreateOrderReturnFragment"));
        String[][] fields = {{"surname_field", "Петров"}, {"name_field", "Иван"}, {"father_field", "Сергеевич"},
                {"address_field", "Москва, ул. Тверская, 1"}, {"email_field", "demo@shop.test"}, {"name_reciever_field", "Петров Иван"},
                {"personal_account_field", "40817810000000000001"}, {"bik_bank_field", "044525225"},
                {"correspondent_account_field", "30101810400000000225"}, {"name_bank_field", "Банк"},
                {"card_number_field", "2200000000000004"}, {"reason_of_return_field", "Не подошел размер"}};
        for (String[] field : fields) {
            // Field names are turned into view ids at run time through the app package's
            // resources, so one loop fills every plain text field.
            AccountFlow.<MaterialInputField>find(form, form.getResources().getIdentifier(field[0], "id", nav().getPackageName())).setText(field[1]);
        }
        AccountFlow.<MaterialPhoneInputField>find(form, R.id.phone_field).setText("9990001122");
        click(form, R.id.button_send_return_order);
        // Dismisses the confirmation dialog, after which the app is expected back on the profile.
        clickText("Ок");
        await(() -> top("ProfileFragment"));
        // Uses the current fragment rather than the earlier profile reference, since the profile
        // shown now may be a new instance.
        click(NavigationActivity.getCurrentFragment(), R.id.order_return);
        Fragment returns = await(() -> top("OrderReturnListFragment"));
        ListView returnList = find(returns, R.id.return_order_list_view);
        await(() -> returnList.getAdapter() != null && returnList.getAdapter().getCount() == 1);
    }

    @Test
    public void deselectingOneOfTwoReturnRowsKeepsTheOtherSelected() throws Exception {
        Fragment details = openFirstOrder();
        LinearLayout items = find(details, R.id.itemsListLayout);
        click(details, R.id.go_to_create_order_return_button);
        await(() -> items.getChildCount() == 3);
        assertTrue(items.getChildAt(1).findViewById(R.id.checked_return_button).performClick());
        assertTrue(items.getChildAt(2).findViewById(R.id.checked_return_button).performClick());
        // A second tap on row 2 deselects it; the button must stay enabled because row 1 is still
        // selected.
        assertTrue(items.getChildAt(2).findViewById(R.id.checked_return_button).performClick());
        assertTrue(find(details, R.id.go_to_create_order_return_button).isEnabled());
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-land")
    public void tabletFindOrderInHistoryAndItsStatusByNumber() throws Exception {
        findOrderInHistoryAndItsStatusByNumber();
    }

    /** Signs in and opens the first order of the history, with its lines shown. */
    private static Fragment openFirstOrder() throws Exception {
        ListView list = openHistory(logIn());
        // The row is built through the adapter and clicked on its own, so opening the details
        // relies on a listener set on the row view itself.
        list.getAdapter().getView(0, null, list).performClick();
        Fragment details = await(() -> top("OrderDetailsFragment"));
        LinearLayout items = find(details, R.id.itemsListLayout);
        await(() -> items.getChildCount() > 0);
        return details;
    }

    private static ListView openHistory(ProfileFragment profile) throws Exception {
        click(profile, R.id.history_orders_badge_button);
        Fragment orders = await(() -> top("OrdersListFragment"));
        ListView list = find(orders, R.id.history_order_list_view);
        // The adapter appears only after the history has loaded, so both its presence and a
        // non-empty count are awaited.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }
}
