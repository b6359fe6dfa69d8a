/*
 * STAND-IN (see StandInServer): the shop backend's actions for marketing: vouchers, special offers, items on sale, free shipping.
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The shop's vouchers are rows of "vouchers" (VoucherItem's keys plus shop_id and customer_id: "0"
 * for those made here, a customer's id for those that CustomerActions makes for points); the list
 * shows them all. The uses of vouchers that the website and the till record are rows of
 * "voucher_logs" (VoucherLogItem's keys).
 * Special offers are rows of "special_offers" (SpecialOfferItem's keys plus shop_id), one an item.
 * Items on sale are the "items" rows whose on-sale expiry date (or a variation's) is after today.
 * The shop's free-shipping mode is the shop row's free_shipping; the minimums are rows of
 * "free_shipping_items" (FreeShippingItem's keys: delivery region "0" is the default, whose figure
 * the shop row's free_shipping_minimum_order_* keys also keep), one a region, holding a minimum for
 * each mode; the delivery regions are rows of "delivery_regions" (DeliveryRegionItem's keys), which
 * the postage section keeps. An item left out of free shipping has freeshipping_excluded "1".
 */
final class MarketingActions {
    private static final String[] VOUCHER_KEYS = {"voucher_id", "voucher_type", "voucher_code", "voucher_value",
            "currency", "minimum_purchase", "stock", "expired_date"};
    private static final String[] VOUCHER_LOG_KEYS = {"voucher_log_id", "shop_id", "voucher_code", "discount_amount",
            "currency", "type", "sale_number", "order_id", "log_time"};
    private static final String[] FREE_SHIPPING_KEYS = {"free_shipping_id", "shop_id", "delivery_region_id",
            "minimum_amount", "minimum_items", "minimum_weight"};
    private static final List<String> OFFER_TYPES = Arrays.asList("B1G1F", "B2G1F", "DF2M");
    private static final List<String> FREE_SHIPPING_TYPES = Arrays.asList("AMOUNT", "ITEMS", "WEIGHT");

    private MarketingActions() {
    }

    static void register(StandInServer s) {
        registerVouchers(s);
        registerSpecialOffers(s);
        registerOnSaleItems(s);
        registerFreeShipping(s);
    }

    // ---- vouchers ----

    private static void registerVouchers(StandInServer s) {
        s.actions.put("voucher/get_vouchers", (user, body) -> {
            String shopId = s.shopOf(user, body.optString("shop_id")).getString("shop_id");
            List<JSONObject> vouchers = new ArrayList<>();
            for (JSONObject voucher : s.findAll("vouchers", "shop_id", shopId)) {
                vouchers.add(0, voucher);
            }
            JSONArray page = new JSONArray();
            for (JSONObject voucher : page(vouchers, body.optInt("offset", 0), body.optInt("count", vouchers.size()))) {
                page.put(s.only(voucher, VOUCHER_KEYS));
            }
            return new JSONObject().put("voucher_count", vouchers.size()).put("vouchers", page);
        });
        s.actions.put("create_voucher/create_voucher", (user, body) -> createVoucher(s, user, body));
        s.actions.put("edit_voucher/update_stock_expiry_date", (user, body) -> {
            JSONObject voucher = voucherOf(s, user, body);
            int stock;
            try {
                stock = Integer.parseInt(body.optString("stock").trim());
            } catch (NumberFormatException notANumber) {
                return "FAILED";
            }
            if (stock < 0 || !isDate(body.optString("expiry_date"))) {
                return "FAILED";
            }
            voucher.put("stock", String.valueOf(stock));
            voucher.put("expired_date", body.optString("expiry_date"));
            return "SUCCESS";
        });
        s.actions.put("edit_voucher/delete_voucher", (user, body) -> {
            s.table("vouchers").remove(voucherOf(s, user, body));
            return "SUCCESS";
        });
        s.actions.put("voucher_log/get_voucher_log", (user, body) -> {
            String shopId = s.shopOf(user, body.optString("shop_id")).getString("shop_id");
            List<JSONObject> log = new ArrayList<>(s.findAll("voucher_logs", "shop_id", shopId));
            log.sort((a, b) -> b.optString("log_time").compareTo(a.optString("log_time")));
            JSONArray page = new JSONArray();
            for (JSONObject entry : page(log, body.optInt("offset", 0), body.optInt("count", log.size()))) {
                JSONObject out = new JSONObject();
                for (String key : VOUCHER_LOG_KEYS) {
                    if (entry.has(key)) {
                        out.put(key, entry.get(key));
                    }
                }
                page.put(out);
            }
            return new JSONObject().put("voucher_log_count", log.size()).put("voucher_log", page);
        });
    }

