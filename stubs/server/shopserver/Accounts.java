/*
 * Answers account, token, confirmation-code and favourites calls from in-memory state only. Where
 * a live service would send mail or a text message to the user, this stub instead prints the
 * codes, password reset links and e-mail confirmation links to standard output.
 */
package shopserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import shopserver.ShopServer.ApiError;
import shopserver.ShopServer.Handler;
import shopserver.ShopServer.Req;

/** Tokens, users and registration, codes and confirmations, bonus cards, favourites and newsletter for the shop server stand-in. */
final class Accounts {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int TOKEN_SECONDS = 3600;

    private Accounts() {
    }

    static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("\\D", "").replaceFirst("^8(\\d{10})$", "7$1").replaceFirst("^(\\d{10})$", "7$1");
    }

    static void register(Map<String, Handler> m, Shop shop) {
        m.put("user.connect.token", r -> token(shop, r));
        m.put("mobile.user.register", r -> registerUser(shop, r));
        m.put("mobile.user.get", r -> profile(shop, r.user(), r.a("extras")));
        m.put("mobile.user.update", r -> {
            Shop.User u = r.user();
            u.name = or(r.s("name"), u.name);
            u.surname = or(r.s("surname"), u.surname);
            u.sex = or(r.s("sex"), u.sex);
            u.birthday = or(r.s("birthday"), u.birthday);
            return profile(shop, u, new JsonArray());
        });
        m.put("mobile.user.remind_password", r -> {
            Shop.User u = byLogin(shop, r.need("email", "user.send_confirmation.not_specified_email"));
            if (u == null) {
                throw new ApiError(404, "user.remind_password.user_not_found", "Пользователь не найден");
            }
            String token = Long.toHexString(RANDOM.nextLong());
            shop.actions.put(token, Json.o("type", "password", "user", u.id));
            System.out.println("shopserver: password reset link for " + u.email + ": " + r.s("url").replace("{token}", token));
            return Json.o("status", "ok");
        });
        m.put("mobile.user.request_change_password", r -> {
            Shop.User u = r.user();
            if (!u.password.equals(r.s("password"))) {
                throw new ApiError(400, "user.find_by_email_and_password.wrong_password", "Неверный пароль");
            }
            String id = shop.next("act");
            shop.actions.put(id, Json.o("type", "new_password", "user", u.id, "value", r.need("new_password", "user.register.not_specified_password")));
            sendCode(shop, digits(u.phone));
            return Json.o("action_id", id);
        });
        m.put("mobile.user.send_email_confirmation_link", r -> {
            Shop.User u = r.user();
            String email = r.need("email", "user.send_confirmation.not_specified_email");
            if (!email.equalsIgnoreCase(u.email)) {
                throw new ApiError(404, "user.send_confirmation.user_not_found", "Пользователь не найден");
            }
            String token = Long.toHexString(RANDOM.nextLong());
            shop.actions.put(token, Json.o("type", "confirm_email", "user", u.id));
            System.out.println("shopserver: e-mail confirmation link for " + email + ": " + shop.host + "/site/confirm?token=" + token);
            return Json.o("status", "ok");
        });
        m.put("mobile.user.mobile_phone.send_auth_code", r -> {
            String phone = digits(r.s("mobile_phone"));
            if (phone.length() < 11) {
                throw new ApiError(400, "user.mobile_phone.send_confirmation.mobile_phone_not_defined", "Неверный номер телефона");
            }
            sendCode(shop, phone);
            return Json.o("status", "ok");
        });
        m.put("mobile.user.mobile_phone.send_confirm_code", r -> {
            Shop.User u = r.user();
            if (digits(u.phone).isEmpty()) {
                throw new ApiError(400, "user.mobile_phone.send_confirmation.mobile_phone_not_defined", "Телефон не указан");
            }
            sendCode(shop, digits(u.phone));
            return Json.o("status", "ok");
        });
        m.put("mobile.user.mobile_phone.confirm", r -> {
            Shop.User u = r.user();
            checkCode(shop, digits(u.phone), r.s("auth_code"));
            u.phoneConfirmed = true;
            return Json.o("status", "ok");
        });
        m.put("mobile.user.request_change_phone", r -> change(shop, r.user(), "phone", digits(r.need("new_phone_number", "user.crm.register.not_specified_mobile_phone"))));
        m.put("mobile.user.request_change_email", r -> change(shop, r.user(), "email", r.need("new_email", "user.send_confirmation.not_specified_email").toLowerCase()));
        m.put("mobile.user.action.confirm", r -> {
            Shop.User u = r.user();
            JsonObject a = shop.actions.get(r.s("action_id"));
            if (a == null || !u.id.equals(Json.str(a, "user"))) {
                throw new ApiError(404, "exception", "Действие не найдено");
            }
            String value = Json.str(a, "value");
            checkCode(shop, "new_password".equals(Json.str(a, "type")) ? digits(u.phone) : value, r.s("pin"));
            shop.actions.remove(r.s("action_id"));
            if ("phone".equals(Json.str(a, "type"))) {
                u.phone = "+" + value;
                u.phoneConfirmed = true;
            } else if ("new_password".equals(Json.str(a, "type"))) {
                u.password = value;
            } else {
                u.email = value;
                u.emailConfirmed = true;
            }
            return Json.o("status", "ok");
        });
        m.put("mobile.user.crm.register_with_virtual_card", r -> {
            Shop.User u = r.user();
            if (u.card != null) {
                throw new ApiError(400, "user.crm.register_with_virtual_card.user_already_exists", "Карта уже оформлена");
            }
            if (!u.phoneConfirmed) {
                throw new ApiError(400, "user.crm.register_with_virtual_card.user_not_confirmed", "Подтвердите телефон");
            }
            u.card = String.format("27%011d", Math.abs(RANDOM.nextLong()) % 100000000000L);
            u.balance = 0;
            return Json.o("card_number", u.card, "user_id", u.id);
        });
        m.put("mobile.user.crm.register", r -> {
            Shop.User u = r.user();
            String card = r.need("card_number", "user.crm.register.not_specified_card_number");
            r.need("sale_location_id", "user.crm.register.not_specified_sale_location_id");
            if (u.card != null) {
                throw new ApiError(400, "user.crm.register.user_already_exists", "К профилю уже привязана карта");
            }
            if (!card.matches("\\d{16,18}")) {
                throw new ApiError(400, "user.crm.register.card_unable_to_link", "Неверный номер карты");
            }
            for (Shop.User other : shop.users.values()) {
                if (card.equals(other.card)) {
                    throw new ApiError(400, "user.crm.register.card_already_linked", "Карта привязана к другому профилю");
                }
            }
            u.card = card;
            u.name = or(r.s("name"), u.name);
            return Json.o("user_id", u.id);
        });
        m.put("mobile.user.delete", r -> {
            Shop.User u = r.user();
            String pin = r.s("password");
            if (pin == null || !(pin.equals(u.password) || pin.equals(shop.codes.get(digits(u.phone))))) {
                throw new ApiError(400, "user.find_by_email_and_password.wrong_password", "Неверный код");
            }
            shop.users.remove(u.id);
            shop.sessions.values().removeIf(s -> u.id.equals(s.userId));
            shop.refreshTokens.values().removeIf(u.id::equals);
            return Json.o("status", "ok");
        });
        m.put("user.subscription.subscribe", r -> {
            Shop.User u = r.s("user_id") == null ? null : shop.users.get(r.s("user_id"));
            String email = u != null ? u.email : r.need("email", "user.send_confirmation.not_specified_email");
            String key = email.toLowerCase() + "/" + or(r.s("mailing_list_id"), "default");
            if (!shop.subscriptions.containsKey(key)) {
                shop.subscriptions.put(key, shop.next("sub"));
            }
            return Json.o("subscription_id", shop.subscriptions.get(key), "success", true);
        });
        m.put("user_channel.set_sale_location_id", r -> {
            String id = r.s("sale_location_id");
            if (!shop.shops.containsKey(id)) {
                throw new ApiError(404, "exception", "Неизвестный магазин " + id);
            }
            shop.ownerSaleLocation.put(r.owner(), id);
            return Json.o("status", "ok", "sale_location_id", id);
        });
        m.put("mobile.user_channel.favorite_items.short", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (Integer a : favourites(shop, r)) {
                if (out.size() < r.i("limit", 40) && shop.item(a) != null) {
                    out.add(shop.shortItem(shop.item(a), saleLocation(shop, r)));
                }
            }
            return Json.arr(out);
        });
        m.put("mobile.user_channel.favorite_items.add", r -> {
            favourites(shop, r).add(article(shop, r));
            return Json.o("status", "ok", "count", favourites(shop, r).size());
        });
        m.put("mobile.user_channel.favorite_items.remove", r -> {
            favourites(shop, r).remove(article(shop, r));
            return Json.o("status", "ok", "count", favourites(shop, r).size());
        });
    }

    static String or(String v, String def) {
        return v == null || v.isEmpty() ? def : v;
    }

    static String saleLocation(Shop shop, Req r) {
        String sl = shop.ownerSaleLocation.get(r.owner());
        if (sl == null) {
            sl = shop.ownerSaleLocation.get("session:" + r.header("X-Bunny-Session-ID"));
        }
        return sl != null ? sl : shop.shops.keySet().iterator().next();
    }

    private static int article(Shop shop, Req r) throws ApiError {
        int a = r.i("article", -1);
        if (shop.item(a) == null) {
            throw new ApiError(404, "exception", "Товар " + a + " не найден");
        }
        return a;
    }

    private static Set<Integer> favourites(Shop shop, Req r) {
        return shop.favourites.computeIfAbsent(r.owner(), k -> new LinkedHashSet<>());
    }

    static Shop.User byLogin(Shop shop, String login) {
        for (Shop.User u : shop.users.values()) {
            if (login != null && (login.equalsIgnoreCase(u.email) || (!digits(login).isEmpty() && digits(login).equals(digits(u.phone))))) {
                return u;
            }
        }
        return null;
    }

    static void sendCode(Shop shop, String to) {
        String code = String.format("%04d", RANDOM.nextInt(10000));
        shop.codes.put(to, code);
        System.out.println("shopserver: code for " + to + ": " + code);
    }

    private static void checkCode(Shop shop, String to, String code) throws ApiError {
        if (code == null || !code.equals(shop.codes.get(to))) {
            throw new ApiError(400, "user.mobile_phone.confirm.auth_code_not_valid", "Неверный код");
        }
        shop.codes.remove(to);
    }

    private static JsonObject change(Shop shop, Shop.User u, String type, String value) {
        String id = shop.next("act");
        shop.actions.put(id, Json.o("type", type, "user", u.id, "value", value));
        sendCode(shop, value);
        return Json.o("action_id", id);
    }

    private static JsonObject registerUser(Shop shop, Req r) throws ApiError {
        String email = r.need("email", "user.register.not_specified_email").toLowerCase();
        String password = r.need("password", "user.register.not_specified_password");
        String name = r.need("name", "user.register.not_specified_name");
        String surname = r.need("surname", "user.register.not_specified_surname");
        String phone = r.need("mobile_phone", "user.register.not_specified_mobile_phone");
        if (byLogin(shop, email) != null) {
            throw new ApiError(409, "user.register.user_already_exists", "Пользователь с таким e-mail уже зарегистрирован");
        }
        Shop.User u = new Shop.User();
        u.id = shop.next("u-");
        u.email = email;
        u.password = password;
        u.name = name;
        u.surname = surname;
        u.phone = "+" + digits(phone);
        u.emailConfirmed = "true".equals(r.s("create_confirmed"));
        shop.users.put(u.id, u);
        if (!u.emailConfirmed) {
            String token = Long.toHexString(RANDOM.nextLong());
            shop.actions.put(token, Json.o("type", "confirm_email", "user", u.id));
            System.out.println("shopserver: e-mail confirmation link for " + email + ": " + shop.host + "/site/confirm?token=" + token);
        }
        if (r.body.has("is_subscriber") && r.body.get("is_subscriber").getAsBoolean()) {
            shop.subscriptions.put(email + "/mm_promo", shop.next("sub"));
        }
        return Json.o("user_id", u.id);
    }

    static JsonObject profile(Shop shop, Shop.User u, JsonArray extras) {
        JsonObject p = Json.o("user_id", u.id, "name", u.name, "surname", u.surname, "email", u.email, "mobile_phone", u.phone,
                "sex", u.sex, "birthday", u.birthday, "is_confirmed", u.emailConfirmed, "is_email_confirmed", u.emailConfirmed,
                "is_mobile_phone_confirmed", u.phoneConfirmed, "is_crm_registered", u.card != null, "crm_card_id", u.card);
        if (Json.contains(extras, "crm_active_card") && u.card != null) {
            p.add("crm_active_card", Json.o("card_number", u.card, "status", u.cardStatus, "uid", u.id,
                    "balance", u.balance, "active_balance", u.balance));
        }
        if (Json.contains(extras, "bonuses")) {
            List<JsonObject> bonuses = new ArrayList<>();
            for (JsonObject g : shop.lotteryGames) {
                if (u.card != null && u.card.equals(Json.str(g, "card_number")) && Json.num(g, "amount", 0) > 0) {
                    bonuses.add(Json.o("amount", Json.num(g, "amount", 0), "activated_iso8601", Json.str(g, "datetime")));
                }
            }
            p.add("bonuses", Json.arr(bonuses));
        }
        if (Json.contains(extras, "orders_including_rejected")) {
            p.add("orders", Orders.orderList(shop, u.id));
        }
        return p;
    }

    private static JsonObject token(Shop shop, Req r) throws ApiError {
        String expected = "Basic " + Base64.getEncoder().encodeToString(shop.clientSecret.getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(r.header("Authorization"))) {
            throw new ApiError(401, Json.o("error", "invalid_client", "error_description", "invalid_client"));
        }
        String grant = String.valueOf(r.form.get("grant_type"));
        switch (grant) {
            case "client_credentials_mms":
                return issue(shop, null, r.form.get("scope"));
            case "user_channel": {
                String login = r.form.get("username");
                String password = r.form.get("password");
                Shop.User u = byLogin(shop, login);
                boolean ok = u != null && ("sms".equals(r.form.get("amr"))
                        ? password != null && password.equals(shop.codes.get(digits(login)))
                        : u.password.equals(password));
                if (!ok) {
                    throw new ApiError(400, Json.o("error", "invalid_grant", "error_description", "invalid_credential"));
                }
                shop.codes.remove(digits(login));
                Baskets.adopt(shop, "session:" + r.header("X-Bunny-Session-ID"), u.id);
                return issue(shop, u, r.form.get("scope"));
            }
            case "refresh_token": {
                String userId = shop.refreshTokens.remove(String.valueOf(r.form.get("refresh_token")));
                if (userId == null || !shop.users.containsKey(userId)) {
                    throw new ApiError(400, Json.o("error", "invalid_grant", "error_description", "invalid_refresh_token"));
                }
                return issue(shop, shop.users.get(userId), r.form.get("scope"));
            }
            default:
                throw new ApiError(400, Json.o("error", "unsupported_grant_type", "error_description", grant));
        }
    }

    private static JsonObject issue(Shop shop, Shop.User u, String scope) {
        long exp = System.currentTimeMillis() / 1000 + TOKEN_SECONDS;
        JsonObject claims = Json.o("sub", u != null ? u.id : shop.next("anon-"), "scope", scope, "exp", exp);
        if (u != null) {
            claims.addProperty("email_verified", u.emailConfirmed);
            claims.addProperty("phone_number_verified", u.phoneConfirmed);
        }
        Base64.Encoder b64 = Base64.getEncoder();
        // The access token is an unsigned JWT. Its header says alg none, and its third part is a
        // random hex string, not a signature. A client that verifies JWT signatures will therefore
        // reject it.
        String token = b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)).replace("=", "")
                + "." + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8))
                + "." + Long.toHexString(RANDOM.nextLong());
        Shop.Session s = new Shop.Session();
        s.userId = u == null ? null : u.id;
        s.expires = exp * 1000;
        for (Iterator<Shop.Session> it = shop.sessions.values().iterator(); it.hasNext(); ) {
            if (it.next().expires < System.currentTimeMillis()) {
                it.remove();
            }
        }
        shop.sessions.put(token, s);
        JsonObject out = Json.o("access_token", token, "token_type", "Bearer", "expires_in", TOKEN_SECONDS, "scope", scope);
        if (u != null) {
            String refresh = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
            shop.refreshTokens.put(refresh, u.id);
            out.addProperty("refresh_token", refresh);
        }
        return out;
    }

    /** GET /site/confirm?token=...: the link the confirmation e-mail carries. */
    static String confirm(Shop shop, String token) {
        JsonObject a = shop.actions.remove(token);
        Shop.User u = a == null ? null : shop.users.get(Json.str(a, "user"));
        if (u == null || !"confirm_email".equals(Json.str(a, "type"))) {
            return "Ссылка недействительна";
        }
        u.emailConfirmed = true;
        return "E-mail " + u.email + " подтвержден";
    }
}
