/*
 * STAND-IN (see StandInServer): the shop backend's actions for the point of sale.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The point of sale works on what is stored:
 * - POS names and prices are the pos_* keys of the shop's "items" and "item_variations" rows (null:
 *   the till uses the item's own value); the item lists and searches are the item section's;
 * - the shortlist (the till's quick keys) is "pos_shortlist_items" (PosShortlistItemItem's keys plus
 *   shop_id), in position order, its names read from the item it names;
 * - sale records are the shop's "pos_sales" (PosSaleItem's keys plus shop_id), newest first, and the
 *   sales insight adds up their amounts by the day of sale_print_time.
 */
final class PosActions {
    private PosActions() {
    }

    /** Most items the till's shortlist holds; add_pos_shortlist_item/add answers "-2" beyond it. */
    private static final int MAX_SHORTLIST_ITEMS = 50;

    static void register(StandInServer s) {
        // The POS item lists are the item section's searches, with the same categories to pick from.
        s.actions.put("pos_item/load", (user, body) -> categories(s, user, body));
        s.actions.put("pos_item/search_items", (user, body) -> s.actions.get("search_item/search_items").run(user, body));
        s.actions.put("pos_item/search_items_by_sku", (user, body) -> s.actions.get("search_item/search_items_by_sku").run(user, body));
        s.actions.put("add_pos_shortlist_item/load", (user, body) -> categories(s, user, body));
        s.actions.put("add_pos_shortlist_item/search_items", (user, body) -> s.actions.get("search_item/search_items").run(user, body));
        s.actions.put("add_pos_shortlist_item/search_items_by_sku", (user, body) -> s.actions.get("search_item/search_items_by_sku").run(user, body));

        s.actions.put("pos_item_details/update", (user, body) -> {
            JSONObject item = ItemActions.itemOf(s, user, body);
            item.put("pos_item_name", value(body, "item_name"));
            setPosPrices(item, body);
            return "SUCCESS";
        });
        s.actions.put("pos_item_variation/update_name", (user, body) -> {
            ItemActions.itemOf(s, user, body).put("pos_item_name", value(body, "item_name"));
            return "SUCCESS";
        });
        s.actions.put("pos_item_variation_details/update", (user, body) -> {
            JSONObject item = ItemActions.itemOf(s, user, body);
            for (JSONObject variation : s.findAll("item_variations", "item_id", item.getString("item_id"))) {
                if (variation.getString("item_variation_id").equals(body.optString("variation_id"))) {
                    setPosPrices(variation, body);
                    return "SUCCESS";
                }
            }
            throw new StandInServer.Failure("no variation " + body.optString("variation_id"));
        });
        s.actions.put("pos_item_variation_details/bulk_update", (user, body) -> {
            JSONObject item = ItemActions.itemOf(s, user, body);
            for (JSONObject variation : s.findAll("item_variations", "item_id", item.getString("item_id"))) {
                setPosPrices(variation, body);
            }
            return "SUCCESS";
        });

        registerShortlistActions(s);

        s.actions.put("pos_sale_record/search", (user, body) -> {
            String shopId = s.shopOf(user, body.optString("shop_id")).getString("shop_id");
            String keyword = body.optString("keyword").trim().toLowerCase(Locale.ROOT);
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject sale : s.findAll("pos_sales", "shop_id", shopId)) {
                if (keyword.isEmpty() || holds(sale, keyword)) {
                    found.add(sale);
                }
            }
            found.sort((a, b) -> b.optString("sale_print_time").compareTo(a.optString("sale_print_time")));
            int offset = Math.max(0, body.optInt("offset", 0));
            JSONArray records = new JSONArray();
            for (int i = offset; i < found.size() && i < offset + body.optInt("count", 20); i++) {
                JSONObject record = new JSONObject(found.get(i).toString());
                record.remove("shop_id");
                records.put(record);
            }
            return new JSONObject().put("sale_count", found.size()).put("sale_records", records);
        });

