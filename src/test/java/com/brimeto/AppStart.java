package com.brimeto;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.activities.StartActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app the way a phone in Moscow does (its id and its location are the device's part) and waits for background answers. */
public final class AppStart {

    /** The tasks of RxJava's io and new-thread schedulers, where the app's server calls and their answers' handling run. */
    private static final Set<Disposable> background = ConcurrentHashMap.newKeySet();

    private AppStart() {
    }

    public static NavigationActivity navigation() throws Exception {
        return (NavigationActivity) start();
    }

    static Activity start() throws Exception {
        return start(null);
    }

    /** Starts the launcher activity with the given intent (a link the device hands to the app). */
    static Activity start(android.content.Intent intent) throws Exception {
        RxJavaPlugins.setIoSchedulerHandler(AppStart::tracked);
        RxJavaPlugins.setNewThreadSchedulerHandler(AppStart::tracked);
        await(AppStart::settled);
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        moveDevice(55.76, 37.62);
        return AppLauncher.settle(Robolectric.buildActivity(StartActivity.class, intent).setup().get());
    }

    /** The device's network location becomes this place. */
    static void moveDevice(double latitude, double longitude) {
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setAccuracy(50f);
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
    }

    /** The scheduler, keeping each task it is given until that task has run or is dropped. */
    private static Scheduler tracked(Scheduler scheduler) {
        return new Scheduler() {
            @Override
            public Worker createWorker() {
                Worker worker = scheduler.createWorker();
                return new Worker() {
                    @Override
                    public Disposable schedule(Runnable run, long delay, TimeUnit unit) {
                        Disposable task = worker.schedule(run, delay, unit);
                        background.add(task);
                        return task;
                    }

                    @Override
                    public void dispose() {
                        worker.dispose();
                    }

                    @Override
                    public boolean isDisposed() {
                        return worker.isDisposed();
                    }
                };
            }
        };
    }

    /** Every background task the app started has run, and the main looper has run what they handed it: the answers are on the screen. */
    static boolean settled() {
        ShadowLooper.idleMainLooper();
        background.removeIf(Disposable::isDisposed);
        return background.isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
    }

    static <T> T await(Callable<T> value) throws Exception {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            T v = value.call();
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            Thread.sleep(100);
        }
        fail("no answer in time");
        return null;
    }
}
