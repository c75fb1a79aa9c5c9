/*
 * Notification payload carrying a user id string, plus the errors list inherited from the bunny
 * base class.
 */
package com.brimeto.core.notificationObjects;

import com.brimeto.core.notificationObjects.bunny.BaseBunnyNotificationData;

public class UserAuthorizationViaSmsNotificationData extends BaseBunnyNotificationData {
    public String userId;
}
