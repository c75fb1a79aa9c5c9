/*
 * Models one catalog item card as an ORMLite table row that is also read and written as JSON, with
 * price, rating, info, promo and filter kept as foreign child rows. Cards come from the no-arg
 * constructor, from basket DTOs, from item and favourites JSON mirrors, or from
 * createItemCardWithBunnyJSON, which parses a raw Gson tree. generateId builds the key from
 * article and sale location and copies it into each child that is present. update merges a newer
 * ItemUpdateCard one part at a time by timestamp. The remaining predicates read price.stockStatus,
 * price.quantity, product_type and product_subtype to decide how the item is shown or bought.
 */
package com.brimeto.core.data.item;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brimeto.BasketUtils;
import com.brimeto.core.SubscriptionSubtypes;
import com.brimeto.core.data.bunnyObjects.SubscriptionSubtype;
import com.brimeto.core.data.catalog.Category;
import com.brimeto.core.data.filter.FilterValue;
import com.brimeto.core.sync.Required;
import com.brimeto.newCore.dataTransferObjects.BasketItemDTO;
import com.brimeto.newCore.dataTransferObjects.BasketLineDTO;
import com.brimeto.newCore.dataTransferObjects.BasketServiceDTO;
import com.brimeto.newCore.dataTransferObjects.BasketWarrantyDTO;
import com.brimeto.newCore.jsonMirrors.item.ItemJM;
import com.brimeto.newCore.jsonMirrors.userChannel.FavoriteItemsShortJM;

import java.util.ArrayList;

/**
 * Most fields carry both a Jackson and a Gson name, so both mappers use the same JSON keys. Fields
 * without DatabaseField are not stored in the table: modificationsInner, gson, position, listName,
 * quantity, category and portal.
 */
@DatabaseTable
public class ItemCard {

    /**
     * Primary key in the form "article-location", set by generateId. It stays null in every
     * constructor shown here.
     */
    @DatabaseField(id = true)
    public String id;

    /**
     * article and saleLocationId form a unique combination, so one article can have one row per
     * sale location.
     */
    @JsonProperty("article")
    @SerializedName("article")
    @DatabaseField(uniqueCombo = true)
    @Required
    public int article;

    @DatabaseField(uniqueCombo = true)
    public String saleLocationId;

    /**
     * ORMLite creates this child row together with the card and refreshes it when the card is
     * loaded. Its id is made equal to the card's id by generateId and update.
     */
    @JsonProperty("price")
    @SerializedName("price")
    @DatabaseField(foreign = true, foreignAutoRefresh = true, foreignAutoCreate = true)
    @Required
    public ItemPrice price;

    @JsonProperty("rating")
    @SerializedName("rating")
    @DatabaseField(foreign = true, foreignAutoRefresh = true, foreignAutoCreate = true)
    @Required
    public ItemRating rating;

    @JsonProperty("info")
    @SerializedName("info")
    @DatabaseField(foreign = true, foreignAutoRefresh = true, foreignAutoCreate = true)
    @Required
    public ItemInfo info;

    @JsonProperty("promo")
    @SerializedName("promo")
    @DatabaseField(foreign = true, foreignAutoRefresh = true, foreignAutoCreate = true)
    @Required
    public ItemPromo promo;

    /**
     * Unlike price, rating, info and promo, filter is not marked Required.
     */
    @JsonProperty("filter")
    @SerializedName("filter")
    @DatabaseField(foreign = true, foreignAutoRefresh = true, foreignAutoCreate = true)
    public ItemFilter filter;

    @JsonProperty("product_type")
    @SerializedName("product_type")
    @DatabaseField
    public String product_type;

    @JsonProperty("product_subtype")
    @SerializedName("product_subtype")
    @DatabaseField
    public String product_subtype;

    /**
     * Not assigned anywhere in this class, yet equals and hashCode both use it.
     */
    @DatabaseField
    public long downloadTime;

    /**
     * Compared as plain text in equals. It is separate from the per-part timestamps that update
     * compares.
     */
    @JsonProperty("timestamp")
    @SerializedName("timestamp")
    @DatabaseField
    @Required
    public String timestamp;

    /**
     * Has only a Gson name. It holds the modifications as JSON array text, which getModifications
     * decodes on demand.
     */
    @SerializedName("modifications")
    @DatabaseField
    public String modifications;

    @SerializedName("is_new")
    @DatabaseField
    public boolean isNew;


    @SerializedName("preorder_release_date")
    @DatabaseField
    public String preorderReleaseDate;

    /**
     * Cache for the decoded modifications. Once it is non-null it is never rebuilt, so later
     * changes to modifications are not reflected.
     */
    private ArrayList<Integer> modificationsInner;

