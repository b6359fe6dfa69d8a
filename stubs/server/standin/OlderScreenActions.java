/*
 * STAND-IN (see StandInServer): the shop backend's actions for the screens of the older versions that no current action serves.
 */
package standin;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class OlderScreenActions {
    /** The free-shipping rules that free_shipping_rule/update_rule takes (DISABLED: none). */
    private static final List<String> FREE_SHIPPING_RULES = Arrays.asList("DISABLED", "ORDER_ITEMS", "ORDER_AMOUNT", "ORDER_WEIGHT");
    /** The layouts of the shop's pages that the middle version's shop screen offers. */
    private static final List<String> SHOP_LAYOUTS = Arrays.asList("THUMBNAIL_LARGE", "THUMBNAIL_MEDIUM", "LIST");

    private OlderScreenActions() {
    }

    static void register(StandInServer s) {
        registerShopActions(s);
        registerPostageActions(s);
        registerReportActions(s);
        s.actions.put("item_details_exchange_price/get_exchange_rate", (user, body) -> exchangeRate(s, s.shopOf(user, body.optString("shop_id")), body.optString("from_currency"), body.optString("to_currency")));
        // The oldest version's voucher details save the whole voucher: its type, value, minimum purchase and currency
        // (valid as a new voucher's), then its stock and expiry date as the current voucher screen saves them.
        s.actions.put("edit_voucher/update_voucher", (user, body) -> {
            String type = body.optString("voucher_type");
            double value = body.optDouble("voucher_value", 0);
            double minimumPurchase = body.optDouble("minimum_purchase", 0);
            boolean valid = minimumPurchase > 0 && (type.equals("CASH") ? value > 0 && value <= minimumPurchase
                    : type.equals("DISCOUNT") && value >= 1 && value <= 9.99);
            Object result = valid ? s.actions.get("edit_voucher/update_stock_expiry_date").run(user, body) : "FAILED";
            if (result.equals("SUCCESS")) {
                s.find("vouchers", "voucher_id", body.optString("voucher_id")).put("voucher_type", type).put("voucher_value", value)
                        .put("minimum_purchase", minimumPurchase).put("currency", body.optString("currency"));
            }
            return result;
        });
    }

    /**
     * The shop's code and name together, its contact details and its description (current screens that no screen opens);
     * the shop's exchange currency (one of the currencies), the layout of its pages and its language, as the middle
     * version's shop screen sends them for every shop and the oldest version's currency and whole-shop screens too
     * (the current version's appearance screen keeps the language behind the site subscription, as it checks itself).
     */
    private static void registerShopActions(StandInServer s) {
        s.actions.put("shop/update_exchange_currency", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            String currency = body.optString("exchange_currency");
            if (!s.isCurrency(currency)) {
                throw new StandInServer.Failure("unknown currency " + currency);
            }
            shop.put("exchange_currency", currency);
            return "SUCCESS";
        });
        s.actions.put("shop/update_shop_layout", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            String layout = body.optString("layout");
            if (!SHOP_LAYOUTS.contains(layout)) {
                throw new StandInServer.Failure("not a shop layout: " + layout);
            }
            shop.put("shop_layout", layout);
            return "SUCCESS";
        });
        s.actions.put("shop/update_shop_language", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            if (!ShopActions.LANGUAGES.contains(body.optString("language"))) {
                throw new StandInServer.Failure("not a shop language: " + body.optString("language"));
            }
            shop.put("shop_language", body.optString("language"));
            return "SUCCESS";
        });
        s.actions.put("edit_shop_code_name/update_code_name", (user, body) -> {
            Object result = s.actions.get("edit_shop_code/update_code").run(user, body);
            if (!result.equals("SUCCESS")) {
                return result;
            }
            s.shopOf(user, body.optString("shop_id")).put("shop_name", body.optString("name").trim());
            return "SUCCESS";
        });
        shopText(s, "edit_shop_contact_details/update_contact_details", "contact_details");
        shopText(s, "edit_shop_description/update_shop_description", "shop_description");
    }

    private static void shopText(StandInServer s, String code, String key) {
        s.actions.put(code, (user, body) -> {
            s.shopOf(user, body.optString("shop_id")).put(key, body.optString(key));
            return "SUCCESS";
        });
    }

    /**
     * An item's own postage (the "postage" of its items row) or one variation's (item_variation names its
     * variation_value), or that of all its variations at once; the free-shipping rule and its minimums,
     * kept on the shop's row as ShopItem reads them.
     */
    private static void registerPostageActions(StandInServer s) {
        s.actions.put("edit_item_postage/update_postage", (user, body) -> {
            JSONObject item = ItemActions.itemOf(s, user, body);
            String postage = amount(body.optString("postage"));
            String value = body.optString("item_variation");
            if (value.isEmpty()) {
                item.put("postage", postage);
                return "SUCCESS";
            }
            for (JSONObject variation : s.findAll("item_variations", "item_id", item.getString("item_id"))) {
                if (variation.optString("variation_value").equals(value)) {
                    variation.put("postage", postage);
                    return "SUCCESS";
                }
            }
            return "NOT_FOUND";
        });
        s.actions.put("edit_item_postage/bulk_update_postage", (user, body) -> {
            JSONObject item = ItemActions.itemOf(s, user, body);
            String postage = amount(body.optString("postage"));
            for (JSONObject variation : s.findAll("item_variations", "item_id", item.getString("item_id"))) {
                variation.put("postage", postage);
            }
            return "SUCCESS";
        });
        s.actions.put("free_shipping_rule/update_rule", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            String rule = body.optString("free_shipping_rule");
            if (!FREE_SHIPPING_RULES.contains(rule)) {
                throw new StandInServer.Failure("not a free-shipping rule: " + rule);
            }
            // The chosen rule's minimum must be a number; the others are kept as the app sends them back.
            String items = body.optString("minimum_order_items").trim();
            String amount = body.optString("minimum_order_amount").trim();
            String weight = body.optString("minimum_order_weight").trim();
            if (rule.equals("ORDER_ITEMS") && !items.matches("[0-9]+")) {
                throw new StandInServer.Failure("not a number of items: " + items);
            }
            shop.put("free_shipping_rule", rule)
                    .put("free_shipping_minimum_order_items", items)
                    .put("free_shipping_minimum_order_amount", rule.equals("ORDER_AMOUNT") ? amount(amount) : amount)
                    .put("free_shipping_minimum_order_weight", rule.equals("ORDER_WEIGHT") ? amount(weight) : weight);
            return "SUCCESS";
        });
    }

    /** A money or weight value as sent (the shop's decimal point may be a comma), kept with two decimals. */
    private static String amount(String text) throws StandInServer.Failure {
        try {
            double value = Double.parseDouble(text.trim().replace(',', '.'));
            if (value < 0 || Double.isNaN(value) || Double.isInfinite(value)) {
                throw new NumberFormatException();
            }
            return String.format(Locale.US, "%.2f", value);
        } catch (NumberFormatException e) {
            throw new StandInServer.Failure("not an amount: " + text);
        }
    }

    /**
     * The middle version's reports, from the figures of the current online reports (ReportActions):
     * the items sold most in all paid orders, and the online sales of each of the last twelve months,
     * newest first, each [year, month, label yyyy-MM, [{currency, amount}]] in the shop's sale currency.
     */
    private static void registerReportActions(StandInServer s) {
        s.actions.put("report_popular_item/load_data", (user, body) -> {
            JSONArray popular = (JSONArray) s.actions.get("report_online_popular_items/load_data").run(user,
                    new JSONObject().put("shop_id", body.optString("shop_id")).put("month_value", "").put("item_count", 20));
            JSONArray items = new JSONArray();
            for (int i = 0; i < popular.length(); i++) {
                double quantity = popular.getJSONObject(i).getDouble("quantity");
                items.put(new JSONObject().put("item_name", popular.getJSONObject(i).getString("item_name"))
                        .put("item_count", quantity == Math.rint(quantity) ? String.valueOf((long) quantity) : String.valueOf(quantity)));
            }
            return items;
        });
        s.actions.put("report_sales/load_data", (user, body) -> {
            JSONObject monthly = (JSONObject) s.actions.get("report_online_sales/load_data").run(user,
                    new JSONObject().put("shop_id", body.optString("shop_id")));
            JSONArray labels = monthly.getJSONArray("month_labels");
            JSONArray sales = monthly.getJSONArray("month_sales");
            JSONArray months = new JSONArray();
            for (int i = 0; i < labels.length(); i++) {
                String label = labels.getString(i);
                months.put(new JSONArray().put(label.substring(0, 4)).put(label.substring(5)).put(label)
                        .put(new JSONArray().put(new JSONObject().put("currency", monthly.getString("currency"))
                                .put("amount", String.format(Locale.US, "%.2f", sales.getDouble(i))))));
            }
            return months;
        });
    }

    /**
     * The shop's own rate between two currencies (shop_exchange_rates, either way round), else the live rate, as text; "1"
     * for one currency, "0" (no rate) when the shop has no exchange currency.
     */
    private static String exchangeRate(StandInServer s, JSONObject shop, String from, String to) throws Exception {
        if (from.equals(to)) {
            return "1";
        }
        if (to.isEmpty()) {
            return "0";
        }
        return String.valueOf(ExchangePaymentActions.exchangeRate(s, shop, from, to));
    }
}
