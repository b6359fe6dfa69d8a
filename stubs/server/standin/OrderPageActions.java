/*
 * STAND-IN (see StandInServer): the shop backend's actions for order page settings and order item limits.
 *
 * Shop-level settings live on the shop's row in "shops": tax_rule, tax_name and tax_rate (the default
 * tax), shopping_cart_notes, disable_customer_order and disable_customer_order_notes (ShopItem's keys),
 * and the ones that ShopItem does not read, under the keys their screens read:
 * enable_minimum_order_amount, enable_order_attachment_upload, order_attachment_notes and
 * hide_order_<customer_name|phone|address|comment>_<deliver|pickup>. Rows of the other tables hold
 * their data class's keys plus "shop_id": "minimum_order_amounts" (MinimumOrderAmountItem; the
 * default amount has delivery_region_id "0", the others name a row of "delivery_regions"),
 * "order_custom_field_templates" (OrderCustomFieldTemplateItem), "order_custom_field_template_options"
 * (OrderCustomFieldTemplateOptionItem plus "template_id"), "shop_taxes" (ShopTaxItem) and
 * "order_item_limits" (OrderItemLimitItem's keys but item_name, plus "item_id"; the name is read
 * from the item's row in "items").
 */
package standin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class OrderPageActions {
    /** The keys that the app's data classes read; replies carry these. */
    private static final String[] AMOUNT_KEYS = {"minimum_order_amount_id", "shop_id", "delivery_region_id", "minimum_amount"};
    private static final String[] REGION_KEYS = {"delivery_region_id", "shop_id", "region_name"};
    private static final String[] TEMPLATE_KEYS = {"template_id", "label", "required", "hide_delivery", "hide_pickup"};
    private static final String[] OPTION_KEYS = {"order_custom_field_template_option_id", "option_value"};
    private static final String[] TAX_KEYS = {"shop_tax_id", "shop_id", "tax_name", "tax_rate"};
    private static final String[] LIMIT_KEYS = {"order_item_limit_id", "item_variation", "quantity_limit", "item_name"};
    private static final String[] ITEM_KEYS = {"item_id", "item_name", "category_id", "price", "pos_item_name",
            "pos_price", "on_sale_price", "on_sale_expiry_date", "pos_on_sale_price", "pos_on_sale_expiry_date",
            "postage", "postage_template_id", "weight", "stock", "low_stock_threshold", "sku", "purchase_price",
            "supplier_id", "shop_tax_id", "thumbnail", "featured", "popular", "sell_by_weight", "suspended",
            "freeshipping_excluded", "item_description_supported", "item_variations", "item_description_items",
            "expiring_items"};

    /** How many of each a shop may keep (the screens say so when one is reached). */
    private static final int REGION_AMOUNT_LIMIT = 50;
    private static final int TEMPLATE_LIMIT = 20;
    private static final int OPTION_LIMIT = 100;
    private static final int TAX_LIMIT = 10;
    private static final int ITEM_LIMIT_LIMIT = 100;

    private static final List<String> TAX_RULES = List.of("DISABLED", "ITEM_PRICE_INCLUDE_TAX", "ITEM_PRICE_EXCLUDE_TAX");
    private static final List<String> SYSTEM_FIELDS = List.of("customer_name", "phone", "address", "comment");
    private static final List<String> DELIVER_METHODS = List.of("deliver", "pickup");

    private OrderPageActions() {
    }

    static void register(StandInServer s) {
        registerShopSettings(s);
        registerMinimumOrderAmounts(s);
        registerCustomFields(s);
        registerTaxes(s);
        registerItemLimits(s);
    }

    // ---- settings kept on the shop's row ----

    private static void registerShopSettings(StandInServer s) {
        s.actions.put("edit_shopping_cart_note/update_shopping_cart_notes", (user, body) -> {
            s.shopOf(user, body.optString("shop_id")).put("shopping_cart_notes", body.optString("shopping_cart_notes"));
            return "SUCCESS";
        });
        s.actions.put("disable_customer_order/update_disable_and_notes", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            shop.put("disable_customer_order", flag(body.optString("disable")));
            shop.put("disable_customer_order_notes", body.optString("disable_notes"));
            return "SUCCESS";
        });
        s.actions.put("order_attachment/load", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            return new JSONObject()
                    .put("enable_order_attachment_upload", shop.optString("enable_order_attachment_upload", "0"))
                    .put("order_attachment_notes", shop.optString("order_attachment_notes", ""));
        });
        s.actions.put("order_attachment/update_settings", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            shop.put("enable_order_attachment_upload", flag(body.optString("enable_order_attachment_upload")));
            shop.put("order_attachment_notes", body.optString("order_attachment_notes"));
            return "SUCCESS";
        });
        s.actions.put("order_system_field/load", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            JSONObject fields = new JSONObject();
            for (String field : SYSTEM_FIELDS) {
                for (String method : DELIVER_METHODS) {
                    fields.put(hideKey(field, method), shop.optString(hideKey(field, method), "0"));
                }
            }
            return fields;
        });
        s.actions.put("order_system_field/update_hide_system_field", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            String field = body.optString("field_name");
            String method = body.optString("deliver_method");
            if (!SYSTEM_FIELDS.contains(field) || !DELIVER_METHODS.contains(method)) {
                return "FAILED";
            }
            shop.put(hideKey(field, method), flag(body.optString("hide")));
            return "SUCCESS";
        });
    }

    // ---- minimum order amounts ----

    private static void registerMinimumOrderAmounts(StandInServer s) {
        s.actions.put("minimum_order_amount/load", (user, body) -> new JSONObject().put("enable_minimum_order_amount",
                s.shopOf(user, body.optString("shop_id")).optString("enable_minimum_order_amount", "0")));
        s.actions.put("minimum_order_amount/enable_minimum_order_amount", (user, body) -> {
            s.shopOf(user, body.optString("shop_id")).put("enable_minimum_order_amount", flag(body.optString("enable_minimum_order_amount")));
            return "SUCCESS";
        });
        s.actions.put("edit_minimum_order_amount/load", (user, body) -> {
            String shopId = s.shopOf(user, body.optString("shop_id")).getString("shop_id");
            return new JSONObject()
                    .put("regions", s.list(s.findAll("delivery_regions", "shop_id", shopId), REGION_KEYS))
                    .put("minimum_order_amounts", s.list(s.findAll("minimum_order_amounts", "shop_id", shopId), AMOUNT_KEYS));
        });
        s.actions.put("edit_minimum_order_amount/create_default_amount", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            if (amountOfRegion(s, shop, "0") != null || !(body.optDouble("minimum_amount", -1) >= 0)) {
                return new JSONObject().put("minimum_order_amount_id", "0");
            }
            return s.pick(addAmount(s, shop, "0", body.optDouble("minimum_amount")), AMOUNT_KEYS);
        });
        s.actions.put("edit_minimum_order_amount/update_amount", (user, body) -> updateAmount(s, user, body));
        s.actions.put("create_minimum_order_amount_item/create_amount", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            String regionId = body.optString("region_id");
            JSONObject region = s.find("delivery_regions", "delivery_region_id", regionId);
            if (region == null || !region.optString("shop_id").equals(shop.getString("shop_id")) || !(body.optDouble("minimum_amount", -1) >= 0)) {
                return new JSONObject().put("minimum_order_amount_id", "-1");
            }
            if (amountOfRegion(s, shop, regionId) != null) {
                return new JSONObject().put("minimum_order_amount_id", "0");
            }
            if (s.findAll("minimum_order_amounts", "shop_id", shop.getString("shop_id")).size() - (amountOfRegion(s, shop, "0") == null ? 0 : 1) >= REGION_AMOUNT_LIMIT) {
                return new JSONObject().put("minimum_order_amount_id", "-2");
            }
            return s.pick(addAmount(s, shop, regionId, body.optDouble("minimum_amount")), AMOUNT_KEYS);
        });
        s.actions.put("edit_minimum_order_amount_item/update_amount", (user, body) -> updateAmount(s, user, body));
        s.actions.put("edit_minimum_order_amount_item/delete_amount", (user, body) -> {
            s.table("minimum_order_amounts").remove(s.shopRow("minimum_order_amounts", "minimum_order_amount_id",
                    body.optString("minimum_order_amount_id"), s.shopOf(user, body.optString("shop_id")).getString("shop_id")));
            return "SUCCESS";
        });
    }

    private static Object updateAmount(StandInServer s, JSONObject user, JSONObject body) throws Exception {
        JSONObject amount = s.shopRow("minimum_order_amounts", "minimum_order_amount_id",
                body.optString("minimum_order_amount_id"), s.shopOf(user, body.optString("shop_id")).getString("shop_id"));
        if (!(body.optDouble("minimum_amount", -1) >= 0)) {
            return "FAILED";
        }
        amount.put("minimum_amount", body.optDouble("minimum_amount"));
        return "SUCCESS";
    }

    private static JSONObject amountOfRegion(StandInServer s, JSONObject shop, String regionId) throws Exception {
        for (JSONObject amount : s.findAll("minimum_order_amounts", "shop_id", shop.getString("shop_id"))) {
            if (amount.optString("delivery_region_id").equals(regionId)) {
                return amount;
            }
        }
        return null;
    }

    private static JSONObject addAmount(StandInServer s, JSONObject shop, String regionId, double minimumAmount) throws Exception {
        return s.insert("minimum_order_amounts", "minimum_order_amount_id", new JSONObject()
                .put("shop_id", shop.getString("shop_id"))
                .put("delivery_region_id", regionId)
                .put("minimum_amount", minimumAmount));
    }

    // ---- order custom field templates and their options ----

    private static void registerCustomFields(StandInServer s) {
        s.actions.put("order_custom_field_template/get_templates", (user, body) -> s.list(s.newestFirst(
                s.findAll("order_custom_field_templates", "shop_id", s.shopOf(user, body.optString("shop_id")).getString("shop_id"))), TEMPLATE_KEYS));
        s.actions.put("create_order_custom_field_template/create_template", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            JSONArray options = body.optJSONArray("options") == null ? new JSONArray() : body.optJSONArray("options");
            if (body.optString("label").isEmpty() || options.length() > OPTION_LIMIT) {
                return new JSONObject().put("template_id", "-1");
            }
            if (s.findAll("order_custom_field_templates", "shop_id", shop.getString("shop_id")).size() >= TEMPLATE_LIMIT) {
                return new JSONObject().put("template_id", "-2");
            }
            JSONObject template = s.insert("order_custom_field_templates", "template_id", new JSONObject()
                    .put("shop_id", shop.getString("shop_id"))
                    .put("label", body.optString("label"))
                    .put("required", flag(body.optString("required")))
                    .put("hide_delivery", flag(body.optString("hide_delivery")))
                    .put("hide_pickup", flag(body.optString("hide_pickup"))));
            for (int i = 0; i < options.length(); i++) {
                addOption(s, template, options.optString(i));
            }
            return s.pick(template, TEMPLATE_KEYS);
        });
        s.actions.put("edit_order_custom_field_template/get_options", (user, body) ->
                s.list(optionsOf(s, template(s, user, body)), OPTION_KEYS));
        s.actions.put("edit_order_custom_field_template/update_template", (user, body) -> {
            JSONObject template = template(s, user, body);
            if (body.optString("label").isEmpty()) {
                return "FAILED";
            }
            template.put("label", body.optString("label"));
            template.put("required", flag(body.optString("required")));
            template.put("hide_delivery", flag(body.optString("hide_delivery")));
            template.put("hide_pickup", flag(body.optString("hide_pickup")));
            return "SUCCESS";
        });
        s.actions.put("edit_order_custom_field_template/delete_template", (user, body) -> {
            JSONObject template = template(s, user, body);
            s.table("order_custom_field_template_options").removeAll(optionsOf(s, template));
            s.table("order_custom_field_templates").remove(template);
            return "SUCCESS";
        });
        s.actions.put("create_order_custom_field_template_option/create_option", (user, body) -> {
            JSONObject template = template(s, user, body);
            if (body.optString("option_value").isEmpty()) {
                return new JSONObject().put("order_custom_field_template_option_id", "-1");
            }
            if (optionsOf(s, template).size() >= OPTION_LIMIT) {
                return new JSONObject().put("order_custom_field_template_option_id", "-2");
            }
            return s.pick(addOption(s, template, body.optString("option_value")), OPTION_KEYS);
        });
        s.actions.put("edit_order_custom_field_template_option/update_option", (user, body) -> {
            JSONObject option = option(s, template(s, user, body), body.optString("template_option_id"));
            if (body.optString("option_value").isEmpty()) {
                return "FAILED";
            }
            option.put("option_value", body.optString("option_value"));
            return "SUCCESS";
        });
        s.actions.put("edit_order_custom_field_template_option/delete_option", (user, body) -> {
            s.table("order_custom_field_template_options").remove(option(s, template(s, user, body), body.optString("template_option_id")));
            return "SUCCESS";
        });
    }

    /** The template that the request names, in a shop of this user. */
    private static JSONObject template(StandInServer s, JSONObject user, JSONObject body) throws Exception {
        return s.shopRow("order_custom_field_templates", "template_id", body.optString("template_id"), s.shopOf(user, body.optString("shop_id")).getString("shop_id"));
    }

    private static List<JSONObject> optionsOf(StandInServer s, JSONObject template) throws Exception {
        List<JSONObject> options = new ArrayList<>();
        for (JSONObject option : s.findAll("order_custom_field_template_options", "template_id", template.getString("template_id"))) {
            if (option.optString("shop_id").equals(template.optString("shop_id"))) {
                options.add(option);
            }
        }
        return options;
    }

    private static JSONObject option(StandInServer s, JSONObject template, String optionId) throws Exception {
        for (JSONObject option : optionsOf(s, template)) {
            if (option.getString("order_custom_field_template_option_id").equals(optionId)) {
                return option;
            }
        }
        throw new StandInServer.Failure("no template option " + optionId);
    }

    private static JSONObject addOption(StandInServer s, JSONObject template, String value) throws Exception {
        return s.insert("order_custom_field_template_options", "order_custom_field_template_option_id", new JSONObject()
                .put("shop_id", template.getString("shop_id"))
                .put("template_id", template.getString("template_id"))
                .put("option_value", value));
    }

    // ---- shop taxes and the tax rule ----

    private static void registerTaxes(StandInServer s) {
        s.actions.put("tax_setting/get_shop_taxes", (user, body) -> s.list(s.newestFirst(
                s.findAll("shop_taxes", "shop_id", s.shopOf(user, body.optString("shop_id")).getString("shop_id"))), TAX_KEYS));
        s.actions.put("tax_setting/update_tax_rule", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            if (!TAX_RULES.contains(body.optString("tax_rule"))) {
                return "FAILED";
            }
            shop.put("tax_rule", body.optString("tax_rule"));
            return "SUCCESS";
        });
        s.actions.put("create_shop_tax/create_shop_tax", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            if (body.optString("tax_name").isEmpty() || !validRate(body)) {
                return new JSONObject().put("shop_tax_id", "-1");
            }
            if (s.findAll("shop_taxes", "shop_id", shop.getString("shop_id")).size() >= TAX_LIMIT) {
                return new JSONObject().put("shop_tax_id", "-2");
            }
            return s.pick(s.insert("shop_taxes", "shop_tax_id", new JSONObject()
                    .put("shop_id", shop.getString("shop_id"))
                    .put("tax_name", body.optString("tax_name"))
                    .put("tax_rate", body.optDouble("tax_rate"))), TAX_KEYS);
        });
        s.actions.put("edit_shop_tax/update_default_shop_tax", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            if (body.optString("tax_name").isEmpty() || !validRate(body)) {
                return "FAILED";
            }
            shop.put("tax_name", body.optString("tax_name"));
            shop.put("tax_rate", body.optDouble("tax_rate"));
            return "SUCCESS";
        });
        s.actions.put("edit_shop_tax/update_shop_tax", (user, body) -> {
            JSONObject tax = s.shopRow("shop_taxes", "shop_tax_id", body.optString("shop_tax_id"), s.shopOf(user, body.optString("shop_id")).getString("shop_id"));
            if (body.optString("tax_name").isEmpty() || !validRate(body)) {
                return "FAILED";
            }
            tax.put("tax_name", body.optString("tax_name"));
            tax.put("tax_rate", body.optDouble("tax_rate"));
            return "SUCCESS";
        });
        s.actions.put("edit_shop_tax/delete_shop_tax", (user, body) -> {
            JSONObject tax = s.shopRow("shop_taxes", "shop_tax_id", body.optString("shop_tax_id"), s.shopOf(user, body.optString("shop_id")).getString("shop_id"));
            s.table("shop_taxes").remove(tax);
            // The shop's items that were taxed at it fall back to the shop's default tax.
            for (JSONObject item : s.findAll("items", "shop_id", tax.getString("shop_id"))) {
                if (item.optString("shop_tax_id").equals(tax.getString("shop_tax_id"))) {
                    item.put("shop_tax_id", "0");
                }
            }
            return "SUCCESS";
        });
    }

    /** A rate is a fraction from 0 up to, not including, 1 (15% is 0.15). */
    private static boolean validRate(JSONObject body) {
        double rate = body.optDouble("tax_rate", -1);
        return rate >= 0 && rate < 1;
    }

    // ---- order item limits ----

    private static void registerItemLimits(StandInServer s) {
        s.actions.put("order_item_limit/get_order_item_limits", (user, body) -> {
            String shopId = s.shopOf(user, body.optString("shop_id")).getString("shop_id");
            JSONArray limits = new JSONArray();
            for (JSONObject limit : s.newestFirst(s.findAll("order_item_limits", "shop_id", shopId))) {
                limits.put(limitReply(s, limit));
            }
            return new JSONObject().put("order_item_limits", limits);
        });
        s.actions.put("order_item_limit_search_item/search_items", (user, body) -> {
            String shopId = s.shopOf(user, body.optString("shop_id")).getString("shop_id");
            List<JSONObject> found = ItemActions.itemsInCategory(s, shopId, body.optString("keywords"), body.optString("category_id", "-1"));
            JSONArray items = new JSONArray();
            for (JSONObject item : s.page(found, body)) {
                items.put(itemReply(s, item));
            }
            return new JSONObject().put("item_count", found.size()).put("items", items);
        });
        s.actions.put("create_order_item_limit/add_order_item_limits", (user, body) -> {
            String shopId = s.shopOf(user, body.optString("shop_id")).getString("shop_id");
            JSONArray itemIds = body.optJSONArray("item_ids") == null ? new JSONArray() : body.optJSONArray("item_ids");
            JSONArray variations = body.optJSONArray("item_variations");
            JSONArray quantities = body.optJSONArray("quantity_limits");
            JSONArray replies = new JSONArray();
            for (int i = 0; i < itemIds.length(); i++) {
                String variation = variations == null ? "" : variations.optString(i);
                int quantity = quantities == null ? 0 : quantities.optInt(i, 0);
                JSONObject item = s.find("items", "item_id", itemIds.optString(i));
                if (item == null || !item.optString("shop_id").equals(shopId) || quantity <= 0
                        || !variation.isEmpty() && !variationsOf(s, item).contains(variation) || limitOf(s, shopId, item, variation) != null) {
                    replies.put(new JSONObject().put("order_item_limit_id", "-1"));
                } else if (s.findAll("order_item_limits", "shop_id", shopId).size() >= ITEM_LIMIT_LIMIT) {
                    replies.put(new JSONObject().put("order_item_limit_id", "-2"));
                } else {
                    replies.put(limitReply(s, s.insert("order_item_limits", "order_item_limit_id", new JSONObject()
                            .put("shop_id", shopId)
                            .put("item_id", item.getString("item_id"))
                            .put("item_variation", variation)
                            .put("quantity_limit", String.valueOf(quantity)))));
                }
            }
            return replies;
        });
        s.actions.put("edit_order_item_limit/update_order_item_limit", (user, body) -> {
            JSONObject limit = s.shopRow("order_item_limits", "order_item_limit_id", body.optString("order_item_limit_id"), s.shopOf(user, body.optString("shop_id")).getString("shop_id"));
            int quantity = body.optInt("quantity_limit", 0);
            if (quantity <= 0) {
                return "FAILED";
            }
            limit.put("quantity_limit", String.valueOf(quantity));
            return "SUCCESS";
        });
        s.actions.put("edit_order_item_limit/delete_order_item_limit", (user, body) -> {
            s.table("order_item_limits").remove(s.shopRow("order_item_limits", "order_item_limit_id",
                    body.optString("order_item_limit_id"), s.shopOf(user, body.optString("shop_id")).getString("shop_id")));
            return "SUCCESS";
        });
    }

    /** The limit as OrderItemLimitItem reads it, with the name of its item. */
    private static JSONObject limitReply(StandInServer s, JSONObject limit) throws Exception {
        JSONObject item = s.find("items", "item_id", limit.optString("item_id"));
        JSONObject row = new JSONObject(limit.toString()).put("item_name", item == null ? "" : item.optString("item_name"));
        return s.pick(row, LIMIT_KEYS);
    }

    private static JSONObject limitOf(StandInServer s, String shopId, JSONObject item, String variation) throws Exception {
        for (JSONObject limit : s.findAll("order_item_limits", "item_id", item.getString("item_id"))) {
            if (limit.optString("shop_id").equals(shopId) && limit.optString("item_variation").equals(variation)) {
                return limit;
            }
        }
        return null;
    }

    /** The item's variations: kept in its row, else as rows of "item_variations" that name it. */
    private static JSONArray variationRows(StandInServer s, JSONObject item) throws Exception {
        if (item.optJSONArray("item_variations") != null && item.getJSONArray("item_variations").length() > 0) {
            return item.getJSONArray("item_variations");
        }
        JSONArray rows = new JSONArray();
        for (JSONObject variation : s.findAll("item_variations", "item_id", item.getString("item_id"))) {
            rows.put(variation);
        }
        return rows;
    }

    private static List<String> variationsOf(StandInServer s, JSONObject item) throws Exception {
        List<String> values = new ArrayList<>();
        JSONArray rows = variationRows(s, item);
        for (int i = 0; i < rows.length(); i++) {
            values.add(rows.getJSONObject(i).optString("variation_value"));
        }
        return values;
    }

    /** The item as ItemItem reads it, from its row's keys (lists that the row lacks are empty). */
    private static JSONObject itemReply(StandInServer s, JSONObject item) throws Exception {
        JSONObject row = new JSONObject(item.toString()).put("item_variations", variationRows(s, item));
        for (String list : new String[] {"item_description_items", "expiring_items"}) {
            if (row.optJSONArray(list) == null) {
                row.put(list, new JSONArray());
            }
        }
        return s.pick(row, ITEM_KEYS);
    }

    // ---- helpers ----

    /** "1" for "1", else "0": how the screens send and read a switch. */
    private static String flag(String value) {
        return "1".equals(value) ? "1" : "0";
    }

    private static String hideKey(String field, String method) {
        return "hide_order_" + field + "_" + method;
    }
}