    /**
     * Created on the first getModifications call and kept for reuse.
     */
    private Gson gson;

    public int position;

    /**
     * Used when ORMLite or a JSON mapper builds the object. quantity keeps its initial -1.
     */
    public ItemCard() {
    }

    /**
     * Copies the content parts and product types only. id, saleLocationId, timestamp and isNew
     * keep their defaults, and the children's ids are not set here.
     */
    @Deprecated
    public ItemCard(ItemUpdateCard u) {
        article = u.article;
        price = u.price;
        rating = u.rating;
        info = u.info;
        promo = u.promo;
        filter = u.filter;
        product_type = u.product_type;
        product_subtype = u.product_subtype;
    }

    /**
     * Basket item: maxCount becomes quantity. Only title, brand, price and stock status are filled
     * in. rating, promo, filter and saleLocationId stay null, so getId would give "article-null".
     */
    public ItemCard(BasketItemDTO item) {
        article = item.article;
        quantity = item.maxCount;

        info = new ItemInfo();
        info.title = item.title;
        info.brandTitle = item.brandTitle;

        price = new ItemPrice();
        price.price = item.price;
        price.stockStatus = item.stockStatus;
    }

    /**
     * Leaves every field at its default: article 0, quantity -1, price and info null. The
     * price-based predicates therefore return false and buildTitle returns "".
     */
    public ItemCard(BasketServiceDTO item) {
    }

    /**
     * Same as the basket item constructor, except that no brand title is copied.
     */
    public ItemCard(BasketWarrantyDTO basketWarrantyDTO) {
        article = basketWarrantyDTO.article;
        quantity = basketWarrantyDTO.maxCount;

        info = new ItemInfo();
        info.title = basketWarrantyDTO.title;

        price = new ItemPrice();
        price.price = basketWarrantyDTO.price;
        price.stockStatus = basketWarrantyDTO.stockStatus;
    }


    /**
     * sectionTitle is kept in listName. Without extras, oldPrice, product types, userCanOrder,
     * price.quantity, categories, promo and rating all stay unset, even though the card's own
     * quantity is always copied.
     */
    public ItemCard(ItemJM item, String sectionTitle) {
        article = item.article;
        saleLocationId = item.stockLocationId;
        quantity = item.quantity;

        //info
        info = new ItemInfo();
        info.title = item.title;
        info.brandTitle = item.brandTitle;

        //price
        price = new ItemPrice();
        price.price = item.price.intValue();
        price.stockStatus = item.stockStatus;

        // extras is checked twice. Both checks guard the same object, so oldPrice and the block
        // below are applied together or not at all.
        if (item.extras != null)
            price.oldPrice = item.extras.oldPrice;

        if (item.extras != null) {
            product_type = item.extras.productType;
            product_subtype = item.extras.productSubtype;
            price.userCanOrder = item.extras.userCanOrder;
            price.quantity = item.quantity;
            // The mirror's category list is assigned directly, so the card and the mirror share
            // the same list.
            info.categoriesItems = item.extras.categories;

            promo = new ItemPromo();
            promo.activeCampaigns = item.extras.activeCampaigns;
            promo.promoRules = item.extras.promoRules;

            // benefits is copied into a new list, unlike categories, so later changes to the
            // mirror's list do not reach the card.
            if (item.extras.benefits != null)
                info.benefits = new ArrayList<>(item.extras.benefits);

            // A rating is built only when extras carries one; otherwise rating stays null.
            if (item.extras.rating != null) {
                rating = new ItemRating();
                rating.commentsCount = item.extras.rating.commentsCount;
                rating.stars = item.extras.rating.stars;
                rating.votes = item.extras.rating.votes;
            }
        }

        listName = sectionTitle;
    }

    /**
     * Favourites variant. It sets no saleLocationId, rating, oldPrice or promoRules. listTitle
     * goes into listName.
     */
    public ItemCard(FavoriteItemsShortJM item, String listTitle) {
        article = item.article;
        quantity = item.quantity;

        //info
        info = new ItemInfo();
        info.title = item.title;
        info.brandTitle = item.brandTitle;

        //price
        price = new ItemPrice();
        price.price = item.price.intValue();
        price.stockStatus = item.stockStatus;

        // extras
        if (item.extras != null) {
            product_type = item.extras.productType;
            product_subtype = item.extras.productSubtype;
            // A missing userCanOrder in the favourites extras counts as false rather than leaving
            // the field unset.
            price.userCanOrder = (item.extras.userCanOrder == null) ? false : item.extras.userCanOrder;
            price.quantity = item.quantity;

            info.categoriesItems = item.extras.categories;

            promo = new ItemPromo();
            promo.activeCampaigns = item.extras.activeCampaigns;
        }

        listName = listTitle;
    }

