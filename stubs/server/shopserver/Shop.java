/*
 * Holds all of the server's mutable state in maps and lists. The constructor reads the data file,
 * replaces {host}, and makes a random apiKey and clientSecret. It then indexes items by article
 * and the other collections by id or code, builds users with their favourites, and copies reviews
 * and questions with ids from one shared sequence counter. loadOrders comes last because it reads
 * users to fill order emails. Stock is counted per city: cityShops keeps the shops in the sale
 * location's group, or every shop when the group is unknown, while quantity and status sum over
 * them and takeStock drains them in map order. related, shortItem and card build nested JSON views
 * of an item, and card reuses shortItem's extras.
 */
package shopserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The shop server stand-in's state: the data file's catalogue, shops and content, plus users, tokens, baskets and orders. */
final class Shop {

    static final class User {
        String id, email, password, name, surname, phone, sex, birthday, card;
        String cardStatus = "active";
        int balance;
        boolean emailConfirmed, phoneConfirmed;
    }

    static final class Session {
        String userId;
        long expires;
    }

    final JsonObject data;
    final String host;
    final String apiKey;
    final String clientSecret;
    final Map<Integer, JsonObject> items = new LinkedHashMap<>();
    final Map<String, JsonObject> categories = new LinkedHashMap<>();
    final Map<String, JsonObject> shops = new LinkedHashMap<>();
    final Map<String, JsonObject> pickups = new LinkedHashMap<>();
    final Map<String, JsonObject> campaigns = new LinkedHashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, String> refreshTokens = new HashMap<>();
    final Map<String, String> codes = new HashMap<>();
    final Map<String, JsonObject> actions = new HashMap<>();
    final Map<String, Set<Integer>> favourites = new HashMap<>();
    final Map<String, String> ownerSaleLocation = new HashMap<>();
    final Map<String, Baskets.Basket> baskets = new LinkedHashMap<>();
    final Map<String, Baskets.Order> orders = new LinkedHashMap<>();
    final List<JsonObject> returns = new ArrayList<>();
    final List<JsonObject> reviews = new ArrayList<>();
    final List<JsonObject> questions = new ArrayList<>();
    final List<JsonObject> devices = new ArrayList<>();
    final List<JsonObject> lotteryGames = new ArrayList<>();
    final Map<String, String> subscriptions = new HashMap<>();
    private int seq = 1000;

    Shop(File file, String host) throws IOException {
        this.host = host;
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{host}", host);
        data = JsonParser.parseString(text).getAsJsonObject();
        SecureRandom random = new SecureRandom();
        apiKey = Long.toHexString(random.nextLong() | Long.MIN_VALUE);
        clientSecret = "shopapp:" + Long.toHexString(random.nextLong() | Long.MIN_VALUE);
        for (JsonElement e : Json.list(data, "items")) {
            items.put(Json.num(e.getAsJsonObject(), "article", 0), e.getAsJsonObject());
        }
        index("categories", "id", categories);
        index("shops", "id", shops);
        index("pickups", "id", pickups);
        index("campaigns", "code", campaigns);
        for (JsonElement e : Json.list(data, "users")) {
            JsonObject u = e.getAsJsonObject();
            User user = new User();
            user.id = Json.str(u, "id");
            user.email = Json.str(u, "email");
            user.password = Json.str(u, "password");
            user.name = Json.str(u, "name");
            user.surname = Json.str(u, "surname");
            user.phone = Json.str(u, "mobile_phone");
            user.sex = Json.str(u, "sex");
            user.birthday = Json.str(u, "birthday");
            user.card = Json.str(u, "card");
            user.balance = Json.num(u, "balance", 0);
            user.emailConfirmed = Json.bool(u, "email_confirmed");
            user.phoneConfirmed = Json.bool(u, "phone_confirmed");
            users.put(user.id, user);
            Set<Integer> fav = new LinkedHashSet<>();
            for (JsonElement a : Json.list(u, "favorites")) {
                fav.add(a.getAsInt());
            }
            favourites.put(user.id, fav);
        }
        for (JsonElement e : Json.list(data, "reviews")) {
            JsonObject r = e.getAsJsonObject().deepCopy();
            r.addProperty("review_id", next("r"));
            reviews.add(r);
        }
        for (JsonElement e : Json.list(data, "questions")) {
            JsonObject q = e.getAsJsonObject().deepCopy();
            q.addProperty("question_id", next("q"));
            for (JsonElement a : Json.list(q, "answers")) {
                a.getAsJsonObject().addProperty("answer_id", next("a"));
            }
            questions.add(q);
        }
        Orders.loadOrders(this);
    }

