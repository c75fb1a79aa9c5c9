/*
 * Holds an item's descriptive data as an ORMLite table row, with Gson and Jackson names for
 * reading it from JSON. Static helpers turn raw Gson elements into the benefit and color lists.
 * getBenefits is reached through the parser name in the benefits field's CustomParser annotation.
 * update copies another instance's content into this one but keeps its id, and equals and hashCode
 * let a held copy be compared with a fresh one.
 */
package com.brimeto.core.data.item;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.sync.CustomParser;
import com.brimeto.core.sync.Required;

import java.util.ArrayList;

@DatabaseTable
public class ItemInfo {

    /**
     * Primary key with no JSON name; update never copies it, so an updated row keeps its key.
     */
    @DatabaseField(id = true)
    public String id;

    @DatabaseField
    @SerializedName("title")
    @JsonProperty("title")
    @Required
    public String title;

    @DatabaseField
    @SerializedName("share_url")
    @JsonProperty("share_url")
    public String shareUrl;

    @DatabaseField
    @SerializedName("model")
    @JsonProperty("model")
    @Required
    public String model;

    @DatabaseField
    @SerializedName("model_type")
    @JsonProperty("model_type")
    @Required
    public String modelType;

    @DatabaseField
    @SerializedName("brand_title")
    @JsonProperty("brand_title")
    @Required
    public String brandTitle;

    @DatabaseField
    @SerializedName("brand_slug")
    @JsonProperty("brand_slug")
    @Required
    public String brandSlug;

    /**
     * DataType.SERIALIZABLE makes ORMLite store the whole list as Java-serialized bytes in one
     * column, so the list and its elements must be Serializable; the same holds for benefits,
     * categories and parentCategories.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    @SerializedName("colors")
    @JsonProperty("colors")
    public ArrayList<ItemColor> colors;

    /**
     * Filled through parseBenefits, the method named in CustomParser, so that method's name and
     * this string must stay in step.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    @SerializedName("benefits")
    @JsonProperty("benefits")
    @CustomParser(parserMethod = "parseBenefits")
    public ArrayList<String> benefits;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    @SerializedName("categories")
    @JsonProperty("categories")
    public ArrayList<String> categories;

    /**
     * Stored and named for JSON, but update, equals, hashCode and toString all leave it out.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    @SerializedName("parent_categories")
    @JsonProperty("parent_categories")
    public ArrayList<CategoriesItem> parentCategories;

    /**
     * In memory only: there is no column and no annotated JSON name. update copies it and equals
     * compares it, but hashCode leaves it out.
     */
    public ArrayList<CategoriesItem> categoriesItems;

    @DatabaseField
    @SerializedName("timestamp")
    @JsonProperty("timestamp")
    @Required
    public String timestamp;

    public ItemInfo() {

    }


    public static ArrayList<String> parseBenefits(final com.google.gson.JsonElement benefits) {
        return ItemInfo.getBenefits(benefits);
    }

    /**
     * Never returns null. A null element gives an empty list, and so does any exception: a
     * JsonNull or non-array input makes getAsJsonArray throw, the trace is printed, and items
     * parsed so far are dropped.
     */
    public static ArrayList<String> getBenefits(final com.google.gson.JsonElement benefits) {
        try {
            ArrayList<String> resultList;
            if (benefits == null) {
                resultList = new ArrayList<String>();
            } else {
                final JsonArray benefitsArray = benefits.getAsJsonArray();
                resultList = new ArrayList<String>(benefitsArray.size());

                for (int i = 0; i < benefitsArray.size(); i++) {
                    // Each element is read as a string and passed through CoreUtils.htmlToText; an
                    // object or array element makes getAsString throw and ends in the empty-list
                    // fallback.
                    String benefitItem = CoreUtils.htmlToText(benefitsArray.get(i).getAsString());
                    // Entries that come out as the empty string are skipped, so three elements
                    // where one converts to "" give a list of two.
                    if (!benefitItem.equals("")) resultList.add(benefitItem);
                }
                CoreUtils.logDebug(ItemInfo.class.getSimpleName(), "result is" + resultList);
            }
            return resultList;
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<String>();

        }
    }


