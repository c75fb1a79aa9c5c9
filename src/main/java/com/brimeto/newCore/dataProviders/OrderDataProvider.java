/*
 * Requests pickup delivery offers for a single article by posting a JSON filter built for the
 * current sale location. The provider is a singleton held by a nested holder class, and cloning it
 * is refused.
 */
package com.brimeto.newCore.dataProviders;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.brimeto.core.dataModels.SaleLocationManager;
import com.brimeto.newCore.BunnyServiceProvider;
import com.brimeto.newCore.jsonMirrors.basket3.GetDeliveryOffersJM;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;

public class OrderDataProvider
        extends BaseDataProvider {
    private OrderDataProvider() {
        super();
    }

    /**
     * The holder class is initialised by the JVM on the first call, so the instance is created
     * lazily and only once.
     */
    public static OrderDataProvider getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Refusing clone keeps the single instance from being copied.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Builds a body with the sale location id, a filter limited to the pickup delivery type with
     * pay-at-pickup payment, and one article entry. amount fills both the amount to pay at pickup
     * and the basket total, while the article count is always 1; for amount 500, both payment
     * fields are 500.
     */
    public Observable<ArrayList<GetDeliveryOffersJM>> loadPickupDeliveryOffers(int article, int amount) {
        final JsonArray extras = new JsonArray();
        extras.add("pickup");
        final String saleLocationId = SaleLocationManager.getSaleLocationId();
        Map<String, Object> payment = new HashMap<>();
        payment.put("customer_must_pay_at_pickup", true);
        payment.put("amount_to_pay_at_pickup", amount);
        payment.put("basket_total", amount);
        Map<String, Object> filter = new HashMap<>();
        filter.put("delivery_types", extras);
        filter.put("payment", payment);
        JsonObject item = new JsonObject();
        item.addProperty("article", article);
        item.addProperty("count", 1);
        JsonArray items = new JsonArray();
        items.add(item);
        Map<String, Object> urlParams = new HashMap<>();
        urlParams.put("sale_location_id", saleLocationId);
        urlParams.put("filter", filter);
        urlParams.put("articles", items);
        RequestBody body = toJsonBody(urlParams);
        // The body is sent through the review API's getRatesByArticles call, and the result is
        // wrapped with the inherited neverObservable.
        return neverObservable(BunnyServiceProvider.getReviewApi().getRatesByArticles(body));
    }

    private static class InstanceHolder {
        private static final OrderDataProvider instance = new OrderDataProvider();
    }
}
