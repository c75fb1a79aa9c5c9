/*
 * Notification payload carrying the new Android Configuration for an orientation change.
 */
package com.brimeto.core.notificationObjects;

import android.content.res.Configuration;

public class OrientationChangeNotificationData extends BaseNotificationData {
    public Configuration newConfig;
}
