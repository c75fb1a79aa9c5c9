package com.brimeto;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.activities.StartActivity;
import com.brimeto.ui.fragments.mainScreen.MainScreenFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app starts near a sale-location group and reaches the main screen with its tab bar and top bar. */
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
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location moscow = new Location(LocationManager.NETWORK_PROVIDER);
        moscow.setLatitude(55.76);
        moscow.setLongitude(37.62);
        moscow.setAccuracy(50f);
        moscow.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, moscow);

        Activity shown = AppLauncher.settle(Robolectric.buildActivity(StartActivity.class).setup().get());

        assertTrue(shown.getClass().getName(), shown instanceof NavigationActivity);
        NavigationActivity navigation = (NavigationActivity) shown;
        assertEquals(View.VISIBLE, navigation.tabBar.getVisibility());
        assertEquals(View.VISIBLE, navigation.navigationView.getVisibility());
        assertTrue(String.valueOf(NavigationActivity.getCurrentFragment()), NavigationActivity.getCurrentFragment() instanceof MainScreenFragment);
    }
}
