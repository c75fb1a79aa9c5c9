/*
 * Notification payload carrying a new height together with enlarged and shrinked flags for a
 * navigation view resize.
 */
package com.brimeto.core.notificationObjects;

public class NavigationViewResizeNotificationData extends BaseNotificationData {
    public int newHeight;
    public boolean enlarged;
    public boolean shrinked;
}
