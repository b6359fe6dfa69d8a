/*
 * STAND-IN (see StandInServer): the shop backend's actions for orders and their details.
 *
 * Orders are placed on the shop's website (or by staff in the sales app), outside this app: they
 * reach the store through seed(). Table "orders" holds one row per order with OrderItem's keys plus
 * "shop_id"; its lines, specials, custom fields and attachments are kept in the row under the keys
 * that OrderItem reads them from ("order_details" with OrderDetailItem's keys, "order_specials",
 * "custom_fields", "attachments"). Refunds are rows of "order_refunds" (OrderRefundItem's keys plus
 * "shop_id"), payments rows of "payments" (PaymentItem's keys plus "order_id" and "shop_id") with
 * the payer's record in "paypal_payments" (PaypalPaymentItem's keys plus "payment_id").
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class OrderActions {
    /** The keys that OrderItem reads. */
    private static final String[] ORDER_KEYS = {"order_id", "order_time", "status", "source", "customer_id",
            "customer_name", "phone", "address", "order_comment", "seller_comment", "courier_name", "courier_website",
            "tracking_id", "pick_up", "pickup_location_name", "delivery_region_name", "order_currency",
            "exchange_currency", "exchange_rate", "tax_rule", "tax_name", "tax_rate", "discount", "postage",
            "additional_charge", "amount", "order_details", "order_specials", "custom_fields", "attachments"};
    /** Orders still to be dealt with: the order list and the items to prepare show these. */
    private static final List<String> OUTSTANDING = List.of("PLACED", "UNPAID", "PAID");
    /** Orders in these states are closed: their status and fees no longer change. */
    private static final List<String> CLOSED = List.of("COMPLETED", "CANCELED", "REFUNDED");
    /** The backend keeps at most this many refund records for one order. */
    private static final int REFUND_LIMIT = 10;
    /** Search covers the orders of the last 18 months (the app says so on an empty result). */
    private static final long SEARCH_MONTHS_MILLIS = 18L * 30 * 24 * 3600 * 1000;

    private OrderActions() {
    }

    static void register(StandInServer s) {
        s.actions.put("order/get_outstanding_orders_2", (user, body) -> {
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject order : newestFirst(s, s.shopOf(user, body.optString("shop_id")))) {
                if (OUTSTANDING.contains(order.optString("status"))) {
                    found.add(order);
                }
            }
            return new JSONObject()
                    .put("outstanding_order_count", found.size())
                    .put("outstanding_orders", page(found, body));
        });
        s.actions.put("search_order/search_orders_2", (user, body) -> {
            String since = StandInServer.format(StandInServer.TIME, System.currentTimeMillis() - SEARCH_MONTHS_MILLIS);
            String[] words = body.optString("keywords").trim().toLowerCase(Locale.ROOT).split("\\s+");
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject order : newestFirst(s, s.shopOf(user, body.optString("shop_id")))) {
                if (order.optString("order_time").compareTo(since) >= 0 && matches(order, words)) {
                    found.add(order);
                }
            }
            return new JSONObject()
                    .put("order_count", found.size())
                    .put("orders", page(found, body));
        });
        s.actions.put("order_details/get_order_details_3", (user, body) -> {
            JSONObject order = order(s, user, body);
            return new JSONObject().put("order", reply(order)).put("order_status_logs", statusLog(order));
        });
        s.actions.put("order_details/update_status_2", (user, body) -> {
            JSONObject order = order(s, user, body);
            String status = body.optString("status");
            if (CLOSED.contains(order.optString("status")) || !List.of("UNPAID", "PAID", "COMPLETED", "CANCELED").contains(status)) {
                return "FAILED";
            }
            setStatus(order, status);
            return "SUCCESS";
        });

        // ---- the edit screens: each stores what was typed in the order ----
        s.actions.put("edit_order_details_address/update_address", (user, body) ->
                change(order(s, user, body), "address", body.optString("address")));
        s.actions.put("edit_order_details_customer_name/update_customer_name", (user, body) ->
                change(order(s, user, body), "customer_name", body.optString("customer_name")));
        s.actions.put("edit_order_details_phone/update_phone", (user, body) ->
                change(order(s, user, body), "phone", body.optString("phone")));
        s.actions.put("edit_order_details_customer_comment/update_customer_comment", (user, body) ->
                change(order(s, user, body), "order_comment", body.optString("comment")));
        s.actions.put("edit_order_details_seller_comment/update_seller_comment", (user, body) ->
                change(order(s, user, body), "seller_comment", body.optString("comment")));
        s.actions.put("edit_order_details_discount/update_discount", (user, body) ->
                changeFee(order(s, user, body), "discount", body.optDouble("discount")));
        s.actions.put("edit_order_details_postage/update_postage", (user, body) ->
                changeFee(order(s, user, body), "postage", body.optDouble("postage")));
        s.actions.put("edit_order_details_additional_charge/update_additional_charge", (user, body) ->
                changeFee(order(s, user, body), "additional_charge", body.optDouble("additional_charge")));
        s.actions.put("edit_order_details_courier/load", (user, body) -> {
            JSONArray couriers = new JSONArray();
            for (JSONObject courier : s.findAll("couriers", "shop_id", s.shopOf(user, body.optString("shop_id")).getString("shop_id"))) {
                couriers.put(new JSONObject().put("courier_id", courier.getString("courier_id"))
                        .put("courier_name", courier.optString("courier_name"))
                        .put("courier_website", courier.optString("courier_website")));
            }
            return new JSONObject().put("couriers", couriers);
        });
        s.actions.put("edit_order_details_courier/update_courier", (user, body) -> {
            JSONObject order = order(s, user, body);
            order.put("courier_name", body.optString("courier_name"));
            order.put("courier_website", body.optString("courier_website"));
            order.put("tracking_id", body.optString("tracking_id"));
            return "SUCCESS";
        });
        s.actions.put("edit_order_details_custom_field/update_custom_field", (user, body) -> {
            JSONArray fields = order(s, user, body).getJSONArray("custom_fields");
            for (int i = 0; i < fields.length(); i++) {
                if (fields.getJSONObject(i).optString("field_id").equals(body.optString("field_id"))) {
                    fields.getJSONObject(i).put("value", body.optString("value"));
                    return "SUCCESS";
                }
            }
            return "NOT_EXIST";
        });

        // ---- the customer and payment behind an order ----
        s.actions.put("order_details_customer/get_customer", (user, body) -> {
            String shopId = s.shopOf(user, body.optString("shop_id")).getString("shop_id");
            for (JSONObject customer : s.findAll("customers", "shop_id", shopId)) {
                if (customer.optString("shop_customer_id").equals(body.optString("customer_id"))) {
                    JSONObject reply = new JSONObject();
                    for (String key : new String[] {"shop_customer_id", "customer_email", "customer_name", "customer_phone", "membership_number", "points", "notes"}) {
                        reply.put(key, customer.opt(key) == null ? "" : customer.get(key));
                    }
                    return reply;
                }
            }
            return new JSONObject().put("shop_customer_id", "-1");
        });
        s.actions.put("order_details_payment/get_order_payment", (user, body) -> {
            JSONObject order = order(s, user, body);
            JSONObject payment = null;
            for (JSONObject row : s.findAll("payments", "order_id", order.getString("order_id"))) {
                if (row.optString("shop_id").equals(order.optString("shop_id"))) {
                    payment = row;
                }
            }
            if (payment == null) {
                return new JSONObject().put("payment", new JSONObject().put("payment_id", "-1"));
            }
            JSONObject reply = new JSONObject().put("payment", new JSONObject()
                    .put("payment_id", payment.getString("payment_id"))
                    .put("payment_method", payment.optString("payment_method"))
                    .put("status", payment.optString("status")));
            JSONObject paypal = s.find("paypal_payments", "payment_id", payment.getString("payment_id"));
            if (paypal != null) {
                JSONObject payer = new JSONObject();
                for (String key : new String[] {"first_name", "last_name", "payer_email", "currency", "amount", "complete_time"}) {
                    payer.put(key, paypal.get(key));
                }
                reply.put("paypal_payment", payer);
            }
            return reply;
        });

        // ---- refunds ----
        s.actions.put("order_details_refund/get_refunds", (user, body) -> {
            JSONArray refunds = new JSONArray();
            for (JSONObject refund : refundsOf(s, order(s, user, body))) {
                refunds.put(refundReply(refund));
            }
            return refunds;
        });
        s.actions.put("create_order_details_refund/create_refund", (user, body) -> {
            JSONObject order = order(s, user, body);
            double amount = body.optDouble("refund_amount", 0);
            List<JSONObject> refunds = refundsOf(s, order);
            double refunded = 0;
            for (JSONObject refund : refunds) {
                refunded += refund.optDouble("refund_amount", 0);
            }
            if (!(amount > 0) || !List.of("COMPLETED", "REFUNDED").contains(order.optString("status"))) {
                return new JSONObject().put("order_refund_id", "-1");
            }
            if (refunds.size() >= REFUND_LIMIT) {
                return new JSONObject().put("order_refund_id", "-2");
            }
            if (Math.round((refunded + amount) * 100) > Math.round(order.optDouble("amount", 0) * 100)) {
                return new JSONObject().put("order_refund_id", "-3");
            }
            JSONObject refund = s.insert("order_refunds", "order_refund_id", new JSONObject()
                    .put("order_id", order.getString("order_id"))
                    .put("shop_id", order.getString("shop_id"))
                    .put("refund_amount", amount)
                    .put("refund_time", StandInServer.format(StandInServer.TIME, System.currentTimeMillis()))
                    .put("notes", body.optString("notes")));
            setStatus(order, "REFUNDED");
            return refundReply(refund);
        });
        s.actions.put("edit_order_details_refund/update_notes", (user, body) -> {
            for (JSONObject refund : refundsOf(s, order(s, user, body))) {
                if (refund.getString("order_refund_id").equals(body.optString("refund_id"))) {
                    refund.put("notes", body.optString("notes"));
                    return "SUCCESS";
                }
            }
            return "NOT_EXIST";
        });
    }

    /** The order that the request names, in a shop of this user. */
    private static JSONObject order(StandInServer s, JSONObject user, JSONObject body) throws Exception {
        String shopId = s.shopOf(user, body.optString("shop_id")).getString("shop_id");
        for (JSONObject order : s.findAll("orders", "order_id", body.optString("order_id"))) {
            if (order.optString("shop_id").equals(shopId)) {
                return order;
            }
        }
        throw new StandInServer.Failure("no order " + body.optString("order_id"));
    }

    /** The shop's orders, the last placed first. */
    private static List<JSONObject> newestFirst(StandInServer s, JSONObject shop) throws Exception {
        List<JSONObject> orders = new ArrayList<>(s.findAll("orders", "shop_id", shop.getString("shop_id")));
        orders.sort((a, b) -> b.optString("order_time").compareTo(a.optString("order_time")));
        return orders;
    }

    /** The rows from "offset", at most "count" of them (all without a count), as the app reads them. */
    private static JSONArray page(List<JSONObject> rows, JSONObject body) throws Exception {
        int offset = Math.max(0, body.optInt("offset", 0));
        int end = body.has("count") ? Math.min(rows.size(), offset + body.optInt("count")) : rows.size();
        JSONArray out = new JSONArray();
        for (int i = offset; i < end; i++) {
            out.put(reply(rows.get(i)));
        }
        return out;
    }

    /** Every word is found in the order's number, customer, contact, notes, courier or lines. */
    private static boolean matches(JSONObject order, String[] words) throws Exception {
        StringBuilder text = new StringBuilder();
        for (String key : new String[] {"order_id", "customer_name", "phone", "address", "order_comment", "seller_comment", "tracking_id"}) {
            text.append(order.optString(key)).append('\n');
        }
        JSONArray lines = order.getJSONArray("order_details");
        for (int i = 0; i < lines.length(); i++) {
            text.append(lines.getJSONObject(i).optString("item_name")).append('\n')
                    .append(lines.getJSONObject(i).optString("item_sku")).append('\n');
        }
        String haystack = text.toString().toLowerCase(Locale.ROOT);
        for (String word : words) {
            if (!haystack.contains(word)) {
                return false;
            }
        }
        return true;
    }

    /** The order as OrderItem reads it. */
    private static JSONObject reply(JSONObject order) throws Exception {
        JSONObject out = new JSONObject();
        for (String key : ORDER_KEYS) {
            out.put(key, order.has(key) ? order.get(key) : JSONObject.NULL);
        }
        return out;
    }

    /** The order's status changes, and the change is logged (the oldest version's order log lists it). */
    private static void setStatus(JSONObject order, String status) throws Exception {
        statusLog(order).put(new JSONObject().put("order_status", status)
                .put("log_time", StandInServer.format(StandInServer.TIME, System.currentTimeMillis())).put("message", ""));
        order.put("status", status);
    }

    /** The order's status changes, oldest first: from its placing (as the website placed it) on. */
    private static JSONArray statusLog(JSONObject order) throws Exception {
        if (!order.has("order_status_logs")) {
            order.put("order_status_logs", new JSONArray().put(new JSONObject().put("order_status", "PLACED")
                    .put("log_time", order.optString("order_time")).put("message", "")));
        }
        return order.getJSONArray("order_status_logs");
    }

    private static String change(JSONObject order, String key, String value) throws Exception {
        order.put(key, value);
        return "SUCCESS";
    }

    /** A fee of an open order changes, and with it the order's amount. */
    private static String changeFee(JSONObject order, String key, double value) throws Exception {
        if (CLOSED.contains(order.optString("status")) || Double.isNaN(value)) {
            return "FAILED";
        }
        order.put(key, value);
        order.put("amount", amount(order));
        return "SUCCESS";
    }

    /**
     * The order's amount as the website works it out (and OrderItem.updateOrderAmount again): the
     * lines, specials, discount, postage and additional charge, plus the taxes when prices exclude
     * tax. Each line is taxed at its own rate, the rest together at the order's rate; taxes are
     * kept by name and rate, and those ending at zero or below are left out.
     */
    static double amount(JSONObject order) throws Exception {
        double adjustments = order.optDouble("discount", 0) + order.optDouble("postage", 0) + order.optDouble("additional_charge", 0);
        JSONArray specials = order.getJSONArray("order_specials");
        for (int i = 0; i < specials.length(); i++) {
            adjustments += specials.getJSONObject(i).optDouble("discount", 0);
        }
        double amount = adjustments;
        List<Object[]> taxes = new ArrayList<>();
        JSONArray lines = order.getJSONArray("order_details");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            double subtotal = line.optDouble("price", 0) * line.optDouble("quantity", 0);
            amount += subtotal;
            addTax(taxes, order.optString("tax_rule"), line.optString("tax_name"), line.optDouble("tax_rate", 0), subtotal);
        }
        addTax(taxes, order.optString("tax_rule"), order.optString("tax_name"), order.optDouble("tax_rate", 0), adjustments);
        if (order.optString("tax_rule").equals("ITEM_PRICE_EXCLUDE_TAX")) {
            for (Object[] tax : taxes) {
                if ((Double) tax[2] > 0) {
                    amount += (Double) tax[2];
                }
            }
        }
        return StandInServer.round(amount);
    }

    /** Adds the tax at this name and rate on the subtotal, under the tax rule, to the taxes kept by name and rate. */
    static void addTax(List<Object[]> taxes, String rule, String name, double rate, double subtotal) {
        if (rate <= 0) {
            return;
        }
        double tax = 0;
        if (rule.equals("ITEM_PRICE_INCLUDE_TAX")) {
            tax = StandInServer.round(subtotal - subtotal / (1 + rate));
        } else if (rule.equals("ITEM_PRICE_EXCLUDE_TAX")) {
            tax = StandInServer.round(subtotal * rate);
        }
        for (Object[] entry : taxes) {
            if (entry[0].equals(name) && (Double) entry[1] == rate) {
                entry[2] = (Double) entry[2] + tax;
                return;
            }
        }
        taxes.add(new Object[] {name, rate, tax});
    }

    private static List<JSONObject> refundsOf(StandInServer s, JSONObject order) {
        List<JSONObject> refunds = new ArrayList<>();
        for (JSONObject refund : s.findAll("order_refunds", "order_id", order.optString("order_id"))) {
            if (refund.optString("shop_id").equals(order.optString("shop_id"))) {
                refunds.add(refund);
            }
        }
        return refunds;
    }

    private static JSONObject refundReply(JSONObject refund) throws Exception {
        return new JSONObject().put("order_refund_id", refund.getString("order_refund_id"))
                .put("order_id", refund.getString("order_id"))
                .put("refund_amount", refund.optDouble("refund_amount", 0))
                .put("refund_time", refund.optString("refund_time"))
                .put("notes", refund.optString("notes"));
    }
}
