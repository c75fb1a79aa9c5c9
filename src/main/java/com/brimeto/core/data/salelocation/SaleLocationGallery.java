/*
 * Holds the main picture reference of a sale location, stored as its own ORMLite row and read from
 * the JSON images object of SaleLocation.
 */
package com.brimeto.core.data.salelocation;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class SaleLocationGallery implements Serializable {

    @DatabaseField(id = true)
    public String id;

    @DatabaseField
    @SerializedName("main_picture")
    public String mainPicture;

    @Override
    public String toString() {
        return "{"
                + "id: " + id
                + ", mainPicture: " + mainPicture
                + "}";
    }
}
