/*
 * Gson target for the user profile. Snake_case server keys map to camelCase fields, and
 * unannotated fields use their own names. Phone, email and account confirmation are tracked by
 * separate flags.
 */
package com.brimeto.core.data.user;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/** The signed-in user's profile as the server returns it and the app caches it. */
public class UserInfoDescriptor {

    @SerializedName("user_id")
    public String userId;

    public String name;

    public String surname;

    public String email;

    @SerializedName("mobile_phone")
    public String mobilePhone;

    @SerializedName("crm_card_id")
    public String crmCardId;

    @SerializedName("is_confirmed")
    public boolean isConfirmed;

    @SerializedName("is_crm_registered")
    public boolean isCrmRegistered;

    @SerializedName("is_mobile_phone_confirmed")
    public boolean isMobilePhoneConfirmed;

    @SerializedName("is_email_confirmed")
    public boolean isEmailConfirmed;

    /**
     * The server's "sex" key lands here as a raw string.
     */
    @SerializedName("sex")
    public String gender;

    /**
     * Kept as the raw server string and not parsed into a date.
     */
    public String birthday;

    @SerializedName("crm_active_card")
    public ActiveCard activeCard;

    public ArrayList<UserBonuses> bonuses;
}
