/*
 * Gson mirror of an item's extra details: old price figures, descriptions and type strings,
 * rating, lists of related accessories, features, categories, promo rules and per-location stock.
 * getMaxPrice scans the stock entries for the highest usable price.
 * ItemFindShortJM.finalSaleMutatePrice uses that result to overwrite the item's price and stock
 * status.
 */
package com.brimeto.newCore.jsonMirrors.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brimeto.core.data.item.CategoriesItem;
import com.brimeto.core.data.item.ItemPrice;
import com.brimeto.core.data.item.PromoRule;
import com.brimeto.core.data.item.StockAvailability;

import java.util.ArrayList;
import java.util.List;

public class ExtrasJM {

    @SerializedName("old_price")
    @Expose
    public int oldPrice;
    @SerializedName("old_price_difference")
    @Expose
    public int oldPriceDifference;
    @SerializedName("old_price_percent_difference")
    @Expose
    public int oldPricePercentDifference;
    /**
     * Typed Object, so Gson fills it with generic maps, lists or primitives, matching whatever
     * shape the JSON holds.
     */
    @SerializedName("color_variants")
    @Expose
    public Object colorVariants;
    @SerializedName("description")
    @Expose
    public String description;
    @SerializedName("buy_button_type")
    @Expose
    public String buyButtonType;
    @SerializedName("model")
    @Expose
    public String model;
    @SerializedName("model_type")
    @Expose
    public String modelType;
    @SerializedName("brand_slug")
    @Expose
    public String brandSlug;
    @SerializedName("user_can_order")
    @Expose
    public boolean userCanOrder;
    @SerializedName("product_type")
    @Expose
    public String productType;
    @SerializedName("product_subtype")
    @Expose
    public String productSubtype;
    @SerializedName("labels")
    @Expose
    public LabelsJM labels;
    @SerializedName("rating")
    @Expose
    public RatingJM rating;
    @SerializedName("benefits")
    @Expose
    public List<String> benefits = null;
    @SerializedName("active_campaigns")
    @Expose
    public ArrayList<String> activeCampaigns = null;
    @SerializedName("subscriptions")
    @Expose
    public List<SubscriptionJM> subscriptions = null;
    @SerializedName("saleable_accessories")
    @Expose
    public List<SaleableAccessoryJM> saleableAccessories = null;
    @SerializedName("saleable_accessories_top5")
    @Expose
    public List<SaleableAccessoryJM> saleableAccessoriesTop5 = null;
    @SerializedName("saleable_neural_accessories")
    @Expose
    public List<SaleableAccessoryJM> saleableNeuralAccessories = null;
    @SerializedName("saleable_neural_accessories_top5")
    @Expose
    public List<SaleableAccessoryJM> saleableNeuralAccessoriesTop5 = null;
    @SerializedName("saleable_similar_items")
    @Expose
    public ArrayList<Object> saleableSimilarItems = null;
    @SerializedName("colors")
    @Expose
    public List<ColorJM> colors = null;
    @SerializedName("features")
    @Expose
    public ArrayList<FeatureJM> features = null;
    @SerializedName("categories")
    @Expose
    public ArrayList<CategoriesItem> categories = null;
    @SerializedName("promo_rules_all")
    @Expose
    public List<PromoRule> promoRules = null;
    /**
     * Read from the city_stock key; this is the only input getMaxPrice looks at.
     */
    @SerializedName("city_stock")
    @Expose
    public List<StockAvailability> stockAvailabilities = null;
    @SerializedName("video_urls")
    @Expose
    public List<String> videoUrls = null;

    /**
     * Returns the highest price among stock entries that are IN_STOCK or DISPLAY_ITEM and have a
     * quantity and price above 0. Returns -1 when no entry qualifies or the list is null or empty.
     */
    public float getMaxPrice() {
        // -1 marks that no entry has qualified yet; a qualifying price must be above 0, so it
        // always replaces this value.
        float maxPrice = -1;
        if (stockAvailabilities != null && !stockAvailabilities.isEmpty()) {
            for (StockAvailability stockAvailability : stockAvailabilities) {
                // An entry replaces maxPrice only if it passes all four checks. For example,
                // (IN_STOCK, qty 2, 500), (DISPLAY_ITEM, qty 1, 700) and (NOT_IN_STOCK, qty 5,
                // 900) give 700, because the third entry fails the status check.
                maxPrice = (stockAvailability.stockStatus == ItemPrice.StockStatus.IN_STOCK || stockAvailability.stockStatus == ItemPrice.StockStatus.DISPLAY_ITEM) &&
                        stockAvailability.quantity > 0 &&
                        stockAvailability.price > 0 &&
                        maxPrice < stockAvailability.price ? stockAvailability.price: maxPrice;
            }
        }
        return maxPrice;
    }
}
