/*
 * Notification payload wrapping an AppVersions object beside the inherited error descriptor.
 */
package com.brimeto.core.notificationObjects;

import com.brimeto.core.data.support.AppVersions;

public class VersionsNotificationData extends BaseNotificationData {
    public AppVersions appVersions;
}
