/*
 * Robolectric tests that drive the point-of-sale screens from the home screen, seed rows on the
 * test server, act through taps, typing, pickers and dialogs, and then check both what the lists
 * show and what the server stored. Each test opens home as a user, seeds data, then walks the
 * screens with next and returnTo. The private helpers at the bottom wrap the repeated steps:
 * opening POS under an enterprise plan, opening list rows, adding shortlist entries, and reading
 * rows and dates. The tall screen qualifier lets more list rows be laid out as child views, which
 * the helpers read through getChildAt.
 */
package com.cyvefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvefen.android.activity.HomeActivity;
import com.cyvefen.android.activity.category.SelectItemCategoryActivity;
import com.cyvefen.android.activity.pos.AddPosShortlistItemActivity;
import com.cyvefen.android.activity.pos.PosActivity;
import com.cyvefen.android.activity.pos.PosItemActivity;
import com.cyvefen.android.activity.pos.PosItemDetailsActivity;
import com.cyvefen.android.activity.pos.PosItemVariationActivity;
import com.cyvefen.android.activity.pos.PosItemVariationDetailsActivity;
import com.cyvefen.android.activity.pos.PosSaleRecordActivity;
import com.cyvefen.android.activity.pos.PosSaleRecordDetailsActivity;
import com.cyvefen.android.activity.pos.PosSalesInsightActivity;
import com.cyvefen.android.activity.pos.PosShortlistItemActivity;
import com.github.mikephil.charting.charts.BarChart;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The point of sale from the home screen: POS names and prices, the shortlist, sale records and the sales insight. */
@Config(qualifiers = "w400dp-h1600dp")
public class PosTest extends StandInTestBase {

    /**
     * An item without variations: the POS name, price, on-sale price and expiry set on the details
     * screen are saved on the item row and shown in the POS list.
     */
    @Test
    public void posNameAndPricesOfAnItemAreStored() throws Exception {
        HomeActivity home = homeOf("ann");
        seed("items", itemRow("30", "Green Tea", "GT-1", 5));
        PosActivity pos = posOf(home);
        PosItemActivity items = posItemsOf(pos);
        PosItemDetailsActivity details = openRow(items, 0, PosItemDetailsActivity.class);
        EditText name = details.findViewById(R.id.posItemDetailsNameEdit);
        // The hint carries the item's own name, and the empty text shows that no POS name is
        // stored yet.
        assertEquals("Green Tea", name.getHint().toString());
        assertEquals("", name.getText().toString());

        type(details, R.id.posItemDetailsNameEdit, "GT");
        type(details, R.id.posItemDetailsPriceEdit, "4.5");
        type(details, R.id.posItemDetailsOnSalePriceEdit, "4");
        // DatePickerDialog months are zero-based, so month 0 with day 15 becomes "2030-01-15".
        pickDate(details, R.id.posItemDetailsOnSaleExpiryText, 2030, 0, 15);
        assertEquals("2030-01-15", text(details, R.id.posItemDetailsOnSaleExpiryText));
        tap(details, "保存");
        waitFor(details::isFinishing);
        returnTo(details, items);
        // "GT\n$4.50\n" is exactly nine characters, so the substring compares only the first row's
        // name and its price, which is formatted to two decimals.
        assertEquals("GT\n$4.50\n", rows(items.findViewById(R.id.posItemListView)).substring(0, 9));

        // The server record is looked up by item_id and must hold the values typed on the screen.
        JSONObject stored = server.record("items", "item_id", "30");
        assertEquals("GT", stored.getString("pos_item_name"));
        assertEquals(4.5, stored.getDouble("pos_price"), 0.001);
        assertEquals(4.0, stored.getDouble("pos_on_sale_price"), 0.001);
        assertEquals("2030-01-15", stored.getString("pos_on_sale_expiry_date"));
        // A fresh list reads the POS values back from the store.
        assertTrue(rows(posItemsOf(pos).findViewById(R.id.posItemListView)).startsWith("GT\n$4.50\n"));
    }

