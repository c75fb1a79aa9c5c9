/*
 * Reports user actions to the AppsFlyer SDK. init2 configures the shared AppsFlyerLib singleton
 * (API key, sender id, no Android ID or IMEI, stored customer id, RUB currency) and then starts
 * tracking. Each track method builds a HashMap of event parameters and passes it to trackEvent
 * with the application context from AppContextHolder. Every track method first checks the static
 * trackingDisabled flag. Each one wraps its work in a try/catch that only logs, so invalid input
 * and SDK errors never reach the caller and simply mean no event is sent.
 */
package com.brimeto.core;

import android.app.Application;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.google.common.primitives.Ints;
import com.brimeto.AppContextHolder;
import com.brimeto.Keystore;
import com.brimeto.core.data.user.UserInfoDescriptor;
import com.brimeto.newCore.dataTransferObjects.BasketDTO;
import com.brimeto.newCore.dataTransferObjects.BasketDeliveryDTO;
import com.brimeto.newCore.dataTransferObjects.BasketItemDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AppsFlyerTracker {
    private static final String TAG = AppsFlyerTracker.class.getSimpleName();
    
    /**
     * Only the track methods read this flag; when it is true they return without sending anything.
     * init2 and setCustomerUserId2 ignore it, and init2 only logs its value.
     */
    private static boolean trackingDisabled = false;

    /**
     * The context argument is used only by startTracking; the sender-id call below uses
     * AppContextHolder.context instead, so both contexts must be usable by the time this runs.
     */
    public static void init2(Application context) {
        CoreUtils.logDebug(TAG, "APPSFLYER: init()");

        // All four callbacks only write a debug log, so conversion and attribution data reach the
        // app but are not stored or acted on.
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                CoreUtils.logDebug(TAG, "onInstallConversationDataLoaded");
            }
            @Override
            public void onInstallConversionFailure(String errorMessage) {
                CoreUtils.logDebug(TAG, "onInstallConversationFailure " + errorMessage);
            }
            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
                CoreUtils.logDebug(TAG, "onAppOpenAttribution ");
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                CoreUtils.logDebug(TAG, "onAttributionFailure " + errorMessage);
            }
        };
        AppsFlyerLib.getInstance().init(Keystore.getAppsFlyerApiKey(), conversionListener);

        // The sender id comes from Keystore, the same source as the API key above.
        AppsFlyerLib.getInstance().setGCMProjectNumber(AppContextHolder.context, Keystore.getGCMSenderId());

        // не собираем Android ID и IMEI девайса
        AppsFlyerLib.getInstance().setCollectAndroidID(false);
        AppsFlyerLib.getInstance().setCollectIMEI(false);

        // The customer id is set here only when a non-empty USER_ID is already stored. A user who
        // logs in later gets it through setCustomerUserId2 instead.
        final String userId = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.USER_ID);
        if (userId != null && !userId.equals("")) {
            AppsFlyerLib.getInstance().setCustomerUserId(userId);
        }

        // Matches the "RUB" currency that the item and order events put into their own parameter
        // maps.
        AppsFlyerLib.getInstance().setCurrencyCode("RUB");

        // Runs after all the settings above, so the ID, currency and collection options are
        // already in place when tracking starts.
        AppsFlyerLib.getInstance().startTracking(context);
        CoreUtils.logDebug(TAG, "APPSFLYER: init!!  Инициализация прошла успешно!");
        CoreUtils.logDebug(TAG, "APPSFLYER: DISABLE_TRACKING = " + trackingDisabled);
    }

    /**
     * Unlike the track methods, this ignores trackingDisabled and does not validate its argument.
     * A null or empty id is handed to the SDK as is, and any exception is only logged.
     */
    public static void setCustomerUserId2(String userId) {
        try {
            AppsFlyerLib.getInstance().setCustomerUserId(userId);
        } catch (Exception e) {
            CoreUtils.logDebug(TAG, "APPSFLYER: error in setCustomerUserId(String customerId): " + e.getMessage());
        }
    }

    /**
     * Requires a non-null descriptor with a non-empty userId and name. For example, a name of ""
     * throws IllegalArgumentException, the catch below logs it, and no LOGIN event is sent.
     */
    public static void trackEmailAuthorization(UserInfoDescriptor userInfoDescriptor) {
        try {
            if (!trackingDisabled) {
                if (userInfoDescriptor == null || userInfoDescriptor.userId == null || (userInfoDescriptor.userId != null && userInfoDescriptor.userId.equals("")) ||
                        userInfoDescriptor.name == null || (userInfoDescriptor.name != null && userInfoDescriptor.name.equals("")))
                    throw new IllegalArgumentException("userInfoDescriptor is not valid");

                // формируем hashmap для передачи параметров авторизации
                Map<String, Object> eventValue = new HashMap<String, Object>();
                // The method tag "email" distinguishes this login from trackSmsAuthorization,
                // which sends the same LOGIN event type tagged "sms".
                eventValue.put("mm_authorization_method", "email");
                eventValue.put("mm_user_id", userInfoDescriptor.userId);
                // The isConfirmed value is boxed into the Object map as a Boolean.
                eventValue.put("mm_is_user_confirmed", userInfoDescriptor.isConfirmed);
                eventValue.put("mm_user_first_name", userInfoDescriptor.name);

                // последнее поле не обязательное
                if (userInfoDescriptor.surname != null && !userInfoDescriptor.surname.equals(""))
                    eventValue.put("mm_user_last_name", userInfoDescriptor.surname);

                // The optional fields are added only when they are non-empty, so a missing key
                // means the value was absent rather than blank.
                if (userInfoDescriptor.email != null && !userInfoDescriptor.email.equals(""))
                    eventValue.put("mm_user_email", userInfoDescriptor.email);

                if (userInfoDescriptor.mobilePhone != null && !userInfoDescriptor.mobilePhone.equals(""))
                    eventValue.put("mm_user_phone", userInfoDescriptor.mobilePhone);

                AppsFlyerLib.getInstance().trackEvent(AppContextHolder.context, AFInAppEventType.LOGIN, eventValue);
            }
        }
        catch(Exception e) {
            CoreUtils.logDebug(TAG, "APPSFLYER: error in trackAuthorizationWithEmailAndPasswordEvent(UserInfoDescriptor userInfoDescriptor): " + e.getMessage());
        }
    }

    /**
     * The only required input is a non-empty userId. Null or "" is rejected through the logged
     * exception, and no event is sent.
     */
    public static void trackSmsAuthorization(String userId) {
        try {
            if (!trackingDisabled) {
                if (userId == null || (userId != null && userId.equals("")))
                    throw new IllegalArgumentException("userId is not valid");

                // формируем hashmap для передачи параметров авторизации 
                Map<String, Object> eventValue = new HashMap<String, Object>();
                eventValue.put("mm_authorization_method", "sms");
                eventValue.put("mm_user_id", userId);

                AppsFlyerLib.getInstance().trackEvent(AppContextHolder.context, AFInAppEventType.LOGIN, eventValue);
            }
        }
        catch (Exception e) {
            CoreUtils.logDebug(TAG, "APPSFLYER: error in trackAuthorizationWithSMSEvent(String userId): " + e.getMessage());
        }
    }

    /**
     * Validation matches trackEmailAuthorization. Here, however, surname, email and phone are put
     * unconditionally, so a null field becomes a key with a null value, which HashMap allows.
     */
    public static void trackRegistration(UserInfoDescriptor userInfoDescriptor) {
        try {
            if (!trackingDisabled) {
                if (userInfoDescriptor == null || userInfoDescriptor.userId == null || (userInfoDescriptor.userId != null && userInfoDescriptor.userId.equals("")) ||
                        userInfoDescriptor.name == null || (userInfoDescriptor.name != null && userInfoDescriptor.name.equals("")))
                    throw new IllegalArgumentException("userInfoDescriptor is not valid");

                // формируем hashmap для передачи параметров регистрации
                Map<String, Object> eventValue = new HashMap<String, Object>();
                eventValue.put("mm_user_id", userInfoDescriptor.userId);
                eventValue.put("mm_user_first_name", userInfoDescriptor.name);
                eventValue.put("mm_user_last_name", userInfoDescriptor.surname);
                eventValue.put("mm_user_email", userInfoDescriptor.email);
                eventValue.put("mm_user_phone", userInfoDescriptor.mobilePhone);

                AppsFlyerLib.getInstance().trackEvent(AppContextHolder.context, AFInAppEventType.COMPLETE_REGISTRATION, eventValue);
            }
        }
        catch (Exception e) {
            CoreUtils.logDebug(TAG, "APPSFLYER: error in trackRegistrationEvent(UserInfoDescriptor userInfoDescriptor): " + e.getMessage());
        }
    }

    /**
     * Sends a custom event name with an empty parameter map; the event itself carries the meaning.
     */
    public static void trackStartedFromPush()
    {
        try {
            if (!trackingDisabled) {
                Map<String, Object> event = new HashMap<String, Object>();
                AppsFlyerLib.getInstance().trackEvent(AppContextHolder.context, "af_opened_from_push_notification", event);
            }
        }
        catch (Exception e) {
            CoreUtils.logDebug(TAG, "APPSFLYER: error in trackStartedFromPushEvent(): " + e.getMessage());
        }
    }

    /**
     * Requires a non-empty article and non-null category and price. The title may be null and is
     * then stored as a null value. The price goes out as the String the caller passed.
     */
    public static void trackItemViewed(String article, String category, String price, String title)
    {
        try {
            if (!trackingDisabled) {
                if (article == null || (article != null && article.equals("")) || category == null || price == null)
                    throw new IllegalArgumentException("article is not valid");

                Map<String, Object> eventValue = new HashMap<String, Object>();
                eventValue.put(AFInAppEventParameterName.CONTENT_ID, article);
                eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, category);
                eventValue.put(AFInAppEventParameterName.PRICE, price);
                eventValue.put(AFInAppEventParameterName.CURRENCY, "RUB");
                eventValue.put("mm_item_title", title);
                AppsFlyerLib.getInstance().trackEvent(AppContextHolder.context, AFInAppEventType.CONTENT_VIEW, eventValue);
                CoreUtils.logDebug(TAG, "trackItemViewdEvent  просмотр товара +article is "+ article +" category is "+category +" price is "+price);
            }
        }
        catch (Exception e) {
            CoreUtils.logDebug(TAG, "APPSFLYER: error in trackItemViewedEvent(String article): " + e.getMessage());
        }

    }

    /**
     * Only the article is validated here, so a null category or price is sent as a null value.
     * Quantity is fixed at 1 because each call records one added unit.
     */
    public static void trackItemAddedToCart(String article, String category, String price, String title)
    {
        try {
            if (!trackingDisabled) {
                if (article == null || (article != null && article.equals("")))
                    throw new IllegalArgumentException("article is not valid");

                Map<String, Object> eventValue = new HashMap<String, Object>();
                eventValue.put(AFInAppEventParameterName.CONTENT_ID, article);
                eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, category);
                eventValue.put(AFInAppEventParameterName.PRICE, price);
                eventValue.put(AFInAppEventParameterName.CURRENCY, "RUB");
                eventValue.put(AFInAppEventParameterName.QUANTITY, 1);
                eventValue.put("mm_item_title", title);

                AppsFlyerLib.getInstance().trackEvent(AppContextHolder.context,AFInAppEventType.ADD_TO_CART, eventValue);
                CoreUtils.logDebug(TAG, "trackItemAddedToCartEvent  добавление товара в корзину +article is "+article+" category is "+category+" price is "+price +" title is "+title);

            }
        }
        catch (Exception e) {
            CoreUtils.logDebug(TAG, "APPSFLYER: error in trackItemAddedToCartEvent(String article): " + e.getMessage());
        }
    }

    /**
     * The rating must lie in 1..5. For example, a rating of 0 throws with the message "rating
     * value = 0 (must be in [1;5])", which is logged, and nothing is sent. MAX_RATING_VALUE 5
     * matches that upper bound.
     */
    public static void trackRateItem(String article, int rating)
    {
        try {
            if (!trackingDisabled) {
                if (article == null || (article != null && article.equals("")))
                    throw new IllegalArgumentException("article is null");
                if (rating < 1 || rating > 5)
                    throw new IllegalArgumentException("rating value = " + rating + " (must be in [1;5])");

                Map<String, Object> eventValue = new HashMap<String, Object>();
                eventValue.put(AFInAppEventParameterName.RATING_VALUE, rating);
                eventValue.put(AFInAppEventParameterName.MAX_RATING_VALUE, 5);
                eventValue.put("mm_item_article", article);

                AppsFlyerLib.getInstance().trackEvent(AppContextHolder.context, AFInAppEventType.RATE, eventValue);
            }
        }
        catch (Exception e) {
            CoreUtils.logDebug(TAG, "APPSFLYER: error in trackRateItemEvent(String article, int rating): " + e.getMessage());
        }
    }

    /**
     * Flattens the basket into parallel lists for one PURCHASE event. Rows are appended in this
     * order: each item followed by its warranties, services and gifts; then the margin, delivery,
     * coupon and discounts. For example, one item with one warranty plus a delivery gives three
     * rows: item, warranty, delivery. A null basket, items or discounts list raises an exception
     * that the catch logs, so nothing is sent.
     */
    public static void trackOrder(BasketDTO basket)
    {
        try{

            if (!trackingDisabled) {
                Map<String, Object> param = new HashMap<String, Object>();

                ArrayList<BasketItemDTO> items = basket.items;
                ArrayList<String> articleArrayList = new ArrayList<>(); // массив артикулов
                ArrayList<Integer> quantityArrayList = new ArrayList<>(); // массив количества каждой позиции
                ArrayList<Integer> priceArrayList = new ArrayList<>(); // массив цен
                ArrayList<String> categoryArrayList = new ArrayList<>(); // массив категорий
                ArrayList<String> title = new ArrayList<>(); // массив имен

                // The same index in articleArrayList, quantityArrayList, priceArrayList,
                // categoryArrayList and title describes one row, so each row must add to every
                // list.
                for (int i = 0; i < items.size(); i++) {
                    articleArrayList.add(String.valueOf(items.get(i).article)); // все артикулы
                    quantityArrayList.add(items.get(i).count); // все количества
                    priceArrayList.add(items.get(i).price); // все цены

                    // Тип контента = первая категория
                    if (items.get(i).categories != null && items.get(i).categories != null && !items.get(i).categories.isEmpty() &&
                            items.get(i).categories.get(0) != null && items.get(i).categories.get(0).id != null && !items.get(i).categories.get(0).id.equals("") &&
                            items.get(i).categories.get(0).title != null)
                    {
                        // The category is the title of the first category, used only when that
                        // category has a non-empty id and a non-null title. Otherwise "" is added
                        // so the category list still gets an entry for this row.
                        categoryArrayList.add(items.get(i).categories.get(0).title);
                    }
                    else
                    {
                        categoryArrayList.add("");
                    }

                    // buildTitle supplies the display name for the row added above.
                    title.add(items.get(i).buildTitle());

                    // Добавляем все гарантии
                    for (int j = 0; j < items.get(i).getSelectedWarranties().size(); j++) {
                        // Warranties are listed right after their parent item and always get the
                        // fixed category "Сервис".
                        articleArrayList.add(String.valueOf((items.get(i).getSelectedWarranties().get(j)).article)); // все артикулы
                        quantityArrayList.add((items.get(i).getSelectedWarranties().get(j)).count); // все количества
                        priceArrayList.add((items.get(i).getSelectedWarranties().get(j)).price); // все цены
                        categoryArrayList.add("Сервис");
                        title.add((items.get(i).getSelectedWarranties().get(j)).buildTitle());
                    }

                    // Добавляем все сервисы
                    for (int k = 0; k < items.get(i).getSelectedServices().size(); k++) {
                        // Services follow the warranties, with the same fixed "Сервис" category.
                        articleArrayList.add(String.valueOf((items.get(i).getSelectedServices().get(k)).article)); // все артикулы
                        quantityArrayList.add((items.get(i).getSelectedServices().get(k)).count); // все количества
                        priceArrayList.add((items.get(i).getSelectedServices().get(k)).price); // все цены
                        categoryArrayList.add("Сервис");
                        title.add(items.get(i).getSelectedServices().get(k).buildTitle());
                    }

                    // Добавляем подарки
                    for (int b = 0; b < items.get(i).getSelectedGifts().size(); b++) {
                        // Each selected gift adds a row whose article, count, price and category
                        // come from the parent item; only the title comes from the gift.
                        articleArrayList.add(String.valueOf(items.get(i).article)); // все артикулы
                        quantityArrayList.add(items.get(i).count); // все количества
                        priceArrayList.add(items.get(i).price); // все цены
                        title.add(items.get(i).getSelectedGifts().get(b).buildTitle());


                        // Тип контента = первая категория
                        if (items.get(i).categories != null && items.get(i).categories != null && !items.get(i).categories.isEmpty() &&
                                items.get(i).categories.get(0) != null && items.get(i).categories.get(0).id != null && !items.get(i).categories.get(0).id.equals("") &&
                                items.get(i).categories.get(0).title != null)
                        {
                            categoryArrayList.add(items.get(i).categories.get(0).title);
                        }
                        else
                        {
                            categoryArrayList.add("");
                        }
                    }



                }

                // Добавляем маржу
                if(basket.serviceMargin != null){
                    // The margin is added once per basket, not per item, and only when present.
                    articleArrayList.add(String.valueOf(basket.serviceMargin.article)); // все артикулы
                    quantityArrayList.add(basket.serviceMargin.count); // все количества
                    priceArrayList.add(basket.serviceMargin.price); // все цены
                    title.add(basket.serviceMargin.buildTitle());
                    categoryArrayList.add("Сервис");
                }

                // Добавляем доставку
                if(basket.basketDeliveryInfo != null){
                    // The delivery row's title depends on the delivery type: "Самовывоз" for
                    // PICKUP, "Доставка" for DELIVERY.
                    if(basket.basketDeliveryInfo.deliveryType == BasketDeliveryDTO.DeliveryType.PICKUP)
                    {
                        title.add("Самовывоз");
                    }
                    else if(basket.basketDeliveryInfo.deliveryType ==  BasketDeliveryDTO.DeliveryType.DELIVERY )
                    {
                        title.add("Доставка");
                    }
                    articleArrayList.add(String.valueOf(basket.basketDeliveryInfo.article));
                    quantityArrayList.add(basket.basketDeliveryInfo.count);
                    priceArrayList.add(basket.basketDeliveryInfo.price);
                    categoryArrayList.add("Сервис");
                }

                if(basket.couponInfo != null)
                {
                    // The coupon row has quantity 1 and a negated price. A benefit of 500 is sent
                    // as -500, so the row lowers the sum of the price list.
                    title.add(basket.couponInfo.buildTitleForGA());
                    articleArrayList.add(String.valueOf((basket.couponInfo.article))); // все артикулы
                    quantityArrayList.add(1); // все количества
                    priceArrayList.add(- basket.couponInfo.benefit); // все цены
                    categoryArrayList.add("Сервис");
                }

                // Each discount adds a row with quantity 1, the "Сервис" category and a title from
                // buildTitleForGA.
                for(int i = 0; i < basket.discounts.size(); i++)
                {
                    title.add(basket.discounts.get(i).buildTitleForGA());
                    articleArrayList.add(String.valueOf((basket.discounts.get(i).article))); // все артикулы
                    quantityArrayList.add(1); // все количества
                    priceArrayList.add(- basket.couponInfo.benefit);
                    categoryArrayList.add("Сервис");
                }

                // Converts the lists to arrays for the SDK. Ints.toArray unboxes each Integer, so
                // a null count or price throws, which the catch logs, and the event is dropped.
                String[] articleArray = articleArrayList.toArray(new String[articleArrayList.size()]);
                int[] quantityArray = Ints.toArray(quantityArrayList);
                int[] priceArray = Ints.toArray(priceArrayList);
                String[] categoryArray = categoryArrayList.toArray(new String[categoryArrayList.size()]);
                String[] titleArray = title.toArray(new String[title.size()]);

                param.put(AFInAppEventParameterName.CONTENT_ID, articleArray); // массив артикулов
                param.put(AFInAppEventParameterName.QUANTITY, quantityArray); // массив количеств артикулов
                param.put(AFInAppEventParameterName.PRICE, priceArray); // массив цен
                param.put(AFInAppEventParameterName.CONTENT_TYPE, categoryArray); // массив категорий
                param.put("mm_item_title", titleArray); // массив имен
                param.put("af_currency", "RUB"); // всегда руб
                // Revenue is taken from the basket's own getTotalPrice rather than computed from
                // the price array.
                param.put(AFInAppEventParameterName.REVENUE, basket.getTotalPrice());
                // The order id is sent as the receipt id, tying this event to the placed order.
                param.put(AFInAppEventParameterName.RECEIPT_ID, basket.orderId);

                AppsFlyerLib.getInstance().trackEvent(AppContextHolder.context, AFInAppEventType.PURCHASE, param);
                CoreUtils.logDebug(TAG, "trackOrderEvent успешное завершение: ");
            }
        }
        catch(Exception e){
            CoreUtils.logDebug(TAG, "APPSFLYER: error in trackOrderEvent(String orderId, float totalPrice): " + e.getMessage());
        }
    }

    /**
     * No input is validated. The order id and the float total are boxed into a custom event.
     */
    public static void trackOrderOneClick(String orderId,float totalPrice){
        try {
            if(!trackingDisabled) {
                Map<String, Object> eventValue = new HashMap<String, Object>();
                eventValue.put("mm_order_id", orderId);
                eventValue.put("mm_price", totalPrice);

                AppsFlyerLib.getInstance().trackEvent(AppContextHolder.context, "af_order_oneclick", eventValue);
            }
        }
        catch(Exception e){
            CoreUtils.logDebug(TAG, "APPSFLYER: error in trackOrderOneClickEvent(String orderId, float totalPrice): " + e.getMessage());
        }
    }

    public static void trackPayByBonuses(int userBonus){
        try{
            if(!trackingDisabled) {
                CoreUtils.logDebug(TAG, "APPSFLYER: spent_credit");
                Map<String, Object> eventValue = new HashMap<String, Object>();
                // The bonus amount is sent as a String, not a number.
                eventValue.put("mm_spent_bonuses", String.valueOf(userBonus));
                AppsFlyerLib.getInstance().trackEvent(AppContextHolder.context, "af_spent_credits", eventValue);
            }
        }
        catch(Exception e){
            CoreUtils.logDebug(TAG, "APPSFLYER: error in trackPayByBonusesEvent(int spentBonuses): " + e.getMessage());
        }
    }
}
