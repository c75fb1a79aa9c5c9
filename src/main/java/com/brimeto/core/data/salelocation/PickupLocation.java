/*
 * Describes one pickup point, with title, city, address, coordinates, nearby subway names and an
 * active flag. It is mapped from JSON and stored as an ORMLite table row.
 */
package com.brimeto.core.data.salelocation;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brimeto.core.sync.Required;

import java.io.Serializable;

@DatabaseTable
public class PickupLocation implements Serializable {

    /**
     * Unlike Location and Manager, the key here comes straight from the JSON id, so saving the
     * same pickup point again reuses one row key.
     */
    @Required
    @DatabaseField(id = true)
    @SerializedName("id")
    public String id;

    @Required
    @DatabaseField
    @SerializedName("title")
    public String title;

    /**
     * Kept per point, so inactive points stay stored next to active ones.
     */
    @Required
    @DatabaseField
    @SerializedName("is_active")
    public boolean isActive;

    @Required
    @DatabaseField
    @SerializedName("city_name")
    public String cityName;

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

    /**
     * All station names share one string column rather than a separate table.
     */
    @Required
    @DatabaseField
    @SerializedName("subway_stations_names")
    public String subwayStationsNames;

    @Override
    public String toString() {
        return "{"
                + "id: " + id
                + ", title: " + title
                + ", isActive: " + isActive
                + ", cityName: " + cityName
                + ", address: " + address
                + ", latitude: " + latitude
                + ", longitude: " + longitude
                + ", subwayStationsNames: " + subwayStationsNames
                + "}";
    }
}
