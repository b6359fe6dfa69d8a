/*
 * Drives the alert screens of a shop with a site subscription. alertsOf subscribes and opens
 * AlertActivity, seedShop puts a category, five items and three variations into the server, and
 * each test then walks the low-stock or expiring-item screens by tapping labels and list rows.
 * seedShop runs after alertsOf but before any list screen opens, so each list's first load sees
 * the seeded rows. Results are checked both on screen and in the stored records read through
 * server.record, so a save must reach both. Expiring records take dates relative to today from
 * day, so which of them are due is worked out when the test runs.
 */
package com.cyvefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import com.cyvefen.android.activity.HomeActivity;
import com.cyvefen.android.activity.alert.AlertActivity;
import com.cyvefen.android.activity.alert.CreateExpiringItemItemActivity;
import com.cyvefen.android.activity.alert.EditExpiringItemItemActivity;
import com.cyvefen.android.activity.alert.EditItemLowStockThresholdActivity;
import com.cyvefen.android.activity.alert.ExpiringItemActivity;
import com.cyvefen.android.activity.alert.ExpiringItemItemActivity;
import com.cyvefen.android.activity.alert.ExpiringItemSettingActivity;
import com.cyvefen.android.activity.alert.ItemLowStockThresholdActivity;
import com.cyvefen.android.activity.alert.LowStockItemActivity;
import com.cyvefen.android.activity.alert.LowStockItemSettingActivity;
import com.cyvefen.android.activity.category.SelectItemCategoryActivity;
import com.cyvefen.android.activity.item.ItemDetailsActivity;
import com.cyvefen.android.data.ItemItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Alerts: low-stock items and their thresholds (single and bulk), expiring items and their expiry records. */
public class AlertTest extends StandInTestBase {

    @Test
    public void unpaidShopShowsTheOfferInsteadOfTheAlerts() throws Exception {
        HomeActivity home = homeOf("una");
        // withText returning null means home has no view with the alerts label at all, while the
        // offer label is present.
        assertNull(withText(home.getWindow().getDecorView(), "提醒"));
        assertNotNull(withText(home.getWindow().getDecorView(), "开通网站版"));
    }

    @Test
    public void lowStockListShowsItemsAtOrUnderTheirThreshold() throws Exception {
        AlertActivity alerts = alertsOf(homeOf("ann"));
        seedShop();
        LowStockItemActivity low = lowStockOf(alerts);
        // Newest first: Hat (no variation low), Bread (5 <= 5), Shirt (Large 1 <= 3), Rice (50 > 5), Milk (2 <= 5).
        assertEquals("Bread,Shirt,Milk", names(low.findViewById(R.id.lowStockItemListView)));

        // Row 1 is Shirt. Opening its details and backing out must leave the list as it was, with
        // no rows lost or added.
        ListView list = low.findViewById(R.id.lowStockItemListView);
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        ItemDetailsActivity details = next(low, ItemDetailsActivity.class);
        details.onBackPressed();
        returnTo(details, low);
        assertEquals("Bread,Shirt,Milk", names(list));
    }

    @Test
    public void itemThresholdIsCheckedSavedAndTheItemLeavesTheLowStockList() throws Exception {
        AlertActivity alerts = alertsOf(homeOf("ben"));
        seedShop();
        LowStockItemActivity low = lowStockOf(alerts);
        LowStockItemSettingActivity setting = settingOf(low);
        // Milk is opened from the setting list; its edit screen shows the single-item title, its
        // stock 2 to three decimals as 2.000, and its threshold 5.
        EditItemLowStockThresholdActivity edit = openRow(setting, R.id.lowStockItemSettingListView, "Milk", EditItemLowStockThresholdActivity.class);
        assertEquals("更新预警值", text(edit, R.id.editItemLowStockThresholdTitleText));
        assertEquals("2.000", text(edit, R.id.editItemLowStockThresholdCurrentStockText));
        assertEquals("5", text(edit, R.id.editItemLowStockThresholdEdit));
        // What is no whole number gets the app's message, and nothing is sent.
        for (String typed : new String[]{"", "2.5", "x"}) {
            // Reset so lastToast reads this round's toast and not one left over from the round
            // before.
            ShadowToast.reset();
            type(edit, R.id.editItemLowStockThresholdEdit, typed);
            tap(edit, "保存");
            assertEquals("请输入正确的数值", lastToast());
            // The save button stays enabled after each refusal, so the user can try again.
            assertTrue(edit.findViewById(R.id.editItemLowStockThresholdSaveButton).isEnabled());
        }
        assertFalse(edit.isFinishing());
        // The server still holds 5, so none of the three refused inputs was sent.
        assertEquals("5", server.record("items", "item_id", "10").getString("low_stock_threshold"));
        // 1 is below Milk's stock of 2, so once this is saved Milk is no longer at or under its
        // threshold.
        type(edit, R.id.editItemLowStockThresholdEdit, "1");
        save(edit);
        returnTo(edit, setting);
        // The setting row ends with the item's name, price and the new threshold.
        assertTrue(rows(setting.findViewById(R.id.lowStockItemSettingListView)).endsWith("Milk\n$3.00\n预警值1\n"));
        assertEquals("1", server.record("items", "item_id", "10").getString("low_stock_threshold"));

        setting.onBackPressed();
        // The low-stock list is refreshed by hand, and a count of 2 shows that the refresh reached
        // the server: Milk has left while Bread and Shirt stay.
        tap(low, "刷新");
        ListView list = low.findViewById(R.id.lowStockItemListView);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Bread,Shirt", names(list));
    }

