/*
 * Checks each report screen end to end. Each test logs a user in with homeOf and seeds orders, POS
 * sales, refunds, items, taxes or visits into `server`. It then opens the report through the home
 * screen's report menu and compares the text built by rows with figures worked out by hand. Every
 * date comes from at, month and day, which count back from the current month, so the expected
 * labels follow the clock the test runs on. Reports behind a plan are unlocked first with
 * subscribe: its second argument unlocks site visits and online tax, and its third unlocks profits
 * and the POS reports, as the gating test shows. Loads are asynchronous, so every assertion waits
 * through waitFor first.
 */
package com.cyvefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import com.cyvefen.android.activity.HomeActivity;
import com.cyvefen.android.activity.report.ReportActivity;
import com.cyvefen.android.activity.report.ReportOnlineCustomerSalesActivity;
import com.cyvefen.android.activity.report.ReportOnlinePopularItemsActivity;
import com.cyvefen.android.activity.report.ReportOnlineProfitsActivity;
import com.cyvefen.android.activity.report.ReportOnlineRefundActivity;
import com.cyvefen.android.activity.report.ReportOnlineSalesActivity;
import com.cyvefen.android.activity.report.ReportOnlineSalesDailyActivity;
import com.cyvefen.android.activity.report.ReportOnlineTaxActivity;
import com.cyvefen.android.activity.report.ReportPosPopularItemsActivity;
import com.cyvefen.android.activity.report.ReportPosProfitsActivity;
import com.cyvefen.android.activity.report.ReportPosRefundActivity;
import com.cyvefen.android.activity.report.ReportPosSalesActivity;
import com.cyvefen.android.activity.report.ReportPosSalesDailyActivity;
import com.cyvefen.android.activity.report.ReportPosTaxActivity;
import com.cyvefen.android.activity.report.ReportSiteVisitsActivity;
import com.github.mikephil.charting.charts.BarChart;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/** Reports from the home screen: online and POS sales, daily sales, popular items, customers, refunds, profits, taxes and site visits. */
@Config(qualifiers = "w400dp-h1600dp")
public class ReportTest extends StandInTestBase {

    @Test
    public void onlineSalesAddUpThePaidOrdersOfEachMonth() throws Exception {
        HomeActivity home = homeOf("ann");
        // Paid and completed orders count, including one that was later refunded; unpaid, canceled
        // and other-shop orders do not. Month 0 is 5×2 + 4×1 = 14 and month 1 is the refunded 5×3
        // = 15. Month 2 has no orders but still gets a 0.000 row.
        seed("orders", order("101", "PAID", at(0, 3), line("Green Tea", 5, 2)),
                order("102", "COMPLETED", at(0, 4), line("Black Tea", 4, 1)),
                order("103", "REFUNDED", at(1, 9), line("Green Tea", 5, 3)),
                order("104", "UNPAID", at(0, 5), line("Green Tea", 5, 9)),
                order("105", "CANCELED", at(0, 6), line("Green Tea", 5, 9)),
                order("106", "PAID", at(0, 7), line("Green Tea", 5, 9)).put("shop_id", "999"));
        // open goes through the report menu, so this also checks that the menu label leads to this
        // activity.
        ReportOnlineSalesActivity sales = open(home, "网店销售", ReportOnlineSalesActivity.class);
        // The header row appears only when the load has filled the adapter, so waiting on it
        // avoids reading a half-built list.
        waitFor(() -> rows(sales, R.id.reportOnlineSalesListView).contains("网络销售额 (USD)"));
        String shown = rows(sales, R.id.reportOnlineSalesListView);
        // startsWith is used because rows for earlier months follow. Each row is its label and
        // then its amount, each ending in a newline.
        assertTrue(shown, shown.startsWith("网络销售额 (USD)\n" + month(0) + "\n14.000\n" + month(1) + "\n15.000\n" + month(2) + "\n0.000\n"));
    }

