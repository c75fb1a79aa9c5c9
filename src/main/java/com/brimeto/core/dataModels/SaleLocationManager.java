/*
 * Tracks which sale location and location group the user is bound to. It reads group and shop
 * information from the local database and queues a download when that data is missing or older
 * than its freshness interval. Background tasks read the database and then, on completion, either
 * report cached data to the one weakly held listener or register a notification handler and
 * enqueue a download. That handler later rereads the database, copies ids and names into user
 * settings, and reports success or error. The flags fetchingInfo and groupsFetchPending, shared
 * between the loaders and the handler, decide which callbacks follow a download. Clearing the
 * listener cancels downloads tagged with this manager and stops the running tasks.
 */
package com.brimeto.core.dataModels;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.AsyncTaskExecutor;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.GoogleTagTracker;
import com.brimeto.core.NotificationCenter;
import com.brimeto.core.NotificationCenter.Keys;
import com.brimeto.core.SaleLocationHolder;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.UserSettingsManager.SettingsKeys;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.data.salelocation.SaleLocation;
import com.brimeto.core.data.salelocation.SaleLocationGroup;
import com.brimeto.core.data.support.SaleLocationGroupInfo;
import com.brimeto.core.data.support.TimeDescriptor;
import com.brimeto.core.database.DatabaseProvider;
import com.brimeto.core.downloading.DownloadManager;
import com.brimeto.core.notificationObjects.SaleLocationsNotificationData;
import com.brimeto.newCore.dataProviders.SaleLocationDataProvider;
import com.brimeto.newCore.dataProviders.UserDataProvider;
import com.brimeto.newCore.jsonMirrors.salelocation.PickupLocationAllShortJM;
import com.brimeto.ui.activities.NavigationActivity;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.ResponseBody;

public class SaleLocationManager {

    /**
     * Tag for the debug log lines written by the binding task and the notification handler.
     */
    private static final String logTag = SaleLocationManager.class.getSimpleName();

    /**
     * UserBindingTask calls userBindedToSaleLocation from its background thread; the other
     * callbacks come from task completion, the order status subscriber or the notification
     * handler.
     */
    @SuppressWarnings("unused")
    public interface SaleLocationListener {

        void userBindedToSaleLocation(boolean isBinded);

        void saleLocationGroupInfoFetched(SaleLocationGroupInfo info);

        void currentSaleLocationFetchedWithError(ErrorDescriptor descriptor);

        /**
         * locationId receives the group id from the user's stored group info, or null when no such
         * info is stored.
         */
        void locationGroupsFetched(ArrayList<SaleLocationGroup> groups, String locationId);

        void locationGroupsFetchedWithError(ErrorDescriptor descriptor, ArrayList<ErrorDescriptor> errors);

        void userSaleLocationIdSetted();

    }

    // interval is in seconds
    private static final int shopsActualityInterval = AppContextHolder.context.getResources().getInteger(R.integer.intervals_of_actuality_of_shops);
    /**
     * Both intervals are read once from app resources when the class loads, so
     * AppContextHolder.context must already be set before this class is first touched.
     */
    private static final int pickPointsActualityInterval = AppContextHolder.context.getResources().getInteger(R.integer.intervals_of_actuality_of_pickpoints);

    /**
     * Held weakly so the manager does not keep the listener alive; the initial empty reference
     * makes get() return null until setListener is called, which is why each callback site checks
     * for null first.
     */
    private WeakReference<SaleLocationListener> _listener = new WeakReference<>(null);

    /**
     * Passing null also tears the manager down: downloads enqueued under this object's hash code
     * are cancelled, and cancelTasks stops the tasks and unregisters the handler.
     */
    public void setListener(SaleLocationListener newListener) {
        this._listener = new WeakReference<>(newListener);
        if (newListener == null) {
            DownloadManager.getInstance().cancelByTag(this.hashCode());
            cancelTasks();
        }
    }

    /**
     * Created up front but set to null by cancelTasks; both loaders recreate it before
     * registering, so a registration happens only when a download is actually queued.
     */
    private SaleLocationNotificationHandler notificationHandler = new SaleLocationNotificationHandler();
    private SaleLocationGroupsLoader groupsTask;
    private SaleLocationInfoLoader infoTask;
    private UserBindingTask userBindingTask;

