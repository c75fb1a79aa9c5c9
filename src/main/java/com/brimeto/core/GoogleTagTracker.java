/*
 * Builds Google Tag Manager data-layer messages for screen-open and OWOX events and pushes them to
 * AnalyticsDataLayer.getDataLayer2(). Each public send method checks the static disabled flag and
 * hands a Runnable to AppDelegate.execute. That Runnable creates a GTMEventSender, whose
 * constructor builds the base parameter map and whose send method pushes that map. When a raw data
 * map is given, buildEcommerceHits first expands it into one or more "ecommerce" sections, and
 * send pushes one event per section. The static helper getters turn ItemCard fields into strings,
 * using "(not set)" when a value is missing. The class keeps shared static state: a lazily created
 * singleton, the disabled flag, and a counter that numbers senders for the log.
 */
package com.brimeto.core;

import com.brimeto.AppDelegate;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.promo.BannerInfo;
import com.brimeto.core.database.DatabaseProvider;
import com.brimeto.newCore.dataTransferObjects.BasketCouponDTO;
import com.brimeto.newCore.dataTransferObjects.BasketDTO;
import com.brimeto.newCore.dataTransferObjects.BasketItemDTO;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * класс для отправки события в Google Tag Manager (GTM)
 */
public class GoogleTagTracker {
    /**
     * Log tag passed to every CoreUtils.logDebug call in this class, including those made from the
     * inner sender.
     */
    public static final String TAG = GoogleTagTracker.class.getSimpleName();
    /**
     * Created on the first getInstance call and kept for the life of the class.
     */
    private static GoogleTagTracker instance;
    /**
     * While true, both send methods only log "TRACKING DISABLED" and drop the event without
     * building anything.
     */
    private static boolean disabled = false;
    /**
     * Counter read and post-incremented by each GTMEventSender field initializer, so senders are
     * numbered 0, 1, 2 and so on for matching their log lines.
     */
    private static int instanceCount = 0;

    /**
     * Synchronized so that concurrent first calls cannot each create their own instance; every
     * later call returns the same object.
     */
    public static synchronized GoogleTagTracker getInstance() {
        if (instance == null) {
            instance = new GoogleTagTracker();
        }
        return instance;
    }

    /**
     * Все поля необязательные, но необходимо следить за тем, когда в сообщении что то должно появиться, а когда нет
     * Если поле передается наружу, то нужно чтобы оно было == "(not set)", если отсутствует или == null, если не должно попасть в сообщение
     */
    public void sendScreenEvent(final String screenName, final String pageType, final String portalName,
                                final String categoryName, final String categoryId, final String productAvailability,
                                final String productId, final String productName, final String checkoutStepName,
                                final String checkoutStepNumber, final String transactionType, final String transactionPaymentType,
                                final String transactionShippingMethod, final String searchKeyword, final Map<String, Object> rawData) {
        // The flag is read once, at call time, so an event already queued is still sent even if
        // tracking is switched off before the Runnable runs.
        if (!disabled) {
            // The parameters are final so the anonymous Runnable can capture them; the rawData map
            // is captured by reference, so whatever it holds when the Runnable runs is what gets
            // sent.
            AppDelegate.execute(new Runnable() {
                @Override
                public void run() {
                    // The fifteen-argument constructor is chosen here, which fixes the event type
                    // to openScreen.
                    GTMEventSender eventSender = new GTMEventSender(screenName, pageType, portalName, categoryName, categoryId, productAvailability,
                            productId, productName, checkoutStepName, checkoutStepNumber, transactionType, transactionPaymentType, transactionShippingMethod,
                            searchKeyword, rawData);
                    eventSender.send();
                }
            });
        } else {
            // Disabled path: the event is dropped and only this debug line is written.
            CoreUtils.logDebug(TAG, "GOOGLE TAG: TRACKING DISABLED");
        }
    }

    /**
     * Works like sendScreenEvent, but passes thirteen strings plus rawData, so overload resolution
     * picks the fourteen-argument OWOX constructor and the event is pushed under the OWOX type
     * without the user properties section.
     */
    public void sendOwoxEvent(final String eventCategory, final String eventAction, final String eventLabel,
                              final String eventContext, final String eventContent, final String eventPosition,
                              final String eventLocation, final String eventPortalName, final String eventCategoryName,
                              final String eventCategoryId, final String eventProductName, final String eventProductId,
                              final String eventProductPrice, final Map<String, Object> rawData) {
        if (!disabled) {
            AppDelegate.execute(new Runnable() {
                @Override
                public void run() {
                    GTMEventSender eventSender = new GTMEventSender(eventCategory, eventAction, eventLabel, eventContext, eventContent, eventPosition,
                            eventLocation, eventPortalName, eventCategoryName, eventCategoryId, eventProductName, eventProductId,
                            eventProductPrice, rawData);
                    eventSender.send();
                }
            });
        } else {
            CoreUtils.logDebug(TAG, "GOOGLE TAG: TRACKING DISABLED");
        }
    }

    /**
     * Non-static inner class, so each sender can reach the outer instanceCount; one sender carries
     * one event from construction through a single send call.
     */
    public class GTMEventSender {
        /**
         * Post-increment: the first sender gets id 0 and the counter becomes 1.
         */
        private final int id = instanceCount++;
        /**
         * Event name passed to pushEvent; it is set only by the two constructors.
         */
        private String eventType;
        /**
         * Base parameter map built once in the constructor; send clones it before every push, so
         * the "ecommerce" key is never written into this map itself.
         */
        private Map<String, Object> readyData;
        /**
         * Optional map of raw ecommerce inputs, read by key in buildEcommerceHits; null means the
         * event carries no ecommerce data.
         */
        private Map<String, Object> rawData;

