/*
 * STAND-IN: the shop backend that the app talks to can't be had here. This is a small working
 * replacement of it, written from the app's callers: a JDK HTTP server with an in-memory store
 * that starts empty. Each action code that the app calls does the real work on the data in the
 * request, and each reply carries the keys that the calling screen reads. The app reaches it
 * through the JVM's proxy settings (http.proxyHost/http.proxyPort), with AppGlobal.DEBUG picking
 * the staging URLs of Endpoints.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInServer {

    /** One action: the signed-in user (null without a session) and the request body give return_data. */
    public interface Action {
        Object run(JSONObject user, JSONObject body) throws Exception;
    }

    /** Thrown by an action to answer with a failed state (the app shows its own error). */
    static class Failure extends Exception {
        Failure(String message) {
            super(message);
        }
    }

    private static final String API_PATH = "/restful/adminapp/v1/";
    static final String DAY = "yyyy-MM-dd";
    static final String TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final HttpServer http;
    /** Action code (e.g. "main/login") to the action; each section's class adds its own. */
    final Map<String, Action> actions = new HashMap<>();
    private final Map<String, List<JSONObject>> tables = new HashMap<>();
    private final Map<String, Integer> lastIds = new HashMap<>();
    /** Uploaded images by file name; the resource URLs (item_res_url, ...) serve them. */
    final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, String> captchas = new HashMap<>();
    private final Map<String, Long> resetEmailTimes = new HashMap<>();
    private final Random random = new Random();
    private boolean captchaMode = false;

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        registerAccountActions();
        ShopActions.register(this);
        CustomerActions.register(this);
        ItemActions.register(this);
        ItemDetailActions.register(this);
        OrderActions.register(this);
        SupportActions.register(this);
        OrderPageActions.register(this);
        CourierNoteSupplierStaffActions.register(this);
        ReportActions.register(this);
        ExchangePaymentActions.register(this);
        MarketingActions.register(this);
        PostageActions.register(this);
        AlertActions.register(this);
        StockLogSyncReferralActions.register(this);
        PosActions.register(this);
        OlderScreenActions.register(this);
    }

    /** Starts the stand-in on the port (0 picks a free one). */
    public static StandInServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        StandInServer server = new StandInServer(port);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        if (System.getProperty("seed") != null) {
            server.seed(new JSONObject(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(System.getProperty("seed"))), StandardCharsets.UTF_8)));
        }
        System.out.println("stand-in server on 127.0.0.1:" + server.port());
    }

    /**
     * Adds what the shop's website, till and earlier use placed: {"table": [row, ...], ...}, each row
     * stored as the app's own calls store theirs (a user's "password" is kept as its MD5, as sign-up does).
     * Files that the website keeps (order attachments, pictures) come as "images": [{"file_name", "base64"}].
     * It takes no "subscriptions": only a test's own call sets one.
     */
    public synchronized void seed(JSONObject store) throws Exception {
        for (java.util.Iterator<String> names = store.keys(); names.hasNext(); ) {
            String name = names.next();
            JSONArray rows = store.getJSONArray(name);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                if (name.equals("images")) {
                    images.put(row.getString("file_name"), java.util.Base64.getDecoder().decode(row.getString("base64")));
                    continue;
                }
                if (name.equals("subscriptions")) {
                    throw new IllegalArgumentException("the seed sets no subscription: only a test's own call (setSubscription) does");
                }
                if (row.has("password")) {
                    row.put("password_md5", md5((String) row.remove("password")));
                }
                table(name).add(row);
            }
        }
    }

    // ---- hooks for a test's own calls ----

    /** Sets a shop's subscription; dates as yyyy-MM-dd, null for none. Only tests call this. */
    public synchronized void setSubscription(String shopId, String site, String trial, String enterprise, String enterpriseTrial) throws Exception {
        JSONObject subscription = find("subscriptions", "shop_id", shopId);
        if (subscription == null) {
            subscription = insert("subscriptions", "shop_subscription_id", new JSONObject().put("shop_id", shopId));
        }
        subscription.put("site_expiry", site == null ? JSONObject.NULL : site);
        subscription.put("trial_expiry", trial == null ? JSONObject.NULL : trial);
        subscription.put("enterprise_expiry", enterprise == null ? JSONObject.NULL : enterprise);
        subscription.put("enterprise_trial_expiry", enterpriseTrial == null ? JSONObject.NULL : enterpriseTrial);
    }

    /** Asks registrations for a captcha, as the backend does when it sees too many sign-ups. */
    public synchronized void setCaptchaMode(boolean on) {
        captchaMode = on;
    }

    /** The text of the captcha image last made for a request token (what a person reads off it). */
    public synchronized String captchaText(String requestToken) {
        return captchas.get(requestToken);
    }

    /** A stored record, for a test to look at or change (e.g. an expired password). */
    public synchronized JSONObject record(String table, String key, String value) {
        return find(table, key, value);
    }

    // ---- plumbing ----

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        try {
            if (path.startsWith(API_PATH + "handlers/get_captcha.php")) {
                reply(exchange, 200, "image/png", captchaImage(query.get("request_token")));
                return;
            }
            byte[] image;
            synchronized (this) {
                image = path.startsWith(API_PATH) ? null : images.get(path.substring(path.lastIndexOf('/') + 1));
            }
            if (image != null) {
                reply(exchange, 200, "image/jpeg", image);
                return;
            }
            if (!path.startsWith(API_PATH) || !path.endsWith(".php")) {
                reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String code = path.substring(API_PATH.length(), path.length() - ".php".length());
            JSONObject body;
            if (code.startsWith("handlers/")) {
                body = uploadFields(exchange);
                query.put("user_id", body.optString("user_id", null));
                query.put("token", body.optString("token", null));
            } else {
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                body = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            }
            JSONObject result = new JSONObject();
            synchronized (this) {
                Action action = actions.get(code);
                JSONObject user = sessionUser(query.get("user_id"), query.get("token"));
                if (action == null) {
                    result.put("state", "error").put("message", "unknown action " + code);
                } else if (query.get("user_id") != null && user == null) {
                    result.put("state", "error").put("message", "invalid session");
                } else {
                    try {
                        result.put("state", "success").put("return_data", action.run(user, body));
                    } catch (Failure failure) {
                        result = new JSONObject().put("state", "error").put("message", failure.getMessage());
                    }
                }
            }
            reply(exchange, 200, "application/json", result.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            System.err.println("stand-in: " + exchange.getRequestURI() + " failed: " + e);
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * An image upload (ImageManager) to handlers/*.php: multipart text fields (URL-encoded, with the
     * session's user_id and token) and one image part. The image is kept under its file name, which the
     * resource URLs (item_res_url, ...) serve, and the handler's action gets the fields plus "file_name".
     */
    private JSONObject uploadFields(HttpExchange exchange) throws Exception {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        String data = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        JSONObject body = new JSONObject();
        for (String part : data.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, part.lastIndexOf("\r\n"));
            int fileAt = headers.indexOf("filename=\"");
            if (fileAt >= 0) {
                String fileName = headers.substring(fileAt + 10, headers.indexOf('"', fileAt + 10));
                synchronized (this) {
                    images.put(fileName, content.getBytes(StandardCharsets.ISO_8859_1));
                }
                body.put("file_name", fileName);
            } else {
                String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                body.put(name, URLDecoder.decode(new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8), StandardCharsets.UTF_8));
            }
        }
        return body;
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String part : raw.split("&")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    map.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private JSONObject sessionUser(String userId, String token) throws Exception {
        JSONObject user = userId == null ? null : find("users", "user_id", userId);
        if (user == null || token == null || !token.equals(md5(userId + user.getString("password_md5")))) {
            return null;
        }
        return user;
    }

    // ---- store ----

    List<JSONObject> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    JSONObject find(String table, String key, String value) {
        for (JSONObject row : table(table)) {
            if (value != null && value.equalsIgnoreCase(row.optString(key, null))) {
                return row;
            }
        }
        return null;
    }

    List<JSONObject> findAll(String table, String key, String value) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : table(table)) {
            if (value != null && value.equals(row.optString(key, null))) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** Stores a row under a new id in idKey (one that no stored or seeded row has) and returns it. */
    JSONObject insert(String table, String idKey, JSONObject row) throws Exception {
        int id = lastIds.merge(table, 1, Integer::sum);
        while (find(table, idKey, String.valueOf(id)) != null) {
            id = lastIds.merge(table, 1, Integer::sum);
        }
        row.put(idKey, String.valueOf(id));
        table(table).add(row);
        return row;
    }

    static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    static String format(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }

    /** The stored row with this id, when it belongs to the shop. */
    JSONObject shopRow(String table, String idKey, String id, String shopId) throws Failure {
        JSONObject row = find(table, idKey, id);
        if (row == null || !row.optString("shop_id").equals(shopId)) {
            throw new Failure("no " + idKey + " " + id);
        }
        return row;
    }

    /** The row with just those of the keys that it holds. */
    JSONObject pick(JSONObject row, String[] keys) throws Exception {
        JSONObject out = new JSONObject();
        for (String key : keys) {
            if (row.has(key)) {
                out.put(key, row.get(key));
            }
        }
        return out;
    }

    /** Each row with just those of the keys that it holds. */
    JSONArray list(List<JSONObject> rows, String[] keys) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject row : rows) {
            out.put(pick(row, keys));
        }
        return out;
    }

    /** The row with just these keys, as the app's data class reads them (a seeded row may lack one: empty). */
    JSONObject only(JSONObject row, String[] keys) throws Exception {
        JSONObject json = new JSONObject();
        for (String key : keys) {
            json.put(key, row.has(key) ? row.get(key) : "");
        }
        return json;
    }

    /** Rows in the order they were stored, newest first (the screens put new entries at the top). */
    List<JSONObject> newestFirst(List<JSONObject> rows) {
        List<JSONObject> out = new ArrayList<>(rows);
        Collections.reverse(out);
        return out;
    }

    /** The page that the request's offset and count ask for. */
    List<JSONObject> page(List<JSONObject> rows, JSONObject body) {
        int offset = Math.min(Math.max(body.optInt("offset", 0), 0), rows.size());
        int count = body.optInt("count", rows.size());
        return rows.subList(offset, Math.min(rows.size(), offset + Math.max(count, 0)));
    }

    /** Whether the text holds the keywords, letter case aside (no keywords: any text does). */
    boolean contains(String text, String keywords) {
        return keywords.trim().isEmpty() || text.toLowerCase(Locale.ROOT).contains(keywords.trim().toLowerCase(Locale.ROOT));
    }

    /** A new random code of letters and digits that are not mistaken for one another (no I, O, 0 or 1). */
    String code(int length) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < length; i++) {
            code.append(CODE_LETTERS.charAt(random.nextInt(CODE_LETTERS.length())));
        }
        return code.toString();
    }

    /** An amount of money rounded half up to the cent. */
    static double round(double value) {
        return java.math.BigDecimal.valueOf(value).setScale(2, java.math.RoundingMode.HALF_UP).doubleValue();
    }

    // ---- account, sign-up, log-in and home ----

    private void registerAccountActions() {
        actions.put("register/load", (user, body) -> new JSONObject()
                .put("currencies", currencies())
                .put("mode", captchaMode ? "captcha" : "normal"));
        actions.put("register/register", (user, body) -> register(body));
        actions.put("register/register_with_captcha", (user, body) -> {
            String expected = captchas.remove(body.optString("request_token"));
            if (expected == null || !expected.equalsIgnoreCase(body.optString("captcha_value"))) {
                return "INVALID_CAPTCHA";
            }
            return register(body);
        });
        actions.put("main/login", (user, body) -> login(body));
        actions.put("main/load_init_data_3", (user, body) -> initData(user));
        actions.put("home/load_data", (user, body) -> homeData(user, shopOf(user, body.optString("shop_id"))));
        actions.put("create_shop/create_shop_2", (user, body) -> createShop(user, body));
        actions.put("change_password/update_password", (user, body) -> {
            if (!md5(body.optString("old_password")).equals(user.getString("password_md5"))) {
                return "INCORR_PASSWORD";
            }
            if (body.optString("old_password").equals(body.optString("new_password"))) {
                return "PASSWORDS_SAME";
            }
            user.put("password_md5", md5(body.optString("new_password")));
            user.put("password_expiry_date", format(DAY, System.currentTimeMillis() + 365L * 24 * 3600 * 1000));
            return "SUCCESS";
        });
        actions.put("forgot_password/send_reset_email", (user, body) -> {
            String email = body.optString("email");
            if (find("users", "email", email) == null) {
                return "NOT_EXIST";
            }
            Long last = resetEmailTimes.get(email.toLowerCase(Locale.US));
            if (last != null && System.currentTimeMillis() - last < 60_000) {
                return "WAIT";
            }
            resetEmailTimes.put(email.toLowerCase(Locale.US), System.currentTimeMillis());
            return "SUCCESS";
        });
        actions.put("user/load", (user, body) -> {
            JSONArray zones = new JSONArray();
            for (String id : TimeZone.getAvailableIDs()) {
                if (id.equals(user.optString("timezone")) || id.contains("/") && !id.startsWith("Etc/") && !id.startsWith("SystemV/")) {
                    zones.put(new JSONObject().put("time_zone", id).put("display_name", id));
                }
            }
            return new JSONObject().put("timezones", zones);
        });
        actions.put("user/update_timezone", (user, body) -> {
            user.put("timezone", body.optString("timezone"));
            return "SUCCESS";
        });
    }

    private Object register(JSONObject body) throws Exception {
        String username = body.optString("username").trim();
        String email = body.optString("email").trim();
        if (find("users", "email", email) != null) {
            return "EMAIL_EXIST";
        }
        if (find("users", "user_name", username) != null) {
            return "USERNAME_EXIST";
        }
        JSONObject user = new JSONObject()
                .put("user_name", username)
                .put("email", email)
                .put("email_verified", "0")
                .put("country_code", "")
                .put("country_number", "")
                .put("mobile_number", "")
                .put("timezone", TimeZone.getDefault().getID())
                .put("default_shop_id", "-1")
                .put("referral_username", "")
                .put("referral_benefit_shop_id", "-1")
                .put("currency", body.optString("currency"))
                .put("time_offset", body.optString("time_offset"))
                .put("password_md5", md5(body.optString("password")))
                .put("password_expiry_date", format(DAY, System.currentTimeMillis() + 365L * 24 * 3600 * 1000))
                .put("created", format(TIME, System.currentTimeMillis()));
        insert("users", "user_id", user);
        return "SUCCESS";
    }

    private Object login(JSONObject body) throws Exception {
        String name = body.optString("username").trim();
        JSONObject user = find("users", "user_name", name);
        if (user == null) {
            user = find("users", "email", name);
        }
        if (user == null || !user.getString("password_md5").equals(md5(body.optString("password")))) {
            return new JSONObject().put("login_state", "INCORR_LOGIN_INFO");
        }
        return userJson(user).put("login_state", "SUCCESS");
    }

    /** The user as the app's UserItem reads it: every stored key but the password. */
    JSONObject userJson(JSONObject user) throws Exception {
        JSONObject out = new JSONObject(user.toString());
        out.remove("password_md5");
        return out;
    }

    private Object initData(JSONObject user) throws Exception {
        JSONObject data = new JSONObject()
                .put("user", userJson(user))
                .put("item_res_url", "http://res.staging-store.example/item")
                .put("shop_res_url", "http://res.staging-store.example/shop")
                .put("order_res_url", "http://res.staging-store.example/order")
                .put("currencies", currencies());
        JSONObject shop = defaultShop(user);
        if (shop == null) {
            data.put("shop", new JSONObject().put("shop_id", "-1"));
            data.put("shop_configuration", configuration(null));
            return data;
        }
        JSONObject home = homeData(user, shop);
        for (java.util.Iterator<String> keys = home.keys(); keys.hasNext(); ) {
            String key = keys.next();
            data.put(key, home.get(key));
        }
        return data;
    }

    /** The user's default shop, else the first one the user owns, else the first one the user manages as staff. */
    JSONObject defaultShop(JSONObject user) throws Exception {
        JSONObject shop = find("shops", "shop_id", user.optString("default_shop_id", null));
        if (shop == null) {
            List<JSONObject> own = findAll("shops", "user_id", user.getString("user_id"));
            shop = own.isEmpty() ? null : own.get(0);
        }
        for (JSONObject access : findAll("user_shop_accesses", "user_id", user.getString("user_id"))) {
            if (shop == null && "1".equals(access.optString("store_manager_role"))) {
                shop = find("shops", "shop_id", access.getString("shop_id"));
            }
        }
        return shop;
    }

    /** The shop that the request names, when this user may work in it: its owner or one of its store managers. */
    JSONObject shopOf(JSONObject user, String shopId) throws Exception {
        JSONObject shop = find("shops", "shop_id", shopId);
        boolean manager = false;
        for (JSONObject access : findAll("user_shop_accesses", "user_id", user.getString("user_id"))) {
            manager |= access.optString("shop_id").equals(shopId) && access.optString("store_manager_role").equals("1");
        }
        if (shop == null || !manager && !shop.getString("user_id").equals(user.getString("user_id"))) {
            throw new Failure("no access to shop " + shopId);
        }
        return shop;
    }

    /** The shop that the request names, when this user owns it (what only the owner may do). */
    JSONObject ownShop(JSONObject user, String shopId) throws Exception {
        JSONObject shop = shopOf(user, shopId);
        if (!shop.getString("user_id").equals(user.getString("user_id"))) {
            throw new Failure("only the owner may do this in shop " + shopId);
        }
        return shop;
    }

    JSONObject homeData(JSONObject user, JSONObject shop) throws Exception {
        long now = System.currentTimeMillis();
        double dayOrders = 0, weekOnline = 0, weekPos = 0;
        String dayAgo = format(TIME, now - 24L * 3600 * 1000);
        String weekAgo = format(TIME, now - 7L * 24 * 3600 * 1000);
        for (JSONObject order : findAll("orders", "shop_id", shop.getString("shop_id"))) {
            String created = order.optString("order_time");
            if (created.compareTo(dayAgo) >= 0) {
                dayOrders++;
            }
            if (created.compareTo(weekAgo) >= 0 && ReportActions.SALE_STATUSES.contains(order.optString("status"))) {
                weekOnline += order.optDouble("amount", 0);
            }
        }
        for (JSONObject sale : findAll("pos_sales", "shop_id", shop.getString("shop_id"))) {
            if (sale.optString("sale_print_time").compareTo(weekAgo) >= 0) {
                weekPos += sale.optDouble("amount", 0);
            }
        }
        int unread = 0;
        for (JSONObject thread : findAll("support_threads", "shop_id", shop.getString("shop_id"))) {
            if ("1".equals(thread.optString("unread"))) {
                unread++;
            }
        }
        return new JSONObject()
                .put("shop", shop)
                .put("shop_subscription", subscription(shop))
                .put("unread_support_thread_count", String.valueOf(unread))
                .put("last_24_hr_order_count", dayOrders)
                .put("week_online_sales", weekOnline)
                .put("week_pos_sales", weekPos)
                .put("shop_configuration", configuration(shop));
    }

    /** No record ("-1") until a test sets a subscription or trial: the stand-in takes no payment. */
    JSONObject subscription(JSONObject shop) throws Exception {
        JSONObject subscription = find("subscriptions", "shop_id", shop.getString("shop_id"));
        return subscription == null ? new JSONObject().put("shop_subscription_id", "-1") : subscription;
    }

    /** Money display follows the sale currency's own custom, unless the shop set it (shop_configurations). */
    JSONObject configuration(JSONObject shop) throws Exception {
        String currency = shop == null ? "USD" : shop.optString("sale_currency", "USD");
        boolean comma = currency.equals("EUR") || currency.equals("BRL") || currency.equals("IDR");
        JSONObject set = shop == null ? null : find("shop_configurations", "shop_id", shop.getString("shop_id"));
        return new JSONObject()
                .put("decimal_point", set != null && set.has("decimal_point") ? set.getString("decimal_point") : comma ? "," : ".")
                .put("currency_symbol_before_amount", set != null && set.has("currency_symbol_before_amount") ? set.getString("currency_symbol_before_amount") : currency.equals("EUR") ? "0" : "1");
    }

    private Object createShop(JSONObject user, JSONObject body) throws Exception {
        String code = body.optString("shop_code").trim();
        if (find("shops", "shop_code", code) != null) {
            return new JSONObject().put("shop", new JSONObject().put("shop_id", "0"));
        }
        JSONObject shop = new JSONObject()
                .put("user_id", user.getString("user_id"))
                .put("shop_code", code)
                .put("shop_name", body.optString("shop_name").trim())
                .put("sale_currency", body.optString("sale_currency"))
                .put("shop_logo", "")
                .put("shop_description", "")
                .put("contact_details", "")
                .put("shop_layout", "")
                .put("shop_language", "ZH_CN")
                .put("exchange_currency", "")
                .put("stock_mode", "DISABLED")
                .put("tax_rule", "DISABLED")
                .put("tax_name", "")
                .put("tax_rate", 0)
                .put("enable_pick_up", "0")
                .put("free_shipping", "DISABLED")
                .put("free_shipping_rule", "DISABLED")
                .put("free_shipping_minimum_order_amount", "")
                .put("free_shipping_minimum_order_items", "")
                .put("free_shipping_minimum_order_weight", "")
                .put("disable_customer_order", "0")
                .put("disable_customer_order_notes", "")
                .put("enable_guest_checkout", "0")
                .put("shopping_cart_notes", "")
                .put("closed", "0")
                .put("close_notes", "")
                .put("passcode", "")
                .put("bank_account", "")
                .put("paypal_account", "")
                .put("enable_paypal", "0")
                .put("wx_payment_qrcode", "")
                .put("wx_payment_auto_exchange", "0")
                .put("alipay_payment_qrcode", "")
                .put("alipay_payment_auto_exchange", "0")
                .put("other_payment_qrcode", "")
                .put("other_payment_qrcode_title", "")
                .put("site_theme_id", "")
                .put("site_domain", "")
                .put("site_announcement", "")
                .put("enable_site_desktop_slider", "0")
                .put("enable_site_mobile_slider", "0")
                .put("default_shop", user.getString("default_shop_id").equals("-1") ? "1" : "0");
        insert("shops", "shop_id", shop);
        if (shop.getString("default_shop").equals("1")) {
            user.put("default_shop_id", shop.getString("shop_id"));
        }
        return homeData(user, shop);
    }

    // ---- reference data ----

    private static final String[][] CURRENCIES = {
            {"USD", "美元", "美国", "$"}, {"CNY", "人民币", "中国", "¥"}, {"HKD", "港币", "香港", "HK$"},
            {"TWD", "新台币", "台湾", "NT$"}, {"EUR", "欧元", "欧盟", "€"}, {"GBP", "英镑", "英国", "£"},
            {"JPY", "日元", "日本", "¥"}, {"AUD", "澳元", "澳大利亚", "A$"}, {"CAD", "加元", "加拿大", "C$"},
            {"NZD", "新西兰元", "新西兰", "NZ$"}, {"SGD", "新加坡元", "新加坡", "S$"}, {"MYR", "马币", "马来西亚", "RM"},
    };

    JSONArray currencies() throws Exception {
        JSONArray list = new JSONArray();
        for (String[] c : CURRENCIES) {
            list.put(new JSONObject().put("currency_code", c[0]).put("currency_name", c[1])
                    .put("country", c[2]).put("currency_symbol", c[3]));
        }
        return list;
    }

    /** Whether the code is one of the currencies that the app offers. */
    boolean isCurrency(String code) throws Exception {
        JSONArray currencies = currencies();
        for (int i = 0; i < currencies.length(); i++) {
            if (currencies.getJSONObject(i).getString("currency_code").equals(code)) {
                return true;
            }
        }
        return false;
    }

    /** A PNG with a new random code for the token; register_with_captcha checks the answer. */
    private byte[] captchaImage(String requestToken) throws IOException {
        String text = String.valueOf(1000 + random.nextInt(9000));
        synchronized (this) {
            captchas.put(requestToken, text);
        }
        BufferedImage image = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 40);
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26));
        g.drawString(text, 28, 30);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
