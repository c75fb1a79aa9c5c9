/*
 * Notification payload for authorization: a user info descriptor, a withExtra flag and a password
 * string.
 */
package com.brimeto.core.notificationObjects.bunny;

import com.brimeto.core.data.user.UserInfoDescriptor;

public class AuthorizeNotificationData extends BaseBunnyNotificationData {
    public UserInfoDescriptor userInfoDescriptor;
    public boolean withExtra;
    public String password;

}
