/*
 * Turns a plain-text reply into notification 136, which carries whether the mode flag is on. On
 * failure it posts the same notification with an ErrorDescriptor for the error code instead.
 */
package com.brimeto.core.downloading.downloadOperations;

import com.brimeto.core.CoreUtils;
import com.brimeto.core.NotificationCenter;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.notificationObjects.MvideoModeNotificationData;

import java.util.HashMap;

public class MvideoModeDownloadOperation extends BaseDownloadOperation {

    private static final String TAG = MvideoModeDownloadOperation.class.getSimpleName();

    @Override
    protected void onFailure() {
        super.onFailure();

        MvideoModeNotificationData data = new MvideoModeNotificationData();
        data.errorDescriptor = new ErrorDescriptor(this.errorCode);

        HashMap<Object, Object> dict = new HashMap<>();
        dict.put(NotificationCenter.Keys.NOTIFICATION_DATA, data);

        NotificationCenter.getInstance().postNotification(136, dict);
    }

    @Override
    protected void onSuccess() {
        super.onSuccess();
        try {

            String data = this.rawData;
            CoreUtils.logDebug(TAG,"rawData is " + data);
            // This is a plain substring test: the flag is on exactly when the text contains
            // mvideo_on=1 anywhere, and any other reply, including an empty one, gives false. A
            // null rawData throws here and is reported as error code 4.
            boolean mvideoMode = data.contains("mvideo_on=1");
                MvideoModeNotificationData notificationData = new MvideoModeNotificationData();
                notificationData.mvideoMode = mvideoMode;
                HashMap<Object, Object> dict = new HashMap<>();
                dict.put(NotificationCenter.Keys.NOTIFICATION_DATA, notificationData);
                NotificationCenter.getInstance().postNotification(136, dict);

            } catch (Exception e) {
            this.errorCode = 4;
            onFailure();
        }

    }
}
