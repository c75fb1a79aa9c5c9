/*
 * Drives the ordering screens end to end: each test starts navigation, opens a buying screen for
 * an item card made from an article number, fills and clicks views by id name through BuyingFlow
 * with settle calls between steps, and asserts on the confirmation text. The one-click test runs
 * in a tablet-sized landscape configuration. Both preorder tests share preorderWithPickup, which
 * logs in and reaches the preorder, directly on tablet or through the prices list on phone. It
 * then picks the first pickup point and presses whichever order button id the caller passes.
 */
package com.brimeto.ui.fragments.basket;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.brimeto.AppStart;
import com.brimeto.AppTestRunner;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.dataModels.bunny.AccountDataModel;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.fragments.items.currentItem.pricesList.UpdatedPricesFragmentPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import static org.junit.Assert.assertTrue;

/** A one-click order (tablet popover) and a preorder of an item not yet released, offered as such where the prices in shops offer it, with pickup on phone and tablet, go through to their check. */
@RunWith(AppTestRunner.class)
public class OrderingTest {

    /**
     * The qualifiers set a 1024 by 768 dp landscape configuration; the title is the assertion
     * message, so a failure shows the text actually found.
     */
    @Test
    @Config(qualifiers = "w1024dp-h768dp-land")
    public void oneClickOrderGoesThrough() throws Exception {
        AppStart.navigation();
        ItemCard card = new ItemCard();
        card.article = 10005;
        NavigationActivity.getInstance().showOneClickBuy(card);
        BuyingFlow.settle(40);
        ((EditText) BuyingFlow.view("masked_material_input_field")).setText("9991234567");
        BuyingFlow.click("fastOrderButton");
        String title = BuyingFlow.text("oneClickTitle");
        // \\S+ stands for the order number, which must contain no spaces for the pattern to match.
        assertTrue(title, title.matches("СПАСИБО, ЗАКАЗ \\S+ ОФОРМЛЕН"));
    }

    @Test
    public void preorderGoesThrough() throws Exception {
        preorderWithPickup("makePreorderButton");
    }

    /**
     * Runs the same flow in the tablet configuration, where only the final order button has a
     * different id.
     */
    @Test
    @Config(qualifiers = "w1024dp-h768dp-land")
    public void tabletPreorderGoesThrough() throws Exception {
        preorderWithPickup("updated_checkout_fragment_tablet_order_fragment_make_order_fragment");
    }

    /**
     * orderButton is the id name of the last button pressed; everything before it is shared by
     * phone and tablet.
     */
    private static void preorderWithPickup(String orderButton) throws Exception {
        AppStart.navigation();
        AccountDataModel.getInstance().login("demo@shop.test", "demo123");
        BuyingFlow.settle(40);
        ItemCard card = new ItemCard();
        card.article = 10008;
        // The branch follows the configuration set by the test's qualifiers: tablet opens the
        // preorder screen directly, phone goes through the prices list.
        if (CoreUtils.isTablet()) {
            NavigationActivity.getInstance().showPreorder(card);
        } else {
            // The prices in shops, where the phone card's buy button leads, load the item and offer its preorder.
            NavigationActivity.getInstance().showUpdatedPrices(card, null);
            BuyingFlow.settle(40);
            UpdatedPricesFragmentPhone prices = (UpdatedPricesFragmentPhone) NavigationActivity.getCurrentFragment();
            // The loaded card lives in a private field read by reflection; if cardToShow is
            // renamed, getDeclaredField throws NoSuchFieldException and the test fails here.
            Field loaded = UpdatedPricesFragmentPhone.class.getDeclaredField("cardToShow");
            loaded.setAccessible(true);
            // A wrong article fails here, before checkout, if the loaded card is not marked for
            // preorder.
            assertTrue(((ItemCard) loaded.get(prices)).isPreorder());
            prices.buyButtonClicked((ItemCard) loaded.get(prices), "");
        }
        BuyingFlow.settle(40);
        BuyingFlow.click("delivery_type_view_pickups_button");
        ((RecyclerView) BuyingFlow.view("new_pickups_fragment_recycler_view")).getChildAt(0).performClick();
        BuyingFlow.settle(40);
        BuyingFlow.click(orderButton);
        String label = BuyingFlow.text("order_number_label");
        // Only the prefix is checked because the number after it differs on every order.
        assertTrue(label, label.startsWith("Номер заказа: "));
    }
}
