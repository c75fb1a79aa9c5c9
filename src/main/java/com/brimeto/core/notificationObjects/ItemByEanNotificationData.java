/*
 * Notification payload linking an EAN string to a title and an integer article number.
 */
package com.brimeto.core.notificationObjects;

public class ItemByEanNotificationData extends BaseNotificationData {

    public String ean;
    public String title;
    public int article;

}
