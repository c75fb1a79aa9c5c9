/*
 * Obtains a GCM registration id on a background thread and stores it in user settings together
 * with the app version code it was obtained under. An id stored under a different version counts
 * as missing, so registerIfNeeded registers again after an update. Saving also sends the new id to
 * PushRegistration when a sale location group name is known.
 */
package com.brimeto;

import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.brimeto.core.AsyncTaskExecutor;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.dataModels.PushRegistration;
import com.brimeto.core.dataModels.SaleLocationManager;

public class GcmRegistration {

    private static final String TAG = GcmRegistration.class.getSimpleName();

    /**
     * Holds the old id from the moment a version change is noticed until a successful save; while
     * it is set, registerIfNeeded keeps starting new tasks.
     */
    private static String pendingRegistrationId = null;

    private static class RegisterTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(AppContextHolder.context);
            try {
                // Failures are printed and swallowed and a null id is not saved, so nothing is
                // stored and a later registerIfNeeded call tries again.
                String regId = gcm.register(Keystore.getGCMSenderId());

                if (regId != null)
                    GcmRegistration.saveRegistrationId(regId);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    public static void registerIfNeeded() {
        // Example: an id stored with version 5 while the app is at version 6 sets
        // pendingRegistrationId and yields null, so a task starts. When the versions match and
        // nothing is pending, no task runs.
        if (getStoredRegistrationId() == null || pendingRegistrationId != null) {
            new RegisterTask().executeOnExecutor(AsyncTaskExecutor.getExecutor());
        }
    }

    private static String getStoredRegistrationId() {
        String regId = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.REGESTRATION_ID);
        String retval = null;

        if (regId != null) {
            int storedVersion = UserSettingsManager.getInstance().getInt(UserSettingsManager.SettingsKeys.APP_VERSION);
            int currentVersion = CoreUtils.getVersionCode();

            if (storedVersion != currentVersion) {
                pendingRegistrationId = regId;
            } else {
                retval = regId;
            }
        }

        return retval;
    }

    /**
     * pendingRegistrationId is cleared last, so if an earlier step throws, the marker stays set
     * and the next registerIfNeeded call registers again.
     */
    private static void saveRegistrationId(String regId) {
        UserSettingsManager.getInstance().putString(regId, UserSettingsManager.SettingsKeys.REGESTRATION_ID);

        int currentVersion = CoreUtils.getVersionCode();
        UserSettingsManager.getInstance().putInt(currentVersion, UserSettingsManager.SettingsKeys.APP_VERSION);

        String saleLocationGroupName = SaleLocationManager.getSaleLocationGroupName();

        if (saleLocationGroupName != null)
            PushRegistration.getInstance().updateRegistrationId(saleLocationGroupName);

        pendingRegistrationId = null;
    }
}
