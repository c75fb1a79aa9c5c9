/*
 * Notification payload that adds no fields of its own to the base data.
 */
package com.brimeto.core.notificationObjects.bunny;

public class SetUserSaleLocationInfoNotificationData extends BaseBunnyNotificationData {

    public SetUserSaleLocationInfoNotificationData() {
        super();
    }
}
