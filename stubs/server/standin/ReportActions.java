/*
 * STAND-IN (see StandInServer): the shop backend's actions for reports.
 */
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reports add up what is stored, in the shop's sale currency:
 * - online sales are the shop's "orders" that were paid for (PAID, COMPLETED, REFUNDED), dated by
 *   order_time; what was refunded is reported apart, from "order_refunds" by refund_time;
 * - POS sales are the shop's "pos_sales", dated by sale_print_time; their refunds are kept in the
 *   sale's "refunds" (SaleRefundItem's keys), dated by refund_time;
 * - monthly reports cover the current month and the eleven before it, newest first (month_labels
 *   as yyyy-MM); daily reports cover each day from begin_date to end_date (yyyyMMdd);
 * - a profit is what the items fetched (lines, specials and discount) less their purchase price:
 *   the line's own purchase_price where it carries one, else the shop's item (or variation) with
 *   the line's SKU or name;
 * - taxes are worked out as OrderItem / PosSaleItem work them out (tax_rule, each line at its own
 *   tax name and rate), and a tax report adds up those of one tax name and rate: tax_id "0" is the
 *   shop's own tax, any other a row of "shop_taxes" (ShopTaxItem's keys);
 * - site visits are rows of "site_visits" (shop_id, date_value yyyyMMdd, page_views, visitors).
 */
final class ReportActions {
    /** Orders in these states were paid for: the online reports count them as sales. */
    static final List<String> SALE_STATUSES = List.of("PAID", "COMPLETED", "REFUNDED");
    private static final int MONTH_COUNT = 12;

    private ReportActions() {
    }

