/*
 * Gson-mapped opening hours for one day; its keys are PascalCase, unlike the snake_case keys of
 * the other models here.
 */
package com.brimeto.core.notificationObjects.bunny;

import com.google.gson.annotations.SerializedName;

public class Hours {
    @SerializedName("DayOfWeek")
    public String dayOfWeek;

    @SerializedName("OpenTime")
    public String openTime;

    @SerializedName("CloseTime")
    public String closeTime;
}