    /**
     * Static, so it is shared by every manager; it is written only when SaleLocationInfoLoader
     * reports cached info to a present listener, not after a download.
     */
    public static SaleLocationGroupInfo currentSaleLocationGroupInfo;

    /**
     * Returns null when neither the setting nor the stored group info holds an id; the database
     * fallback runs synchronously on the calling thread.
     */
    @Deprecated
    public static String getSaleLocationId() {
        String saleLocationId = UserSettingsManager.getInstance().getString(SettingsKeys.SALE_LOCATION_ID);

        // fall back to the stored sale location group info when the setting is missing
        if (saleLocationId == null) {
            SaleLocationGroupInfo saleLocationGroupInfo = DatabaseProvider.getProvider().getMySaleLocationGroupInfo();
            if (saleLocationGroupInfo != null) {
                saleLocationId = saleLocationGroupInfo.saleLocationId;
            }
        }
        return saleLocationId;
    }

    /**
     * Uses the same lookup order as getSaleLocationId, but the fallback also needs the group
     * object, so stored info without a group still yields null.
     */
    public static String getSaleLocationGroupName() {
        String saleLocationGroupName = UserSettingsManager.getInstance().getString(SettingsKeys.SALE_LOCATION_GROUP_NAME);

        // fall back to the stored sale location group info when the setting is missing
        if (saleLocationGroupName == null) {
            SaleLocationGroupInfo saleLocationGroupInfo = DatabaseProvider.getProvider().getMySaleLocationGroupInfo();

            if (saleLocationGroupInfo != null && saleLocationGroupInfo.group != null) {
                saleLocationGroupName = saleLocationGroupInfo.group.name;
            }
        }
        return saleLocationGroupName;
    }

    /**
     * Each call starts a new task and overwrites the stored reference, so cancelTasks can stop
     * only the most recent one.
     */
    public void checkUserBinding() {
        userBindingTask = new UserBindingTask();
        userBindingTask.executeOnExecutor(AsyncTaskExecutor.getExecutor());
    }

    /**
     * The id is left null here, so the loader takes its id from user settings instead.
     */
    public void fetchCurrentSaleLocationInfo() {
        infoTask = new SaleLocationInfoLoader();
        infoTask.executeOnExecutor(AsyncTaskExecutor.getExecutor());
    }

    /**
     * Runs its database reads and writes on the calling thread; if the group has no stored
     * locations, nothing is written and the holder keeps its old value.
     */
    public void selectSaleLocationGroup(final SaleLocationGroup selectedGroup) {
        if (selectedGroup == null) return;

        DatabaseProvider databaseProvider = DatabaseProvider.getProvider();
        ArrayList<SaleLocation> saleLocations = databaseProvider.getSaleLocations(selectedGroup.id);
        if (saleLocations == null || saleLocations.isEmpty()) {
            return;
        }

        for (SaleLocation saleLocation : saleLocations) {
            if (saleLocation.selectable) {
                // The location becomes the user's own even when its id is null, but settings,
                // order status and tracking are touched only for a non-null id.
                databaseProvider.setMySaleLocation(saleLocation);

                if(saleLocation.id != null) {

                    // The order status body is ignored. Success and failure both lead to
                    // notifyUserSaleLocationSet on the main thread, so the listener learns of the
                    // switch once the request ends either way; retry(0) adds no resubscription.
                    UserDataProvider.getInstance()
                            .getOrderStatus(saleLocation.id)
                            .retry(0)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer() {
                                @Override
                                public void onSubscribe(@NonNull Disposable d) {

                                }

                                @Override
                                public void onNext(@NonNull Object o) {
                                    handleResponse((ResponseBody) o);
                                }

                                public void handleResponse(ResponseBody orderStatus) {
                                    notifyUserSaleLocationSet();
                                }

                                @Override
                                public void onError(@NonNull Throwable e) {
                                    notifyUserSaleLocationSet();
                                }

                                @Override
                                public void onComplete() {

                                }
                            });


                    // The group name is stored under both SALE_LOCATION_GROUP_NAME and
                    // LOCATION_NAME, and the location's phone becomes the contact call number.
                    UserSettingsManager.getInstance().putString(saleLocation.id, SettingsKeys.SALE_LOCATION_ID);
                    UserSettingsManager.getInstance().putString(selectedGroup.id, SettingsKeys.SALE_LOCATION_GROUP_ID);
                    UserSettingsManager.getInstance().putString(selectedGroup.name, SettingsKeys.SALE_LOCATION_GROUP_NAME);
                    UserSettingsManager.getInstance().putString(saleLocation.phone, SettingsKeys.CONTACT_CALL_PHONE);
                    UserSettingsManager.getInstance().putString(selectedGroup.name, SettingsKeys.LOCATION_NAME);
                    UserSettingsManager.getInstance().putBoolean(false, SettingsKeys.IS_CATALOG_DOWNLOADED);

                    // A null group name skips both city tracking and the push registration update,
                    // since both take the name.
                    if (selectedGroup.name != null) {
                        trackCitySwitch(selectedGroup.name);
                        PushRegistration.getInstance().updateRegistrationId(selectedGroup.name);
                    }
                }
                // Stops at the first selectable location, so any later selectable locations in the
                // list are ignored.
                break;
            }

        }