        /**
         * событие открытия экрана (openScreen)
         */
        public GTMEventSender(final String screenName, final String pageType, final String portalName,
                              final String categoryName, final String categoryId, final String productAvailability,
                              final String productId, final String productName, final String checkoutStepName,
                              final String checkoutStepNumber, final String transactionType, final String transactionPaymentType,
                              final String transactionShippingMethod, final String searchKeyword, final Map<String, Object> rawData) {
            // The hit for a screen opening is pushed under this event name.
            eventType = "openScreen";
            this.rawData = rawData;
            // The hitId inside this map is stamped here, at construction, so every push made later
            // by send carries that same hitId.
            readyData = buildScreenParams(screenName, pageType, portalName, categoryName, categoryId, productAvailability,
                    productId, productName, checkoutStepName, checkoutStepNumber, transactionType, transactionPaymentType,
                    transactionShippingMethod, searchKeyword);
            CoreUtils.logDebug(TAG, "GOOGLE TAG: GTMEventSender[" + id + "] created");
            CoreUtils.logDebug(TAG, "GOOGLE TAG: GTMEventSender[" + id + "] eventType = " + eventType);
            // Logs the raw map so a pushed event can be matched to its inputs through the sender
            // id.
            if (this.rawData != null)
                CoreUtils.logDebug(TAG, "GOOGLE TAG: GTMEventSender[" + id + "] rawDataHashMap = " + this.rawData.toString());
            else
                CoreUtils.logDebug(TAG, "GOOGLE TAG: GTMEventSender[" + id + "] rawDataHashMap = null");
        }

        /**
         * событие OWOX
         */
        public GTMEventSender(final String eventCategory, final String eventAction, final String eventLabel,
                              final String eventContext, final String eventContent, final String eventPosition,
                              final String eventLocation, final String eventPortalName, final String eventCategoryName,
                              final String eventCategoryId, final String eventProductName, final String eventProductId,
                              final String eventProductPrice, final Map<String, Object> rawData) {
            // OWOX hits are pushed under this literal event name.
            eventType = "OWOX";
            this.rawData = rawData;
            // Unlike buildScreenParams, buildEventParams does not merge in
            // AnalyticsDataLayer.getAnalyticsParams.
            readyData = buildEventParams(eventCategory, eventAction, eventLabel, eventContext, eventContent, eventPosition,
                    eventLocation, eventPortalName, eventCategoryName, eventCategoryId, eventProductName, eventProductId,
                    eventProductPrice);
            CoreUtils.logDebug(TAG, "GOOGLE TAG: GTMEventSender[" + id + "] created");
            CoreUtils.logDebug(TAG, "GOOGLE TAG: GTMEventSender[" + id + "] eventType = " + eventType);
            if (this.rawData != null)
                CoreUtils.logDebug(TAG, "GOOGLE TAG: GTMEventSender[" + id + "] rawDataHashMap = " + this.rawData.toString());
            else
                CoreUtils.logDebug(TAG, "GOOGLE TAG: GTMEventSender[" + id + "] rawDataHashMap = null");
        }

        /**
         * Pushes at least one event when nothing throws: one per ecommerce hit, or a single event
         * whose "ecommerce" key is null when there is no raw data or no hit list.
         */
        public void send() {
            try {
                CoreUtils.logDebug(TAG, "GOOGLE TAG: GTMEventSender[" + id + "] started");
                // The casts require readyData to be a HashMap, which both build methods create;
                // clone is shallow, so nested values are shared while top-level keys can be
                // changed independently.
                Map<String, Object> readyHashMap = (HashMap<String, Object>) ((HashMap<String, Object>) readyData).clone();
                if (rawData != null) {
                    // Returns null when building failed and otherwise a list with at least one
                    // map, so the empty check below is a guard only.
                    List<Map<String, Object>> ecommerceList = buildEcommerceHits(rawData);
                    if (ecommerceList != null && !ecommerceList.isEmpty()) {
                        // Each hit becomes its own push; for example, 40 impressions are split
                        // into batches of 16, 16 and 8, which gives 3 pushes that share one hitId.
                        for (int i = 0; i < ecommerceList.size(); i++) {
                            // A fresh clone on each pass gives every pushed map its own identity,
                            // so a map the data layer has already received is not changed by the
                            // next pass.
                            readyHashMap = (HashMap<String, Object>) ((HashMap<String, Object>) readyData).clone();
                            readyHashMap.put("ecommerce", ecommerceList.get(i));
                            CoreUtils.logDebug(TAG, "GOOGLE TAG: readyHashMap = " + readyHashMap.toString());
                            AnalyticsDataLayer.getDataLayer2().pushEvent(eventType, readyHashMap);
                        }
                    } else {
                        // The key is written with a null value rather than left out, so the pushed
                        // map still contains "ecommerce" when building returned null.
                        readyHashMap.put("ecommerce", null);
                        CoreUtils.logDebug(TAG, "GOOGLE TAG: readyHashMap = " + readyHashMap.toString());
                        AnalyticsDataLayer.getDataLayer2().pushEvent(eventType, readyHashMap);
                    }
                } else {
                    // Raw data was absent, so the event carries only the base parameters and an
                    // "ecommerce" key set to null.
                    readyHashMap.put("ecommerce", null);
                    CoreUtils.logDebug(TAG, "GOOGLE TAG: readyHashMap = " + readyHashMap.toString());
                    AnalyticsDataLayer.getDataLayer2().pushEvent(eventType, readyHashMap);
                }
            } catch (Exception e) {
                // Any exception from building or pushing is only logged here; the rest of that
                // event's pushes are lost and nothing is thrown back to the Runnable.
                if (e != null)
                    CoreUtils.logDebug(TAG, "GOOGLE TAG: GTMEventSender[" + id + "]: Exception: " + e.getMessage());
                else
                    CoreUtils.logDebug(TAG, "GOOGLE TAG: GTMEventSender[" + id + "]: Exception with empty message");
            }
            // Logged on both the normal path and the exception path.
            CoreUtils.logDebug(TAG, "GOOGLE TAG: GTMEventSender[" + id + "] finished");
        }
    }