    /**
     * Clearing every POS field and removing the expiry date stores nulls, so the list falls back
     * to the item's own name and price.
     */
    @Test
    public void emptiedPosFieldsGiveTheItemItsOwnNameAndPriceBack() throws Exception {
        HomeActivity home = homeOf("bea");
        seed("items", itemRow("30", "Green Tea", "GT-1", 5).put("pos_item_name", "GT").put("pos_price", 4.5)
                .put("pos_on_sale_price", 4).put("pos_on_sale_expiry_date", "2030-01-15"));
        PosItemActivity items = posItemsOf(posOf(home));
        PosItemDetailsActivity details = openRow(items, 0, PosItemDetailsActivity.class);
        // Stored POS values fill the edit texts, and the price is shown with two decimals, so 4.5
        // becomes "4.50".
        assertEquals("GT", text(details, R.id.posItemDetailsNameEdit));
        assertEquals("4.50", text(details, R.id.posItemDetailsPriceEdit));
        assertEquals("2030-01-15", text(details, R.id.posItemDetailsOnSaleExpiryText));

        type(details, R.id.posItemDetailsNameEdit, "");
        type(details, R.id.posItemDetailsPriceEdit, "");
        type(details, R.id.posItemDetailsOnSalePriceEdit, "");
        tap(details, "删除截止日期");
        tap(details, "保存");
        waitFor(details::isFinishing);
        returnTo(details, items);
        // With the POS name and price gone, the row shows the item's own name and its price of 5
        // as "$5.00".
        assertTrue(rows(items.findViewById(R.id.posItemListView)).startsWith("Green Tea\n$5.00\n"));
        JSONObject stored = server.record("items", "item_id", "30");
        // Each POS field must be JSON null after saving, not kept and not an empty value.
        for (String key : new String[] {"pos_item_name", "pos_price", "pos_on_sale_price", "pos_on_sale_expiry_date"}) {
            assertTrue(key, stored.isNull(key));
        }
    }

    /**
     * Variation prices are saved per variation from a row, or for every variation through the
     * batch screen.
     */
    @Test
    public void posPricesOfVariationsAreStoredOneByOneOrAllAtOnce() throws Exception {
        HomeActivity home = homeOf("cat");
        seedShirt();
        PosItemActivity items = posItemsOf(posOf(home));
        PosItemVariationActivity variations = openRow(items, 0, PosItemVariationActivity.class);
        ListView list = variations.findViewById(R.id.posItemVariationListView);
        // Position 0 is a header row, so the two variations are at positions 1 and 2; an unset
        // on-sale price shows as $0.00 and an unset expiry as an empty value.
        assertTrue(rowsBetween(list, 1, 2).startsWith("Small\n价格: $10.00\n限时折扣价格: $0.00\n限时折扣有效期: \nLarge\n价格: $12.00\n"));

        // Row 2 (after the header) is the second variation.
        PosItemVariationDetailsActivity large = openRow(variations, list, 2, PosItemVariationDetailsActivity.class);
        assertEquals("Large", text(large, R.id.posItemVariationDetailsValueText));
        type(large, R.id.posItemVariationDetailsPriceEdit, "11");
        tap(large, "保存");
        waitFor(large::isFinishing);
        returnTo(large, variations);
        // The rows text is the assertion message, so a failure shows what the list held.
        assertTrue(rowsBetween(list, 1, 2), rowsBetween(list, 1, 2).contains("Small\n价格: $10.00\n"));
        assertTrue(rowsBetween(list, 1, 2), rowsBetween(list, 1, 2).contains("Large\n价格: $11.00\n"));
        // Only Large (51) changes; Small (50) keeps a null POS price, so saving one variation
        // leaves the other alone.
        assertEquals(11.0, server.record("item_variations", "item_variation_id", "51").getDouble("pos_price"), 0.001);
        assertTrue(server.record("item_variations", "item_variation_id", "50").isNull("pos_price"));

        tap(variations, "批量设置");
        // The batch button opens the same details screen, with the value text "全部" in place of a
        // single variation name.
        PosItemVariationDetailsActivity all = next(variations, PosItemVariationDetailsActivity.class);
        assertEquals("全部", text(all, R.id.posItemVariationDetailsValueText));
        type(all, R.id.posItemVariationDetailsPriceEdit, "9");
        type(all, R.id.posItemVariationDetailsOnSalePriceEdit, "8");
        tap(all, "保存");
        waitFor(all::isFinishing);
        returnTo(all, variations);
        // After the batch save both rows show 9 and 8, and the next loop checks that both stored
        // rows agree.
        assertEquals("Small\n价格: $9.00\n限时折扣价格: $8.00\n限时折扣有效期: \nLarge\n价格: $9.00\n限时折扣价格: $8.00\n限时折扣有效期: \n",
                rowsBetween(list, 1, 2));
        for (String id : new String[] {"50", "51"}) {
            JSONObject stored = server.record("item_variations", "item_variation_id", id);
            assertEquals(9.0, stored.getDouble("pos_price"), 0.001);
            assertEquals(8.0, stored.getDouble("pos_on_sale_price"), 0.001);
        }
    }

