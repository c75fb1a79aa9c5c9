/*
 * Collects the static helpers the app's screens share: unit and screen metrics, view offsets,
 * messages, logging, device and location queries, date and text formatting, cache files and bitmap
 * work. Nearly every method reaches resources and system services through
 * AppContextHolder.context, so that context has to be set before the first call. When the class
 * loads, it registers a lifecycle callback that keeps a weak handle on the resumed activity.
 * getThemedContext, hideKeyboard and showSnackbar read that handle and fall back when it is empty.
 * The two text-file readers share readText, which unpacks gzip data, and most bitmap helpers draw
 * into a new bitmap and leave their input as it was.
 */
package com.brimeto.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.brimeto.AppContextHolder;
import com.brimeto.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

/** Shared helpers of the app: screen metrics, logging, messages, dates, location, bitmaps and files. */
public class CoreUtils {

    /**
     * A fixed Russian locale for all formatting, parsing and geocoding here, so the output does
     * not follow the device language; with it, formatFloat writes a decimal comma.
     */
    public static final Locale LOCALE = new Locale("ru", "RU");
    /**
     * 50 MiB, that is 52,428,800 bytes; trimImageCache deletes files until the cache total is at
     * or below this.
     */
    private static final long IMAGE_CACHE_LIMIT = 50L * 1024 * 1024;
    /**
     * Bound to the main looper, so showSnackbar can be called from any thread and still touch
     * views on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Weak, so holding the resumed activity never keeps a finished one in memory; it starts empty
     * and stays empty unless the lifecycle callback below is registered.
     */
    private static WeakReference<Activity> currentActivity = new WeakReference<>(null);

