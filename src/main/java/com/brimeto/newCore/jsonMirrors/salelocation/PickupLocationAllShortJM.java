/*
 * Serves both as a Gson mirror of a short pickup location and as an ORMLite table row, with id as
 * the primary key. Fields annotated @DatabaseField are persisted. List fields use
 * DataType.SERIALIZABLE, so they are stored as Java-serialized bytes and their elements must be
 * Serializable. paymentOptions is mapped from JSON but not persisted, and timeStamp is persisted
 * but never read from JSON. getWorkingHours reads the hours of the "MainContact" entry from
 * contacts.
 */
package com.brimeto.newCore.jsonMirrors.salelocation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * JSON mirror object for all pickup locations short
 */
@DatabaseTable
public class PickupLocationAllShortJM {

  @Expose
  @SerializedName("id")
  @DatabaseField(id = true)
  public String id;
  @Expose
  @SerializedName("subway_stations")
  @DatabaseField(dataType = DataType.SERIALIZABLE)
  public ArrayList<String> subwayStations;
  @Expose
  @SerializedName("title")
  @DatabaseField
  public String title;
  @Expose
  @SerializedName("longitude")
  @DatabaseField
  public double longitude;
  @Expose
  @SerializedName("pedestrian_route_text")
  @DatabaseField
  public String pedestrainRouteText;
  @Expose
  @SerializedName("latitude")
  @DatabaseField
  public double latitude;
  @Expose
  @JsonProperty("payment_options")
  @SerializedName("payment_options")
  public ArrayList<PaymentType> paymentOptions;
  @Expose
  @JsonProperty("contacts")
  @SerializedName("contacts")
  @DatabaseField(dataType = DataType.SERIALIZABLE)
  public ArrayList<Contact> contacts;
  @Expose
  @JsonProperty("site_owner")
  @SerializedName("site_owner")
  @DatabaseField
  public String siteOwner;
  @Expose
  @SerializedName("type")
  @DatabaseField
  public String type;
  @Expose
  @SerializedName("max_storage_duration")
  @DatabaseField
  public int maxStorageDuration;
  @DatabaseField
  public long timeStamp;

  /**
   * Scans contacts in order and returns the hours of the first one whose type equals "MainContact"
   * exactly, with case counting. It returns that contact's own list instead of a copy. It returns
   * null when contacts is null or no entry matches, so callers must handle null.
   */
  public ArrayList<Hour> getWorkingHours() {
    if (contacts != null) {
      for (Contact contact : contacts) {
        if ("MainContact".equals(contact.type)) {
          return contact.hours;
        }
      }
    }
    return null;
  }

  public class PaymentType implements Serializable {
    @Expose
    @JsonProperty("is_enabled")
    @SerializedName("is_enabled")
    public boolean isEnabled;
    @Expose
    @JsonProperty("comment")
    @SerializedName("comment")
    public String comment;
    @Expose
    @JsonProperty("id")
    @SerializedName("id")
    public String id;

  }
}
