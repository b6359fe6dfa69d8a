/*
 * STAND-IN (see StandInServer): the shop backend's actions for customers, their points and vouchers.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Customers are rows of "customers" (ShopCustomerItem's keys plus shop_id; a new buyer account's
 * password is kept as its MD5), their point changes rows of "customer_point_logs"
 * (CustomerPointLogItem's keys plus shop_id), and the vouchers they exchange points for rows of
 * "vouchers" (VoucherItem's keys plus shop_id and the customer's id as customer_id, which the
 * marketing screens send as "0" for a shop's own vouchers). The customer settings are kept on the
 * shop's row.
 */
final class CustomerActions {
    private static final String[] CUSTOMER_KEYS = {"shop_customer_id", "customer_email", "customer_name",
            "customer_phone", "membership_number", "points", "notes"};
    private static final String[] VOUCHER_KEYS = {"voucher_id", "voucher_type", "voucher_code", "voucher_value",
            "currency", "minimum_purchase", "stock", "expired_date"};
    private static final String[] POINT_LOG_KEYS = {"customer_point_log_id", "shop_customer_id", "point_value", "balance",
            "notes", "type", "associate_id", "log_time"};

    private CustomerActions() {
    }

    static void register(StandInServer s) {
        s.actions.put("customer/search_customers", (user, body) -> searchCustomers(s, user, body));
        s.actions.put("create_customer/create_customer", (user, body) -> createCustomer(s, user, body));
        StandInServer.Action update = (user, body) -> {
            JSONObject customer = customerOf(s, user, body);
            customer.put("customer_name", body.optString("customer_name"));
            customer.put("customer_phone", body.optString("customer_phone"));
            customer.put("notes", body.optString("customer_note"));
            return "SUCCESS";
        };
        s.actions.put("edit_customer_name/update_customer", update);
        s.actions.put("edit_customer_phone/update_customer", update);
        s.actions.put("edit_customer_note/update_customer", update);
        s.actions.put("customer_point_details/get_point_log", (user, body) -> pointLog(s, user, body));
        s.actions.put("change_customer_point/update_point", (user, body) -> {
            JSONObject customer = customerOf(s, user, body);
            int value = Integer.parseInt(body.optString("value").trim());
            if (points(customer) + value < 0) {
                return "INSUFFICIENT_POINTS";
            }
            changePoints(s, customer, value, body.optString("notes", value >= 0 ? "店铺增加积分" : "店铺减少积分"), "ADJUST", "0");
            return "SUCCESS";
        });
        s.actions.put("create_customer_voucher/create_voucher", (user, body) -> createVoucher(s, user, body));
        s.actions.put("customer_setting/load", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            return new JSONObject()
                    .put("shop_customer_point_visibility", shop.optString("shop_customer_point_visibility", "0"))
                    .put("shop_customer_membership_number_visibility", shop.optString("shop_customer_membership_number_visibility", "0"));
        });
        s.actions.put("customer_setting/update_shop_customer_point_visibility", (user, body) -> {
            s.shopOf(user, body.optString("shop_id")).put("shop_customer_point_visibility", visibility(body));
            return "SUCCESS";
        });
        s.actions.put("customer_setting/update_shop_customer_membership_number_visibility", (user, body) -> {
            s.shopOf(user, body.optString("shop_id")).put("shop_customer_membership_number_visibility", visibility(body));
            return "SUCCESS";
        });
    }

    /** The shop's customers whose name, email, phone, membership number or notes hold the keyword, newest first, one page. */
    private static Object searchCustomers(StandInServer s, JSONObject user, JSONObject body) throws Exception {
        String shopId = s.shopOf(user, body.optString("shop_id")).getString("shop_id");
        String keyword = body.optString("keyword").trim().toLowerCase(Locale.ROOT);
        List<JSONObject> found = new ArrayList<>();
        List<JSONObject> customers = s.findAll("customers", "shop_id", shopId);
        for (int i = customers.size() - 1; i >= 0; i--) {
            JSONObject customer = customers.get(i);
            for (String key : new String[]{"customer_name", "customer_email", "customer_phone", "membership_number", "notes"}) {
                if (customer.optString(key).toLowerCase(Locale.ROOT).contains(keyword)) {
                    found.add(customer);
                    break;
                }
            }
        }
        JSONArray page = new JSONArray();
        for (JSONObject customer : s.page(found, body)) {
            page.put(s.only(customer, CUSTOMER_KEYS));
        }
        return new JSONObject().put("shop_customer_count", found.size()).put("shop_customers", page);
    }

    /**
     * A new customer of the shop. An email that is already the shop's customer gives id "-1"; one that
     * is a buyer account elsewhere joins the shop without a new password; else a temporary password
     * is made for the new account and handed back once.
     */
    private static Object createCustomer(StandInServer s, JSONObject user, JSONObject body) throws Exception {
        String shopId = s.shopOf(user, body.optString("shop_id")).getString("shop_id");
        String email = body.optString("customer_email").trim();
        JSONObject account = null;
        for (JSONObject customer : s.table("customers")) {
            if (email.equalsIgnoreCase(customer.optString("customer_email"))) {
                if (shopId.equals(customer.optString("shop_id"))) {
                    return new JSONObject().put("shop_customer_id", "-1");
                }
                account = customer;
            }
        }
        int lastNumber = 0;
        for (JSONObject customer : s.findAll("customers", "shop_id", shopId)) {
            try {
                lastNumber = Math.max(lastNumber, Integer.parseInt(customer.optString("membership_number")));
            } catch (NumberFormatException notANumber) {
                // a membership number set by hand counts for nothing
            }
        }
        JSONObject customer = new JSONObject()
                .put("shop_id", shopId)
                .put("customer_email", email)
                .put("customer_name", body.optString("customer_name").trim())
                .put("customer_phone", body.optString("customer_phone").trim())
                .put("membership_number", String.format(Locale.ROOT, "%06d", lastNumber + 1))
                .put("points", "0")
                .put("notes", body.optString("notes"))
                .put("created", StandInServer.format(StandInServer.TIME, System.currentTimeMillis()));
        String password = null;
        if (account != null && account.has("password_md5")) {
            customer.put("password_md5", account.getString("password_md5"));
        } else if (account == null) {
            password = s.code(8);
            customer.put("password_md5", StandInServer.md5(password));
        }
        s.insert("customers", "shop_customer_id", customer);
        JSONObject reply = s.only(customer, CUSTOMER_KEYS);
        if (password != null) {
            reply.put("customer_temporary_password", password);
        }
        return reply;
    }

    /** The customer's point changes, newest first, one page. */
    private static Object pointLog(StandInServer s, JSONObject user, JSONObject body) throws Exception {
        JSONObject customer = customerOf(s, user, body);
        List<JSONObject> log = new ArrayList<>();
        for (JSONObject entry : s.findAll("customer_point_logs", "shop_customer_id", customer.getString("shop_customer_id"))) {
            log.add(0, entry);
        }
        JSONArray page = new JSONArray();
        for (JSONObject entry : s.page(log, body)) {
            page.put(s.only(entry, POINT_LOG_KEYS));
        }
        return new JSONObject().put("point_log_count", log.size()).put("point_log", page);
    }

    /**
     * Exchanges the customer's points for a voucher of the customer: id "-1" when the points are not
     * an amount the customer has or the voucher's figures are not valid.
     */
    private static Object createVoucher(StandInServer s, JSONObject user, JSONObject body) throws Exception {
        JSONObject customer = customerOf(s, user, body);
        int cost;
        try {
            cost = Integer.parseInt(body.optString("point_value").trim());
        } catch (NumberFormatException notANumber) {
            return new JSONObject().put("voucher_id", "-1");
        }
        String type = body.optString("voucher_type");
        double value = body.optDouble("voucher_value", 0);
        double minimumPurchase = body.optDouble("minimum_purchase", 0);
        boolean valid = type.equals("CASH") ? value > 0 && value <= minimumPurchase
                : type.equals("DISCOUNT") && value >= 1 && value <= 9.99;
        if (cost < 0 || cost > points(customer) || !valid || body.optInt("stock", 0) <= 0) {
            return new JSONObject().put("voucher_id", "-1");
        }
        String code;
        do {
            code = s.code(10);
        } while (s.find("vouchers", "voucher_code", code) != null);
        JSONObject voucher = new JSONObject()
                .put("shop_id", customer.getString("shop_id"))
                .put("customer_id", customer.getString("shop_customer_id"))
                .put("voucher_type", type)
                .put("voucher_code", code)
                .put("voucher_value", value)
                .put("currency", body.optString("currency"))
                .put("minimum_purchase", minimumPurchase)
                .put("stock", String.valueOf(body.optInt("stock")))
                .put("expired_date", body.optString("expired_date"));
        s.insert("vouchers", "voucher_id", voucher);
        changePoints(s, customer, -cost, "兑换优惠券 " + code, "VOUCHER", voucher.getString("voucher_id"));
        return s.only(voucher, VOUCHER_KEYS);
    }

    /** Adds the value to the customer's points and logs the change with the new balance. */
    private static void changePoints(StandInServer s, JSONObject customer, int value, String notes, String type, String associateId) throws Exception {
        int balance = points(customer) + value;
        customer.put("points", String.valueOf(balance));
        s.insert("customer_point_logs", "customer_point_log_id", new JSONObject()
                .put("shop_id", customer.getString("shop_id"))
                .put("shop_customer_id", customer.getString("shop_customer_id"))
                .put("point_value", String.valueOf(value))
                .put("balance", String.valueOf(balance))
                .put("notes", notes)
                .put("type", type)
                .put("associate_id", associateId)
                .put("log_time", StandInServer.format(StandInServer.TIME, System.currentTimeMillis())));
    }

    /** The customer that the request names, when it is a customer of the request's shop. */
    private static JSONObject customerOf(StandInServer s, JSONObject user, JSONObject body) throws Exception {
        String shopId = s.shopOf(user, body.optString("shop_id")).getString("shop_id");
        JSONObject customer = s.find("customers", "shop_customer_id", body.optString("shop_customer_id"));
        if (customer == null || !shopId.equals(customer.optString("shop_id"))) {
            throw new StandInServer.Failure("no customer " + body.optString("shop_customer_id"));
        }
        return customer;
    }

    private static int points(JSONObject customer) {
        return Integer.parseInt(customer.optString("points", "0"));
    }

    private static String visibility(JSONObject body) {
        return "1".equals(body.optString("visibility")) ? "1" : "0";
    }
}