    /**
     * Decodes once and caches the result. For example, "[3,7]" becomes [3, 7]. Gson returns null
     * for null text, so a null modifications string gives null, and decoding is tried again on the
     * next call. Malformed text makes Gson throw.
     */
    public ArrayList<Integer> getModifications() {
        if (gson == null)
            gson = new Gson();

        if (modificationsInner == null)
            modificationsInner = gson.fromJson(modifications, new TypeToken<ArrayList<Integer>>() {
            }.getType());

        return modificationsInner;
    }

    /**
     * Call this after article and saleLocationId are final. Every non-null child gets the same id,
     * so the foreign rows are keyed like the card. Children that are still null get no id.
     */
    public void generateId() {
        id = getId(article, saleLocationId);

        if (price != null) price.id = id;
        if (rating != null) rating.id = id;
        if (info != null) info.id = id;
        if (promo != null) promo.id = id;
        if (filter != null) filter.id = id;
    }

    /**
     * A part from updateCard replaces the local one when it is non-null and the local part is
     * missing or has a timestamp that sorts lower. For example, local "5" and incoming "7" gives
     * "5".compareTo("7") < 0, so the part is replaced. The adopted part takes this card's id.
     * Returns true if any field was assigned.
     */
    public boolean update(ItemUpdateCard updateCard) {
        boolean updated = false;

        //price
        if (updateCard.price != null && (price == null || price.timestamp.compareTo(updateCard.price.timestamp) < 0)) {
            price = updateCard.price;
            price.id = id;
            updated = true;
        }

        //rating
        if (updateCard.rating != null && (rating == null || rating.timestamp.compareTo(updateCard.rating.timestamp) < 0)) {
            rating = updateCard.rating;
            rating.id = id;
            updated = true;
        }

        //info
        if (updateCard.info != null && (info == null || info.timestamp.compareTo(updateCard.info.timestamp) < 0)) {
            info = updateCard.info;
            info.id = id;
            updated = true;
        }

        //promo
        if (updateCard.promo != null && (promo == null || promo.timestamp.compareTo(updateCard.promo.timestamp) < 0)) {
            promo = updateCard.promo;
            promo.id = id;
            updated = true;
        }

        //filter
        if (updateCard.filter != null && (filter == null || filter.timestamp.compareTo(updateCard.filter.timestamp) < 0)) {
            filter = updateCard.filter;
            filter.id = id;
            updated = true;
        }

        //product_type
        if (updateCard.product_type != null) {
            product_type = updateCard.product_type;
            updated = true;
        }

        //product_subtype
        if (updateCard.product_subtype != null) {
            product_subtype = updateCard.product_subtype;
            updated = true;
        }

        return updated;
    }

    /**
     * Returns false when info is null; otherwise ItemInfo decides.
     */
    public boolean hasExtras() {
        return info != null && info.hasExtras();
    }

    /**
     * String concatenation: article 123 with location "7" gives "123-7", and a null location gives
     * "123-null".
     */
    public static String getId(int article, String location) {
        return article + "-" + location;
    }

    /**
     * Filled in only by the ItemJM and FavoriteItemsShortJM constructors.
     */
    public String listName;

    /**
     * -1 means no quantity was supplied. The no-arg, ItemUpdateCard and BasketServiceDTO
     * constructors leave it at -1.
     */
    public int quantity = -1;

    /**
     * Leaves out product types, quantity, isNew, listName and the category fields.
     */
    @Override
    public String toString() {
        return "{" +
                "id: " + id + ", " +
                "article: " + article + ", " +
                "saleLocationId: " + saleLocationId + ", " +
                "price: " + price + ", " +
                "rating: " + rating + ", " +
                "info: " + info + ", " +
                "promo: " + promo + ", " +
                "filter: " + filter + ", " +
                "downloadTime: " + downloadTime + ", " +
                "timestamp: " + timestamp +
                "}";
    }

