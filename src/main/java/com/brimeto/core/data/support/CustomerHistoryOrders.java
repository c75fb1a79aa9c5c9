/*
 * Gson target that maps the server's customer keys onto differently named fields. Every value, the
 * address included, stays a plain string.
 */
package com.brimeto.core.data.support;

import com.google.gson.annotations.SerializedName;

/** Customer block ("client_info") of an order return. */
public class CustomerHistoryOrders {

    @SerializedName("surname")
    public String customerSurname;

    @SerializedName("name")
    public String customerName;

    @SerializedName("middlename")
    public String middleName;

    @SerializedName("address")
    public String addressUser;

    @SerializedName("phone")
    public String customerPhone;

    @SerializedName("email")
    public String customerEmail;
}