    static void register(StandInServer s) {
        s.actions.put("report_online_sales/load_data", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            Map<String, Double> months = months();
            for (JSONObject order : saleOrders(s, shop)) {
                add(months, order.optString("order_time"), order.optDouble("amount", 0));
            }
            return monthly(shop, months, "month_sales");
        });
        s.actions.put("report_online_sales_daily/load_data", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            Map<String, Double> days = days(body);
            for (JSONObject order : saleOrders(s, shop)) {
                add(days, order.optString("order_time"), order.optDouble("amount", 0));
            }
            return daily(shop, days);
        });
        s.actions.put("report_online_popular_items/load_data", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            Map<String, Double> quantities = new LinkedHashMap<>();
            for (JSONObject order : saleOrders(s, shop)) {
                if (order.optString("order_time").startsWith(month(body))) {
                    addQuantities(quantities, order.optJSONArray("order_details"));
                }
            }
            return popular(quantities, body.optInt("item_count", 20));
        });
        s.actions.put("report_online_customer_sales/load_data", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            return customerSales(s, shop, month(body), body.optInt("customer_count", 20));
        });
        s.actions.put("report_online_refund/load_data", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            Map<String, Double> months = months();
            for (JSONObject refund : s.findAll("order_refunds", "shop_id", shop.getString("shop_id"))) {
                add(months, refund.optString("refund_time"), refund.optDouble("refund_amount", 0));
            }
            return monthly(shop, months, "month_refunds");
        });
        s.actions.put("report_online_profits/load_data", (user, body) -> {
            JSONObject shop = s.ownShop(user, body.optString("shop_id"));
            Map<String, Double> months = months();
            for (JSONObject order : saleOrders(s, shop)) {
                add(months, order.optString("order_time"), profit(s, shop, order.optJSONArray("order_details"), "item_sku",
                        order.optJSONArray("order_specials"), order.optDouble("discount", 0)));
            }
            return monthly(shop, months, "month_profits");
        });
        s.actions.put("report_online_tax/get_shop_taxes", (user, body) -> shopTaxes(s, s.shopOf(user, body.optString("shop_id"))));
        s.actions.put("report_online_tax/load_data", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            JSONObject tax = tax(s, shop, body.optString("tax_id"));
            Map<String, Double> months = months();
            for (JSONObject order : saleOrders(s, shop)) {
                add(months, order.optString("order_time"), taxOf(orderTaxes(order), tax));
            }
            return monthly(shop, months, "month_taxes");
        });

        s.actions.put("report_pos_sales/load_data", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            Map<String, Double> months = months();
            for (JSONObject sale : s.findAll("pos_sales", "shop_id", shop.getString("shop_id"))) {
                add(months, sale.optString("sale_print_time"), sale.optDouble("amount", 0));
            }
            return monthly(shop, months, "month_sales");
        });
        s.actions.put("report_pos_sales_daily/load_data", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            Map<String, Double> days = days(body);
            for (JSONObject sale : s.findAll("pos_sales", "shop_id", shop.getString("shop_id"))) {
                add(days, sale.optString("sale_print_time"), sale.optDouble("amount", 0));
            }
            return daily(shop, days);
        });
        s.actions.put("report_pos_popular_items/load_data", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            Map<String, Double> quantities = new LinkedHashMap<>();
            for (JSONObject sale : s.findAll("pos_sales", "shop_id", shop.getString("shop_id"))) {
                if (sale.optString("sale_print_time").startsWith(month(body))) {
                    addQuantities(quantities, sale.optJSONArray("items"));
                }
            }
            return popular(quantities, body.optInt("item_count", 20));
        });
        s.actions.put("report_pos_refund/load_data", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            Map<String, Double> months = months();
            for (JSONObject sale : s.findAll("pos_sales", "shop_id", shop.getString("shop_id"))) {
                JSONArray refunds = sale.optJSONArray("refunds");
                for (int i = 0; refunds != null && i < refunds.length(); i++) {
                    add(months, refunds.getJSONObject(i).optString("refund_time"), refunds.getJSONObject(i).optDouble("refund_amount", 0));
                }
            }
            return monthly(shop, months, "month_refunds");
        });
        s.actions.put("report_pos_profits/load_data", (user, body) -> {
            JSONObject shop = s.ownShop(user, body.optString("shop_id"));
            Map<String, Double> months = months();
            for (JSONObject sale : s.findAll("pos_sales", "shop_id", shop.getString("shop_id"))) {
                add(months, sale.optString("sale_print_time"), profit(s, shop, sale.optJSONArray("items"), "sku",
                        sale.optJSONArray("specials"), sale.optDouble("discount", 0)));
            }
            return monthly(shop, months, "month_profits");
        });
        s.actions.put("report_pos_tax/get_shop_taxes", (user, body) -> shopTaxes(s, s.shopOf(user, body.optString("shop_id"))));
        s.actions.put("report_pos_tax/load_data", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            JSONObject tax = tax(s, shop, body.optString("tax_id"));
            Map<String, Double> months = months();
            for (JSONObject sale : s.findAll("pos_sales", "shop_id", shop.getString("shop_id"))) {
                add(months, sale.optString("sale_print_time"), taxOf(saleTaxes(sale), tax));
            }
            return monthly(shop, months, "month_taxes");
        });

        s.actions.put("report_site_visits/load_data", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            long from = Long.parseLong(body.optString("from_date").trim());
            long to = Long.parseLong(body.optString("to_date").trim());
            List<JSONObject> visits = new ArrayList<>();
            for (JSONObject visit : s.findAll("site_visits", "shop_id", shop.getString("shop_id"))) {
                long date = visit.optLong("date_value");
                if (date >= from && date <= to) {
                    visits.add(new JSONObject().put("date_value", date)
                            .put("page_views", visit.optInt("page_views")).put("visitors", visit.optInt("visitors")));
                }
            }
            visits.sort((a, b) -> Long.compare(a.optLong("date_value"), b.optLong("date_value")));
            return new JSONArray(visits);
        });
    }

    // ---- what is counted ----

    private static List<JSONObject> saleOrders(StandInServer s, JSONObject shop) throws Exception {
        List<JSONObject> orders = new ArrayList<>();
        for (JSONObject order : s.findAll("orders", "shop_id", shop.getString("shop_id"))) {
            if (SALE_STATUSES.contains(order.optString("status"))) {
                orders.add(order);
            }
        }
        return orders;
    }

    /**
     * The month's paid orders by customer (a guest, customer_id "0", is no customer), the largest
     * total first, at most count of them.
     */
    private static JSONArray customerSales(StandInServer s, JSONObject shop, String month, int count) throws Exception {
        Map<String, JSONObject> byCustomer = new LinkedHashMap<>();
        for (JSONObject order : saleOrders(s, shop)) {
            String customerId = order.optString("customer_id", "0");
            if (!order.optString("order_time").startsWith(month) || customerId.isEmpty() || customerId.equals("0")) {
                continue;
            }
            JSONObject row = byCustomer.get(customerId);
            if (row == null) {
                JSONObject customer = null;
                for (JSONObject candidate : s.findAll("customers", "shop_id", shop.getString("shop_id"))) {
                    if (candidate.optString("shop_customer_id").equals(customerId)) {
                        customer = candidate;
                    }
                }
                row = new JSONObject()
                        .put("customer_name", customer != null ? customer.optString("customer_name") : order.optString("customer_name"))
                        .put("customer_email", customer != null ? customer.optString("customer_email") : "")
                        .put("amount", 0.0);
                byCustomer.put(customerId, row);
            }
            row.put("amount", StandInServer.round(row.getDouble("amount") + order.optDouble("amount", 0)));
        }
        List<JSONObject> rows = new ArrayList<>(byCustomer.values());
        rows.sort((a, b) -> Double.compare(b.optDouble("amount"), a.optDouble("amount")));
        return new JSONArray(rows.subList(0, Math.min(Math.max(count, 0), rows.size())));
    }

    private static void addQuantities(Map<String, Double> quantities, JSONArray lines) throws Exception {
        for (int i = 0; lines != null && i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            quantities.merge(line.optString("item_name"), line.optDouble("quantity", 0), Double::sum);
        }
    }

    /** The items sold most (by quantity), at most count of them. */
    private static JSONArray popular(Map<String, Double> quantities, int count) throws Exception {
        List<Map.Entry<String, Double>> entries = new ArrayList<>(quantities.entrySet());
        entries.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));
        JSONArray items = new JSONArray();
        for (int i = 0; i < entries.size() && i < count; i++) {
            items.put(new JSONObject().put("item_name", entries.get(i).getKey()).put("quantity", entries.get(i).getValue()));
        }
        return items;
    }

    /** What the lines, specials and discount fetched, less the lines' purchase prices. */
    private static double profit(StandInServer s, JSONObject shop, JSONArray lines, String skuKey, JSONArray specials, double discount) throws Exception {
        double profit = discount;
        for (int i = 0; specials != null && i < specials.length(); i++) {
            profit += specials.getJSONObject(i).optDouble("discount", 0);
        }
        for (int i = 0; lines != null && i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            double quantity = line.optDouble("quantity", 0);
            profit += (line.optDouble("price", 0) - purchasePrice(s, shop, line, skuKey)) * quantity;
        }
        return profit;
    }

    /** The line's own purchase price, else that of the shop's variation or item with its SKU (or, for an item, its name); 0 where none is known. */
    private static double purchasePrice(StandInServer s, JSONObject shop, JSONObject line, String skuKey) throws Exception {
        if (line.has("purchase_price") && !line.isNull("purchase_price")) {
            return line.optDouble("purchase_price", 0);
        }
        String sku = line.optString(skuKey);
        List<JSONObject> items = s.findAll("items", "shop_id", shop.getString("shop_id"));
        for (JSONObject item : items) {
            List<JSONObject> variations = new ArrayList<>(s.findAll("item_variations", "item_id", item.optString("item_id")));
            JSONArray embedded = item.optJSONArray("item_variations");
            for (int i = 0; embedded != null && i < embedded.length(); i++) {
                variations.add(embedded.getJSONObject(i));
            }
            for (JSONObject variation : variations) {
                if (!sku.isEmpty() && sku.equals(variation.optString("sku")) && variation.has("purchase_price") && !variation.isNull("purchase_price")) {
                    return variation.optDouble("purchase_price", 0);
                }
            }
        }
        for (JSONObject item : items) {
            if (!sku.isEmpty() && sku.equals(item.optString("sku"))) {
                return item.optDouble("purchase_price", 0);
            }
        }
        for (JSONObject item : items) {
            if (item.optString("item_name").equals(line.optString("item_name"))) {
                return item.optDouble("purchase_price", 0);
            }
        }
        return 0;
    }

    // ---- taxes ----

    private static JSONArray shopTaxes(StandInServer s, JSONObject shop) throws Exception {
        JSONArray taxes = new JSONArray();
        for (JSONObject tax : s.findAll("shop_taxes", "shop_id", shop.getString("shop_id"))) {
            taxes.put(new JSONObject().put("shop_tax_id", tax.getString("shop_tax_id")).put("shop_id", tax.getString("shop_id"))
                    .put("tax_name", tax.optString("tax_name")).put("tax_rate", tax.optDouble("tax_rate", 0)));
        }
        return taxes;
    }

    /** The tax a report is for: "0" is the shop's own tax, any other id one of the shop's taxes. */
    private static JSONObject tax(StandInServer s, JSONObject shop, String taxId) throws Exception {
        if (taxId.equals("0")) {
            return new JSONObject().put("tax_name", shop.optString("tax_name")).put("tax_rate", shop.optDouble("tax_rate", 0));
        }
        for (JSONObject tax : s.findAll("shop_taxes", "shop_id", shop.getString("shop_id"))) {
            if (tax.optString("shop_tax_id").equals(taxId)) {
                return tax;
            }
        }
        throw new StandInServer.Failure("no tax " + taxId);
    }

    /** The part of one order's or sale's taxes (name, rate, tax) at the report's tax name and rate. */
    private static double taxOf(List<Object[]> taxes, JSONObject tax) {
        for (Object[] entry : taxes) {
            if (entry[0].equals(tax.optString("tax_name")) && Math.abs((Double) entry[1] - tax.optDouble("tax_rate", 0)) < 1e-9 && (Double) entry[2] > 0) {
                return (Double) entry[2];
            }
        }
        return 0;
    }

    /** As OrderItem.getTaxes: each line at its own tax, the specials, discount, postage and additional charge at the order's. */
    private static List<Object[]> orderTaxes(JSONObject order) throws Exception {
        List<Object[]> taxes = new ArrayList<>();
        String rule = order.optString("tax_rule");
        JSONArray lines = order.optJSONArray("order_details");
        for (int i = 0; lines != null && i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            OrderActions.addTax(taxes, rule, line.optString("tax_name"), line.optDouble("tax_rate", 0), line.optDouble("price", 0) * line.optDouble("quantity", 0));
        }
        double adjustments = order.optDouble("discount", 0) + order.optDouble("postage", 0) + order.optDouble("additional_charge", 0);
        JSONArray specials = order.optJSONArray("order_specials");
        for (int i = 0; specials != null && i < specials.length(); i++) {
            adjustments += specials.getJSONObject(i).optDouble("discount", 0);
        }
        OrderActions.addTax(taxes, rule, order.optString("tax_name"), order.optDouble("tax_rate", 0), adjustments);
        return taxes;
    }

    /** As PosSaleItem.getTaxes: each line and special at its own tax, the sale's discount at the sale's. */
    private static List<Object[]> saleTaxes(JSONObject sale) throws Exception {
        List<Object[]> taxes = new ArrayList<>();
        String rule = sale.optString("tax_rule");
        JSONArray lines = sale.optJSONArray("items");
        for (int i = 0; lines != null && i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            OrderActions.addTax(taxes, rule, line.optString("tax_name"), line.optDouble("tax_rate", 0), line.optDouble("price", 0) * line.optDouble("quantity", 0));
        }
        JSONArray specials = sale.optJSONArray("specials");
        for (int i = 0; specials != null && i < specials.length(); i++) {
            JSONObject special = specials.getJSONObject(i);
            OrderActions.addTax(taxes, rule, special.optString("tax_name"), special.optDouble("tax_rate", 0), special.optDouble("discount", 0));
        }
        OrderActions.addTax(taxes, rule, sale.optString("tax_name"), sale.optDouble("tax_rate", 0), sale.optDouble("discount", 0));
        return taxes;
    }

    // ---- months and days ----

    /** The current month and the eleven before it, newest first, each at 0. */
    private static Map<String, Double> months() {
        Map<String, Double> months = new LinkedHashMap<>();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        for (int i = 0; i < MONTH_COUNT; i++) {
            months.put(new SimpleDateFormat("yyyy-MM", Locale.US).format(calendar.getTime()), 0.0);
            calendar.add(Calendar.MONTH, -1);
        }
        return months;
    }

    /** Each day from begin_date to end_date (yyyyMMdd), oldest first, each at 0. */
    private static Map<String, Double> days(JSONObject body) throws Exception {
        SimpleDateFormat request = new SimpleDateFormat("yyyyMMdd", Locale.US);
        request.setLenient(false);
        Calendar day = Calendar.getInstance();
        Calendar last = Calendar.getInstance();
        try {
            day.setTime(request.parse(body.optString("begin_date")));
            last.setTime(request.parse(body.optString("end_date")));
        } catch (java.text.ParseException e) {
            throw new StandInServer.Failure("invalid date");
        }
        Map<String, Double> days = new LinkedHashMap<>();
        while (!day.after(last) && days.size() < 366) {
            days.put(new SimpleDateFormat(StandInServer.DAY, Locale.US).format(day.getTime()), 0.0);
            day.add(Calendar.DATE, 1);
        }
        return days;
    }

    /** The month that month_value (yyyyMM) names, as yyyy-MM. */
    private static String month(JSONObject body) {
        String value = body.optString("month_value");
        return value.length() == 6 ? value.substring(0, 4) + "-" + value.substring(4) : value;
    }

    /** Adds the value to the month or day (a key of the map) that the time (yyyy-MM-dd ...) falls in. */
    private static void add(Map<String, Double> periods, String time, double value) {
        for (Map.Entry<String, Double> period : periods.entrySet()) {
            if (time.startsWith(period.getKey())) {
                period.setValue(period.getValue() + value);
            }
        }
    }

    private static JSONObject monthly(JSONObject shop, Map<String, Double> months, String valuesKey) throws Exception {
        JSONArray labels = new JSONArray();
        JSONArray values = new JSONArray();
        for (Map.Entry<String, Double> month : months.entrySet()) {
            labels.put(month.getKey());
            values.put(StandInServer.round(month.getValue()));
        }
        return new JSONObject().put("currency", shop.optString("sale_currency")).put("month_labels", labels).put(valuesKey, values);
    }

    private static JSONObject daily(JSONObject shop, Map<String, Double> days) throws Exception {
        JSONArray sales = new JSONArray();
        for (Map.Entry<String, Double> day : days.entrySet()) {
            sales.put(new JSONObject().put("date_label", day.getKey()).put("sales_value", StandInServer.round(day.getValue())));
        }
        return new JSONObject().put("currency", shop.optString("sale_currency")).put("daily_sales", sales);
    }
}
