/*
 * Answers the content base's form-POST endpoints and the site host's plain-text and HTML pages
 * from the in-memory Shop. register puts one handler lambda per endpoint name into the given map;
 * each lambda reads r.form and the shop's state only when called. catalog, item-list and
 * promo-info first check sale_location against shop.shops and throw a 404 ApiError for an unknown
 * one. site matches its path by exact name or by prefix and falls through to a 404 otherwise.
 */
package shopserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import shopserver.ShopServer.ApiError;
import shopserver.ShopServer.Handler;
import shopserver.ShopServer.Raw;
import shopserver.ShopServer.Req;

/** The "Motiv" content base (form POSTs: catalogue, item-list ZIP, main screen, versions, push devices) and the web-site host's plain-text pages. */
final class Motiv {

    private Motiv() {
    }

    static void register(Map<String, Handler> m, Shop shop) {
        m.put("catalog", r -> {
            String sl = saleLocation(shop, r);
            String ts = Json.str(shop.data, "catalog_timestamp");
            // A client whose timestamp equals the stored one gets status 1 with no categories,
            // signalling that its copy is current.
            if (ts.equals(r.form.get("timestamp"))) {
                return Json.o("status", 1, "timestamp", ts);
            }
            List<JsonObject> categories = new ArrayList<>();
            for (JsonObject c : shop.categories.values()) {
                String id = Json.str(c, "id");
                categories.add(Json.o("id", id, "title", Json.str(c, "title"), "order", Json.num(c, "order", 0), "parent_id", Json.str(c, "parent"),
                        "group_name", Json.str(c, "group"), "is_leaf", Content.isLeaf(shop, id), "nesting_level", shop.categoryPath(id).size(),
                        "icon", Json.o("icon", shop.host + "/img/icons/" + id + ".svg", "selected_icon", shop.host + "/img/icons/" + id + "-selected.svg")));
            }
            return Json.o("status", 0, "catalog", Json.o("sale_location", sl, "timestamp", ts, "categories", Json.arr(categories)));
        });
        m.put("item-list", r -> {
            String sl = saleLocation(shop, r);
            String category = String.valueOf(r.form.get("category"));
            String ts = Shop.now("yyyy-MM-dd'T'HH:mm:ss");
            List<JsonObject> cards = new ArrayList<>();
            List<Integer> order = new ArrayList<>();
            Map<String, String> brands = new TreeMap<>();
            int min = Integer.MAX_VALUE, max = 0;
            for (JsonObject it : shop.listed()) {
                boolean in = category.endsWith("@flyercat") ? Json.contains(Json.list(it, "campaigns"), category.substring(0, category.indexOf('@')))
                        : shop.inCategory(it, category);
                if (in) {
                    cards.add(shop.card(it, sl, ts, category));
                    order.add(Json.num(it, "article", 0));
                    brands.put(Json.str(it, "brand").toLowerCase(Locale.ROOT), Json.str(it, "brand"));
                    min = Math.min(min, Json.num(it, "price", 0));
                    max = Math.max(max, Json.num(it, "price", 0));
                }
            }
            // Flyer categories written as code@flyercat are never checked against shop.categories;
            // they select items whose campaigns list holds code. For any other category, an
            // unknown id is rejected only after the item loop has run.
            if (!category.endsWith("@flyercat") && !shop.categories.containsKey(category)) {
                throw new ApiError(404, "exception", "Категория " + category + " не найдена");
            }
            List<JsonObject> selectors = new ArrayList<>();
            for (Map.Entry<String, String> b : brands.entrySet()) {
                selectors.add(Json.o("title", b.getValue(), "value", b.getKey()));
            }
            JsonArray groups = new JsonArray();
            groups.add(Json.o("id", category + "-brand", "categoryId", category, "title", "Бренд", "type", "FEATURE", "filterSelectors", Json.arr(selectors)));
            if (!cards.isEmpty()) {
                groups.add(Json.o("id", category + "-price", "categoryId", category, "title", "Цена", "type", "RANGE", "valueType", "NUMBER",
                        "rangeMin", min, "rangeMax", max, "rangeStep", 100, "filterSelectors",
                        Json.arr(java.util.Arrays.asList(Json.o("title", "Цена", "value", "price", "minValue", String.valueOf(min), "maxValue", String.valueOf(max))))));
            }
            JsonObject body = Json.o("is_log", false, "timestamp", ts, "filter_groups", groups, "articles_order", order,
                    "result", Json.o("items", Json.arr(cards)));
            byte[] json = body.toString().getBytes(StandardCharsets.UTF_8);
            // Only the exact form value "true" wraps the same JSON bytes in a ZIP holding the
            // single entry items.json.
            if (!"true".equals(r.form.get("zip"))) {
                return new Raw("application/json; charset=utf-8", json);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry("items.json"));
                zip.write(json);
                zip.closeEntry();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return new Raw("application/zip", out.toByteArray());
        });
        m.put("promo-info", r -> promoInfo(shop, saleLocation(shop, r), r));
        m.put("register_device", r -> {
            String uid = r.form.get("uid");
            String token = r.form.get("token");
            if (uid == null || token == null || token.isEmpty()) {
                throw new ApiError(400, "exception", "uid and token are required");
            }
            shop.devices.removeIf(d -> uid.equals(Json.str(d, "uid")));
            shop.devices.add(Json.o("uid", uid, "token", token, "region", r.form.get("region"), "ostype", r.form.get("ostype"), "mode", r.form.get("mode")));
            return Json.o("status", "ok", "devices", shop.devices.size());
        });
        m.put("mediamarkt_version_android.json", r -> {
            JsonObject v = Json.obj(shop.data, "versions");
            return Json.o("actualVersion", Json.obj(v, "actual"), "minimalVersion", Json.obj(v, "minimal"));
        });
    }

