/*
 * Notification payload holding campaign injections read from the injections key, plus an
 * unannotated integer data model code.
 */
package com.brimeto.core.notificationObjects.bunny;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GetCampaignItemsNotificationData extends BaseBunnyNotificationData {
    @SerializedName("injections")
    public ArrayList<Injection> injections;

    public int dataModelCode;
}
