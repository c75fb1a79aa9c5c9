/*
 * Groups the four stored parts of one article in one shop. The first constructor wraps parts
 * already loaded. The second splits a downloaded CompiledItem into a card (with price, info and
 * promo), a details row, a relation group of similar and accessory cards, and stock info. Each
 * keyed part gets its id from generateId once its fields are assigned. getTimeDescriptor reports
 * freshness from the card alone.
 */
package com.brimeto.core.data.support;

import com.brimeto.core.data.bunnyObjects.CompiledItem;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.item.ItemDetail;
import com.brimeto.core.data.item.ItemInfo;
import com.brimeto.core.data.item.ItemPrice;
import com.brimeto.core.data.item.ItemPromo;
import com.brimeto.core.data.item.RelationGroup;
import com.brimeto.core.data.item.StockAvailability;
import com.brimeto.core.data.item.StockInfo;

import java.util.ArrayList;

/** All stored parts of one article in one shop: card, details, related cards and stock. */
public class Item {
    public ItemCard card;
    public ItemDetail details;
    public RelationGroup relationGroup;
    public StockInfo stockInfo;

    public Item(ItemCard card, ItemDetail details, RelationGroup relationGroup, StockInfo stockInfo) {
        this.card = card;
        this.details = details;
        this.relationGroup = relationGroup;
        this.stockInfo = stockInfo;
    }

    /**
     * The card, price, relation group and stock info all receive saleLocationId, but the details
     * do not. imageCount, the stock list, the product type and subtype, and the campaigns come
     * from the caller rather than from compiledItem.
     */
    public Item(String saleLocationId, CompiledItem compiledItem, int imageCount,
            ArrayList<StockAvailability> stockAvailabilities, String productType, String productSubtype,
            ArrayList<String> activeCampaigns) {
        // A missing extendedData is replaced by an empty instance, so the many extras reads below
        // need no null checks and simply copy its defaults.
        CompiledItem.ExtendedData extras = compiledItem.extendedData != null ? compiledItem.extendedData : new CompiledItem.ExtendedData();

        card = new ItemCard();
        card.article = compiledItem.article;
        card.saleLocationId = saleLocationId;
        card.product_type = productType;
        card.product_subtype = productSubtype;
        card.preorderReleaseDate = extras.preorderReleaseDate;
        card.downloadTime = compiledItem.downloadTime;

        card.price = new ItemPrice();
        card.price.saleLocationId = saleLocationId;
        card.price.price = compiledItem.price;
        card.price.oldPriceDifference = compiledItem.oldPriceDifference;
        card.price.oldPricePercentDifference = compiledItem.oldPricePercentDifference;
        card.price.quantity = compiledItem.quantity;
        card.price.userCanOrder = extras.userCanOrder;
        card.price.otherShopsCount = compiledItem.otherShopsCount;
        // Matches the server's status text against each constant's toString. The loop does not
        // break, so the last match wins, and with no match stockStatus keeps its default.
        for (ItemPrice.StockStatus status : ItemPrice.StockStatus.values()) {
            if (status.toString().equals(compiledItem.stockStatus)) {
                card.price.stockStatus = status;
            }
        }
        // oldPrice arrives as text, e.g. "1299.5" gives 1299.5f. A null or unparsable value is
        // swallowed and leaves the field at its default.
        try {
            card.price.oldPrice = Float.parseFloat(compiledItem.oldPrice);
        } catch (Exception ignored) {
        }

        card.rating = extras.rating;

        card.info = new ItemInfo();
        card.info.title = compiledItem.title;
        card.info.model = compiledItem.model;
        card.info.modelType = compiledItem.modelType;
        card.info.brandTitle = compiledItem.brandTitle;
        card.info.brandSlug = extras.brandSlug;
        card.info.colors = extras.colors;
        card.info.benefits = extras.benefits;
        // Without categories the list stays unset rather than empty. Otherwise it keeps only the
        // ids, in server order.
        if (extras.itemCategories != null) {
            card.info.categories = new ArrayList<>();
            for (CompiledItem.ItemCategory category : extras.itemCategories) {
                card.info.categories.add(category.id);
            }
        }

        card.promo = new ItemPromo();
        card.promo.promoRules = extras.promoRules;
        card.promo.activeCampaigns = activeCampaigns;
        // Runs after every card field above is set, so whatever it derives the id from already
        // holds final values.
        card.generateId();

        details = new ItemDetail();
        details.article = compiledItem.article;
        details.description = extras.description;
        details.imageCount = imageCount;
        details.videoURLs = extras.videoURLs;
        details.featureGroups = extras.featureGroups;
        details.colorVariants = extras.colorVariants;
        details.downloadTime = compiledItem.downloadTime;

        relationGroup = new RelationGroup();
        relationGroup.saleLocationId = saleLocationId;
        relationGroup.article = compiledItem.article;
        // A null ranked list gives a null relation list, not an empty one.
        relationGroup.similarItems = toItemCardList(extras.similarItems);
        relationGroup.accessoryItems = toItemCardList(extras.accessoryItems);
        relationGroup.generateId();

        stockInfo = new StockInfo();
        stockInfo.saleLocationId = saleLocationId;
        stockInfo.article = compiledItem.article;
        stockInfo.stockAvailabilities = stockAvailabilities;
        stockInfo.generateId();
    }

    /**
     * Keeps the server's ranking order: each ranked item becomes one card through
     * RankedItem.toItemCard, in list position.
     */
    private static ItemCardList toItemCardList(ArrayList<CompiledItem.RankedItem> rankedItems) {
        if (rankedItems == null) {
            return null;
        }
        ItemCardList list = new ItemCardList();
        list.items = new ArrayList<>(rankedItems.size());
        for (CompiledItem.RankedItem rankedItem : rankedItems) {
            list.items.add(rankedItem.toItemCard());
        }
        return list;
    }

    /**
     * Times come only from the card, so without a card there is nothing to report. The details'
     * own downloadTime is never consulted.
     */
    public TimeDescriptor getTimeDescriptor() {
        if (card == null) {
            return null;
        }
        TimeDescriptor result = new TimeDescriptor();
        result.timestamp = card.timestamp;
        result.downloadTime = card.downloadTime;
        return result;
    }
}
