/*
 * Gson mirror of a short favorite item: top-level identity, brand, quantity, price and stock
 * status, plus an Extras block nesting categories, colors, rating and per-city stock. Every field
 * carries @Expose, so a Gson instance set to skip unexposed fields still fills all of them. The
 * nested types are inner classes of this mirror, and each is matched to its JSON object by its
 * SerializedName keys.
 */
package com.brimeto.newCore.jsonMirrors.userChannel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brimeto.core.data.item.CategoriesItem;
import com.brimeto.core.data.item.ItemPrice;

import java.util.ArrayList;

public class FavoriteItemsShortJM {

    /**
     * Boxed Integer fields stay null when their key is missing, so callers can tell an absent
     * value from zero.
     */
    @Expose
    @SerializedName("article")
    public Integer article;
    @Expose
    @SerializedName("slug")
    public String slug;
    @Expose
    @SerializedName("title")
    public String title;
    @Expose
    @SerializedName("brand_title")
    public String brandTitle;
    @Expose
    @SerializedName("quantity")
    public Integer quantity;
    @Expose
    @SerializedName("price")
    public Integer price;
    /**
     * Parsed straight into the ItemPrice.StockStatus enum, where Gson gives null for a value the
     * enum does not know; CityStock keeps stock_status as a raw String instead.
     */
    @Expose
    @SerializedName("stock_status")
    public ItemPrice.StockStatus stockStatus;
    @Expose
    @SerializedName("extras")
    public Extras extras;


    /**
     * One entry of Extras.city_stock: availability, price and ordering flags for a single sale
     * location.
     */
    public class CityStock {

        @Expose
        @SerializedName("quantity")
        public Integer quantity;
        @Expose
        @SerializedName("price")
        public Integer price;
        @Expose
        @SerializedName("stock_status")
        public String stockStatus;
        @Expose
        @SerializedName("sale_location_phone")
        public String saleLocationPhone;
        @Expose
        @SerializedName("sale_location_title")
        public String saleLocationTitle;
        @Expose
        @SerializedName("sale_location")
        public String saleLocation;
        @Expose
        @SerializedName("user_can_order")
        public Boolean userCanOrder;
        @Expose
        @SerializedName("buy_button_type")
        public String buyButtonType;

    }

    public class Extras {
        @Expose
        @SerializedName("product_subtype")
        public String productSubtype;
        @Expose
        @SerializedName("benefits")
        public ArrayList<String> benefits = null;
        @Expose
        @SerializedName("parent_categories")
        public ArrayList<ParentCategory> parentCategories = null;
        @Expose
        @SerializedName("brand_slug")
        public String brandSlug;
        @Expose
        @SerializedName("categories")
        public ArrayList<CategoriesItem> categories = null;
        @Expose
        @SerializedName("product_type")
        public String productType;
        @Expose
        @SerializedName("colors")
        public ArrayList<Color> colors = null;
        @Expose
        @SerializedName("model")
        public String model;
        /**
         * These primitive ints read 0 when the key is missing, so a missing old price cannot be
         * told apart from a real zero.
         */
        @Expose
        @SerializedName("old_price_percent_difference")
        public int oldPricePercentDifference;
        @Expose
        @SerializedName("old_price_difference")
        public int oldPriceDifference;
        @Expose
        @SerializedName("old_price")
        public int oldPrice;
        @Expose
        @SerializedName("active_campaigns")
        public ArrayList<String> activeCampaigns = null;
        @Expose
        @SerializedName("rating")
        public Rating rating;
        @Expose
        @SerializedName("city_stock")
        public ArrayList<CityStock> cityStock = null;
        /**
         * buy_button_type and user_can_order also appear per city in CityStock; these copies sit
         * on Extras itself.
         */
        @Expose
        @SerializedName("buy_button_type")
        public String buyButtonType;
        @Expose
        @SerializedName("user_can_order")
        public Boolean userCanOrder;
        @Expose
        @SerializedName("model_type")
        public String modelType;
    }

    public class Color {
        @Expose
        @SerializedName("color_name")
        public String colorName;
        @Expose
        @SerializedName("rgb")
        public String rgb;
    }

    /**
     * stars is a Float, and votes and comments_count are boxed, so any of them can be null when
     * the server omits it.
     */
    public class Rating {
        @Expose
        @SerializedName("stars")
        public Float stars;
        @Expose
        @SerializedName("votes")
        public Integer votes;
        @Expose
        @SerializedName("comments_count")
        public Integer commentsCount;
    }

    public class ParentCategory {
        @Expose
        @SerializedName("title")
        public String title;
        @Expose
        @SerializedName("id")
        public String id;
        @Expose
        @SerializedName("full_path")
        public String fullPath;
    }


}