    /**
     * For an item with variations, the POS name is edited on the variation list screen itself and
     * saved on the item row.
     */
    @Test
    public void posNameOfAnItemWithVariationsIsStored() throws Exception {
        HomeActivity home = homeOf("dan");
        seedShirt();
        PosItemActivity items = posItemsOf(posOf(home));
        PosItemVariationActivity variations = openRow(items, 0, PosItemVariationActivity.class);
        EditText name = variations.findViewById(R.id.posItemVariationNameEdit);
        assertEquals("Shirt", name.getHint().toString());
        name.setText("T-Shirt");
        tap(variations, "保存");
        waitFor(variations::isFinishing);
        returnTo(variations, items);
        // The row shows the lowest to highest variation price, 10 and 12, as "$10.00 - $12.00".
        assertTrue(rows(items.findViewById(R.id.posItemListView)).startsWith("T-Shirt\n$10.00 - $12.00\n"));
        assertEquals("T-Shirt", server.record("items", "item_id", "40").getString("pos_item_name"));
    }

    /**
     * The POS item list filters by category, by keyword and by a scanned code, and shows a message
     * when nothing matches.
     */
    @Test
    public void posItemsAreFoundByKeywordsOrScannedCode() throws Exception {
        HomeActivity home = homeOf("eve");
        seed("categories", new JSONObject().put("category_id", "7").put("shop_id", shopId()).put("category_name", "Tea")
                .put("parent_category_id", "0").put("position", "1"));
        seed("items", itemRow("30", "Green Tea", "GT-1", 5).put("category_id", "7"), itemRow("31", "Black Tea", "BT-1", 4));
        seedShirt();
        PosItemActivity items = posItemsOf(posOf(home));
        ListView list = items.findViewById(R.id.posItemListView);
        // Three rows, Green Tea, Black Tea and Shirt; the Shirt variations do not add rows.
        assertEquals(3, list.getAdapter().getCount());

        click(items, R.id.posItemCategoryText);
        SelectItemCategoryActivity select = next(items, SelectItemCategoryActivity.class);
        ListView categories = select.findViewById(R.id.selectItemCategoryListView);
        // Two fixed entries come before the seeded category, so Tea is at position 2.
        assertEquals("全部种类\n未分类\nTea\n", rows(categories));
        categories.performItemClick(categories.getChildAt(2), 2, categories.getItemIdAtPosition(2));
        returnTo(select, items);
        assertEquals("Tea", text(items, R.id.posItemCategoryText));
        // The chosen category only takes effect on the search tap, after which only Green Tea, the
        // one item in Tea, remains.
        tap(items, "搜索");
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertTrue(rows(list).startsWith("Green Tea\n"));
        click(items, R.id.posItemCategoryText);
        select = next(items, SelectItemCategoryActivity.class);
        categories = select.findViewById(R.id.selectItemCategoryListView);
        // Position 0 resets the filter to every category; otherwise Black Tea, which is in no
        // category, would be filtered out of the keyword search.
        categories.performItemClick(categories.getChildAt(0), 0, categories.getItemIdAtPosition(0));
        returnTo(select, items);

        // The lowercase keyword "black" finds "Black Tea", so the match ignores case.
        type(items, R.id.posItemKeywordEdit, "black");
        tap(items, "搜索");
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertTrue(rows(list).startsWith("Black Tea\n"));

        // The scanned code is the SKU of the Large variation, and the list shows its parent item
        // Shirt.
        scan(items, "SH-L");
        waitFor(() -> rows(list).startsWith("Shirt\n"));
        assertEquals(1, list.getAdapter().getCount());

        type(items, R.id.posItemKeywordEdit, "oolong");
        tap(items, "搜索");
        // A keyword with no match shows a message naming the keyword and leaves the list empty.
        waitFor(() -> screen(items).contains("没有找到含有“oolong”的商品"));
        assertEquals(0, list.getAdapter().getCount());
    }

