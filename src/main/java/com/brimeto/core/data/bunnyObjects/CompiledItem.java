/*
 * Gson model of a catalogue item as the server sends it, with an ExtendedData block under extras
 * that holds categories, colours, rating, benefits, feature groups, similar items, accessories,
 * colour variants and promo rules. Benefits pass through a CustomParser hook that names the static
 * parseBenefits method, and that method hands the raw JSON to ItemInfo.getBenefits. RankedItem
 * entries fill the similar and accessory lists, and each can turn itself into an ItemCard through
 * toItemCard, which copies price, stock and descriptive fields into new ItemPrice and ItemInfo
 * objects.
 */
package com.brimeto.core.data.bunnyObjects;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.brimeto.core.data.item.ColorVariant;
import com.brimeto.core.data.item.FeatureGroup;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.item.ItemColor;
import com.brimeto.core.data.item.ItemInfo;
import com.brimeto.core.data.item.ItemPrice;
import com.brimeto.core.data.item.ItemRating;
import com.brimeto.core.data.item.PromoRule;
import com.brimeto.core.sync.CustomParser;

import java.util.ArrayList;
import java.util.Collection;

public class CompiledItem {

    /**
     * Declared static so Gson can build it without an enclosing CompiledItem. The same type serves
     * both CompiledItem.extendedData and RankedItem.extendedData.
     */
    public static class ExtendedData {

        @SerializedName("categories")
        public ArrayList<ItemCategory> itemCategories;

        @SerializedName("user_can_order")
        public boolean userCanOrder;

        @SerializedName("preorder_release_date")
        public String preorderReleaseDate;

        /**
         * price arrives as a float, but old_price and both difference fields stay strings; only
         * RankedItem.toItemCard turns oldPrice back into a number.
         */
        @SerializedName("price")
        public float price;

        @SerializedName("old_price")
        public String oldPrice;

        @SerializedName("old_price_difference")
        public String oldPriceDifference;

        @SerializedName("old_price_percent_difference")
        public String oldPricePercentDifference;

        @SerializedName("colors")
        public ArrayList<ItemColor> colors;

        @SerializedName("brand_slug")
        public String brandSlug;

        @SerializedName("rating")
        public ItemRating rating;

        /**
         * The parser is named by the string parseBenefits, so renaming that static method means
         * changing parserMethod to match.
         */
        @SerializedName("benefits")
        @CustomParser(parserMethod = "parseBenefits")
        public ArrayList<String> benefits;

        @SerializedName("description")
        public String description;

        @SerializedName("video_urls")
        public ArrayList<String> videoURLs;

        @SerializedName("features")
        public Collection<FeatureGroup> featureGroups;

        @SerializedName("saleable_similar_items")
        public ArrayList<RankedItem> similarItems;

        @SerializedName("saleable_accessories")
        public ArrayList<RankedItem> accessoryItems;

        @SerializedName("color_variants")
        public Collection<ColorVariant> colorVariants;

        @SerializedName("promo_rules_all")
        public Collection<PromoRule> promoRules;

        /**
         * Reuses ItemInfo.getBenefits, so benefits read here get the same handling as benefits
         * read for ItemInfo.
         */
        public static ArrayList<String> parseBenefits(JsonElement jsonElement) {
            return ItemInfo.getBenefits(jsonElement);
        }

    }

    public static class ItemCategory {

        @SerializedName("id")
        public String id;

        @SerializedName("title")
        public String title;

    }

    /**
     * One entry of the similar-items or accessories list. It repeats most top-level CompiledItem
     * fields and adds brand slug, rating and colours.
     */
    public static class RankedItem {

        @SerializedName("article")
        public int article;

        @SerializedName("price")
        public float price;

        @SerializedName("old_price")
        public String oldPrice;

        @SerializedName("old_price_difference")
        public String oldPriceDifference;

        @SerializedName("old_price_percent_difference")
        public String oldPricePercentDifference;

        @SerializedName("user_can_order")
        public boolean userCanOrder;

        @SerializedName("quantity")
        public int quantity;

        @SerializedName("stock_status")
        public String stockStatus;

        @SerializedName("other_city_shops_in_stock")
        public int otherShopsCount;

        @SerializedName("rating")
        public ItemRating rating;

        @SerializedName("title")
        public String title;

        @SerializedName("model")
        public String model;

        @SerializedName("model_type")
        public String modelType;

        @SerializedName("brand_title")
        public String brandTitle;

        @SerializedName("brand_slug")
        public String brandSlug;

        @SerializedName("colors")
        public ArrayList<ItemColor> colors;

        @SerializedName("extras")
        public ExtendedData extendedData;

        /**
         * Returns a new ItemCard. stockStatus, oldPricePercentDifference and extendedData are not
         * carried over, and rating and the colours list are shared by reference rather than
         * copied.
         */
        public ItemCard toItemCard() {
            ItemCard itemCard = new ItemCard();
            itemCard.article = article;

            itemCard.price = new ItemPrice();
            itemCard.price.price = price;
            itemCard.price.oldPriceDifference = oldPriceDifference;
            itemCard.price.quantity = quantity;
            itemCard.price.userCanOrder = userCanOrder;
            itemCard.price.otherShopsCount = otherShopsCount;

            // oldPrice is text. A value such as 1299.90 becomes 1299.9f, while null or non-numeric
            // text throws inside parseFloat, and price.oldPrice then keeps ItemPrice's default.
            try {
                itemCard.price.oldPrice = Float.parseFloat(oldPrice);
            } catch (Exception ignored) {

            }

            itemCard.rating = rating;

            itemCard.info = new ItemInfo();
            itemCard.info.title = title;
            itemCard.info.model = model;
            itemCard.info.modelType = modelType;
            itemCard.info.brandTitle = brandTitle;
            itemCard.info.brandSlug = brandSlug;
            itemCard.info.colors = colors;

            return itemCard;
        }

    }

    @SerializedName("article")
    public int article;

    @SerializedName("price")
    public float price;

    @SerializedName("old_price")
    public String oldPrice;

    @SerializedName("old_price_difference")
    public String oldPriceDifference;

    @SerializedName("old_price_percent_difference")
    public String oldPricePercentDifference;

    @SerializedName("quantity")
    public int quantity;

    @SerializedName("stock_status")
    public String stockStatus;

    /**
     * Количество магазинов в других городах с залежом
     */
    @SerializedName("other_city_shops_in_stock")
    public int otherShopsCount;

    @SerializedName("title")
    public String title;

    @SerializedName("model")
    public String model;

    @SerializedName("model_type")
    public String modelType;

    @SerializedName("brand_title")
    public String brandTitle;

    @SerializedName("extras")
    public ExtendedData extendedData;

    /**
     * downloadTime has no SerializedName, and nothing in this class sets it.
     */
    public long downloadTime;

}