    /**
     * Fills the actionField from the first source present, in this order: basket (transaction
     * fields), checkout step (plus option), list name, refund id. Empty strings count as absent,
     * so with step "2" and list "catalog" only "step" is written. If no source is present it
     * returns null, so callers leave out the actionField key.
     */
    private static HashMap<String, Object> buildActionField(BasketDTO basketResult, String checkoutStepName, String checkoutOption,
                                                            String listName, String forRefund) {
        HashMap<String, Object> actionFieldMap = new HashMap<>();
        if (basketResult != null) {
            actionFieldMap.put("id", basketResult.orderId);
            // Revenue and shipping are sent as strings; because of the float cast, a delivery
            // price of 300 becomes "300.0".
            actionFieldMap.put("revenue", String.valueOf(basketResult.total));
            actionFieldMap.put("shipping", String.valueOf((float) basketResult.getDeliveryPrice()));
            //аффилиация, в которой произошла транзакция (название приложения)
            actionFieldMap.put("affiliation", "app");
            // Only a null coupon code is skipped; an empty string is still written.
            if (basketResult.couponCode != null) {
                actionFieldMap.put("coupon", basketResult.couponCode);
            }
        } else if (checkoutStepName != null && !checkoutStepName.equals("")) {
            actionFieldMap.put("step", checkoutStepName);
            // An option is written only together with a step and is never combined with the list
            // or refund fields.
            if (checkoutOption != null && !checkoutOption.equals("")) {
                actionFieldMap.put("option", checkoutOption);
            }
        } else if (listName != null && !listName.equals("")) {
            actionFieldMap.put("list", listName);
        } else if (forRefund != null && !forRefund.equals("")) {
            actionFieldMap.put("id", forRefund);
        } else {
            // Returning null instead of an empty map lets every caller test for null before adding
            // the key.
            actionFieldMap = null;
        }
        return actionFieldMap;
    }

    /**
     * @param actionType - тип действия, от которого зависит набор полей товара
     *                   в items можно передавать либо объекты ItemCard, либо BasketItemDTO
     *                   из BasketItemDTO дополнительно берутся количество товара и промо-кампания
     */
    private static List<HashMap<String, Object>> buildProducts(ArrayList<Object> items, int actionType, BasketCouponDTO basketCouponInfo) {
        List<HashMap<String, Object>> productsList = new ArrayList<>();
        try {
            for (int i = 0; i < items.size(); i++) {
                Object itemObject = items.get(i);
                HashMap<String, Object> productMap = new HashMap<>();
                ItemCard itemCard = null;
                BasketItemDTO basketProduct = null;
                // A basket line is converted to a card for the shared fields and also kept, so its
                // count and campaign id can be applied below.
                if (itemObject instanceof ItemCard) {
                    itemCard = (ItemCard) itemObject;
                } else if (itemObject instanceof BasketItemDTO) {
                    basketProduct = (BasketItemDTO) itemObject;
                    itemCard = ItemCard.createFromBasketLineDTO(basketProduct);
                } else {
                    // This exception is caught at the end of the method, so a single unsupported
                    // element discards the entire product list.
                    throw new IllegalArgumentException("не удалось определить тип формируемого объекта");
                }
                if (itemCard == null)
                    throw new IllegalArgumentException("не удалось получить необходимую информацию из карточки товара");
                // These eight fields are written for every action type; later puts only add keys
                // or replace quantity and metrics.
                productMap.put("id", getArticleId(itemCard));
                productMap.put("name", getProductName(itemCard));
                productMap.put("brand", getBrand(itemCard));
                productMap.put("category", getCategoryName(itemCard));
                productMap.put("variant", getVariant(itemCard));
                productMap.put("dimension7", getPromoCampaigns(itemCard));
                productMap.put("price", getPrice(itemCard));
                //ценовая группа товара - передаем цену
                productMap.put("metric1", getPriceMetric(itemCard));
                // Card-based defaults: checkout counts each product once, add and remove send
                // position and card quantity, and types 0 and 2 add nothing here.
                switch (actionType) {
                    case 1:
                        productMap.put("quantity", 1);
                        //количество товаров
                        productMap.put("metric2", 1);
                        //количество транзакций для каждого из купленных товаров
                        productMap.put("metric3", 1);
                        break;
                    case 3:
                    case 4:
                        //номер позиции, на который находится данный товар
                        productMap.put("position", getPosition(itemCard));
                        productMap.put("quantity", getQuantity(itemCard));
                        break;
                }
                // Basket lines override the card defaults. For example, a line with count 3 at
                // checkout gives quantity 3, metric2 3 and metric3 1, while a purchase line gets
                // its count and possibly a coupon.
                if (basketProduct != null) {
                    switch (actionType) {
                        case 1:
                            productMap.put("quantity", basketProduct.count);
                            productMap.put("metric2", basketProduct.count);
                            productMap.put("metric3", 1);
                            break;
                        case 2:
                            productMap.put("quantity", basketProduct.count);
                            // The coupon is attached only to lines whose promoCampaignId equals
                            // the coupon's non-null campaign id, and only when the coupon code is
                            // non-empty; a line with a null campaign id never matches.
                            if (basketCouponInfo != null && basketCouponInfo.couponCode != null && !basketCouponInfo.couponCode.equals("") &&
                                    basketCouponInfo.promoCampaignId != null && basketCouponInfo.promoCampaignId.equals(basketProduct.promoCampaignId))
                                productMap.put("coupon", basketCouponInfo.couponCode);
                            break;
                    }
                }
                productsList.add(productMap);
            }
        } catch (Exception e) {
            // Unlike the other builders, failures here go to the standard error stack trace
            // instead of the debug log.
            e.printStackTrace();
            // A null result tells callers to omit "products".
            productsList = null;
        }
        return productsList;
    }

