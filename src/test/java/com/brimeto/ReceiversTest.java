/*
 * Fires the app's broadcast receivers directly and checks what they do. Alarm-driven receivers are
 * triggered through the pending intent found among the scheduled alarms, and pass once they write
 * a fresh check time to the user settings. The other receivers get a broadcast while a temporary
 * NotificationCenter observer records the message code they post.
 */
package com.brimeto;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.brimeto.core.NotificationCenter;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.broadcastReceivers.BonusCardReceiver;
import com.brimeto.core.broadcastReceivers.ConnectionBroadcastReceiver;
import com.brimeto.core.broadcastReceivers.MvideoModeReciever;
import com.brimeto.core.broadcastReceivers.ShowArticlePriceAtStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class ReceiversTest {

    @Test
    public void thePartnerModeAlarmAsksTheSiteAndNotesTheTime() throws Exception {
        AppStart.navigation();
        // Clears the stored time first, so the await below passes only after the receiver writes
        // it again.
        UserSettingsManager.getInstance().putString(null, UserSettingsManager.SettingsKeys.MVIDEO_MODE_CHECK_TIME);
        fireAlarm(MvideoModeReciever.class);
        AppStart.await(() -> UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.MVIDEO_MODE_CHECK_TIME));
    }

    @Test
    public void thePriceAtStoreAlarmAsksTheSiteAndNotesTheTime() throws Exception {
        AppStart.navigation();
        UserSettingsManager.getInstance().putString(null, UserSettingsManager.SettingsKeys.SHOW_PRICE_ITEMS_IN_CHECK_TIME);
        fireAlarm(ShowArticlePriceAtStore.class);
        AppStart.await(() -> UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.SHOW_PRICE_ITEMS_IN_CHECK_TIME));
    }

    @Test
    public void theBonusAlarmAsksForABonusRefresh() throws Exception {
        // The observer is registered for code 89, and the bonus receiver's action must lead the
        // center to post that code to it.
        assertEquals(89, (int) posted(BonusCardReceiver.class, "bonusCardUpdatingProcess", 89));
    }

    @Test
    public void aConnectivityChangeIsPassedOn() throws Exception {
        assertEquals(4, (int) posted(ConnectionBroadcastReceiver.class, "android.net.conn.CONNECTIVITY_CHANGE", 4));
    }

    private static void fireAlarm(Class<?> receiver) throws PendingIntent.CanceledException {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Only alarms the app has scheduled are listed, so the app must have started and set them;
        // the first alarm whose intent names the receiver class is sent.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                alarm.operation.send();
                return;
            }
        }
        throw new AssertionError("no alarm for " + receiver.getSimpleName());
    }

    private static Integer posted(Class<?> receiver, String action, int notification) throws Exception {
        final List<Integer> seen = new ArrayList<>();
        // Collects the what code of every message the center sends it, on the looper of the thread
        // that creates it.
        Handler observer = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                seen.add(msg.what);
            }
        };
        NotificationCenter.getInstance().addObserver(observer, notification);
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(action).setClass(app, receiver));
        // Waits until a message arrives and yields the first code seen.
        Integer code = AppStart.await(() -> seen.isEmpty() ? null : seen.get(0));
        // Unregisters the observer so it receives nothing after this call.
        NotificationCenter.getInstance().removeHandler(observer);
        return code;
    }
}
