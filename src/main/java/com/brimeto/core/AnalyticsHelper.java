/*
 * Sends Google Analytics hits to two trackers that the application's AppDelegate supplies,
 * reaching that object through the static AppContextHolder.context, which must be set before any
 * call. The hits cover screen views, events paired with social hits, timings, legacy ecommerce
 * transactions with one item hit per basket line, and enhanced-ecommerce product actions for add,
 * remove, detail, click, checkout and favorites. Private builders turn basket DTOs and item cards
 * into hit maps or Product objects, and the public methods send each result to both trackers;
 * trackFavorite sends to one. trackBasket and addBasketProducts walk a basket in the same order:
 * each item with its warranties, services and gifts, then service margin, delivery, coupon and
 * discounts.
 */
package com.brimeto.core;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.brimeto.AppContextHolder;
import com.brimeto.AppDelegate;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.database.DatabaseProvider;
import com.brimeto.newCore.dataTransferObjects.BasketCouponDTO;
import com.brimeto.newCore.dataTransferObjects.BasketDTO;
import com.brimeto.newCore.dataTransferObjects.BasketDeliveryDTO;
import com.brimeto.newCore.dataTransferObjects.BasketDiscountDTO;
import com.brimeto.newCore.dataTransferObjects.BasketItemDTO;
import com.brimeto.newCore.dataTransferObjects.BasketLineDTO;
import com.brimeto.newCore.dataTransferObjects.BasketServiceDTO;
import com.brimeto.newCore.dataTransferObjects.BasketWarrantyDTO;

import java.util.Map;

/**
 * Stateless holder of static methods, apart from the log tag; every tracker lookup goes through
 * the application context on each call.
 */
public class AnalyticsHelper {
    /**
     * Selects which product action the basket trackers build: trackAddToBasket builds an action
     * only for ADD_ITEM_TO_BASKET, and trackRemoveFromBasket only for REMOVE_ITEM_TO_BASKET.
     */
    public enum TypeOffAddingBasket {
        ADD_ITEM_TO_BASKET, REMOVE_ITEM_TO_BASKET
    }
    /**
     * Tag passed to CoreUtils.log by the tracking methods that log.
     */
    private final static String logTag = AnalyticsHelper.class.getSimpleName();

    /**
     * Sets the screen name on each tracker and then sends an app-view hit. With the Analytics SDK
     * a value set on a tracker persists, so later hits from the same tracker also carry this
     * screen name until it is changed.
     */
    public static void trackScreen(String screenName) {
        try {
            // The cast needs the application context to be an AppDelegate; a failed cast or
            // missing context lands in the catch below, so no hit is sent.
            Tracker tracker = ((AppDelegate) AppContextHolder.context.getApplicationContext()).getTracker(AppDelegate.TrackerName.MEDIAMARKT_TRACKER);
            tracker.setScreenName(screenName);
            // A fresh app-view map is built for each tracker rather than sharing one map.
            tracker.send(buildAppViewHit());

            Tracker motivTracker = ((AppDelegate) AppContextHolder.context.getApplicationContext()).getTracker(AppDelegate.TrackerName.MOTIV_TRACKER);
            motivTracker.setScreenName(screenName);
            motivTracker.send(buildAppViewHit());

        } catch (Exception e) {
            // Failures are only printed, so callers never see an analytics error from this method.
            e.printStackTrace();
        }
    }