    static {
        // Runs once, when the class first loads. If the context holder is still null at that
        // moment, no callback is registered and the activity handle never fills, so the fallbacks
        // in getThemedContext, hideKeyboard and showSnackbar are taken for the whole process.
        if (AppContextHolder.context != null) {
            ((Application) AppContextHolder.context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
                public void onActivityStarted(Activity activity) {}
                // The last activity to resume becomes current, so after a new screen opens or an
                // old one returns, the handle points at the one on top.
                public void onActivityResumed(Activity activity) { currentActivity = new WeakReference<>(activity); }
                public void onActivityPaused(Activity activity) {}
                public void onActivityStopped(Activity activity) {}
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
                public void onActivityDestroyed(Activity activity) {
                    // Cleared only when the destroyed activity is the current one; an older
                    // activity finishing in the background leaves the handle to the screen on top
                    // untouched.
                    if (currentActivity.get() == activity) currentActivity = new WeakReference<>(null);
                }
            });
        }
    }

    /**
     * Protected rather than private, so the class can still be subclassed while callers use its
     * static methods.
     */
    protected CoreUtils() {
    }

    /**
     * Resolves resources through the holder's context on each call, and throws
     * NullPointerException if that context is not set yet.
     */
    private static Resources res() {
        return AppContextHolder.context.getResources();
    }

    // ---- screen ----

    public static boolean isTablet() {
        // The smallest width ignores orientation, so a device gives the same answer in portrait
        // and in landscape.
        return res().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int dpToPx(double dp) {
        // Rounds to the nearest pixel: with density 2.75, 10 dp gives 27.5 and becomes 28.
        return (int) Math.round(dp * res().getDisplayMetrics().density);
    }

    public static int pxToDp(int px) {
        // The reverse of dpToPx: 28 px at density 2.75 is about 10.18 and rounds to 10, so a round
        // trip can be off by a fraction of a dp.
        return Math.round(px / res().getDisplayMetrics().density);
    }

    public static int getScreenWidth() {
        return res().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return res().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight() {
        // Looks up the platform's own status_bar_height dimension by name; getIdentifier returns 0
        // when it is absent, and then the height is reported as 0.
        int id = res().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res().getDimensionPixelSize(id) : 0;
    }

    public static int getNavigationViewLargeSize() {
        // Both sizes come from the app's own dimension resources, already converted to pixels for
        // the current density.
        return res().getDimensionPixelSize(R.dimen.navigation_view_large_size_phone);
    }

    public static int getTabBarHeight() {
        return res().getDimensionPixelSize(R.dimen.tab_bar_height);
    }

    public static int getTopOffset(View view, View ancestor) {
        int offset = 0;
        // Adds each view's top edge within its parent while climbing, and stops before the
        // ancestor so its own position is not counted. If the ancestor is not actually above the
        // view, the walk runs up to the root. Only layout positions are summed, so the scrolling
        // and translation of the views in between are not included.
        for (View v = view; v != null && v != ancestor; ) {
            offset += v.getTop();
            ViewParent parent = v.getParent();
            v = parent instanceof View ? (View) parent : null;
        }
        return offset;
    }

    public static int getLeftOffset(View view, View ancestor) {
        int offset = 0;
        // Same walk as getTopOffset, but summing left edges.
        for (View v = view; v != null && v != ancestor; ) {
            offset += v.getLeft();
            ViewParent parent = v.getParent();
            v = parent instanceof View ? (View) parent : null;
        }
        return offset;
    }

    public static int generateViewId() {
        return View.generateViewId();
    }

    public static int nextCounter() {
        // Shares one sequence with generateViewId, so each call advances the counter that both
        // use.
        return View.generateViewId();
    }

    public static boolean isMainThread() {
        // Compares loopers, so the result is true only on the thread whose looper is the main one,
        // and never on a worker thread without a looper.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void disableOverScroll(View view) {
        view.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    /**
     * Turns off the overscroll glow and both fading edges; setupListView and setupStickyListView
     * only delegate here.
     */
    public static void configureScrollableView(View view) {
        disableOverScroll(view);
        view.setVerticalFadingEdgeEnabled(false);
        view.setHorizontalFadingEdgeEnabled(false);
    }

    public static void setupListView(View listView) {
        configureScrollableView(listView);
    }

    public static void setupStickyListView(View listView) {
        configureScrollableView(listView);
    }

    public static Context getThemedContext() {
        Activity activity = currentActivity.get();
        // Prefers the resumed activity, which carries its own theme; without one, the application
        // context is wrapped in AppTheme so inflated views still get themed attributes.
        return activity != null ? activity : new ContextThemeWrapper(AppContextHolder.context, R.style.AppTheme);
    }

    public static Drawable getTintedDrawable(int drawableId, int colorId) {
        // mutate gives this drawable its own state, so the tint does not spread to other places
        // that load the same resource.
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(AppContextHolder.context, drawableId).mutate());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(AppContextHolder.context, colorId));
        return drawable;
    }

    // ---- keyboard and messages ----

    public static void hideKeyboard() {
        Activity activity = currentActivity.get();
        if (activity != null) {
            View focus = activity.getCurrentFocus();
            // hideSoftInputFromWindow needs a window token, and the decor view supplies one when
            // nothing has focus; without a current activity the call does nothing.
            View view = focus != null ? focus : activity.getWindow().getDecorView();
            InputMethodManager imm = (InputMethodManager) AppContextHolder.context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(View view) {
        // Focus is requested first because the keyboard is shown for the view that has input
        // focus.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) AppContextHolder.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /** Shows the text at the bottom of the current screen; without a screen on top, as a toast. */
    public static void showSnackbar(final String text) {
        // Logged at once on the calling thread, so the text is recorded even if no screen can
        // display it.
        logDebug("Snackbar", text);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The activity is read when the post runs, not when the text was sent, so the
                // message lands on whatever screen is current at that time.
                Activity activity = currentActivity.get();
                // A finishing activity is passed over and the text goes to a toast instead, which
                // the application context can show without any screen.
                if (activity != null && !activity.isFinishing()) {
                    // String.valueOf shows a null text as "null" instead of failing; the snackbar
                    // is anchored to the activity's content root.
                    Snackbar.make(activity.findViewById(android.R.id.content), String.valueOf(text), Snackbar.LENGTH_LONG).show();
                } else {
                    Toast.makeText(AppContextHolder.context, String.valueOf(text), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public static void showMessage(String text) {
        showSnackbar(text);
    }

    /**
     * Shown exactly like showMessage; of the three wrappers, only reportError also writes the text
     * to the error log.
     */
    public static void showErrorMessage(String text) {
        showSnackbar(text);
    }

    public static void reportError(String text) {
        // Written at error level under the CoreUtils tag before the on-screen message, which
        // showSnackbar also logs at debug level.
        Log.e("CoreUtils", String.valueOf(text));
        showSnackbar(text);
    }

    // ---- logging ----

    public static void logDebug(String tag, String message) {
        // String.valueOf turns a null tag or message into the text "null", so the log call always
        // receives a string.
        Log.d(String.valueOf(tag), String.valueOf(message));
    }

    public static void log(String tag, String message) {
        Log.i(String.valueOf(tag), String.valueOf(message));
    }

    public static void logError(String message) {
        Log.e("CoreUtils", String.valueOf(message));
    }

    public static void logMessage(String message) {
        Log.i("CoreUtils", String.valueOf(message));
    }

    // ---- device ----

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) AppContextHolder.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected; this says nothing
        // about whether a given server can be reached.
        return info != null && info.isConnected();
    }

    public static boolean hasCamera() {
        // FEATURE_CAMERA_ANY counts front, back and external cameras alike.
        return AppContextHolder.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public static boolean areNotificationsEnabled(Context context) {
        // Asks whether notifications are enabled for the app as a whole; individual notification
        // channels are not looked at.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static String getVersionName() {
        return packageInfo().versionName;
    }

    public static int getVersionCode() {
        return packageInfo().versionCode;
    }

    private static PackageInfo packageInfo() {
        try {
            // Looks up the app's own package, which is installed while it runs, so the checked
            // NameNotFoundException is turned into an unchecked IllegalStateException instead of
            // being declared.
            return AppContextHolder.context.getPackageManager().getPackageInfo(AppContextHolder.context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first IPv4 address of this device that is not a loopback one, or null. */
    public static String getLocalIpAddress() {
        try {
            // Interfaces and their addresses are visited in the order the system lists them, and
            // the first IPv4 address that is not loopback wins; IPv6 addresses are skipped.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while listing ends here and leads to null, including a null interface
            // list that makes Collections.list throw.
            logDebug("CoreUtils", e.getMessage());
        }
        return null;
    }

    // ---- location ----

    /** The newest last known fix of all location providers, or null. */
    public static Location getLastKnownLocation() {
        LocationManager manager = (LocationManager) AppContextHolder.context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // Only enabled providers are asked; among their cached fixes the one with the latest time
        // wins, so a stale fix from one provider loses to a newer one from another.
        for (String provider : manager.getProviders(true)) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException e) {
                logDebug("CoreUtils", e.getMessage());
            }
        }
        return best;
    }

    public static Location getLastLocation() {
        return getLastKnownLocation();
    }

    /** Great-circle distance in kilometres. */
    public static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        // Haversine formula: a is the squared half-chord between the points, and 6371 km is the
        // mean Earth radius. For example, one degree of latitude along a meridian comes out at
        // about 111.2 km.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Identical points give a = 0 and therefore a distance of 0.
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public static double distanceBetween(double lat1, double lon1, double lat2, double lon2) {
        // The same computation under another name, also in kilometres.
        return distanceKm(lat1, lon1, lat2, lon2);
    }

    /** The street address of the last known location, or "" when it can't be told. */
    public static String getCurrentAddress() {
        Location location = getLastKnownLocation();
        if (location != null) {
            try {
                // Asks the Geocoder, with the fixed Russian locale, for at most one result; the
                // lookup can go over the network and blocks the calling thread until it answers.
                List<Address> addresses = new Geocoder(AppContextHolder.context, LOCALE).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty() && addresses.get(0).getMaxAddressLineIndex() >= 0) {
                    return addresses.get(0).getAddressLine(0);
                }
            } catch (Exception e) {
                logDebug("CoreUtils", e.getMessage());
            }
        }
        // Reached when there is no fix, no result or no address line, or when the lookup threw.
        return "";
    }

    public static Location getLocationFromAddress(String addressText) {
        try {
            // The first match for the text becomes a bare Location that carries only latitude and
            // longitude, under the provider name "geocoder"; its time, accuracy and other fields
            // stay unset.
            List<Address> addresses = new Geocoder(AppContextHolder.context, LOCALE).getFromLocationName(addressText, 1);
            if (addresses != null && !addresses.isEmpty()) {
                Location location = new Location("geocoder");
                location.setLatitude(addresses.get(0).getLatitude());
                location.setLongitude(addresses.get(0).getLongitude());
                return location;
            }
        } catch (Exception e) {
            logDebug("CoreUtils", e.getMessage());
        }
        return null;
    }

    // ---- dates and text ----

    public static String formatDate(Date date, String pattern) {
        // A new SimpleDateFormat is built on each call because that class keeps mutable state and
        // must not be shared between threads; the time zone is the device default.
        return new SimpleDateFormat(pattern, LOCALE).format(date);
    }

    /** Null when the text is null or does not match the pattern. */
    public static Date parseDate(String text, String pattern) {
        if (text == null) {
            return null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern, LOCALE);
            // Strict parsing rejects out-of-range fields: with the pattern dd.MM.yyyy, a day 31 in
            // February gives null instead of rolling over into March.
            format.setLenient(false);
            return format.parse(text);
        } catch (Exception e) {
            return null;
        }
    }

    public static Date startOfDay(Date date) {
        // A null-safe wrapper; withTimeOfDay itself needs a non-null date.
        return date == null ? null : withTimeOfDay(date, 0, 0, 0, 0);
    }

    public static Date withTimeOfDay(Date date, int hour, int minute, int second, int millisecond) {
        // Calendar.getInstance uses the device's default time zone, so hour 0 is local midnight,
        // not UTC midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, millisecond);
        return calendar.getTime();
    }

    /** Whole seconds between the two dates, whichever comes first. */
    public static long secondsBetween(Date first, Date second) {
        // Integer division drops the remainder, so dates 1999 ms apart give 1. Thanks to the
        // absolute value the order of the arguments does not matter; null arguments throw.
        return Math.abs(first.getTime() - second.getTime()) / 1000;
    }

    /** "день", "дня" or "дней" to follow the number. */
    public static String getDayWordForm(int days) {
        // The Russian noun form depends on the last two digits: 1, 21 and 101 give "день"; 2 to 4
        // and 22 give "дня"; 5, 11 to 14, 20 and 112 give "дней". Math.abs lets a small negative
        // count pick the same word as its positive.
        int lastTwo = Math.abs(days) % 100;
        int last = lastTwo % 10;
        if (lastTwo >= 11 && lastTwo <= 14 || last == 0 || last >= 5) {
            return "дней";
        }
        return last == 1 ? "день" : "дня";
    }

    public static String formatFloat(float value) {
        // One decimal place, rounded, with the Russian decimal comma, so 3.14f gives "3,1".
        return String.format(LOCALE, "%.1f", value);
    }

    public static String joinStrings(List<String> strings) {
        StringBuilder result = new StringBuilder();
        if (strings != null) {
            for (String s : strings) {
                // The separator is added only once something has been written, so an empty first
                // string swallows the comma: ["", "a"] gives "a". A null list gives "", and a null
                // element is written as "null".
                if (result.length() > 0) result.append(", ");
                result.append(s);
            }
        }
        return result.toString();
    }

    /** The entries that are whole numbers, in order; the rest are skipped. */
    public static ArrayList<Integer> parseIntList(List<String> strings) {
        ArrayList<Integer> result = new ArrayList<>();
        if (strings != null) {
            for (String s : strings) {
                try {
                    // Whitespace is trimmed first, so " 42 " gives 42. Entries such as "4.5", ""
                    // and null fail, are logged and skipped, so the result can be shorter than the
                    // input.
                    result.add(Integer.parseInt(s.trim()));
                } catch (Exception e) {
                    logDebug("CoreUtils", "not a number: " + s);
                }
            }
        }
        return result;
    }

    public static Spanned htmlToSpanned(String html) {
        return Html.fromHtml(html);
    }

    public static String htmlToText(String html) {
        // trim removes the line breaks that block tags such as <p> leave at the ends of the
        // converted text.
        return Html.fromHtml(html).toString().trim();
    }

    public static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // BigInteger with signum 1 reads the 16 digest bytes as a non-negative number, and
            // %032x pads with leading zeros to the full 32 hex digits. Without the padding, a
            // digest that starts with a zero byte would come out short.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            // Every exception above ends here as an unchecked IllegalStateException, including the
            // NullPointerException a null text raises.
            throw new IllegalStateException(e);
        }
    }

    // ---- files ----

    /** The text of the file; a gzip file (such as .svgz) is unpacked first. */
    public static String readTextFile(String path) {
        try {
            // Any failure, such as a missing file or bad gzip data, is logged and gives null; once
            // the file is open, readText closes it in every case.
            return readText(new FileInputStream(path));
        } catch (Exception e) {
            logDebug("CoreUtils", e.getMessage());
            return null;
        }
    }

    /** The bundled copy (assets/catalog, under its cache file name) of a catalog icon. */
    public static String readCatalogIconAsset(String url) {
        try {
            // The asset is looked up by the file-name part of the cache path that
            // AppPaths.getSvgzPath gives for the URL, so assets in catalog must carry those cache
            // names; a missing asset gives null.
            return readText(AppContextHolder.context.getAssets().open("catalog/" + new File(AppPaths.getSvgzPath(url)).getName()));
        } catch (Exception e) {
            logDebug("CoreUtils", e.getMessage());
            return null;
        }
    }

    /** Copies the bundled catalog icons into the SVG cache where it does not have them yet. */
    public static void copyCatalogIcons(Context context) throws Exception {
        // list gives the names directly under catalog, and a null list means there is nothing to
        // copy; mkdirs leaves an existing cache directory as it is.
        String[] names = context.getAssets().list("catalog");
        if (names == null) return;
        new File(AppPaths.svgDirPath).mkdirs();
        for (String name : names) {
            // The asset name is appended to AppPaths.svgDirPath as it stands. A file already there
            // is kept, so this method never overwrites an icon that is already cached.
            File target = new File(AppPaths.svgDirPath + name);
            if (!target.exists()) {
                InputStream in = context.getAssets().open("catalog/" + name);
                OutputStream out = null;
                // done becomes true only after the output has been fully written and closed. If
                // copying throws, the half-written file is closed and deleted so the next run
                // copies it again, and the exception still reaches the caller.
                boolean done = false;
                try {
                    out = new FileOutputStream(target);
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                    out.close();
                    done = true;
                } finally {
                    if (!done) {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (Exception ignored) {
                            }
                        }
                        target.delete();
                    }
                    // The asset stream is closed whether or not the copy succeeded.
                    in.close();
                }
            }
        }
    }

    /** Deletes the oldest cached images until the cache is within its limit. */
    public static void trimImageCache() {
        List<File> files = new ArrayList<>();
        // Files in all subfolders count toward the total; only files are deleted, never folders.
        collectFiles(new File(AppPaths.cacheDirPath), files);
        long total = 0;
        for (File f : files) total += f.length();
        // Sorted by modification time, oldest first, so the least recently written files are
        // removed first.
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // Deletion stops as soon as the running total is at or below the limit. For example, 60
        // MiB of files whose two oldest are 6 MiB and 5 MiB loses those two, leaving 49 MiB.
        for (int i = 0; i < files.size() && total > IMAGE_CACHE_LIMIT; i++) {
            total -= files.get(i).length();
            files.get(i).delete();
        }
    }

    private static void collectFiles(File dir, List<File> out) {
        File[] children = dir.listFiles();
        // listFiles returns null for anything that is not a readable directory, which ends that
        // branch quietly.
        if (children == null) return;
        for (File f : children) {
            if (f.isDirectory()) collectFiles(f, out);
            else out.add(f);
        }
    }

    private static String readText(InputStream stream) throws Exception {
        InputStream in = new BufferedInputStream(stream);
        try {
            // mark and reset let the first two bytes be peeked and then read again, so
            // GZIPInputStream still sees the full header; 0x1f 0x8b is the gzip signature. An
            // empty stream reads -1 twice, is treated as plain text and gives "".
            in.mark(2);
            int b1 = in.read(), b2 = in.read();
            in.reset();
            if (b1 == 0x1f && b2 == 0x8b) {
                in = new GZIPInputStream(in);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            // The bytes are decoded as UTF-8 only after all of them are read, so a multi-byte
            // character split across two reads stays intact.
            return out.toString("UTF-8");
        } finally {
            // Closing the outer stream, gzip or buffered, also closes the stream that was passed
            // in.
            in.close();
        }
    }

    public static String getFilePathFromUri(Uri uri) {
        // Asks the content resolver for the item's DATA column. When the cursor is null or has no
        // row, the URI's own path is returned instead.
        Cursor cursor = AppContextHolder.context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        try {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : uri.getPath();
        } finally {
            // The cursor is closed in every case, including when getString throws.
            if (cursor != null) cursor.close();
        }
    }

    // ---- bitmaps ----

    /** Places a picture of the given size, scaled to fit and centred, in a box of width x height. */
    public static RectF fitRect(float width, float height, float pictureWidth, float pictureHeight, RectF out) {
        // The smaller ratio makes the whole picture fit. For example, a 100x50 box and a 200x200
        // picture give scale 0.25, a 50x50 picture and out set to 25, 0, 75, 50; the passed
        // rectangle is filled and returned, so callers can reuse one instance.
        float scale = Math.min(width / pictureWidth, height / pictureHeight);
        float w = pictureWidth * scale, h = pictureHeight * scale;
        out.set((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);
        return out;
    }

    public static Bitmap centerCrop(Bitmap bitmap, int width, int height) {
        // extractThumbnail scales the bitmap to cover width x height and crops the centre, so the
        // result has exactly that size.
        return ThumbnailUtils.extractThumbnail(bitmap, width, height);
    }

    public static Bitmap roundCorners(Bitmap bitmap, int radius) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The rounded rectangle matches the source size, so in the new ARGB_8888 bitmap only the
        // corners outside it stay transparent.
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(result).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        return result;
    }

    /** Turns the bitmap upright according to its EXIF orientation. */
    public static Bitmap rotateBitmap(Bitmap bitmap, int exifOrientation) {
        int degrees;
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
            case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
            case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
            // Normal, undefined and mirrored orientations return the same bitmap object unchanged;
            // only pure turns are applied.
            default: return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The rotated copy is a new bitmap, drawn with filtering for smoother edges; for 90 and
        // 270 degrees, width and height swap.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** A drawable bitmap of the view as it is shown now, or null before it has a size. */
    public static Bitmap captureView(View view) {
        // A view that has not been laid out yet has zero size and cannot back a bitmap, so null is
        // returned.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static Bitmap renderViewToBitmap(View view, int width, int height) {
        // Measuring with EXACTLY and laying out at the origin forces the view to the given size
        // even when it is not attached to a window; this overwrites the view's current size and
        // position.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The first bitmap with the second drawn over it from the top left corner. */
    public static Bitmap mergeBitmaps(Bitmap base, Bitmap overlay) {
        // copy makes a mutable ARGB_8888 copy, so the base bitmap is left untouched; the overlay
        // is not scaled, and any part of it beyond the base is cut off.
        Bitmap result = base.copy(Bitmap.Config.ARGB_8888, true);
        new Canvas(result).drawBitmap(overlay, 0, 0, null);
        return result;
    }

    /** A mutable bitmap of the given size filled with the placeholder grey. */
    public static Bitmap getScaledPlaceholder(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // eraseColor fills every pixel with opaque light grey; a bitmap created this way is
        // mutable, so callers can draw on it.
        bitmap.eraseColor(Color.rgb(238, 238, 238));
        return bitmap;
    }

    /** Box blur of the given radius in pixels, horizontal then vertical. */
    public static Bitmap blurBitmap(Bitmap bitmap, int radius) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // The first pass runs along rows (step 1, rows w apart) and the second along columns (step
        // w, columns 1 apart), so one routine covers both directions. A radius of 0 leaves each
        // pixel as it was.
        pixels = boxBlur(boxBlur(pixels, w, h, radius, 1, w), w, h, radius, w, 1);
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /**
     * Averages each pixel with up to radius neighbours on each side along its line. Near the ends
     * the window is cut short and count shrinks, so with radius 2 the first pixel averages pixels
     * 0 to 2 only. The work per pass grows with w x h x (2 x radius + 1).
     */
    private static int[] boxBlur(int[] src, int w, int h, int radius, int step, int lineStep) {
        int[] dst = new int[src.length];
        // For rows, a line has w pixels and there are h lines; for columns, it is the reverse.
        int length = step == 1 ? w : h, lines = step == 1 ? h : w;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int p = src[base + k * step];
                    // Each channel is summed separately, and >>> keeps alpha non-negative where >>
                    // would drag the sign bit into it.
                    a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
                    count++;
                }
                // Integer division rounds each channel's average down before the channels are
                // packed back into one ARGB int.
                dst[base + i * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
            }
        }
        return dst;
    }
}