    /**
     * A voucher of the shop with a new code: id "-1" when its figures are not valid (a cash value
     * above the minimum purchase, a discount outside 1 to 9.99, no stock or no expiry date).
     */
    private static Object createVoucher(StandInServer s, JSONObject user, JSONObject body) throws Exception {
        String shopId = s.shopOf(user, body.optString("shop_id")).getString("shop_id");
        String type = body.optString("voucher_type");
        double value = body.optDouble("voucher_value", 0);
        double minimumPurchase = body.optDouble("minimum_purchase", 0);
        int stock;
        try {
            stock = Integer.parseInt(body.optString("stock").trim());
        } catch (NumberFormatException notANumber) {
            stock = 0;
        }
        boolean valid = type.equals("CASH") ? value > 0 && value <= minimumPurchase
                : type.equals("DISCOUNT") && value >= 1 && value <= 9.99;
        if (!valid || minimumPurchase <= 0 || stock <= 0 || !isDate(body.optString("expired_date"))) {
            return new JSONObject().put("voucher_id", "-1");
        }
        String code;
        do {
            code = s.code(10);
        } while (s.find("vouchers", "voucher_code", code) != null);
        JSONObject voucher = s.insert("vouchers", "voucher_id", new JSONObject()
                .put("shop_id", shopId)
                .put("customer_id", body.optString("customer_id", "0"))
                .put("voucher_type", type)
                .put("voucher_code", code)
                .put("voucher_value", value)
                .put("currency", body.optString("currency"))
                .put("minimum_purchase", minimumPurchase)
                .put("stock", String.valueOf(stock))
                .put("expired_date", body.optString("expired_date")));
        return s.only(voucher, VOUCHER_KEYS);
    }

    private static JSONObject voucherOf(StandInServer s, JSONObject user, JSONObject body) throws Exception {
        String shopId = s.shopOf(user, body.optString("shop_id")).getString("shop_id");
        JSONObject voucher = s.find("vouchers", "voucher_id", body.optString("voucher_id"));
        if (voucher == null || !shopId.equals(voucher.optString("shop_id"))) {
            throw new StandInServer.Failure("no voucher " + body.optString("voucher_id"));
        }
        return voucher;
    }

    // ---- special offers ----

    private static void registerSpecialOffers(StandInServer s) {
        s.actions.put("special_offer/get_specials", (user, body) -> {
            String shopId = s.shopOf(user, body.optString("shop_id")).getString("shop_id");
            List<JSONObject> offers = new ArrayList<>();
            for (JSONObject offer : s.findAll("special_offers", "shop_id", shopId)) {
                offers.add(0, offer);
            }
            JSONArray page = new JSONArray();
            for (JSONObject offer : page(offers, body.optInt("record_offset", 0), body.optInt("record_count", offers.size()))) {
                page.put(offerJson(s, offer));
            }
            return new JSONObject().put("special_offer_count", offers.size()).put("special_offers", page);
        });
        s.actions.put("edit_special_offer/get_special_offer", (user, body) -> {
            JSONObject offer = offerOf(s, ItemActions.itemOf(s, user, body));
            return offer == null ? new JSONArray() : new JSONArray().put(offerJson(s, offer));
        });
        s.actions.put("edit_special_offer/update_special_offer", (user, body) -> {
            JSONObject item = ItemActions.itemOf(s, user, body);
            String type = body.optString("offer_type");
            double discount = body.optDouble("discount", 1);
            if (!OFFER_TYPES.contains(type) || type.equals("DF2M") && (discount < 0 || discount > 1)) {
                return new JSONObject().put("add_offer_state", "FAILED").put("special_offers", new JSONArray());
            }
            JSONObject offer = offerOf(s, item);
            if (offer == null) {
                offer = new JSONObject().put("shop_id", item.getString("shop_id")).put("item_id", item.getString("item_id"));
                s.table("special_offers").add(offer);
            }
            offer.put("offer_type", type);
            offer.put("include_first", type.equals("DF2M") ? body.optInt("include_first", 0) : 0);
            offer.put("discount", type.equals("DF2M") ? discount : 1);
            return new JSONObject().put("add_offer_state", "SUCCESS").put("special_offers", new JSONArray().put(offerJson(s, offer)));
        });
        s.actions.put("edit_special_offer/delete_special_offer", (user, body) -> {
            JSONObject offer = offerOf(s, ItemActions.itemOf(s, user, body));
            if (offer != null) {
                s.table("special_offers").remove(offer);
            }
            return "SUCCESS";
        });
        registerItemPicker(s, "special_offer_select_item");
    }

