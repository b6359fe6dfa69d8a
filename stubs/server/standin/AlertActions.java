/*
 * STAND-IN (see StandInServer): the shop backend's actions for alerts: low stock and expiring items.
 */
package standin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Low stock: an item is low on stock when its own stock is at or under its low_stock_threshold, or, for
 * an item with variations, when one of its variations' stock is at or under that variation's threshold
 * (rows of "items" and "item_variations"). Expiry records are rows of "expiring_items" (ExpiringItemItem's
 * keys, with item_id and shop_id); a record is listed as expiring once its alert date has come.
 */
final class AlertActions {
    private AlertActions() {
    }

    /** Most expiry records an item holds; the app has a message for a full item ("-2") but names no number. */
    private static final int MAX_EXPIRING_ITEMS = 100;

    static void register(StandInServer s) {
        s.actions.put("low_stock_item/get_low_stock_items", (user, body) -> {
            String shopId = s.shopOf(user, body.optString("shop_id")).getString("shop_id");
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject item : ItemActions.shopItems(s, shopId, body.optString("keywords"), "-1")) {
                if (lowOnStock(s, item)) {
                    rows.add(item);
                }
            }
            return ItemActions.itemPage(s, rows, body);
        });

        // The low-stock and the expiry settings search the shop's items alike.
        for (String screen : new String[]{"low_stock_item_setting", "expiring_item_setting"}) {
            s.actions.put(screen + "/load", (user, body) -> {
                String shopId = s.shopOf(user, body.optString("shop_id")).getString("shop_id");
                return new JSONObject().put("categories", ItemActions.pickerCategories(s, shopId));
            });
            s.actions.put(screen + "/search_items", (user, body) -> {
                String shopId = s.shopOf(user, body.optString("shop_id")).getString("shop_id");
                return ItemActions.itemPage(s, ItemActions.shopItems(s, shopId, body.optString("keywords"), body.optString("category_id", "-1")), body);
            });
            s.actions.put(screen + "/search_items_by_sku", (user, body) -> {
                String shopId = s.shopOf(user, body.optString("shop_id")).getString("shop_id");
                JSONArray items = new JSONArray();
                for (JSONObject item : ItemActions.shopItems(s, shopId, "", "-1")) {
                    if (ItemActions.hasSku(s, item, body.optString("sku").trim())) {
                        items.put(ItemActions.itemJson(s, item));
                    }
                }
                return new JSONObject().put("items", items);
            });
        }

        // An empty item_variation sets the item's own threshold, a variation value sets that variation's.
        s.actions.put("edit_item_low_stock_threshold/update_threshold", (user, body) -> {
            JSONObject item = ItemActions.itemOf(s, user, body);
            String threshold = threshold(body);
            String value = body.optString("item_variation");
            if (value.isEmpty()) {
                item.put("low_stock_threshold", threshold);
                return "SUCCESS";
            }
            for (JSONObject variation : s.findAll("item_variations", "item_id", item.getString("item_id"))) {
                if (variation.optString("variation_value").equals(value)) {
                    variation.put("low_stock_threshold", threshold);
                    return "SUCCESS";
                }
            }
            throw new StandInServer.Failure("no variation " + value + " of item " + item.getString("item_id"));
        });
        s.actions.put("edit_item_low_stock_threshold/bulk_update_threshold", (user, body) -> {
            JSONObject item = ItemActions.itemOf(s, user, body);
            String threshold = threshold(body);
            for (JSONObject variation : s.findAll("item_variations", "item_id", item.getString("item_id"))) {
                variation.put("low_stock_threshold", threshold);
            }
            return "SUCCESS";
        });