    private void index(String key, String idKey, Map<String, JsonObject> into) {
        for (JsonElement e : Json.list(data, key)) {
            into.put(Json.str(e.getAsJsonObject(), idKey), e.getAsJsonObject());
        }
    }

    String next(String prefix) {
        return prefix + (++seq);
    }

    static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    static String format(long millis, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }

    JsonObject item(int article) {
        return items.get(article);
    }

    List<JsonObject> listed() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject it : items.values()) {
            if (!it.has("listed") || Json.bool(it, "listed")) {
                out.add(it);
            }
        }
        return out;
    }

    String groupOf(String saleLocation) {
        JsonObject s = shops.get(saleLocation);
        return s == null ? null : Json.str(s, "group");
    }

    String groupName(String saleLocation) {
        for (JsonElement g : Json.list(data, "groups")) {
            if (Json.str(g.getAsJsonObject(), "id").equals(groupOf(saleLocation))) {
                return Json.str(g.getAsJsonObject(), "name");
            }
        }
        return null;
    }

    /** The shops of the sale location's city; every shop when the sale location is unknown. */
    List<JsonObject> cityShops(String saleLocation) {
        String group = groupOf(saleLocation);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject s : shops.values()) {
            if (group == null || group.equals(Json.str(s, "group"))) {
                out.add(s);
            }
        }
        return out;
    }

    int quantity(JsonObject it, String saleLocation) {
        int q = 0;
        for (JsonObject s : cityShops(saleLocation)) {
            q += Json.num(Json.obj(it, "stock"), Json.str(s, "id"), 0);
        }
        return q;
    }

    String status(JsonObject it, String saleLocation) {
        if (Json.str(it, "preorder") != null) {
            return "pre_order";
        }
        return quantity(it, saleLocation) > 0 ? "in_stock" : "not_in_stock";
    }

    void takeStock(JsonObject it, String saleLocation, int count) {
        JsonObject stock = Json.obj(it, "stock");
        for (JsonObject s : cityShops(saleLocation)) {
            String id = Json.str(s, "id");
            int take = Math.min(count, Json.num(stock, id, 0));
            stock.addProperty(id, Json.num(stock, id, 0) - take);
            count -= take;
        }
    }

    JsonObject rating(int article) {
        int votes = 0;
        double sum = 0;
        for (JsonObject r : reviews) {
            if (Json.num(r, "article", 0) == article) {
                votes++;
                sum += Json.num(r, "vote", 0);
            }
        }
        float stars = votes == 0 ? 0 : Math.round(sum / votes * 10) / 10f;
        return Json.o("stars", stars, "overall", stars, "votes", votes, "comments_count", votes);
    }

    /** The category and its parents, root first, as {id, title, full_path}. */
    JsonArray categoryPath(String id) {
        List<JsonObject> chain = new ArrayList<>();
        for (JsonObject c = categories.get(id); c != null; c = categories.get(Json.str(c, "parent"))) {
            chain.add(0, c);
        }
        JsonArray out = new JsonArray();
        String path = "";
        for (JsonObject c : chain) {
            path = path.isEmpty() ? Json.str(c, "id") : path + "/" + Json.str(c, "id");
            out.add(Json.o("id", Json.str(c, "id"), "title", Json.str(c, "title"), "full_path", path, "slug", Json.str(c, "id")));
        }
        return out;
    }

    boolean inCategory(JsonObject it, String categoryId) {
        for (JsonElement c : categoryPath(Json.str(it, "category"))) {
            if (Json.str(c.getAsJsonObject(), "id").equals(categoryId)) {
                return true;
            }
        }
        return false;
    }

    JsonArray cityStock(JsonObject it, String saleLocation) {
        JsonArray out = new JsonArray();
        for (JsonObject s : cityShops(saleLocation)) {
            int q = Json.num(Json.obj(it, "stock"), Json.str(s, "id"), 0);
            String st = q > 0 ? "in_stock" : Json.str(it, "preorder") != null ? "pre_order" : "not_in_stock";
            out.add(Json.o("sale_location", Json.str(s, "id"), "price", Json.num(it, "price", 0), "quantity", q,
                    "stock_status", st, "user_can_order", q > 0, "sale_location_title", Json.str(s, "title"),
                    "sale_location_phone", Json.str(s, "phone")));
        }
        return out;
    }

    private JsonObject prices(JsonObject it) {
        int price = Json.num(it, "price", 0);
        int old = Json.num(it, "old_price", 0);
        if (old <= price) {
            return new JsonObject();
        }
        return Json.o("old_price", old, "old_price_difference", old - price, "old_price_percent_difference", (old - price) * 100 / old);
    }

    /** A related item in the short form of accessories and similar items. */
    JsonObject related(JsonObject it, String saleLocation) {
        JsonObject o = Json.o("article", Json.num(it, "article", 0), "slug", Json.str(it, "slug"), "title", Json.str(it, "title"),
                "model", Json.str(it, "model"), "model_type", Json.str(it, "model_type"), "brand_title", Json.str(it, "brand"),
                "brand_slug", Json.str(it, "brand").toLowerCase(), "price", Json.num(it, "price", 0),
                "stock_status", status(it, saleLocation), "quantity", quantity(it, saleLocation),
                "user_can_order", !"not_in_stock".equals(status(it, saleLocation)), "buy_button_type", buyButton(it, saleLocation),
                "product_type", productType(it), "product_subtype", Json.str(it, "product_subtype"),
                "main_category", Json.str(it, "category"), "rating", rating(Json.num(it, "article", 0)),
                "categories", it.has("category") && !it.get("category").isJsonNull() ? Json.arr(java.util.Collections.singletonList(Json.str(it, "category"))) : new JsonArray());
        for (Map.Entry<String, JsonElement> e : prices(it).entrySet()) {
            o.add(e.getKey(), e.getValue());
        }
        return o;
    }

    String productType(JsonObject it) {
        return it.has("product_type") ? Json.str(it, "product_type") : "PRODUCT";
    }

    private String buyButton(JsonObject it, String saleLocation) {
        String st = status(it, saleLocation);
        return "pre_order".equals(st) ? "preorder" : "in_stock".equals(st) ? "buy" : "none";
    }

    private JsonArray relatedList(JsonObject it, String key, String saleLocation) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement a : Json.list(it, key)) {
            JsonObject other = item(a.getAsInt());
            if (other != null) {
                out.add(related(other, saleLocation));
            }
        }
        return Json.arr(out);
    }

    /** An item as the Bunny "find_short"/search/favourites answers carry it, with every extra. */
    JsonObject shortItem(JsonObject it, String saleLocation) {
        int article = Json.num(it, "article", 0);
        JsonObject o = related(it, saleLocation);
        o.addProperty("stock_location_id", saleLocation);
        o.addProperty("other_city_shops_in_stock", quantity(it, null) - quantity(it, saleLocation));
        o.add("extended_data", Json.o("benefits", Json.list(it, "benefits")));
        JsonObject x = o.deepCopy();
        for (String k : new String[]{"article", "slug", "title", "price", "quantity", "stock_location_id", "extended_data", "brand_title"}) {
            x.remove(k);
        }
        x.addProperty("description", Json.str(it, "description"));
        x.add("benefits", Json.list(it, "benefits"));
        x.add("labels", Json.o("is_new", Json.bool(it, "is_new")));
        JsonArray campaignsOf = new JsonArray();
        for (JsonElement c : Json.list(it, "campaigns")) {
            if (campaigns.containsKey(c.getAsString())) {
                campaignsOf.add(c);
            }
        }
        x.add("active_campaigns", campaignsOf);
        List<JsonObject> subs = new ArrayList<>();
        for (JsonElement a : Json.list(it, "subscriptions")) {
            subs.add(Json.o("article", a.getAsInt(), "sort", subs.size() + 1));
        }
        x.add("subscriptions", Json.arr(subs));
        JsonArray accessories = relatedList(it, "accessories", saleLocation);
        x.add("saleable_accessories", accessories);
        x.add("saleable_accessories_top5", accessories);
        x.add("saleable_neural_accessories", accessories);
        x.add("saleable_neural_accessories_top5", accessories);
        List<JsonObject> similar = new ArrayList<>();
        for (JsonObject other : listed()) {
            if (other != it && Json.str(other, "category") != null && Json.str(other, "category").equals(Json.str(it, "category"))) {
                similar.add(related(other, saleLocation));
            }
        }
        x.add("saleable_similar_items", Json.arr(similar));
        List<JsonObject> colors = new ArrayList<>();
        for (JsonElement c : Json.list(it, "colors")) {
            colors.add(Json.o("color_name", c.getAsJsonArray().get(0).getAsString(), "rgb", c.getAsJsonArray().get(1).getAsString()));
        }
        x.add("colors", Json.arr(colors));
        List<JsonObject> variants = new ArrayList<>();
        List<JsonObject> modifications = new ArrayList<>();
        for (JsonElement a : Json.list(it, "variants")) {
            JsonObject v = item(a.getAsInt());
            if (v != null) {
                JsonArray vc = Json.list(v, "colors");
                variants.add(Json.o("article", a.getAsInt(), "title", Json.str(v, "title"),
                        "color_name", vc.size() > 0 ? vc.get(0).getAsJsonArray().get(0).getAsString() : null,
                        "rgb", vc.size() > 0 ? vc.get(0).getAsJsonArray().get(1).getAsString() : null));
                modifications.add(Json.o("article", a.getAsInt()));
            }
        }
        x.add("color_variants", Json.arr(variants));
        x.add("modifications", Json.arr(modifications));
        List<JsonObject> groups = new ArrayList<>();
        for (Map.Entry<String, JsonElement> g : Json.obj(it, "features").entrySet()) {
            List<JsonObject> rows = new ArrayList<>();
            for (Map.Entry<String, JsonElement> f : g.getValue().getAsJsonObject().entrySet()) {
                rows.add(Json.o("title", f.getKey(), "value", f.getValue().getAsString(), "type", "string",
                        "show_in_main_list", true, "main_list_sort", rows.size() + 1,
                        "show_in_additional_list", true, "additional_list_sort", rows.size() + 1));
            }
            groups.add(Json.o("group_name", g.getKey(), "group", Json.arr(rows)));
        }
        x.add("features", Json.arr(groups));
        JsonArray path = categoryPath(Json.str(it, "category"));
        x.add("categories", path.size() > 0 ? Json.arr(java.util.Collections.singletonList(path.get(path.size() - 1))) : new JsonArray());
        JsonArray parents = path.deepCopy();
        if (parents.size() > 0) {
            parents.remove(parents.size() - 1);
        }
        x.add("parent_categories", parents);
        x.add("item_categories", path);
        x.addProperty("main_category_title", path.size() > 0 ? Json.str(path.get(path.size() - 1).getAsJsonObject(), "title") : null);
        x.add("promo_rules_all", new JsonArray());
        x.add("city_stock", cityStock(it, saleLocation));
        x.add("video_urls", Json.list(it, "video_urls"));
        x.addProperty("preorder_release_date", Json.str(it, "preorder"));
        o.add("extras", x);
        o.addProperty("article", article);
        return o;
    }

    /** An item card as the Motiv item list and promo screens carry it (ItemCard with price/rating/info/promo; filter values for a listed category). */
    JsonObject card(JsonObject it, String saleLocation, String timestamp, String category) {
        int article = Json.num(it, "article", 0);
        JsonObject price = Json.o("sale_location", saleLocation, "price", Json.num(it, "price", 0),
                "quantity", quantity(it, saleLocation), "stock_status", status(it, saleLocation),
                "user_can_order", !"not_in_stock".equals(status(it, saleLocation)),
                "other_city_shops_in_stock", quantity(it, null) - quantity(it, saleLocation), "timestamp", timestamp);
        for (Map.Entry<String, JsonElement> e : prices(it).entrySet()) {
            price.add(e.getKey(), e.getValue());
        }
        JsonObject rating = rating(article);
        rating.addProperty("timestamp", timestamp);
        JsonObject extras = Json.obj(shortItem(it, saleLocation), "extras");
        JsonArray categoryIds = new JsonArray();
        for (JsonElement c : Json.list(extras, "categories")) {
            categoryIds.add(Json.str(c.getAsJsonObject(), "id"));
        }
        JsonArray modifications = new JsonArray();
        for (JsonElement m : Json.list(extras, "modifications")) {
            modifications.add(Json.num(m.getAsJsonObject(), "article", 0));
        }
        List<JsonObject> colors = new ArrayList<>();
        for (JsonElement c : Json.list(extras, "colors")) {
            colors.add(c.getAsJsonObject());
        }
        JsonObject info = Json.o("title", Json.str(it, "title"), "share_url", host + "/site/item/" + Json.str(it, "slug"),
                "model", Json.str(it, "model"), "model_type", Json.str(it, "model_type"), "brand_title", Json.str(it, "brand"),
                "brand_slug", Json.str(it, "brand").toLowerCase(), "colors", Json.arr(colors), "benefits", Json.list(it, "benefits"),
                "categories", categoryIds, "parent_categories", Json.list(extras, "parent_categories"), "timestamp", timestamp);
        JsonObject promo = Json.o("active_campaigns", Json.list(extras, "active_campaigns"), "promo_rules_all", new JsonArray());
        JsonObject filter = category == null ? null : Json.o("id", article + "-" + saleLocation + "-" + category, "timestamp", timestamp,
                "filterValues", Json.arr(java.util.Arrays.asList(Json.o("groupId", category + "-brand", "value", Json.str(it, "brand").toLowerCase()),
                        Json.o("groupId", category + "-price", "value", "price#" + Json.num(it, "price", 0)))));
        return Json.o("article", article, "price", price, "rating", rating, "info", info, "promo", promo, "filter", filter,
                "product_type", productType(it), "product_subtype", Json.str(it, "product_subtype"), "timestamp", timestamp,
                "is_new", Json.bool(it, "is_new"), "preorder_release_date", Json.str(it, "preorder"),
                "modifications", modifications.toString());
    }
}