    /**
     * Returns null for null or empty input. Each element is cast to ItemCard, so any other type
     * throws, is caught, and turns the whole batch into null. Null elements are skipped, so for
     * example 16 elements with 2 nulls give 14 maps. The LinkedHashMap keeps keys in the order
     * they are put.
     */
    private static List<Map<String, Object>> buildImpressions(List<Object> items) {
        List<Map<String, Object>> viewedItems = null;
        Map<String, Object> item;
        if (items == null || items.isEmpty())
            return viewedItems;
        viewedItems = new LinkedList<>();
        int i = 0;
        try {
            for (i = 0; i < items.size(); i++) {
                // A ClassCastException here ends the loop and is handled by the catch below.
                ItemCard viewedItem = (ItemCard) items.get(i);
                if (viewedItem != null) {
                    LinkedHashMap<String, Object> params = new LinkedHashMap<>();
                    item = params;
                    item.put("id", getArticleId(viewedItem));
                    //название товара для сохранения в Google
                    item.put("name", getProductName(viewedItem));
                    //бренд товара для сохранения в Google
                    item.put("brand", getBrand(viewedItem));
                    //категория товара для сохранения в Google
                    item.put("category", getCategoryName(viewedItem));
                    //вариант товара (цвет) для сохранения в Google
                    item.put("variant", getVariant(viewedItem));
                    //участвующая в промоакции промо-кампания - передаем все
                    item.put("dimension7", getPromoCampaigns(viewedItem));
                    //цена товара
                    item.put("price", getPrice(viewedItem));
                    //ценовая группа товара, пока передаем цену
                    item.put("metric1", getPriceMetric(viewedItem));
                    //номер позиции, на который находится данный товар
                    item.put("position", getPosition(viewedItem));
                    //список, в котором находится данный товар
                    item.put("list", getListName(viewedItem));
                    //добавим данную инфомацию о просматриваемоем товаре в список просматриваемых товаров
                    viewedItems.add(item);
                }
            }
            // Logged only when the whole batch was built without an exception.
            CoreUtils.logDebug(TAG, "impression ListHashMap is " + viewedItems.toString());
        } catch (Exception e) {
            if (e != null)
                CoreUtils.logDebug(TAG, "GOOGLE TAG: Exception in createImpressionsList: " + e.getMessage());
            else
                CoreUtils.logDebug(TAG, "GOOGLE TAG: Exception in createImpressionsList: empty message");
            // The caller treats null as "no impressions" and leaves the key from the previous
            // batch unchanged.
            viewedItems = null;
        }
        return viewedItems;
    }

    /**
     * Wraps banners into a map with the single key "promotions"; the same builder serves both
     * promoView and promoClick. Null or empty input returns null, and null banners are skipped.
     */
    private static Map<String, Object> buildPromoView(List<BannerInfo> items) {
        Map<String, Object> mapPromoView;
        if (items == null || items.isEmpty())
            return null;
        mapPromoView = new HashMap<>();
        try {
            List<Map<String, Object>> listBanners = new LinkedList<>();
            for (int i = 0; i < items.size(); i++) {
                BannerInfo banner = items.get(i);
                if (banner != null) {
                    Map<String, Object> params = new HashMap<>();
                    //ID промо-акции
                    params.put("id", banner.id);
                    //позиция промо-акции на экране
                    params.put("position", String.valueOf(banner.position));
                    //название промо-кампании
                    if (banner.campaignTitle != null)
                        params.put("name", banner.campaignTitle);
                    //активный блок, с помощью которого пользователь перешел в промоакцию
                    if (banner.destination != null && banner.destination.name() != null) {
                        // Only these two destination names produce a "creative" value; any other
                        // destination leaves the key out.
                        switch (banner.destination.name()) {
                            case "FIRST_LAUNCH":
                                params.put("creative", "PromoPageSlider");
                                break;
                            case "CAROUSEL":
                                params.put("creative", "mainSlider");
                                break;
                        }
                    }
                    listBanners.add(params);
                }
            }
            // The list is added even when every banner was null, which gives an empty "promotions"
            // list.
            mapPromoView.put("promotions", listBanners);
        } catch (Exception e) {
            if (e != null)
                CoreUtils.logDebug(TAG, "GOOGLE TAG: Exception in createPromoView: " + e.getMessage());
            else
                CoreUtils.logDebug(TAG, "GOOGLE TAG: Exception in createPromoView: empty message");
            // On failure the caller leaves out the promoView or promoClick key.
            mapPromoView = null;
        }
        return mapPromoView;
    }

