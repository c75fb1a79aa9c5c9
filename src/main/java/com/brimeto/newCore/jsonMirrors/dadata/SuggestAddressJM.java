/*
 * Mirrors a list of address suggestions; each pairs a value string with a data object of address
 * parts, all strings. Missing keys leave fields null, including suggestions itself when the reply
 * lacks that key.
 */
package com.brimeto.newCore.jsonMirrors.dadata;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SuggestAddressJM {

    @SerializedName("suggestions")
    public ArrayList<Suggest> suggestions;

    public class Suggest {
        @SerializedName("value")
        public String value;

        /**
         * Null when a suggestion comes without a data object, so check it before reading its
         * parts.
         */
        @SerializedName("data")
        public SuggestData data;
    }

    /**
     * Each place level comes as a name plus a separate *_type string, for example region with
     * regionType and street with streetType.
     */
    public class SuggestData{
        /**
         * A string, so leading zeros in the code are kept.
         */
        @SerializedName("postal_code")
        public String postalCode;

        @SerializedName("country")
        public String country;

        @SerializedName("region")
        public String region;

        @SerializedName("tax_office")
        public String taxOffice;

        @SerializedName("area")
        public String area;

        @SerializedName("settlement_type")
        public String settlementType;

        @SerializedName("street")
        public String street;

        @SerializedName("settlement")
        public String settlement;

        @SerializedName("area_type")
        public String areaType;

        @SerializedName("region_type")
        public String regionType;

        @SerializedName("city_type")
        public String cityType;

        @SerializedName("kladr_id")
        public String kladrId;

        @SerializedName("house_type")
        public String houseType;

        @SerializedName("city")
        public String city;

        @SerializedName("house")
        public String house;

        @SerializedName("street_type")
        public String streetType;

        @SerializedName("okato")
        public String okato;
    }
}