    @Test
    public void variationThresholdsAreSavedOneByOneAndInBulk() throws Exception {
        AlertActivity alerts = alertsOf(homeOf("cal"));
        seedShop();
        LowStockItemSettingActivity setting = settingOf(lowStockOf(alerts));
        ItemLowStockThresholdActivity variations = openRow(setting, R.id.lowStockItemSettingListView, "Shirt", ItemLowStockThresholdActivity.class);
        ListView list = variations.findViewById(R.id.itemLowStockThresholdListView);
        // Each variation row shows its name and threshold, and Small and Large both start at 3.
        assertEquals("Small\n3\nLarge\n3\n", rows(list));

        // Row 1 is Large, whose stock 1 shows as 1.000.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        EditItemLowStockThresholdActivity one = next(variations, EditItemLowStockThresholdActivity.class);
        assertEquals("1.000", text(one, R.id.editItemLowStockThresholdCurrentStockText));
        // 0 is taken as a whole number, unlike the empty input refused in the single-item test,
        // and it is saved for Large only: variation 21 changes while 20 keeps 3.
        type(one, R.id.editItemLowStockThresholdEdit, "0");
        save(one);
        returnTo(one, variations);
        assertEquals("Small\n3\nLarge\n0\n", rows(list));
        assertEquals("0", server.record("item_variations", "item_variation_id", "21").getString("low_stock_threshold"));
        assertEquals("3", server.record("item_variations", "item_variation_id", "20").getString("low_stock_threshold"));

        tap(variations, "批量设置");
        EditItemLowStockThresholdActivity bulk = next(variations, EditItemLowStockThresholdActivity.class);
        assertEquals("批量更新预警值", text(bulk, R.id.editItemLowStockThresholdTitleText));
        // The bulk screen shows the variations' lowest to highest stock, here Large's 1 and
        // Small's 9.
        assertEquals("1.000 - 9.000", text(bulk, R.id.editItemLowStockThresholdCurrentStockText));
        // 007 is read as the number 7: both the list and the server records hold 7, not the typed
        // text.
        type(bulk, R.id.editItemLowStockThresholdEdit, "007");
        save(bulk);
        returnTo(bulk, variations);
        assertEquals("Small\n7\nLarge\n7\n", rows(list));
        assertEquals("7", server.record("item_variations", "item_variation_id", "20").getString("low_stock_threshold"));
        assertEquals("7", server.record("item_variations", "item_variation_id", "21").getString("low_stock_threshold"));

        variations.onBackPressed();
        returnTo(variations, setting);
        // Back in the setting list, Shirt's row shows its price $4.00 and the threshold 7 from the
        // bulk save.
        assertTrue(rows(setting.findViewById(R.id.lowStockItemSettingListView)).contains("Shirt\n$4.00\n预警值7\n"));
    }

