/*
 * Launches the app through AppStart and checks what the first screen holds. Both layout tests
 * share one check routine, and the tablet run differs only by its screen qualifiers. The
 * partner-mode test sets a stored boolean before launch and resets it afterwards, because the
 * settings singleton outlives a single test.
 */
package com.brimeto;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.brimeto.core.SubscriptionSubtypes;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.fragments.mainScreen.MainScreenFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app starts near a sale-location group and reaches the main screen with its tab bar and top bar, the subscription subtypes preloaded; in partner mode it shows the lock-out screen. */
@RunWith(AppTestRunner.class)
public class StartToMainScreenTest {

    @Test
    public void phoneStartsToMainScreen() throws Exception {
        startsToMainScreen();
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-land")
    public void tabletStartsToMainScreen() throws Exception {
        startsToMainScreen();
    }

    @Test
    public void aStartInPartnerModeShowsTheLockOutScreenWithItsTexts() throws Exception {
        // Set before AppStart.start so the activity sees it at launch; the finally block puts it
        // back, or every later test would start in partner mode.
        UserSettingsManager.getInstance().putBoolean(true, UserSettingsManager.SettingsKeys.MVIDEO_MODE);
        try {
            NavigationActivity shown = (NavigationActivity) AppStart.start();
            assertEquals(View.GONE, shown.tabBar.getVisibility());
            // Each of the three views must be on screen and carry non-empty text.
            for (int id : new int[] {R.id.mvideo_title, R.id.mvideo_text, R.id.write_anketa_button}) {
                TextView view = shown.findViewById(id);
                assertTrue(view.isShown() && view.getText().length() > 0);
            }
            shown.findViewById(R.id.write_anketa_button).performClick();
            // The button starts another activity, and only the host of that activity's intent data
            // is checked.
            assertEquals("mm.alfatech.example", shadowOf(shown).getNextStartedActivity().getData().getHost());
        } finally {
            UserSettingsManager.getInstance().putBoolean(false, UserSettingsManager.SettingsKeys.MVIDEO_MODE);
        }
    }

    private void startsToMainScreen() throws Exception {
        Activity shown = AppStart.start();

        // The class name is the failure message, so a report names the wrong first screen.
        assertTrue(shown.getClass().getName(), shown instanceof NavigationActivity);
        NavigationActivity navigation = (NavigationActivity) shown;
        assertEquals(View.VISIBLE, navigation.tabBar.getVisibility());
        assertEquals(View.VISIBLE, navigation.navigationView.getVisibility());
        assertTrue(String.valueOf(NavigationActivity.getCurrentFragment()), NavigationActivity.getCurrentFragment() instanceof MainScreenFragment);
        // The subscription subtypes are preloaded, the warranty certificate left out.
        AppStart.await(() -> !SubscriptionSubtypes.getInstance().getSubtypes().isEmpty());
        assertEquals("digital_goods_mont", SubscriptionSubtypes.getInstance().getSubtypes().get(0).id);
    }
}