    /**
     * шаг оформления покупки вместе с товарами из корзины
     */
    private static Map<String, Object> buildCheckout(String step, ArrayList<Object> items) {
        // Combines the step actionField with products built under actionType 1. A null item list
        // makes buildProducts return null, so only actionField remains. When neither part is
        // present the method returns null.
        Map<String, Object> mapCheckout = new HashMap<>();
        try {
            //информация для сохранения в Google
            HashMap<String, Object> actionFieldMap = buildActionField(null, step, null, null, null);
            if (actionFieldMap != null) {
                mapCheckout.put("actionField", actionFieldMap);
            }
            //список товаров в корзине для сохранения в Google
            List<HashMap<String, Object>> productsList = buildProducts(items, 1, null);
            if (productsList != null) {
                mapCheckout.put("products", productsList);
            }
            // An empty map is turned into null so the caller adds no empty "checkout" section.
            if (mapCheckout.keySet() == null || mapCheckout.keySet().isEmpty())
                mapCheckout = null;
        } catch (Exception e) {
            if (e != null)
                CoreUtils.logDebug(TAG, "GOOGLE TAG: Exception in createCheckout: " + e.getMessage());
            else
                CoreUtils.logDebug(TAG, "GOOGLE TAG: Exception in createCheckout: empty message");
            mapCheckout = null;
        }
        return mapCheckout;
    }

    /**
     * список items должен содержать ровно 1 товар
     */
    private static Map<String, Object> buildDetail(String listName, ArrayList<Object> items) {
        // A list that is null or does not hold exactly one element throws, and the catch returns
        // null, so no "detail" key is added; for example, two items give no detail section.
        Map<String, Object> mapDetail = new HashMap<>();
        try {
            if (items == null || items.size() != 1)
                throw new IllegalArgumentException("список items должен содержать ровно 1 элемент");
            //информация для сохранения в Google
            HashMap<String, Object> actionFieldMap = buildActionField(null, null, null, listName, null);
            if (actionFieldMap != null) {
                mapDetail.put("actionField", actionFieldMap);
            }
            //список товаров для сохранения в Google
            List<HashMap<String, Object>> productsList = buildProducts(items, 0, null);
            if (productsList != null) {
                mapDetail.put("products", productsList);
            }
            if (mapDetail.keySet() == null || mapDetail.keySet().isEmpty())
                mapDetail = null;
        } catch (Exception e) {
            if (e != null)
                CoreUtils.logDebug(TAG, "GOOGLE TAG: Exception in createDetail: " + e.getMessage());
            else
                CoreUtils.logDebug(TAG, "GOOGLE TAG: Exception in createDetail: empty message");
            mapDetail = null;
        }
        return mapDetail;
    }

    /**
     * The basket must be non-null, as the caller checks. A null item list makes the ArrayList copy
     * throw, which the catch turns into null for the whole purchase section.
     */
    private static Map<String, Object> buildPurchase(BasketDTO basketResult) {
        Map<String, Object> mapPurchase = new HashMap<>();
        try {
            //информация для сохранения в Google
            HashMap<String, Object> actionFieldMap = buildActionField(basketResult, null, null, null, null);
            if (actionFieldMap != null) {
                mapPurchase.put("actionField", actionFieldMap);
            }
            //список товаров в покупке для сохранения в Google
            List<HashMap<String, Object>> productsList = buildProducts(new ArrayList<Object>(basketResult.items), 2, basketResult.couponInfo);
            if (productsList != null) {
                mapPurchase.put("products", productsList);
            }
            if (mapPurchase.keySet() == null || mapPurchase.keySet().isEmpty())
                mapPurchase = null;
        } catch (Exception e) {
            if (e != null)
                CoreUtils.logDebug(TAG, "GOOGLE TAG: Exception in createPurchase: " + e.getMessage());
            else
                CoreUtils.logDebug(TAG, "GOOGLE TAG: Exception in createPurchase: empty message");
            mapPurchase = null;
        }
        return mapPurchase;
    }

