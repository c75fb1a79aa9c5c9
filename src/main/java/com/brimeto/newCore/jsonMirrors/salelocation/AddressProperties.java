/*
 * Holds one address name, annotated for both Jackson and Gson under the same key. It is
 * Serializable so it can be written with Java serialization inside an enclosing object.
 */
package com.brimeto.newCore.jsonMirrors.salelocation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AddressProperties implements Serializable{

  @Expose
  @JsonProperty("address_object_name")
  @SerializedName("address_object_name")
  public String addressObjectName;
}
