/*
 * Notification payload holding one sale location's info, with the errors list from the bunny base
 * class.
 */
package com.brimeto.core.notificationObjects;

import com.brimeto.core.data.support.SaleLocationInfo;
import com.brimeto.core.notificationObjects.bunny.BaseBunnyNotificationData;

public class SaleLocationsNotificationData extends BaseBunnyNotificationData {
    public SaleLocationInfo saleLocationInfo;
}
