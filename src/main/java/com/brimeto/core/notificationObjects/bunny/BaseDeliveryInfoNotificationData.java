/*
 * Wraps delivery info for one article and offers null-tolerant shortcuts into its standard pickup
 * and standard delivery parts. Each getter returns a fallback when baseDeliveryInfo or the part it
 * needs is null: -1 for the pickup count and the price, null for the date and false for the
 * possibility flag.
 */
package com.brimeto.core.notificationObjects.bunny;

import com.brimeto.core.data.salelocation.BaseDeliveryInfo;

import java.util.Date;

public class BaseDeliveryInfoNotificationData extends BaseBunnyNotificationData {

    public int article;

    public BaseDeliveryInfo baseDeliveryInfo;

    /**
     * With no standard pickup this returns -1, so callers must tell -1 apart from a real count of
     * 0.
     */
    public int getPickupPointsCount() {
        return baseDeliveryInfo == null || baseDeliveryInfo.getStandardPickup() == null ? -1 : baseDeliveryInfo.getStandardPickup().getPickupLocations();
    }

    public int getMinimalDeliveryPrice() {
        return baseDeliveryInfo == null || baseDeliveryInfo.getStandardDelivery() == null ? -1 : baseDeliveryInfo.getStandardDelivery().getPrice();
    }

    public Date getMinimalDeliveryDate() {
        return baseDeliveryInfo == null || baseDeliveryInfo.getStandardDelivery() == null ? null : baseDeliveryInfo.getStandardDelivery().getTimeISO8601();
    }

    public boolean isMinimalDeliveryPossible() {
        return baseDeliveryInfo != null && baseDeliveryInfo.getStandardDelivery() != null && baseDeliveryInfo.getStandardDelivery().isPossible();
    }

}