    /**
     * Turns the raw map into ecommerce sections. Promotions come first, then at most one action
     * chosen by priority, then impressions split into hits of up to 16. Every cast is unchecked,
     * so a value of the wrong type throws and makes the whole result null.
     */
    private static List<Map<String, Object>> buildEcommerceHits(Map<String, Object> rawDataHashMap) {
        List<Map<String, Object>> ecommerceHits = new ArrayList<>();
        Map<String, Object> ecommerceItem;
        try {
            // One map gathers all sections; it is cloned for each impressions batch, or added as
            // is when there are no impressions.
            ecommerceItem = new HashMap<>();
            // The key "promoView" must hold a List of BannerInfo; the loose cast only fails later,
            // when an element is used.
            List<BannerInfo> viewedPromo = (List<BannerInfo>) rawDataHashMap.get("promoView");
            if (viewedPromo != null && !viewedPromo.isEmpty()) {
                Map<String, Object> promoViewMap = buildPromoView(viewedPromo);
                if (promoViewMap != null)
                    ecommerceItem.put("promoView", promoViewMap);
            }
            // Clicked banners use the same builder but are stored under "promoClick".
            List<BannerInfo> clickedPromo = (List<BannerInfo>) rawDataHashMap.get("promoClick");
            if (clickedPromo != null && !clickedPromo.isEmpty()) {
                Map<String, Object> promoClickMap = buildPromoView(clickedPromo);
                if (promoClickMap != null)
                    ecommerceItem.put("promoClick", promoClickMap);
            }
            // Every action input is read up front; which of them matters depends on the branch
            // taken below.
            ArrayList<Object> items = (ArrayList<Object>) rawDataHashMap.get("products");
            String checkoutStepName = (String) rawDataHashMap.get("step");
            String checkoutOption = (String) rawDataHashMap.get("option");
            String listName = (String) rawDataHashMap.get("list");
            String forRefund = (String) rawDataHashMap.get("id");
            BasketDTO basketResult = (BasketDTO) rawDataHashMap.get("basketResult");
            // With products or a basket present, a non-empty step wins, then a non-empty list
            // name, then the basket. For example, list "search" with clickActionField true gives
            // "click.actionField" plus type 0 products.
            if (items != null || basketResult != null) {
                if (checkoutStepName != null && !checkoutStepName.equals("")) {
                    Map<String, Object> checkoutMap = buildCheckout(checkoutStepName, items);
                    if (checkoutMap != null)
                        ecommerceItem.put("checkout", checkoutMap);
                } else if (listName != null && !listName.equals("")) {
                    // A flag key that is present but mapped to null throws on unboxing, and the
                    // catch then discards every hit.
                    boolean removeActionField = false;
                    if (rawDataHashMap.containsKey("removeActionField"))
                        removeActionField = (Boolean) rawDataHashMap.get("removeActionField");
                    boolean clickActionField = false;
                    if (rawDataHashMap.containsKey("clickActionField"))
                        clickActionField = (Boolean) rawDataHashMap.get("clickActionField");
                    boolean addActionField = false;
                    if (rawDataHashMap.containsKey("addActionField"))
                        addActionField = (Boolean) rawDataHashMap.get("addActionField");
                    // When several flags are true, remove takes precedence over click, and click
                    // over add.
                    if (removeActionField) {
                        HashMap<String, Object> actionFieldMap = buildActionField(null, null, null, listName, null);
                        if (actionFieldMap != null)
                            ecommerceItem.put("remove.actionField", actionFieldMap);
                        if (items != null && !items.isEmpty()) {
                            //список товаров в корзине для сохранения в Google
                            List<HashMap<String, Object>> productsList = buildProducts(items, 4, null);
                            if (productsList != null) {
                                ecommerceItem.put("products", productsList);
                            }
                        }
                    } else if (clickActionField) {
                        HashMap<String, Object> actionFieldMap = buildActionField(null, null, null, listName, null);
                        if (actionFieldMap != null)
                            ecommerceItem.put("click.actionField", actionFieldMap);
                        if (items != null && !items.isEmpty()) {
                            //список товаров в корзине для сохранения в Google
                            List<HashMap<String, Object>> productsList = buildProducts(items, 0, null);
                            if (productsList != null) {
                                ecommerceItem.put("products", productsList);
                            }
                        }
                    } else if (addActionField) {
                        HashMap<String, Object> actionFieldMap = buildActionField(null, null, null, listName, null);
                        if (actionFieldMap != null)
                            ecommerceItem.put("add.actionField", actionFieldMap);
                        if (items != null && !items.isEmpty()) {
                            //список товаров в корзине для сохранения в Google
                            List<HashMap<String, Object>> productsList = buildProducts(items, 3, null);
                            if (productsList != null) {
                                ecommerceItem.put("products", productsList);
                            }
                        }
                    } else {
                        // With a list name and no flag set, the products describe a detail view,
                        // which requires exactly one item.
                        Map<String, Object> detailMap = buildDetail(listName, items);
                        if (detailMap != null)
                            ecommerceItem.put("detail", detailMap);
                    }
                } else if (basketResult != null) {
                    Map<String, Object> purchaseMap = buildPurchase(basketResult);
                    if (purchaseMap != null)
                        ecommerceItem.put("purchase", purchaseMap);
                }
            } else if (checkoutStepName != null && !checkoutStepName.equals("") &&
                    checkoutOption != null && !checkoutOption.equals("")) {
                HashMap<String, Object> actionFieldMap = buildActionField(null, checkoutStepName, checkoutOption, null, null);
                if (actionFieldMap != null)
                    ecommerceItem.put("checkout_option.actionField", actionFieldMap);
            } else if (forRefund != null && !forRefund.equals("")) {
                HashMap<String, Object> actionFieldMap = buildActionField(null, null, null, null, forRefund);
                if (actionFieldMap != null)
                    ecommerceItem.put("refund.actionField", actionFieldMap);
            }
            //заполняем массив ecommerceHits
            List<Object> viewedItemsList = (List<Object>) rawDataHashMap.get("impressions");
            if (viewedItemsList != null && !viewedItemsList.isEmpty()) {
                //разбиваем список просмотренных товаров на части (по 16 товаров в запросе)
                int j, index;
                // Fewer than 16 items make one batch covering indexes 0 to size minus 1; otherwise
                // the first batch covers 0 to 15.
                if (viewedItemsList.size() < 16) {
                    index = 0;
                    j = viewedItemsList.size() - 1;
                } else {
                    index = 0; //начальный индекс
                    j = 15; //конечный индекс
                }
                // Both index and j are inclusive. For 40 items the batches are (0,15), (16,31) and
                // (32,39); index then becomes 40, which exceeds j, and the loop stops. For exactly
                // 16 items there is one batch, since index 16 is greater than j 15.
                while (j < viewedItemsList.size() && index <= j) {
                    CoreUtils.logDebug(TAG, "GOOGLE TAG: sending viewed items (" + index + "; "
                            + j + "). Total size: " + viewedItemsList.size());
                    // subList takes an exclusive end, hence j + 1.
                    List<Map<String, Object>> viewedItemsBuf = buildImpressions(viewedItemsList.subList(index, j + 1));
                    if (viewedItemsBuf != null)
                        ecommerceItem.put("impressions", viewedItemsBuf);
                    //положим элемент в список событий
                    ecommerceHits.add((Map<String, Object>) ((HashMap<String, Object>) ecommerceItem).clone());
                    //переходим к следующей части
                    index = j + 1;
                    // The last batch is cut at the final index, so 20 items give (0,15) and then
                    // (16,19).
                    if (j + 16 >= viewedItemsList.size())
                        j = viewedItemsList.size() - 1;
                    else
                        j = j + 16;
                }
            } else {
                // Without impressions there is exactly one hit, which can be an empty map; send
                // then pushes "ecommerce" as an empty map rather than null.
                ecommerceHits.add(ecommerceItem);
            }
        } catch (Exception e) {
            if (e != null)
                CoreUtils.logDebug(TAG, "GOOGLE TAG: Exception in createEcommerce: " + e.getMessage());
            else
                CoreUtils.logDebug(TAG, "GOOGLE TAG: Exception in createEcommerce: empty message");
            // A null result makes send push one event with "ecommerce" set to null.
            ecommerceHits = null;
        }
        return ecommerceHits;
    }