    @Test
    public void homeWeekOnlineSalesAddUpThePaidOrdersAsTheReportsDo() throws Exception {
        HomeActivity home = homeOf("ann");
        // Only the paid order from 2 hours ago (10) and the refunded one from 30 hours ago (4)
        // fall in the week, giving 14. The unpaid order is left out, and the completed one from
        // 200 hours ago is past the 168 hours of seven days.
        seed("orders", order("101", "PAID", hoursAgo(2), line("Green Tea", 5, 2)),
                order("102", "REFUNDED", hoursAgo(30), line("Black Tea", 4, 1)),
                order("103", "UNPAID", hoursAgo(3), line("Green Tea", 5, 9)),
                order("104", "COMPLETED", hoursAgo(200), line("Green Tea", 5, 9)));
        // The orders were seeded after the home screen was first shown, so it is resumed to reload
        // its summary before the total is read.
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(home);
        settle();
        // The home screen shows two decimals where the report lists show three.
        assertEquals("14.00", text(home, R.id.homeWeekOnlineSalesText));
    }

    @Test
    public void dailySalesShowEachDayOfTheChosenMonth() throws Exception {
        HomeActivity home = homeOf("bea");
        // This month's day 2 holds 5×2 = 10, and the previous month's day 2 holds 4×3 = 12.
        seed("orders", order("201", "PAID", at(0, 2), line("Green Tea", 5, 2)),
                order("202", "COMPLETED", at(1, 2), line("Black Tea", 4, 3)));
        ReportOnlineSalesDailyActivity daily = open(home, "网店每日销售", ReportOnlineSalesDailyActivity.class);
        waitFor(() -> rows(daily, R.id.reportOnlineSalesDailyListView).contains(day(0, 2) + "\n10.000\n"));
        // The list covers every day of the month, so day 1, which has no orders, leads with 0.000
        // right after the header.
        assertTrue(rows(daily, R.id.reportOnlineSalesDailyListView).startsWith("网络日销售额 (USD)\n" + day(0, 1) + "\n0.000\n"));

        // Picking another month changes nothing until search is tapped.
        choose(daily, R.id.reportOnlineSalesDailyMonthText, month(1));
        tap(daily, "搜索");
        waitFor(() -> rows(daily, R.id.reportOnlineSalesDailyListView).contains(day(1, 2) + "\n12.000\n"));
        // Every month has a day 28, so finding it shows the list runs through the whole chosen
        // month and not just the days with sales.
        assertTrue(rows(daily, R.id.reportOnlineSalesDailyListView).contains(day(1, 28)));
    }

    @Test
    public void popularItemsRankTheChosenMonthsItemsByQuantity() throws Exception {
        HomeActivity home = homeOf("cat");
        // Ranking is by quantity: Tea Cup's 5 beats Green Tea's 2 + 1 = 3, and the canceled
        // order's 20 Black Tea never counts. The check below uses equals, not startsWith, which
        // proves this list has no header row and leaves out the next month's Oolong.
        seed("orders", order("301", "PAID", at(0, 2), line("Green Tea", 5, 2), line("Tea Cup", 3, 5)),
                order("302", "COMPLETED", at(0, 3), line("Green Tea", 5, 1)),
                order("303", "CANCELED", at(0, 3), line("Black Tea", 4, 20)),
                order("304", "PAID", at(1, 3), line("Oolong", 8, 4)));
        ReportOnlinePopularItemsActivity popular = open(home, "网店热销商品", ReportOnlinePopularItemsActivity.class);
        waitFor(() -> rows(popular, R.id.reportOnlinePopularItemListView).equals("Tea Cup\n5.000\nGreen Tea\n3.000\n"));

        choose(popular, R.id.reportOnlinePopularMonthText, month(1));
        tap(popular, "搜索");
        waitFor(() -> rows(popular, R.id.reportOnlinePopularItemListView).equals("Oolong\n4.000\n"));
    }