    /**
     * Compares article, id, saleLocationId, the five parts, downloadTime and timestamp. Cards that
     * differ only in quantity, product types, isNew, listName, category or portal are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ItemCard itemCard = (ItemCard) o;

        if (article != itemCard.article) return false;
        if (filter != null ? !filter.equals(itemCard.filter) : itemCard.filter != null)
            return false;
        if (id != null ? !id.equals(itemCard.id) : itemCard.id != null) return false;
        if (info != null ? !info.equals(itemCard.info) : itemCard.info != null) return false;
        if (price != null ? !price.equals(itemCard.price) : itemCard.price != null) return false;
        if (promo != null ? !promo.equals(itemCard.promo) : itemCard.promo != null) return false;
        if (rating != null ? !rating.equals(itemCard.rating) : itemCard.rating != null)
            return false;
        if (saleLocationId != null ? !saleLocationId.equals(itemCard.saleLocationId) : itemCard.saleLocationId != null)
            return false;
        if (downloadTime != itemCard.downloadTime) return false;
        if (timestamp != null ? !timestamp.equals(itemCard.timestamp) : itemCard.timestamp != null)
            return false;

        return true;
    }

    /**
     * Uses the same fields as equals, so equal cards hash alike. The cast keeps only the low 32
     * bits of downloadTime.
     */
    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + article;
        result = 31 * result + (saleLocationId != null ? saleLocationId.hashCode() : 0);
        result = 31 * result + (price != null ? price.hashCode() : 0);
        result = 31 * result + (rating != null ? rating.hashCode() : 0);
        result = 31 * result + (info != null ? info.hashCode() : 0);
        result = 31 * result + (promo != null ? promo.hashCode() : 0);
        result = 31 * result + (filter != null ? filter.hashCode() : 0);
        result = 31 * result + (int) (downloadTime);
        result = 31 * result + (timestamp != null ? timestamp.hashCode() : 0);
        return result;
    }

    /**
     * Splits each filter value at its first '#'. For example, "Size#42" becomes value "Size" with
     * rangeValue 42. A value that is already split has no '#' and is left alone, so repeated calls
     * change nothing. A non-integer suffix throws NumberFormatException out of this method.
     */
    public void updateRangeFilter() {
        if (filter != null && filter.filterValues != null)
            for (FilterValue filterValue : filter.filterValues) {
                if (filterValue.value.contains("#")) {
                    filterValue.rangeValue = Integer.valueOf(filterValue.value.substring(filterValue.value.indexOf('#') + 1));
                    filterValue.value = filterValue.value.substring(0, filterValue.value.indexOf('#'));
                }
            }
    }

    /**
     * Picks the highest price from "city_stock" among the sale locations known to BasketUtils.
     * @param itemJSON - JSON with extras information
     * @return - the chosen price, or -1 if none matched
     */
    public static float getPrice(JsonObject itemJSON) {
        // A null itemJSON, or one without "city_stock", gives -1. Example: entries (100, known),
        // (120, unknown), (90, known) give 100. A price of -1 or lower is never picked.
        ArrayList<StockAvailability> citySocks;
        // -1 is both the start value and the "nothing matched" result that callers test for.
        float recalculatedPrice = -1;
        if (itemJSON != null && itemJSON.get("city_stock") != null && !itemJSON.get("city_stock").isJsonNull()) {
            Gson gson = new Gson();
            citySocks = gson.fromJson(itemJSON.get("city_stock"), new TypeToken<ArrayList<StockAvailability>>() {
            }.getType());
            for (StockAvailability obj : citySocks) {
                // The comparison is strict, so when two known locations share the top price the
                // earlier entry is kept.
                if (recalculatedPrice < obj.price && BasketUtils.hasSaleLocation(obj.saleLocationId)) {
                    recalculatedPrice = obj.price;
                }
            }
        }
        return recalculatedPrice;
    }

    /**
     * Any exception, for example a missing "article" or "quantity", makes the whole method return
     * null. Without "extras" or its "city_stock" the top-level price is used and the card is
     * marked not in stock. Fields in "extras" are read after the top-level ones and overwrite
     * them.
     */
    public static ItemCard createItemCardWithBunnyJSON(JsonObject obj) {
        // Assigned null in the catch block, so callers get either a fully parsed card or null.
        ItemCard itemCard;

        try {
            itemCard = new ItemCard();

            itemCard.article = obj.get("article").getAsInt();
            itemCard.quantity = obj.get("quantity").getAsInt();

            // First pass over extras: only the product types and labels.is_new are read here.
            // Prices and the rest are read from extras further down.
            if (obj.getAsJsonObject("extras") != null && !obj.getAsJsonObject("extras").isJsonNull()) {
                //extras - product_type
                if (obj.getAsJsonObject("extras").get("product_type") != null && !obj.getAsJsonObject("extras").get("product_type").isJsonNull())
                    itemCard.product_type = obj.getAsJsonObject("extras").get("product_type").getAsString();

                //extras - product_subtype
                if (obj.getAsJsonObject("extras").get("product_subtype") != null && !obj.getAsJsonObject("extras").get("product_subtype").isJsonNull())
                    itemCard.product_subtype = obj.getAsJsonObject("extras").get("product_subtype").getAsString();

                //extras - labels
                if (obj.getAsJsonObject("extras").get("labels") != null && !obj.getAsJsonObject("extras").get("labels").isJsonNull()) {
                    // is_new is nested inside extras.labels, not at the top level of extras.
                    if (obj.getAsJsonObject("extras").get("labels").getAsJsonObject().get("is_new") != null
                            && !obj.getAsJsonObject("extras").get("labels").getAsJsonObject().get("is_new").isJsonNull())
                        itemCard.isNew = obj.getAsJsonObject("extras").get("labels").getAsJsonObject().get("is_new").getAsBoolean();
                }
            }

            itemCard.price = new ItemPrice();

            // getPrice returns -1 when extras is absent or no entry matches a known sale location.
            float newPrice = getPrice(obj.getAsJsonObject("extras"));
            // Only a positive location price wins. For example, 100 is used as is, while -1 or 0
            // fall back to the top-level "price", which must then be present.
            itemCard.price.price = newPrice > 0 ? newPrice : obj.get("price").getAsFloat();
            itemCard.price.quantity = obj.get("quantity").getAsInt();

            JsonElement item;
            item = obj.get("old_price");
            if (item != null && !item.isJsonNull()) {
                // An old price below the chosen location price is dropped to 0. For example, old
                // 90 with new 100 gives 0, and old 120 gives 120. When newPrice is -1, the old
                // price is always kept.
                if ((item.getAsFloat() < newPrice) && (newPrice > 0)) {
                    itemCard.price.oldPrice = 0;
                } else {
                    itemCard.price.oldPrice = item.getAsFloat();
                }
            }

            item = obj.get("old_price_difference");
            if (item != null && !item.isJsonNull())
                itemCard.price.oldPriceDifference = item.getAsString();

            item = obj.get("old_price_percent_difference");
            if (item != null && !item.isJsonNull())
                itemCard.price.oldPricePercentDifference = item.getAsString();

            item = obj.get("stock_status");
            // A card with no matching location price is out of stock whatever stock_status says. A
            // newPrice of exactly 0 goes to the else branch.
            if (newPrice < 0) {
                itemCard.price.stockStatus = ItemPrice.StockStatus.NOT_IN_STOCK;
            } else {
                if (item != null && !item.isJsonNull()) {
                    String stockStatus = item.getAsString();
                    // Only these four strings are recognised. Any other value leaves stockStatus
                    // as the new ItemPrice had it.
                    if (stockStatus.equals(ItemPrice.StockStatus.IN_STOCK.toString())) {
                        itemCard.price.stockStatus = ItemPrice.StockStatus.IN_STOCK;
                    } else if (stockStatus.equals(ItemPrice.StockStatus.DISPLAY_ITEM.toString())) {
                        itemCard.price.stockStatus = ItemPrice.StockStatus.DISPLAY_ITEM;
                    } else if (stockStatus.equals(ItemPrice.StockStatus.NOT_IN_STOCK.toString())) {
                        itemCard.price.stockStatus = ItemPrice.StockStatus.NOT_IN_STOCK;
                    } else if (stockStatus.equals(ItemPrice.StockStatus.PRE_ORDER.toString())) {
                        itemCard.price.stockStatus = ItemPrice.StockStatus.PRE_ORDER;
                    }
                }
            }

            // The top-level value; a non-null extras.user_can_order overwrites it further down.
            item = obj.get("user_can_order");
            if (item != null && !item.isJsonNull()) {
                itemCard.price.userCanOrder = item.getAsBoolean();
            }

            // info is always created here, so the later info != null check always passes.
            itemCard.info = new ItemInfo();
            item = obj.get("title");
            if (item != null && !item.isJsonNull())
                itemCard.info.title = item.getAsString();

            item = obj.get("model");
            if (item != null && !item.isJsonNull())
                itemCard.info.model = item.getAsString();

            item = obj.get("model_type");
            if (item != null && !item.isJsonNull())
                itemCard.info.modelType = item.getAsString();

            item = obj.get("brand_title");
            if (item != null && !item.isJsonNull())
                itemCard.info.brandTitle = item.getAsString();

            item = obj.get("brand_slug");
            if (item != null && !item.isJsonNull())
                itemCard.info.brandSlug = item.getAsString();

            // INFO / benefits
            JsonObject extendedDataItem = obj.getAsJsonObject("extended_data");
            // Benefits from extended_data are replaced by extras.benefits when extras has them.
            if (extendedDataItem != null && !extendedDataItem.isJsonNull()) {
                item = extendedDataItem.get("benefits");
                if (item != null && !item.isJsonNull()) {
                    JsonArray benefitsArray = item.getAsJsonArray();
                    if (benefitsArray != null && !benefitsArray.isJsonNull())
                        itemCard.info.benefits = ItemInfo.getBenefits(item);
                }
            }

            // If rating is present, both stars and comments_count must be there too; otherwise the
            // exception makes the whole card null. A rating inside extras replaces this one.
            JsonObject rating = obj.getAsJsonObject("rating");
            if (rating != null && !rating.isJsonNull()) {
                itemCard.rating = new ItemRating();
                itemCard.rating.stars = rating.get("stars").getAsFloat();
                itemCard.rating.commentsCount = rating.get("comments_count").getAsInt();
            }

            JsonObject extras = obj.getAsJsonObject("extras");
            if (extras != null && !extras.isJsonNull()) {

                // These extras values overwrite the top-level old price fields without the
                // comparison against newPrice made above.
                JsonElement oldPrice = extras.get("old_price");
                if (oldPrice != null && !oldPrice.isJsonNull())
                    itemCard.price.oldPrice = oldPrice.getAsFloat();

                JsonElement oldPriceDifference = extras.get("old_price_difference");
                if (oldPriceDifference != null && !oldPriceDifference.isJsonNull())
                    itemCard.price.oldPriceDifference = oldPriceDifference.getAsString();

                JsonElement oldPricePercentDifference = extras.get("old_price_percent_difference");
                if (oldPricePercentDifference != null && !oldPricePercentDifference.isJsonNull())
                    itemCard.price.oldPricePercentDifference = oldPricePercentDifference.getAsString();

                JsonObject ratingExty = extras.getAsJsonObject("rating");
                if (ratingExty != null && !ratingExty.isJsonNull()) {
                    itemCard.rating = new ItemRating();
                    itemCard.rating.stars = ratingExty.get("stars").getAsFloat();
                    itemCard.rating.commentsCount = ratingExty.get("comments_count").getAsInt();
                }

                JsonElement userCanOrder;
                userCanOrder = extras.get("user_can_order");
                if (userCanOrder != null && !userCanOrder.isJsonNull()) {
                    itemCard.price.userCanOrder = userCanOrder.getAsBoolean();
                }
                JsonElement extendedData;
                // INFO / benefits
                extendedData = extras.get("benefits");
                if (extendedData != null && !extendedData.isJsonNull()) {
                    JsonArray benefitsArray = extendedData.getAsJsonArray();
                    if (benefitsArray != null && !benefitsArray.isJsonNull())
                        itemCard.info.benefits = ItemInfo.getBenefits(extendedData);
                }

                //colors
                JsonElement colors = extras.get("colors");
                if (colors != null && !colors.isJsonNull()) {
                    itemCard.info.colors = ItemInfo.getColors(colors.getAsJsonArray());
                }

                //active_campaigns
                JsonElement activeCampaignsElement = extras.get("active_campaigns");
                // promo is created only when campaigns are present. Otherwise it stays null, as
                // the Bunny path sets no other promo field.
                if (activeCampaignsElement != null && !activeCampaignsElement.isJsonNull()) {
                    JsonArray activeCampaigns = activeCampaignsElement.getAsJsonArray();
                    if (activeCampaigns != null && !activeCampaigns.isJsonNull()) {
                        if (itemCard.promo == null)
                            itemCard.promo = new ItemPromo();
                        itemCard.promo.activeCampaigns = ItemPromo.getActiveCampaignsList(activeCampaignsElement.getAsJsonArray());
                    }
                }

                // categories
                itemCard.info.categoriesItems = null;
                itemCard.info.categories = null;
                // Both lists are reset first, so a card whose extras has no categories ends with
                // null lists rather than empty ones.
                JsonElement categoriesElement = extras.get("categories");
                if (categoriesElement != null && !categoriesElement.isJsonNull()) {
                    JsonArray categoriesArray = categoriesElement.getAsJsonArray();
                    // The array is first read as objects with id, title and full_path. On any
                    // exception it is re-read as plain id strings with no title or path. Entries
                    // added before the exception stay in the lists, because the lists are not
                    // cleared between attempts.
                    try {
                        for (int ic = 0; ic < categoriesArray.size(); ic++) {
                            JsonObject categoriesItem = categoriesArray.get(ic).getAsJsonObject();
                            CategoriesItem c = new CategoriesItem();
                            c.id = categoriesItem.getAsJsonPrimitive("id").getAsString();
                            c.title = categoriesItem.getAsJsonPrimitive("title").getAsString();
                            c.fullPath = categoriesItem.getAsJsonPrimitive("full_path").getAsString();

                            if (itemCard.info.categoriesItems == null) {
                                itemCard.info.categoriesItems = new ArrayList<CategoriesItem>();

                            }
                            if (itemCard.info.categories == null) {
                                itemCard.info.categories = new ArrayList<String>();
                            }
                            itemCard.info.categoriesItems.add(c);
                            itemCard.info.categories.add(c.id);
                        }
                    } catch (Exception e) {
                        try {
                            for (int ic = 0; ic < categoriesArray.size(); ic++) {
                                JsonElement categoriesItem = categoriesArray.get(ic);
                                CategoriesItem c = new CategoriesItem();
                                c.id = categoriesItem.getAsString();
                                c.title = null;
                                c.fullPath = null;

                                if (itemCard.info.categoriesItems == null)
                                    itemCard.info.categoriesItems = new ArrayList<CategoriesItem>();
                                if (itemCard.info.categories == null)
                                    itemCard.info.categories = new ArrayList<String>();
                                itemCard.info.categoriesItems.add(c);
                                itemCard.info.categories.add(c.id);
                            }
                        } catch (Exception ex) {
                            // Errors in the string-form pass are only printed, so the card is
                            // still returned with whatever categories were gathered.
                            ex.printStackTrace();
                        }
                    }
                }
                // parent_categories
                itemCard.info.parentCategories = null;
                // Same two-format parsing as categories: object entries first, then plain id
                // strings. It fills only parentCategories.
                JsonElement parentCategoriesElement = extras.get("parent_categories");
                if (parentCategoriesElement != null && !parentCategoriesElement.isJsonNull()) {
                    JsonArray parentCategoriesArray = parentCategoriesElement.getAsJsonArray();
                    try {
                        for (int ic = 0; ic < parentCategoriesArray.size(); ic++) {
                            JsonObject categoriesItem = parentCategoriesArray.get(ic).getAsJsonObject();
                            CategoriesItem c = new CategoriesItem();
                            c.id = categoriesItem.getAsJsonPrimitive("id").getAsString();
                            c.title = categoriesItem.getAsJsonPrimitive("title").getAsString();
                            c.fullPath = categoriesItem.getAsJsonPrimitive("full_path").getAsString();

                            if (itemCard.info.parentCategories == null) {
                                itemCard.info.parentCategories = new ArrayList<CategoriesItem>();

                            }
                            itemCard.info.parentCategories.add(c);
                        }
                    } catch (Exception e) {
                        try {
                            for (int ic = 0; ic < parentCategoriesArray.size(); ic++) {
                                JsonElement categoriesItem = parentCategoriesArray.get(ic);
                                CategoriesItem c = new CategoriesItem();
                                c.id = categoriesItem.getAsString();
                                c.title = null;
                                c.fullPath = null;

                                if (itemCard.info.parentCategories == null)
                                    itemCard.info.parentCategories = new ArrayList<CategoriesItem>();
                                itemCard.info.parentCategories.add(c);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

            }

            // Derives portal from the first parent category, and category from the categories. The
            // category must have a full path that contains the portal's path. For example, portal
            // path "a/b" with categories "x/y" and "a/b/c" selects "a/b/c". contains matches
            // anywhere in the path, not just at its start.
            if (itemCard.info != null) {
                String portalPath = null;

                if (itemCard.info.parentCategories != null && !itemCard.info.parentCategories.isEmpty()) {
                    itemCard.portal = new Category();
                    itemCard.portal.title = itemCard.info.parentCategories.get(0).title;
                    itemCard.portal.id = itemCard.info.parentCategories.get(0).id;

                    portalPath = itemCard.info.parentCategories.get(0).fullPath;
                }

                if (itemCard.info.categoriesItems != null
                        && !itemCard.info.categoriesItems.isEmpty()) {

                    // prefer a category lying under the portal's path
                    if (itemCard.portal != null
                            && portalPath != null
                            && !portalPath.equals("")) {

                        for (int j = 0; j < itemCard.info.categoriesItems.size(); j++) {
                            String fl_path = itemCard.info.categoriesItems.get(j).fullPath;
                            if (fl_path != null && fl_path.contains(portalPath)) {
                                itemCard.category = new Category();
                                itemCard.category.title = itemCard.info.categoriesItems.get(j).title;
                                itemCard.category.id = itemCard.info.categoriesItems.get(j).id;
                                break;
                            }
                        }
                    }

                    // When no path matches, or there is no portal or no portal path, the first
                    // category is used.
                    if (itemCard.category == null) {
                        itemCard.category = new Category();
                        itemCard.category.title = itemCard.info.categoriesItems.get(0).title;
                        itemCard.category.id = itemCard.info.categoriesItems.get(0).id;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            itemCard = null;
        }
        return itemCard;
    }

    /**
     * Set only by createItemCardWithBunnyJSON; every other construction path leaves both null.
     */
    public Category category;
    public Category portal;

    public boolean isDisplayItem() {
        return price != null && ItemPrice.StockStatus.DISPLAY_ITEM.equals(price.stockStatus);
    }

    /**
     * && binds tighter than ||. The result is true for a non-subscription IN_STOCK item with
     * quantity above 0, or for any DISPLAY_ITEM.
     */
    public boolean isNeedShowDisplayButton() {
        return price != null &&
                (!ProductType.SUBSCRIPTION.equals(product_type) && ItemPrice.StockStatus.IN_STOCK.equals(price.stockStatus) && price.quantity > 0
                        || ItemPrice.StockStatus.DISPLAY_ITEM.equals(price.stockStatus));
    }

    /**
     * Reads the shared SubscriptionSubtypes list on each call. True only for a SUBSCRIPTION
     * (case-insensitive) whose product_subtype matches a listed subtype id, also ignoring case. A
     * null or empty list gives false.
     */
    public boolean isDigitalGood() {
        ArrayList<SubscriptionSubtype> digitalGoodsSubtypes = SubscriptionSubtypes.getInstance().getSubtypes();
        if (digitalGoodsSubtypes != null && !digitalGoodsSubtypes.isEmpty() && ProductType.SUBSCRIPTION.equalsIgnoreCase(product_type)) {
            for (SubscriptionSubtype subtype : digitalGoodsSubtypes)
                if (subtype.id != null && subtype.id.equalsIgnoreCase(product_subtype))
                    return true;
        }
        return false;
    }

    public interface ProductType {
        String PRODUCT = "PRODUCT";
        String SUBSCRIPTION = "SUBSCRIPTION";
    }

    public interface ProductSubType {
        String CERT_WARRANTY_PLUS = "cert_warranty_plus";
        String DIGITAL_GOODS_MONT = "digital_goods_mont";
    }

    /**
     * Unlike isDigitalGood, both checks here are case-sensitive.
     */
    public boolean isCertWarrantyPlus() {
        return ProductType.SUBSCRIPTION.equals(product_type) && ProductSubType.CERT_WARRANTY_PLUS.equals(product_subtype);
    }


    public boolean isPreorder() {
        return price != null ? ItemPrice.StockStatus.PRE_ORDER.equals(price.stockStatus) : false;
    }

    /**
     * IN_STOCK with a quantity of exactly 0. The BasketItem and Warranty constructors set only
     * price and stock status, so price.quantity keeps ItemPrice's default there.
     */
    public boolean isComingSoon() {
        return price != null && ItemPrice.StockStatus.IN_STOCK.equals(price.stockStatus) && price.quantity == 0;
    }

    public boolean isInArchive() {
        return price != null ? ItemPrice.StockStatus.IS_ARCHIVED.equals(price.stockStatus) : false;
    }

    /**
     * Example: brand "Acme" and title "Kettle" give "Acme Kettle". With no title the result is ""
     * even if a brand is set.
     */
    public String buildTitle() {
        String title = "";

        if (info != null && info.title != null && !info.title.equals("")) {
            title = info.title;

            if (info.brandTitle != null && !info.brandTitle.equals("")) {
                title = info.brandTitle + " " + title;
            }
        }

        return title;
    }

    /**
     * Picks the constructor by runtime type, testing item, then warranty, then service. Any other
     * subclass gives null.
     */
    public static <T extends BasketLineDTO> ItemCard createFromBasketLineDTO(T basketLineDTO) {
        return basketLineDTO instanceof BasketItemDTO
                ? new ItemCard((BasketItemDTO) basketLineDTO)
                : basketLineDTO instanceof BasketWarrantyDTO
                ? new ItemCard((BasketWarrantyDTO) basketLineDTO)
                : basketLineDTO instanceof BasketServiceDTO
                ? new ItemCard((BasketServiceDTO) basketLineDTO)
                : null;
    }

    /**
     * Needs both the userCanOrder flag and IN_STOCK; DISPLAY_ITEM does not count here, unlike
     * isInStock.
     */
    public boolean userCanBuy() {
        return price != null && price.userCanOrder && ItemPrice.StockStatus.IN_STOCK.equals(price.stockStatus);
    }

    /**
     * A NOT_IN_STOCK or IS_BLOCKED card counts only when userCanOrder is false.
     */
    public boolean isItemNotInStock() {
        return price != null && !price.userCanOrder && (ItemPrice.StockStatus.NOT_IN_STOCK.equals(price.stockStatus) || ItemPrice.StockStatus.IS_BLOCKED.equals(price.stockStatus));
    }

    /**
     * DISPLAY_ITEM counts as in stock here, while PRE_ORDER does not.
     */
    public boolean isInStock() {
        return price != null && (ItemPrice.StockStatus.IN_STOCK.equals(price.stockStatus) || ItemPrice.StockStatus.DISPLAY_ITEM.equals(price.stockStatus));
    }
}
