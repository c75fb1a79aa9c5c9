/*
 * Maps a lookup response of service items with Gson. Each item carries its article, descriptive
 * text, price fields, a sale location id and lists of goods and works. List fields stay null when
 * their keys are missing, and the boxed Integer and Boolean fields are null rather than 0 or
 * false.
 */
package com.brimeto.newCore.jsonMirrors.promo.service;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FindByArticleJM {
    @SerializedName("service_items")
    @Expose
    public List<ServiceItem> serviceItems = null;

    public class ServiceItem {

        @SerializedName("article")
        @Expose
        public Integer article;
        @SerializedName("features")
        @Expose
        public String features;
        @SerializedName("description")
        @Expose
        public String description;
        @SerializedName("goods")
        @Expose
        public List<String> goods = null;
        @SerializedName("item")
        @Expose
        public Integer item;
        @SerializedName("is_enabled")
        @Expose
        public Boolean isEnabled;
        @SerializedName("price")
        @Expose
        public Integer price;
        @SerializedName("price_comment")
        @Expose
        public String priceComment;
        @SerializedName("sale_location_id")
        @Expose
        public String saleLocationId;
        @SerializedName("title")
        @Expose
        public String title;
        @SerializedName("works")
        @Expose
        public List<String> works = null;

    }

}
