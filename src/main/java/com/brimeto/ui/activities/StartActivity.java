/*
 * Launch screen that decides which sale location group the user starts in. When the stored Mvideo
 * mode flag is set it opens NavigationActivity at once; otherwise it shows the logo and waits for
 * the Mvideo mode notification. A false answer, an error or a bad message starts location updates,
 * Tag Manager loading and a background task whose completion asks the repository whether the user
 * is already bound. A bound user goes to navigation; otherwise groups are fetched, and a recent
 * accurate enough last known location, or a later accurate update, picks the nearest group. If no
 * usable location arrives, a timer sends the user to SaleLocationGroupChooseActivity.
 */
package com.brimeto.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.caverock.androidsvg.SVGImageView;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;
import com.brimeto.AppContextHolder;
import com.brimeto.AppDelegate;
import com.brimeto.Keystore;
import com.brimeto.R;
import com.brimeto.core.AsyncTaskExecutor;
import com.brimeto.core.ContainerHolderStore;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.NotificationCenter;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.data.salelocation.SaleLocationGroup;
import com.brimeto.core.data.support.SaleLocationGroupInfo;
import com.brimeto.core.dataModels.SaleLocationManager;
import com.brimeto.core.downloading.DownloadManager;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.notificationObjects.MvideoModeNotificationData;
import com.brimeto.newCore.jsonMirrors.salelocation.PickupLocationAllShortJM;
import com.brimeto.ui.customViews.CustomProgressBar;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class StartActivity extends BaseActivity implements LocationListener, SaleLocationManager.SaleLocationListener {
    private LocationManager locationManager;
    private TextView loadingText;
    private CustomProgressBar loadingBar;

    private Timer timer;
    /**
     * Stored only when groups arrived without a usable location; onLocationChanged and
     * onProviderDisabled read it later.
     */
    private ArrayList<SaleLocationGroup> locations;
    /**
     * Chosen from the last known location in locationGroupsFetched and committed in
     * saleLocationGroupInfoFetched once its info arrives.
     */
    SaleLocationGroup selectedGroup;

    private Criteria criteria;

    /**
     * Replaced by a fresh instance in InitializationTask.onPostExecute; that instance is the one
     * registered with this activity as listener.
     */
    private SaleLocationManager repository;
    private TimerHandler timerHandler;
    private MvideoModeHandler mvideoHandler;

    private static final String TAG = StartActivity.class.getSimpleName();

    /**
     * Services are taken from AppContextHolder.context instead of the activity, whose own context
     * is not attached while the constructor runs.
     */
    public StartActivity() {
        locationManager = (LocationManager) AppContextHolder.context.getSystemService(Context.LOCATION_SERVICE);
        timerHandler = new TimerHandler();
        repository = new SaleLocationManager();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_activity);

        boolean isMvideo = UserSettingsManager.getInstance().getBoolean(UserSettingsManager.SettingsKeys.MVIDEO_MODE);

        // only if not mvideo (user not works in mvideo now) we should search by location
        if (isMvideo) {
            // With the flag already stored, the logo, location search and group selection are all
            // skipped.
            openNavigation();
        } else {
            showLogo();
            // Only the logo is shown here; location work starts from MvideoModeHandler once the
            // mode answer arrives.
            registerMvideoNotification();
        }
    }

    private void showLogo() {
        SVGImageView logo = new SVGImageView(AppContextHolder.context);
        logo.setImageAsset("images/navigationView/center_logo.svgz");
        logo.setId(CoreUtils.nextCounter());
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The logo is 92 dp tall on tablets and 32 dp on phones, centred vertically and then
        // lifted by the negative 25 dp top margin.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, CoreUtils.dpToPx(CoreUtils.isTablet() ? 92.0 : 32.0));
        lp.topMargin = -CoreUtils.dpToPx(25.0);
        lp.gravity = Gravity.CENTER_VERTICAL;
        logo.setLayoutParams(lp);

        ((FrameLayout) findViewById(R.id.main_container)).addView(logo);

        initLoadingViews();
    }

    private void initLoadingViews() {
        loadingText = (TextView) findViewById(R.id.loading_text);
        loadingText.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        loadingText.setVisibility(View.GONE);

        loadingBar = (CustomProgressBar) findViewById(R.id.loading_bar);
        loadingBar.setStyleOfIndicator(CustomProgressBar.StyleOfIndicator.BIG);
        loadingBar.setVisibility(View.GONE);
    }

    /**
     * Subscribes to the Mvideo mode notification and starts the request for it.
     */
    public void registerMvideoNotification() {
        // Reuses an existing handler, so calling this again registers the same observer object.
        if (mvideoHandler == null) {
            mvideoHandler = new MvideoModeHandler();
        }

        // The observer is registered before the request is enqueued, so even a fast reply reaches
        // the handler.
        NotificationCenter.getInstance().addObserver(mvideoHandler, 136);
        DownloadManager.getInstance().enqueueLocationsRequest();
    }

    private void requestLocation() {
        // Copies catalog icons and trims the image cache off the main thread; its onPostExecute is
        // what starts the user binding check.
        new InitializationTask().executeOnExecutor(AsyncTaskExecutor.getExecutor(), new Void[0]);

        if (locationManager == null) {
            locationManager = (LocationManager) AppContextHolder.context.getSystemService(Context.LOCATION_SERVICE);
        }
        // Clears any earlier registration of this listener, so calling requestLocation a second
        // time does not add another subscription.
        locationManager.removeUpdates(this);

        criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_LOW);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setSpeedRequired(false);
        criteria.setCostAllowed(true);

        // Passing true limits the choice to enabled providers; with none enabled the provider is
        // null, no updates are requested, and the cached location or the timer decides.
        String provider = locationManager.getBestProvider(criteria, true);
        if (provider != null) {
            try {
                // Asks for an update every 1000 ms with no minimum distance; any exception from
                // the request is swallowed.
                locationManager.requestLocationUpdates(provider, 1000, 0, this);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (mvideoHandler != null) {
            NotificationCenter.getInstance().removeHandler(mvideoHandler);
            mvideoHandler = null;
        }

        // Updates and the timer are stopped before fields are nulled, because the timer and
        // location callbacks read those fields.
        locationManager.removeUpdates(this);
        cancelTimer();

        repository.setListener(null);
        locationManager = null;
        timer = null;
        timerHandler = null;
        loadingText = null;
        loadingBar = null;

        super.onDestroy();
    }

    @Override
    public void userBindedToSaleLocation(boolean bound) {
        // The finally block opens navigation even when removing the location updates throws.
        if (bound) {
            cancelTimer();
            try {
                if (locationManager != null) {
                    locationManager.removeUpdates(this);
                }
            } finally {
                openNavigation();
            }
        } else {
            if (repository != null) {
                // An unbound user needs a group; the fetched list comes back through
                // locationGroupsFetched.
                repository.fetchSaleLocationGroups();
            }

            // The screen is tracked only for users not yet bound to a sale location.
            trackScreen2("Первый запуск");
        }
    }

    @Override
    public void locationGroupsFetched(ArrayList<SaleLocationGroup> groups, String url) {
        Location lastKnownLocation = CoreUtils.getLastKnownLocation();
        long timeDifference = 0;
        if (lastKnownLocation != null) {
            // in case not null we should calculate time difference before current date and time from last known location
            Date now = new Date();
            timeDifference = now.getTime() - lastKnownLocation.getTime();
        }
        // The cached fix must pass both limits. If the time-to-live resource is 60, the bound is
        // 60 * 1000 = 60000 ms, so a fix taken 45000 ms ago passes and one taken 70000 ms ago
        // fails. timeDifference stays 0 without a location, but the null check stops that case
        // first.
        if (lastKnownLocation != null && lastKnownLocation.getAccuracy() <= getResources().getInteger(R.integer.user_location_low_accuracy) && timeDifference <= getResources().getInteger(R.integer.last_known_location_time_to_live) * 1000) {
            // Location service works and we can use this service to get accuracy
            cancelTimer();

            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }

            if (groups != null) {
                // With a null list, selectedGroup keeps its earlier value.
                selectedGroup = pickNearestGroup(groups);
            }

            // Without a repository or a picked group the user picks by hand; only an ACTION_VIEW
            // launch intent is forwarded to the chooser.
            if (repository != null && selectedGroup != null) {
                repository.fetchSaleLocationInfo(selectedGroup.id);
            } else {
                Intent intent = getIntent();
                if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
                    intent = new Intent();
                }
                intent.setClass(AppContextHolder.context, SaleLocationGroupChooseActivity.class);
                startActivity(intent);
                finish();
            }
        } else {
            // Kept for onLocationChanged; the timer gives location updates 3000 ms before falling
            // back to the chooser.
            locations = groups;
            startTimer();
        }
    }

    @Override
    public void saleLocationGroupInfoFetched(SaleLocationGroupInfo saleLocationGroupInfo) {
        if (repository != null) {
            // Commits the group picked from the last known location; the repository then reports
            // through userSaleLocationIdSetted.
            repository.selectSaleLocationGroup(selectedGroup);
        }
    }

    @Override
    public void currentSaleLocationFetchedWithError(ErrorDescriptor error) {
    }

    @Override
    public void locationGroupsFetchedWithError(ErrorDescriptor error, ArrayList<ErrorDescriptor> errors) {
        if (errors != null && !errors.isEmpty()) {
            CoreUtils.showSnackbar(errors.get(0).errorDescription);
        } else {
            if (error != null) {
                CoreUtils.showSnackbar(error.errorDescription);
            } else {
                CoreUtils.showSnackbar("Что-то пошло не так");
            }
        }
        // Restarting the timer means a failed fetch still ends in the chooser screen after 3000
        // ms.
        cancelTimer();
        startTimer();
    }

    @Override
    public void userSaleLocationIdSetted() {
        // pre-load data
        if (repository != null) {
            String sl = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.SALE_LOCATION_GROUP_ID);
            // The request runs on the io scheduler and results are observed on the main thread;
            // navigation opens right after subscribing without waiting for them.
            repository.getPickupPoints(sl).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<ArrayList<PickupLocationAllShortJM>>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(ArrayList<PickupLocationAllShortJM> pickupLocationAllShortJMS) {

                    onPickupLocationsLoaded(pickupLocationAllShortJMS);
                }

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onComplete() {

                }

                public void onPickupLocationsLoaded(ArrayList<PickupLocationAllShortJM> pickupLocationAllShortJMS) {
                }
            });

            openNavigation();
        } else {
            openNavigation();
        }
    }

    private void startTimer() {
        if (timerHandler == null) {
            timerHandler = new TimerHandler();
        }
        // First tick after 3000 ms, then every 1000 ms on the timer's thread; each tick posts
        // message 1 to TimerHandler, whose handling cancels the timer and leaves the screen.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timerHandler.sendEmptyMessage(1);
            }
        }, 3000L, 1000L);
    }

    private void openNavigation() {
        Intent intent = getIntent();
        // Only an ACTION_VIEW launch intent is forwarded, with its data, to NavigationActivity;
        // any other intent is replaced by an empty one.
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
            intent = new Intent();
        }
        intent.setClass(AppContextHolder.context, NavigationActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Created in the constructor, it handles messages on the main thread. It is the fallback when
     * no usable location came in time: it stops the timer and updates, and its finally block opens
     * the chooser even if that cleanup throws.
     */
    private class TimerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            CoreUtils.logDebug(TAG, "timer fired");
            try {
                // we don't descover Location Accuracy - so, we have to continue Settings choose
                cancelTimer();

                if (locationManager != null) {
                    locationManager.removeUpdates(StartActivity.this);
                }
            } finally {
                Intent intent = getIntent();
                // Unlike openNavigation, this also checks for a null action before comparing it.
                if (intent == null || intent.getAction() == null || !intent.getAction().equals(Intent.ACTION_VIEW)) {
                    intent = new Intent();
                }
                intent.setClass(AppContextHolder.context, SaleLocationGroupChooseActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    public class InitializationTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                CoreUtils.copyCatalogIcons(StartActivity.this);
                CoreUtils.trimImageCache();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A new manager is created on the main thread once the background work ends and this
            // activity becomes its listener; checkUserBinding answers through
            // userBindedToSaleLocation.
            repository = new SaleLocationManager();
            repository.setListener(StartActivity.this);
            repository.checkUserBinding();
        }
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Without a location it returns the group whose id is city_45, else the first group; an empty
     * list then makes get(0) throw. With a location it scans linearly and keeps the smallest
     * distance, using strict < so the first of equal distances wins. Example: distances 12 km then
     * 5 km move minDistance from MAX_VALUE to 12 and then to 5, so the second group is returned.
     * An empty list with a location returns null.
     */
    private SaleLocationGroup pickNearestGroup(ArrayList<SaleLocationGroup> groups) {
        // The distance always comes from CoreUtils.getLastKnownLocation, even when called from
        // onLocationChanged with a fresh fix.
        Location loc = CoreUtils.getLastKnownLocation();
        if (loc == null) {
            // without a location use the default city, else the first group
            for (int i = 0; i < groups.size(); i++) {
                SaleLocationGroup group = groups.get(i);
                if (group.id.equals("city_45")) {
                    return group;
                }
            }
            return groups.get(0);
        }

        SaleLocationGroup picker = null;
        double minDistance = Double.MAX_VALUE;
        for (int i = 0; i < groups.size(); i++) {
            SaleLocationGroup g = groups.get(i);
            double distance = CoreUtils.distanceKm(g.latitude, g.longitude, loc.getLatitude(), loc.getLongitude());
            if (distance < minDistance) {
                picker = g;
                minDistance = distance;
            }
        }

        return picker;
    }

    @Override
    public void onLocationChanged(Location location) {
        CoreUtils.logDebug(TAG, "onLocationChanged accuracy = " + location.getAccuracy());

        // Strict < here, while locationGroupsFetched uses <=, so a fix exactly at the limit is
        // accepted from the cache but not from an update.
        if (location.getAccuracy() < getResources().getInteger(R.integer.user_location_low_accuracy)) {
            // Location service works and we can use this service to get accuracy
            cancelTimer();

            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }

            // Nothing happens until groups have been stored; the group is committed directly and
            // navigation opens without fetching group info first.
            if (repository != null && locations != null) {
                SaleLocationGroup picker = pickNearestGroup(locations);
                repository.selectSaleLocationGroup(picker);
                openNavigation();
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Stops the location updates and, once groups are stored, restarts the fallback timer.
        cancelTimer();

        if (locationManager != null) {
            locationManager.removeUpdates(StartActivity.this);
        }

        // locations is null until groups arrive without a usable location, so before that no
        // fallback timer is restarted here.
        if (locations != null) {
            startTimer();
        }
    }

    public void initTagManager() {
        // Tag Manager loading runs through AppDelegate.execute; the result callback waits up to
        // 2000 ms and stores the holder in ContainerHolderStore, refreshing it when loading did
        // not succeed.
        AppDelegate.execute(new Runnable() {
            @Override
            public void run() {
                // Get the Google Tag Manager instance from the default instance of the TagManager singleton and also
                // request a container for the application.
                final TagManager gtm = TagManager.getInstance(AppContextHolder.context);
                final PendingResult<ContainerHolder> pending =
                        gtm.loadContainerPreferNonDefault(Keystore.getGoogleTagContainerId(), R.raw.gtm_fvtj73_9);
                gtm.setVerboseLoggingEnabled(true);


                // Call the callback when the container is asynchronously loaded.
                pending.
                        setResultCallback(new ResultCallback<ContainerHolder>() {
                                              @Override
                                              public void onResult(ContainerHolder cHolder) {

                                                  ContainerHolderStore.setContainerHolder(cHolder);
                                                  if (!cHolder.getStatus().isSuccess()) {
                                                      CoreUtils.logDebug(TAG, "error initialize TAG Manager");
                                                      ContainerHolderStore.getContainerHolder().refresh();
                                                  }
                                              }
                                          },
                                2000,
                                TimeUnit.MILLISECONDS);
            }
        });
    }

    /**
     * A successful true answer stores the Mvideo mode flag, so later launches skip straight to
     * navigation in onCreate. A false answer, an error descriptor, or any exception while reading
     * the message, such as a failed cast or missing data, starts the normal flow: logo, location
     * request and Tag Manager.
     */
    private class MvideoModeHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            try {
                HashMap<String, Object> data = (HashMap<String, Object>) msg.obj;
                MvideoModeNotificationData notificationData = (MvideoModeNotificationData) data.get(NotificationCenter.Keys.NOTIFICATION_DATA);
                if (notificationData.errorDescriptor == null) {
                    if (notificationData.mvideoMode) {
                        UserSettingsManager.getInstance().putBoolean(true, UserSettingsManager.SettingsKeys.MVIDEO_MODE);
                        openNavigation();
                    } else {
                        showLogo();
                        requestLocation();
                        initTagManager();
                    }
                } else {
                    showLogo();
                    requestLocation();
                    initTagManager();
                }
            } catch (Exception e) {
                showLogo();
                requestLocation();
                initTagManager();
            }
        }
    }

}
