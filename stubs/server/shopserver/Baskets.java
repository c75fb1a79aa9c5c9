/*
 * Keeps baskets, their lines and the checkout fields only in in-process maps of the shop object.
 * Some response fields have fixed values whatever the basket holds: channel is always "mobile" and
 * is_test_order is always false.
 */
package shopserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import shopserver.ShopServer.ApiError;
import shopserver.ShopServer.Handler;
import shopserver.ShopServer.Req;

/** Baskets (lines, counts, sums, coupons, merges, splits) and the checkout steps (delivery, pickup, payment type, finish). */
final class Baskets {

    static final class Line {
        String type;
        String virtualType;
        int article;
        int count;
        int price;
        Integer refersTo;
        String metadataId;
        JsonArray metadata;
        String created = Shop.now("yyyy-MM-dd'T'HH:mm:ss");
    }

    static final class Basket {
        String id, type, owner;
        final Map<String, Line> lines = new LinkedHashMap<>();
        final Map<String, String> f = new HashMap<>();
        boolean finished, blocked;
        long updated = System.currentTimeMillis();

        String sl() {
            return f.get("sale_location_id");
        }
    }

    static final class Order {
        String id, number, userId, email, created, status, customerStatus, saleLocation, deliveryType, address, payment;
        final List<int[]> lines = new ArrayList<>();
        final Map<Integer, Integer> returned = new HashMap<>();
        final List<JsonObject> transactions = new ArrayList<>();
        int deliveryPrice, discount;

        int total() {
            int t = deliveryPrice - discount;
            for (int[] l : lines) {
                t += l[1] * l[2];
            }
            return t;
        }

        int paid() {
            int p = 0;
            for (JsonObject t : transactions) {
                if ("Debited".equals(Json.str(t, "distribution_status"))) {
                    p += Json.num(t, "distribution_amount", 0);
                }
            }
            return p;
        }
    }

    private Baskets() {
    }

