/*
 * Checks push handling end to end: the registration token reaching the server, the notification
 * each push type shows and the screen its tap opens, and that a push without a type shows nothing.
 * A push is delivered as a receive broadcast to GCMIntentService. push then reads the new
 * notification, checks its title and text, and returns the intent held by its content
 * PendingIntent, which tap hands to the running NavigationActivity.
 */
package com.brimeto;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.brimeto.core.UserSettingsManager;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.fragments.campaigns.CampaignFragment;
import com.brimeto.ui.fragments.campaigns.CampaignsListFragment;
import com.brimeto.ui.fragments.mainScreen.MainScreenFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import shopserver.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class PushTest {

    @Test
    public void registrationSendsTheTokenThatTheServerStores() throws Exception {
        AppStart.navigation();
        // Waits until the app has stored a registration id, then expects the server to hold that
        // token with the region Москва.
        final String token = AppStart.await(() -> UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.REGESTRATION_ID));
        assertEquals("Москва", AppStart.await(() -> ShopServer.deviceRegions().get(token)));
    }

    @Test
    public void eachPushTypeOpensItsScreen() throws Exception {
        NavigationActivity navigation = AppStart.navigation();
        tap(navigation, push("new_acts", null));
        assertTrue(top() instanceof CampaignsListFragment);
        tap(navigation, push("promo_list", "summer-sale"));
        // The campaign screen is awaited rather than checked at once.
        AppStart.await(() -> top() instanceof CampaignFragment);
        tap(navigation, push("basket", null));
        assertTrue(top() instanceof MainScreenFragment);
    }

    @Test
    public void aPushWithoutTypeShowsNothing() throws Exception {
        // Same action and message, but no type extra, so no notification may be posted.
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Скидки"));
        assertTrue(notifications().isEmpty());
    }

    private static Intent push(String type, String campaignCode) throws Exception {
        // The count taken before delivery is the index the new notification takes; if none is
        // posted, get throws and the test fails.
        int before = notifications().size();
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", "Скидки недели").putExtra("type", type).putExtra("campaign_code", campaignCode));
        Notification shown = notifications().get(before);
        assertEquals("ShopApp", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Скидки недели", shown.extras.getString(Notification.EXTRA_TEXT));
        return shadowOf(shown.contentIntent).getSavedIntent();
    }

    private static void deliver(Intent push) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.sendOrderedBroadcast(push.setClass(app, GCMIntentService.class), null);
        // The condition is always true, so this call only gives await its one pass before the
        // caller looks for notifications.
        AppStart.await(() -> true);
    }

    private static void tap(NavigationActivity navigation, Intent opened) throws Exception {
        // The tap must target NavigationActivity; onNewIntent then hands it to the running
        // activity directly, as when the activity is already open.
        assertEquals(NavigationActivity.class.getName(), opened.getComponent().getClassName());
        navigation.onNewIntent(opened);
        AppStart.await(() -> true);
    }

    private static Fragment top() {
        return NavigationActivity.getCurrentFragment();
    }

    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }
}
