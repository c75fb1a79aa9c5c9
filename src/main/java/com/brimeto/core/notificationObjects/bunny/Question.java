/*
 * Gson-mapped product question with its id, author name and email, text, creation date and nested
 * Answer list; answers_count and creation_date are kept as strings rather than numbers or dates.
 */
package com.brimeto.core.notificationObjects.bunny;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Question {
    @SerializedName("question_id")
    public String questionId;

    @SerializedName("answers")
    public ArrayList<Answer> answerArrayList;

    @SerializedName("name")
    public String name;

    @SerializedName("email")
    public String email;

    @SerializedName("text")
    public String text;

    @SerializedName("creation_date")
    public String creationDate;

    @SerializedName("answers_count")
    public String answersCount;
}
