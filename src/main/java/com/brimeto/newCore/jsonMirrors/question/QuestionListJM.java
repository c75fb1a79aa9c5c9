/*
 * Maps a question list response with Gson: the questions as QuestionJM entries plus totals in a
 * nested Stats object.
 */
package com.brimeto.newCore.jsonMirrors.question;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class QuestionListJM {

  @SerializedName("questions")
  @Expose
  public ArrayList<QuestionJM> questionsArray;
  @SerializedName("stats")
  @Expose
  public Stats stats;

  public class Stats {
    @SerializedName("answers_count")
    @Expose
    public int answersCount;
    @SerializedName("questions_count")
    @Expose
    public int questionCount;
  }
}
