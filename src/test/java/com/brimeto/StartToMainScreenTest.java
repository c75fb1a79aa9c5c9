package com.brimeto;

import android.app.Activity;
import android.view.View;

import com.brimeto.core.SubscriptionSubtypes;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.fragments.mainScreen.MainScreenFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app starts near a sale-location group and reaches the main screen with its tab bar and top bar, the subscription subtypes preloaded. */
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

    private void startsToMainScreen() throws Exception {
        Activity shown = AppStart.start();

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