    @Test
    public void customerSalesRankTheMonthsCustomersBySpending() throws Exception {
        HomeActivity home = homeOf("dan");
        // The customers are seeded so that the orders' customer ids resolve to a name and an
        // email.
        server.seed(new JSONObject().put("customers", new JSONArray()
                .put(customer("31", "Amy Lee", "amy@example.com")).put(customer("32", "Ben Wu", "ben@example.com"))));
        // Customer 31 spends 5×2 + 5×1 = 15 and customer 32 spends 8×3 = 24, so 32 ranks first.
        // The guest order with customer id 0 would top both at 72, but it is not listed.
        seed("orders", order("401", "PAID", at(0, 2), line("Green Tea", 5, 2)).put("customer_id", "31"),
                order("402", "COMPLETED", at(0, 3), line("Green Tea", 5, 1)).put("customer_id", "31"),
                order("403", "PAID", at(0, 3), line("Oolong", 8, 3)).put("customer_id", "32"),
                order("404", "PAID", at(0, 4), line("Oolong", 8, 9)).put("customer_id", "0").put("customer_name", "Guest Kai"));
        ReportOnlineCustomerSalesActivity customers = open(home, "网店顾客消费", ReportOnlineCustomerSalesActivity.class);
        // Spending here is shown with two decimals, unlike the three-decimal monthly reports.
        waitFor(() -> rows(customers, R.id.reportOnlineCustomerSalesListView)
                .equals("Ben Wu\nben@example.com\n24.00\nAmy Lee\namy@example.com\n15.00\n"));
    }

    @Test
    public void onlineRefundsAddUpWhatWasRefundedEachMonth() throws Exception {
        HomeActivity home = homeOf("eve");
        // Month 0 is 5 + 2.5 = 7.5 and month 2 is 4. Refund 4 belongs to shop 999 and is dropped.
        // Month 1 has no refunds but still shows 0.000 between the two months that do.
        server.seed(new JSONObject().put("order_refunds", new JSONArray()
                .put(refund("1", at(0, 2), 5)).put(refund("2", at(0, 9), 2.5)).put(refund("3", at(2, 9), 4))
                .put(refund("4", at(0, 9), 7).put("shop_id", "999"))));
        ReportOnlineRefundActivity refunds = open(home, "网店退款", ReportOnlineRefundActivity.class);
        waitFor(() -> rows(refunds, R.id.reportOnlineRefundListView).contains("网络销售退款额 (USD)"));
        assertTrue(rows(refunds, R.id.reportOnlineRefundListView).startsWith("网络销售退款额 (USD)\n"
                + month(0) + "\n7.500\n" + month(1) + "\n0.000\n" + month(2) + "\n4.000\n"));
    }

    @Test
    public void onlineProfitsTakeThePurchasePricesOffWhatTheItemsFetched() throws Exception {
        HomeActivity home = homeOf("fay");
        // Profit reports need the plan that the third argument unlocks.
        subscribe(home, null, "2999-01-01");
        // This catalogue item supplies Green Tea's purchase price of 2, matched through the SKU
        // GT-1 on the order line.
        server.seed(new JSONObject().put("items", new JSONArray().put(item("1", "Green Tea", "GT-1", 2))));
        // Green Tea gives 4×5 − 4×2 = 12 using the catalogue price. Gift Box gives 10 − 6 = 4
        // using the purchase price on the line itself. The order's −2 discount brings the total to
        // 14, and the canceled order adds nothing.
        seed("orders", order("601", "PAID", at(0, 2), line("Green Tea", 5, 4).put("item_sku", "GT-1"),
                        line("Gift Box", 10, 1).put("purchase_price", 6)).put("discount", -2),
                order("602", "CANCELED", at(0, 2), line("Green Tea", 5, 9).put("item_sku", "GT-1")));
        ReportOnlineProfitsActivity profits = open(home, "网店利润", ReportOnlineProfitsActivity.class);
        waitFor(() -> rows(profits, R.id.reportOnlineProfitsListView).contains("网络销售利润 (USD)"));
        assertTrue(rows(profits, R.id.reportOnlineProfitsListView).startsWith("网络销售利润 (USD)\n" + month(0) + "\n14.000\n"));
    }

