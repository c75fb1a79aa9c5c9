/*
 * Mirrors one address split into parts, each part a string that stays null when its key is absent.
 * The *_type fields sit beside the parts they go with, so block, house and flat pair with
 * blockType, houseType and flatType.
 */
package com.brimeto.newCore.jsonMirrors.dadata;

import com.google.gson.annotations.SerializedName;

public class NormalizeAddressJM {
    @SerializedName("city")
    public String city;

    @SerializedName("source")
    public String source;

    /**
     * Kept as a string, so leading zeros survive.
     */
    @SerializedName("postal_code")
    public String postalCode;

    @SerializedName("settlement")
    public String settlement;

    @SerializedName("region")
    public String region;

    @SerializedName("block")
    public String block;

    @SerializedName("area")
    public String area;

    @SerializedName("street")
    public String street;

    @SerializedName("house")
    public String house;

    @SerializedName("flat")
    public String flat;

    @SerializedName("country")
    public String country;

    @SerializedName("block_type")
    public String blockType;

    @SerializedName("house_type")
    public String houseType;

    @SerializedName("flat_type")
    public String flatType;
}
