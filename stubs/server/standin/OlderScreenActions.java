/*
 * STAND-IN (see StandInServer): the shop backend's actions for the screens of the older versions that no current action serves.
 */
package standin;

import org.json.JSONObject;

final class OlderScreenActions {
    private OlderScreenActions() {
    }

    static void register(StandInServer s) {
        registerShopActions(s);
        s.actions.put("item_details_exchange_price/get_exchange_rate", (user, body) -> exchangeRate(s, s.shopOf(user, body.optString("shop_id")), body.optString("from_currency"), body.optString("to_currency")));
    }

    /** The shop's details, edited one by one (shop/*) or all at once (the oldest version's edit_shop). */
    private static void registerShopActions(StandInServer s) {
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
        s.actions.put("shop/update_exchange_currency", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            String currency = body.optString("exchange_currency");
            if (!currency.isEmpty() && !isCurrency(s, currency)) {
                throw new StandInServer.Failure("unknown currency " + currency);
            }
            shop.put("exchange_currency", currency);
            return "SUCCESS";
        });
        s.actions.put("edit_shop/update_shop_info", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            String code = body.optString("shop_code").trim();
            JSONObject holder = s.find("shops", "shop_code", code);
            if (holder != null && holder != shop) {
                return "EXISTS";
            }
            if (!body.optString("sale_currency").equals(shop.getString("sale_currency"))) {
                s.actions.get("shop/update_sale_currency").run(user, body);
            }
            if (body.optString("default_shop").equals("1")) {
                s.actions.get("shop/update_default_shop").run(user, body);
            }
            for (String key : new String[] {"shop_code", "shop_name", "shop_description", "contact_details", "exchange_currency", "bank_account", "shop_layout", "shop_language", "stock_mode"}) {
                shop.put(key, body.optString(key).trim());
            }
            return "SUCCESS";
        });
    }

    private static void shopText(StandInServer s, String code, String key) {
        s.actions.put(code, (user, body) -> {
            s.shopOf(user, body.optString("shop_id")).put(key, body.optString(key));
            return "SUCCESS";
        });
    }

    private static boolean isCurrency(StandInServer s, String code) throws Exception {
        for (int i = 0; i < s.currencies().length(); i++) {
            if (s.currencies().getJSONObject(i).getString("currency_code").equals(code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The shop's own rate between two currencies (shop_exchange_rates, either way round), as text; "1"
     * for one currency, "0" (no rate) when the shop has no exchange currency.
     */
    private static String exchangeRate(StandInServer s, JSONObject shop, String from, String to) throws Exception {
        if (from.equals(to)) {
            return "1";
        }
        if (to.isEmpty()) {
            return "0";
        }
        for (JSONObject rate : s.findAll("shop_exchange_rates", "shop_id", shop.getString("shop_id"))) {
            if (rate.optString("from_currency").equals(from) && rate.optString("to_currency").equals(to) && rate.optDouble("rate", 0) > 0) {
                return String.valueOf(rate.getDouble("rate"));
            }
            if (rate.optString("from_currency").equals(to) && rate.optString("to_currency").equals(from) && rate.optDouble("rate", 0) > 0) {
                return String.valueOf(1 / rate.getDouble("rate"));
            }
        }
        throw new StandInServer.Failure("the shop has no exchange rate from " + from + " to " + to);
    }
}