        s.actions.put("pos_sales_insight/load", (user, body) -> {
            String shopId = s.shopOf(user, body.optString("shop_id")).getString("shop_id");
            JSONArray dates = body.optJSONArray("dates");
            JSONArray days = new JSONArray();
            for (int i = 0; dates != null && i < dates.length(); i++) {
                double sales = 0;
                for (JSONObject sale : s.findAll("pos_sales", "shop_id", shopId)) {
                    if (sale.optString("sale_print_time").startsWith(dates.getString(i))) {
                        sales += sale.optDouble("amount", 0);
                    }
                }
                days.put(new JSONObject().put("date", dates.getString(i)).put("sales", sales));
            }
            return days;
        });
    }

    private static void registerShortlistActions(StandInServer s) {
        s.actions.put("pos_shortlist_item/load", (user, body) -> {
            JSONArray list = new JSONArray();
            for (JSONObject entry : shortlist(s, s.shopOf(user, body.optString("shop_id")).getString("shop_id"))) {
                list.put(shortlistJson(entry));
            }
            return list;
        });
        s.actions.put("add_pos_shortlist_item/add", (user, body) -> {
            JSONObject item = ItemActions.itemOf(s, user, body);
            List<JSONObject> entries = shortlist(s, item.getString("shop_id"));
            for (JSONObject entry : entries) {
                if (entry.getString("item_id").equals(item.getString("item_id"))) {
                    return new JSONObject().put("pos_shortlist_item_id", "0");
                }
            }
            if (entries.size() >= MAX_SHORTLIST_ITEMS) {
                return new JSONObject().put("pos_shortlist_item_id", "-2");
            }
            int last = 0;
            for (JSONObject entry : entries) {
                last = Math.max(last, entry.optInt("position"));
            }
            JSONObject entry = s.insert("pos_shortlist_items", "pos_shortlist_item_id", new JSONObject()
                    .put("shop_id", item.getString("shop_id"))
                    .put("item_id", item.getString("item_id"))
                    .put("item_name", item.getString("item_name"))
                    .put("pos_item_name", item.opt("pos_item_name") == null ? JSONObject.NULL : item.get("pos_item_name"))
                    .put("position", String.valueOf(last + 1)));
            return shortlistJson(entry);
        });
        s.actions.put("pos_shortlist_item/delete", (user, body) -> {
            s.table("pos_shortlist_items").remove(shortlistEntry(s, user, body));
            return "SUCCESS";
        });
        s.actions.put("pos_shortlist_item/move_up", (user, body) -> move(s, user, body, -1));
        s.actions.put("pos_shortlist_item/move_down", (user, body) -> move(s, user, body, 1));
    }

    private static JSONObject categories(StandInServer s, JSONObject user, JSONObject body) throws Exception {
        s.shopOf(user, body.optString("shop_id"));
        return new JSONObject().put("categories", ItemActions.pickerCategories(s, body.optString("shop_id")));
    }

    /** Swaps the entry's position with the one before (-1) or after (1) it; an end entry stays. */
    private static Object move(StandInServer s, JSONObject user, JSONObject body, int step) throws Exception {
        JSONObject entry = shortlistEntry(s, user, body);
        List<JSONObject> entries = shortlist(s, entry.getString("shop_id"));
        int at = entries.indexOf(entry);
        if (at + step >= 0 && at + step < entries.size()) {
            JSONObject other = entries.get(at + step);
            String position = entry.getString("position");
            entry.put("position", other.getString("position"));
            other.put("position", position);
        }
        return "SUCCESS";
    }

    /** The shop's shortlist in position order; entries whose item is gone are dropped, the others take the item's current names. */
    private static List<JSONObject> shortlist(StandInServer s, String shopId) throws Exception {
        List<JSONObject> entries = new ArrayList<>();
        for (JSONObject entry : new ArrayList<>(s.findAll("pos_shortlist_items", "shop_id", shopId))) {
            JSONObject item = s.find("items", "item_id", entry.getString("item_id"));
            if (item == null || !item.getString("shop_id").equals(shopId)) {
                s.table("pos_shortlist_items").remove(entry);
                continue;
            }
            entry.put("item_name", item.getString("item_name"));
            entry.put("pos_item_name", item.opt("pos_item_name") == null ? JSONObject.NULL : item.get("pos_item_name"));
            entries.add(entry);
        }
        entries.sort((a, b) -> Integer.compare(a.optInt("position"), b.optInt("position")));
        return entries;
    }

    /** The shortlist entry that body's shortlist_item_id names, in a shop that this user may work in. */
    private static JSONObject shortlistEntry(StandInServer s, JSONObject user, JSONObject body) throws Exception {
        String shopId = s.shopOf(user, body.optString("shop_id")).getString("shop_id");
        JSONObject entry = s.find("pos_shortlist_items", "pos_shortlist_item_id", body.optString("shortlist_item_id"));
        if (entry == null || !entry.getString("shop_id").equals(shopId)) {
            throw new StandInServer.Failure("no shortlist item " + body.optString("shortlist_item_id"));
        }
        return entry;
    }

    private static JSONObject shortlistJson(JSONObject entry) throws Exception {
        JSONObject out = new JSONObject(entry.toString());
        out.remove("shop_id");
        return out;
    }

    /** The POS price, on-sale price and on-sale expiry that body sets (null: the till uses the row's own). */
    private static void setPosPrices(JSONObject row, JSONObject body) throws Exception {
        row.put("pos_price", value(body, "price"));
        row.put("pos_on_sale_price", value(body, "on_sale_price"));
        row.put("pos_on_sale_expiry_date", value(body, "on_sale_expiry"));
    }

    /** A value of the request as sent, JSON null for a null or missing one. */
    private static Object value(JSONObject body, String key) throws Exception {
        return body.isNull(key) ? JSONObject.NULL : body.get(key);
    }

    /** Whether the sale's number or one of its items' names holds the keyword. */
    private static boolean holds(JSONObject sale, String keyword) throws Exception {
        if (sale.optString("sale_number").toLowerCase(Locale.ROOT).contains(keyword)) {
            return true;
        }
        JSONArray lines = sale.optJSONArray("items");
        for (int i = 0; lines != null && i < lines.length(); i++) {
            if (lines.getJSONObject(i).optString("item_name").toLowerCase(Locale.ROOT).contains(keyword)) {
                return true;
            }
        }
        return false;
    }
}