    /**
     * Merges the user properties from AnalyticsDataLayer first, so a hit key with the same name
     * put afterwards replaces the user value. Null arguments are stored as null values; following
     * the class Javadoc, callers pass "(not set)" for fields that must appear and null for fields
     * that must not.
     */
    private static Map<String, Object> buildScreenParams(final String screenName, final String pageType, final String portalName,
                                                         final String categoryName, final String categoryId, final String productAvailability,
                                                         final String productId, final String productName, final String checkoutStepName,
                                                         final String checkoutStepNumber, final String transactionType, final String transactionPaymentType,
                                                         final String transactionShippingMethod, final String searchKeyword) {
        Map<String, Object> params = new HashMap<>();
        //секция user_properties
        params.putAll(AnalyticsDataLayer.getAnalyticsParams());
        //секция hit
        params.put("hitId", buildHitId());
        params.put("screenName", screenName);
        //тип страницы или окна
        params.put("pageType", pageType);
        //название портала
        params.put("portalName", portalName);
        //категория товара
        params.put("categoryName", categoryName);
        params.put("categoryId", categoryId);
        //доступен ли товар для покупки
        params.put("productAvailability", productAvailability);
        //id товара (SKU)
        params.put("productId", productId);
        //название товара
        params.put("productName", productName);
        //шаг проверки корзины
        params.put("checkoutStepName", checkoutStepName);
        //порядковый номер шага проверки корзины
        params.put("checkoutStepNumber", checkoutStepNumber);
        //тип транзакции
        params.put("transactionType", transactionType);
        //тип способа оплаты
        params.put("transactionPaymentType", transactionPaymentType);
        //тип способа доставки
        params.put("transactionShippingMethod", transactionShippingMethod);
        //введенный пользователем запрос в строке поиска
        params.put("searchKeyword", searchKeyword);
        return params;
    }

    /**
     * Holds only the hit and event fields, with no user properties section; as in
     * buildScreenParams, null arguments are stored as null values.
     */
    private static Map<String, Object> buildEventParams(final String eventCategory, final String eventAction, final String eventLabel,
                                                        final String eventContext, final String eventContent, final String eventPosition,
                                                        final String eventLocation, final String eventPortalName, final String eventCategoryName,
                                                        final String eventCategoryId, final String eventProductName, final String eventProductId,
                                                        final String eventProductPrice) {
        Map<String, Object> params = new HashMap<>();
        //секция hit
        params.put("hitId", buildHitId());
        //основная категория события
        params.put("eventCategory", eventCategory);
        //действие по событию
        params.put("eventAction", eventAction);
        //ярлык события
        params.put("eventLabel", eventLabel);
        //контекст
        params.put("eventContext", eventContext);
        //содержание события
        params.put("eventContent", eventContent);
        //указание на локализацию события
        params.put("eventLocation", eventLocation);
        //местоположение на странице
        params.put("eventPosition", eventPosition);
        //название портала
        params.put("eventPortalName", eventPortalName);
        //категория товара
        params.put("eventCategoryName", eventCategoryName);
        //id категории товара
        params.put("eventCategoryId", eventCategoryId);
        //название товара
        params.put("eventProductName", eventProductName);
        //id товара (SKU)
        params.put("eventProductId", eventProductId);
        //цена товара
        params.put("eventProductPrice", eventProductPrice);
        return params;
    }

    /**
     * Joins the Google client id and a local timestamp with millisecond precision, using the
     * pattern yyyyMMddHHmmssSSS, with an underscore between them; two hits built in the same
     * millisecond for the same client get equal ids.
     */
    private static String buildHitId() {
        return AnalyticsDataLayer.getGoogleClientId() + "_" + CoreUtils.formatDate(new Date(), "yyyyMMddHHmmssSSS");
    }

    //helper methods
    public static final String getArticleId(ItemCard card) {
        // Only positive article numbers are sent; for example, 0 or a null card gives "(not set)".
        return card != null && card.article > 0 ? String.valueOf(card.article) : "(not set)";
    }

