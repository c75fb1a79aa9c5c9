/*
 * Notification payload carrying a list of article-price strings, alongside the error descriptor
 * inherited from the base class.
 */
package com.brimeto.core.notificationObjects;

import java.util.ArrayList;

public class ArticlePriceInStoreNotificationData extends BaseNotificationData {
    public ArrayList<String> articlesPriceAtStore;
}