        s.actions.put("expiring_item/get_expiring_items", (user, body) -> {
            String shopId = s.shopOf(user, body.optString("shop_id")).getString("shop_id");
            String today = StandInServer.format(StandInServer.DAY, System.currentTimeMillis());
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject record : s.findAll("expiring_items", "shop_id", shopId)) {
                if (record.optString("alert_date").compareTo(today) <= 0 && itemOfRecord(s, record) != null) {
                    rows.add(record);
                }
            }
            rows.sort((a, b) -> a.optString("expiry_date").compareTo(b.optString("expiry_date")));
            return recordPage(s, rows, body);
        });
        s.actions.put("expiring_item_item/get_expiring_item_items", (user, body) -> {
            JSONObject item = ItemActions.itemOf(s, user, body);
            List<JSONObject> rows = new ArrayList<>(s.findAll("expiring_items", "item_id", item.getString("item_id")));
            Collections.reverse(rows);
            return recordPage(s, rows, body);
        });
        s.actions.put("create_expiring_item_item/create_expiring_item", (user, body) -> {
            JSONObject item = ItemActions.itemOf(s, user, body);
            if (!isDay(body.optString("expiry_date")) || !isDay(body.optString("alert_date"))) {
                return new JSONObject().put("expiring_item_id", "0");
            }
            if (s.findAll("expiring_items", "item_id", item.getString("item_id")).size() >= MAX_EXPIRING_ITEMS) {
                return new JSONObject().put("expiring_item_id", "-2");
            }
            JSONObject record = s.insert("expiring_items", "expiring_item_id", new JSONObject()
                    .put("item_id", item.getString("item_id"))
                    .put("shop_id", item.getString("shop_id"))
                    .put("expiry_date", body.optString("expiry_date"))
                    .put("alert_date", body.optString("alert_date"))
                    .put("notes", body.optString("notes")));
            return recordJson(s, record, item);
        });
        s.actions.put("edit_expiring_item_item/update_expiring_item", (user, body) -> {
            JSONObject record = recordOf(s, user, body);
            if (!isDay(body.optString("expiry_date")) || !isDay(body.optString("alert_date"))) {
                return "INVALID_DATE";
            }
            record.put("expiry_date", body.optString("expiry_date"))
                    .put("alert_date", body.optString("alert_date"))
                    .put("notes", body.optString("notes"));
            return "SUCCESS";
        });
        s.actions.put("edit_expiring_item_item/delete_expiring_item", (user, body) -> {
            s.table("expiring_items").remove(recordOf(s, user, body));
            return "SUCCESS";
        });
    }

    /** Whether the item, or one of its variations, holds no more stock than its low-stock threshold. */
    private static boolean lowOnStock(StandInServer s, JSONObject item) {
        List<JSONObject> variations = s.findAll("item_variations", "item_id", item.optString("item_id"));
        if (variations.isEmpty()) {
            return item.optDouble("stock", 0) <= item.optDouble("low_stock_threshold", 0);
        }
        for (JSONObject variation : variations) {
            if (variation.optDouble("stock", 0) <= variation.optDouble("low_stock_threshold", 0)) {
                return true;
            }
        }
        return false;
    }

    /** The request's threshold as a whole number's text ("007" is kept as "7"). */
    private static String threshold(JSONObject body) throws Exception {
        try {
            return String.valueOf(Integer.parseInt(body.optString("low_stock_threshold").trim()));
        } catch (NumberFormatException e) {
            throw new StandInServer.Failure("not a whole number: " + body.optString("low_stock_threshold"));
        }
    }

    /** The item whose record this is, or null when the item is gone. */
    private static JSONObject itemOfRecord(StandInServer s, JSONObject record) {
        JSONObject item = s.find("items", "item_id", record.optString("item_id"));
        return item != null && item.optString("shop_id").equals(record.optString("shop_id")) ? item : null;
    }

    /** The expiry record that body's expiring_item_id names, in the shop that body's shop_id names. */
    private static JSONObject recordOf(StandInServer s, JSONObject user, JSONObject body) throws Exception {
        String shopId = s.shopOf(user, body.optString("shop_id")).getString("shop_id");
        JSONObject record = s.find("expiring_items", "expiring_item_id", body.optString("expiring_item_id"));
        if (record == null || !record.optString("shop_id").equals(shopId)) {
            throw new StandInServer.Failure("no expiry record " + body.optString("expiring_item_id"));
        }
        return record;
    }

    /** The record as ExpiringItemItem reads it: its keys and its item. */
    private static JSONObject recordJson(StandInServer s, JSONObject record, JSONObject item) throws Exception {
        return new JSONObject(record.toString()).put("item", ItemActions.itemJson(s, item));
    }

    private static boolean isDay(String text) {
        SimpleDateFormat format = new SimpleDateFormat(StandInServer.DAY, Locale.US);
        format.setLenient(false);
        try {
            return text.length() == StandInServer.DAY.length() && format.parse(text) != null;
        } catch (ParseException e) {
            return false;
        }
    }

    private static JSONObject recordPage(StandInServer s, List<JSONObject> rows, JSONObject body) throws Exception {
        JSONArray records = new JSONArray();
        for (JSONObject row : window(rows, body)) {
            records.put(recordJson(s, row, itemOfRecord(s, row)));
        }
        return new JSONObject().put("expiring_item_count", rows.size()).put("expiring_items", records);
    }

    /** The rows of the page that body's offset and count ask for. */
    private static List<JSONObject> window(List<JSONObject> rows, JSONObject body) {
        int offset = Math.max(0, body.optInt("offset", 0));
        int end = Math.min(rows.size(), offset + Math.max(0, body.optInt("count", 20)));
        return offset >= end ? new ArrayList<>() : rows.subList(offset, end);
    }
}
