package shopserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import shopserver.ShopServer.ApiError;
import shopserver.ShopServer.Handler;
import shopserver.ShopServer.Req;

/** Catalogue, item, search and promo methods of the Bunny base. */
final class Content {

    private Content() {
    }

    static void register(Map<String, Handler> m, Shop shop) {
        m.put("item.find_short", r -> {
            String sl = Accounts.or(r.s("sale_location"), Accounts.saleLocation(shop, r));
            List<JsonObject> out = new ArrayList<>();
            for (JsonElement a : r.a("articles")) {
                add(shop, out, shop.item(a.getAsInt()), sl);
            }
            for (JsonObject it : shop.items.values()) {
                if (Json.contains(r.a("eans"), String.valueOf(Json.str(it, "ean"))) || Json.contains(r.a("slugs"), Json.str(it, "slug"))) {
                    add(shop, out, it, sl);
                }
            }
            return Json.o("items", Json.arr(out), "elapsed", "0.001", "server_time", Shop.now("yyyy-MM-dd'T'HH:mm:ss"), "processed_by", "shopserver");
        });
        m.put("resizer.images", r -> {
            JsonObject it = shop.item(r.i("article", -1));
            List<String> urls = new ArrayList<>();
            for (int i = 1; it != null && i <= Json.num(it, "photos", 0); i++) {
                urls.add(shop.host + "/img/" + Json.num(it, "article", 0) + "/" + i + "/" + Accounts.or(r.s("size"), "500x500") + "." + Accounts.or(r.s("format"), "jpg"));
            }
            return Json.arr(urls);
        });
        m.put("item.compare", r -> compare(shop, r.a("articles")));
        m.put("item.subscription_subtypes", r -> Json.list(shop.data, "subscription_subtypes"));
        m.put("crm.article.bonus", r -> {
            if (shop.item(r.i("article", -1)) == null) {
                throw new ApiError(404, "exception", "Товар не найден");
            }
            return Json.o("bonus", (int) (Double.parseDouble(Accounts.or(r.s("price"), "0")) * shop.data.get("bonus_rate").getAsDouble()));
        });
        m.put("brand.find_by_slug", r -> {
            String slug = String.valueOf(r.s("slug")).toLowerCase(Locale.ROOT);
            for (JsonObject it : shop.listed()) {
                if (Json.str(it, "brand").toLowerCase(Locale.ROOT).equals(slug)) {
                    return Json.o("image", Json.o("url", shop.host + "/img/brand/" + slug + "/200x80.png"), "title", Json.str(it, "brand"));
                }
            }
            throw new ApiError(404, "exception", "Бренд " + slug + " не найден");
        });
        m.put("category.find_by_path", r -> {
            String[] parts = String.valueOf(r.s("path")).split("/");
            JsonObject c = shop.categories.get(parts.length == 0 ? "" : parts[parts.length - 1]);
            if (c == null) {
                throw new ApiError(404, "exception", "Категория " + r.s("path") + " не найдена");
            }
            JsonArray path = shop.categoryPath(Json.str(c, "id"));
            return Json.o("id", Json.str(c, "id"), "title", Json.str(c, "title"), "slug", Json.str(c, "id"), "nesting_level", path.size() - 1,
                    "path", Json.str(path.get(path.size() - 1).getAsJsonObject(), "full_path"), "parent_id", Json.str(c, "parent"),
                    "is_leaf", isLeaf(shop, Json.str(c, "id")));
        });
        m.put("fast_filters.find_by_url", r -> {
            for (String part : String.valueOf(r.s("url")).replaceAll("[?#].*", "").split("/")) {
                if (shop.categories.containsKey(part)) {
                    return Json.o("title", Json.str(shop.categories.get(part), "title"), "find_items_params", Json.o("categories", Arrays.asList(part)));
                } else if (shop.campaigns.containsKey(part)) {
                    return Json.o("title", Json.str(shop.campaigns.get(part), "name"), "find_items_params", Json.o("campaigns", Arrays.asList(part)));
                }
                for (JsonObject it : shop.listed()) {
                    if (Json.str(it, "brand").equalsIgnoreCase(part)) {
                        return Json.o("title", Json.str(it, "brand"), "find_items_params", Json.o("filters", Arrays.asList("brand:" + part.toLowerCase(Locale.ROOT))));
                    }
                }
            }
            throw new ApiError(404, "exception", "Адрес не распознан: " + r.s("url"));
        });
        m.put("search.find_items_short", r -> search(shop, r));
        m.put("search.get_sorting", r -> Json.list(shop.data, "sortings"));
        m.put("user_tracking.search_suggestions", r -> suggestions(shop, String.valueOf(r.s("first_letters")).trim().toLowerCase(Locale.ROOT)));
        m.put("promo.campaigns.find_by_types", r -> {
            JsonArray out = new JsonArray();
            for (JsonElement t : r.a("campaign_type_codes")) {
                List<String> codes = new ArrayList<>();
                for (JsonObject c : shop.campaigns.values()) {
                    if (t.getAsString().equals(Json.str(c, "type")) && active(c)) {
                        codes.add(Json.str(c, "code"));
                    }
                }
                out.add(Json.o("campaign_type_code", t.getAsString(), "campaign_codes", codes));
            }
            return out;
        });
        m.put("promo.campaign", r -> {
            JsonObject c = shop.campaigns.get(r.s("campaign_code"));
            if (c == null || !active(c)) {
                throw new ApiError(404, "exception", "Акция " + r.s("campaign_code") + " не найдена");
            }
            JsonObject out = Json.o("id", Json.num(c, "id", 0), "code", Json.str(c, "code"), "name", Json.str(c, "name"), "type", Json.str(c, "type"),
                    "campaign_type", Json.o("code", Json.str(c, "type"), "name", Json.str(c, "type_name")), "date_start", Json.str(c, "date_start"),
                    "date_finish", Json.str(c, "date_finish"), "short_description", Json.str(c, "short_description"),
                    "sale_location_ids", new ArrayList<>(shop.shops.keySet()), "timer_disabled", false, "consumer_list", new JsonArray(),
                    "rule_sets", new JsonArray());
            if (!"false".equals(r.s("include_items"))) {
                out.add("items", Json.arr(campaignArticles(shop, Json.str(c, "code"))));
            }
            return out;
        });
        m.put("promo.service.find_by_article", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonElement a : r.a("articles")) {
                for (JsonElement s : Json.list(shop.item(a.getAsInt()), "services")) {
                    JsonObject svc = shop.item(s.getAsInt());
                    out.add(Json.o("article", s.getAsInt(), "item", a.getAsInt(), "title", Json.str(svc, "title"), "description", Json.str(svc, "description"),
                            "price", Json.num(svc, "price", 0), "is_enabled", true, "sale_location_id", r.s("sale_location_id"),
                            "features", "", "price_comment", "", "goods", new JsonArray(), "works", new JsonArray()));
                }
            }
            return Json.o("service_items", Json.arr(out));
        });
        m.put("promo.injections", r -> injections(shop, r));
        m.put("promo.injections.find_by_article", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonElement code : Json.list(shop.item(r.i("article", -1)), "campaigns")) {
                JsonObject c = shop.campaigns.get(code.getAsString());
                if (c != null && active(c)) {
                    out.add(Json.o("campaign_id", Json.str(c, "code"), "title", Json.str(c, "name"), "text", Json.str(c, "short_description"),
                            "campaign_start", Json.str(c, "date_start"), "campaign_finish", Json.str(c, "date_finish"),
                            "campaign_timer_disabled", false, "rules", new JsonArray(), "badges", new JsonArray()));
                }
            }
            return Json.o("injections", Json.arr(out), "processed_by", "shopserver", "elapsed", "0.001", "server_time", Shop.now("yyyy-MM-dd'T'HH:mm:ss"));
        });
    }

    private static void add(Shop shop, List<JsonObject> out, JsonObject it, String sl) {
        if (it != null) {
            out.add(shop.shortItem(it, sl));
        }
    }

    static boolean active(JsonObject campaign) {
        String now = Shop.now("yyyy-MM-dd'T'HH:mm:ss");
        return Json.str(campaign, "date_start").compareTo(now) <= 0 && Json.str(campaign, "date_finish").compareTo(now) >= 0;
    }

    static boolean isLeaf(Shop shop, String id) {
        for (JsonObject c : shop.categories.values()) {
            if (id.equals(Json.str(c, "parent"))) {
                return false;
            }
        }
        return true;
    }

    static List<Integer> campaignArticles(Shop shop, String code) {
        List<Integer> out = new ArrayList<>();
        for (JsonObject it : shop.listed()) {
            if (Json.contains(Json.list(it, "campaigns"), code)) {
                out.add(Json.num(it, "article", 0));
            }
        }
        return out;
    }

    private static JsonArray compare(Shop shop, JsonArray articles) {
        Map<String, Map<String, List<String>>> groups = new LinkedHashMap<>();
        for (int i = 0; i < articles.size(); i++) {
            JsonObject it = shop.item(articles.get(i).getAsInt());
            for (Map.Entry<String, JsonElement> g : Json.obj(it, "features").entrySet()) {
                for (Map.Entry<String, JsonElement> f : g.getValue().getAsJsonObject().entrySet()) {
                    List<String> values = groups.computeIfAbsent(g.getKey(), k -> new LinkedHashMap<>()).computeIfAbsent(f.getKey(), k -> new ArrayList<>());
                    while (values.size() < i) {
                        values.add("—");
                    }
                    values.add(f.getValue().getAsString());
                }
            }
        }
        JsonArray out = new JsonArray();
        for (Map.Entry<String, Map<String, List<String>>> g : groups.entrySet()) {
            List<JsonObject> features = new ArrayList<>();
            for (Map.Entry<String, List<String>> f : g.getValue().entrySet()) {
                while (f.getValue().size() < articles.size()) {
                    f.getValue().add("—");
                }
                boolean same = new LinkedHashSet<>(f.getValue()).size() == 1;
                features.add(Json.o("name", f.getKey(), "values", f.getValue(), "mark", same ? "same" : "different"));
            }
            out.add(Json.o("group", g.getKey(), "features", Json.arr(features)));
        }
        return out;
    }

    private static boolean matchesText(JsonObject it, String text, boolean any) {
        String title = Json.str(it, "title").toLowerCase(Locale.ROOT);
        String[] words = text.toLowerCase(Locale.ROOT).trim().split("\\s+");
        boolean all = true, one = false;
        for (String w : words) {
            boolean hit = title.contains(w) || String.valueOf(Json.num(it, "article", 0)).equals(w);
            all &= hit;
            one |= hit;
        }
        return text.trim().isEmpty() || (any ? one : all);
    }

    private static JsonObject search(Shop shop, Req r) {
        String sl = Accounts.or(r.s("sale_location"), Accounts.saleLocation(shop, r));
        List<JsonObject> base = new ArrayList<>();
        for (JsonObject it : shop.listed()) {
            int article = Json.num(it, "article", 0);
            boolean ok = matchesText(it, Accounts.or(r.s("search_text"), ""), "or".equals(r.s("query_type")));
            for (JsonElement c : r.a("categories")) {
                ok &= shop.inCategory(it, c.getAsString());
            }
            for (JsonElement c : r.a("campaigns")) {
                ok &= Json.contains(Json.list(it, "campaigns"), c.getAsString());
            }
            ok &= r.a("candidate_articles").size() == 0 || Json.contains(r.a("candidate_articles"), String.valueOf(article));
            ok &= r.a("stock_status").size() == 0 || Json.contains(r.a("stock_status"), shop.status(it, sl));
            ok &= Json.num(it, "price", 0) >= r.i("min_price", 0) && Json.num(it, "price", 0) <= r.i("max_price", Integer.MAX_VALUE);
            ok &= !"true".equals(r.s("has_active_campaign")) || Json.list(it, "campaigns").size() > 0;
            ok &= !"true".equals(r.s("flyer_hero")) || Json.contains(Json.list(shop.data, "heroes"), String.valueOf(article));
            ok &= !Json.contains(r.a("labels"), "is_new") || Json.bool(it, "is_new");
            ok &= r.s("tag_slug") == null || Json.str(it, "brand").equalsIgnoreCase(r.s("tag_slug")) || shop.inCategory(it, r.s("tag_slug"));
            if (ok) {
                base.add(it);
            }
        }
        JsonArray chosen = r.a("filters");
        boolean anyBrand = false, anyCategory = false;
        for (JsonElement f : chosen) {
            anyBrand |= f.getAsString().startsWith("brand:");
            anyCategory |= f.getAsString().startsWith("category:");
        }
        Map<String, Map<String, int[]>> facets = new LinkedHashMap<>();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject it : base) {
            String brand = "brand:" + Json.str(it, "brand").toLowerCase(Locale.ROOT);
            String category = "category:" + Json.str(it, "category");
            boolean brandOk = !anyBrand || Json.contains(chosen, brand);
            boolean categoryOk = !anyCategory || Json.contains(chosen, category);
            if (categoryOk) {
                facets.computeIfAbsent("Бренд", k -> new LinkedHashMap<>()).computeIfAbsent(brand + "|" + Json.str(it, "brand"), k -> new int[1])[0]++;
            }
            if (brandOk) {
                JsonObject c = shop.categories.get(Json.str(it, "category"));
                facets.computeIfAbsent("Категория", k -> new LinkedHashMap<>()).computeIfAbsent(category + "|" + Json.str(c, "title"), k -> new int[1])[0]++;
            }
            if (brandOk && categoryOk) {
                found.add(it);
            }
        }
        String sortType = Accounts.or(r.s("sort_type"), "none");
        boolean desc = "desc".equals(r.s("sort_order"));
        Comparator<JsonObject> cmp = null;
        if ("price".equals(sortType)) {
            cmp = Comparator.comparingInt(it -> Json.num(it, "price", 0));
        } else if ("rating".equals(sortType)) {
            cmp = Comparator.comparingDouble(it -> shop.rating(Json.num(it, "article", 0)).get("stars").getAsDouble());
        }
        if (cmp != null) {
            found.sort(desc ? cmp.reversed() : cmp);
        }
        int perPage = Math.max(1, r.i("per_page", 24));
        int page = Math.max(1, r.i("page", 1));
        List<JsonObject> results = new ArrayList<>();
        for (int i = (page - 1) * perPage; i < Math.min(found.size(), page * perPage); i++) {
            results.add(shop.shortItem(found.get(i), sl));
        }
        List<JsonObject> filters = new ArrayList<>();
        for (Map.Entry<String, Map<String, int[]>> g : facets.entrySet()) {
            List<JsonObject> values = new ArrayList<>();
            for (Map.Entry<String, int[]> v : g.getValue().entrySet()) {
                String id = v.getKey().substring(0, v.getKey().indexOf('|'));
                values.add(Json.o("id", id, "slug", id.substring(id.indexOf(':') + 1), "title", v.getKey().substring(v.getKey().indexOf('|') + 1),
                        "count", v.getValue()[0], "active", Json.contains(chosen, id)));
            }
            filters.add(Json.o("type", "checkbox", "name", g.getKey(), "values", Json.arr(values)));
        }
        return Json.o("items", Json.o("results", Json.arr(results), "metadata", Json.o("count", found.size(),
                "num_pages", (found.size() + perPage - 1) / perPage, "page", page, "per_page", perPage)), "filters", Json.arr(filters));
    }

    private static JsonArray suggestions(Shop shop, String letters) {
        List<JsonObject> out = new ArrayList<>();
        if (letters.isEmpty()) {
            return new JsonArray();
        }
        Set<String> words = new LinkedHashSet<>();
        for (JsonObject it : shop.listed()) {
            for (String w : Json.str(it, "title").toLowerCase(Locale.ROOT).split("[\\s\"]+")) {
                if (w.startsWith(letters) && w.length() > letters.length()) {
                    words.add(w);
                }
            }
        }
        for (String w : words) {
            out.add(Json.o("link_type", "search_query", "name", w));
        }
        for (JsonObject c : shop.categories.values()) {
            if (Json.str(c, "title").toLowerCase(Locale.ROOT).contains(letters)) {
                JsonArray path = shop.categoryPath(Json.str(c, "id"));
                out.add(Json.o("link_type", "category", "name", Json.str(c, "title"),
                        "category", Json.o("id", Json.str(c, "id"), "full_path", Json.str(path.get(path.size() - 1).getAsJsonObject(), "full_path"))));
            }
        }
        for (JsonObject it : shop.listed()) {
            if (matchesText(it, letters, false)) {
                out.add(Json.o("link_type", "article", "name", Json.str(it, "title"), "article", Json.num(it, "article", 0)));
            }
        }
        return Json.arr(out.subList(0, Math.min(10, out.size())));
    }

    private static JsonObject injections(Shop shop, Req r) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement a : r.a("articles")) {
            JsonObject it = shop.item(a.getAsInt());
            for (JsonElement code : Json.list(it, "campaigns")) {
                JsonObject c = shop.campaigns.get(code.getAsString());
                if (c == null || !active(c)) {
                    continue;
                }
                if (Json.contains(r.a("injections"), "bundle_benefit_articles") && Json.list(it, "accessories").size() > 0) {
                    List<String> benefit = new ArrayList<>();
                    int price = 0;
                    for (JsonElement acc : Json.list(it, "accessories")) {
                        benefit.add(acc.getAsString());
                        price += Json.num(shop.item(acc.getAsInt()), "price", 0) * 9 / 10;
                    }
                    out.add(Json.o("type", "bundle_benefit_articles", "article", a.getAsInt(), "benefit_articles", benefit, "benefit_articles_price", price));
                }
                if (Json.contains(r.a("injections"), "prepayment_discount") && Json.num(c, "coupon_percent", 0) > 0) {
                    out.add(Json.o("type", "prepayment_discount", "article", a.getAsInt(),
                            "outcome", Json.o("type", "discount", "value", Json.num(c, "coupon_percent", 0), "percentage", true, "apply_to_lines", true, "round_method", "floor"),
                            "hint", Json.o("campaign_id", Json.str(c, "code"), "title", Json.str(c, "name"), "text", "Промокод " + Json.str(c, "coupon"))));
                }
            }
        }
        return Json.o("version", r.i("version", 1), "injections", Json.arr(out));
    }
}
