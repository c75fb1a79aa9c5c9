/*
 * Builds the parameter map sent with analytics events from values stored in UserSettingsManager,
 * and lazily exposes the Tag Manager data layer. getAnalyticsParams reads the user id, device
 * token, client id, city id and location name. The client id comes from settings, or is taken once
 * from the tag tracker and then stored. The city id comes from a database query run through an
 * AsyncTask on the shared executor. It is cached in two static fields keyed by the sale location
 * id, which the static initializer seeds from settings.
 */
package com.brimeto.core;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.brimeto.AppContextHolder;
import com.brimeto.AppDelegate;
import com.brimeto.core.data.support.SaleLocationGroupInfo;
import com.brimeto.core.database.DatabaseProvider;

import java.util.HashMap;

public class AnalyticsDataLayer {

    /**
     * Null until the first getDataLayer2 call fills it.
     */
    static DataLayer dataLayer;

    private final static String tag = AnalyticsDataLayer.class.getSimpleName();
    /**
     * Together with cachedGroupId this is a one-entry cache: the cached group id is valid only for
     * the sale location stored here.
     */
    private static String cachedSaleLocationId;
    /**
     * Starts null, so the first getCityId call always queries the database even though the static
     * block already seeded the sale location id.
     */
    private static String cachedGroupId;

    static {
        UserSettingsManager settings = UserSettingsManager.getInstance();
        cachedSaleLocationId = settings.getString(UserSettingsManager.SettingsKeys.SALE_LOCATION_ID);
    }

    public static DataLayer getDataLayer2() {
        if (dataLayer == null) {
            dataLayer = TagManager.getInstance(AppContextHolder.context).getDataLayer();
        }
        return dataLayer;
    }

    /**
     * Holds userId and userAuth "1" when a user id is stored, otherwise userAuth "0" and no userId
     * key; the other four keys are always present but may map to null.
     */
    public static HashMap<String, Object> getAnalyticsParams() {
        HashMap<String, Object> params = new HashMap<>();
        String userId = getUserId();
        if (userId != null) {
            params.put("userId", userId);
            params.put("userAuth", "1");
        } else {
            params.put("userAuth", "0");
        }
        params.put("deviceToken", getRegistrationId());

        params.put("clientId", getGoogleClientId());

        params.put("cityId", getCityId());
        params.put("cityName", getLocationName());

        return params;
    }

    /**
     * On the first call with nothing stored, reads the "&cid" field from the tag tracker and saves
     * it, so later calls return the stored value without touching the tracker.
     */
    public static String getGoogleClientId() {
        UserSettingsManager settings = UserSettingsManager.getInstance();
        String clientId = settings.getString(UserSettingsManager.SettingsKeys.GOOGLE_TAG_CLIENT_ID);
        if (clientId == null) {
            clientId = ((AppDelegate)AppContextHolder
                    .context
                    .getApplicationContext())
                    .getTracker(AppDelegate.TrackerName.GOOGLE_TAG_TRACKER).get("&cid");
            settings.putString(clientId, UserSettingsManager.SettingsKeys.GOOGLE_TAG_CLIENT_ID);
        }
        return clientId;
    }

    private static String getUserId() {
        UserSettingsManager settings = UserSettingsManager.getInstance();
        return settings.getString(UserSettingsManager.SettingsKeys.USER_ID);
    }

    private static String getRegistrationId() {
        UserSettingsManager settings = UserSettingsManager.getInstance();
        return settings.getString(UserSettingsManager.SettingsKeys.REGESTRATION_ID);
    }

    private static String getLocationName() {
        UserSettingsManager settings = UserSettingsManager.getInstance();
        return settings.getString(UserSettingsManager.SettingsKeys.LOCATION_NAME);
    }

    /**
     * Returns null if any step throws, for example when the lookup result or its group is null,
     * because the exception is swallowed.
     */
    private static String getCityId() {

        String result = null;
        try {
            UserSettingsManager settings = UserSettingsManager.getInstance();
            String saleLocationId = settings.getString(UserSettingsManager.SettingsKeys.SALE_LOCATION_ID);

            // Queries again when no group id is cached or the current sale location differs from
            // the cached one; TextUtils.equals treats two nulls as equal.
            if (cachedGroupId == null || cachedGroupId.isEmpty() || !TextUtils.equals(cachedSaleLocationId, saleLocationId)) {
                SaleLocationGroupTask task = new SaleLocationGroupTask();
                task.executeOnExecutor(AsyncTaskExecutor.getExecutor());

                // get() blocks the calling thread until the database query finishes, so this
                // method returns only once the result is known.
                SaleLocationGroupInfo result2 = task.get();
                cachedGroupId = result2.group.id;
                cachedSaleLocationId = saleLocationId;
            }

            result =  cachedGroupId;
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * The query result is read only through get() in getCityId; the class does not override
     * onPostExecute.
     */
    public static class SaleLocationGroupTask extends AsyncTask<Void, Void, SaleLocationGroupInfo> {

        @Override
        protected SaleLocationGroupInfo doInBackground(Void... params) {
            DatabaseProvider provider = DatabaseProvider.getProvider();
            return provider.getMySaleLocationGroupInfo();
        }
    }
}