    /**
     * Shortlist entries are added, moved up through the move menu and deleted, and a freshly
     * opened screen shows the stored order.
     */
    @Test
    public void shortlistItemsAreAddedMovedAndDeleted() throws Exception {
        HomeActivity home = homeOf("fay");
        seed("items", itemRow("30", "Green Tea", "GT-1", 5), itemRow("31", "Black Tea", "BT-1", 4).put("pos_item_name", "BT"));
        PosActivity pos = posOf(home);
        tap(pos, "常用商品");
        PosShortlistItemActivity shortlist = next(pos, PosShortlistItemActivity.class);
        // The empty-list message shows that the first load has finished before anything is added.
        waitFor(() -> screen(shortlist).contains("常用商品列表为空"));

        // Without keywords the row is picked by its shown name; with "black" the search leaves a
        // single row.
        add(shortlist, "Green Tea", null);
        add(shortlist, "BT", "black");
        ListView list = shortlist.findViewById(R.id.posShortlistItemListView);
        // Each row shows the POS name, then the item's own name when it differs, then the move and
        // delete labels: BT shows both names, Green Tea only one.
        assertEquals("Green Tea\n移动\n删除\nBT\nBlack Tea\n移动\n删除\n", rows(list));
        // stored reads only the POS name view of each row.
        assertEquals("Green Tea BT", stored(shortlist));

        // The second row moves up, through the menu that its move button opens.
        rowButton(list, 1, R.id.posShortlistItemCellMoveButton).performClick();
        // The move button opens a list dialog whose first item moves the row up.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("上移", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        // The test waits for the back button to be visible again as the sign that the update has
        // ended.
        waitFor(() -> shortlist.findViewById(R.id.posShortlistItemBackButton).getVisibility() == View.VISIBLE);
        assertEquals("BT\nBlack Tea\n移动\n删除\nGreen Tea\n移动\n删除\n", rows(list));
        // reopened opens a new shortlist screen, so the order comes from the store and not from
        // the list already in memory.
        assertEquals("BT Green Tea", reopened(pos));

        rowButton(list, 0, R.id.posShortlistItemCellDeleteButton).performClick();
        // confirm answers the delete question that the delete button raises.
        confirm();
        waitFor(() -> shortlist.findViewById(R.id.posShortlistItemBackButton).getVisibility() == View.VISIBLE);
        assertEquals("Green Tea\n移动\n删除\n", rows(list));
        assertEquals("Green Tea", reopened(pos));
    }

