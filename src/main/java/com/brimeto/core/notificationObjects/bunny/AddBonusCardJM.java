/*
 * Gson-mapped payload that reads the user_id key into userId, plus the inherited errors list.
 */
package com.brimeto.core.notificationObjects.bunny;

import com.google.gson.annotations.SerializedName;

public class AddBonusCardJM extends BaseBunnyNotificationData {

    @SerializedName("user_id")
    public String userId;
}