    private static JSONObject offerOf(StandInServer s, JSONObject item) {
        for (JSONObject offer : s.findAll("special_offers", "item_id", item.optString("item_id"))) {
            if (offer.optString("shop_id").equals(item.optString("shop_id"))) {
                return offer;
            }
        }
        return null;
    }

    /** The offer as SpecialOfferItem reads it, with its item ("-1" when the item is gone). */
    private static JSONObject offerJson(StandInServer s, JSONObject offer) throws Exception {
        JSONObject item = s.find("items", "item_id", offer.getString("item_id"));
        return new JSONObject()
                .put("item_id", offer.getString("item_id"))
                .put("offer_type", offer.optString("offer_type"))
                .put("include_first", offer.optInt("include_first", 0))
                .put("discount", offer.optDouble("discount", 1))
                .put("item", item == null ? new JSONObject().put("item_id", "-1") : ItemActions.itemJson(s, item));
    }

    // ---- items on sale ----

    private static void registerOnSaleItems(StandInServer s) {
        s.actions.put("on_sale_item/get_on_sale_items", (user, body) -> {
            String shopId = s.shopOf(user, body.optString("shop_id")).getString("shop_id");
            String today = StandInServer.format(StandInServer.DAY, System.currentTimeMillis());
            List<JSONObject> onSale = new ArrayList<>();
            for (JSONObject item : ItemActions.shopItems(s, shopId, "", "-1")) {
                boolean sale = after(item.optString("on_sale_expiry_date"), today);
                for (JSONObject variation : s.findAll("item_variations", "item_id", item.getString("item_id"))) {
                    sale |= after(variation.optString("on_sale_expiry_date"), today);
                }
                if (sale) {
                    onSale.add(item);
                }
            }
            JSONArray page = new JSONArray();
            for (JSONObject item : page(onSale, body.optInt("record_offset", 0), body.optInt("record_count", onSale.size()))) {
                page.put(ItemActions.itemJson(s, item));
            }
            return new JSONObject().put("on_sale_item_count", onSale.size()).put("on_sale_items", page);
        });
        registerItemPicker(s, "on_sale_item_select_item");
    }

    /** A yyyy-MM-dd date later than the day given. */
    private static boolean after(String date, String day) {
        return isDate(date) && date.substring(0, 10).compareTo(day) > 0;
    }

    /** The item pickers of special offers and items on sale: categories, then a name/SKU search by category, or a SKU. */
    private static void registerItemPicker(StandInServer s, String screen) {
        s.actions.put(screen + "/load", (user, body) -> {
            String shopId = s.shopOf(user, body.optString("shop_id")).getString("shop_id");
            return new JSONObject().put("categories", ItemActions.pickerCategories(s, shopId));
        });
        s.actions.put(screen + "/search_items", (user, body) -> searchItems(s, user, body));
        s.actions.put(screen + "/search_items_by_sku", (user, body) -> {
            String shopId = s.shopOf(user, body.optString("shop_id")).getString("shop_id");
            String sku = body.optString("sku").trim();
            JSONArray items = new JSONArray();
            for (JSONObject item : ItemActions.shopItems(s, shopId, "", "-1")) {
                boolean found = !sku.isEmpty() && item.optString("sku").equalsIgnoreCase(sku);
                for (JSONObject variation : s.findAll("item_variations", "item_id", item.getString("item_id"))) {
                    found |= !sku.isEmpty() && variation.optString("sku").equalsIgnoreCase(sku);
                }
                if (found) {
                    items.put(ItemActions.itemJson(s, item));
                }
            }
            return new JSONObject().put("items", items);
        });
    }

