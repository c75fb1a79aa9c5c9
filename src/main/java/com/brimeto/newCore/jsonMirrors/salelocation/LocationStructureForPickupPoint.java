/*
 * Wraps the address properties of a pickup point, mapped from the "address_properties" key by both
 * Jackson and Gson. It is Serializable so it can be stored inside serialized enclosing objects.
 */
package com.brimeto.newCore.jsonMirrors.salelocation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LocationStructureForPickupPoint implements Serializable

{

  @Expose
  @JsonProperty("address_properties")
  @SerializedName("address_properties")
  public AddressProperties addressProperties;


}
