/*
 * Maps one answer to a question with Gson; QuestionJM holds a list of these. The flags fromExpert
 * and fromVendor are primitives, so a missing key leaves them false rather than null.
 */
package com.brimeto.newCore.jsonMirrors.question;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AnswersJM {

  @SerializedName("name")
  @Expose
  public String name;
  @SerializedName("answer_id")
  @Expose
  public String answer_id;
  @SerializedName("creation_date")
  @Expose
  public String creationDate;
  @SerializedName("email")
  @Expose
  public String email;
  @SerializedName("text")
  @Expose
  public String text;
  @SerializedName("from_expert")
  @Expose
  public boolean fromExpert;
  @SerializedName("from_vendor")
  @Expose
  public boolean fromVendor;
}
