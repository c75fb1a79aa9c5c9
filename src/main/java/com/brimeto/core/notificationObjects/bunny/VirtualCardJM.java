/*
 * Gson-mapped notification payload for a virtual card, where @SerializedName binds the JSON keys
 * card_number and user_id to the camel-case fields.
 */
package com.brimeto.core.notificationObjects.bunny;

import com.google.gson.annotations.SerializedName;

/**
 * Виртуальная карта.
 * <p>
 * Данные модели.
 */
@SuppressWarnings("WeakerAccess,unused")
public class VirtualCardJM extends BaseBunnyNotificationData {
    @SerializedName("card_number")
    public String cardNumber;
    @SerializedName("user_id")
    public String userId;
}
