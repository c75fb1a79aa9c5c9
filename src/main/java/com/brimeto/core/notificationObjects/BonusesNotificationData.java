/*
 * Notification payload pairing an item id, set at construction, with a bonus value that stays 0.0f
 * until assigned.
 */
package com.brimeto.core.notificationObjects;

public class BonusesNotificationData extends BaseNotificationData {
    public int itemId;
    public float bonusValue;

    public BonusesNotificationData(int itemId) {
        this.itemId = itemId;
    }
}