    /**
     * When the server does not take a move or a delete, a failure toast shows and the list goes
     * back to its rows from before.
     */
    @Test
    public void aShortlistMoveOrDeleteTheServerDidNotTakeIsPutBack() throws Exception {
        HomeActivity home = homeOf("gil");
        seed("items", itemRow("30", "Green Tea", "GT-1", 5), itemRow("31", "Black Tea", "BT-1", 4));
        PosActivity pos = posOf(home);
        tap(pos, "常用商品");
        PosShortlistItemActivity shortlist = next(pos, PosShortlistItemActivity.class);
        waitFor(() -> screen(shortlist).contains("常用商品列表为空"));
        add(shortlist, "Green Tea", null);
        add(shortlist, "Black Tea", null);
        ListView list = shortlist.findViewById(R.id.posShortlistItemListView);
        String before = rows(list);

        // answerNothing comes after the two adds, so only the move and delete requests go
        // unanswered.
        answerNothing();
        rowButton(list, 1, R.id.posShortlistItemCellMoveButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitForToast("更新失败");
        assertEquals(before, rows(list));
        rowButton(list, 0, R.id.posShortlistItemCellDeleteButton).performClick();
        confirm();
        waitForToast("删除失败");
        assertEquals(before, rows(list));
    }

    /**
     * An item already on the shortlist is refused, and so is a new item once the shortlist is
     * full.
     */
    @Test
    public void shortlistTakesAnItemOnceAndUpToItsLimit() throws Exception {
        HomeActivity home = homeOf("gus");
        JSONArray items = new JSONArray();
        JSONArray entries = new JSONArray();
        // Fifty items with ids 101 to 150, each already on the shortlist at positions 1 to 50;
        // Oolong (200) is the one item left off.
        for (int i = 1; i <= 50; i++) {
            items.put(itemRow(String.valueOf(100 + i), "Tea " + i, "", 5));
            entries.put(new JSONObject().put("pos_shortlist_item_id", String.valueOf(i)).put("shop_id", shopId())
                    .put("item_id", String.valueOf(100 + i)).put("item_name", "Tea " + i).put("pos_item_name", JSONObject.NULL)
                    .put("position", String.valueOf(i)));
        }
        items.put(itemRow("200", "Oolong", "", 6));
        server.seed(new JSONObject().put("items", items).put("pos_shortlist_items", entries));
        PosActivity pos = posOf(home);
        tap(pos, "常用商品");
        PosShortlistItemActivity shortlist = next(pos, PosShortlistItemActivity.class);
        waitFor(() -> shortlist.<ListView>findViewById(R.id.posShortlistItemListView).getAdapter().getCount() == 50);

        // "Tea 7" matches exactly one row, since there is no "Tea 70" among 50 items; it is
        // already listed, so adding fails and the screen stays open.
        AddPosShortlistItemActivity add = addScreen(shortlist, "Tea 7");
        confirmRow(add, 0);
        waitForToast("添加失败");
        assertFalse(add.isFinishing());

        // Oolong is not listed yet, but the 50 entries already reach the limit, so no entry for
        // item 200 is created.
        search(add, "oolong");
        confirmRow(add, 0);
        waitForToast("常用商品数量已达上限");
        assertFalse(add.isFinishing());
        assertNull(server.record("pos_shortlist_items", "item_id", "200"));
    }

    @Test
    public void saleRecordsListTheTillsSalesNewestFirstAndAreSearched() throws Exception {
        HomeActivity home = homeOf("hal");
        // P-9 belongs to another shop (999) and must not appear; the totals are 5 x 2 = 10 for P-1
        // and 4 x 1 = 4 for P-2.
        seed("pos_sales", sale("P-1", day(-1) + " 09:00:00", 0, posLine("Green Tea", 5, 2)),
                sale("P-2", day(0) + " 10:00:00", 0, posLine("Black Tea", 4, 1)),
                sale("P-9", day(0) + " 11:00:00", 0, posLine("Black Tea", 4, 1)).put("shop_id", "999"));
        PosActivity pos = posOf(home);
        tap(pos, "销售记录");
        PosSaleRecordActivity records = next(pos, PosSaleRecordActivity.class);
        ListView list = records.findViewById(R.id.posSaleRecordListView);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // The newest sale comes first: today's P-2 comes before yesterday's P-1.
        assertEquals("P-2\n" + day(0) + " 10:00:00\n$4.00\nP-1\n" + day(-1) + " 09:00:00\n$10.00\n", rows(list));

        // "green" matches a line's item name rather than a sale number, and finds only P-1.
        type(records, R.id.posSaleRecordKeywordEdit, "green");
        tap(records, "搜索");
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertTrue(rows(list).startsWith("P-1\n"));

        type(records, R.id.posSaleRecordKeywordEdit, "P-7");
        tap(records, "搜索");
        // A keyword with no match shows a message naming it and empties the list.
        waitFor(() -> screen(records).contains("没有找到含有“P-7”的收银单据"));
        assertEquals(0, list.getAdapter().getCount());
    }

    /**
     * The details screen lists the header, lines with their variation, specials, discount, tax,
     * total and each refund with its returned items and notes.
     */
    @Test
    public void saleRecordDetailsShowLinesSpecialsTaxesTotalAndRefunds() throws Exception {
        HomeActivity home = homeOf("ida");
        // The figures agree: 10 x 2 = 20, minus 1 for the special and 2 of discount, plus GST 10%
        // of 20 = 2, gives the amount of 19.
        JSONObject sale = sale("P-5", day(0) + " 10:00:00", 0, posLine("Green Tea", 10, 2).put("item_variation", "Big")
                .put("tax_name", "GST").put("tax_rate", 0.1)).put("tax_rule", "ITEM_PRICE_EXCLUDE_TAX").put("payment_method", "CARD")
                .put("discount", -2).put("amount", 19);
        sale.getJSONArray("specials").put(new JSONObject().put("item_name", "Tea deal").put("offer_type", "DISCOUNT")
                .put("discount", -1).put("tax_name", "").put("tax_rate", 0));
        sale.getJSONArray("refunds").put(new JSONObject().put("return_items", new JSONArray().put(new JSONObject()
                .put("item_id", 30).put("item_name", "Green Tea").put("item_variation", "Big").put("quantity", 1)))
                .put("refund_time", day(0) + " 12:00:00").put("refund_amount", 10).put("notes", "Broken lid"));
        seed("pos_sales", sale);
        PosActivity pos = posOf(home);
        tap(pos, "销售记录");
        PosSaleRecordActivity records = next(pos, PosSaleRecordActivity.class);
        ListView list = records.findViewById(R.id.posSaleRecordListView);
        waitFor(() -> list.getAdapter().getCount() == 1);
        PosSaleRecordDetailsActivity details = openRow(records, list, 0, PosSaleRecordDetailsActivity.class);
        String shown = screen(details);
        // The payment method CARD is shown by its label "银行卡", not by the stored code.
        assertTrue(shown, shown.contains("单号\nP-5\n时间\n" + day(0) + " 10:00:00\n付款方式\n银行卡\n"));
        // Quantities are shown with three decimals, so 2 becomes "2.000", and the refund block
        // follows the "有退款" marker.
        assertTrue(shown, shown.contains("Green Tea\n$10.00 x 2.000\nBig\nTea deal\n$-1.00\n$-2.00\nGST\n$2.00\n$19.00\n有退款\n"
                + day(0) + " 12:00:00\n$10.00\n退货商品: \nGreen Tea Big x 1.000\n备注: Broken lid\n"));
    }

    /**
     * A sale without its top-level tax_rate field must still open its details screen.
     */
    @Test
    public void aSaleThatLacksItsTaxRateStillOpens() throws Exception {
        HomeActivity home = homeOf("ivy");
        JSONObject sale = sale("P-6", day(0) + " 10:00:00", 0, posLine("Green Tea", 10, 2));
        sale.remove("tax_rate");
        seed("pos_sales", sale);
        PosActivity pos = posOf(home);
        tap(pos, "销售记录");
        PosSaleRecordActivity records = next(pos, PosSaleRecordActivity.class);
        ListView list = records.findViewById(R.id.posSaleRecordListView);
        waitFor(() -> list.getAdapter().getCount() == 1);
        PosSaleRecordDetailsActivity details = openRow(records, list, 0, PosSaleRecordDetailsActivity.class);
        assertTrue(screen(details), screen(details).contains("单号\nP-6\n"));
    }

    /**
     * The insight screen shows today's total for this shop and charts each of the six days before
     * today.
     */
    @Test
    public void salesInsightShowsTodaysSalesAndChartsTheSixDaysBefore() throws Exception {
        HomeActivity home = homeOf("jon");
        // Today's total for this shop is 5 x 1 + 4 x 2 = 13; P-5 belongs to another shop and is
        // left out.
        seed("pos_sales", sale("P-1", day(0) + " 09:00:00", 0, posLine("Green Tea", 5, 1)),
                sale("P-2", day(0) + " 10:00:00", 0, posLine("Black Tea", 4, 2)),
                sale("P-5", day(0) + " 10:00:00", 0, posLine("Black Tea", 4, 9)).put("shop_id", "999"));
        PosActivity pos = posOf(home);
        // With no sales on the days before, the chart has no bars but today's sales show.
        PosSalesInsightActivity insight = insightOf(pos);
        assertEquals(day(0), text(insight, R.id.posSalesInsightTodayDateText));
        assertEquals("13.00", text(insight, R.id.posSalesInsightTodaySalesText));
        // With no sales on the days before today, the chart gets no data at all rather than zero
        // bars.
        assertNull(insight.<BarChart>findViewById(R.id.posSalesInsightSalesChart).getData());

        // P-3, two days ago, is 4 x 3 = 12; P-4, nine days ago, falls outside the six days.
        seed("pos_sales", sale("P-3", day(-2) + " 10:00:00", 0, posLine("Black Tea", 4, 3)),
                sale("P-4", day(-9) + " 10:00:00", 0, posLine("Black Tea", 4, 9)));
        insight = insightOf(pos);
        assertEquals("13.00", text(insight, R.id.posSalesInsightTodaySalesText));
        // The bars run from six days ago to yesterday, so day -2 is the fifth bar: "0 0 0 0 12 0";
        // today stays 13 after the second seeding.
        assertEquals("0 0 0 0 12 0", bars(insight.findViewById(R.id.posSalesInsightSalesChart)));
    }

    /**
     * Once the enterprise plan is gone, each POS button shows the enterprise-only message and
     * starts no screen.
     */
    @Test
    public void posFeaturesShowTheOfferOnceTheEnterprisePlanLapses() throws Exception {
        HomeActivity home = homeOf("lea");
        PosActivity pos = posOf(home);
        // The POS screen was opened under the plan; null then removes it, and the home POS button
        // hides.
        subscribe(home, null);
        assertFalse(home.findViewById(R.id.homePosButtonView).isShown());
        for (String label : new String[] {"销售分析", "销售记录", "常用商品", "POS商品"}) {
            // Resetting makes the latest dialog the one raised by this tap and not one left from
            // the label before.
            ShadowAlertDialog.reset();
            tap(pos, label);
            assertEquals(label, "此项功能仅限企业版店铺。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertNull(label, shadowOf(pos).getNextStartedActivity());
        }
    }

    // ---- steps ----

    /** Gives the shop the enterprise plan (a test's own call), lets home show it and opens POS. */
    private PosActivity posOf(HomeActivity home) throws Exception {
        // The far-off date keeps the plan valid for the whole test.
        subscribe(home, "2999-01-01");
        tap(home, "POS");
        return next(home, PosActivity.class);
    }

    private void subscribe(HomeActivity home, String enterprise) throws Exception {
        // The wait ends once the global state agrees that a valid plan exists exactly when a date
        // was given.
        subscribe(home, null, null, enterprise, null, () -> AppGlobal.getInstance().shopHasValidEnterpriseSubscriptionOrTrial() == (enterprise != null));
    }

    private static PosSalesInsightActivity insightOf(PosActivity pos) {
        tap(pos, "销售分析");
        PosSalesInsightActivity insight = next(pos, PosSalesInsightActivity.class);
        // The chart turning visible is taken as the sign that loading has finished.
        waitFor(() -> insight.findViewById(R.id.posSalesInsightSalesChart).getVisibility() == View.VISIBLE);
        return insight;
    }

    private static PosItemActivity posItemsOf(PosActivity pos) {
        tap(pos, "POS商品");
        PosItemActivity items = next(pos, PosItemActivity.class);
        ListView list = items.findViewById(R.id.posItemListView);
        // The list is ready when it has rows or shows the message that no items exist.
        waitFor(() -> list.getAdapter().getCount() > 0 || screen(items).contains("您还没有创建任何商品"));
        return items;
    }

    private static <T extends Activity> T openRow(PosItemActivity items, int position, Class<T> type) {
        return openRow(items, items.findViewById(R.id.posItemListView), position, type);
    }

    /**
     * Clicks the row at the position and returns the screen it starts, which must be of the given
     * type.
     */
    private static <T extends Activity> T openRow(Activity screen, ListView list, int position, Class<T> type) {
        clickRow(list, position);
        return next(screen, type);
    }

    private static void pickDate(Activity screen, int viewId, int year, int month, int day) {
        click(screen, viewId);
        // Clicking the date text is expected to open a DatePickerDialog, so it is the latest
        // dialog.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !picker.isShowing());
    }

    private static AddPosShortlistItemActivity addScreen(PosShortlistItemActivity shortlist, String keywords) {
        tap(shortlist, "添加");
        AddPosShortlistItemActivity add = next(shortlist, AddPosShortlistItemActivity.class);
        ListView list = add.findViewById(R.id.addPosShortlistItemListView);
        // Waits for the first load before any search, so the search result is what gets checked.
        waitFor(() -> list.getAdapter().getCount() > 0);
        if (keywords != null) {
            search(add, keywords);
        }
        return add;
    }

    private static void search(AddPosShortlistItemActivity add, String keywords) {
        ListView list = add.findViewById(R.id.addPosShortlistItemListView);
        type(add, R.id.addPosShortlistItemKeywordEdit, keywords);
        tap(add, "搜索");
        // Each search used here expects exactly one matching row.
        waitFor(() -> list.getAdapter().getCount() == 1);
    }

    /** Taps the row and confirms the question that follows. */
    private static void confirmRow(AddPosShortlistItemActivity add, int position) {
        // Earlier toasts are cleared so that later toast checks see only the result of this
        // confirmation.
        ShadowToast.reset();
        clickRow(add.findViewById(R.id.addPosShortlistItemListView), position);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您确定要添加吗?", shadowOf(question).getMessage().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Adds the item that the (searched) list shows first, and checks that the shortlist shows it under this name. */
    private static void add(PosShortlistItemActivity shortlist, String shownName, String keywords) {
        AddPosShortlistItemActivity add = addScreen(shortlist, keywords);
        // With keywords the search leaves the wanted item at position 0; without them its position
        // is found by its shown name.
        confirmRow(add, keywords == null ? position(add.findViewById(R.id.addPosShortlistItemListView), shownName) : 0);
        waitFor(add::isFinishing);
        returnTo(add, shortlist);
        assertTrue(rows(shortlist.findViewById(R.id.posShortlistItemListView)).contains(shownName + "\n"));
    }

    private static View rowButton(ListView list, int position, int buttonId) {
        // populateItems lays out the rows, so getChildAt returns a row view that holds the
        // buttons.
        shadowOf(list).populateItems();
        return list.getChildAt(position).findViewById(buttonId);
    }

    /** The shortlist that a fresh screen reads from the store, by the names it shows. */
    private static String reopened(PosActivity pos) {
        tap(pos, "常用商品");
        PosShortlistItemActivity shortlist = next(pos, PosShortlistItemActivity.class);
        waitFor(() -> !screen(shortlist).contains("加载中"));
        return stored(shortlist);
    }

    private static String stored(PosShortlistItemActivity shortlist) {
        ListView list = shortlist.findViewById(R.id.posShortlistItemListView);
        StringBuilder names = new StringBuilder();
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            // The POS names are joined by single spaces, as in "BT Green Tea".
            names.append(i == 0 ? "" : " ").append(((TextView) list.getChildAt(i).findViewById(R.id.posShortlistItemCellPosNameView)).getText());
        }
        return names.toString();
    }

    // ---- reading the screen ----

    /** The texts of the list's rows from first to last (positions counting header rows). */
    private static String rowsBetween(ListView list, int first, int last) {
        // The rows are laid out first, because getChildAt only covers rows that exist as views.
        shadowOf(list).populateItems();
        StringBuilder out = new StringBuilder();
        for (int i = first; i <= last; i++) {
            out.append(texts(list.getChildAt(i)));
        }
        return out.toString();
    }

    // ---- what the website and till placed ----

    /** The day so many days from today, as yyyy-MM-dd. */
    private static String day(int daysFromToday) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, daysFromToday);
        // Locale.US keeps the digits ASCII, so the dates match what is stored and shown.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }

    /** "Shirt" (40) with the variations Small (50, 10) and Large (51, 12, SKU SH-L). */
    private void seedShirt() throws Exception {
        // The item's own price of 10 matches the Small variation.
        server.seed(new JSONObject().put("items", new JSONArray().put(itemRow("40", "Shirt", "SH", 10)))
                .put("item_variations", new JSONArray().put(variationRow("50", "40", "Small", 10, 1, "SH-S")).put(variationRow("51", "40", "Large", 12, 1, "SH-L"))));
    }

    /** An item row at this price, in no category. */
    private static JSONObject itemRow(String id, String name, String sku, double price) throws Exception {
        // Category "0" is what "in no category" means here, the same value the category seeds use
        // as a parent for top level.
        return itemRow(id, name, sku, "0").put("price", price);
    }
}
