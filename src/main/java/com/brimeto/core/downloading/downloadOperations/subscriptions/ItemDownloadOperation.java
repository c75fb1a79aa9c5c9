/*
 * Downloads the full detail of one article through a multi-part JSON POST, turns it into an Item,
 * posts it under notification id 8 and stores it in the database. onSuccess walks the named parts
 * in results. The "find" part supplies the item, its city stock, campaigns, product type and
 * subtype, the new label and modification article numbers. The "img" part supplies the image count
 * and may refresh the stored image server URL through fetchUrlContent. The Item is built only
 * after all parts are read, so the order of parts in the response does not matter, and any
 * exception on the way sets resultCode to 4 and posts the error notification with the articleId.
 */
package com.brimeto.core.downloading.downloadOperations.subscriptions;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brimeto.AppContextHolder;
import com.brimeto.BasketUtils;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.NotificationCenter;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.data.bunnyObjects.CompiledItem;
import com.brimeto.core.data.item.ItemPromo;
import com.brimeto.core.data.item.StockAvailability;
import com.brimeto.core.data.support.Item;
import com.brimeto.core.database.DatabaseProvider;
import com.brimeto.core.downloading.JsonPostOperation;
import com.brimeto.core.downloading.OperationResult;
import com.brimeto.core.notificationObjects.ItemNotificationData;
import com.brimeto.core.sync.JsonDeserializer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ItemDownloadOperation extends JsonPostOperation {

    private static final String TAG5 = ItemDownloadOperation.class.getSimpleName();
    private String saleLocationId;
    private int articleId;

    public ItemDownloadOperation(String saleLocationId, int articleId) {
        this.saleLocationId = saleLocationId;
        this.articleId = articleId;
    }

    @Override
    protected void onFailure() {
        super.onFailure();

        CoreUtils.logDebug(TAG5, "errorAction");
        ItemNotificationData notificationData = new ItemNotificationData();
        notificationData.errors = errors;
        // The descriptor is built from resultCode, the inherited code that the failure branches
        // below set to 4.
        notificationData.errorDescriptor = new ErrorDescriptor(resultCode);
        notificationData.articleId = articleId;
        Map<NotificationCenter.Keys, Object> userInfo = new HashMap<>();
        userInfo.put(NotificationCenter.Keys.NOTIFICATION_DATA, notificationData);
        NotificationCenter.getInstance().postNotification(8, userInfo);
    }

    @Override
    protected void onSuccess() {
        super.onSuccess();

        ItemNotificationData notificationData = new ItemNotificationData();
        try {
            // These locals collect values across all parts of the response and start as null,
            // false or -1, so a missing part leaves a recognisable default; for example,
            // imagesCount stays -1 when no "img" part arrives.
            CompiledItem compiledItem = null;
            JsonObject itemJson = null;
            ArrayList<StockAvailability> stockAvailabilities = null;
            ArrayList<String> activeCampaigns = null;
            String productType = null;
            String productSubtype = null;
            boolean isNew = false;
            int imagesCount = -1;
            ArrayList<Integer> modifications = null;

            //go through whole response
            for (int j = 0; j < results.size(); j++) {

                //populate item detail
                OperationResult operationResult = results.get(j);
                // The shape of each part's data depends on its name: for "find" it is an object
                // with "items", and for "img" it is an array whose first element is read as a URL
                // string.
                JsonElement jsonArray = results.get(j).getData();
                if (operationResult.getName().equals("find")) {

                    JsonArray items = jsonArray.getAsJsonObject().getAsJsonArray("items");

                    // With several items, each pass overwrites the collected values, so the last
                    // item wins, while optional values the last item lacks keep an earlier item's
                    // value.
                    for (int i = 0; i < items.size(); i++) {
                        Class<CompiledItem> c = CompiledItem.class;
                        itemJson = items.get(i).getAsJsonObject();
                        compiledItem = JsonDeserializer.fromJson(c, itemJson);

                        // "extras" and "city_stock" are required here: if either is missing, the
                        // call chain throws and the whole download ends as a failure.
                        JsonArray stockAvailabilitiesJson = itemJson.get("extras").getAsJsonObject().get("city_stock").getAsJsonArray();

                        stockAvailabilities = new ArrayList<>(stockAvailabilitiesJson.size());
                        for (int k = 0; k < stockAvailabilitiesJson.size(); k++) {
                            Class<StockAvailability> w = StockAvailability.class;
                            StockAvailability stockAvailability = JsonDeserializer.fromJson(w, stockAvailabilitiesJson.get(k).getAsJsonObject());
                            // Entries with zero quantity or a price not above zero are left out;
                            // quantity 3 at price 0.0 is dropped, while quantity 3 at 12.5 is
                            // kept.
                            if (stockAvailability != null && stockAvailability.quantity != 0 && stockAvailability.price > 0.0f) {
                                stockAvailabilities.add(stockAvailability);
                            }
                        }

                        JsonElement activeCampaignsElement = itemJson.get("extras").getAsJsonObject().get("active_campaigns");
                        // A missing or JSON-null "active_campaigns" leaves activeCampaigns as it
                        // was rather than clearing it.
                        JsonArray activeCampaignsJson = activeCampaignsElement != null && !activeCampaignsElement.isJsonNull() ? activeCampaignsElement.getAsJsonArray() : null;

                        if (activeCampaignsJson != null && !activeCampaignsJson.isJsonNull()) {
                            activeCampaigns = new ArrayList<>(activeCampaignsJson.size());
                            for (int k = 0; k < activeCampaignsJson.size(); k++) {
                                activeCampaigns.add(activeCampaignsJson.get(k).getAsString());
                            }
                        }

                        // product_type, product_subtype and labels.is_new are optional, and each
                        // is read only when present and not JSON null.
                        if (itemJson.getAsJsonObject("extras") != null && !itemJson.getAsJsonObject("extras").isJsonNull()) {
                            if (itemJson.getAsJsonObject("extras").get("product_type") != null && !itemJson.getAsJsonObject("extras").get("product_type").isJsonNull()) {
                                productType = itemJson.getAsJsonObject("extras").get("product_type").getAsString();
                            }
                            if (itemJson.getAsJsonObject("extras").get("product_subtype") != null && !itemJson.getAsJsonObject("extras").get("product_subtype").isJsonNull()) {
                                productSubtype = itemJson.getAsJsonObject("extras").get("product_subtype").getAsString();
                            }
                            if (itemJson.getAsJsonObject("extras").get("labels") != null && !itemJson.getAsJsonObject("extras").get("labels").isJsonNull() && itemJson.getAsJsonObject("extras").get("labels").getAsJsonObject().get("is_new") != null && !itemJson.getAsJsonObject("extras").get("labels").getAsJsonObject().get("is_new").isJsonNull()) {
                                isNew = itemJson.getAsJsonObject("extras").get("labels").getAsJsonObject().get("is_new").getAsBoolean();
                            }
                        }

                        JsonElement modificationsElement = itemJson.get("extras").getAsJsonObject().get("modifications");
                        JsonArray modificationsJson = modificationsElement != null && !modificationsElement.isJsonNull() ? modificationsElement.getAsJsonArray() : null;
                        if (modificationsJson != null && !modificationsJson.isJsonNull()) {
                            modifications = new ArrayList<>();
                            for (JsonElement jsonElement : modificationsJson) {
                                // Each modification must be an object with an integer "article",
                                // and only those numbers are kept;
                                // [{"article":101},{"article":102}] becomes [101, 102].
                                modifications.add(jsonElement.getAsJsonObject().get("article").getAsInt());
                            }
                        }
                    }
                }
                //get amount of images
                else if (operationResult.getName().equals("img")) {
                    // The image count is the length of the "img" array; zero images skips the
                    // server check below.
                    imagesCount = jsonArray.getAsJsonArray().size();

                    if (imagesCount > 0) {
                        //store image server url and date of change when missing or outdated
                        String imageServerDate = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.TIME_OF_IMAGE_SERVER_CHANGE);
                        // The first image URL is the sample from which fetchUrlContent derives the
                        // server base.
                        String userUrl = jsonArray.getAsJsonArray().get(0).getAsString();
                        if (imageServerDate == null) {
                            fetchUrlContent(userUrl);
                        } else {
                            // The stored time is parsed with the same pattern fetchUrlContent
                            // writes; if it cannot be parsed, the URL is refreshed as though none
                            // had been stored.
                            Date oldImageServerDate = CoreUtils.parseDate(imageServerDate, "yyyy-MM-dd'T'HH:mm:ssZ");
                            if (oldImageServerDate == null) {
                                fetchUrlContent(userUrl);
                            } else {
                                Date currentDate = new Date();
                                // The URL is refreshed only when CoreUtils.secondsBetween for now
                                // and the stored time exceeds the integer resource
                                // intervals_of_actuality_of_images_server; otherwise the stored
                                // URL stays.
                                if (CoreUtils.secondsBetween(currentDate, oldImageServerDate) > AppContextHolder.context.getResources().getInteger(R.integer.intervals_of_actuality_of_images_server)) {
                                    fetchUrlContent(userUrl);
                                }
                            }
                        }
                    }
                }
            }

            //fill notification object
            if (compiledItem == null) {
                // compiledItem stays null when there is no "find" part, when its items array is
                // empty, or when the deserializer returns null, and each of these is reported as
                // failure code 4.
                resultCode = 4;
                onFailure();
            } else {
                //create item
                Item item = new Item(saleLocationId, compiledItem, imagesCount, stockAvailabilities, productType, productSubtype, null);

                //add promo campaigns
                if (item.card.promo == null) {
                    // After this step promo is not null, even when no campaigns arrived.
                    item.card.promo = new ItemPromo();
                }
                if (activeCampaigns != null) {
                    // clone gives the card its own shallow copy of the campaign list.
                    item.card.promo.activeCampaigns = (ArrayList) activeCampaigns.clone();
                }
                if (modifications != null) {
                    Gson gson = new Gson();
                    // The article numbers are stored as a JSON array string such as "[101,102]".
                    item.card.modifications = gson.toJson(modifications);
                }

                //add information is new
                item.card.isNew = isNew;

                //add item details
                notificationData.itemCard = item.card;
                notificationData.itemDetail = item.details;
                notificationData.relationGroup = item.relationGroup;

                //add other user info
                notificationData.articleId = this.articleId;
                notificationData.saleLocationId = this.saleLocationId;
                notificationData.stockAvailabilities = stockAvailabilities;
                // rawAnswer holds the JSON of the item last read from "find", not the whole
                // response.
                notificationData.rawAnswer = itemJson.toString();
                Map<NotificationCenter.Keys, Object> userInfo = new HashMap<>();
                userInfo.put(NotificationCenter.Keys.NOTIFICATION_DATA, notificationData);
                NotificationCenter.getInstance().postNotification(8, userInfo);

                //limit count of relations
                if(item.relationGroup.similarItems != null && item.relationGroup.similarItems.items != null && item.relationGroup.similarItems.items.size() > 20) {
                    // Trimming runs after the notification is posted and before saving; with 25
                    // similar items, subList(19, 24) clears indices 19 to 23, leaving the first 19
                    // and the last one, 20 in all.
                    item.relationGroup.similarItems.items.subList(19, item.relationGroup.similarItems.items.size() - 1).clear();
                }
                if(item.relationGroup.accessoryItems != null && item.relationGroup.accessoryItems.items != null && item.relationGroup.accessoryItems.items.size() > 20) {
                    // The same rule applies to accessory items: lists longer than 20 keep their
                    // first 19 entries and their last one.
                    item.relationGroup.accessoryItems.items.subList(19, item.relationGroup.accessoryItems.items.size() - 1).clear();
                }

                //save item to DB
                DatabaseProvider.getProvider().setItem(BasketUtils.applyStockPrice(item), saleLocationId);
            }


        } catch (Exception e) {
            // An exception from any step also leads here, including the trimming or the database
            // save after the success notification, so listeners can then receive notification 8
            // twice, first with the item and then with an error.
            e.printStackTrace();
            resultCode = 4;
            onFailure();
        }
    }

    /**
     * Keeps all but the last three "/"-separated segments of the URL as the image server base. For
     * "p0/p1/p2/p3/p4" there are 5 segments, the loop runs for i 0 and 1, and it stores "p0/p1/";
     * a URL with three or fewer segments stores an empty string. String.split drops trailing empty
     * segments, so a trailing "/" does not count as a segment.
     */
    private void fetchUrlContent(String newImageServerUrl) {
        String[] items = newImageServerUrl.split("/");
        String imageServer = "";
        for (int i = 0; i < items.length - 3; i++) {
            imageServer = imageServer + items[i] + "/";
        }
        UserSettingsManager.getInstance().putString(imageServer, UserSettingsManager.SettingsKeys.IMAGES_SERVER_URL);
        // The time is written with the pattern that the check in onSuccess parses, so the next
        // download can compare against it.
        String dateString = CoreUtils.formatDate(new Date(), "yyyy-MM-dd'T'HH:mm:ssZ");
        UserSettingsManager.getInstance().putString(dateString, UserSettingsManager.SettingsKeys.TIME_OF_IMAGE_SERVER_CHANGE);
    }
}
