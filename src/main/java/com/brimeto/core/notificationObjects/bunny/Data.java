/*
 * Gson-mapped name/value string pair, used as the entries of Metadata's data list.
 */
package com.brimeto.core.notificationObjects.bunny;

import com.google.gson.annotations.SerializedName;

public class Data {
    @SerializedName("name")
    public String name;

    @SerializedName("value")
    public String value;
}
