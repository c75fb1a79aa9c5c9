/*
 * Maps one question with Gson, including its nested answers as AnswersJM entries. The list stays
 * null when "answers" is absent. answersCount is kept as a string here, whereas
 * QuestionListJM.Stats reads counts as int.
 */
package com.brimeto.newCore.jsonMirrors.question;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class QuestionJM {

  @SerializedName("question_id")
  @Expose
  public String questionId;
  @SerializedName("name")
  @Expose
  public String name;
  @SerializedName("email")
  @Expose
  public String email;
  @SerializedName("text")
  @Expose
  public String text;
  @SerializedName("creation_date")
  @Expose
  public String creationDate;
  @SerializedName("answers")
  @Expose
  public ArrayList<AnswersJM> arrayListAnswers;
  @SerializedName("answers_count")
  @Expose
  public String answersCount;
}