    static void register(Map<String, Handler> m, Shop shop) {
        m.put("mobile.basket.new", r -> Json.o("basket3_id", current(shop, r).id));
        m.put("mobile.basket.find_or_create", r -> Json.o("basket3_id", current(shop, r).id));
        m.put("basket3.get_basket", r -> json(shop, basket(shop, r)));
        m.put("basket3.increment", r -> setCount(shop, basket(shop, r), r.i("article", -1), null, r.i("count", 0), true));
        m.put("basket3.set_count", r -> setCount(shop, basket(shop, r), r.i("article", -1), null, r.i("count", 0), false));
        m.put("basket3.service.increment", r -> setCount(shop, basket(shop, r), r.i("article", -1), r.i("service_article", -1), r.i("count", 0), true));
        m.put("basket3.service.set_count", r -> setCount(shop, basket(shop, r), r.i("article", -1), r.i("service_article", -1), r.i("count", 0), false));
        m.put("basket3.set_coupon_code", r -> coupon(shop, basket(shop, r), r.s("coupon_code")));
        m.put("basket3.set_customer_user_id", r -> {
            Basket b = basket(shop, r);
            Shop.User u = r.s("user_id") == null ? null : shop.users.get(r.s("user_id"));
            b.f.put("customer_user_id", r.s("user_id"));
            if (u != null && r.body.has("update_customer_data") && r.body.get("update_customer_data").getAsBoolean()) {
                b.f.put("customer_name", u.name);
                b.f.put("customer_surname", u.surname);
                b.f.put("customer_email", u.email);
                b.f.put("customer_phone", u.phone);
            }
            return ok(b);
        });
        m.put("basket3.set_customer_data", r -> {
            Basket b = basket(shop, r);
            for (String k : new String[]{"name", "surname", "email", "phone"}) {
                b.f.put("customer_" + k, r.s(k));
            }
            if (r.s("user_id") != null) {
                b.f.put("customer_user_id", r.s("user_id"));
            }
            return ok(b);
        });
        m.put("basket3.set_order_source", r -> set(basket(shop, r), "order_source", r.s("order_source")));
        m.put("basket3.set_service_address", r -> set(basket(shop, r), "service_address",
                r.need("address", "basket3.set_service_address.unprocessable_entity")));
        m.put("basket3.set_delivery_address", r -> {
            Basket b = basket(shop, r);
            set(b, "address", r.need("address", "basket3.set_delivery_address.unprocessable_entity"));
            return set(b, "delivery_address", r.s("address"));
        });
        m.put("basket3.set_delivery_date", r -> {
            String d = r.need("delivery_date_iso8601", "exception");
            if (!d.matches("\\d{4}-\\d{2}-\\d{2}")) {
                throw new ApiError(422, "exception", "Неверная дата доставки " + d);
            }
            return set(basket(shop, r), "delivery_date_iso8601", d);
        });
        m.put("basket3.set_delivery_options", r -> deliveryOptions(shop, basket(shop, r), r));
        m.put("basket3.get_delivery_offers", r -> Checkout.offers(shop, basket(shop, r)));
        m.put("logistics.rates_by_articles", r -> Checkout.ratesByArticles(shop, r));
        m.put("basket3.set_delivery_offer_id", r -> Checkout.selectOffer(shop, basket(shop, r), r.s("delivery_offer_id")));
        m.put("basket3.set_pickup_location_id", r -> Checkout.selectPickup(shop, basket(shop, r), r.s("pickup_location_id")));
        m.put("basket3.merge", r -> {
            Basket from = byId(shop, r.s("basket3_id_from"));
            Basket to = byId(shop, r.s("basket3_id_to"));
            for (Map.Entry<String, Line> e : from.lines.entrySet()) {
                if (!"stats".equals(e.getValue().type) && !"delivery".equals(e.getValue().virtualType)) {
                    Line l = to.lines.get(e.getKey());
                    if (l == null) {
                        to.lines.put(e.getKey(), e.getValue());
                    } else {
                        l.count += e.getValue().count;
                    }
                }
            }
            from.lines.clear();
            from.finished = true;
            return ok(to);
        });
        m.put("basket3.find_multi_channel_baskets", r -> {
            String email = r.need("email", "exception");
            List<JsonObject> out = new ArrayList<>();
            for (Basket b : shop.baskets.values()) {
                Shop.User u = shop.users.get(b.owner);
                boolean mine = email.equalsIgnoreCase(b.f.get("customer_email")) || (u != null && email.equalsIgnoreCase(u.email));
                if (mine && !b.finished && !b.lines.isEmpty() && "iphone_quick".equals(b.type)) {
                    out.add(Json.o("channel", Accounts.or(b.f.get("order_source"), "mobile"), "basket3_id", b.id,
                            "updated_at", Shop.format(b.updated, "yyyy-MM-dd'T'HH:mm:ss")));
                }
            }
            return Json.o("email", email, "baskets", Json.arr(out));
        });
        m.put("basket3.item.metadata.requirements", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (Line l : basket(shop, r).lines.values()) {
                JsonArray req = Json.list(shop.item(l.article), "requirements");
                if (req.size() > 0) {
                    List<JsonObject> rows = new ArrayList<>();
                    for (JsonElement q : req) {
                        rows.add(Json.o("prefilled_type", q.getAsJsonArray().get(0).getAsString(),
                                "name", q.getAsJsonArray().get(1).getAsString(), "required", q.getAsJsonArray().get(2).getAsBoolean()));
                    }
                    out.add(Json.o("article", String.valueOf(l.article), "requirements", Json.arr(rows)));
                }
            }
            return Json.o("articles", Json.arr(out));
        });
        m.put("basket3.item.metadata.save", r -> {
            Basket b = basket(shop, r);
            for (JsonElement e : r.a("metadata")) {
                JsonObject md = e.getAsJsonObject();
                Line line = null;
                for (Line l : b.lines.values()) {
                    if (String.valueOf(l.article).equals(Json.str(md, "article"))) {
                        line = l;
                    }
                }
                if (line == null) {
                    throw new ApiError(404, "exception", "Нет строки с товаром " + Json.str(md, "article"));
                }
                for (JsonElement q : Json.list(shop.item(line.article), "requirements")) {
                    String name = q.getAsJsonArray().get(1).getAsString();
                    boolean filled = false;
                    for (JsonElement d : Json.list(md, "data")) {
                        filled |= name.equals(Json.str(d.getAsJsonObject(), "name")) && !Accounts.or(Json.str(d.getAsJsonObject(), "value"), "").isEmpty();
                    }
                    if (q.getAsJsonArray().get(2).getAsBoolean() && !filled) {
                        throw new ApiError(422, "exception", "Не заполнено поле «" + name + "»");
                    }
                }
                line.metadata = Json.list(md, "data");
            }
            return ok(b);
        });
        m.put("basket3.can_be_soft_split", r -> Json.o("result", split(shop, basket(shop, r), false) != null));
        m.put("basket3.soft_split_preview", r -> {
            Basket b = basket(shop, r);
            Basket part = split(shop, b, false);
            JsonArray out = new JsonArray();
            if (part != null) {
                out.add(Json.o("basket", json(shop, part), "preview_id", b.id + "-split"));
            }
            return out;
        });
        m.put("basket3.soft_split", r -> {
            Basket b = basket(shop, r);
            if (!(b.id + "-split").equals(r.s("preview_id")) || split(shop, b, false) == null) {
                throw new ApiError(412, "exception", "Разделение недоступно");
            }
            return Json.o("new_basket3_id", split(shop, b, true).id);
        });
        m.put("basket3.create_copy.with_reset_payment", r -> {
            Basket b = basket(shop, r);
            Basket copy = create(shop, b.owner, b.type, b.sl());
            copy.lines.putAll(b.lines);
            copy.f.putAll(b.f);
            copy.f.remove("payment_type_id");
            copy.f.remove("order_id");
            return Json.o("soft_preview_id", split(shop, copy, false) != null ? b.id + "-split" : null, "new_basket3_id", copy.id);
        });
        m.put("crm.basket.bonus", r -> {
            Basket b = byId(shop, r.s("basket_id"));
            return Json.o("bonus", (int) (sums(b)[0] * shop.data.get("bonus_rate").getAsDouble()));
        });
        Checkout.register(m, shop);
        Orders.register(m, shop);
    }

    static JsonObject ok(Basket b) {
        b.updated = System.currentTimeMillis();
        b.f.put("basket3_request_id", UUID.randomUUID().toString());
        return Json.o("status", "ok");
    }

    static JsonObject set(Basket b, String key, String value) {
        b.f.put(key, value);
        return ok(b);
    }

    static Basket byId(Shop shop, String id) throws ApiError {
        Basket b = shop.baskets.get(id);
        if (b == null) {
            throw new ApiError(404, "exception", "Корзина " + id + " не найдена");
        }
        return b;
    }

    static Basket basket(Shop shop, Req r) throws ApiError {
        return byId(shop, r.s("basket3_id"));
    }

    static Basket create(Shop shop, String owner, String type, String saleLocation) {
        Basket b = new Basket();
        b.id = UUID.randomUUID().toString().replace("-", "");
        b.owner = owner;
        b.type = type;
        b.f.put("sale_location_id", saleLocation);
        shop.baskets.put(b.id, b);
        return b;
    }

    /** The owner's newest open basket of the asked type (a copy with reset payment takes over), made when there is none. */
    private static Basket current(Shop shop, Req r) {
        String type = Accounts.or(r.s("basket_type"), "iphone_quick");
        String sl = Accounts.or(r.s("sale_location_id"), Accounts.saleLocation(shop, r));
        Basket found = null;
        for (Basket b : shop.baskets.values()) {
            if (b.owner.equals(r.owner()) && b.type.equals(type) && !b.finished && b.f.get("parent_split_basket3_id") == null) {
                found = b;
            }
        }
        if (found == null) {
            return create(shop, r.owner(), type, sl);
        }
        found.f.put("sale_location_id", sl);
        return found;
    }

    /** On sign-in: the session's open baskets become the user's, or wait to be merged when the user has one already. */
    static void adopt(Shop shop, String sessionOwner, String userId) {
        for (Basket b : shop.baskets.values()) {
            if (b.owner.equals(sessionOwner) && !b.finished) {
                boolean userHasOne = false;
                for (Basket o : shop.baskets.values()) {
                    userHasOne |= o.owner.equals(userId) && o.type.equals(b.type) && !o.finished;
                }
                if (userHasOne) {
                    b.f.put("customer_email", shop.users.get(userId).email);
                } else {
                    b.owner = userId;
                }
            }
        }
    }

    /** Items subtotal, delivery price, coupon discount. */
    static int[] sums(Basket b) {
        int items = 0, delivery = 0, discount = 0;
        for (Line l : b.lines.values()) {
            if ("stats".equals(l.type)) {
                discount += l.price;
            } else if ("delivery".equals(l.virtualType)) {
                delivery += l.price * l.count;
            } else {
                items += l.price * l.count;
            }
        }
        return new int[]{items, delivery, discount};
    }

    private static JsonObject setCount(Shop shop, Basket b, int article, Integer service, int count, boolean delta) throws ApiError {
        if (b.finished) {
            throw new ApiError(412, "basket3.increment.precondition_failed", "Корзина уже оформлена");
        }
        JsonObject it = shop.item(article);
        JsonObject target = service == null ? it : shop.item(service);
        if (it == null || target == null) {
            throw new ApiError(422, "basket3.increment.unprocessable_entity", "Товар не найден");
        }
        String key = service == null ? "item:" + article : "svc:" + article + ":" + service;
        Line line = b.lines.get(key);
        int now = (delta && line != null ? line.count : 0) + count;
        Line parent = b.lines.get("item:" + article);
        if (now > 0) {
            String status = shop.status(target, b.sl());
            if (service != null && parent == null) {
                throw new ApiError(422, "basket3.increment.unprocessable_entity", "Сначала добавьте товар в корзину");
            } else if ("pre_order".equals(status) && now > 1) {
                throw new ApiError(422, "basket3.increment.unprocessable_entity.quantity", "Предзаказ возможен только на одну единицу товара");
            } else if ("not_in_stock".equals(status)) {
                throw new ApiError(422, "basket3.increment.unprocessable_entity", "Товара нет в наличии");
            } else if (!"pre_order".equals(status) && now > shop.quantity(target, b.sl())) {
                throw new ApiError(422, "basket3.increment.unprocessable_entity.too_much_qty_in_basket", "В наличии только " + shop.quantity(target, b.sl()) + " шт.");
            }
            if (line == null) {
                line = new Line();
                line.article = service == null ? article : service;
                String productType = shop.productType(target);
                line.type = service == null ? "item" : "SUBSCRIPTION".equals(productType) ? "SUBSCRIPTION" : "service";
                line.virtualType = "service".equals(line.type) ? "installation" : null;
                line.refersTo = service == null ? null : article;
                line.price = Json.num(target, "price", 0);
                line.metadataId = Json.list(target, "requirements").size() > 0 ? shop.next("md-") : null;
                b.lines.put(key, line);
            }
            line.count = service != null ? Math.min(now, parent.count) : now;
            for (Line s : b.lines.values()) {
                if (s.refersTo != null && s.refersTo == article && s.count > line.count && service == null) {
                    s.count = line.count;
                }
            }
        } else {
            b.lines.remove(key);
            if (service == null) {
                b.lines.values().removeIf(s -> s.refersTo != null && s.refersTo == article);
            }
        }
        Checkout.reprice(shop, b);
        ok(b);
        int items = 0, itemLines = 0;
        for (Line l : b.lines.values()) {
            if ("item".equals(l.type)) {
                items += l.count;
                itemLines++;
            }
        }
        int[] s = sums(b);
        return Json.o("status", "ok", "this_article_count", b.lines.containsKey(key) ? b.lines.get(key).count : 0,
                "total", s[0] + s[1] - s[2], "lines_count", b.lines.size(), "lines_count_without_virtual", itemLines,
                "total_item_count_without_virtual", items);
    }

    private static JsonObject coupon(Shop shop, Basket b, String code) throws ApiError {
        b.lines.remove("coupon");
        b.f.remove("coupon_code");
        b.f.remove("coupon_campaign_code");
        if (code != null && !code.trim().isEmpty()) {
            JsonObject campaign = null;
            for (JsonObject c : shop.campaigns.values()) {
                if (code.trim().equalsIgnoreCase(Json.str(c, "coupon"))) {
                    campaign = c;
                }
            }
            if (campaign == null) {
                throw new ApiError(404, "basket3.set_coupon_code.not_found", "Промокод не найден");
            }
            b.f.put("coupon_code", Json.str(campaign, "coupon"));
            b.f.put("coupon_campaign_code", Json.str(campaign, "code"));
        }
        Checkout.reprice(shop, b);
        return ok(b);
    }

    private static JsonObject deliveryOptions(Shop shop, Basket b, Req r) throws ApiError {
        if (r.s("pickup_datetime_available") != null) {
            String at = r.s("pickup_datetime_available");
            try {
                at = Shop.format(new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(at).getTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            } catch (java.text.ParseException e) {
                throw new ApiError(422, "exception", "Неверная дата самовывоза");
            }
            return set(b, "pickup_datetime_available", at);
        }
        String id = r.need("delivery_interval_id", "exception");
        for (JsonElement o : Checkout.offers(shop, b)) {
            for (JsonElement i : Json.list(Json.obj(o.getAsJsonObject(), "options"), "interval")) {
                if (id.equals(Json.str(i.getAsJsonObject(), "id"))) {
                    b.f.put("delivery_date_iso8601", Json.str(i.getAsJsonObject(), "from_datetime_iso8601").substring(0, 10));
                    return set(b, "delivery_interval_id", id);
                }
            }
        }
        throw new ApiError(422, "exception", "Интервал доставки недоступен");
    }

    /** The pre-order lines as their own basket (made when create is true), or null when nothing to split. */
    private static Basket split(Shop shop, Basket b, boolean create) {
        Basket part = new Basket();
        int rest = 0;
        for (Map.Entry<String, Line> e : b.lines.entrySet()) {
            JsonObject it = shop.item(e.getValue().refersTo != null ? e.getValue().refersTo : e.getValue().article);
            if (Json.str(it, "preorder") != null) {
                part.lines.put(e.getKey(), e.getValue());
            } else if ("item".equals(e.getValue().type)) {
                rest++;
            }
        }
        if (part.lines.isEmpty() || rest == 0) {
            return null;
        }
        part.id = b.id + "-split";
        part.type = b.type;
        part.f.putAll(b.f);
        if (create) {
            Basket n = create(shop, b.owner, b.type, b.sl());
            n.lines.putAll(part.lines);
            n.f.put("parent_split_basket3_id", b.id);
            b.lines.keySet().removeAll(part.lines.keySet());
            Checkout.reprice(shop, b);
            Checkout.reprice(shop, n);
            return n;
        }
        return part;
    }

    static JsonObject json(Shop shop, Basket b) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, String> e : b.f.entrySet()) {
            o.addProperty(e.getKey(), e.getValue());
        }
        List<JsonObject> lines = new ArrayList<>();
        int items = 0, itemLines = 0;
        String preorder = null;
        for (Line l : b.lines.values()) {
            JsonObject it = shop.item(l.article);
            JsonObject line = Json.o("line_type", l.type, "virtual_type", l.virtualType, "article", String.valueOf(l.article),
                    "count", l.count, "price", l.price, "old_price", Json.num(it, "old_price", l.price), "created_at", l.created,
                    "stock_location_id", b.sl(), "is_virtual", !"item".equals(l.type),
                    "refers_to_item", l.refersTo == null ? null : String.valueOf(l.refersTo), "line_item_metadata_id", l.metadataId,
                    "subscription_type", Json.str(it, "product_subtype"));
            if ("stats".equals(l.type)) {
                line.addProperty("benefit_type", "discount");
                line.addProperty("benefit", l.price);
                line.addProperty("coupon_code", b.f.get("coupon_code"));
                line.addProperty("promo_campaign_id", b.f.get("coupon_campaign_code"));
            } else if (it != null) {
                line.add("full_item", Json.o("article", String.valueOf(l.article), "title", Json.str(it, "title"),
                        "brand_title", Json.str(it, "brand"), "model", Json.str(it, "model"), "slug", Json.str(it, "slug"),
                        "quantity", shop.quantity(it, b.sl()), "stock_status", shop.status(it, b.sl()),
                        "categories", shop.categoryPath(Json.str(it, "category"))));
            }
            if ("item".equals(l.type)) {
                items += l.count;
                itemLines++;
                preorder = preorder != null ? preorder : Json.str(it, "preorder");
            }
            lines.add(line);
        }
        int[] s = sums(b);
        o.addProperty("basket3_id", b.id);
        o.addProperty("basket_type", b.type);
        o.addProperty("channel", "mobile");
        o.addProperty("blocked", b.blocked);
        o.addProperty("finished", b.finished);
        o.addProperty("is_test_order", false);
        o.addProperty("total", s[0] + s[1] - s[2]);
        o.addProperty("total_discount", -s[2]);
        o.addProperty("delivery_cost", s[1]);
        o.addProperty("free_delivery", b.f.get("delivery_offer_id") != null && s[1] == 0);
        o.addProperty("lines_count", lines.size());
        o.addProperty("lines_count_without_virtual", itemLines);
        o.addProperty("total_item_count_without_virtual", items);
        o.addProperty("preorder_release_date", preorder);
        o.addProperty("updated_at", Shop.format(b.updated, "yyyy-MM-dd'T'HH:mm:ss"));
        if (b.f.get("coupon_code") != null && !b.lines.containsKey("coupon")) {
            o.add("promo_messages", Json.o("coupon", Json.arr(java.util.Collections.singletonList("Промокод действует на товары акции «"
                    + Json.str(shop.campaigns.get(b.f.get("coupon_campaign_code")), "name") + "»"))));
        }
        o.add("lines", Json.arr(lines));
        return o;
    }
}