    @Test
    public void onlineTaxAddsUpTheChosenTaxOfThePaidOrders() throws Exception {
        HomeActivity home = homeOf("gus");
        // Tax reports need the plan that the second argument unlocks.
        subscribe(home, "2999-01-01", null);
        server.seed(new JSONObject().put("shop_taxes", new JSONArray().put(shopTax("t1", "GST", 0.1)).put(shopTax("t2", "VAT", 0.2))));
        // Prices exclude tax, so GST is 50×2×0.1 = 10 and VAT is 10×1×0.2 = 2. The unpaid order's
        // 90 of GST is not counted.
        seed("orders", order("701", "PAID", at(0, 2), line("Green Tea", 50, 2).put("tax_name", "GST").put("tax_rate", 0.1),
                        line("Oolong", 10, 1).put("tax_name", "VAT").put("tax_rate", 0.2)).put("tax_rule", "ITEM_PRICE_EXCLUDE_TAX"),
                order("702", "UNPAID", at(0, 2), line("Green Tea", 50, 9).put("tax_name", "GST").put("tax_rate", 0.1)).put("tax_rule", "ITEM_PRICE_EXCLUDE_TAX"));
        ReportOnlineTaxActivity tax = open(home, "网店税费", ReportOnlineTaxActivity.class);
        // The shop's own tax (none set) comes first and has nothing to show.
        waitFor(() -> screen(tax).contains("没有销售税额数据"));

        // Each menu entry is a tax name plus its rate as a percentage with two decimals, so 0.1
        // appears as 10.00%.
        choose(tax, R.id.reportOnlineTaxNameText, "GST 10.00%");
        tap(tax, "搜索");
        waitFor(() -> rows(tax, R.id.reportOnlineTaxListView).startsWith("网络销售税额 GST 10.00% (USD)\n" + month(0) + "\n10.000\n"));
        // Switching to another tax rebuilds the list, header included, for that tax alone.
        choose(tax, R.id.reportOnlineTaxNameText, "VAT 20.00%");
        tap(tax, "搜索");
        waitFor(() -> rows(tax, R.id.reportOnlineTaxListView).startsWith("网络销售税额 VAT 20.00% (USD)\n" + month(0) + "\n2.000\n"));
    }

    @Test
    public void siteVisitsChartTheLastSevenDays() throws Exception {
        HomeActivity home = homeOf("hal");
        subscribe(home, "2999-01-01", null);
        // Visitors are 12 today and 9 two days ago. The visit ten days back is outside the window,
        // and the one for shop 999 is ignored.
        server.seed(new JSONObject().put("site_visits", new JSONArray()
                .put(visit(shopId(), 0, 40, 12)).put(visit(shopId(), -2, 30, 9)).put(visit(shopId(), -10, 99, 99))
                .put(visit("999", 0, 77, 77))));
        ReportSiteVisitsActivity visits = open(home, "网站访问", ReportSiteVisitsActivity.class);
        BarChart visitors = visits.findViewById(R.id.reportSiteVisitsVisitorsChart);
        BarChart pageViews = visits.findViewById(R.id.reportSiteVisitsPageViewsChart);
        // The chart is given data only when the load ends, so its data is null until then.
        waitFor(() -> visitors.getData() != null);
        // The seven bars run oldest first, so today is the last bar and two days ago is the fifth.
        // Days without visits are 0.
        assertEquals("0 0 0 0 9 0 12", bars(visitors));
        assertEquals("0 0 0 0 30 0 40", bars(pageViews));
        // The visitors chart's section must be showing once data has arrived.
        assertTrue(visits.findViewById(R.id.reportSiteVisitsVisitorsChartSection).isShown());
    }

