package shopserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import shopserver.ShopServer.ApiError;
import shopserver.ShopServer.Handler;
import shopserver.ShopServer.Req;

/** Reviews and questions (stored and listed), blog, lottery, shops, pickup points and address suggestions of the Bunny base. */
final class Community {

    private static final String DATE = "yyyy-MM-dd'T'HH:mm:ssZ";

    private Community() {
    }

    static void register(Map<String, Handler> m, Shop shop) {
        m.put("item.reviews.add", r -> {
            int article = article(shop, r);
            String text = r.need("text", "exception");
            int vote = r.i("vote", 0);
            if (vote < 1 || vote > 5) {
                throw new ApiError(422, "exception", "Оценка должна быть от 1 до 5");
            }
            shop.reviews.add(Json.o("review_id", shop.next("r"), "article", article, "name", Accounts.or(r.s("name"), "Покупатель"), "text", text,
                    "advantages", r.s("advantages"), "disadvantages", r.s("disadvantages"), "vote", vote, "user_id", r.s("user_id"),
                    "source", Accounts.or(r.s("source"), "media_markt"), "date", Shop.now(DATE)));
            return Json.o("status", "Success");
        });
        m.put("item.review.vote", r -> {
            JsonObject review = null;
            for (JsonObject rv : shop.reviews) {
                review = Json.str(rv, "review_id").equals(r.s("review_id")) ? rv : review;
            }
            if (review == null || !Arrays.asList("up", "down").contains(r.s("vote"))) {
                throw new ApiError(404, "exception", "Отзыв не найден");
            }
            JsonObject voters = Json.obj(review, "voters");
            voters.addProperty(Accounts.or(r.s("ip"), "?"), r.s("vote"));
            review.add("voters", voters);
            return Json.o("status", "Success");
        });
        m.put("item.reviews.v2", r -> reviews(shop, r));
        m.put("item.question.add", r -> {
            int article = article(shop, r);
            shop.questions.add(Json.o("question_id", shop.next("q"), "article", article, "name", Accounts.or(r.s("name"), "Покупатель"),
                    "email", r.s("email"), "text", r.need("text", "exception"), "date", Shop.now(DATE), "answers", new JsonArray()));
            return Json.o("status", "Success");
        });
        m.put("item.question.answer.add", r -> {
            for (JsonObject q : shop.questions) {
                if (Json.str(q, "question_id").equals(r.s("question_id"))) {
                    Json.list(q, "answers").add(Json.o("answer_id", shop.next("a"), "name", Accounts.or(r.s("name"), "Покупатель"),
                            "email", r.s("email"), "text", r.need("text", "exception"), "date", Shop.now(DATE), "from_expert", false, "from_vendor", false));
                    return Json.o("status", "Success");
                }
            }
            throw new ApiError(404, "exception", "Вопрос не найден");
        });
        m.put("item.questions.v2", r -> {
            List<JsonObject> all = new ArrayList<>();
            int answers = 0;
            for (JsonObject q : shop.questions) {
                if (String.valueOf(Json.num(q, "article", 0)).equals(r.s("article"))) {
                    List<JsonObject> list = new ArrayList<>();
                    for (JsonElement a : Json.list(q, "answers")) {
                        JsonObject ao = a.getAsJsonObject();
                        list.add(Json.o("answer_id", Json.str(ao, "answer_id"), "name", Json.str(ao, "name"), "email", Json.str(ao, "email"),
                                "text", Json.str(ao, "text"), "creation_date", Json.str(ao, "date"),
                                "from_expert", Json.bool(ao, "from_expert"), "from_vendor", Json.bool(ao, "from_vendor")));
                    }
                    answers += list.size();
                    all.add(0, Json.o("question_id", Json.str(q, "question_id"), "name", Json.str(q, "name"), "email", Json.str(q, "email"),
                            "text", Json.str(q, "text"), "creation_date", Json.str(q, "date"), "answers", Json.arr(list), "answers_count", String.valueOf(list.size())));
                }
            }
            return Json.o("questions", Json.arr(page(all, r)), "stats", Json.o("questions_count", all.size(), "answers_count", answers));
        });
        m.put("blog.category.all", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonElement e : Json.list(shop.data, "blog_categories")) {
                JsonObject c = e.getAsJsonObject();
                int count = 0;
                for (JsonElement p : Json.list(shop.data, "posts")) {
                    count += Json.str(c, "id").equals(Json.str(p.getAsJsonObject(), "category")) ? 1 : 0;
                }
                out.add(Json.o("category_id", Json.str(c, "id"), "parent", null, "order", Json.num(c, "order", 0), "name", Json.str(c, "name"), "articles_count", count));
            }
            return Json.arr(out);
        });
        m.put("blog.post.all", r -> {
            List<JsonObject> posts = new ArrayList<>();
            for (JsonElement e : Json.list(shop.data, "posts")) {
                JsonObject p = e.getAsJsonObject();
                if (r.s("category") == null || r.s("category").equals(Json.str(p, "category"))) {
                    String cat = Json.str(p, "category");
                    String name = null;
                    for (JsonElement c : Json.list(shop.data, "blog_categories")) {
                        name = cat.equals(Json.str(c.getAsJsonObject(), "id")) ? Json.str(c.getAsJsonObject(), "name") : name;
                    }
                    posts.add(Json.o("id", Json.str(p, "id"), "parent_id", cat, "title", Json.str(p, "title"), "description", Json.str(p, "description"),
                            "published_at", p.get("published_at").getAsLong(), "title_image", shop.host + "/img/blog/" + Json.str(p, "id") + "/640x360.jpg",
                            "link", shop.host + "/site/blog/" + Json.str(p, "id"), "categories", Json.arr(Arrays.asList(Json.o("id", cat, "name", name)))));
                }
            }
            posts.sort(Comparator.comparingLong((JsonObject p) -> p.get("published_at").getAsLong()).reversed());
            return Json.arr(page(posts, r));
        });
        m.put("crm.lottery.statistics", r -> {
            int max = 0, bonuses = 0;
            Set<String> winners = new HashSet<>();
            for (JsonElement p : Json.list(Json.obj(shop.data, "lottery"), "prizes")) {
                max = Math.max(max, Json.num(p.getAsJsonObject(), "amount", 0));
            }
            for (JsonObject g : shop.lotteryGames) {
                bonuses += Json.num(g, "amount", 0);
                if (Json.num(g, "amount", 0) > 0) {
                    winners.add(Json.str(g, "card_number"));
                }
            }
            return Json.o("maximum_prize", max, "total_winners", winners.size(), "total_bonuses", bonuses);
        });
        m.put("crm.lottery.play", r -> play(shop, r));
        m.put("sale_location.group.all", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonElement e : Json.list(shop.data, "groups")) {
                JsonObject g = e.getAsJsonObject();
                out.add(Json.o("sale_location_group_id", Json.str(g, "id"), "name", Json.str(g, "name"), "is_all_sale_locations_old_stock", false,
                        "location", Json.o("latitude", g.get("latitude"), "longitude", g.get("longitude"), "yandex_zoom", g.get("zoom"))));
            }
            return Json.arr(out);
        });
        m.put("sale_location.all_short", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject s : shop.shops.values()) {
                if (Json.str(s, "group").equals(r.s("sale_location_group_id"))) {
                    out.add(Json.o("id", Json.str(s, "id"), "title", Json.str(s, "title"), "short_title", Json.str(s, "short_title"), "type", "shop",
                            "location", Json.o("address", Json.str(s, "address"), "latitude", s.get("latitude"), "longitude", s.get("longitude"),
                                    "directions_html", "<p>" + Json.str(s, "address") + "</p>"),
                            "has_basket", true, "has_online_payments", true, "phone", Json.str(s, "phone"), "open_hours", Json.str(s, "open_hours"),
                            "manager", Json.o("name", Json.str(s, "manager"), "description", "Директор магазина",
                                    "photo", shop.host + "/img/manager/" + Json.str(s, "id") + "/200x200.jpg"),
                            "days_order_reserve", 3, "sap_code", Json.str(s, "sap_code"), "is_metro", false, "is_virtual", false,
                            "user_can_select_this_sale_location", true, "images", Json.o("main_picture", shop.host + "/img/shop/" + Json.str(s, "id") + "/640x360.jpg"),
                            "group", Json.o("sale_location_group_id", Json.str(s, "group"))));
                }
            }
            if (out.isEmpty()) {
                throw new ApiError(404, "exception", "Нет магазинов в группе " + r.s("sale_location_group_id"));
            }
            return Json.arr(out);
        });
        m.put("sale_location.pickup_location.all_short", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject p : shop.pickups.values()) {
                if (Json.contains(r.a("pickup_location_ids"), Json.str(p, "id")) || Json.str(p, "group").equals(r.s("sale_location_group_id"))) {
                    String[] hours = Json.str(p, "hours").split("-");
                    List<JsonObject> week = new ArrayList<>();
                    for (String day : new String[]{"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"}) {
                        week.add(Json.o("DayOfWeek", day, "HasBreak", false, "OpenTime", hours[0] + ":00", "CloseTime", hours[1] + ":00", "IsActive", true, "Comment", ""));
                    }
                    out.add(Json.o("id", Json.str(p, "id"), "title", Json.str(p, "title"), "latitude", p.get("latitude"), "longitude", p.get("longitude"),
                            "subway_stations", Json.list(p, "subway"), "pedestrian_route_text", Json.str(p, "route"), "type", Json.str(p, "type"),
                            "max_storage_duration", Json.num(p, "storage_days", 3), "site_owner", Json.str(p, "owner"),
                            "payment_options", Json.arr(Arrays.asList(Json.o("id", "cash", "is_enabled", true, "comment", "Наличными"),
                                    Json.o("id", "card", "is_enabled", true, "comment", "Картой"))),
                            "contacts", Json.arr(Arrays.asList(Json.o("type", "MainContact", "hours", Json.arr(week))))));
                }
            }
            return Json.arr(out);
        });
        m.put("external.dadata.suggest_address", r -> suggestAddress(shop, String.valueOf(r.s("query")), r.i("count", 10)));
    }

    private static int article(Shop shop, Req r) throws ApiError {
        int a = r.i("article", -1);
        if (shop.item(a) == null) {
            throw new ApiError(404, "exception", "Товар " + a + " не найден");
        }
        return a;
    }

    static <T> List<T> page(List<T> all, Req r) {
        int perPage = Math.max(1, r.i("per_page", 10));
        int from = (Math.max(1, r.i("page", 1)) - 1) * perPage;
        return from >= all.size() ? new ArrayList<>() : all.subList(from, Math.min(all.size(), from + perPage));
    }

    private static String sourceKey(JsonObject review) {
        return "market.yandex.ru".equals(Json.str(review, "source")) ? "yandex_market" : "media_markt";
    }

    private static JsonObject stats(List<JsonObject> list) {
        int[] stars = new int[6];
        int yandex = 0;
        for (JsonObject rv : list) {
            stars[Json.num(rv, "vote", 0)]++;
            yandex += "yandex_market".equals(sourceKey(rv)) ? 1 : 0;
        }
        return Json.o("count", list.size(), "sources_count", Json.o("yandex_market", yandex, "media_markt", list.size() - yandex),
                "stars_count", Json.o("vote_1", stars[1], "vote_2", stars[2], "vote_3", stars[3], "vote_4", stars[4], "vote_5", stars[5]));
    }

    private static JsonObject reviews(Shop shop, Req r) {
        List<JsonObject> all = new ArrayList<>();
        List<JsonObject> filtered = new ArrayList<>();
        JsonArray sources = Json.list(r.obj("filters"), "sources");
        JsonArray stars = Json.list(r.obj("filters"), "item_stars_rating");
        for (JsonObject rv : shop.reviews) {
            if (String.valueOf(Json.num(rv, "article", 0)).equals(r.s("article"))) {
                all.add(rv);
                if ((sources.size() == 0 || Json.contains(sources, sourceKey(rv))) && (stars.size() == 0 || Json.contains(stars, String.valueOf(Json.num(rv, "vote", 0))))) {
                    filtered.add(rv);
                }
            }
        }
        String sort = Accounts.or(r.s("sort_type"), "default");
        Comparator<JsonObject> cmp = "item_stars_rating".equals(sort) ? Comparator.comparingInt((JsonObject rv) -> Json.num(rv, "vote", 0))
                : "review_rating".equals(sort) ? Comparator.comparingInt((JsonObject rv) -> votes(rv, "up") - votes(rv, "down"))
                : Comparator.comparing((JsonObject rv) -> Json.str(rv, "date"));
        filtered.sort("asc".equals(r.s("order")) ? cmp : cmp.reversed());
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject rv : page(filtered, r)) {
            out.add(Json.o("review_id", Json.str(rv, "review_id"), "article", Json.num(rv, "article", 0), "name", Json.str(rv, "name"),
                    "text", Json.str(rv, "text"), "advantages", Json.str(rv, "advantages"), "disadvantages", Json.str(rv, "disadvantages"),
                    "vote", Json.num(rv, "vote", 0), "source", Json.str(rv, "source"), "creation_date", Json.str(rv, "date"),
                    "from_expert", Json.bool(rv, "expert"), "is_best_review", Json.bool(rv, "best"),
                    "vote_states", Json.o("up", votes(rv, "up"), "down", votes(rv, "down"))));
        }
        return Json.o("reviews", Json.arr(out), "stats", Json.o("all", stats(all), "filtered", stats(filtered)));
    }

    private static int votes(JsonObject review, String kind) {
        int n = 0;
        for (Map.Entry<String, JsonElement> v : Json.obj(review, "voters").entrySet()) {
            n += kind.equals(v.getValue().getAsString()) ? 1 : 0;
        }
        return n;
    }

    private static JsonObject play(Shop shop, Req r) throws ApiError {
        String card = r.need("card_number", "exception");
        Shop.User owner = null;
        for (Shop.User u : shop.users.values()) {
            owner = card.equals(u.card) ? u : owner;
        }
        if (owner == null) {
            throw new ApiError(404, "exception", "Карта " + card + " не найдена");
        }
        String day = Shop.now("yyyy-MM-dd");
        int tries = 0;
        for (JsonObject g : shop.lotteryGames) {
            tries += card.equals(Json.str(g, "card_number")) && Json.str(g, "day").equals(day) ? 1 : 0;
        }
        JsonObject lottery = Json.obj(shop.data, "lottery");
        if (tries >= Json.num(lottery, "max_tries", 3)) {
            throw new ApiError(400, "crm.lottery.max_tries_exceeded", "Попытки на сегодня закончились");
        }
        JsonArray prizes = Json.list(lottery, "prizes");
        int digitSum = 0;
        for (char c : card.toCharArray()) {
            digitSum += c - '0';
        }
        JsonObject prize = prizes.get((digitSum + shop.lotteryGames.size() * 7) % prizes.size()).getAsJsonObject();
        int amount = Json.num(prize, "amount", 0);
        owner.balance += amount;
        int number = shop.lotteryGames.size() + 1;
        String datetime = Accounts.or(r.s("datetime"), Shop.now(DATE));
        shop.lotteryGames.add(Json.o("game_id", number, "card_number", card, "day", day, "amount", amount, "datetime", datetime));
        return Json.o("game_id", number, "prizes", Json.arr(Arrays.asList(prize)),
                "slip", Json.o("datetime", datetime, "number", number, "pos_number", Json.str(shop.shops.get(r.s("sale_location_id")), "sap_code")));
    }

    /**
     * Suggestions here come only from the "addresses" list in the shop data, matched word by word
     * against city and street. Any trailing number in the query is returned as the house, with
     * country fixed to Россия and city type to г. DaData itself, whose suggestion format the
     * result follows, searches its own countrywide address base and fills these fields from the
     * address it finds.
     */
    private static JsonObject suggestAddress(Shop shop, String query, int count) {
        String house = query.replaceAll("^.*?(\\d+[а-яa-z]?)\\s*$", "$1");
        house = house.equals(query) ? null : house;
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : Json.list(shop.data, "addresses")) {
            JsonObject a = e.getAsJsonObject();
            String full = ("г " + Json.str(a, "city") + ", " + Json.str(a, "street")).toLowerCase(Locale.ROOT);
            boolean ok = out.size() < count;
            for (String w : query.toLowerCase(Locale.ROOT).split("[\\s,.]+")) {
                ok &= w.isEmpty() || w.matches("\\d+[а-яa-z]?|д|ул|г") || full.contains(w);
            }
            if (ok) {
                String value = "г " + Json.str(a, "city") + ", " + Json.str(a, "street") + (house == null ? "" : ", д " + house);
                out.add(Json.o("value", value, "data", Json.o("postal_code", Json.str(a, "postal_code"), "country", "Россия",
                        "region", Json.str(a, "region"), "city", Json.str(a, "city"), "city_type", "г", "street", Json.str(a, "street"),
                        "house", house, "house_type", house == null ? null : "д")));
            }
        }
        return Json.o("suggestions", Json.arr(out));
    }
}
