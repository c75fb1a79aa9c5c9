/*
 * Shared base for the app's activities: on each creation it locks phones to sensor-driven portrait
 * and lets tablets follow the sensor freely, then starts Crashlytics through Fabric on the
 * application context.
 */
package com.brimeto.ui.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.crashlytics.android.Crashlytics;
import com.brimeto.core.AnalyticsHelper;
import com.brimeto.core.CoreUtils;

import io.fabric.sdk.android.Fabric;

public abstract class BaseActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!CoreUtils.isTablet()) {
            setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        Fabric.with(getApplicationContext(), new Crashlytics());
    }

    /**
     * Thin pass-through so subclasses report a screen view by name without touching
     * AnalyticsHelper directly.
     */
    protected void trackScreen2(String screenName) {
        AnalyticsHelper.trackScreen(screenName);
    }

}
