/*
 * Base for the per-network share helpers: it holds the share waiting to be published, the listener
 * that receives status changes, and a user data map keyed by name that subclasses refill and
 * persist through saveToPreferences.
 */
package com.brimeto.social;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.ArrayMap;

import com.brimeto.newCore.dataTransferObjects.ItemToShareDTO;
import com.brimeto.ui.activities.NavigationActivity;

public abstract class SocialHelper {

    protected ShareData shareData;

    /**
     * Pairs the item with a purchase flag; the no-arg constructor leaves item null, which
     * ShareManager skips when tracking.
     */
    public static class ShareData {
        public ItemToShareDTO item;
        public boolean purchase;

        public ShareData(ItemToShareDTO item, boolean purchase) {
            this.item = item;
            this.purchase = purchase;
        }

        public ShareData() {
        }
    }

    private static final String TAG = SocialHelper.class.getSimpleName();
    protected StatusListener statusListener;
    protected boolean pending = false;
    protected ArrayMap<String, String> userData;

    public static enum SocialStatus {
        LOGIN_SUCCESS, LOGIN_FAIL, PUBLISH_SUCCESS, PUBLISH_FAIL, USERDATA_RECEIVED, LOGOUT;
    }

    public static interface StatusListener {
        void onStatusChanged(SocialHelper source, SocialStatus status, ShareData share);
    }

    /**
     * Clears in place when the map exists, so the same map object is kept; the first call creates
     * it.
     */
    protected void clearUserData() {
        if (userData != null) {
            userData.clear();
        } else {
            userData = new ArrayMap<String, String>();
        }
    }

    /**
     * Writes only the "name" entry under KEY_NAME, and a null name removes the key; apply() saves
     * asynchronously.
     */
    protected void saveToPreferences(ArrayMap<String, String> data, String PREFERENCES, String KEY_NAME) {
        Context mContext = NavigationActivity.getInstance();
        SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_NAME, data.get("name"));
        editor.apply();
    }

    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    public abstract String getName();
}