    /**
     * Unlike getBenefits, this returns null rather than an empty list when the input is null or
     * JsonNull, when the array is empty, and when any step throws.
     */
    public static ArrayList<ItemColor> getColors(final JsonArray productColors) {

        ArrayList<ItemColor> resultList = null;
        try {
            if (productColors != null && !productColors.isJsonNull()) {

                for (int i = 0; i < productColors.size(); i++) {

                    // Each element must be an object with primitive color_name and rgb members. A
                    // missing member makes getAsJsonPrimitive return null and the following
                    // getAsString throw, so the whole call returns null.
                    final JsonObject value = productColors.get(i).getAsJsonObject();

                    final ItemColor colorItem = new ItemColor();
                    colorItem.name = value.getAsJsonPrimitive("color_name").getAsString();
                    colorItem.rgb = value.getAsJsonPrimitive("rgb").getAsString();

                    // The list is created on the first color, which is why an empty array leaves
                    // the result null.
                    if (resultList == null) {
                        resultList = new ArrayList<ItemColor>();
                    }
                    resultList.add(colorItem);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return resultList;
    }

    /**
     * Copies every field except id and parentCategories by reference, so the lists are shared with
     * info and later changes to them show on both objects.
     */
    public void update(final ItemInfo info) {
        title = info.title;
        shareUrl = info.shareUrl;
        model = info.model;
        modelType = info.modelType;
        brandTitle = info.brandTitle;
        brandSlug = info.brandSlug;
        colors = info.colors;
        benefits = info.benefits;
        categories = info.categories;
        categoriesItems = info.categoriesItems;
        timestamp = info.timestamp;
    }

    /**
     * True when benefits is set and at least one of categories or categoriesItems is set; an empty
     * list still counts as set.
     */
    public boolean hasExtras() {
        return (benefits != null && (categories != null || categoriesItems != null));
    }

    @Override
    public String toString() {
        return "{" +
                "id: " + id +
                ", title: " + title +
                ", shareUrl: " + shareUrl +
                ", model: " + model +
                ", modelType: " + modelType +
                ", brandTitle: " + brandTitle +
                ", brandSlug: " + brandSlug +
                ", colors: " + colors +
                ", benefits: " + benefits +
                ", categories: " + categories +
                ", categoriesItems: " + categoriesItems +
                ", timestamp: " + timestamp +
                '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        // Compares every field except parentCategories, treating two nulls as equal.
        final ItemInfo info = (ItemInfo) o;

        if (benefits != null ? !benefits.equals(info.benefits) : info.benefits != null) return false;
        if (brandSlug != null ? !brandSlug.equals(info.brandSlug) : info.brandSlug != null) return false;
        if (brandTitle != null ? !brandTitle.equals(info.brandTitle) : info.brandTitle != null) return false;
        if (categories != null ? !categories.equals(info.categories) : info.categories != null) return false;
        if (categoriesItems != null ? !categoriesItems.equals(info.categoriesItems) : info.categoriesItems != null){
            return false;
        }
        if (colors != null ? !colors.equals(info.colors) : info.colors != null) return false;
        if (id != null ? !id.equals(info.id) : info.id != null) return false;
        if (model != null ? !model.equals(info.model) : info.model != null) return false;
        if (modelType != null ? !modelType.equals(info.modelType) : info.modelType != null) return false;
        if (shareUrl != null ? !shareUrl.equals(info.shareUrl) : info.shareUrl != null) return false;
        if (timestamp != null ? !timestamp.equals(info.timestamp) : info.timestamp != null) return false;
        return !(title != null ? !title.equals(info.title) : info.title != null);

    }

    @Override
    public int hashCode() {
        // Uses the fields from equals except categoriesItems, so objects equal under equals still
        // share a hash; each step multiplies by 31.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (shareUrl != null ? shareUrl.hashCode() : 0);
        result = 31 * result + (model != null ? model.hashCode() : 0);
        result = 31 * result + (modelType != null ? modelType.hashCode() : 0);
        result = 31 * result + (brandTitle != null ? brandTitle.hashCode() : 0);
        result = 31 * result + (brandSlug != null ? brandSlug.hashCode() : 0);
        result = 31 * result + (colors != null ? colors.hashCode() : 0);
        result = 31 * result + (benefits != null ? benefits.hashCode() : 0);
        result = 31 * result + (categories != null ? categories.hashCode() : 0);
        result = 31 * result + (timestamp != null ? timestamp.hashCode() : 0);
        return result;
    }
}
