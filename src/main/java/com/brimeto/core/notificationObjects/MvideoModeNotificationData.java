/*
 * Notification payload carrying the mvideoMode flag, which is false unless set.
 */
package com.brimeto.core.notificationObjects;

public class MvideoModeNotificationData extends BaseNotificationData {
    public boolean mvideoMode = false;
}
