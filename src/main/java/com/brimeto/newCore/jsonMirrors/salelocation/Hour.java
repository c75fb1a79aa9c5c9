/*
 * Maps one day of opening hours for both Jackson and Gson, using PascalCase keys unlike the
 * snake_case of the other mirrors. Opening and closing times stay raw strings with no parsing.
 * Serializable lets Hour lists be stored inside serialized Contact lists.
 */
package com.brimeto.newCore.jsonMirrors.salelocation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Hour implements Serializable{

  @Expose
  @JsonProperty("DayOfWeek")
  @SerializedName("DayOfWeek")
  public String dayOfWeek;
  @Expose
  @JsonProperty("HasBreak")
  @SerializedName("HasBreak")
  public boolean hasBreak;
  @Expose
  @JsonProperty("CloseTime")
  @SerializedName("CloseTime")
  public String closeTime;
  @Expose
  @JsonProperty("IsActive")
  @SerializedName("IsActive")
  public boolean isActive;
  @Expose
  @JsonProperty("Comment")
  @SerializedName("Comment")
  public String comment;
  @Expose
  @JsonProperty("OpenTime")
  @SerializedName("OpenTime")
  public String openTime;

}
