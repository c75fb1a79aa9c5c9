/*
 * Downloads several articles in one request, builds one Item per requested article, saves them to
 * the database and posts them under notification id 72, together with any items passed in.
 * onSuccess reads the "items" array into parallel lists of compiled items, stock lists, campaigns,
 * product types and subtypes that share one index per item. It then pairs these with articleIds by
 * position. Both paths copy requestCount into caller; the failure path also carries saleLocationId
 * and label, and the success path carries the label. Any exception while reading or saving sets
 * errorCode to 4 and posts the failure notification.
 */
package com.brimeto.core.downloading.downloadOperations.subscriptions;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brimeto.BasketUtils;
import com.brimeto.core.NotificationCenter;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.data.bunnyObjects.CompiledItem;
import com.brimeto.core.data.item.ItemPromo;
import com.brimeto.core.data.item.StockAvailability;
import com.brimeto.core.data.support.Item;
import com.brimeto.core.database.DatabaseProvider;
import com.brimeto.core.downloading.downloadOperations.BaseDownloadOperation;
import com.brimeto.core.notificationObjects.ItemNotificationData;
import com.brimeto.core.sync.JsonDeserializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ItemsDownloadOperation extends BaseDownloadOperation {

    private String label = "";
    private String saleLocationId;
    private ArrayList<String> articleIds;
    /**
     * Items passed in by the caller are not saved here; they are only appended after the
     * downloaded ones in the success notification.
     */
    private final ArrayList<Item> existingItems;

    public ItemsDownloadOperation(String saleLocationId, ArrayList<String> articles, ArrayList<Item> payload, String label) {
        this.saleLocationId = saleLocationId;
        this.articleIds = articles;
        this.existingItems = payload;
        this.label = label;
    }

    @Override
    protected void onFailure() {
        super.onFailure();
        ItemNotificationData notificationData = new ItemNotificationData();
        notificationData.caller = requestCount;
        notificationData.errorDescriptor = new ErrorDescriptor(errorCode);
        notificationData.saleLocationId = saleLocationId;
        notificationData.label = label;
        Map<NotificationCenter.Keys, Object> userInfo = new HashMap<>();
        userInfo.put(NotificationCenter.Keys.NOTIFICATION_DATA, notificationData);
        NotificationCenter.getInstance().postNotification(72, userInfo);
    }

    @Override
    protected void onSuccess() {
        super.onSuccess();
        ItemNotificationData notificationData = new ItemNotificationData();
        notificationData.caller = requestCount;
        try {
            ArrayList<CompiledItem> compiledItems = new ArrayList<>();

            //go through whole response
            ArrayList<ArrayList<StockAvailability>> allStockAvailabilities = new ArrayList<>();
            ArrayList<ArrayList<String>> allActiveCampaigns = null;
            ArrayList<String> allProductTypes = new ArrayList<>();
            ArrayList<String> allProductSubtypes = new ArrayList<>();
            CompiledItem compiledItem = null;
            int i;
            JsonObject resultsJson = responseJson.getAsJsonObject();

            // This call returns the same object as resultsJson, so "items" is read from the top
            // level of the response.
            JsonObject resultZeroJson = resultsJson.getAsJsonObject();
            JsonArray items = resultZeroJson.getAsJsonArray("items");

            for (i = 0; i < items.size(); i++) {
                Class<CompiledItem> c = CompiledItem.class;
                JsonObject itemJson = items.get(i).getAsJsonObject();
                // compiledItem keeps only the latest result, and nulls from the deserializer are
                // still added, which keeps compiledItems aligned with the other lists.
                compiledItem = JsonDeserializer.fromJson(c, itemJson);
                compiledItems.add(compiledItem);

                // A missing "extras" or "city_stock" on any item throws and fails the whole batch.
                JsonArray stockAvailabilitiesJson = itemJson.get("extras").getAsJsonObject().get("city_stock").getAsJsonArray();

                ArrayList<StockAvailability> stockAvailabilities = new ArrayList<>(stockAvailabilitiesJson.size());
                for (int k = 0; k < stockAvailabilitiesJson.size(); k++) {
                    StockAvailability stockAvailability = JsonDeserializer.fromJson(StockAvailability.class, stockAvailabilitiesJson.get(k).getAsJsonObject());
                    // Entries with zero quantity or a price not above zero are dropped, as in the
                    // single-item download.
                    if (stockAvailability != null && stockAvailability.quantity != 0 && stockAvailability.price > 0.0f) {
                        stockAvailabilities.add(stockAvailability);
                    }
                }
                allStockAvailabilities.add(stockAvailabilities);

                JsonElement activeCampaignsElement = itemJson.get("extras").getAsJsonObject().get("active_campaigns");
                ArrayList<String> activeCampaigns = null;
                if (activeCampaignsElement != null && !activeCampaignsElement.isJsonNull()) {
                    JsonArray activeCampaignsJson = activeCampaignsElement.getAsJsonArray();
                    activeCampaigns = new ArrayList<>();
                    for (int k = 0; k < activeCampaignsJson.size(); k++) {
                        activeCampaigns.add(activeCampaignsJson.get(k).getAsString());
                    }
                }
                // An item without campaigns adds null, so the list stays index-aligned with
                // compiledItems.
                if (allActiveCampaigns == null) {
                    allActiveCampaigns = new ArrayList<>();
                }
                allActiveCampaigns.add(activeCampaigns);

                // Product type and subtype are added even when null, one entry per item, so index
                // i in every list refers to the same response item.
                String productType = null;
                if (itemJson.getAsJsonObject("extras") != null && !itemJson.getAsJsonObject("extras").isJsonNull()) {
                    if (itemJson.getAsJsonObject("extras").get("product_type") != null && !itemJson.getAsJsonObject("extras").get("product_type").isJsonNull()) {
                        productType = itemJson.getAsJsonObject("extras").get("product_type").getAsString();
                    }
                }
                allProductTypes.add(productType);
                String productSubtype = null;
                if (itemJson.getAsJsonObject("extras") != null && !itemJson.getAsJsonObject("extras").isJsonNull()) {
                    if (itemJson.getAsJsonObject("extras").get("product_subtype") != null && !itemJson.getAsJsonObject("extras").get("product_subtype").isJsonNull()) {
                        productSubtype = itemJson.getAsJsonObject("extras").get("product_subtype").getAsString();
                    }
                }
                allProductSubtypes.add(productSubtype);
            }

            // Only the last item decides this check; an empty "items" array leaves compiledItem
            // null and reports failure code 4.
            if (compiledItem != null) {

                ArrayList<Item> notificationItems = new ArrayList<>();

                // Article i is paired with response item i. If the response holds fewer items than
                // articleIds, get throws and the batch fails with code 4, and extra response items
                // are ignored. The third argument is 0 where ItemDownloadOperation passes its
                // image count.
                for (i = 0; i < articleIds.size(); i++) {
                    Item item = new Item(saleLocationId, compiledItems.get(i), 0, allStockAvailabilities.get(i), allProductTypes.get(i), allProductSubtypes.get(i), null);
                    // Promo is set only for a non-empty campaign list, so an item without
                    // campaigns keeps whatever promo the Item constructor gave it, possibly null.
                    if (allActiveCampaigns != null && i < allActiveCampaigns.size() && allActiveCampaigns.get(i) != null && !allActiveCampaigns.get(i).isEmpty()) {
                        if (item.card.promo == null) {
                            item.card.promo = new ItemPromo();
                        }
                        item.card.promo.activeCampaigns = (ArrayList) allActiveCampaigns.get(i).clone();
                    }
                    // Each item is kept as returned by BasketUtils.applyStockPrice, and the same
                    // objects are both saved and posted.
                    notificationItems.add(BasketUtils.applyStockPrice(item));
                }

                // The save happens before existingItems are appended, so only downloaded items are
                // written.
                DatabaseProvider.getProvider().setItems(notificationItems, saleLocationId);

                if (existingItems != null) {
                    notificationItems.addAll(existingItems);
                }
                notificationData.multipleRecievedItemCard = notificationItems;
                notificationData.label = label;

                Map<NotificationCenter.Keys, Object> userInfo = new HashMap<>();
                userInfo.put(NotificationCenter.Keys.NOTIFICATION_DATA, notificationData);
                NotificationCenter.getInstance().postNotification(72, userInfo);
            } else {
                errorCode = 4;
                onFailure();
            }

        } catch (Exception e) {
            // The exception is not printed, and any failure, including one from the database save,
            // is reported as code 4.
            errorCode = 4;
            onFailure();
        }
    }
}
