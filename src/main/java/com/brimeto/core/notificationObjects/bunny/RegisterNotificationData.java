/*
 * Notification payload holding registration fields, namely email, name, surname, phone and
 * password, plus a user id.
 */
package com.brimeto.core.notificationObjects.bunny;

public class RegisterNotificationData extends BaseBunnyNotificationData {
    public String email;
    public String name;
    public String surname;
    public String phone;
    public String password;
    public String userId;
}
