/*
 * Gson-mapped contact entry for a pickup location: a type string and a list of Hours records.
 */
package com.brimeto.core.notificationObjects.bunny;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ContactsPickUpLocation {
    @SerializedName("type")
    public String typeContacts;

    @SerializedName("hours")
    public ArrayList<Hours> arrayListHours;
}