    @Test
    public void posSalesAddUpTheSalesOfEachMonth() throws Exception {
        HomeActivity home = homeOf("ida");
        subscribe(home, null, "2999-01-01");
        // P-1 is 5×2 = 10 and P-2 is 4×1 less the −1 passed to sale, so 3; together they give 13
        // in month 0. P-3 is 4×2 = 8 in month 1, and P-4 belongs to shop 999.
        seed("pos_sales", sale("P-1", at(0, 3), 0, posLine("Green Tea", 5, 2)), sale("P-2", at(0, 5), -1, posLine("Black Tea", 4, 1)),
                sale("P-3", at(1, 5), 0, posLine("Black Tea", 4, 2)), sale("P-4", at(0, 5), 0, posLine("Black Tea", 4, 9)).put("shop_id", "999"));
        ReportPosSalesActivity sales = open(home, "POS销售", ReportPosSalesActivity.class);
        waitFor(() -> rows(sales, R.id.reportPosSalesListView).contains("收银销售额 (USD)"));
        assertTrue(rows(sales, R.id.reportPosSalesListView).startsWith("收银销售额 (USD)\n" + month(0) + "\n13.000\n" + month(1) + "\n8.000\n"));
    }

    @Test
    public void posDailySalesShowEachDayOfTheChosenMonth() throws Exception {
        HomeActivity home = homeOf("jon");
        subscribe(home, null, "2999-01-01");
        seed("pos_sales", sale("P-1", at(0, 3), 0, posLine("Green Tea", 5, 2)), sale("P-2", at(2, 7), 0, posLine("Black Tea", 4, 1)));
        ReportPosSalesDailyActivity daily = open(home, "POS每日销售", ReportPosSalesDailyActivity.class);
        // Before any month is picked, the current month is shown, and its day 3 holds 5×2 = 10.
        waitFor(() -> rows(daily, R.id.reportPosSalesDailyListView).contains(day(0, 3) + "\n10.000\n"));

        // Two months back, the day-7 sale gives 4, and the list again starts at day 1.
        choose(daily, R.id.reportPosSalesDailyMonthText, month(2));
        tap(daily, "搜索");
        waitFor(() -> rows(daily, R.id.reportPosSalesDailyListView).contains(day(2, 7) + "\n4.000\n"));
        assertTrue(rows(daily, R.id.reportPosSalesDailyListView).startsWith("收银日销售额 (USD)\n" + day(2, 1) + "\n0.000\n"));
    }

    @Test
    public void posPopularItemsRankTheChosenMonthsItemsByQuantity() throws Exception {
        HomeActivity home = homeOf("kim");
        subscribe(home, null, "2999-01-01");
        // Tea Cup adds up across sales, 1 + 4 = 5, and so ranks ahead of Green Tea's 2. Oolong
        // sells only in the previous month.
        seed("pos_sales", sale("P-1", at(0, 3), 0, posLine("Green Tea", 5, 2), posLine("Tea Cup", 3, 1)),
                sale("P-2", at(0, 4), 0, posLine("Tea Cup", 3, 4)), sale("P-3", at(1, 4), 0, posLine("Oolong", 8, 6)));
        ReportPosPopularItemsActivity popular = open(home, "POS热销商品", ReportPosPopularItemsActivity.class);
        waitFor(() -> rows(popular, R.id.reportPosPopularItemListView).equals("Tea Cup\n5.000\nGreen Tea\n2.000\n"));

        choose(popular, R.id.reportPosPopularMonthText, month(1));
        tap(popular, "搜索");
        waitFor(() -> rows(popular, R.id.reportPosPopularItemListView).equals("Oolong\n6.000\n"));
    }

    @Test
    public void posRefundsAddUpWhatWasRefundedEachMonth() throws Exception {
        HomeActivity home = homeOf("lea");
        subscribe(home, null, "2999-01-01");
        // The refunds sit inside the sale but are grouped by their own refund time. The sale is
        // from last month, yet its 2.5 refund lands in this month.
        JSONObject sale = sale("P-1", at(1, 20), 0, posLine("Green Tea", 5, 4));
        sale.getJSONArray("refunds").put(posRefund(at(1, 21), 5)).put(posRefund(at(0, 2), 2.5));
        seed("pos_sales", sale);
        ReportPosRefundActivity refunds = open(home, "POS退款", ReportPosRefundActivity.class);
        waitFor(() -> rows(refunds, R.id.reportPosRefundListView).contains("收银销售退款额 (USD)"));
        // Months run newest first, so month 0 comes before month 1.
        assertTrue(rows(refunds, R.id.reportPosRefundListView).startsWith("收银销售退款额 (USD)\n" + month(0) + "\n2.500\n" + month(1) + "\n5.000\n"));
    }