    @Test
    public void settingSearchFindsItemsByWordsCategoryAndSku() throws Exception {
        AlertActivity alerts = alertsOf(homeOf("eve"));
        seedShop();
        LowStockItemSettingActivity setting = settingOf(lowStockOf(alerts));
        ListView list = setting.findViewById(R.id.lowStockItemSettingListView);
        // Unfiltered, the setting list holds all five items, including Rice and Hat, which are not
        // low.
        assertEquals("Hat,Bread,Shirt,Rice,Milk", names(list));

        type(setting, R.id.lowStockItemSettingKeywordEdit, "r");
        searchIn(setting, list);
        // Rice is found although its only r is the capital R, so the keyword match here ignores
        // case; Milk and Hat have no r.
        assertEquals("Bread,Shirt,Rice", names(list));

        click(setting, R.id.lowStockItemSettingCategoryText);
        SelectItemCategoryActivity select = next(setting, SelectItemCategoryActivity.class);
        ListView categories = select.findViewById(R.id.selectItemCategoryListView);
        int clothes = position(categories, "Clothes");
        // position finds the row showing Clothes, and clicking it returns that category to the
        // setting screen.
        categories.performItemClick(categories.getChildAt(clothes), clothes, categories.getItemIdAtPosition(clothes));
        returnTo(select, setting);
        assertEquals("Clothes", text(setting, R.id.lowStockItemSettingCategoryText));
        searchIn(setting, list);
        // The keyword r stays set alongside the Clothes category, so only Shirt is left; Hat is in
        // Clothes but has no r.
        assertEquals("Shirt", names(list));

        type(setting, R.id.lowStockItemSettingKeywordEdit, "zzz");
        searchIn(setting, list);
        // With no match, the message quotes the keyword between curly quotation marks.
        assertTrue(screen(setting).contains("没有找到含有\u201czzz\u201d的商品"));

        // The lowercase sh-l still finds Shirt, whose Large variation has SKU SH-L, so the code
        // lookup ignores case.
        scan(setting, "sh-l");
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals("Shirt", names(list));
        scan(setting, "NONE");
        // An unknown code shows its own message and leaves the list empty.
        waitFor(() -> screen(setting).contains("没有找到含有该编号的商品"));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void expiringListShowsTheRecordsWhoseAlertDateHasCome() throws Exception {
        AlertActivity alerts = alertsOf(homeOf("fay"));
        seedShop();
        String shopId = shopId();
        // Of these, 30 (Milk, alert long past) and 32 (Rice, alert yesterday) are due; 31's alert
        // is ten days ahead, 33 points at item 99, which does not exist, and 34 belongs to another
        // shop id, so only two rows show.
        server.seed(new JSONObject().put("expiring_items", new JSONArray()
                .put(record("30", "10", "2020-01-10", "2020-01-03", "Back shelf"))
                .put(record("31", "11", day(40), day(10), ""))
                .put(record("32", "11", day(5), day(-1), "Sack 2"))
                .put(record("33", "99", "2020-01-01", "2020-01-01", "gone item"))
                .put(record("34", "13", "2020-01-01", "2020-01-01", "").put("shop_id", shopId + "0"))));
        ExpiringItemActivity expiring = expiringOf(alerts);
        ListView list = expiring.findViewById(R.id.expiringItemListView);
        // Each row shows the item name, expiry date and notes.
        assertEquals("Milk\n2020-01-10\nBack shelf\nRice\n" + day(5) + "\nSack 2\n", rows(list));

        // Refreshed, the list reads the store again, a page at a time.
        JSONArray more = new JSONArray();
        // Adds 23 Bread records whose alert was two days ago and whose expiry is 10 to 32 days
        // ahead; with 30 and 32 that makes 25 due records.
        for (int i = 0; i < 23; i++) {
            more.put(record(String.valueOf(100 + i), "13", day(i + 10), day(-2), ""));
        }
        server.seed(new JSONObject().put("expiring_items", more));
        tap(expiring, "刷新");
        waitFor(() -> list.getAdapter().getCount() > 20);
        // The first page holds 20 rows; whatever else the adapter counts is the footer shown while
        // more remain.
        assertEquals(20, list.getAdapter().getCount() - list.getFooterViewsCount());
        // Selecting the last position asks for the next page; the remaining 5 rows arrive, 25 in
        // all, and the footer goes since nothing is left.
        list.setSelection(list.getAdapter().getCount() - 1);
        waitFor(() -> list.getAdapter().getCount() == 25);
        assertEquals(0, list.getFooterViewsCount());
        // Position 24 is the record with i = 22, expiring at day(32); its notes are empty, so only
        // name and date are shown.
        assertEquals("Bread\n" + day(32) + "\n", texts(list.getAdapter().getView(24, null, list)));
    }

    @Test
    public void expiringListRefreshedTwiceInARowShowsEachRecordOnce() throws Exception {
        AlertActivity alerts = alertsOf(homeOf("ida"));
        seedShop();
        server.seed(new JSONObject().put("expiring_items", new JSONArray()
                .put(record("30", "10", "2020-01-10", "2020-01-03", "Back shelf"))
                .put(record("32", "11", day(5), day(-1), "Sack 2"))));
        ExpiringItemActivity expiring = expiringOf(alerts);
        ListView list = expiring.findViewById(R.id.expiringItemListView);
        // Two refreshes back to back and then settle: each seeded record must still appear once,
        // not once per refresh.
        tap(expiring, "刷新");
        tap(expiring, "刷新");
        settle();
        assertEquals("Milk\n2020-01-10\nBack shelf\nRice\n" + day(5) + "\nSack 2\n", rows(list));
    }

    @Test
    public void expiringRecordIsEditedAndDeletedFromTheList() throws Exception {
        AlertActivity alerts = alertsOf(homeOf("gus"));
        seedShop();
        server.seed(new JSONObject().put("expiring_items", new JSONArray()
                .put(record("30", "10", "2020-01-10", "2020-01-03", "Back shelf"))
                .put(record("32", "11", day(5), day(-1), ""))));
        ExpiringItemActivity expiring = expiringOf(alerts);
        ListView list = expiring.findViewById(R.id.expiringItemListView);

        EditExpiringItemItemActivity edit = openRow(expiring, R.id.expiringItemListView, "Milk", EditExpiringItemItemActivity.class);
        assertEquals("2020-01-10", text(edit, R.id.editExpiringItemItemExpiryDateText));
        assertEquals("Back shelf", text(edit, R.id.editExpiringItemItemNotesEdit));
        // pickDate takes a month counted from 1, so 2 is February.
        pickDate(edit, R.id.editExpiringItemItemExpiryDateText, 2021, 2, 20);
        assertEquals("2021-02-20", text(edit, R.id.editExpiringItemItemExpiryDateText));
        // The two-weeks-before choice sets the alert 14 days ahead of expiry: 2021-02-20 gives
        // 2021-02-06.
        tap(edit, "提前2周");
        assertEquals("2021-02-06", text(edit, R.id.editExpiringItemItemAlertDateText));
        type(edit, R.id.editExpiringItemItemNotesEdit, "Front shelf");
        save(edit);
        returnTo(edit, expiring);
        assertTrue(rows(list).startsWith("Milk\n2021-02-20\nFront shelf\n"));
        // The edit must also reach the stored record, with all three fields changed.
        JSONObject stored = server.record("expiring_items", "expiring_item_id", "30");
        assertEquals("2021-02-20", stored.getString("expiry_date"));
        assertEquals("2021-02-06", stored.getString("alert_date"));
        assertEquals("Front shelf", stored.getString("notes"));

        EditExpiringItemItemActivity delete = openRow(expiring, R.id.expiringItemListView, "Milk", EditExpiringItemItemActivity.class);
        // Deleting asks for confirmation first; after the positive button the screen finishes,
        // leaving only Rice's row and no stored record 30.
        tap(delete, "删除");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您确定要删除吗?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(delete::isFinishing);
        returnTo(delete, expiring);
        assertEquals("Rice\n" + day(5) + "\n", rows(list));
        assertNull(server.record("expiring_items", "expiring_item_id", "30"));
    }

    @Test
    public void recordIsAddedToAnItemFoundInTheExpirySettings() throws Exception {
        AlertActivity alerts = alertsOf(homeOf("hal"));
        seedShop();
        ExpiringItemActivity expiring = expiringOf(alerts);
        // With no records yet, the expiring list shows its empty message instead of rows.
        assertTrue(screen(expiring).contains("目前没有临近保质期商品"));
        tap(expiring, "设置");
        ExpiringItemSettingActivity setting = next(expiring, ExpiringItemSettingActivity.class);
        ListView items = setting.findViewById(R.id.expiringItemSettingListView);
        waitFor(() -> items.getAdapter().getCount() > 0);
        scan(setting, "SH-L");
        // Scanning SH-L narrows the items to Shirt, whose row lists its variations and shows that
        // no expiry is set.
        waitFor(() -> items.getAdapter().getCount() == 1);
        assertTrue(rows(items).startsWith("Shirt\n$4.00\n规格选项 Small, Large\n保质期 未设置\n"));

        ExpiringItemItemActivity records = openRow(setting, R.id.expiringItemSettingListView, "Shirt", ExpiringItemItemActivity.class);
        waitFor(() -> screen(records).contains("您没有创建任何保质期记录"));
        tap(records, "添加");
        CreateExpiringItemItemActivity create = next(records, CreateExpiringItemItemActivity.class);
        // A new record's defaults are an expiry 30 days ahead and an alert 7 days before it,
        // day(30) and day(23).
        assertEquals(day(30), text(create, R.id.createExpiringItemItemExpiryDateText));
        assertEquals(day(23), text(create, R.id.createExpiringItemItemAlertDateText));
        pickDate(create, R.id.createExpiringItemItemExpiryDateText, 2030, 5, 1);
        // 2030-05-01 with the one-month choice gives an alert on 2030-04-01.
        tap(create, "提前1个月");
        assertEquals("2030-04-01", text(create, R.id.createExpiringItemItemAlertDateText));
        type(create, R.id.createExpiringItemItemNotesEdit, "Crate 4");
        save(create);
        returnTo(create, records);
        ListView list = records.findViewById(R.id.expiringItemItemListView);
        assertEquals("Shirt\n2030-05-01\nCrate 4\n", rows(list));
        // Found by its notes, the record belongs to item 12, Shirt, and to this user's shop.
        JSONObject stored = server.record("expiring_items", "notes", "Crate 4");
        assertEquals("12", stored.getString("item_id"));
        assertEquals(shopId(), stored.getString("shop_id"));
        assertEquals("2030-04-01", stored.getString("alert_date"));

        // Opened afresh, the item's list reads the store; its edit screen hands the change back.
        records.finish();
        // Reopened, the records screen loads its list from the server, hence the wait for one row.
        ExpiringItemItemActivity again = openRow(setting, R.id.expiringItemSettingListView, "Shirt", ExpiringItemItemActivity.class);
        ListView againList = again.findViewById(R.id.expiringItemItemListView);
        waitFor(() -> againList.getAdapter().getCount() == 1);
        // This edit starts from the reopened screen, and its returned change must show in that
        // screen's list.
        EditExpiringItemItemActivity edit = openRow(again, R.id.expiringItemItemListView, "Shirt", EditExpiringItemItemActivity.class);
        type(edit, R.id.editExpiringItemItemNotesEdit, "Crate 5");
        save(edit);
        returnTo(edit, again);
        assertEquals("Shirt\n2030-05-01\nCrate 5\n", rows(againList));
    }

    @Test
    public void aRecordsPageThatFailedToLoadIsAskedForAgainOnTheNextScroll() throws Exception {
        AlertActivity alerts = alertsOf(homeOf("gil"));
        seedShop();
        JSONArray rows = new JSONArray();
        // 25 Rice records, more than one 20-row page, all with alerts 300 days ahead.
        for (int i = 0; i < 25; i++) {
            rows.put(record(String.valueOf(100 + i), "11", day(400), day(300), "Crate " + i));
        }
        server.seed(new JSONObject().put("expiring_items", rows));
        ExpiringItemActivity expiring = expiringOf(alerts);
        tap(expiring, "设置");
        ExpiringItemSettingActivity setting = next(expiring, ExpiringItemSettingActivity.class);
        ListView items = setting.findViewById(R.id.expiringItemSettingListView);
        waitFor(() -> items.getAdapter().getCount() > 0);
        ExpiringItemItemActivity records = openRow(setting, R.id.expiringItemSettingListView, "Rice", ExpiringItemItemActivity.class);
        ListView list = records.findViewById(R.id.expiringItemItemListView);
        // The first page is in once 20 rows show apart from the footer.
        waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 20);

        // The first scroll gets no answer; the second must ask for the same page again and bring
        // the total to 25. The rows text is the assertion message, so a failure prints the list.
        scrollToEndWhileNothingAnswers(list);
        scrollToEnd(list);
        waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 25);
        assertTrue(rows(list), rows(list).contains("Crate 0\n"));
    }

    @Test
    public void failedSavesShowTheAppsMessagesAndKeepTheScreen() throws Exception {
        AlertActivity alerts = alertsOf(homeOf("ida"));
        seedShop();
        JSONArray full = new JSONArray();
        // 100 Rice records, then Milk's record 30 appended to the same array; this fills Rice to
        // the count at which the limit message below appears.
        for (int i = 0; i < 100; i++) {
            full.put(record(String.valueOf(100 + i), "11", day(400), day(300), ""));
        }
        server.seed(new JSONObject().put("expiring_items", full.put(record("30", "10", "2020-01-10", "2020-01-03", ""))));
        ExpiringItemActivity expiring = expiringOf(alerts);
        tap(expiring, "设置");
        ExpiringItemSettingActivity setting = next(expiring, ExpiringItemSettingActivity.class);
        ListView items = setting.findViewById(R.id.expiringItemSettingListView);
        waitFor(() -> items.getAdapter().getCount() > 0);

        // An item that holds the most records gets the app's own message.
        ExpiringItemItemActivity records = openRow(setting, R.id.expiringItemSettingListView, "Rice", ExpiringItemItemActivity.class);
        tap(records, "添加");
        CreateExpiringItemItemActivity create = next(records, CreateExpiringItemItemActivity.class);
        ShadowToast.reset();
        // Saved with its defaults, the new record is refused, and no record with the default
        // expiry day(30) is stored.
        tap(create, "保存");
        waitForToast("商品保质期记录数量已达上限，请清理部分过期数据后重试。");
        assertFalse(create.isFinishing());
        assertNull(server.record("expiring_items", "expiry_date", day(30)));

        // A record that another screen deleted can be neither saved nor deleted.
        EditExpiringItemItemActivity edit = openRow(expiring, R.id.expiringItemListView, "Milk", EditExpiringItemItemActivity.class);
        // Two edit screens open on the same Milk record; other deletes it first, so edit's save
        // and delete both meet a record that no longer exists.
        EditExpiringItemItemActivity other = openRow(expiring, R.id.expiringItemListView, "Milk", EditExpiringItemItemActivity.class);
        tap(other, "删除");
        confirm();
        waitFor(other::isFinishing);
        returnTo(other, expiring);
        ShadowToast.reset();
        tap(edit, "保存");
        waitForToast("保存失败");
        // After the failed save the button is enabled again, so the user can retry.
        assertTrue(edit.findViewById(R.id.editExpiringItemItemSaveButton).isEnabled());
        ShadowToast.reset();
        tap(edit, "删除");
        confirm();
        waitForToast("删除失败");
        // After the failed delete the screen stays open.
        assertFalse(edit.isFinishing());
    }

    // ---- helpers ----

    /** Gives the shop a site subscription (the test's own call), lets Home read it, and opens the alerts. */
    private AlertActivity alertsOf(HomeActivity home) throws Exception {
        // The condition awaited is the app's global flag, so the alerts tap below only happens
        // once home has read the subscription.
        subscribe(home, "2999-01-01", null, null, null, () -> AppGlobal.getInstance().shopHasValidSiteSubscriptionOrTrial());
        // Clears intents from earlier steps so they are not mixed with the one the alerts tap
        // starts.
        shadowOf(home).clearNextStartedActivities();
        tap(home, "提醒");
        return next(home, AlertActivity.class);
    }

    private static LowStockItemActivity lowStockOf(AlertActivity alerts) {
        tap(alerts, "低库存商品");
        LowStockItemActivity low = next(alerts, LowStockItemActivity.class);
        ListView list = low.findViewById(R.id.lowStockItemListView);
        // Either rows or the empty message ends the wait, so this also works for a shop with
        // nothing low.
        waitFor(() -> list.getAdapter().getCount() > 0 || screen(low).contains("暂时没有低库存商品"));
        return low;
    }

    private static LowStockItemSettingActivity settingOf(LowStockItemActivity low) {
        tap(low, "设置");
        LowStockItemSettingActivity setting = next(low, LowStockItemSettingActivity.class);
        ListView list = setting.findViewById(R.id.lowStockItemSettingListView);
        // Waits only for a non-empty list, so callers must have seeded items first.
        waitFor(() -> list.getAdapter().getCount() > 0);
        return setting;
    }

    private static ExpiringItemActivity expiringOf(AlertActivity alerts) {
        tap(alerts, "临期商品");
        ExpiringItemActivity expiring = next(alerts, ExpiringItemActivity.class);
        ListView list = expiring.findViewById(R.id.expiringItemListView);
        // Rows or the empty message ends the wait, covering a shop with no records due.
        waitFor(() -> list.getAdapter().getCount() > 0 || screen(expiring).contains("目前没有临近保质期商品"));
        return expiring;
    }

    /** Taps the list row that shows the name and opens the screen it starts. */
    private static <T extends Activity> T openRow(Activity activity, int listId, String name, Class<T> type) {
        ListView list = activity.findViewById(listId);
        int position = position(list, name);
        // getChildAt takes a child index, which matches the list position only while the first row
        // is at the top.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        return next(activity, type);
    }

    private static void searchIn(LowStockItemSettingActivity setting, ListView list) {
        tap(setting, "搜索");
        // Either rows or the no-match message ends the wait, covering both outcomes of a search.
        waitFor(() -> list.getAdapter().getCount() > 0 || screen(setting).contains("没有找到"));
    }

    /** Taps the date and answers the picker. */
    private static void pickDate(Activity activity, int id, int year, int month, int dayOfMonth) {
        click(activity, id);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so the month counted from 1 is lowered by one: 2 becomes
        // 1, February.
        picker.updateDate(year, month - 1, dayOfMonth);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the picker's date callback has run before the caller reads the
        // date text.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The item names of a list of items, top to bottom. */
    private static String names(ListView list) {
        StringBuilder out = new StringBuilder();
        // Stops before the footer views, so the loading row is never cast to ItemItem.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            out.append(out.length() > 0 ? "," : "").append(((ItemItem) list.getItemAtPosition(i)).getItemName());
        }
        return out.toString();
    }

    private static String day(int daysFromToday) {
        // Adds 86400000 ms per day to now; the L makes the product a long, so large offsets cannot
        // overflow an int, and Locale.US gives ASCII digits in yyyy-MM-dd. day(-1) is yesterday.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() + daysFromToday * 86400000L));
    }

    /**
     * What the shop's website placed, oldest first: Milk (10, stock 2, threshold 5, SKU MILK-1), Rice (11, 50/5),
     * Shirt (12, in Clothes, variations Small 9/3 and Large 1/3 with SKU SH-L), Bread (13, 5/5), Hat (14, variation
     * One 9/3).
     */
    private void seedShop() throws Exception {
        String shopId = shopId();
        // The ids 7, 10 to 14 and 20 to 22 are the ones the tests later look up through
        // server.record and expect in item_id fields.
        server.seed(new JSONObject()
                .put("categories", new JSONArray().put(new JSONObject().put("category_id", "7").put("shop_id", shopId)
                        .put("category_name", "Clothes").put("parent_category_id", "0").put("position", "1")))
                .put("items", new JSONArray()
                        .put(itemRow("10", "Milk", 3, 2, "5", "MILK-1", "0"))
                        .put(itemRow("11", "Rice", 3, 50, "5", "", "0"))
                        .put(itemRow("12", "Shirt", 4, 0, "0", "", "7"))
                        .put(itemRow("13", "Bread", 3, 5, "5", "", "0"))
                        .put(itemRow("14", "Hat", 4, 0, "0", "", "7")))
                .put("item_variations", new JSONArray()
                        .put(variationRow("20", "12", "Small", 4, 9, "SH-S").put("low_stock_threshold", "3"))
                        .put(variationRow("21", "12", "Large", 4, 1, "SH-L").put("low_stock_threshold", "3"))
                        .put(variationRow("22", "14", "One", 4, 9, "").put("low_stock_threshold", "3"))));
    }

    /** An item row with this price, stock and low-stock threshold. */
    private static JSONObject itemRow(String id, String name, double price, double stock, String threshold, String sku, String categoryId) throws Exception {
        // Builds on the base class's four-argument itemRow and adds price and stock as numbers but
        // the threshold as a string.
        return itemRow(id, name, sku, categoryId).put("price", price).put("stock", stock).put("low_stock_threshold", threshold);
    }

    private static JSONObject record(String id, String itemId, String expiryDate, String alertDate, String notes) throws Exception {
        // shop_id is this user's shop; expiringListShowsTheRecordsWhoseAlertDateHasCome overrides
        // it on one record to put that record in another shop.
        return new JSONObject().put("expiring_item_id", id).put("item_id", itemId).put("shop_id", shopId())
                .put("expiry_date", expiryDate).put("alert_date", alertDate).put("notes", notes);
    }
}
