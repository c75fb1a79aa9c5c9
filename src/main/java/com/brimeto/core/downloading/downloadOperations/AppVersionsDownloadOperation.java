/*
 * Reads an AppVersions object from the response and posts it as notification 52, inside a map
 * under NOTIFICATION_DATA. Three cases go through onFailure: a failed download, a null
 * deserialization result, or any exception while parsing. onFailure posts the same notification
 * 52, with an ErrorDescriptor in place of appVersions, so listeners get one notification name for
 * both outcomes.
 */
package com.brimeto.core.downloading.downloadOperations;

import com.brimeto.core.NotificationCenter;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.data.support.AppVersions;
import com.brimeto.core.notificationObjects.VersionsNotificationData;
import com.brimeto.core.sync.JsonDeserializer;

import java.util.HashMap;

public class AppVersionsDownloadOperation extends BaseDownloadOperation {
    private static final String logTag = AppVersionsDownloadOperation.class.getSimpleName();

    @Override
    protected void onFailure() {
        super.onFailure();

        VersionsNotificationData errorData = new VersionsNotificationData();
        errorData.errorDescriptor = new ErrorDescriptor(errorCode);

        HashMap errorInfo = new HashMap<>();
        errorInfo.put(NotificationCenter.Keys.NOTIFICATION_DATA, errorData);

        NotificationCenter.getInstance().postNotification(52, errorInfo);
    }

    @Override
    protected void onSuccess() {
        super.onSuccess();
        try {
            // responseJson must be a JSON object; any other shape throws here and is reported as
            // code 4, like a null result.
            AppVersions appVersions = JsonDeserializer.fromJson(AppVersions.class, responseJson.getAsJsonObject());

            if (appVersions == null) {
                errorCode = 4;
                onFailure();
            } else {
                VersionsNotificationData versionsData = new VersionsNotificationData();
                versionsData.appVersions = appVersions;

                HashMap userInfo = new HashMap<>();
                userInfo.put(NotificationCenter.Keys.NOTIFICATION_DATA, versionsData);

                NotificationCenter.getInstance().postNotification(52, userInfo);
            }
        } catch (Exception ex) {
            errorCode = 4;
            onFailure();
        }
    }
}
