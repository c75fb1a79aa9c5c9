package shopserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import shopserver.Baskets.Basket;
import shopserver.Baskets.Line;
import shopserver.Baskets.Order;
import shopserver.ShopServer.ApiError;
import shopserver.ShopServer.Handler;
import shopserver.ShopServer.Req;

/** Checkout steps: delivery offers and choice, payment types and transactions, finishing the basket into an order. */
final class Checkout {

    private static final int DAY = 24 * 3600 * 1000;

    private Checkout() {
    }

    static void register(Map<String, Handler> m, Shop shop) {
        m.put("basket3.payment.options", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (String t : paymentTypes(shop, Baskets.basket(shop, r))) {
                out.add(Json.o("payment_option_name", t));
            }
            return Json.o("payment_options", Json.arr(out));
        });
        m.put("basket3.set_payment_type", r -> {
            Basket b = Baskets.basket(shop, r);
            if (!paymentTypes(shop, b).contains(r.s("payment_type"))) {
                throw new ApiError(422, "exception", "Способ оплаты «" + r.s("payment_type") + "» недоступен для этой корзины");
            }
            return Baskets.set(b, "payment_type_id", r.s("payment_type"));
        });
        m.put("basket3.payment.crm.max_sum", r -> Json.o("AvailablePayment", crmMax(shop, Baskets.basket(shop, r))));
        m.put("basket3.start_payment_process", r -> {
            Basket b = Baskets.basket(shop, r);
            if (b.lines.isEmpty() || b.finished) {
                throw new ApiError(412, "exception", "Корзина пуста или уже оформлена");
            }
            b.blocked = true;
            return Baskets.ok(b);
        });
        m.put("basket3.cancel_payment_process", r -> {
            Basket b = Baskets.basket(shop, r);
            b.blocked = false;
            return Baskets.ok(b);
        });
        m.put("basket3.payment.place_transaction", r -> placeTransaction(shop, Baskets.basket(shop, r), r));
        m.put("basket3.payment.order.pay", r -> pay(shop, Baskets.basket(shop, r), r.s("pin_code")));
        m.put("basket3.finish", r -> finish(shop, Baskets.basket(shop, r)));
    }

    private static Calendar availability(Shop shop, Basket b) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        for (Line l : b.lines.values()) {
            String pre = Json.str(shop.item(l.article), "preorder");
            if (pre != null && pre.compareTo(Shop.format(c.getTimeInMillis(), "yyyy-MM-dd")) > 0) {
                String[] p = pre.split("-");
                c.set(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]));
            }
        }
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        return c;
    }

    /** The delivery offers for the basket's lines and city: standard courier, courier to an interval, pickup points. */
    static JsonArray offers(Shop shop, Basket b) throws ApiError {
        int[] s = Baskets.sums(b);
        if (s[0] == 0) {
            throw new ApiError(412, "basket3.get_delivery_offers.precondition_failed", "В корзине нет товаров");
        }
        String group = shop.groupOf(b.sl());
        if (group == null) {
            throw new ApiError(404, "basket3.get_delivery_offers.not_found", "Нет доставки для магазина " + b.sl());
        }
        JsonObject d = Json.obj(shop.data, "delivery");
        long from = availability(shop, b).getTimeInMillis();
        JsonObject zone = Json.o("id", group, "title", shop.groupName(b.sl()));
        int standard = s[0] >= Json.num(d, "free_from", 0) ? 0 : Json.num(d, "standard_price", 0);
        List<JsonObject> intervals = new ArrayList<>();
        for (int day = 0; day < 3; day++) {
            for (int h = 10; h < 22; h += 4) {
                long start = from + day * (long) DAY + (h - 12) * 3600000L;
                intervals.add(Json.o("id", Shop.format(start, "yyyyMMdd") + "-" + h, "time", "с " + h + ":00 до " + (h + 4) + ":00",
                        "from_datetime_iso8601", Shop.format(start, "yyyy-MM-dd'T'HH:mm:ss"),
                        "to_datetime_iso8601", Shop.format(start + 4 * 3600000L, "yyyy-MM-dd'T'HH:mm:ss")));
            }
        }
        List<JsonObject> points = new ArrayList<>();
        for (JsonObject p : shop.pickups.values()) {
            if (group.equals(Json.str(p, "group"))) {
                points.add(Json.o("id", Json.str(p, "id"), "title", Json.str(p, "title"), "payment_types", Arrays.asList("cash", "card"),
                        "datetime_available_iso8601", Shop.format(from, "yyyy-MM-dd'T'HH:mm:ssZ")));
            }
        }
        JsonArray out = new JsonArray();
        out.add(offer(b, "-std", "delivery", zone, Json.o("id", "rate-standard", "type", "standard", "name", "Курьерская доставка"),
                standard, Shop.format(from, "yyyy-MM-dd"), new ArrayList<>(), null, 30001));
        out.add(offer(b, "-int", "delivery", zone, Json.o("id", "rate-interval", "type", "precise", "name", "Доставка к интервалу"),
                Json.num(d, "express_price", 0), Shop.format(from, "yyyy-MM-dd"), intervals, null, 30002));
        out.add(offer(b, "-pick", "pickup", zone, Json.o("id", "rate-pickup", "type", "pickup", "name", "Самовывоз"),
                Json.num(d, "pickup_price", 0), Shop.format(from, "yyyy-MM-dd"), new ArrayList<>(), points, 30003));
        return out;
    }

    private static JsonObject offer(Basket b, String suffix, String type, JsonObject zone, JsonObject rate, int price, String date,
                                    List<JsonObject> intervals, List<JsonObject> points, int article) {
        return Json.o("delivery_offer_id", b.id + suffix, "stock_id", b.sl(), "delivery_type", type, "delivery_zone", zone,
                "delivery_rate", rate, "total_price", price, "datetime_available", date, "kitted", false,
                "options", Json.o("interval", Json.arr(intervals)), "pickup_locations", points == null ? null : Json.arr(points),
                "virtual_lines", Json.arr(Arrays.asList(Json.o("type", "delivery", "article", String.valueOf(article), "count", 1, "price", price))));
    }

    static JsonArray ratesByArticles(Shop shop, Req r) throws ApiError {
        Basket tmp = new Basket();
        tmp.id = "rates";
        tmp.f.put("sale_location_id", r.s("sale_location_id"));
        for (JsonElement a : r.a("articles")) {
            Line l = new Line();
            l.type = "item";
            l.article = Json.num(a.getAsJsonObject(), "article", 0);
            l.count = Json.num(a.getAsJsonObject(), "count", 1);
            l.price = Json.num(shop.item(l.article), "price", 0);
            tmp.lines.put("item:" + l.article, l);
        }
        JsonArray types = Json.list(Json.obj(r.body, "filter"), "delivery_types");
        JsonArray out = new JsonArray();
        for (JsonElement o : offers(shop, tmp)) {
            if (types.size() == 0 || Json.contains(types, Json.str(o.getAsJsonObject(), "delivery_type"))) {
                out.add(o);
            }
        }
        return out;
    }

    private static JsonObject findOffer(Shop shop, Basket b, String id) throws ApiError {
        for (JsonElement o : offers(shop, b)) {
            if (Json.str(o.getAsJsonObject(), "delivery_offer_id").equals(id)) {
                return o.getAsJsonObject();
            }
        }
        throw new ApiError(404, "basket3.get_delivery_offers.not_found", "Предложение доставки " + id + " недоступно");
    }

    static JsonObject selectOffer(Shop shop, Basket b, String id) throws ApiError {
        if (id == null) {
            for (String k : new String[]{"delivery_offer_id", "delivery_type", "delivery_rate_id", "delivery_rate_type", "delivery_interval_id", "pickup_location_id", "delivery_date_iso8601"}) {
                b.f.remove(k);
            }
            reprice(shop, b);
            return Baskets.ok(b);
        }
        JsonObject o = findOffer(shop, b, id);
        b.f.put("delivery_offer_id", id);
        b.f.put("delivery_type", Json.str(o, "delivery_type"));
        b.f.put("delivery_rate_id", Json.str(Json.obj(o, "delivery_rate"), "id"));
        b.f.put("delivery_rate_type", Json.str(Json.obj(o, "delivery_rate"), "type"));
        if (!"precise".equals(b.f.get("delivery_rate_type"))) {
            b.f.remove("delivery_interval_id");
        }
        reprice(shop, b);
        return Baskets.ok(b);
    }

    static JsonObject selectPickup(Shop shop, Basket b, String id) throws ApiError {
        JsonObject pick = findOffer(shop, b, b.id + "-pick");
        for (JsonElement p : Json.list(pick, "pickup_locations")) {
            if (Json.str(p.getAsJsonObject(), "id").equals(id)) {
                b.f.put("pickup_location_id", id);
                return "pickup".equals(b.f.get("delivery_type")) ? Baskets.ok(b) : selectOffer(shop, b, b.id + "-pick");
            }
        }
        throw new ApiError(404, "exception", "Пункт выдачи " + id + " недоступен");
    }

    /** Recomputes the coupon and delivery lines after the basket changed. */
    static void reprice(Shop shop, Basket b) {
        b.lines.remove("coupon");
        JsonObject campaign = shop.campaigns.get(b.f.get("coupon_campaign_code"));
        if (campaign != null) {
            int eligible = 0;
            for (Line l : b.lines.values()) {
                if ("item".equals(l.type) && Json.contains(Json.list(shop.item(l.article), "campaigns"), Json.str(campaign, "code"))) {
                    eligible += l.price * l.count;
                }
            }
            if (eligible > 0) {
                Line c = new Line();
                c.type = "stats";
                c.virtualType = "statistical";
                c.article = 40000 + Json.num(campaign, "id", 0);
                c.count = 1;
                c.price = eligible * Json.num(campaign, "coupon_percent", 0) / 100;
                b.lines.put("coupon", c);
            }
        }
        b.lines.remove("delivery");
        String offerId = b.f.get("delivery_offer_id");
        if (offerId == null) {
            return;
        }
        try {
            JsonObject o = findOffer(shop, b, offerId);
            Line d = new Line();
            d.type = "service";
            d.virtualType = "delivery";
            d.article = Integer.parseInt(Json.str(Json.list(o, "virtual_lines").get(0).getAsJsonObject(), "article"));
            d.count = 1;
            d.price = Json.num(o, "total_price", 0);
            b.lines.put("delivery", d);
        } catch (ApiError e) {
            b.f.remove("delivery_offer_id");
            b.f.remove("delivery_type");
        }
    }

    private static List<String> paymentTypes(Shop shop, Basket b) {
        List<String> out = new ArrayList<>(Arrays.asList(PAYMENT_TYPES));
        if (b.lines.values().stream().anyMatch(l -> Json.str(shop.item(l.article), "preorder") != null)) {
            out.remove("cash");
        }
        if (crmMax(shop, b) > 0) {
            out.add("crm");
        }
        return out;
    }

    static final String[] PAYMENT_TYPES = {"cash", "raiffeisen_credit_cards", "sberbank_credit_cards", "mastercard"};

    private static int crmMax(Shop shop, Basket b) {
        Shop.User u = shop.users.get(b.owner);
        int[] s = Baskets.sums(b);
        return u == null || u.card == null ? 0 : Math.max(0, Math.min(u.balance, (s[0] + s[1] - s[2]) / 2));
    }

    /** The basket's order, made (or refreshed while nothing is paid) from its lines. */
    private static Order ensureOrder(Shop shop, Basket b) {
        Order o = shop.orders.get(b.f.get("order_id"));
        if (o == null) {
            o = new Order();
            o.id = shop.next("ORD-");
            o.number = o.id.substring(4);
            o.created = Shop.now("yyyy-MM-dd'T'HH:mm:ss");
            o.status = "new";
            o.customerStatus = "Принят";
            shop.orders.put(o.id, o);
            b.f.put("order_id", o.id);
        }
        if (o.paid() == 0) {
            Shop.User u = shop.users.get(b.owner);
            o.userId = u != null ? u.id : shop.users.containsKey(b.f.get("customer_user_id")) ? b.f.get("customer_user_id") : null;
            o.email = b.f.get("customer_email");
            o.saleLocation = b.sl();
            o.deliveryType = b.f.get("delivery_type");
            o.address = "pickup".equals(o.deliveryType) ? Json.str(shop.pickups.get(b.f.get("pickup_location_id")), "title") : b.f.get("delivery_address");
            o.payment = Accounts.or(b.f.get("payment_type_id"), "cash");
            o.lines.clear();
            for (Line l : b.lines.values()) {
                if (!"stats".equals(l.type) && !"delivery".equals(l.virtualType)) {
                    o.lines.add(new int[]{l.article, l.count, l.price});
                }
            }
            int[] s = Baskets.sums(b);
            o.deliveryPrice = s[1];
            o.discount = s[2];
        }
        return o;
    }

    static JsonObject statusJson(Order o) {
        return Json.o("order_id", o.id, "status", o.paid() >= o.total() ? "Paid" : o.paid() > 0 ? "PartiallyPaid" : "NotPaid",
                "amount_paid", o.paid(), "remained_to_pay", o.total() - o.paid(), "distributions", Json.arr(o.transactions),
                "date_changed_iso8601", Shop.now("yyyy-MM-dd'T'HH:mm:ss"));
    }

    static JsonObject paymentStatus(Order o) {
        JsonObject s = statusJson(o);
        s.add("allowed_options", Json.arr(Arrays.asList(PAYMENT_TYPES)));
        return s;
    }

    private static JsonObject placeTransaction(Shop shop, Basket b, Req r) throws ApiError {
        if (b.lines.isEmpty() || b.finished) {
            throw new ApiError(412, "exception", "Корзина пуста или уже оформлена");
        }
        String option = r.need("payment_option_name", "exception");
        Order o = ensureOrder(shop, b);
        int amount = r.i("amount", 0);
        int remaining = o.total() - o.paid();
        if (amount <= 0 || amount > remaining || ("crm".equals(option) && amount > crmMax(shop, b))) {
            throw new ApiError(422, "exception", "Сумма " + amount + " недопустима, к оплате " + remaining);
        }
        o.transactions.removeIf(t -> "Created".equals(Json.str(t, "distribution_status")));
        String tx = shop.next("tx-");
        o.transactions.add(Json.o("distribution_id", "d-" + tx, "transaction_id", tx, "payment_option_name", option,
                "payment_option_name_ext", option, "provider_name", "crm".equals(option) ? "crm" : "card", "provider_id", option,
                "distribution_amount", amount, "distribution_status", "Created"));
        List<JsonObject> allowed = new ArrayList<>();
        for (String t : paymentTypes(shop, b)) {
            allowed.add(Json.o("payment_option_name", t, "payment_option_name_ext", t, "provider_name", "crm".equals(t) ? "crm" : "card",
                    "payment_type_kind", "cash".equals(t) ? "postpay" : "prepay", "could_mix_with_payment_options", Arrays.asList("crm")));
        }
        return Json.o("status", statusJson(o), "distribution_status", 0, "order_remaining_sum", remaining - amount,
                "transaction_id", tx, "allowed_options", Json.arr(allowed));
    }

    private static JsonObject pending(Order o) {
        for (JsonObject t : o.transactions) {
            if ("Created".equals(Json.str(t, "distribution_status"))) {
                return t;
            }
        }
        return null;
    }

    private static JsonObject pay(Shop shop, Basket b, String pin) throws ApiError {
        Order o = shop.orders.get(b.f.get("order_id"));
        JsonObject tx = o == null ? null : pending(o);
        if (tx == null) {
            throw new ApiError(412, payError("Нет транзакции для оплаты"));
        }
        if ("crm".equals(Json.str(tx, "provider_name"))) {
            Shop.User u = shop.users.get(b.owner);
            if (u != null && pin == null) {
                Accounts.sendCode(shop, Accounts.digits(u.phone));
                return Json.o("status", statusJson(o));
            }
            if (u == null || !pin.equals(shop.codes.get(Accounts.digits(u.phone)))) {
                throw new ApiError(422, payError("Неверный код подтверждения"));
            }
            shop.codes.remove(Accounts.digits(u.phone));
            u.balance -= Json.num(tx, "distribution_amount", 0);
            tx.addProperty("distribution_status", "Debited");
            return Json.o("result", "Success", "status", statusJson(o));
        }
        String txId = Json.str(tx, "transaction_id");
        String form = "<html><body><form method=\"post\" action=\"" + shop.host + "/pay/card\">"
                + "<input type=\"hidden\" name=\"transaction_id\" value=\"" + txId + "\"/>"
                + "<noscript><input type=\"submit\" value=\"Перейти к оплате\"/></noscript></form></body></html>";
        return Json.o("status", statusJson(o), "redirection_form", form, "redirection", Json.o("url", shop.host + "/pay/card",
                "method", "POST", "content_type", "application/x-www-form-urlencoded", "post_body", "transaction_id=" + txId,
                "success_return_url", shop.host + "/pay/success?order_id=" + o.id, "fail_return_url", shop.host + "/pay/fail?order_id=" + o.id));
    }

    private static JsonObject payError(String message) {
        return Json.o("errors", Json.arr(Arrays.asList(Json.o("provider", "shop", "public_message", message, "message", message, "code", "payment"))));
    }

    private static JsonObject finish(Shop shop, Basket b) throws ApiError {
        List<String> missing = new ArrayList<>();
        if (Baskets.sums(b)[0] == 0) {
            missing.add("товары");
        }
        String type = b.f.get("delivery_type");
        if (!"1click".equals(b.type) && (type == null || ("delivery".equals(type) && b.f.get("delivery_address") == null) || ("pickup".equals(type) && b.f.get("pickup_location_id") == null))) {
            missing.add("способ получения");
        }
        if (b.f.get("customer_email") == null && b.f.get("customer_phone") == null) {
            missing.add("контакты");
        }
        if (b.finished || !missing.isEmpty()) {
            throw new ApiError(422, "basket3.finish.unprocessable_entity", b.finished ? "Корзина уже оформлена" : "Не заполнено: " + String.join(", ", missing));
        }
        Order o = ensureOrder(shop, b);
        for (int[] l : o.lines) {
            shop.takeStock(shop.item(l[0]), b.sl(), l[1]);
        }
        o.customerStatus = "cash".equals(o.payment) || o.paid() >= o.total() ? "Принят" : "Ожидает оплаты";
        b.finished = true;
        b.blocked = false;
        Baskets.ok(b);
        return Json.o("status", "ok", "order_id", o.id);
    }
}
