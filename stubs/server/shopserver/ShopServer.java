package shopserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the shop's server (the "Bunny" JSON base, the "Motiv" form base, the web-site host and the
 * card payment page): the JDK's HTTP server on loopback, answering from shop-data.json and its own state.
 */
public final class ShopServer {

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    interface Handler {
        Object handle(Req r) throws ApiError;
    }

    static final class ApiError extends Exception {
        final int status;
        final JsonElement body;

        ApiError(int status, String key, String message) {
            this(status, Json.o(key, message));
        }

        ApiError(int status, JsonElement body) {
            super(body.toString());
            this.status = status;
            this.body = body;
        }
    }

    static final class Raw {
        final String type;
        final byte[] bytes;
        final int status;
        final String location;

        Raw(String type, byte[] bytes) {
            this(200, type, bytes, null);
        }

        Raw(int status, String type, byte[] bytes, String location) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
            this.location = location;
        }

        static Raw text(String type, String text) {
            return new Raw(type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static HttpServer server;
    private static Shop shop;

    private ShopServer() {
    }

    /** Starts on 127.0.0.1 (port 0 = any free port) and returns the port it listens on. */
    public static synchronized int start(int port) throws IOException {
        if (server != null) {
            return port();
        }
        String dataPath = System.getProperty("shopserver.data", "stubs/server/shop-data.json");
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        shop = new Shop(new File(dataPath), "http://127.0.0.1:" + s.getAddress().getPort());
        Map<String, Handler> bunny = new HashMap<>();
        Accounts.register(bunny, shop);
        Baskets.register(bunny, shop);
        Content.register(bunny, shop);
        Community.register(bunny, shop);
        Map<String, Handler> motiv = new HashMap<>();
        Motiv.register(motiv, shop);
        s.createContext("/", ex -> serve(ex, bunny, motiv));
        s.setExecutor(Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "shopserver");
            t.setDaemon(true);
            return t;
        }));
        s.start();
        server = s;
        return port();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            shop = null;
        }
    }

    public static synchronized int port() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    /** http://127.0.0.1:PORT, the root the server's paths (Bunny methods at the root, /motiv/, /site/, /img/, /pay/) hang from. */
    public static synchronized String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** The Keystore settings (system properties read by the native-lib stand-in) that point the app here. */
    public static synchronized Map<String, String> keystoreSettings() {
        String host = baseUrl();
        Map<String, String> m = new LinkedHashMap<>();
        // The app sends a bearer token only when a Bunny method is the URL's first path segment, so the
        // Bunny base is the root; the Motiv base names the host otherwise, so that it holds no Bunny base.
        m.put("keystore.BunnyUrl", host + "/");
        m.put("keystore.MotivUrl", "http://localhost:" + port() + "/motiv/");
        m.put("keystore.BunnyApiKey", shop.apiKey);
        m.put("keystore.OAuthSecretCombination", shop.clientSecret);
        m.put("keystore.BunnySource", "mobile_app");
        m.put("keystore.BunnyInitiatedSourcePhone", "smartphone_android");
        m.put("keystore.BunnyInitiatedSourceTablet", "tablet_android");
        m.put("keystore.BunnyRonCallingService", "shop-app");
        m.put("keystore.BunnyRonCallingMethod", "mobile");
        m.put("keystore.MasterPassword", shop.apiKey.substring(0, 12));
        m.put("keystore.GCMSenderId", "100000000001");
        for (String k : new String[]{"VkontakteAppId", "FacebookAppId", "TwitterConsumerKey", "TwitterConsumerSecret",
                "GoogleTagContainerId", "YoutubeApiKey", "AppsFlyerApiKey"}) {
            m.put("keystore." + k, "standin-" + k);
        }
        return m;
    }

    /** Sets the keystoreSettings() as system properties. */
    public static void applyKeystoreSettings() {
        for (Map.Entry<String, String> e : keystoreSettings().entrySet()) {
            System.setProperty(e.getKey(), e.getValue());
        }
    }

    /** The last one-time code the server "sent" to this phone (or e-mail, for an e-mail change), or null. */
    public static synchronized String lastCode(String phone) {
        return shop == null || phone == null ? null : shop.codes.get(phone.contains("@") ? phone.toLowerCase() : Accounts.digits(phone));
    }

    /** The push tokens registered so far, each with the region it was registered for. */
    public static synchronized Map<String, String> deviceRegions() {
        Map<String, String> m = new LinkedHashMap<>();
        for (JsonObject d : shop.devices) {
            m.put(Json.str(d, "token"), Json.str(d, "region"));
        }
        return m;
    }

    /** An unused e-mail confirmation link the server "sent" to this address, or null. */
    public static synchronized String lastLink(String email) {
        String link = null;
        for (Map.Entry<String, JsonObject> a : shop == null ? new HashMap<String, JsonObject>().entrySet() : shop.actions.entrySet()) {
            Shop.User u = shop.users.get(Json.str(a.getValue(), "user"));
            if ("confirm_email".equals(Json.str(a.getValue(), "type")) && u != null && u.email.equalsIgnoreCase(email)) {
                link = shop.host + "/site/confirm?token=" + a.getKey();
            }
        }
        return link;
    }

    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("shop server on http://127.0.0.1:" + port);
        for (Map.Entry<String, String> e : keystoreSettings().entrySet()) {
            System.out.println("-D" + e.getKey() + "=" + e.getValue());
        }
        Thread.currentThread().join();
    }

    private static void serve(HttpExchange ex, Map<String, Handler> bunny, Map<String, Handler> motiv) throws IOException {
        Object out;
        int status = 200;
        try {
            byte[] body = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            synchronized (shop) {
                Req r = new Req(shop, ex, body);
                if (path.lastIndexOf('/') == 0 && path.length() > 1) {
                    String name = path.substring(1);
                    if (!shop.apiKey.equals(r.header("X-Api-Key"))) {
                        throw new ApiError(401, "exception", "invalid X-Api-Key");
                    }
                    if ((name.startsWith("basket3.") || name.startsWith("mobile.")) && r.session == null) {
                        throw new ApiError(401, Json.o("error", "unauthorized", "error_description", "bearer token required"));
                    }
                    out = route(bunny, name, r);
                } else if (path.startsWith("/motiv/")) {
                    out = route(motiv, path.substring(7), r);
                } else if (path.startsWith("/site/")) {
                    out = Motiv.site(shop, path.substring(6), r);
                } else if (path.startsWith("/img/")) {
                    out = Images.image(path.substring(5));
                } else if (path.startsWith("/pay/")) {
                    out = Orders.payPage(shop, path.substring(5), r);
                } else if (path.startsWith("/maps/api/directions/")) {
                    out = Directions.route(r);
                } else {
                    throw new ApiError(404, "exception", "not found: " + path);
                }
            }
        } catch (ApiError e) {
            status = e.status;
            out = e.body;
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            out = Json.o("exception", String.valueOf(e));
        }
        Raw raw = out instanceof Raw ? (Raw) out
                : Raw.text("application/json", GSON.toJson((JsonElement) out));
        if (raw.location != null) {
            ex.getResponseHeaders().set("Location", raw.location);
        }
        ex.getResponseHeaders().set("Content-Type", raw.type);
        int code = raw.status != 200 ? raw.status : status;
        ex.sendResponseHeaders(code, raw.bytes.length == 0 ? -1 : raw.bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(raw.bytes);
        }
    }

    private static Object route(Map<String, Handler> routes, String name, Req r) throws ApiError {
        Handler h = routes.get(name);
        if (h == null) {
            throw new ApiError(404, "exception", "unknown method " + name);
        }
        return h.handle(r);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            bo.write(buf, 0, n);
        }
        return bo.toByteArray();
    }

    /** One request: JSON body (or {} when empty / form), form and query fields, headers and the bearer's identity. */
    static final class Req {
        final JsonObject body;
        final Map<String, String> form = new HashMap<>();
        final HttpExchange ex;
        final Shop shop;
        final Shop.Session session;

        Req(Shop shop, HttpExchange ex, byte[] raw) throws ApiError {
            this.ex = ex;
            this.shop = shop;
            String text = new String(raw, StandardCharsets.UTF_8).trim();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            parseForm(ex.getRequestURI().getRawQuery());
            JsonObject json = new JsonObject();
            if (type.contains("form-urlencoded") && !text.startsWith("{")) {
                parseForm(text);
            } else if (!text.isEmpty()) {
                try {
                    JsonElement e = JsonParser.parseString(text);
                    if (e.isJsonObject()) {
                        json = e.getAsJsonObject();
                    }
                } catch (RuntimeException e) {
                    throw new ApiError(400, "exception", "invalid JSON body");
                }
            }
            body = json;
            String auth = header("Authorization");
            session = auth != null && auth.startsWith("Bearer ") ? shop.sessions.get(auth.substring(7).trim()) : null;
            if (auth != null && auth.startsWith("Bearer ") && (session == null || session.expires < System.currentTimeMillis())) {
                throw new ApiError(401, Json.o("error", "invalid_token", "error_description", "token_expired"));
            }
        }

        private void parseForm(String q) {
            if (q == null || q.isEmpty()) {
                return;
            }
            for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
                try {
                    form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String userId() {
            return session == null ? null : session.userId;
        }

        /** Baskets and favourites belong to the user, or to the app's session id when nobody is signed in. */
        String owner() {
            return userId() != null ? userId() : "session:" + header("X-Bunny-Session-ID");
        }

        Shop.User user() throws ApiError {
            Shop.User u = userId() == null ? null : shop.users.get(userId());
            if (u == null) {
                throw new ApiError(401, Json.o("error", "unauthorized", "error_description", "user token required"));
            }
            return u;
        }

        String s(String key) {
            JsonElement e = body.get(key);
            if (e != null && !e.isJsonNull()) {
                return e.isJsonPrimitive() ? e.getAsString() : e.toString();
            }
            return form.get(key);
        }

        int i(String key, int def) {
            String v = s(key);
            try {
                return v == null || v.isEmpty() ? def : (int) Double.parseDouble(v);
            } catch (NumberFormatException e) {
                return def;
            }
        }

        JsonArray a(String key) {
            JsonElement e = body.get(key);
            return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
        }

        JsonObject obj(String key) {
            JsonElement e = body.get(key);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        String need(String key, String errorKey) throws ApiError {
            String v = s(key);
            if (v == null || v.trim().isEmpty()) {
                throw new ApiError(400, errorKey, "Не указано поле " + key);
            }
            return v.trim();
        }
    }
}