    /** One page of the shop's items whose name or SKU holds the keywords, in the category ("-1": any). */
    private static Object searchItems(StandInServer s, JSONObject user, JSONObject body) throws Exception {
        String shopId = s.shopOf(user, body.optString("shop_id")).getString("shop_id");
        List<JSONObject> found = ItemActions.shopItems(s, shopId, body.optString("keywords"), body.optString("category_id", "-1"));
        JSONArray items = new JSONArray();
        for (JSONObject item : page(found, body.optInt("offset", 0), body.optInt("count", found.size()))) {
            items.put(ItemActions.itemJson(s, item));
        }
        return new JSONObject().put("item_count", found.size()).put("items", items);
    }

    // ---- free shipping ----

    private static void registerFreeShipping(StandInServer s) {
        s.actions.put("free_shipping/update_free_shipping", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            String mode = body.optString("free_shipping");
            shop.put("free_shipping", FREE_SHIPPING_TYPES.contains(mode) ? mode : "DISABLED");
            return "SUCCESS";
        });
        s.actions.put("edit_free_shipping/load", (user, body) -> {
            String shopId = s.shopOf(user, body.optString("shop_id")).getString("shop_id");
            JSONArray regions = new JSONArray();
            for (JSONObject region : s.findAll("delivery_regions", "shop_id", shopId)) {
                regions.put(new JSONObject()
                        .put("delivery_region_id", region.getString("delivery_region_id"))
                        .put("shop_id", shopId)
                        .put("region_name", region.optString("region_name")));
            }
            JSONArray freeShippings = new JSONArray();
            for (JSONObject row : s.findAll("free_shipping_items", "shop_id", shopId)) {
                freeShippings.put(s.only(row, FREE_SHIPPING_KEYS));
            }
            return new JSONObject().put("regions", regions).put("free_shippings", freeShippings);
        });
        s.actions.put("edit_free_shipping/create_default_free_shipping", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            if (freeShippingIn(s, shop.getString("shop_id"), "delivery_region_id", "0") != null) {
                return new JSONObject().put("free_shipping_id", "0");
            }
            return createFreeShipping(s, shop, "0", body);
        });
        s.actions.put("edit_free_shipping/update_free_shipping", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            JSONObject row = freeShippingIn(s, shop.getString("shop_id"), "free_shipping_id", body.optString("free_shipping_id"));
            if (row == null || !row.getString("delivery_region_id").equals("0") || !setMinimum(shop, row, body)) {
                return "FAILED";
            }
            return "SUCCESS";
        });
        s.actions.put("create_free_shipping_item/create_free_shipping_item", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            String shopId = shop.getString("shop_id");
            String regionId = body.optString("region_id");
            JSONObject region = s.find("delivery_regions", "delivery_region_id", regionId);
            if (regionId.equals("0") || region == null || !shopId.equals(region.optString("shop_id"))) {
                return new JSONObject().put("free_shipping_id", "-1");
            }
            JSONObject row = freeShippingIn(s, shopId, "delivery_region_id", regionId);
            if (row == null) {
                return createFreeShipping(s, shop, regionId, body);
            }
            String key = minimumKey(body.optString("free_shipping_type"));
            if (key != null && !row.isNull(key)) {
                return new JSONObject().put("free_shipping_id", "0");
            }
            return setMinimum(shop, row, body) ? s.only(row, FREE_SHIPPING_KEYS) : new JSONObject().put("free_shipping_id", "-1");
        });
        s.actions.put("edit_free_shipping_item/update_free_shipping_item", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            JSONObject row = freeShippingIn(s, shop.getString("shop_id"), "free_shipping_id", body.optString("free_shipping_id"));
            return row != null && setMinimum(shop, row, body) ? "SUCCESS" : "FAILED";
        });
        s.actions.put("edit_free_shipping_item/delete_free_shipping_item", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            JSONObject row = freeShippingIn(s, shop.getString("shop_id"), "free_shipping_id", body.optString("free_shipping_id"));
            String key = minimumKey(body.optString("free_shipping_type"));
            if (row == null || key == null) {
                return "FAILED";
            }
            row.put(key, JSONObject.NULL);
            if (row.isNull("minimum_amount") && row.isNull("minimum_items") && row.isNull("minimum_weight")) {
                s.table("free_shipping_items").remove(row);
            }
            return "SUCCESS";
        });

        s.actions.put("free_shipping_excluded_item/get_items", (user, body) -> {
            String shopId = s.shopOf(user, body.optString("shop_id")).getString("shop_id");
            JSONArray items = new JSONArray();
            for (JSONObject item : ItemActions.shopItems(s, shopId, "", "-1")) {
                if (item.optString("freeshipping_excluded").equals("1")) {
                    items.put(ItemActions.itemJson(s, item));
                }
            }
            return items;
        });
        s.actions.put("free_shipping_excluded_item_select/search_items", (user, body) -> searchItems(s, user, body));
        s.actions.put("add_free_shipping_excluded_item/add_item", (user, body) -> {
            ItemActions.itemOf(s, user, body).put("freeshipping_excluded", "1");
            return "SUCCESS";
        });
        s.actions.put("free_shipping_excluded_item/remove_item", (user, body) -> {
            ItemActions.itemOf(s, user, body).put("freeshipping_excluded", "0");
            return "SUCCESS";
        });
    }

    /** A new minimum for the region ("0": the default): id "-1" when the mode or the figure is not valid. */
    private static JSONObject createFreeShipping(StandInServer s, JSONObject shop, String regionId, JSONObject body) throws Exception {
        JSONObject row = new JSONObject()
                .put("shop_id", shop.getString("shop_id"))
                .put("delivery_region_id", regionId)
                .put("minimum_amount", JSONObject.NULL)
                .put("minimum_items", JSONObject.NULL)
                .put("minimum_weight", JSONObject.NULL);
        if (!setMinimum(shop, row, body)) {
            return new JSONObject().put("free_shipping_id", "-1");
        }
        s.insert("free_shipping_items", "free_shipping_id", row);
        return s.only(row, FREE_SHIPPING_KEYS);
    }

    /**
     * Sets the row's minimum for the request's mode to its minimum_value (a whole number of items;
     * never below zero); the default region's figure is also the shop's. False when not valid.
     */
    private static boolean setMinimum(JSONObject shop, JSONObject row, JSONObject body) throws Exception {
        String type = body.optString("free_shipping_type");
        String key = minimumKey(type);
        double value = body.optDouble("minimum_value", -1);
        if (key == null || value < 0 || type.equals("ITEMS") && value != Math.floor(value)) {
            return false;
        }
        row.put(key, value);
        if (row.getString("delivery_region_id").equals("0")) {
            shop.put("free_shipping_minimum_order_" + type.toLowerCase(Locale.ROOT), type.equals("ITEMS")
                    ? String.valueOf((long) value) : String.format(Locale.US, "%.2f", value));
        }
        return true;
    }

    private static String minimumKey(String type) {
        return FREE_SHIPPING_TYPES.contains(type) ? "minimum_" + type.toLowerCase(Locale.ROOT) : null;
    }

    private static JSONObject freeShippingIn(StandInServer s, String shopId, String key, String value) {
        for (JSONObject row : s.findAll("free_shipping_items", key, value)) {
            if (shopId.equals(row.optString("shop_id"))) {
                return row;
            }
        }
        return null;
    }

    // ---- helpers ----

    /** The rows from the offset, at most count of them. */
    private static List<JSONObject> page(List<JSONObject> rows, int offset, int count) {
        int from = Math.max(0, offset);
        int end = Math.min(rows.size(), from + Math.max(0, count));
        return from >= end ? new ArrayList<>() : rows.subList(from, end);
    }

    private static boolean isDate(String text) {
        return text != null && text.matches("\\d{4}-\\d{2}-\\d{2}.*");
    }
}