    private static String saleLocation(Shop shop, Req r) throws ApiError {
        String sl = r.form.get("sale_location");
        if (!shop.shops.containsKey(sl)) {
            throw new ApiError(404, "exception", "Неизвестный магазин " + sl);
        }
        return sl;
    }

    private static JsonObject collection(Shop shop, String title, List<Integer> articles, String sl, String ts) {
        List<JsonObject> cards = new ArrayList<>();
        for (Integer a : articles) {
            if (shop.item(a) != null) {
                cards.add(shop.card(shop.item(a), sl, ts, null));
            }
        }
        return Json.o("collection_title", title, "is_log", false, "timestamp", ts, "items", Json.o("items", Json.arr(cards), "timestamp", ts));
    }

    private static List<Integer> ints(JsonArray a) {
        List<Integer> out = new ArrayList<>();
        for (JsonElement e : a) {
            out.add(e.getAsInt());
        }
        return out;
    }

    private static JsonObject promoInfo(Shop shop, String sl, Req r) {
        String ts = Shop.now("yyyy-MM-dd'T'HH:mm:ss");
        boolean tablet = "tablet".equals(r.form.get("app_mode"));
        List<JsonObject> banners = new ArrayList<>();
        List<Integer> flyer = new ArrayList<>();
        for (JsonObject c : shop.campaigns.values()) {
            if (Content.active(c) && Json.str(c, "banner") != null) {
                int w = tablet ? 1536 : 1080, h = tablet ? 512 : 540;
                banners.add(Json.o("id", Json.num(c, "id", 0), "sorting_value", banners.size() + 1, "destination", Json.str(c, "banner"),
                        "width", w, "height", h, "action_type", "rule", "action_url", shop.host + "/site/promo/" + Json.str(c, "code"),
                        "file", shop.host + "/img/banner/" + Json.str(c, "code") + "/" + w + "x" + h + ".png",
                        "campaign_title", Json.str(c, "name"), "campaign_code", Json.str(c, "code"), "short_description", Json.str(c, "short_description"),
                        "campaign_date_start", Json.str(c, "date_start"), "campaign_date_finish", Json.str(c, "date_finish"), "campaign_timer_disabled", false));
                if ("sale".equals(Json.str(c, "type"))) {
                    flyer.addAll(Content.campaignArticles(shop, Json.str(c, "code")));
                }
            }
        }
        List<JsonObject> heroes = new ArrayList<>();
        for (Integer a : ints(Json.list(shop.data, "heroes"))) {
            heroes.add(shop.card(shop.item(a), sl, ts, null));
        }
        List<JsonObject> popular = new ArrayList<>();
        for (JsonElement id : Json.list(shop.data, "popular_categories")) {
            JsonObject c = shop.categories.get(id.getAsString());
            popular.add(Json.o("id", id.getAsString(), "title", Json.str(c, "title")));
        }
        return Json.o("banners", Json.arr(banners), "flyers", collection(shop, "Листовка", flyer, sl, ts),
                "hits", collection(shop, "Хиты продаж", ints(Json.list(shop.data, "hits")), sl, ts),
                "itemHeroes", Json.arr(heroes), "popularCats", Json.arr(popular), "updated", true, "timestamp", ts);
    }

    /** The web-site host's pages: price-in-store articles, service mode flag, e-mail confirmation, item and blog pages. */
    static Object site(Shop shop, String path, Req r) throws ApiError {
        if (path.equals("adjusted-articles-price-at-store")) {
            List<String> articles = new ArrayList<>();
            for (JsonObject it : shop.items.values()) {
                if (Json.bool(it, "price_in_store")) {
                    articles.add(String.valueOf(Json.num(it, "article", 0)));
                }
            }
            return Raw.text("text/plain", "articles=[" + String.join(",", articles) + "]\n");
        } else if (path.equals("mvideo_on")) {
            return Raw.text("text/plain", "mvideo_on=" + (Json.bool(shop.data, "service_mode") ? 1 : 0) + "\n");
        } else if (path.equals("confirm")) {
            return Raw.text("text/plain", Accounts.confirm(shop, r.form.get("token")));
        } else if (path.startsWith("blog/") || path.startsWith("item/") || path.startsWith("promo/")) {
            String key = path.substring(path.indexOf('/') + 1);
            String title = null, text = null;
            for (JsonElement p : Json.list(shop.data, "posts")) {
                if (key.equals(Json.str(p.getAsJsonObject(), "id")) && path.startsWith("blog/")) {
                    title = Json.str(p.getAsJsonObject(), "title");
                    text = Json.str(p.getAsJsonObject(), "description");
                }
            }
            for (JsonObject it : shop.items.values()) {
                if (key.equals(Json.str(it, "slug")) && path.startsWith("item/")) {
                    title = Json.str(it, "title");
                    text = Json.str(it, "description") + " Цена " + Json.num(it, "price", 0) + " руб.";
                }
            }
            JsonObject c = shop.campaigns.get(key);
            if (c != null && path.startsWith("promo/")) {
                title = Json.str(c, "name");
                text = Json.str(c, "short_description");
            }
            // A later match overwrites an earlier one. When nothing matches the prefix, title
            // stays null and the request ends in the 404 below.
            if (title != null) {
                return Raw.text("text/html", "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>");
            }
        }
        throw new ApiError(404, "exception", "not found: /site/" + path);
    }
}
