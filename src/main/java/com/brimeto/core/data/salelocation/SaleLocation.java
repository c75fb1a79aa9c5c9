/*
 * Models one sale location as read from JSON and stored with ORMLite. Its address, manager and
 * picture gallery live in their own tables. Each is a foreign field whose key is stored in this
 * row, with automatic creation and refresh turned on, so reading a sale location also fills those
 * objects. Pickup points are linked through PickupInSaleLocation rows, loaded eagerly as a
 * collection. toString prints the nested objects through their own toString but leaves the pickup
 * collection out.
 */
package com.brimeto.core.data.salelocation;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.brimeto.core.sync.Required;
import com.brimeto.core.data.support.PickupInSaleLocation;

import java.io.Serializable;
import java.util.Collection;

@DatabaseTable
public class SaleLocation implements Serializable {

    @Required
    @SerializedName("id")
    @DatabaseField(id = true)
    public String id;

    @Required
    @SerializedName("title")
    @DatabaseField
    public String title;

    @Required
    @SerializedName("short_title")
    @DatabaseField
    public String shortTitle;

    /**
     * foreignAutoRefresh fills the Location fields when this row is read, instead of leaving an
     * object that holds only its id.
     */
    @Required
    @SerializedName("location")
    @DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    public Location location;

    @Required
    @SerializedName("has_basket")
    @DatabaseField
    public boolean hasBasket;

    @Required
    @SerializedName("has_online_payments")
    @DatabaseField
    public boolean hasOnlinePayments;

    @Required
    @SerializedName("phone")
    @DatabaseField
    public String phone;

    @Required
    @SerializedName("open_hours")
    @DatabaseField
    public String openHours;

    @Required
    @SerializedName("manager")
    @DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    public Manager manager;

    @Required
    @SerializedName("sale_location_group_id")
    @DatabaseField
    public String saleLocationGroupId;

    @Required
    @SerializedName("days_order_reserve")
    @DatabaseField
    public int daysOrderReserve;

    @Required
    @SerializedName("sap_code")
    @DatabaseField
    public String sapCode;

    /**
     * The JSON images object fills this gallery, which is stored as its own row like location and
     * manager.
     */
    @Required
    @SerializedName("images")
    @DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    public SaleLocationGallery gallery;

    /**
     * Mapped from the user_can_select_this_sale_location key.
     */
    @Required
    @SerializedName("user_can_select_this_sale_location")
    @DatabaseField
    public boolean selectable;

    @Required
    @SerializedName("is_virtual")
    @DatabaseField
    public boolean isVirtual;

    @Required
    @SerializedName("is_metro")
    @DatabaseField
    public boolean isMetro;


    @ForeignCollectionField(eager = true)
    public Collection<PickupInSaleLocation> pickupInSaleLocations;

    @Override
    public String toString() {
        return "{"
                + "id: " + id
                + ", title: " + title
                + ", shortTitle: " + shortTitle
                + ", location: " + location
                + ", hasBasket: " + hasBasket
                + ", hasOnlinePayments: " + hasOnlinePayments
                + ", phone: " + phone
                + ", openHours: " + openHours
                + ", manager: " + manager
                + ", saleLocationGroupId: " + saleLocationGroupId
                + ", daysOrderReserve: " + daysOrderReserve
                + ", sapCode: " + sapCode
                + ", gallery: " + gallery
                + ", selectable: " + selectable
                + ", isVirtual: " + isVirtual
                + ", isMetro: " + isMetro
                + "}";
    }
}