    @Test
    public void posProfitsTakeThePurchasePricesOffWhatTheItemsFetched() throws Exception {
        HomeActivity home = homeOf("max");
        subscribe(home, null, "2999-01-01");
        // Black Tea's purchase price of 1.5 is what the profit report subtracts.
        server.seed(new JSONObject().put("items", new JSONArray().put(item("1", "Black Tea", "BT-1", 1.5))));
        JSONObject sale = sale("P-1", at(0, 3), 0, posLine("Black Tea", 4, 3));
        // A DISCOUNT special of −1 on Black Tea gives 3×4 − 3×1.5 − 1 = 6.5.
        sale.getJSONArray("specials").put(new JSONObject().put("item_name", "Black Tea").put("offer_type", "DISCOUNT")
                .put("discount", -1).put("tax_name", "").put("tax_rate", 0));
        seed("pos_sales", sale);
        ReportPosProfitsActivity profits = open(home, "POS利润", ReportPosProfitsActivity.class);
        waitFor(() -> rows(profits, R.id.reportPosProfitsListView).contains("收银销售利润 (USD)"));
        assertTrue(rows(profits, R.id.reportPosProfitsListView).startsWith("收银销售利润 (USD)\n" + month(0) + "\n6.500\n"));
    }

    @Test
    public void posTaxAddsUpTheChosenTaxOfTheSales() throws Exception {
        HomeActivity home = homeOf("ned");
        subscribe(home, null, "2999-01-01");
        server.seed(new JSONObject().put("shop_taxes", new JSONArray().put(shopTax("t1", "GST", 0.1))));
        // Prices include tax, so the 2×11 = 22 already holds 22 − 22/1.1 = 2 of GST. Tea Cup has
        // no tax and adds nothing.
        seed("pos_sales", sale("P-1", at(0, 3), 0, posLine("Green Tea", 11, 2).put("tax_name", "GST").put("tax_rate", 0.1),
                posLine("Tea Cup", 3, 1)).put("tax_rule", "ITEM_PRICE_INCLUDE_TAX"));
        ReportPosTaxActivity tax = open(home, "POS税费", ReportPosTaxActivity.class);
        // As with the online tax report, nothing is listed until a named tax is picked.
        waitFor(() -> screen(tax).contains("没有销售税额数据"));

        choose(tax, R.id.reportPosTaxNameText, "GST 10.00%");
        tap(tax, "搜索");
        waitFor(() -> rows(tax, R.id.reportPosTaxListView).startsWith("收银销售税额 GST 10.00% (USD)\n" + month(0) + "\n2.000\n"));
    }

