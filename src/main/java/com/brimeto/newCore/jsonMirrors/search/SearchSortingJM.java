/*
 * Gson mirror of one sorting option: a title plus sort_type and sort_order strings, layered on
 * BaseBunnyNotificationData.
 */
package com.brimeto.newCore.jsonMirrors.search;

import com.google.gson.annotations.SerializedName;
import com.brimeto.core.notificationObjects.bunny.BaseBunnyNotificationData;

public class SearchSortingJM extends BaseBunnyNotificationData {

    @SerializedName("title")
    public String title;

    @SerializedName("sort_type")
    public String sortType;

    @SerializedName("sort_order")
    public  String sortOrder;
}