    /**
     * Produces four hits per call: an event and a social hit for each tracker. The same three
     * strings fill both kinds, so for ("share", "tap", "post") the event has category share,
     * action tap, label post, and the social hit has network share, action tap, target post.
     */
    public static void trackEventAndSocial(String category, String action, String label) {
        try {
            Tracker tracker = ((AppDelegate) AppContextHolder.context.getApplicationContext()).getTracker(AppDelegate.TrackerName.MEDIAMARKT_TRACKER);
            tracker.send(buildEvent(category, action, label));
            tracker.send(buildSocial(category, action, label));

            Tracker motivTracker = ((AppDelegate) AppContextHolder.context.getApplicationContext()).getTracker(AppDelegate.TrackerName.MOTIV_TRACKER);
            motivTracker.send(buildEvent(category, action, label));
            motivTracker.send(buildSocial(category, action, label));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a legacy ecommerce transaction, then one item hit per basket line, all tied together
     * by basket.orderId. The catalog city code becomes the transaction affiliation. Each built map
     * is sent unchanged to both trackers.
     */
    public static void trackBasket(DatabaseProvider provider,String catalogCityCode, BasketDTO basket) {
        try {
            Tracker tracker = ((AppDelegate) AppContextHolder.context.getApplicationContext()).getTracker(AppDelegate.TrackerName.MEDIAMARKT_TRACKER);
            Tracker motivTracker = ((AppDelegate) AppContextHolder.context.getApplicationContext()).getTracker(AppDelegate.TrackerName.MOTIV_TRACKER);
            // The transaction hit goes first, so that the item hits that follow refer to an order
            // the trackers already have.
            Map<String, String> t = buildTransaction(catalogCityCode, basket);
            tracker.send(t);
            motivTracker.send(t);

            // Для каждого товара добавляем в транзакцию элементы:
            // сам товар, гарантии, доп. сервисы, подарки;
            // затем наценку, доставку, купон и скидки
            for (BasketItemDTO item : basket.items) {
                // Each item is followed right away by its own warranties, services and gifts,
                // keeping the lines of one item together in the send order.
                Map<String, String> i = buildItem(basket, item);
                tracker.send(i);
                motivTracker.send(i);

                for (BasketWarrantyDTO warranty : item.getSelectedWarranties()) {

                    Map<String, String> w = buildWarrantyItem(warranty, basket);
                    tracker.send(w);
                    motivTracker.send(w);
                }
                for (BasketServiceDTO service : item.getSelectedServices()) {
                    Map<String, String> s = buildServiceItem(service, basket);
                    tracker.send(s);
                    motivTracker.send(s);
                }
                // Gifts go through buildItem like regular items, so they carry their own price,
                // count and category.
                for (BasketItemDTO gift : item.getSelectedGifts()) {
                    Map<String, String> g = buildItem(basket, gift);
                    tracker.send(g);
                    motivTracker.send(g);
                }
            }

            // Service margin, delivery and coupon are optional and sent only when present.
            if (basket.serviceMargin != null) {
                Map<String, String> m = buildServiceItem(basket.serviceMargin, basket);
                tracker.send(m);
                motivTracker.send(m);
            }
            if (basket.basketDeliveryInfo != null) {
                Map<String, String> d = buildDeliveryItem(basket);
                tracker.send(d);
                motivTracker.send(d);
            }
            if (basket.couponInfo != null) {
                Map<String, String> c = buildCouponItem(basket.couponInfo, basket);
                tracker.send(c);
                motivTracker.send(c);
            }
            // Each discount is sent as an item with a negative price. If any field the loop reads
            // is null, the exception is caught, but the hits already sent before that point stay
            // sent.
            for (BasketDiscountDTO discount : basket.discounts) {
                Map<String, String> d = buildDiscountItem(discount, basket);
                tracker.send(d);
                motivTracker.send(d);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Logs the parameters, then sends the same timing hit to both trackers; the Analytics SDK
     * reads the timing value as milliseconds.
     */
    public static void trackTiming(String category, long value, String variable, String label) {
        try {
            CoreUtils.log(logTag, "AnalyticsHelper: trackPerformanceEvent(" + category + ", " + value + ", " + variable + ", " + label + ")");
            ((AppDelegate) AppContextHolder.context.getApplicationContext()).getTracker(AppDelegate.TrackerName.MEDIAMARKT_TRACKER).send(buildTiming(category, value, variable, label));
            ((AppDelegate) AppContextHolder.context.getApplicationContext()).getTracker(AppDelegate.TrackerName.MOTIV_TRACKER).send(buildTiming(category, value, variable, label));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty app-view hit; the screen name comes from the tracker state set in trackScreen.
     */
    private static Map<String, String> buildAppViewHit() {
        return new HitBuilders.AppViewBuilder().build();
    }

    /**
     * Event hit with the three given fields.
     */
    private static Map<String, String> buildEvent(String category, String action, String label) {
        return new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build();
    }

    /**
     * Revenue is basket.total, and tax and shipping are fixed at zero, so delivery cost shows up
     * only as the separate item built by buildDeliveryItem. The currency is always RUB.
     */
    private static Map<String, String> buildTransaction(String affiliation, BasketDTO basket) {
        return new HitBuilders.TransactionBuilder()
                .setTransactionId(basket.orderId)
                .setAffiliation(affiliation)
                .setRevenue(basket.total)
                .setTax(0.0)
                .setShipping(0.0)
                .setCurrencyCode("RUB")
                .build();
    }

    /**
     * Item hit named from the line's title, with the article number as a string for the SKU.
     */
    private static Map<String, String> buildItem(BasketDTO basket, BasketItemDTO item) {
        HitBuilders.ItemBuilder builder = new HitBuilders.ItemBuilder()
                .setTransactionId(basket.orderId)
                .setName(item.buildTitle())
                .setSku(String.valueOf(item.article));
        // The category is set only when the first category has a non-null, non-empty id and a
        // non-null title. For example, a first category with id "" and title "TV" gets no
        // category, and neither does an item with an empty list.
        if (item.categories != null)
            if (item.categories != null)
                if (!item.categories.isEmpty())
                    if (item.categories.get(0) != null)
                        if (item.categories.get(0).id != null)
                            if (!item.categories.get(0).id.equals(""))
                                if (item.categories.get(0).title != null)
                                    builder.setCategory(item.categories.get(0).title);

        // The quantity comes from the count field, whereas buildItemProduct reads the quantity
        // field.
        builder
                .setPrice(item.price)
                .setQuantity(item.count)
                .setCurrencyCode("RUB");
        return builder.build();
    }

    /**
     * Builds the delivery line's item hit. It needs basket.basketDeliveryInfo to be non-null,
     * which trackBasket checks before calling.
     */
    private static Map<String, String> buildDeliveryItem(BasketDTO basket) {
        HitBuilders.ItemBuilder builder = new HitBuilders.ItemBuilder();
        String delivery = "";
        // The name is the pickup label for PICKUP and the delivery label for DELIVERY; any other
        // type leaves the initial value.
        if (basket.basketDeliveryInfo.deliveryType == BasketDeliveryDTO.DeliveryType.PICKUP) {
            delivery = "Самовывоз";
        } else if (basket.basketDeliveryInfo.deliveryType == BasketDeliveryDTO.DeliveryType.DELIVERY) {
            delivery = "Доставка";
        }

        builder
                .setTransactionId(basket.orderId)
                .setName(delivery)
                .setSku(String.valueOf(basket.basketDeliveryInfo.article))
                .setCategory("Сервис");
        builder.setPrice(basket.basketDeliveryInfo.price)
                .setQuantity(basket.basketDeliveryInfo.count)
                .setCurrencyCode("RUB");
        return builder.build();
    }

    /**
     * Discount line as an item hit, with the fixed service category shared by all non-product
     * lines.
     */
    private static Map<String, String> buildDiscountItem(BasketDiscountDTO discount, BasketDTO basket) {
        HitBuilders.ItemBuilder builder = new HitBuilders.ItemBuilder();
        builder
                .setTransactionId(basket.orderId)
                .setName(discount.buildTitleForGA())
                .setSku(String.valueOf(discount.article))
                .setCategory("Сервис");
        // The benefit is negated so that the discount lowers the sum of items. For example, a
        // benefit of 500 gives price -500 with quantity 1.
        builder.setPrice(-discount.benefit)
                .setQuantity(1L)
                .setCurrencyCode("RUB");
        return builder.build();
    }

    /**
     * Warranty line as an item hit, with its own price and count and the fixed service category.
     */
    private static Map<String, String> buildWarrantyItem(BasketWarrantyDTO warranty, BasketDTO basket) {
        HitBuilders.ItemBuilder builder = new HitBuilders.ItemBuilder();
        builder
                .setTransactionId(basket.orderId)
                .setName(warranty.buildTitle())
                .setSku(String.valueOf(warranty.article))
                .setCategory("Сервис");
        builder.setPrice(warranty.price)
                .setQuantity(warranty.count)
                .setCurrencyCode("RUB");
        return builder.build();
    }

    /**
     * Service line as an item hit. trackBasket also uses it for basket.serviceMargin.
     */
    private static Map<String, String> buildServiceItem(BasketServiceDTO service, BasketDTO basket) {
        HitBuilders.ItemBuilder builder = new HitBuilders.ItemBuilder();
        builder
                .setTransactionId(basket.orderId)
                .setName(service.buildTitle())
                .setSku(String.valueOf(service.article))
                .setCategory("Сервис");
        builder.setPrice(service.price)
                .setQuantity(service.count)
                .setCurrencyCode("RUB");
        return builder.build();
    }

    /**
     * Coupon line as an item hit, named by the coupon's analytics title.
     */
    private static Map<String, String> buildCouponItem(BasketCouponDTO coupon, BasketDTO basket) {
        HitBuilders.ItemBuilder builder = new HitBuilders.ItemBuilder();

        builder
                .setTransactionId(basket.orderId)
                .setName(coupon.buildTitleForGA())
                .setSku(String.valueOf(coupon.article))
                .setCategory("Сервис");
        // Like discounts, the coupon benefit is sent as a negative price with quantity 1.
        builder.setPrice(-coupon.benefit)
                .setQuantity(1L)
                .setCurrencyCode("RUB");
        return builder.build();
    }


    /**
     * trackEventAndSocial passes category, action and label here, so they become network, action
     * and target.
     */
    private static Map<String, String> buildSocial(String network, String action, String target) {
        return new HitBuilders.SocialBuilder()
                .setNetwork(network)
                .setAction(action)
                .setTarget(target)
                .build();
    }

    /**
     * Timing hit with category, value, variable and label copied straight in.
     */
    private static Map<String, String> buildTiming(String category, long value, String variable, String label) {
        return new HitBuilders.TimingBuilder()
                .setCategory(category)
                .setValue(value)
                .setVariable(variable)
                .setLabel(label)
                .build();
    }

    /**
     * Sends a screen-view hit that carries one product and an add action, with the quantity forced
     * to 1 whatever the card holds. Exceptions are dropped without logging.
     */
    public static void trackAddToBasket(ItemCard item, String screenName, TypeOffAddingBasket typeOffAddingBasket) {
        try {
            Product product = buildCardProduct(item);
            product.setQuantity(1);

            // An action is built only for ADD_ITEM_TO_BASKET; the product action list is the
            // screen name the caller passes.
            ProductAction productAction = null;
            if (typeOffAddingBasket == TypeOffAddingBasket.ADD_ITEM_TO_BASKET) {
                productAction = new ProductAction(ProductAction.ACTION_ADD);
            }
            if(productAction != null) {
                productAction.setProductActionList(screenName);
            }

            // The same map goes to both trackers.
            Map<String, String> map = new HitBuilders.ScreenViewBuilder()
                    .addProduct(product)
                    .setProductAction(productAction)
                    .build();
            ((AppDelegate) AppContextHolder.context.getApplicationContext()).getTracker(AppDelegate.TrackerName.MEDIAMARKT_TRACKER).send(map);
            ((AppDelegate) AppContextHolder.context.getApplicationContext()).getTracker(AppDelegate.TrackerName.MOTIV_TRACKER).send(map);
            CoreUtils.log(logTag, "!!!Положили товар в корзину");
        } catch (Exception e) {
        }
    }

    /**
     * Sends an add action for any basket line, converted by buildLineProduct. The quantity that
     * buildLineProduct copied from the line is overwritten with 1. This method has no try block,
     * so a failed tracker lookup, or a null product for a line type buildLineProduct does not
     * handle, reaches the caller as an exception.
     */
    public static void trackAddServiceToBasket(BasketLineDTO basketLine, String screenName) {
        Product product = buildLineProduct(basketLine);
        product.setQuantity(1);

        ProductAction productAction;
        productAction = new ProductAction(ProductAction.ACTION_ADD);
        productAction.setProductActionList(screenName);

        Map<String, String> map = new HitBuilders.ScreenViewBuilder()
                .addProduct(product)
                .setProductAction(productAction)
                .build();
        ((AppDelegate) AppContextHolder.context.getApplicationContext()).getTracker(AppDelegate.TrackerName.MEDIAMARKT_TRACKER).send(map);
        ((AppDelegate) AppContextHolder.context.getApplicationContext()).getTracker(AppDelegate.TrackerName.MOTIV_TRACKER).send(map);
        CoreUtils.log(logTag, "!!!Положили товар (сервис) в корзину");
    }

    /**
     * Sends nothing unless the type is REMOVE_ITEM_TO_BASKET. Unlike the add paths, the product
     * keeps the quantity copied from the line.
     */
    public static void trackRemoveFromBasket(BasketLineDTO basketLine, String screenName, TypeOffAddingBasket typeOffAddingBasket) {
        try {
            Product product = buildLineProduct(basketLine);
            ProductAction productAction = null;
            if (typeOffAddingBasket == TypeOffAddingBasket.REMOVE_ITEM_TO_BASKET) {
                productAction = new ProductAction(ProductAction.ACTION_REMOVE);
            }
            if(productAction != null) {
                productAction.setProductActionList(screenName);
                Map<String, String> map = new HitBuilders.ScreenViewBuilder()
                        .addProduct(product)
                        .setProductAction(productAction)
                        .build();
                ((AppDelegate) AppContextHolder.context.getApplicationContext()).getTracker(AppDelegate.TrackerName.MEDIAMARKT_TRACKER).send(map);
                ((AppDelegate) AppContextHolder.context.getApplicationContext()).getTracker(AppDelegate.TrackerName.MOTIV_TRACKER).send(map);
                CoreUtils.log(logTag, "!!!Удаление элемента из корзины");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Dispatches on the runtime subtype of the line and returns a Product that mirrors the
     * matching build*Product helper. It returns null for any other subtype, or when reading the
     * line throws.
     */
    private static Product buildLineProduct(BasketLineDTO basketLine) {
        try {
            if (basketLine instanceof BasketItemDTO) {
                Product product = new Product();
                product.setId(String.valueOf(((BasketItemDTO) basketLine).article));
                // The first category's title is used after only null and empty checks, without the
                // id check that buildItem applies.
                if (((BasketItemDTO) basketLine).categories != null)
                    if (!((BasketItemDTO) basketLine).categories.isEmpty())
                        if (((BasketItemDTO) basketLine).categories.get(0) != null)
                            product.setCategory(((BasketItemDTO) basketLine).categories.get(0).title);
                product.setName(basketLine.buildTitle());
                if (((BasketItemDTO) basketLine).brandTitle != null)
                    product.setBrand(((BasketItemDTO) basketLine).brandTitle);
                product.setPrice(((BasketItemDTO) basketLine).price);
                // Items take the quantity field, while the other line types take count.
                product.setQuantity(((BasketItemDTO) basketLine).quantity);
                return product;
            } else if (basketLine instanceof BasketDeliveryDTO) {
                Product product = new Product();
                product.setId(String.valueOf(((BasketDeliveryDTO) basketLine).article));
                // Same naming rule as buildDeliveryItem: the pickup label, the delivery label, or
                // an empty name.
                product.setName(((BasketDeliveryDTO) basketLine).deliveryType == BasketDeliveryDTO.DeliveryType.PICKUP ?
                        "Самовывоз" :
                        ((BasketDeliveryDTO) basketLine).deliveryType == BasketDeliveryDTO.DeliveryType.DELIVERY ? "Доставка" : "");
                product.setCategory("Сервис");
                product.setQuantity(basketLine.count);
                product.setPrice(((BasketDeliveryDTO) basketLine).price);
                return product;
            } else if (basketLine instanceof BasketWarrantyDTO) {
                Product product = new Product();
                product.setId(String.valueOf(((BasketWarrantyDTO) basketLine).article));
                product.setName(basketLine.buildTitle());
                product.setCategory("Сервис");
                product.setQuantity(basketLine.count);
                product.setPrice(((BasketWarrantyDTO) basketLine).price);
                return product;
            } else if (basketLine instanceof BasketServiceDTO) {
                Product product = new Product();
                product.setId(String.valueOf(((BasketServiceDTO) basketLine).article));
                product.setName(basketLine.buildTitle());
                product.setCategory("Сервис");
                product.setPrice(((BasketServiceDTO) basketLine).price);
                product.setQuantity(basketLine.count);
                return product;
            } else if (basketLine instanceof BasketCouponDTO) {
                Product product = new Product();
                product.setId(String.valueOf(((BasketCouponDTO) basketLine).article));
                // The coupon is named by buildTitle here, whereas buildCouponProduct uses a fixed
                // promo-code label.
                product.setName(basketLine.buildTitle());

                product.setCategory("Сервис");
                // Coupons and discounts become negative-price products with quantity 1, so a
                // benefit of 200 gives price -200.
                product.setPrice(-((BasketCouponDTO) basketLine).benefit);
                product.setQuantity(1);
                return product;
            } else if (basketLine instanceof BasketDiscountDTO) {
                Product product = new Product();
                product.setId(String.valueOf(((BasketDiscountDTO) basketLine).article));
                product.setName(basketLine.buildTitle());
                product.setCategory("Сервис");
                product.setPrice(-((BasketDiscountDTO) basketLine).benefit);
                product.setQuantity(1);
                return product;
            }
        } catch (Exception e) {
        }
        return null;
    }


    /**
     * A screen name of exactly "addFavorites" sends an add action listed as add_item_to_favorites;
     * any other non-null value sends a remove action. A null screen name throws inside equals and
     * is swallowed. This hit goes to the second tracker only.
     */
    public static void trackFavorite(ItemCard card, String screenName) {
        try {
            Product product = buildCardProduct(card);

            ProductAction productAction;
            if (screenName.equals("addFavorites")) {
                productAction = new ProductAction(ProductAction.ACTION_ADD);
                productAction.setProductActionList("add_item_to_favorites");
            } else {
                productAction = new ProductAction(ProductAction.ACTION_REMOVE);
                productAction.setProductActionList("remove_item_to_favorites");
            }

            Map<String, String> map = new HitBuilders.ScreenViewBuilder()
                    .addProduct(product)
                    .setProductAction(productAction)
                    .build();
            ((AppDelegate) AppContextHolder.context.getApplicationContext()).getTracker(AppDelegate.TrackerName.MOTIV_TRACKER).send(map);
        } catch (Exception e) {
        }
    }

    //Событие - просмотр карточки товара
    public static void trackProductDetail(ItemCard card) {
        try {
            // The detail action gets no product action list, unlike the add and click paths.
            ProductAction productAction = new ProductAction(ProductAction.ACTION_DETAIL);
            Product product = buildCardProduct(card);
            HitBuilders.ScreenViewBuilder screenViewBuilder = new HitBuilders.ScreenViewBuilder();
            screenViewBuilder.addProduct(product);
            screenViewBuilder.setProductAction(productAction);
            Map<String, String> map = screenViewBuilder.build();
            ((AppDelegate) AppContextHolder.context.getApplicationContext()).getTracker(AppDelegate.TrackerName.MEDIAMARKT_TRACKER).send(map);
            ((AppDelegate) AppContextHolder.context.getApplicationContext()).getTracker(AppDelegate.TrackerName.MOTIV_TRACKER).send(map);
            CoreUtils.log(logTag, "!!!Просмотр КТ");
        } catch (Exception e) {

        }
    }

    //карточка товара
    private static Product buildCardProduct(ItemCard card) {
        // The product id is the card's article as a string.
        Product product = new Product();
        product.setId(String.valueOf(card.article));
        if (card.info != null && card.info.categories != null)
            if (!card.info.categories.isEmpty())
                if (card.info.categories.get(0) != null) {
                    // The category name is looked up in the database for the card's first category
                    // on every call; when the lookup returns null, the product has no category.
                    String categoryName = DatabaseProvider.getProvider().getCategoryName(card.info.categories.get(0));
                    if (categoryName != null)
                        product.setCategory(categoryName);
                }
        product.setName(card.buildTitle());
        // The brand is set whenever info exists, even if its brandTitle is null.
        if (card.info != null)
            product.setBrand(card.info.brandTitle);
        // The price is set only when the card has price data, so a card without it is sent with no
        // price.
        if (card.price != null)
            product.setPrice(card.price.price);
        return product;
    }
    //товар в корзине
    private static Product buildItemProduct(BasketItemDTO item) {
        // Converts a basket item for checkout hits. The category is the first category's title,
        // checked only for null and empty.
        Product product = new Product();
        product.setId(String.valueOf(item.article));
        if (item.categories != null)
            if (!item.categories.isEmpty())
                if (item.categories.get(0) != null)
                    product.setCategory(item.categories.get(0).title);
        product.setName(item.buildTitle());
        if (item.brandTitle != null)
            product.setBrand(item.brandTitle);
        product.setPrice(item.price);
        // Uses the item's quantity field, not count.
        product.setQuantity(item.quantity);
        return product;
    }
    //сервис доставки
    private static Product buildDeliveryProduct(BasketDTO basket) {
        // Needs basket.basketDeliveryInfo to be non-null, which addBasketProducts checks before
        // calling.
        Product product = new Product();
        product.setId(String.valueOf(basket.basketDeliveryInfo.article));

        String delivery = "";
        if (basket.basketDeliveryInfo.deliveryType == BasketDeliveryDTO.DeliveryType.PICKUP) {
            delivery = "Самовывоз";
        } else if (basket.basketDeliveryInfo.deliveryType == BasketDeliveryDTO.DeliveryType.DELIVERY) {
            delivery = "Доставка";
        }

        product.setName(delivery);

        product.setCategory("Сервис");
        product.setQuantity(basket.basketDeliveryInfo.count);
        product.setPrice(basket.basketDeliveryInfo.price);
        return product;
    }

    //гарантия
    private static Product buildWarrantyProduct(BasketWarrantyDTO warranty) {
        // Warranty as a product with the fixed service category, its own count and its price.
        Product product = new Product();
        product.setId(String.valueOf(warranty.article));
        product.setName(warranty.buildTitle());
        product.setCategory("Сервис");
        product.setQuantity(warranty.count);
        product.setPrice(warranty.price);
        return product;
    }

    //сервис
    private static Product buildServiceProduct(BasketServiceDTO service) {
        // Service or service margin as a product with its own price and count.
        Product product = new Product();
        product.setId(String.valueOf(service.article));
        product.setName(service.buildTitle());
        product.setCategory("Сервис");
        product.setPrice(service.price);
        product.setQuantity(service.count);
        return product;
    }

    //купон
    private static Product buildCouponProduct(BasketCouponDTO coupon, BasketDTO basket) {
        // The name is a fixed promo-code label rather than a title taken from the coupon.
        Product product = new Product();
        product.setId(String.valueOf(coupon.article));
        product.setName("Промо-код");
        product.setCategory("Сервис");
        // The negative benefit with quantity 1 matches the coupon item hit in buildCouponItem.
        product.setPrice(-coupon.benefit);
        product.setQuantity(1);
        return product;
    }
    //скидка
    private static Product buildDiscountProduct(BasketDiscountDTO discount, BasketDTO basket) {
        // Named by the discount's analytics title, as in buildDiscountItem, with the benefit
        // negated.
        Product product = new Product();
        product.setId(String.valueOf(discount.article));
        product.setName(discount.buildTitleForGA());
        product.setCategory("Сервис");
        product.setPrice(-discount.benefit);
        product.setQuantity(1);
        return product;
    }


    /**
     * Sends a click action for a card. The product action list is set only when the screen name is
     * non-null, so a null name still sends the click, just without a list.
     */
    public static void trackClick(ItemCard card, String screenName) {
        try {
            Product product = buildCardProduct(card);
            ProductAction productAction = new ProductAction(ProductAction.ACTION_CLICK);

            if(productAction != null && screenName != null)
                productAction.setProductActionList(screenName);
            Map<String, String> map = new HitBuilders.ScreenViewBuilder()
                    .addProduct(product)
                    .setProductAction(productAction)
                    .build();
            ((AppDelegate) AppContextHolder.context.getApplicationContext()).getTracker(AppDelegate.TrackerName.MEDIAMARKT_TRACKER).send(map);
            ((AppDelegate) AppContextHolder.context.getApplicationContext()).getTracker(AppDelegate.TrackerName.MOTIV_TRACKER).send(map);
            CoreUtils.log(logTag, "!!! Клик на карточку товара");
        }catch (Exception e){
        }
    }
    //Сценарий CheckoutOptions - значение в зависимости от шага оформления:
    // step1 - Контактная информация
    // step2 - Способ доставки
    // step3 - Способ оплаты
    //Если short-form, то записываем "Короткая форма"
    public static void trackCheckout(BasketDTO basket,boolean shortForm, int step){
        try {
            // The step number goes on the checkout action, and every basket line is added as a
            // product before the options are chosen.
            ProductAction productAction = new ProductAction(ProductAction.ACTION_CHECKOUT);
            productAction.setCheckoutStep(step);
            HitBuilders.ScreenViewBuilder screenViewBuilder = new HitBuilders.ScreenViewBuilder();

            addBasketProducts(screenViewBuilder, basket);
            // The short form overrides the step-based option. For step 2 without the short form
            // the option is the delivery-method label. A step outside 1 to 3 gets no option but
            // still carries its step number.
            if(shortForm){
                productAction.setCheckoutOptions("Короткая форма");
            }else {
                switch (step) {
                    case 1:
                        productAction.setCheckoutOptions("Контактная информация");
                        break;
                    case 2:
                        productAction.setCheckoutOptions("Способ доставки");
                        break;
                    case 3:
                        productAction.setCheckoutOptions("Способ оплаты");
                        break;
                }
            }
            productAction.setCheckoutStep(step);

            screenViewBuilder.setProductAction(productAction);

            Map<String, String> map = screenViewBuilder.build();
            ((AppDelegate) AppContextHolder.context.getApplicationContext()).getTracker(AppDelegate.TrackerName.MEDIAMARKT_TRACKER).send(map);
            ((AppDelegate) AppContextHolder.context.getApplicationContext()).getTracker(AppDelegate.TrackerName.MOTIV_TRACKER).send(map);
            CoreUtils.log(logTag, "!!!CheckoutInformation step is " + step + " isShortForm " + shortForm);

        }catch (Exception e){
        }
    }


   /**
    * Adds every basket line to the builder as a Product, in the same order trackBasket sends item
    * hits. It needs basket.items and basket.discounts to be non-null; any exception propagates to
    * trackCheckout, which catches it, so nothing is sent for that step.
    */
   private static void addBasketProducts(HitBuilders.ScreenViewBuilder screenViewBuilder, BasketDTO basket) {
        for (BasketItemDTO item : basket.items) {

            // Each item is followed right away by its warranties, services and gifts.
            screenViewBuilder.addProduct(buildItemProduct(item));

            for (BasketWarrantyDTO warranty : item.getSelectedWarranties()) {
                screenViewBuilder.addProduct(buildWarrantyProduct(warranty));
            }
            for (BasketServiceDTO service : item.getSelectedServices()) {
                screenViewBuilder.addProduct(buildServiceProduct(service));
            }
            for (BasketItemDTO gift : item.getSelectedGifts()) {
                screenViewBuilder.addProduct(buildItemProduct(gift));
            }
        }
        // Optional lines are added only when present, then each discount follows.
        if (basket.serviceMargin != null) {
            screenViewBuilder.addProduct(buildServiceProduct(basket.serviceMargin));
        }
        if (basket.basketDeliveryInfo != null) {
            screenViewBuilder.addProduct(buildDeliveryProduct(basket));
        }
        if (basket.couponInfo != null) {
            screenViewBuilder.addProduct(buildCouponProduct(basket.couponInfo, basket));
        }
        for (BasketDiscountDTO discount : basket.discounts) {
            screenViewBuilder.addProduct(buildDiscountProduct(discount, basket));
        }
    }
}
