/*
 * Notification payload holding a list of subscription subtypes; its no-argument constructor only
 * delegates to the base constructor.
 */
package com.brimeto.core.notificationObjects.bunny;

import com.brimeto.core.data.bunnyObjects.SubscriptionSubtype;

import java.util.ArrayList;

/**
 * Список потдисок
 * <p>
 * Класс данных.
 */
public class SubscriptionSubtypeNotificationData extends BaseBunnyNotificationData {

    public ArrayList<SubscriptionSubtype> subtypes;

    public SubscriptionSubtypeNotificationData() {
        super();
    }
}
