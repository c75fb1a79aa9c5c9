/*
 * Describes a group of sale locations with a name, a map centre and a zoom level, read from JSON
 * and stored through ORMLite. It also picks the group whose centre lies closest to a device
 * position.
 */
package com.brimeto.core.data.salelocation;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brimeto.core.sync.Required;
import com.brimeto.core.CoreUtils;

import java.io.Serializable;
import java.util.ArrayList;

@DatabaseTable
public class SaleLocationGroup implements Serializable {

    @Required
    @DatabaseField(id = true)
    @SerializedName("sale_location_group_id")
    public String id;

    @Required
    @DatabaseField
    @SerializedName("name")
    public String name;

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
    @SerializedName("zoom")
    public float zoom;

    @Required
    @SerializedName("is_all_sale_locations_old_stock")
    public boolean isClosed;

    @Override
    public String toString() {
        return "{"
                + "id: " + id
                + ", name: " + name
                + ", latitude: " + latitude
                + ", longitude: " + longitude
                + ", zoom: " + zoom
                + "}";
    }

    /**
     * Written with the full android.location name because this package has its own Location class.
     * Scans the list once, and the strict < keeps the first of equal distances: distances 5, 2, 2
     * pick the second group. An empty list returns null. A NaN distance never replaces the best,
     * so a list where every distance is NaN also returns null.
     */
    public static SaleLocationGroup getNearestSaleLocationGroup(android.location.Location location, ArrayList<SaleLocationGroup> saleLocationGroups) {
        SaleLocationGroup nearestSaleLocationGroup = null;
        double nearestDistance = Double.MAX_VALUE;
        for (int i = 0; i < saleLocationGroups.size(); i++) {
            SaleLocationGroup saleLocationGroup = saleLocationGroups.get(i);
            double distanceBetween = CoreUtils.distanceKm(saleLocationGroup.latitude,
                    saleLocationGroup.longitude,
                    location.getLatitude(),
                    location.getLongitude());
            if (distanceBetween < nearestDistance) {
                nearestDistance = distanceBetween;
                nearestSaleLocationGroup = saleLocationGroup;
            }
        }
        return nearestSaleLocationGroup;
    }
}
