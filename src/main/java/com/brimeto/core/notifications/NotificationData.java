package com.brimeto.core.notifications;

import com.brimeto.core.notificationObjects.BaseNotificationData;

/** Notification payload carrying the tab bar's new height. */
public class NotificationData extends BaseNotificationData {
    public int height;
}
