/*
 * A map of handlers keyed by API method name, each reading and changing the shared Shop state,
 * serves order list, details and status, attaching an order to a user, and creating and listing
 * returns. order() looks an order up by id and then by number, and otherwise throws a 404 ApiError
 * carrying the caller's error key. loadOrders runs from the Shop constructor and gives every
 * closed order a debited cash transaction for its total. details and createReturn both count what
 * is returnable as the line quantity minus o.returned, and createReturn gathers every validation
 * problem into one 422 before it changes anything. payPage finds a transaction by transaction_id,
 * and a card submit marks it Debited or Rejected by a Luhn check on 12 to 19 digits, then
 * redirects to /pay/success or /pay/fail.
 */
package shopserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import shopserver.Baskets.Order;
import shopserver.ShopServer.ApiError;
import shopserver.ShopServer.Handler;
import shopserver.ShopServer.Raw;
import shopserver.ShopServer.Req;

/** Orders (list, details, status, attaching), returns and the card payment page of the shop server stand-in. */
final class Orders {

    private Orders() {
    }

    static void register(Map<String, Handler> m, Shop shop) {
        m.put("payment.status", r -> Checkout.paymentStatus(order(shop, r.s("order_id"), "exception")));
        m.put("mobile.crm.user.order_by_id", r -> {
            Order o = order(shop, r.s("order_id"), "exception");
            if (o.userId != null && !o.userId.equals(r.user().id)) {
                throw new ApiError(404, "exception", "Заказ не найден");
            }
            return details(shop, o);
        });
        m.put("mobile.user.attach_order_to_user", r -> {
            Shop.User u = r.user();
            Order o = order(shop, r.s("order_id"), "user.attach_order_to_user.not_found");
            if (!String.valueOf(r.s("order_date_iso8601")).startsWith(o.created.substring(0, 10))) {
                throw new ApiError(400, "user.attach_order_to_user.invalid_date", "Дата заказа не совпадает");
            }
            if (o.userId != null) {
                throw new ApiError(409, "user.attach_order_to_user.order_already_attached", "Заказ уже привязан");
            }
            o.userId = u.id;
            return Json.o("status", "ok");
        });
        m.put("order.status.validated", r -> {
            Order o = order(shop, r.s("order_id"), "exception");
            if (Json.bool(r.body, "validate_date") && !String.valueOf(r.s("order_date_iso8601")).startsWith(o.created.substring(0, 10))) {
                throw new ApiError(400, "order.status.invalid_date", "Дата заказа не совпадает");
            }
            return Json.o("order_id", o.id, "status", o.status, "customer_order_status", status(o));
        });
        m.put("mobile.user_channel.returns", r -> {
            Shop.User u = r.user();
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject ret : shop.returns) {
                if (u.id.equals(Json.str(ret, "user"))) {
                    out.add(ret);
                }
            }
            return Json.o("returns", Json.arr(out));
        });
        m.put("mobile.user.return.create", r -> createReturn(shop, r.user(), r));
    }

    static Order order(Shop shop, String id, String errorKey) throws ApiError {
        Order o = id == null ? null : shop.orders.get(id);
        for (Order byNumber : shop.orders.values()) {
            if (o == null && byNumber.number != null && byNumber.number.equals(id)) {
                o = byNumber;
            }
        }
        if (o == null) {
            throw new ApiError(404, errorKey, "Заказ " + id + " не найден");
        }
        return o;
    }

    static void loadOrders(Shop shop) {
        for (JsonElement e : Json.list(shop.data, "orders")) {
            JsonObject d = e.getAsJsonObject();
            Order o = new Order();
            o.id = Json.str(d, "id");
            o.number = Json.str(d, "number");
            o.userId = Json.str(d, "user");
            o.email = shop.users.containsKey(o.userId) ? shop.users.get(o.userId).email : null;
            o.created = Json.str(d, "created");
            o.status = Json.str(d, "status");
            o.customerStatus = Json.str(d, "customer_order_status");
            o.saleLocation = Json.str(d, "shop");
            o.deliveryType = Json.str(d, "delivery_type");
            o.payment = Json.str(d, "payment");
            for (JsonElement l : Json.list(d, "lines")) {
                JsonArray a = l.getAsJsonArray();
                o.lines.add(new int[]{a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt()});
            }
            if ("closed".equals(o.status)) {
                o.transactions.add(Json.o("distribution_id", "d-" + o.id, "provider_name", "cash", "payment_option_name", o.payment,
                        "distribution_amount", o.total(), "distribution_status", "Debited"));
            }
            shop.orders.put(o.id, o);
        }
    }

    static String status(Order o) {
        return o.paid() >= o.total() && !"closed".equals(o.status) ? "Оплачен" : o.customerStatus;
    }

    static JsonArray orderList(Shop shop, String userId) {
        List<JsonObject> out = new ArrayList<>();
        for (Order o : shop.orders.values()) {
            if (userId.equals(o.userId)) {
                out.add(Json.o("order_id", o.id, "order_number", o.number, "created_iso8601", o.created, "is_online", !"cash".equals(o.payment),
                        "total_price", o.total(), "status", o.status, "customer_order_status", status(o)));
            }
        }
        return Json.arr(out);
    }

    static JsonObject details(Shop shop, Order o) {
        List<JsonObject> items = new ArrayList<>();
        int available = 0;
        for (int[] l : o.lines) {
            int left = l[1] - o.returned.getOrDefault(l[0], 0);
            boolean returnable = "closed".equals(o.status) && left > 0;
            available += returnable ? left : 0;
            String type = shop.productType(shop.item(l[0]));
            items.add(Json.o("serial_number", items.size() + 1, "article", String.valueOf(l[0]), "title", Json.str(shop.item(l[0]), "title"),
                    "qty", l[1], "price", l[2], "type", "SUBSCRIPTION".equals(type) ? "digital_product" : "SERVICE".equals(type) ? "service" : "product", "can_be_returned", returnable, "number_available_for_return", returnable ? left : 0,
                    "customer_order_status", status(o), "online_order_id", o.id, "wws_number", o.number));
        }
        JsonObject shopJson = shop.shops.get(o.saleLocation);
        List<JsonObject> payments = new ArrayList<>();
        for (JsonObject t : o.transactions) {
            payments.add(Json.o("amount", Json.num(t, "distribution_amount", 0), "name", Json.str(t, "payment_option_name"), "type", Json.str(t, "provider_name")));
        }
        return Json.o("order_id", o.id, "order_number", o.number, "status", o.status, "customer_order_status", status(o),
                "is_online", !"cash".equals(o.payment), "created_iso8601", o.created, "items", Json.arr(items), "payments", Json.arr(payments),
                "total_price", o.total(), "delivery_price", String.valueOf(o.deliveryPrice), "can_be_returned", available > 0,
                "number_available_for_return", available, "sale_location_name", Json.str(shopJson, "title"),
                "bonus", String.valueOf((int) (o.total() * shop.data.get("bonus_rate").getAsDouble())),
                "delivery", Json.o("type", o.deliveryType, "name", "pickup".equals(o.deliveryType) ? "Самовывоз" : "Доставка",
                        "address", o.address, "city", shop.groupName(o.saleLocation), "datetime_iso8601", o.created));
    }

    private static JsonObject createReturn(Shop shop, Shop.User u, Req r) throws ApiError {
        JsonObject errors = new JsonObject();
        Order o = shop.orders.get(r.s("order_id"));
        if (o == null || !u.id.equals(o.userId) || !"closed".equals(o.status)) {
            errors.addProperty("order_id", "Заказ не найден или еще не получен");
        }
        if (r.s("return_reason") == null || r.s("return_reason").trim().isEmpty()) {
            errors.addProperty("return_reason", "Укажите причину возврата");
        }
        JsonObject client = r.obj("client_info");
        if (Json.str(client, "name") == null || Json.str(client, "phone") == null) {
            errors.addProperty("client_info", "Укажите имя и телефон");
        }
        JsonObject account = r.obj("account");
        if (Json.str(account, "bank_account") == null && Json.str(account, "card_no") == null) {
            errors.addProperty("bank_account", "Укажите счет или карту");
        }
        List<JsonObject> items = new ArrayList<>();
        int total = 0;
        for (JsonElement e : r.a("items")) {
            int article = Json.num(e.getAsJsonObject(), "article", 0);
            int qty = Json.num(e.getAsJsonObject(), "qty", 0);
            int[] line = null;
            for (int[] l : o == null ? new ArrayList<int[]>() : o.lines) {
                line = l[0] == article ? l : line;
            }
            if (line == null || qty <= 0 || qty > line[1] - o.returned.getOrDefault(article, 0)) {
                errors.addProperty("order_id", "Товар " + article + " нельзя вернуть в таком количестве");
            } else {
                items.add(Json.o("article", String.valueOf(article), "qty", qty, "price", line[2], "title", Json.str(shop.item(article), "title")));
                total += qty * line[2];
            }
        }
        if (items.isEmpty() && errors.size() == 0) {
            errors.addProperty("order_id", "Не выбраны товары для возврата");
        }
        if (errors.size() > 0) {
            throw new ApiError(422, Json.o("validation_errors", errors));
        }
        for (JsonObject i : items) {
            int a = Integer.parseInt(Json.str(i, "article"));
            o.returned.put(a, o.returned.getOrDefault(a, 0) + Json.num(i, "qty", 0));
        }
        String id = shop.next("RCO-");
        shop.returns.add(Json.o("rco_id", id, "user", u.id, "order_id", o.id, "created_iso8601", Shop.now("yyyy-MM-dd'T'HH:mm:ss"),
                "status", "new", "total_price", total, "items", Json.arr(items), "account", account, "client_info", client,
                "return_reason", r.s("return_reason"), "receiving_method", r.s("receiving_method"), "payment_type", o.payment,
                "sale_location_name", Json.str(shop.shops.get(o.saleLocation), "title"), "wws_number", o.number,
                "delivery", Json.o("type", o.deliveryType, "address", o.address)));
        return Json.o("rco_id", id);
    }

    /** The card payment page: GET/POST /pay/card shows the form, /pay/card/submit pays, /pay/success and /pay/fail report the status given. */
    static Object payPage(Shop shop, String path, Req r) throws ApiError {
        String txId = r.form.get("transaction_id");
        Order order = null;
        JsonObject tx = null;
        for (Order o : shop.orders.values()) {
            for (JsonObject t : o.transactions) {
                if (txId != null && txId.equals(Json.str(t, "transaction_id"))) {
                    order = o;
                    tx = t;
                }
            }
        }
        if (path.equals("card") || path.equals("card/submit")) {
            if (tx == null || !"Created".equals(Json.str(tx, "distribution_status"))) {
                return page("Оплата недоступна", "Транзакция не найдена или уже обработана.");
            }
            if (path.equals("card")) {
                return page("Оплата заказа " + order.number, "К оплате: " + Json.num(tx, "distribution_amount", 0) + " руб."
                        + "<form method=\"post\" action=\"" + shop.host + "/pay/card/submit\"><input type=\"hidden\" name=\"transaction_id\" value=\"" + txId + "\"/>"
                        + "<p>Номер карты <input name=\"card_number\" inputmode=\"numeric\"/></p><input type=\"submit\" value=\"Оплатить\"/></form>");
            }
            boolean ok = luhn(r.form.get("card_number"));
            tx.addProperty("distribution_status", ok ? "Debited" : "Rejected");
            if (ok && order.paid() >= order.total()) {
                order.customerStatus = "Принят";
            }
            String to = shop.host + "/pay/" + (ok ? "success" : "fail") + "?order_id=" + order.id + "&status=" + (ok ? "paid" : "rejected");
            return new Raw(302, "text/html; charset=utf-8", new byte[0], to);
        }
        if (path.equals("success") || path.equals("fail")) {
            Order o = shop.orders.get(r.form.get("order_id"));
            String status = Accounts.or(r.form.get("status"), path);
            return page(path.equals("success") ? "Оплата прошла" : "Оплата не прошла",
                    "Заказ " + (o == null ? r.form.get("order_id") : o.number) + ": статус оплаты «" + status + "»"
                            + (o == null ? "" : ", оплачено " + o.paid() + " из " + o.total() + " руб."));
        }
        throw new ApiError(404, "exception", "not found: /pay/" + path);
    }

    private static Raw page(String title, String body) {
        return new Raw("text/html; charset=utf-8", ("<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + body + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    static boolean luhn(String number) {
        String n = number == null ? "" : number.replaceAll("\\s", "");
        if (!n.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < n.length(); i++) {
            int d = n.charAt(n.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        return sum % 10 == 0;
    }
}
