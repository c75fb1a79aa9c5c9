/*
 * Holds the address, coordinates and directions text of a sale location. It is mapped from JSON by
 * Gson and stored as an ORMLite row that SaleLocation references through its location field.
 */
package com.brimeto.core.data.salelocation;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brimeto.core.sync.Required;

import java.io.Serializable;

@DatabaseTable
public class Location implements Serializable {

    /**
     * Primary key with no JSON name given here. SaleLocation keeps only this value in its own row
     * and loads the rest on read.
     */
    @DatabaseField(id = true)
    public String id;

    @Required
    @DatabaseField
    @SerializedName("address")
    public String address;

    @Required
    @DatabaseField
    @SerializedName("latitude")
    public float latitude;

    @Required
    @DatabaseField
    @SerializedName("longitude")
    public float longitude;

    @Required
    @DatabaseField
    @SerializedName("directions_html")
    public String directions;

    @Override
    public String toString() {
        return "{"
                + "id: " + id
                + ", address: " + address
                + ", latitude: " + latitude
                + ", longitude: " + longitude
                + ", directions: " + directions
                + "}";
    }
}
