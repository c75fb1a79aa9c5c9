/*
 * Sets up process-wide state when the application starts: an RxJava error handler, the shared
 * Context in AppContextHolder, Images and SVG folders under external app storage, a basket session
 * id when none is stored, AppsFlyer tracking and a cached thread pool. Afterwards it hands out
 * lazily built Analytics trackers through getTracker and runs background work through execute.
 */
package com.brimeto;

import android.support.multidex.MultiDexApplication;
import android.support.v4.util.ArrayMap;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.brimeto.core.AppsFlyerTracker;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.UserSettingsManager;

import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AppDelegate extends MultiDexApplication {

    private static final String LOG_TAG = AppDelegate.class.getSimpleName();
    private static ExecutorService executor;

    private ArrayMap<TrackerName, Tracker> trackers = new ArrayMap<>();

    @Override
    public void onCreate() {
        super.onCreate();

        // Настройка RX
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {

            @Override
            public void accept(Throwable throwable) throws Exception {
                handleError(throwable);
            }

            public void handleError(Throwable e) throws Exception {
                CoreUtils.logDebug("RX Exception", e.getMessage());
            }
        });

        // Must come before createMediaDirectories, which reads the Context from AppContextHolder
        // and would throw NullPointerException if it were still unset.
        AppContextHolder.context = getApplicationContext();
        createMediaDirectories();

        // A missing session id is replaced by a random UUID string of 36 characters, while an
        // existing id is kept across launches; note that putString takes the value first and the
        // key second.
        if (UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.BASKET_SESSION_ID) == null) {
            //если сессия потеряна, то пересоздаем сессию
            CoreUtils.logDebug(LOG_TAG, "AppDelegate!!! basketSessionId null сессия потеряна!!!");
            String basketSessionId = UUID.randomUUID().toString();
            CoreUtils.logDebug(LOG_TAG, "AppDelegate!!! sessionId " + basketSessionId);
            UserSettingsManager.getInstance().putString(basketSessionId, UserSettingsManager.SettingsKeys.BASKET_SESSION_ID);
        }

        AppsFlyerTracker.init2(this);

        // The pool is created last, so execute must not run before onCreate finishes; until then
        // executor is null and submit throws NullPointerException.
        executor = Executors.newCachedThreadPool();
    }

    public enum TrackerName {MEDIAMARKT_TRACKER, MOTIV_TRACKER, GOOGLE_TAG_TRACKER}

    /**
     * Synchronized, so concurrent callers build at most one Tracker per name. The first call
     * creates it with verbose logging and advertising id collection and caches it; later calls
     * return the cached one. MOTIV_TRACKER takes the default branch.
     */
    synchronized public Tracker getTracker(TrackerName id) {
        if (!trackers.containsKey(id)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);

            Tracker tracker;
            switch (id) {
                case MEDIAMARKT_TRACKER:
                    tracker = analytics.newTracker(R.xml.mediamarkt_tracker);
                    break;
                case GOOGLE_TAG_TRACKER:
                    tracker = analytics.newTracker(R.xml.google_tag_tracker);
                    break;
                default:
                    tracker = analytics.newTracker(R.xml.motiv_tracker);
                    break;
            }

            tracker.enableAdvertisingIdCollection(true);

            trackers.put(id, tracker);

        }

        return trackers.get(id);
    }

    /**
     * The paths are the external files directory path with /Images and /SVG appended.
     */
    private static void createMediaDirectories() {
        String externalDir = AppContextHolder.context.getExternalFilesDir(null) + "";

        String imageDir = externalDir + "/Images";
        File imageDirFile = new File(imageDir);
        ensureDirectory(imageDirFile);

        String svgDir = externalDir + "/SVG";
        File svgDirFile = new File(svgDir);
        ensureDirectory(svgDirFile);
    }

    /**
     * A failed mkdirs is only logged, and startup continues without the folder.
     */
    private static void ensureDirectory(File file) {
        if (!file.exists())
            if (!file.mkdirs()) {
                CoreUtils.logDebug(LOG_TAG, "error - error creating folder " + file.getPath());
            }
    }

    /**
     * Submits to the pool created in onCreate; the returned Future lets the caller wait for or
     * cancel the task.
     */
    public static Future execute(Runnable command) {
        return executor.submit(command);
    }
}