        // Reloads the holder by the group id now in settings; when no location was selectable or
        // its id was null, that is still the previous group id.
        SaleLocationHolder.saleLocationGroupInfo = databaseProvider.getSaleLocationGroupInfo(UserSettingsManager.getInstance().getString(SettingsKeys.SALE_LOCATION_GROUP_ID));
    }

    /**
     * Clears the cached catalog and, if a navigation activity exists, has it observe the basket
     * count again before the listener is told the id was set.
     */
    private void notifyUserSaleLocationSet(){
        if(CatalogDataModel.catalog != null){
            CatalogDataModel.catalog.clear();
        }
        if(NavigationActivity.getInstance() != null){
            NavigationActivity.getInstance().observeBasketCount();
        }

        if (_listener.get() != null) {
            _listener.get().userSaleLocationIdSetted();
        }
    }

    /**
     * Runs on the shared executor; any earlier groupsTask reference is replaced.
     */
    public void fetchSaleLocationGroups() {
        groupsTask = new SaleLocationGroupsLoader();
        groupsTask.executeOnExecutor(AsyncTaskExecutor.getExecutor());
    }

    /**
     * Unlike fetchCurrentSaleLocationInfo, this uses AsyncTask.execute, so it runs on AsyncTask's
     * default serial executor, and the given id skips the settings fallback.
     */
    public void fetchSaleLocationInfo(String saleLocationId) {
        infoTask = new SaleLocationInfoLoader();
        infoTask.saleLocationId = saleLocationId;
        infoTask.execute();
    }

    /**
     * The last save time is kept per sale location, in milliseconds, under "SAVED_PICKUP_POINTS_"
     * plus the id; a stored -1 is treated as never saved and always triggers a request. Otherwise
     * the age in seconds must exceed pickPointsActualityInterval and the network must be up. For
     * example, a save 600000 ms ago gives 600 s, which requests only if the interval is below 600.
     * When the data is fresh or the device is offline, an empty list is emitted rather than the
     * stored points.
     */
    public Observable<ArrayList<PickupLocationAllShortJM>> getPickupPoints(String groupId) {
        String saleLocationId = SaleLocationDataProvider.getInstance().getSaleLocationId();
        long previousUpdatePickPointsTime = UserSettingsManager.getInstance().getLong("SAVED_PICKUP_POINTS_" + saleLocationId);
        if (previousUpdatePickPointsTime == -1)
            return requestPickupPoints(groupId);

        long now = System.currentTimeMillis();
        long difference = (now - previousUpdatePickPointsTime) / 1000;
        if (difference > pickPointsActualityInterval && CoreUtils.isNetworkAvailable()) {
            return requestPickupPoints(groupId);
        } else {
            return Observable.just(new ArrayList());
        }
    }

    /**
     * Each emitted list is written to the database and the save time is stamped before subscribers
     * see it; the sale location id is read again at emission time for both writes.
     */
    private Observable<ArrayList<PickupLocationAllShortJM>> requestPickupPoints(String groupId) {
        return SaleLocationDataProvider.getInstance().getPickupLocationsByGroup(groupId)
                .doOnNext(new Consumer<ArrayList<PickupLocationAllShortJM>>() {
                    @Override
                    public void accept(@NonNull ArrayList<PickupLocationAllShortJM> pickupLocationAllShortJMs) throws Exception {
                        String saleLocationId = SaleLocationDataProvider.getInstance().getSaleLocationId();
                        DatabaseProvider.getProvider().writePickUpPointsForCurrentLocation(pickupLocationAllShortJMs, saleLocationId);
                        UserSettingsManager.getInstance().putLong(System.currentTimeMillis(), "SAVED_PICKUP_POINTS_" + saleLocationId);
                    }
                });
    }

    /**
     * cancel(true) may interrupt a running doInBackground, and a cancelled AsyncTask skips
     * onPostExecute, so no callback or download follows. The handler is unregistered and dropped,
     * and later loaders build a fresh one.
     */
    private void cancelTasks() {
        if (userBindingTask != null) {
            userBindingTask.cancel(true);
        }

        if (infoTask != null) {
            infoTask.cancel(true);
        }

        if (groupsTask != null) {
            groupsTask.cancel(true);
        }

        if (notificationHandler != null) {
            NotificationCenter.getInstance().removeHandler(notificationHandler);
            notificationHandler = null;
        }
    }

    /**
     * Reports whether the database holds group info for the user; the settings are synced from
     * that info only when a listener is present, and the callback runs on the background thread.
     */
    private class UserBindingTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            CoreUtils.logDebug(logTag, "isUserBindedToSaleLocation");
            DatabaseProvider databaseProvider = DatabaseProvider.getProvider();
            SaleLocationGroupInfo userSaleLocationGroupInfo = databaseProvider.getMySaleLocationGroupInfo();
            CoreUtils.logDebug(logTag, "userSaleLocationGroupInfo " + userSaleLocationGroupInfo);
            if (_listener.get() != null) {
                boolean isBinded = false;
                if (userSaleLocationGroupInfo != null) {
                    CoreUtils.logDebug(logTag, "IsUserBindedToSaleLocationGetter " + userSaleLocationGroupInfo.saleLocationId);
                    isBinded = true;

                    UserSettingsManager.getInstance().putString(userSaleLocationGroupInfo.saleLocationId, SettingsKeys.SALE_LOCATION_ID);
                    UserSettingsManager.getInstance().putString(userSaleLocationGroupInfo.group.id, SettingsKeys.SALE_LOCATION_GROUP_ID);
                    UserSettingsManager.getInstance().putString(userSaleLocationGroupInfo.group.name, SettingsKeys.SALE_LOCATION_GROUP_NAME);
                    UserSettingsManager.getInstance().putString(userSaleLocationGroupInfo.group.name, SettingsKeys.LOCATION_NAME);
                }
                _listener.get().userBindedToSaleLocation(isBinded);

            }

            return null;
        }

    }

    /**
     * Decides in the background whether shop info must be downloaded, then on the main thread
     * either queues a download and leaves reporting to the notification handler, or reports the
     * cached group info directly.
     */
    private class SaleLocationInfoLoader extends AsyncTask<Void, Void, Void> {

        public String saleLocationId;

        private boolean infoFetchRequired;
        private SaleLocationGroupInfo saleLocationGroupInfo;
        private String timestamp;

        protected Void loadSaleLocationInfo(Void... voids) {
            DatabaseProvider databaseProvider = DatabaseProvider.getProvider();    //get information about shops from database
            // When no id was given, the value stored under SALE_LOCATION_GROUP_ID is used for both
            // the timestamp lookup and the download.
            if (saleLocationId == null) {
                saleLocationId = UserSettingsManager.getInstance().getString(SettingsKeys.SALE_LOCATION_GROUP_ID);
            }
            // A null id is replaced by an empty string so the lookup never receives null.
            TimeDescriptor timeDescriptor = databaseProvider.getTimestampForSaleLocationInfo(saleLocationId != null ? saleLocationId : "");  //get timestamp of shops information
            if (timeDescriptor == null) {       //shops information is not saved, we try to fetch this information from internet
                infoFetchRequired = true;
            } else {  //shops information is saved in database, we check if it's actual
                long now = System.currentTimeMillis();
                // Age in whole seconds; for example, a download 7200000 ms ago gives 7200, which
                // counts as stale only if it exceeds shopsActualityInterval and the network is
                // available, so old data is still used while offline.
                long difference = (now - timeDescriptor.downloadTime) / 1000;
                if (difference > shopsActualityInterval && CoreUtils.isNetworkAvailable()) {   // if current saleLocationInfo is not actual we try to download new
                    infoFetchRequired = true;
                    timestamp = timeDescriptor.timestamp;
                } else {   // current saleLocationInfo is actual, we just get location group info from the database.
                    saleLocationGroupInfo = databaseProvider.getMySaleLocationGroupInfo();
                    // A fresh timestamp with no stored locations still forces a download.
                    if (saleLocationGroupInfo == null || saleLocationGroupInfo.saleLocations == null || saleLocationGroupInfo.saleLocations.isEmpty()) {
                        infoFetchRequired = true;
                        timestamp = timeDescriptor.timestamp;
                    }
                }

            }
            return null;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return loadSaleLocationInfo(voids);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onLoadFinished(aVoid);
        }

        /**
         * Called from onPostExecute on the main thread. When a download is needed, fetchingInfo
         * tells the handler to report saleLocationGroupInfoFetched once it arrives; otherwise
         * cached info goes to the holder at once and reaches the listener only if one is set.
         */
        protected void onLoadFinished(Void aVoid) {
            super.onPostExecute(aVoid);
            if (infoFetchRequired) {
                fetchingInfo = true;
                if (notificationHandler == null)
                    notificationHandler = new SaleLocationNotificationHandler();
                // Both loaders register this same handler instance under the same key, so one
                // notification can serve both pending flags.
                NotificationCenter.getInstance().addObserver(notificationHandler, 13);
                DownloadManager.getInstance().enqueueSaleLocations(saleLocationId);
            } else {
                fetchingInfo = false;
                SaleLocationHolder.saleLocationGroupInfo = saleLocationGroupInfo;
                if (_listener.get() != null) {
                    UserSettingsManager.getInstance().putString(saleLocationGroupInfo.group.name, SettingsKeys.LOCATION_NAME);
                    currentSaleLocationGroupInfo = saleLocationGroupInfo;
                    _listener.get().saleLocationGroupInfoFetched(saleLocationGroupInfo);
                }
            }

            saleLocationId = null;
        }
    }

    /**
     * Set when SaleLocationInfoLoader queues a download and cleared by the handler on success or
     * error, so saleLocationGroupInfoFetched is reported at most once per queued info download.
     */
    private boolean fetchingInfo;

    /**
     * Set when the groups loader queues a download; a successful notification clears it and reruns
     * the loader, so groups are then reported from the database.
     */
    private boolean groupsFetchPending;

    /**
     * Applies the same freshness rule as SaleLocationInfoLoader but to the group list, and reports
     * cached groups together with the group id from the user's stored info.
     */
    private class SaleLocationGroupsLoader extends AsyncTask<Void, Void, Void> {

        private boolean groupsFetchRequired;
        private ArrayList<SaleLocationGroup> groups;
        private String timestamp;
        private String saleLocationId;
        private SaleLocationGroupInfo saleLocationGroupInfo;

        protected Void loadGroups(Void... voids) {
            DatabaseProvider databaseProvider = DatabaseProvider.getProvider();  //get information about shops from database
            TimeDescriptor timeDescriptor = databaseProvider.getTimestampForSaleLocationGroupInfo();  //get timestamp of shops information
            if (timeDescriptor == null) {       //shops information is not saved, we try to fetch this information from internet
                groupsFetchRequired = true;
            } else {  //shops information is saved in database, we check if it's actual
                long now = System.currentTimeMillis();
                long difference = (now - timeDescriptor.downloadTime) / 1000;
                if (difference > shopsActualityInterval && CoreUtils.isNetworkAvailable()) {   // if current saleLocationInGroup is not actual we try to download new
                    groupsFetchRequired = true;
                    timestamp = timeDescriptor.timestamp;
                } else {   // current saleLocations are actual
                    saleLocationGroupInfo = DatabaseProvider.getProvider().getMySaleLocationGroupInfo();
                    // saleLocationId here holds the group id of the user's group info and stays
                    // null when the user has none.
                    if (saleLocationGroupInfo != null)
                        saleLocationId = saleLocationGroupInfo.group.id;
                    groups = DatabaseProvider.getProvider().getSaleLocationGroups();
                    // A missing or empty group list counts as stale even when the timestamp is
                    // fresh.
                    if (groups == null || groups.isEmpty()) {
                        groupsFetchRequired = true;
                    } else {
                        groupsFetchRequired = false;
                    }
                }
            }
            return null;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return loadGroups(voids);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onLoadFinished(aVoid);
        }

        /**
         * With no listener, cached groups are dropped; a queued download is handled later by the
         * notification handler.
         */
        protected void onLoadFinished(Void aVoid) {
            super.onPostExecute(aVoid);

            if (groupsFetchRequired) {
                groupsFetchPending = true;
                if (notificationHandler == null) {
                    notificationHandler = new SaleLocationNotificationHandler();
                }
                NotificationCenter.getInstance().addObserver(notificationHandler, 13);
                DownloadManager.getInstance().enqueueSaleLocationGroups();
            } else {
                if (_listener.get() != null) {
                    _listener.get().locationGroupsFetched(groups, saleLocationId);
                }
            }
        }
    }

    /**
     * Serves notifications registered by either loader; if the listener is gone, the message is
     * ignored and both flags stay set.
     */
    private class SaleLocationNotificationHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (_listener.get() == null)
                return;

            // Expects msg.obj to be a HashMap holding SaleLocationsNotificationData under
            // Keys.NOTIFICATION_DATA.
            HashMap data = (HashMap) msg.obj;
            SaleLocationsNotificationData notificationData = (SaleLocationsNotificationData) data.get(Keys.NOTIFICATION_DATA);

            // On success the user's group info is reread from the database and copied to the
            // holder, and to settings when present; a null result is still passed to the listener.
            if (notificationData.errorDescriptor == null) {
                SaleLocationGroupInfo currentUserSaleLocationGroup = DatabaseProvider.getProvider().getMySaleLocationGroupInfo();

                SaleLocationHolder.saleLocationGroupInfo = currentUserSaleLocationGroup;

                CoreUtils.logDebug(logTag, "currentUserSaleLocationGroup is " + currentUserSaleLocationGroup);

                if (currentUserSaleLocationGroup != null) {
                    CoreUtils.logDebug(logTag, "saleLocation id = " + currentUserSaleLocationGroup.saleLocationId);
                    UserSettingsManager.getInstance().putString(currentUserSaleLocationGroup.saleLocationId, SettingsKeys.SALE_LOCATION_ID);
                    UserSettingsManager.getInstance().putString(currentUserSaleLocationGroup.group.id, SettingsKeys.SALE_LOCATION_GROUP_ID);
                    UserSettingsManager.getInstance().putString(currentUserSaleLocationGroup.group.name, SettingsKeys.SALE_LOCATION_GROUP_NAME);
                }
                if (fetchingInfo) {
                    fetchingInfo = false;
                    CoreUtils.logDebug(logTag, "saleLocation Recieved!!!");
                    if (_listener != null && _listener.get() != null) {
                        _listener.get().saleLocationGroupInfoFetched(currentUserSaleLocationGroup);
                    }
                }

                if (groupsFetchPending) {
                    groupsFetchPending = false;
                    // A new loader is needed because an AsyncTask instance can run only once.
                    groupsTask = new SaleLocationGroupsLoader();
                    groupsTask.executeOnExecutor(AsyncTaskExecutor.getExecutor());
                }
            } else {
                // On error both flags are cleared and both error callbacks are sent, whichever
                // loader queued the download.
                fetchingInfo = false;
                groupsFetchPending = false;
                _listener.get().currentSaleLocationFetchedWithError(notificationData.errorDescriptor);
                _listener.get().locationGroupsFetchedWithError(notificationData.errorDescriptor, notificationData.errors);
            }
        }
    }

    /**
     * Sends an Interactions/switch analytics event that carries the group name passed in as the
     * city name, with every other optional field null.
     */
    private void trackCitySwitch(String cityName) {
        GoogleTagTracker.getInstance().sendOwoxEvent("Interactions",
                "switch",
                "cityName",
                null,
                cityName,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null);
    }
}
