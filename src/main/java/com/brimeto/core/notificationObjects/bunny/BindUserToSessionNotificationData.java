/*
 * Notification payload returning a user info descriptor for binding a user to a session, plus the
 * errors list.
 */
package com.brimeto.core.notificationObjects.bunny;

import com.brimeto.core.data.user.UserInfoDescriptor;

public class BindUserToSessionNotificationData extends BaseBunnyNotificationData {
    public UserInfoDescriptor userInfoDescriptor;

}
