/*
 * Notification payload carrying an order id string, plus the inherited errors list.
 */
package com.brimeto.core.notificationObjects.bunny;

public class AddOrderNotificationData extends BaseBunnyNotificationData {
    public String orderId;
}
