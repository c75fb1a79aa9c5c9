/*
 * Maps one contact entry with a type and its opening hours, for both Jackson and Gson.
 * Serializable is needed because PickupLocationAllShortJM stores its contact list as a
 * Java-serialized database column.
 */
package com.brimeto.newCore.jsonMirrors.salelocation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Contact implements Serializable{

  @Expose
  @JsonProperty("type")
  @SerializedName("type")
  public String type;
  @Expose
  @JsonProperty("hours")
  @SerializedName("hours")
  public ArrayList<Hour> hours;
}