    @Test
    public void gatedReportsShowTheOfferUntilTheShopHasThePlan() throws Exception {
        HomeActivity home = homeOf("oli");
        // With no plan, the gated entries are drawn in the disabled grey.
        tap(home, "报表");
        ReportActivity report = next(home, ReportActivity.class);
        int grey = report.getColor(R.color.colorAppDisabledText);
        assertEquals(grey, ((TextView) report.findViewById(R.id.reportVisitsTextView)).getCurrentTextColor());
        assertEquals(grey, ((TextView) report.findViewById(R.id.reportPosSalesTextView)).getCurrentTextColor());
        String[][] gated = {{"网站访问", "此项功能仅限独立电商版或企业版店铺。"}, {"网店税费", "此项功能仅限独立电商版或企业版店铺。"},
                {"网店利润", "此项功能仅限企业版店铺。"}, {"POS销售", "此项功能仅限企业版店铺。"}, {"POS利润", "此项功能仅限企业版店铺。"}};
        // Each gated entry shows the plan's offer instead of starting its screen. The dialog is
        // dismissed so that the next tap's dialog is the latest one, and a null next-started
        // activity proves no screen opened.
        for (String[] row : gated) {
            tap(report, row[0]);
            AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(row[0], row[1], shadowOf(offer).getMessage().toString());
            offer.dismiss();
            assertNull(row[0], shadowOf(report).getNextStartedActivity());
        }

        // The second argument unlocks visits and online tax but not the POS and profit reports. A
        // fresh report menu is opened so that it reflects the new plan.
        subscribe(home, "2999-01-01", null);
        tap(home, "报表");
        ReportActivity paid = next(home, ReportActivity.class);
        assertEquals(paid.getColor(R.color.colorAppDarkText), ((TextView) paid.findViewById(R.id.reportVisitsTextView)).getCurrentTextColor());
        tap(paid, "网站访问");
        // Visits now starts its own screen instead of showing an offer.
        next(paid, ReportSiteVisitsActivity.class);
        tap(paid, "POS销售");
        assertEquals("此项功能仅限企业版店铺。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(paid).getNextStartedActivity());
    }

    @Test
    public void profitsAreForTheShopsOwnerAlone() throws Exception {
        HomeActivity owner = homeOf("pam");
        subscribe(owner, null, "2999-01-01");

        // This is a store manager of the owner's shop. The shop's plan allows the reports, but
        // profits stay limited to the owner.
        HomeActivity home = storeManagerHome("bob");
        // The queue of started activities is cleared so that next finds the report menu rather
        // than an earlier screen.
        shadowOf(home).clearNextStartedActivities();
        tap(home, "报表");
        ReportActivity report = next(home, ReportActivity.class);
        assertEquals(report.getColor(R.color.colorAppDisabledText), ((TextView) report.findViewById(R.id.reportPosProfitsTextView)).getCurrentTextColor());
        for (String label : new String[] {"网店利润", "POS利润"}) {
            tap(report, label);
            AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(label, "此项功能仅限店铺所有者，员工无法使用。", shadowOf(notice).getMessage().toString());
            notice.dismiss();
            assertNull(label, shadowOf(report).getNextStartedActivity());
        }
        // Staff may open POS sales, and with nothing seeded it shows its empty message.
        tap(report, "POS销售");
        ReportPosSalesActivity sales = next(report, ReportPosSalesActivity.class);
        waitFor(() -> screen(sales).contains("没有销售数据"));
    }

    @Test
    public void reportsWithNothingToShowSaySo() throws Exception {
        HomeActivity home = homeOf("quinn");
        // The only order is unpaid, so none of the online reports has anything to count.
        seed("orders", order("1601", "UNPAID", at(0, 2), line("Green Tea", 5, 2)));
        Object[][] empty = {{"网店销售", ReportOnlineSalesActivity.class, "没有销售数据"},
                {"网店每日销售", ReportOnlineSalesDailyActivity.class, "没有销售数据"},
                {"网店热销商品", ReportOnlinePopularItemsActivity.class, "没有商品销售数据"},
                {"网店顾客消费", ReportOnlineCustomerSalesActivity.class, "没有客户在线销售数据"},
                {"网店退款", ReportOnlineRefundActivity.class, "没有退款数据"}};
        tap(home, "报表");
        ReportActivity report = next(home, ReportActivity.class);
        // The same report menu starts each screen in turn, and next is called right after each tap
        // to take the screen that tap started.
        for (Object[] row : empty) {
            tap(report, (String) row[0]);
            @SuppressWarnings("unchecked")
            Activity opened = next(report, (Class<? extends Activity>) row[1]);
            waitFor(() -> screen(opened).contains((String) row[2]));
        }
    }

    // ---- helpers ----

    private <T extends Activity> T open(HomeActivity home, String label, Class<T> type) {
        // Each call opens a fresh report menu, so no state from an earlier report carries over.
        tap(home, "报表");
        ReportActivity report = next(home, ReportActivity.class);
        tap(report, label);
        return next(report, type);
    }

    /** Picks an entry of the menu that the view opens. */
    private static void choose(Activity screen, int viewId, String title) {
        // Clicking the view opens its menu, and pick then selects the entry with that title.
        click(screen, viewId);
        pick(title);
    }

    /** The list's rows (and header) as a person reads them. */
    private static String rows(Activity screen, int listId) {
        ListView list = screen.findViewById(listId);
        StringBuilder out = new StringBuilder();
        // getView with a null convertView builds every row fresh, including the header at position
        // 0, so no layout pass is needed. texts gives each row's strings, each ending in a
        // newline, as the expected values show.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.append(texts(list.getAdapter().getView(i, null, list)));
        }
        return out.toString();
    }

