/*
 * Holds the name, photo reference and description of a sale location manager, mapped from JSON and
 * stored in its own ORMLite table that SaleLocation points to.
 */
package com.brimeto.core.data.salelocation;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brimeto.core.sync.Required;

import java.io.Serializable;

@DatabaseTable
public class Manager implements Serializable {

    /**
     * Primary key with no JSON name given; it is the value SaleLocation stores to refer to this
     * row.
     */
    @DatabaseField(id = true)
    public String id;

    @Required
    @DatabaseField
    @SerializedName("photo")
    public String photo;

    @Required
    @DatabaseField
    @SerializedName("name")
    public String name;

    @Required
    @DatabaseField
    @SerializedName("description")
    public String description;

    @Override
    public String toString() {
        return "{"
                + "id: " + id
                + ", photo: " + photo
                + ", name: " + name
                + ", description: " + description
                + "}";
    }
}
