/*
 * STAND-IN (see StandInServer): the shop backend's actions for stock requests, the shop log, item sync and referral.
 */
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stock requests live in "stock_requests" (StockRequestItem's keys: from_shop_id, to_shop_id, status,
 * notes, create_time) and their lines in "stock_request_items" (StockRequestItemItem's keys). The shop
 * names of a request are read from "shops" when it is answered. Completing a request moves the
 * requested stock from the from-shop's items (or their variations) to the to-shop's.
 * The shop log, "shop_activity_logs" (ShopActivityLogItem's keys plus shop_id), is written by the
 * backend as staff work in the shop's website and till; the app only reads it, so it comes from a seed.
 * Resellers, "resellers" (ResellerItem's keys), are likewise made outside the app. A user's referrer and
 * referral benefit shop are kept on the user's row (referral_username, referral_benefit_shop_id).
 */
final class StockLogSyncReferralActions {
    /** Most lines one stock request holds (CreateStockRequestActivity sends at most 100). */
    private static final int MAX_REQUEST_ITEMS = 100;
    /** The item keys that name another shop's records: a copied item starts without them. */
    private static final String[] SHOP_OWN_ITEM_KEYS = {"category_id", "supplier_id", "postage_template_id", "shop_tax_id"};

    private StockLogSyncReferralActions() {
    }

    static void register(StandInServer s) {
        registerStockRequests(s);
        registerShopLog(s);
        registerItemSync(s);
        registerReferral(s);
    }

    // ---- stock requests between the user's shops ----

    private static void registerStockRequests(StandInServer s) {
        s.actions.put("stock_request/get_requests", (user, body) -> {
            String shopId = enterpriseShop(s, user, body.optString("shop_id")).getString("shop_id");
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject request : s.newestFirst(s.table("stock_requests"))) {
                if (request.getString("from_shop_id").equals(shopId) || request.getString("to_shop_id").equals(shopId)) {
                    found.add(request);
                }
            }
            JSONArray requests = new JSONArray();
            for (JSONObject request : s.page(found, body)) {
                requests.put(requestJson(s, request, false));
            }
            return new JSONObject().put("request_count", found.size()).put("requests", requests);
        });
        s.actions.put("create_stock_request/get_shops", (user, body) -> {
            enterpriseShop(s, user, body.optString("shop_id"));
            return userShops(s, user);
        });
        s.actions.put("create_stock_request/create_request", (user, body) -> createRequest(s, user, body));
        s.actions.put("process_stock_request/get_request", (user, body) ->
                requestJson(s, requestOf(s, user, body), true));
        s.actions.put("process_stock_request/process_request", (user, body) -> processRequest(s, user, body));
        s.actions.put("process_stock_request/update_status", (user, body) -> {
            JSONObject request = requestOf(s, user, body);
            String status = body.optString("status");
            // The shop asked for stock rejects a request; the shop that asked cancels its own.
            String deciding = status.equals("REJECTED") ? request.getString("from_shop_id")
                    : status.equals("CANCELED") ? request.getString("to_shop_id") : null;
            if (deciding == null || !deciding.equals(body.optString("shop_id")) || !request.getString("status").equals("PENDING")) {
                return "FAILED";
            }
            request.put("status", status);
            return "SUCCESS";
        });
        s.actions.put("stock_request_search_item/search_items", (user, body) -> {
            s.shopOf(user, body.optString("shop_id"));
            return itemPage(s, ItemActions.shopItems(s, body.optString("shop_id"), body.optString("keywords"), "-1"), body);
        });
        s.actions.put("stock_request_match_item/search_items", (user, body) -> {
            s.shopOf(user, body.optString("shop_id"));
            return itemPage(s, ItemActions.shopItems(s, body.optString("shop_id"), body.optString("keywords"), "-1"), body);
        });
        s.actions.put("stock_request_view_item/get_item", (user, body) -> {
            // Only the item id is sent: the item shows when it belongs to one of the user's shops.
            JSONObject item = s.find("items", "item_id", body.optString("item_id"));
            if (item == null || !mayWorkIn(s, user, item.getString("shop_id"))) {
                return new JSONObject().put("item_id", "-1");
            }
            return ItemActions.itemJson(s, item);
        });
    }

    /** A request from the to-shop (the current one) for stock of the from-shop, with its lines as parallel lists. */
    private static Object createRequest(StandInServer s, JSONObject user, JSONObject body) throws Exception {
        JSONObject toShop = enterpriseShop(s, user, body.optString("to_shop_id"));
        JSONObject fromShop = s.shopOf(user, body.optString("from_shop_id"));
        JSONArray fromItemIds = body.optJSONArray("from_item_ids");
        JSONArray toItemIds = body.optJSONArray("to_item_ids");
        JSONArray variations = body.optJSONArray("item_variations");
        JSONArray stocks = body.optJSONArray("request_stocks");
        int count = fromItemIds == null ? 0 : fromItemIds.length();
        if (fromShop == toShop || count == 0 || count > MAX_REQUEST_ITEMS || toItemIds == null || variations == null || stocks == null
                || toItemIds.length() != count || variations.length() != count || stocks.length() != count) {
            return new JSONObject().put("stock_request_id", "0");
        }
        List<JSONObject> lines = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            JSONObject fromItem = shopItem(s, fromShop, fromItemIds.optString(i));
            JSONObject toItem = shopItem(s, toShop, toItemIds.optString(i));
            double stock = stocks.optDouble(i, 0);
            if (fromItem == null || toItem == null || !(stock > 0)) {
                return new JSONObject().put("stock_request_id", "0");
            }
            lines.add(new JSONObject()
                    .put("from_item_id", fromItem.getString("item_id"))
                    .put("from_item_name", fromItem.getString("item_name"))
                    .put("to_item_id", toItem.getString("item_id"))
                    .put("to_item_name", toItem.getString("item_name"))
                    .put("item_variation", variations.optString(i))
                    .put("request_stock", number(stock)));
        }
        JSONObject request = s.insert("stock_requests", "stock_request_id", new JSONObject()
                .put("from_shop_id", fromShop.getString("shop_id"))
                .put("to_shop_id", toShop.getString("shop_id"))
                .put("status", "PENDING")
                .put("notes", body.optString("notes"))
                .put("create_time", StandInServer.format(StandInServer.TIME, System.currentTimeMillis())));
        for (JSONObject line : lines) {
            s.insert("stock_request_items", "stock_request_item_id", line.put("stock_request_id", request.getString("stock_request_id")));
        }
        return requestJson(s, request, true);
    }

    /**
     * Completes a pending request, by the from-shop: every line's stock must be there (its item, and its
     * variation on both sides); then each line's stock moves from the from-item to the to-item.
     */
    private static Object processRequest(StandInServer s, JSONObject user, JSONObject body) throws Exception {
        JSONObject request = requestOf(s, user, body);
        if (!request.getString("from_shop_id").equals(body.optString("shop_id")) || !request.getString("status").equals("PENDING")) {
            return new JSONObject().put("request_state", "NOT_PENDING");
        }
        List<JSONObject> lines = s.findAll("stock_request_items", "stock_request_id", request.getString("stock_request_id"));
        List<JSONObject[]> moves = new ArrayList<>();
        // What the lines so far draw from each row, so that two lines can't both take the same stock.
        Map<JSONObject, Double> drawn = new IdentityHashMap<>();
        JSONArray problems = new JSONArray();
        for (JSONObject line : lines) {
            String variation = line.optString("item_variation");
            JSONObject fromItem = s.find("items", "item_id", line.getString("from_item_id"));
            JSONObject toItem = s.find("items", "item_id", line.getString("to_item_id"));
            JSONObject from = stockHolder(s, fromItem, request.getString("from_shop_id"), variation);
            JSONObject to = stockHolder(s, toItem, request.getString("to_shop_id"), variation);
            if (from == null || to == null) {
                JSONObject missing = from == null ? fromItem : toItem;
                problems.put(new JSONObject()
                        .put("code", "VARIATION_NOT_EXIST")
                        .put("item_name", missing != null ? missing.getString("item_name") : line.optString(from == null ? "from_item_name" : "to_item_name"))
                        .put("item_variation", variation));
                continue;
            }
            double requested = line.optDouble("request_stock", 0);
            double available = from.optDouble("stock", 0) - drawn.getOrDefault(from, 0.0);
            if (available < requested) {
                problems.put(new JSONObject()
                        .put("code", "STOCK_WARNING")
                        .put("item_name", fromItem.getString("item_name"))
                        .put("item_variation", variation)
                        .put("current_stock", number(available))
                        .put("request_stock", number(requested)));
                continue;
            }
            drawn.merge(from, requested, Double::sum);
            moves.add(new JSONObject[] {from, to, line});
        }
        if (problems.length() > 0) {
            return new JSONObject().put("request_state", "FAILED").put("items_state", problems);
        }
        for (JSONObject[] move : moves) {
            double requested = move[2].optDouble("request_stock", 0);
            move[0].put("stock", move[0].optDouble("stock", 0) - requested);
            move[1].put("stock", move[1].optDouble("stock", 0) + requested);
        }
        request.put("status", "COMPLETED");
        return new JSONObject().put("request_state", "SUCCESS");
    }

    /** The row whose stock a line moves: the item itself, or its variation of that value; null when there is none. */
    private static JSONObject stockHolder(StandInServer s, JSONObject item, String shopId, String variation) throws Exception {
        if (item == null || !item.optString("shop_id").equals(shopId)) {
            return null;
        }
        if (variation.isEmpty()) {
            return item;
        }
        for (JSONObject row : s.findAll("item_variations", "item_id", item.getString("item_id"))) {
            if (row.optString("variation_value").equals(variation)) {
                return row;
            }
        }
        return null;
    }

    /** The request that body's request_id names, when body's shop_id (one the user works in) is one of its two shops. */
    private static JSONObject requestOf(StandInServer s, JSONObject user, JSONObject body) throws Exception {
        String shopId = enterpriseShop(s, user, body.optString("shop_id")).getString("shop_id");
        JSONObject request = s.find("stock_requests", "stock_request_id", body.optString("request_id"));
        if (request == null || !request.getString("from_shop_id").equals(shopId) && !request.getString("to_shop_id").equals(shopId)) {
            throw new StandInServer.Failure("no stock request " + body.optString("request_id"));
        }
        return request;
    }

    /** The request as StockRequestItem reads it, with the shops' names as they are now and, when asked, its lines under "items". */
    private static JSONObject requestJson(StandInServer s, JSONObject request, boolean withItems) throws Exception {
        JSONObject out = new JSONObject(request.toString());
        out.put("from_shop_name", shopName(s, request.getString("from_shop_id")));
        out.put("to_shop_name", shopName(s, request.getString("to_shop_id")));
        if (withItems) {
            out.put("items", new JSONArray(s.findAll("stock_request_items", "stock_request_id", request.getString("stock_request_id"))));
        }
        return out;
    }

    private static String shopName(StandInServer s, String shopId) {
        JSONObject shop = s.find("shops", "shop_id", shopId);
        return shop == null ? "" : shop.optString("shop_name");
    }

    private static JSONObject shopItem(StandInServer s, JSONObject shop, String itemId) throws Exception {
        JSONObject item = s.find("items", "item_id", itemId);
        return item != null && item.getString("shop_id").equals(shop.getString("shop_id")) ? item : null;
    }

    // ---- the shop log ----

    private static void registerShopLog(StandInServer s) {
        s.actions.put("shop_log/load_usernames", (user, body) -> {
            JSONObject shop = enterpriseShop(s, user, body.optString("shop_id"));
            // The people who work in the shop: its owner and its staff.
            List<String> names = new ArrayList<>();
            names.add(s.find("users", "user_id", shop.getString("user_id")).getString("user_name"));
            for (JSONObject access : s.findAll("user_shop_accesses", "shop_id", shop.getString("shop_id"))) {
                JSONObject staff = s.find("users", "user_id", access.getString("user_id"));
                if (staff != null && !names.contains(staff.getString("user_name"))) {
                    names.add(staff.getString("user_name"));
                }
            }
            Collections.sort(names);
            return new JSONArray(names);
        });
        s.actions.put("shop_log/search_logs", (user, body) -> {
            JSONObject shop = enterpriseShop(s, user, body.optString("shop_id"));
            String username = body.optString("username").trim();
            String keyword = body.optString("keyword").trim().toLowerCase(Locale.ROOT);
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject log : s.findAll("shop_activity_logs", "shop_id", shop.getString("shop_id"))) {
                if ((username.isEmpty() || username.equalsIgnoreCase(log.optString("username")))
                        && log.optString("log_content").toLowerCase(Locale.ROOT).contains(keyword)) {
                    found.add(log);
                }
            }
            found.sort((a, b) -> b.optString("log_time").compareTo(a.optString("log_time")));
            JSONArray logs = new JSONArray();
            for (JSONObject log : s.page(found, body)) {
                logs.put(new JSONObject()
                        .put("username", log.optString("username"))
                        .put("log_time", log.optString("log_time"))
                        .put("log_content", log.optString("log_content")));
            }
            return new JSONObject().put("log_count", found.size()).put("shop_logs", logs);
        });
    }

    // ---- item sync: copying an item of another of the user's shops into the current one ----

    private static void registerItemSync(StandInServer s) {
        s.actions.put("item_sync/load_shops", (user, body) -> {
            enterpriseShop(s, user, body.optString("shop_id"));
            return userShops(s, user);
        });
        s.actions.put("item_sync/search_items", (user, body) -> {
            s.shopOf(user, body.optString("shop_id"));
            return itemPage(s, ItemActions.shopItems(s, body.optString("shop_id"), body.optString("keywords"), "-1"), body);
        });
        s.actions.put("item_sync_details/copy_item", (user, body) -> {
            String shopId = enterpriseShop(s, user, body.optString("shop_id")).getString("shop_id");
            JSONObject source = s.find("items", "item_id", body.optString("item_id"));
            if (source == null || !mayWorkIn(s, user, source.getString("shop_id")) || source.getString("shop_id").equals(shopId)) {
                throw new StandInServer.Failure("no item " + body.optString("item_id") + " in another of the user's shops");
            }
            for (JSONObject other : s.findAll("items", "shop_id", shopId)) {
                if (other.optString("item_name").equalsIgnoreCase(source.getString("item_name"))) {
                    return new JSONObject().put("item_id", "0");
                }
            }
            return ItemActions.itemJson(s, copyItem(s, source, shopId));
        });
    }

    /**
     * A new item of the shop with the source item's name, prices, SKUs, variations, description and
     * images. Stock stays with the source shop (a stock request moves it), and the category, supplier,
     * postage template and tax, which are the source shop's own, are left unset.
     */
    private static JSONObject copyItem(StandInServer s, JSONObject source, String shopId) throws Exception {
        String sourceId = source.getString("item_id");
        JSONObject item = new JSONObject(source.toString()).put("shop_id", shopId).put("stock", 0);
        item.remove("item_id");
        for (String key : SHOP_OWN_ITEM_KEYS) {
            item.put(key, "0");
        }
        s.insert("items", "item_id", item);
        String itemId = item.getString("item_id");
        for (JSONObject variation : s.findAll("item_variations", "item_id", sourceId)) {
            JSONObject copy = new JSONObject(variation.toString()).put("item_id", itemId).put("stock", 0).put("postage_template_id", "0");
            copy.remove("item_variation_id");
            s.insert("item_variations", "item_variation_id", copy);
        }
        for (JSONObject section : s.findAll("item_description_items", "item_id", sourceId)) {
            JSONObject copy = new JSONObject(section.toString()).put("item_id", itemId);
            copy.remove("section_id");
            s.insert("item_description_items", "section_id", copy);
        }
        for (JSONObject image : s.findAll("item_images", "item_id", sourceId)) {
            JSONObject copy = new JSONObject(image.toString()).put("item_id", itemId);
            copy.remove("item_image_id");
            s.insert("item_images", "item_image_id", copy);
        }
        return item;
    }

    // ---- referral ----

    private static void registerReferral(StandInServer s) {
        s.actions.put("referral_reseller/load_data", (user, body) -> {
            JSONObject reseller = s.find("resellers", "user_id", user.getString("user_id"));
            if (reseller == null) {
                reseller = new JSONObject().put("reseller_id", "-1").put("user_id", user.getString("user_id"))
                        .put("commission_rate", "0").put("balance", "0");
            }
            return new JSONObject()
                    .put("subscribed_shops", new JSONArray(paidShops(s, user)))
                    .put("reseller", reseller);
        });
        s.actions.put("referral_reseller/update_referral_benefit_shop_id", (user, body) -> {
            String shopId = body.optString("benefit_shop_id");
            for (JSONObject shop : paidShops(s, user)) {
                if (shop.getString("shop_id").equals(shopId)) {
                    user.put("referral_benefit_shop_id", shopId);
                    return "SUCCESS";
                }
            }
            throw new StandInServer.Failure("shop " + shopId + " is not a paid shop of the user");
        });
        s.actions.put("set_referral_username/set_referral_username", (user, body) -> {
            if (!user.optString("referral_username").isEmpty()) {
                return "REFERRAL_EXIST";
            }
            JSONObject referrer = s.find("users", "user_name", body.optString("referral_username").trim());
            if (referrer == null) {
                return "USERNAME_NOT_EXIST";
            }
            if (referrer == user) {
                return "SELF_REFERRAL";
            }
            user.put("referral_username", referrer.getString("user_name"));
            return "SUCCESS";
        });
    }

    /** The shops the user owns whose site or enterprise subscription is paid up (a trial is not paid). */
    private static List<JSONObject> paidShops(StandInServer s, JSONObject user) throws Exception {
        List<JSONObject> shops = new ArrayList<>();
        for (JSONObject shop : s.findAll("shops", "user_id", user.getString("user_id"))) {
            if (valid(s.subscription(shop), "site_expiry", "enterprise_expiry")) {
                shops.add(shop);
            }
        }
        return shops;
    }

    // ---- helpers ----

    /** The shop that the request names, when the user may work in it and its enterprise subscription or trial is valid. */
    private static JSONObject enterpriseShop(StandInServer s, JSONObject user, String shopId) throws Exception {
        JSONObject shop = s.shopOf(user, shopId);
        if (!valid(s.subscription(shop), "enterprise_expiry", "enterprise_trial_expiry")) {
            throw new StandInServer.Failure("shop " + shopId + " has no valid enterprise subscription");
        }
        return shop;
    }

    /** Whether one of the subscription's expiry dates is after today. */
    private static boolean valid(JSONObject subscription, String... keys) {
        String today = StandInServer.format(StandInServer.DAY, System.currentTimeMillis());
        for (String key : keys) {
            if (!subscription.isNull(key) && subscription.optString(key).compareTo(today) > 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean mayWorkIn(StandInServer s, JSONObject user, String shopId) {
        try {
            s.shopOf(user, shopId);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The shops the user owns, then those the user manages (as change_shop/get_manager_access_shops lists them). */
    private static JSONArray userShops(StandInServer s, JSONObject user) throws Exception {
        JSONArray shops = new JSONArray(s.findAll("shops", "user_id", user.getString("user_id")));
        for (JSONObject access : s.findAll("user_shop_accesses", "user_id", user.getString("user_id"))) {
            JSONObject shop = s.find("shops", "shop_id", access.getString("shop_id"));
            if (shop != null && access.optString("store_manager_role").equals("1")) {
                shops.put(shop);
            }
        }
        return shops;
    }

    private static JSONObject itemPage(StandInServer s, List<JSONObject> rows, JSONObject body) throws Exception {
        JSONArray items = new JSONArray();
        for (JSONObject row : s.page(rows, body)) {
            items.put(ItemActions.itemJson(s, row));
        }
        return new JSONObject().put("item_count", rows.size()).put("items", items);
    }

    /** A stock figure as the app shows it: 5.0 as "5", 2.5 as "2.5". */
    private static String number(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
}
