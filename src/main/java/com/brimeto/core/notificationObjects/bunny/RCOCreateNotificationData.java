/*
 * Notification payload carrying the rcoID string, plus the inherited errors list.
 */
package com.brimeto.core.notificationObjects.bunny;

public class RCOCreateNotificationData extends BaseBunnyNotificationData {
    public String rcoID;
}