    /**
     * Both a null title and an empty title fall back to "(not set)".
     */
    public static final String getProductName(ItemCard card) {
        return card != null && card.info != null &&
                card.info.title != null && !card.info.title.equals("") ? card.info.title : "(not set)";
    }

    /**
     * Same fallback rule as the product name, applied to the brand title.
     */
    public static final String getBrand(ItemCard card) {
        return card != null && card.info != null && card.info.brandTitle != null && !card.info.brandTitle.equals("") ?
                card.info.brandTitle : "(not set)";
    }

    /**
     * The card must be non-null here; only missing portal data falls back to "(not set)".
     */
    public static String getPortalName(ItemCard card) {
        return card.portal != null && card.portal.title != null && !card.portal.title.equals("") ? card.portal.title : "(not set)";
    }

    /**
     * Takes the first usable source: a non-empty category title, then the title of the first
     * categoriesItems entry (which may be empty), then a DatabaseProvider lookup when only
     * categories is filled. It returns "(not set)" when none of these gives a title.
     */
    public static final String getCategoryName(ItemCard card) {
        String categoryName = "(not set)";
        if (card != null) {
            if (card.category != null && card.category.title != null && !card.category.title.equals(""))
                categoryName = card.category.title;
            else if (card.info != null) {
                if (card.info.categoriesItems != null && !card.info.categoriesItems.isEmpty() &&
                        card.info.categoriesItems.get(0) != null && card.info.categoriesItems.get(0).title != null) {
                    categoryName = card.info.categoriesItems.get(0).title;
                } else if (card.info.categories != null && !card.info.categories.isEmpty()) {
                    // The lookup runs synchronously on the thread that builds the hit; it takes a
                    // one-element list and reads the first element of the result.
                    DatabaseProvider provider = DatabaseProvider.getProvider();
                    ArrayList<ItemCard> cards = new ArrayList<>();
                    cards.add(card);
                    ItemCard newItemCard = provider.getItemCategoryAndPortalInfo(cards).get(0);
                    // Only the category title is read from the looked-up card; if it has none, the
                    // default stays.
                    if (newItemCard.category != null && newItemCard.category.title != null)
                        categoryName = newItemCard.category.title;
                }
            }
        }
        return categoryName;
    }

    /**
     * The card must be non-null; a missing or empty category id gives "(not set)".
     */
    public static String getCategoryId(ItemCard card) {
        return card.category != null && card.category.id != null && !card.category.id.equals("") ? card.category.id : "(not set)";
    }

    /**
     * Only the first color is used as the variant, and it must have a non-empty name.
     */
    public static final String getVariant(ItemCard card) {
        return card != null && card.info != null && card.info.colors != null && !card.info.colors.isEmpty() &&
                card.info.colors.get(0) != null && card.info.colors.get(0).name != null && !card.info.colors.get(0).name.equals("") ?
                card.info.colors.get(0).name : "(not set)";
    }

    /**
     * Joins the active campaigns with commas and no spaces inside brackets, using each element's
     * toString; for example, campaigns a, b and c give "[a,b,c]", and a single campaign x gives
     * "[x]".
     */
    public static final String getPromoCampaigns(ItemCard card) {
        String promoCampaigns = "(not set)";
        if (card != null && card.promo != null && card.promo.activeCampaigns != null &&
                !card.promo.activeCampaigns.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            final int tagsSize = card.promo.activeCampaigns.size();
            sb.append("[");
            for (int i = 0; i < tagsSize - 1; i++)
                sb.append(card.promo.activeCampaigns.get(i)).append(",");
            sb.append(card.promo.activeCampaigns.get(tagsSize - 1));
            sb.append("]");
            promoCampaigns = sb.toString();
        }
        return promoCampaigns;
    }

    public static String getAvailability(ItemCard card) {
        // The card must be non-null. A missing price or stockStatus gives "(not set)"; otherwise
        // userCanBuy decides between "available" and "notAvailable".
        return card.price != null && card.price.stockStatus != null ? card.userCanBuy() ? "available" : "notAvailable" : "(not set)";
    }

    public static final String getPrice(ItemCard card) {
        // The cast to int drops any fractional part of the price, and prices of zero or below give
        // "(not set)".
        return card != null && card.price != null && card.price.price > 0 ? String.valueOf((int) card.price.price) : "(not set)";
    }

    public static final String getPriceMetric(ItemCard card) {
        // The price group is currently reported as the price itself, so metric1 always equals the
        // price field.
        return getPrice(card);
    }

    public static final String getListName(ItemCard card) {
        return card != null && card.listName != null && !card.listName.equals("") ? card.listName : "(not set)";
    }

    /**
     * Null and empty strings both become "(not set)"; any other string is returned unchanged.
     */
    public static final String orNotSet(String s) {
        return s == null || s.equals("") ? "(not set)" : s;
    }

    public static final String getPosition(ItemCard card) {
        // Position 0 is valid and sent as "0"; a negative position or a null card gives "(not
        // set)".
        return card != null && card.position >= 0 ? String.valueOf(card.position) : "(not set)";
    }

    public static final int clampNonNegative(int value) {
        // Negative values become 0, so -3 gives 0 and 5 stays 5.
        return value < 0 ? 0 : value;
    }

    public static final String getQuantity(ItemCard card) {
        // The fallback here is "1" rather than "(not set)", so a null card or a quantity of zero
        // or below still reports one unit.
        return card != null && card.quantity > 0 ? String.valueOf(card.quantity) : "1";
    }
}
