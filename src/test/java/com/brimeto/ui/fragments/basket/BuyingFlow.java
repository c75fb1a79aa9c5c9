package com.brimeto.ui.fragments.basket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brimeto.core.data.item.ItemCard;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.activities.StartActivity;
import com.brimeto.ui.customViews.MaterialInputField;
import com.brimeto.ui.fragments.items.currentItem.ItemFragmentModel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** Drives the app from its start screen for the buying tests: start on a phone in Moscow, wait, find and fill views. */
final class BuyingFlow {

    private BuyingFlow() {
    }

    static NavigationActivity start() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location moscow = new Location(LocationManager.NETWORK_PROVIDER);
        moscow.setLatitude(55.76);
        moscow.setLongitude(37.62);
        moscow.setAccuracy(50f);
        moscow.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, moscow);
        Activity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        for (int i = 0; i < 80 && !(activity instanceof NavigationActivity); i++) {
            settle(1);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                activity = (Activity) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
        }
        settle(20);
        return (NavigationActivity) activity;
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
