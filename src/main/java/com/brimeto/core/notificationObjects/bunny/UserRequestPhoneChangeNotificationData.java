package com.brimeto.core.notificationObjects.bunny;

/**
 * Данные оповещения о запросе на смену телефона
 */
public class UserRequestPhoneChangeNotificationData extends BaseBunnyNotificationData {

    /**
     * Identifier of the phone change action; null until assigned.
     */
    public String actionId;

    public UserRequestPhoneChangeNotificationData() {
        super();
    }
}
