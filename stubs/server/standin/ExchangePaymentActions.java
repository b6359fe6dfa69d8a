/*
 * STAND-IN (see StandInServer): the shop backend's actions for exchange rates and payment settings.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

final class ExchangePaymentActions {
    private ExchangePaymentActions() {
    }

    /** The most custom rates a shop may keep; one more answers "-2", which the app reports as the limit. */
    static final int MAX_CUSTOM_RATES = 20;

    /** The largest QR code image that an upload takes; a larger one answers FILE_SIZE_EXCEED. */
    static final int MAX_QR_CODE_BYTES = 2 * 1024 * 1024;

    /**
     * A plain stand-in for the outside rate service that the live rate comes from, which can't be had
     * here: fixed reference rates, units of each currency for one US dollar. A live rate is computed
     * from them for the requested pair, so it does not move with any market.
     */
    private static final Object[][] REFERENCE_RATES = {
            {"USD", 1.0}, {"CNY", 7.1}, {"HKD", 7.8}, {"TWD", 31.5}, {"EUR", 0.92}, {"GBP", 0.79},
            {"JPY", 150.0}, {"AUD", 1.52}, {"CAD", 1.36}, {"NZD", 1.64}, {"SGD", 1.34}, {"MYR", 4.7},
    };

    /** Sale currencies that PayPal takes payments in (the platform's list). */
    private static final String[] PAYPAL_SUPPORT_CURRENCIES = {
            "USD", "HKD", "TWD", "EUR", "GBP", "JPY", "AUD", "CAD", "NZD", "SGD", "MYR",
    };

    static void register(StandInServer s) {
        registerExchangeRates(s);
        registerPaymentSettings(s);
        registerQrCode(s, "wechat_payment_qr_code", "upload_wx_payment_qrcode", "wx_payment_qrcode", "wx_payment_auto_exchange");
        registerQrCode(s, "alipay_payment_qr_code", "upload_alipay_payment_qrcode", "alipay_payment_qrcode", "alipay_payment_auto_exchange");
        registerQrCode(s, "other_payment_qr_code", "upload_other_payment_qrcode", "other_payment_qrcode", null);
        s.actions.put("other_payment_qr_code/update_title", (user, body) -> {
            s.shopOf(user, body.optString("shop_id")).put("other_payment_qrcode_title", body.optString("title").trim());
            return "SUCCESS";
        });
    }

    // ---- exchange rates ----

    private static void registerExchangeRates(StandInServer s) {
        // Newest first, as the list screen puts a rate it has just created at the top.
        s.actions.put("exchange_rate/get_rates", (user, body) -> {
            String shopId = s.shopOf(user, body.optString("shop_id")).getString("shop_id");
            List<JSONObject> rows = s.findAll("shop_exchange_rates", "shop_id", shopId);
            JSONArray list = new JSONArray();
            for (int i = rows.size() - 1; i >= 0; i--) {
                list.put(rows.get(i));
            }
            return list;
        });
        s.actions.put("create_exchange_rate/create_exchange_rate", (user, body) -> {
            String shopId = s.shopOf(user, body.optString("shop_id")).getString("shop_id");
            String from = body.optString("from_currency");
            String to = body.optString("to_currency");
            double rate = body.optDouble("rate", 0);
            // "-1": no rate between one currency and itself, a currency the platform doesn't list,
            // a rate that isn't above 0, or a pair that the shop already has (edit that one instead).
            if (from.equals(to) || referenceRate(from) == null || referenceRate(to) == null || !(rate > 0)
                    || rateOf(s, shopId, from, to) != null) {
                return new JSONObject().put("shop_exchange_rate_id", "-1");
            }
            if (s.findAll("shop_exchange_rates", "shop_id", shopId).size() >= MAX_CUSTOM_RATES) {
                return new JSONObject().put("shop_exchange_rate_id", "-2");
            }
            return s.insert("shop_exchange_rates", "shop_exchange_rate_id", new JSONObject()
                    .put("shop_id", shopId)
                    .put("from_currency", from)
                    .put("to_currency", to)
                    .put("rate", rate));
        });
        s.actions.put("edit_exchange_rate/update_exchange_rate", (user, body) -> {
            JSONObject row = storedRate(s, user, body);
            if (row == null) {
                return "NOT_FOUND";
            }
            double rate = body.optDouble("rate", 0);
            if (!(rate > 0)) {
                return "INVALID_RATE";
            }
            row.put("rate", rate);
            return "SUCCESS";
        });
        s.actions.put("edit_exchange_rate/delete_exchange_rate", (user, body) -> {
            JSONObject row = storedRate(s, user, body);
            if (row == null) {
                return "NOT_FOUND";
            }
            s.table("shop_exchange_rates").remove(row);
            return "SUCCESS";
        });
        for (String screen : new String[] {"create_exchange_rate", "edit_exchange_rate"}) {
            s.actions.put(screen + "/get_live_exchange_rate", (user, body) -> liveRate(body.optString("from_currency"), body.optString("to_currency")));
        }
    }

    /** The live rate between two currencies, computed from the reference rates. */
    private static double liveRate(String fromCurrency, String toCurrency) throws StandInServer.Failure {
        Double from = referenceRate(fromCurrency);
        Double to = referenceRate(toCurrency);
        if (from == null || to == null) {
            throw new StandInServer.Failure("no live rate for " + fromCurrency + " to " + toCurrency);
        }
        return Math.round(to / from * 1e8) / 1e8;
    }

    private static Double referenceRate(String currency) {
        for (Object[] reference : REFERENCE_RATES) {
            if (reference[0].equals(currency)) {
                return (Double) reference[1];
            }
        }
        return null;
    }

    private static JSONObject rateOf(StandInServer s, String shopId, String from, String to) {
        for (JSONObject row : s.findAll("shop_exchange_rates", "shop_id", shopId)) {
            if (row.optString("from_currency").equals(from) && row.optString("to_currency").equals(to)) {
                return row;
            }
        }
        return null;
    }

    /** The shop's own rate between two currencies (shop_exchange_rates, either way round), else the live rate. */
    static double exchangeRate(StandInServer s, JSONObject shop, String from, String to) throws Exception {
        for (JSONObject rate : s.findAll("shop_exchange_rates", "shop_id", shop.getString("shop_id"))) {
            if (rate.optString("from_currency").equals(from) && rate.optString("to_currency").equals(to) && rate.optDouble("rate", 0) > 0) {
                return rate.getDouble("rate");
            }
            if (rate.optString("from_currency").equals(to) && rate.optString("to_currency").equals(from) && rate.optDouble("rate", 0) > 0) {
                return 1 / rate.getDouble("rate");
            }
        }
        return liveRate(from, to);
    }

    /** The shop's stored rate that the request names, or null. */
    private static JSONObject storedRate(StandInServer s, JSONObject user, JSONObject body) throws Exception {
        String shopId = s.shopOf(user, body.optString("shop_id")).getString("shop_id");
        for (JSONObject row : s.findAll("shop_exchange_rates", "shop_id", shopId)) {
            if (row.optString("shop_exchange_rate_id").equals(body.optString("shop_exchange_rate_id"))) {
                return row;
            }
        }
        return null;
    }

    // ---- payment settings (kept on the shop's row) ----

    private static void registerPaymentSettings(StandInServer s) {
        s.actions.put("payment_setting/load", (user, body) -> {
            s.shopOf(user, body.optString("shop_id"));
            return new JSONObject().put("paypal_support_currencies", new JSONArray(PAYPAL_SUPPORT_CURRENCIES));
        });
        s.actions.put("edit_paypal_account/update_paypal_account", (user, body) -> {
            s.shopOf(user, body.optString("shop_id")).put("paypal_account", body.optString("paypal_account").trim());
            return "SUCCESS";
        });
        s.actions.put("edit_other_payment_account/update_other_account", (user, body) -> {
            s.shopOf(user, body.optString("shop_id")).put("bank_account", body.optString("other_account"));
            return "SUCCESS";
        });
    }

    /**
     * A payment QR code: the upload handler keeps the image under a name of the shop's own and sets it
     * on the shop; update_qr_code sets the stored name ("" deletes it); update_auto_exchange sets the
     * flag (where the code has one).
     */
    private static void registerQrCode(StandInServer s, String screen, String handler, String imageKey, String autoExchangeKey) {
        s.actions.put("handlers/" + handler, (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            byte[] image = s.images.remove(body.optString("file_name"));
            if (image == null || ImageIO.read(new ByteArrayInputStream(image)) == null) {
                return new JSONObject().put("upload_state", "INVALID_FORMAT");
            }
            if (image.length > MAX_QR_CODE_BYTES) {
                return new JSONObject().put("upload_state", "FILE_SIZE_EXCEED");
            }
            String name = imageKey + "_" + shop.getString("shop_id") + "_" + body.optString("file_name");
            s.images.put(name, image);
            s.images.remove(shop.optString(imageKey));
            shop.put(imageKey, name);
            return new JSONObject().put("upload_state", "SUCCESS").put("image_name", name);
        });
        s.actions.put(screen + "/update_qr_code", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            String name = body.optString("qrcode_image");
            if (!name.isEmpty() && !s.images.containsKey(name)) {
                return "NOT_FOUND";
            }
            if (!name.equals(shop.optString(imageKey))) {
                s.images.remove(shop.optString(imageKey));
            }
            shop.put(imageKey, name);
            return "SUCCESS";
        });
        if (autoExchangeKey != null) {
            s.actions.put(screen + "/update_auto_exchange", (user, body) -> {
                String value = body.optString("auto_exchange");
                if (!value.equals("1") && !value.equals("0")) {
                    return "INVALID";
                }
                s.shopOf(user, body.optString("shop_id")).put(autoExchangeKey, value);
                return "SUCCESS";
            });
        }
    }
}
