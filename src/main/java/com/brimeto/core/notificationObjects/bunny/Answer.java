/*
 * Gson-mapped answer to a product question, listed inside Question: author name and email, text, a
 * creation date kept as a raw string, expert and vendor flags, and the answer id.
 */
package com.brimeto.core.notificationObjects.bunny;

import com.google.gson.annotations.SerializedName;

public class Answer {

    @SerializedName("name")
    public String name;

    @SerializedName("text")
    public String text;

    @SerializedName("creation_date")
    public String creationDate;

    @SerializedName("from_expert")
    public boolean fromExpert;

    @SerializedName("from_vendor")
    public boolean fromVendor;

    @SerializedName("email")
    public String email;

    @SerializedName("answer_id")
    public String answer_id;

}