    private static Calendar monthStart(int monthsAgo) {
        // Day 1 is set before going back, so the result is always the first of the target month
        // whatever today is. Going back across January also moves the year back.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, -monthsAgo);
        return calendar;
    }

    /** A time on the day of the month so many months ago, as the website stores it. */
    private static String at(int monthsAgo, int day) {
        // Only the year and month come from the calendar. The day is padded to two digits and a
        // fixed 10:00:00 is appended, giving the form yyyy-MM-dd HH:mm:ss. The day is not checked
        // against the month's length, and the tests stay at 28 or below.
        return new SimpleDateFormat("yyyy-MM-", Locale.US).format(monthStart(monthsAgo).getTime()) + String.format(Locale.US, "%02d 10:00:00", day);
    }

    /** The month as the reports label it. */
    private static String month(int monthsAgo) {
        // Locale.US keeps the digits ASCII, so the label is the year, 年, the two-digit month and
        // 月.
        return new SimpleDateFormat("yyyy年MM月", Locale.US).format(monthStart(monthsAgo).getTime());
    }

    private static String day(int monthsAgo, int day) {
        // A day label extends its month label with a two-digit day and 日, matching the daily
        // reports' rows.
        return month(monthsAgo) + String.format(Locale.US, "%02d日", day);
    }

    private static JSONObject posRefund(String time, double amount) throws Exception {
        // POS refunds carry no id or shop; they go into a sale's refunds array rather than being
        // seeded on their own.
        return new JSONObject().put("return_items", new JSONArray()).put("refund_time", time).put("refund_amount", amount).put("notes", "");
    }

    private static JSONObject refund(String id, String time, double amount) throws Exception {
        // Online refunds are seeded on their own. All of them point at order 1 and at the current
        // shop unless shop_id is overwritten, as it is for the other-shop refund.
        return new JSONObject().put("order_refund_id", id).put("order_id", "1").put("shop_id", shopId())
                .put("refund_amount", amount).put("refund_time", time).put("notes", "");
    }

    private static JSONObject customer(String id, String name, String email) throws Exception {
        // Only the id, name and email matter to the customer report; the other fields are empty or
        // zero.
        return new JSONObject().put("shop_customer_id", id).put("shop_id", shopId()).put("customer_email", email)
                .put("customer_name", name).put("customer_phone", "").put("membership_number", "").put("points", "0").put("notes", "");
    }

    private static JSONObject item(String id, String name, String sku, double purchasePrice) throws Exception {
        // The selling price is fixed at 5, while purchasePrice is what the profit reports subtract
        // per unit.
        return new JSONObject().put("item_id", id).put("shop_id", shopId()).put("item_name", name).put("sku", sku)
                .put("price", 5).put("purchase_price", purchasePrice).put("item_variations", new JSONArray());
    }

    private static JSONObject shopTax(String id, String name, double rate) throws Exception {
        // The rate is a fraction, so 0.1 means 10%.
        return new JSONObject().put("shop_tax_id", id).put("shop_id", shopId()).put("tax_name", name).put("tax_rate", rate);
    }

    private static JSONObject visit(String shopId, int daysFromToday, int pageViews, int visitors) throws Exception {
        // daysFromToday is negative for the past, so −2 means two days before today.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, daysFromToday);
        // date_value is the day as the integer yyyyMMdd, not as a date string.
        return new JSONObject().put("shop_id", shopId).put("date_value", Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(calendar.getTime())))
                .put("page_views", pageViews).put("visitors", visitors);
    }
}
