/*
 * Notification payload wrapping a compare-item result; it extends BaseNotificationData directly,
 * so unlike its package neighbours it has no errors list.
 */
package com.brimeto.core.notificationObjects.bunny;

import com.brimeto.core.data.bunnyObjects.CompareItemResult;
import com.brimeto.core.notificationObjects.BaseNotificationData;

public class CompareItemNotificationData extends BaseNotificationData {
    public CompareItemResult compareItemResult;
}
