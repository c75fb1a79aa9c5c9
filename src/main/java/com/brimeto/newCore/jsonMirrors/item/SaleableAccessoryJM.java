/*
 * Gson mirror of an accessory offered alongside an item. It carries identifiers, titles, model and
 * type strings, price, stock data, an ordering flag and category names. ExtrasJM holds four lists
 * of these.
 */
package com.brimeto.newCore.jsonMirrors.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SaleableAccessoryJM {

    @SerializedName("article")
    @Expose
    public Integer article;
    @SerializedName("slug")
    @Expose
    public String slug;
    @SerializedName("title")
    @Expose
    public String title;
    @SerializedName("model")
    @Expose
    public String model;
    @SerializedName("model_type")
    @Expose
    public String modelType;
    @SerializedName("brand_title")
    @Expose
    public String brandTitle;
    @SerializedName("price")
    @Expose
    public Integer price;
    /**
     * The three old price fields are typed Object, so Gson yields whatever the JSON holds, such as
     * a Double for a number or null, and readers must check the type.
     */
    @SerializedName("old_price")
    @Expose
    public Object oldPrice;
    @SerializedName("old_price_difference")
    @Expose
    public Object oldPriceDifference;
    @SerializedName("old_price_percent_difference")
    @Expose
    public Object oldPricePercentDifference;
    /**
     * Kept as a plain String, unlike the ItemPrice.StockStatus enum in ItemJM, so status values
     * here are compared as text.
     */
    @SerializedName("stock_status")
    @Expose
    public String stockStatus;
    @SerializedName("quantity")
    @Expose
    public Integer quantity;
    @SerializedName("buy_button_type")
    @Expose
    public String buyButtonType;
    @SerializedName("product_type")
    @Expose
    public String productType;
    @SerializedName("product_subtype")
    @Expose
    public String productSubtype;
    @SerializedName("user_can_order")
    @Expose
    public Boolean userCanOrder;
    @SerializedName("main_category")
    @Expose
    public String mainCategory;
    @SerializedName("main_category_title")
    @Expose
    public String mainCategoryTitle;
    @SerializedName("categories")
    @Expose
    public List<String> categories = null;
}
