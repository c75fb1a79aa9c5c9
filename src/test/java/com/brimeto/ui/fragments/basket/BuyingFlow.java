package com.brimeto.ui.fragments.basket;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brimeto.core.data.item.ItemCard;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.MaterialInputField;
import com.brimeto.ui.fragments.items.currentItem.ItemFragmentModel;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Helpers for the buying tests: wait for the server, find and fill views. */
final class BuyingFlow {

    private BuyingFlow() {
    }

    /** Runs the main looper while the app's requests to the stand-in server answer. */
    static void settle(int tenths) throws InterruptedException {
        for (int i = 0; i < tenths; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Adds an item the way its card's buy button does. */
    static void addFromCard(int article) throws Exception {
        ItemCard card = new ItemCard();
        card.article = article;
        new ItemFragmentModel().addItemToBasket(card).blockingFirst();
    }

    /** Item 10001 added from its card, and the basket shown. */
    static void toBasket() throws Exception {
        addFromCard(10001);
        NavigationActivity.getInstance().showBasket();
        settle(40);
    }

    /** The view with this id, a visible one first (hidden views can share the id), or null. */
    @SuppressWarnings("unchecked")
    static <T extends View> T view(String id) {
        int resId = RuntimeEnvironment.getApplication().getResources().getIdentifier(id, "id", RuntimeEnvironment.getApplication().getPackageName());
        View decor = NavigationActivity.getInstance().getWindow().getDecorView();
        View visible = find(decor, resId);
        return (T) (visible != null ? visible : decor.findViewById(resId));
    }

    private static View find(View view, int id) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void click(String id) throws InterruptedException {
        view(id).performClick();
        settle(40);
    }

    static String text(String id) {
        return ((TextView) view(id)).getText().toString();
    }

    static void fillContacts(String prefix, String email, String name, String phone) {
        ((MaterialInputField) view(prefix + "email_field")).setText(email);
        ((MaterialInputField) view(prefix + "name_field")).setText(name);
        ((EditText) ((View) view(prefix + "phone_field")).findViewById(com.brimeto.R.id.masked_material_input_field)).setText(phone);
    }
}
