/*
 * Notification payload that adds no fields; its constructor just calls the base constructor.
 */
package com.brimeto.core.notificationObjects.bunny;

public class UpdateUserInfoNotificationData extends BaseBunnyNotificationData {
    public UpdateUserInfoNotificationData() {
        super();
    }
}
