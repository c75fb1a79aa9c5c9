/*
 * Notification payload pairing an order id with its status string and a Date.
 */
package com.brimeto.core.notificationObjects.bunny;

import java.util.Date;

public class OrderStatusNotificationData extends BaseBunnyNotificationData {

    public String orderId;

    public String status;

    public Date date;

}
