/*
 * Robolectric tests that drive the screens of the activities package and the order edit screens.
 * Each test checks what the screens show and what the seeded server holds afterwards. A test first
 * calls oldSession to sign up, create the shop and put it into AppGlobal. It then seeds rows with
 * seed or server.seed, opens a screen with start, and moves between screens with next and
 * returnTo. waitFor covers loads that finish later. The order edit screens get an Intent that is
 * built by fees or by hand from an OrderItem fetched by loaded, and the server, session and
 * AppGlobal state from the base class is shared by all the helpers at the end.
 */
package com.cyvefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import com.cyvefen.android.activities.ContactActivity;
import com.cyvefen.android.activities.ContactMessagesActivity;
import com.cyvefen.android.activities.CouriersActivity;
import com.cyvefen.android.activities.CreateContactMessageActivity;
import com.cyvefen.android.activities.CreateContactThreadActivity;
import com.cyvefen.android.activities.CreateCustomOrderFieldTemplateActivity;
import com.cyvefen.android.activities.CreateCustomOrderFieldTemplateOptionActivity;
import com.cyvefen.android.activities.CurrentOrdersActivity;
import com.cyvefen.android.activities.EditCustomOrderFieldTemplateActivity;
import com.cyvefen.android.activities.EditCustomOrderFieldTemplateOptionActivity;
import com.cyvefen.android.activities.EditOrderAdditionalChargeActivity;
import com.cyvefen.android.activities.EditOrderAddressActivity;
import com.cyvefen.android.activities.EditOrderCourierActivity;
import com.cyvefen.android.activities.EditOrderCustomFieldActivity;
import com.cyvefen.android.activities.EditOrderCustomerCommentsActivity;
import com.cyvefen.android.activities.EditOrderCustomerNameActivity;
import com.cyvefen.android.activities.EditOrderDetailItemActivity;
import com.cyvefen.android.activities.EditOrderDiscountActivity;
import com.cyvefen.android.activities.EditOrderPhoneActivity;
import com.cyvefen.android.activities.EditOrderPostageActivity;
import com.cyvefen.android.activities.EditOrderSellerCommentsActivity;
import com.cyvefen.android.activities.EnterOrderCourierActivity;
import com.cyvefen.android.activities.HistoryOrdersActivity;
import com.cyvefen.android.activities.OrderLogActivity;
import com.cyvefen.android.activities.NotesActivity;
import com.cyvefen.android.activities.PostageRuleActivity;
import com.cyvefen.android.activities.PostageSettingsActivity;
import com.cyvefen.android.activities.ShopCustomOrderFieldsActivity;
import com.cyvefen.android.activities.ShopCustomOrderProcessActivity;
import com.cyvefen.android.activities.ShopSettingActivity;
import com.cyvefen.android.activity.FreeShippingRuleActivity;
import com.cyvefen.android.activity.ScannerActivity;
import com.cyvefen.android.activity.courier.CreateCourierActivity;
import com.cyvefen.android.activity.courier.EditCourierActivity;
import com.cyvefen.android.activity.note.CreateNoteActivity;
import com.cyvefen.android.activity.note.EditNoteActivity;
import com.cyvefen.android.activity.order.OrderDetailsActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.OrderDetailItem;
import com.cyvefen.android.data.OrderItem;
import com.cyvefen.android.data.ShopItem;

/**
 * The oldest version's screens (package activities) of orders, order fields, contact messages,
 * notes, couriers and postage, against the stand-in. The session and shop are loaded as the old
 * start (RootActivity) loads them. These screens are opened by the oldest version's home and order
 * details screens, twins that stay out of the build: the lists start as home starts them (no
 * extras), and each order edit screen is handed the extras that the order details give it.
 */
@Config(qualifiers = "w400dp-h1600dp")
public class OlderOrderScreensTest extends StandInTestBase {

    // ---- orders ----

    @Test
    public void currentOrdersListTheOutstandingOrdersAndTheItemsToPrepare() throws Exception {
        // oldSession gives each test a new user and shop and puts that shop into AppGlobal, so
        // shopId() and the screens both refer to it.
        oldSession("ann");
        // Each amount is price times quantity summed over the lines: 101 is 5×2 = 10, 102 is 5+3 =
        // 8 and 103 is 5×4 = 20. Order 104 is COMPLETED and must stay out of the current list.
        // Ages of 1 to 4 hours make 101 the newest.
        seed("orders", order("101", "PAID", hoursAgo(1), line("Green Tea", "Large", 5, 2)),
                order("102", "PAID", hoursAgo(2), line("Green Tea", "Large", 5, 1), line("Cup", "", 3, 1)),
                order("103", "PLACED", hoursAgo(3), line("Green Tea", "Large", 5, 4)),
                order("104", "COMPLETED", hoursAgo(4), line("Cup", "", 3, 7)));
        CurrentOrdersActivity current = start(CurrentOrdersActivity.class, null);
        ListView list = current.findViewById(R.id.currentOrderListView);
        // Order 103 is the last order row expected, so once it shows, the list has been filled.
        waitFor(() -> listed(list).contains("#编号 103"));
        String shown = listed(list);
        // The rows must run 101, 102, 103, which is both id order and newest-first, given ages of
        // 1, 2 and 3 hours.
        assertTrue(shown, shown.indexOf("#编号 101") < shown.indexOf("#编号 102") && shown.indexOf("#编号 102") < shown.indexOf("#编号 103"));
        // Each row shows the status label, then the amount in USD, then the customer. The PAID row
        // of 101 carries 10.0 and the PLACED row of 103 carries 20.0, so these labels are tied to
        // those statuses.
        assertTrue(shown, shown.contains("已付款\n10.0 美元 (USD)\nAmy Lee") && shown.contains("已下单\n20.0 美元 (USD)"));
        assertFalse(shown, shown.contains("#编号 104"));
        // The preparation block counts quantities per product and per status across the current
        // orders. Green Tea is 4 placed (order 103) and 2+1 = 3 paid (101 and 102). Cup is 1 paid
        // (102). The 7 cups of 104 count nowhere because that order is completed. The option text
        // Large follows the counts for its product.
        assertTrue(shown, shown.contains("备货\nGreen Tea\n已下单 4   已付款 3\nLarge\nCup\n已付款 1\n"));
    }

    @Test
    public void currentOrdersOpenAnOrderAndShowItAsEditedThere() throws Exception {
        oldSession("ann");
        // There is a single PAID order with a blank option, so after the status change the
        // preparation block should hold one Green Tea entry with 2 under the new status.
        seed("orders", order("101", "PAID", hoursAgo(1), line("Green Tea", "", 5, 2)));
        CurrentOrdersActivity current = start(CurrentOrdersActivity.class, null);
        ListView list = current.findViewById(R.id.currentOrderListView);
        waitFor(() -> listed(list).contains("#编号 101"));
        // The click is expected to open order 101, and the wait on the details screen below
        // confirms the right order loaded before its status is changed.
        list.performItemClick(null, 2, list.getItemIdAtPosition(2));
        OrderDetailsActivity details = next(current, OrderDetailsActivity.class);
        waitFor(() -> screen(details).contains("Amy Lee"));
        // choose clears the recorded toasts, taps the mark button and picks the entry that sets
        // the order unpaid. The server answers later, hence the wait for the toast.
        choose(details, details.findViewById(R.id.orderDetailsMarkOrderButton), "标记为未付款");
        waitForToast("状态更新成功");
        details.onBackPressed();
        // returnTo hands the result of the details screen back to the list. The assertions below
        // read the list with no further wait, so the list must already show the change.
        returnTo(details, current);
        // The amount stays 10.0 because only the status changed.
        assertTrue(listed(list), listed(list).contains("未付款\n10.0 美元 (USD)\nAmy Lee"));
        // The 2 teas of the order now count under the new status in the preparation block.
        assertTrue(listed(list), listed(list).contains("Green Tea\n未付款 2\n"));
    }

    @Test
    public void currentOrdersSearchByKeywordAndCancelShowsThemAllAgain() throws Exception {
        oldSession("ann");
        // put on the returned JSONObject replaces the customer name from order(). Orders 101
        // (PAID) and 103 (COMPLETED) share the new name, and 102 keeps the default.
        seed("orders", order("101", "PAID", hoursAgo(1), line("Green Tea", "", 5, 2)).put("customer_name", "Ben Wu"),
                order("102", "UNPAID", hoursAgo(2), line("Cup", "", 3, 1)),
                order("103", "COMPLETED", hoursAgo(3), line("Cup", "", 3, 1)).put("customer_name", "Ben Wu"));
        CurrentOrdersActivity current = start(CurrentOrdersActivity.class, null);
        ListView list = current.findViewById(R.id.currentOrderListView);
        waitFor(() -> listed(list).contains("#编号 102"));

        // A finished order of the customer is no current order.
        search(current, R.id.currentOrderSearchText, "ben");
        // Typing "ben" in lower case matches the capitalised stored name, so the search ignores
        // case.
        waitFor(() -> listed(list).contains("#编号 101"));
        // Both 101 and 103 match "ben", yet only 101 may show: the completed order stays out of
        // the current list, and 102 does not match at all.
        assertTrue(listed(list), listed(list).contains("Ben Wu") && !listed(list).contains("#编号 102") && !listed(list).contains("#编号 103"));
        search(current, R.id.currentOrderSearchText, "zed");
        // A keyword with no match shows a message that quotes the keyword, not an empty list.
        waitFor(() -> screen(current).contains("没有找到包含 'zed' 信息的订单"));

        touch(current.findViewById(R.id.currentOrderSearchCancelButton), true);
        // After cancel, both current orders must show again, 102 included, so the filter from the
        // last search is gone.
        waitFor(() -> listed(list).contains("#编号 102") && listed(list).contains("#编号 101"));
    }

    @Test
    public void historyOrdersListPagesOfOrdersAndSearchThem() throws Exception {
        oldSession("ann");
        // This makes 23 completed orders, numbered 201 to 223, aged 1 to 23 hours. Each holds one
        // Green Tea at 5, so each shows an amount of 5.0.
        JSONObject[] orders = new JSONObject[23];
        for (int i = 0; i < orders.length; i++) {
            orders[i] = order(String.valueOf(201 + i), "COMPLETED", hoursAgo(i + 1), line("Green Tea", "", 5, 1));
        }
        seed("orders", orders);
        // This second seed call adds order 300. It is the oldest at 30 hours and the only order
        // with Oolong and with the other customer, so a search can single it out. Being PAID, it
        // also shows that history lists orders that are not finished.
        seed("orders", order("300", "PAID", hoursAgo(30), line("Oolong", "", 8, 1)).put("customer_name", "Ben Wu"));
        CurrentOrdersActivity current = start(CurrentOrdersActivity.class, null);
        // The history screen is reached by a tap on the current orders screen, not started
        // directly.
        tap(current, "历史订单");
        HistoryOrdersActivity history = next(current, HistoryOrdersActivity.class);
        ListView list = history.findViewById(R.id.historyOrderListView);
        // With newest first, 220 comes late in the run of completed orders. Order 300, the oldest,
        // shows only after more has loaded.
        waitFor(() -> listed(list).contains("#编号 220"));
        // the last page loads when the list is scrolled to its end
        waitFor(() -> listed(list).contains("#编号 300"));
        // The completed orders show the completed label with 5 × 1 = 5.0.
        assertTrue(listed(list), listed(list).contains("完成\n5.0 美元 (USD)"));

        // "oolong" matches only the line item of order 300, so rows from the other pages, 201
        // among them, must leave the list.
        search(history, R.id.historyOrderSearchText, "oolong");
        waitFor(() -> listed(list).contains("Ben Wu\n"));
        assertFalse(listed(list), listed(list).contains("#编号 201"));
        // In the filtered list, position 1 is expected to be order 300, which the wait on its
        // customer confirms.
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        OrderDetailsActivity details = next(history, OrderDetailsActivity.class);
        waitFor(() -> screen(details).contains("Ben Wu"));
        choose(details, details.findViewById(R.id.orderDetailsMarkOrderButton), "标记为未付款");
        waitForToast("状态更新成功");
        details.onBackPressed();
        returnTo(details, history);
        // The amount 8.0 is the single Oolong at 8. Only the status label changed after the edit
        // on the details screen.
        assertTrue(listed(list), listed(list).contains("未付款\n8.0 美元 (USD)\nBen Wu"));
        touch(history.findViewById(R.id.historyOrderSearchCancelButton), true);
        // After the search is cancelled the full history comes back, so 201 shows again.
        waitFor(() -> listed(list).contains("#编号 201"));
    }

    @Test
    public void orderLogListsTheStatusChangesSincePlacing() throws Exception {
        oldSession("olga");
        // The order is placed at a fixed time so that the first log entry can be matched exactly.
        seed("orders", order("401", "PLACED", "2026-12-01 09:00:00", line("Green Tea", "", 5, 1)));
        // The status change is made by calling the server action with the session directly, with
        // no screen, so the log gains a PAID entry after the placing.
        call("order_details/update_status_2", session(),
                new JSONObject().put("shop_id", shopId()).put("order_id", "401").put("status", "PAID"));
        // OrderLogActivity takes the whole OrderItem under "orderItem", as loaded builds it from
        // the service call.
        OrderLogActivity log = start(OrderLogActivity.class, new Intent().putExtra("orderItem", loaded("401")));
        ListView list = log.findViewById(R.id.orderLogListView);
        // The list turns visible once the log has loaded, and that is the condition the wait
        // polls.
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        String rows = listed(list);
        // The placing entry shows its time, and the PAID entry must come after it in the rows.
        assertTrue(rows, rows.contains("已下单\n2026-12-01 09:00:00") && rows.indexOf("已付款") > rows.indexOf("已下单"));
    }

    // ---- the order's fields, each edited on its own screen ----

    @Test
    public void editOrderAddressStoresTheNewAddress() throws Exception {
        oldSession("ann");
        seed("orders", order("101", "PAID", hoursAgo(1), line("Green Tea", "", 5, 2)));
        // The address screen gets the order id and current address as the details screen passes
        // them, and its field must be prefilled from "orderAddress".
        EditOrderAddressActivity edit = start(EditOrderAddressActivity.class, new Intent()
                .putExtra("orderId", "101").putExtra("orderAddress", "1 Tea Road"));
        assertEquals("1 Tea Road", text(edit, R.id.editOrderAddressEdit));
        type(edit, R.id.editOrderAddressEdit, "9 Leaf Lane");
        tap(edit, "保存");
        waitFor(edit::isFinishing);
        assertEquals("9 Leaf Lane", stored("101").getString("address"));
        // Besides the server record, the new address comes back in the result intent under the
        // same key it arrived on.
        assertEquals("9 Leaf Lane", shadowOf(edit).getResultIntent().getStringExtra("orderAddress"));
    }

    @Test
    public void editOrderPhoneStoresTheNewNumberAndAsksForOne() throws Exception {
        oldSession("ann");
        seed("orders", order("101", "PAID", hoursAgo(1), line("Green Tea", "", 5, 2)));
        EditOrderPhoneActivity edit = start(EditOrderPhoneActivity.class, new Intent()
                .putExtra("orderId", "101").putExtra("orderPhone", "555 0100"));
        // An empty number is refused with a toast that is there as soon as the tap returns, with
        // no wait.
        type(edit, R.id.editOrderPhoneEditText, "");
        tap(edit, "保存");
        assertEquals("请输入顾客联系电话", lastToast());
        type(edit, R.id.editOrderPhoneEditText, "555 0199");
        tap(edit, "保存");
        waitFor(edit::isFinishing);
        // Only the second, non-empty entry reaches the phone column.
        assertEquals("555 0199", stored("101").getString("phone"));
    }

    @Test
    public void editOrderCustomerNameStoresTheNewNameAndAsksForOne() throws Exception {
        oldSession("ann");
        seed("orders", order("101", "PAID", hoursAgo(1), line("Green Tea", "", 5, 2)));
        // The name screen follows the same pattern as the phone screen: it starts from
        // "customerName", refuses an empty name and writes customer_name.
        EditOrderCustomerNameActivity edit = start(EditOrderCustomerNameActivity.class, new Intent()
                .putExtra("orderId", "101").putExtra("customerName", "Amy Lee"));
        type(edit, R.id.editOrderCustomerNameEditText, "");
        tap(edit, "保存");
        assertEquals("请输入顾客姓名", lastToast());
        type(edit, R.id.editOrderCustomerNameEditText, "Amy Chen");
        tap(edit, "保存");
        waitFor(edit::isFinishing);
        assertEquals("Amy Chen", stored("101").getString("customer_name"));
    }

    @Test
    public void editOrderCustomerCommentsStoresTheComment() throws Exception {
        oldSession("ann");
        seed("orders", order("101", "PAID", hoursAgo(1), line("Green Tea", "", 5, 2)));
        // The comment starts empty. The typed text is written to order_comment, the customer's
        // comment column.
        EditOrderCustomerCommentsActivity edit = start(EditOrderCustomerCommentsActivity.class, new Intent()
                .putExtra("orderId", "101").putExtra("orderCustomerComments", ""));
        type(edit, R.id.editOrderCustomerCommentsEdit, "Ring twice");
        tap(edit, "保存");
        waitFor(edit::isFinishing);
        assertEquals("Ring twice", stored("101").getString("order_comment"));
    }

    @Test
    public void editOrderSellerCommentsStoresTheComment() throws Exception {
        oldSession("ann");
        seed("orders", order("101", "PAID", hoursAgo(1), line("Green Tea", "", 5, 2)));
        EditOrderSellerCommentsActivity edit = start(EditOrderSellerCommentsActivity.class, new Intent()
                .putExtra("orderId", "101").putExtra("orderSellerComments", ""));
        type(edit, R.id.editOrderSellerCommentsEdit, "Gift wrap");
        tap(edit, "保存");
        waitFor(edit::isFinishing);
        // Seller comments go to their own column, seller_comment, apart from the customer's
        // order_comment.
        assertEquals("Gift wrap", stored("101").getString("seller_comment"));
    }

    @Test
    public void editOrderPostageStoresItInTheOrderCurrencyAndUpdatesTheAmount() throws Exception {
        oldSession("ann");
        // The order is priced in USD with CNY as its exchange currency at a rate of 7. The goods
        // come to 5×2 = 10.
        seed("orders", order("101", "PAID", hoursAgo(1), line("Green Tea", "", 5, 2)).put("exchange_currency", "CNY").put("exchange_rate", "7"));
        // fees wraps the loaded order as the details screen passes it, with the display currency
        // set to the order currency.
        EditOrderPostageActivity edit = start(EditOrderPostageActivity.class, fees(loaded("101")));
        // The currency button starts labelled USD. Tapping it switches input to the exchange
        // currency, so it then shows the CNY display name.
        tap(edit, "美元 (USD)");
        assertEquals(AppGlobal.getInstance().getCurrencyDisplayName("CNY"), text(edit, R.id.editOrderPostageCurrencyButton));
        // The value 21 entered in CNY is 21 / 7 = 3 in USD, and that is the postage the order must
        // store.
        type(edit, R.id.editOrderPostageEditText, "21");
        tap(edit, "保存");
        waitFor(edit::isFinishing);
        assertEquals(3, stored("101").getDouble("postage"), 0.001);
        // The amount is goods plus postage: 10 + 3 = 13. The OrderItem returned to the caller
        // carries the same total.
        assertEquals(13, stored("101").getDouble("amount"), 0.001);
        assertEquals(13, ((OrderItem) shadowOf(edit).getResultIntent().getSerializableExtra("orderItem")).getAmount(), 0.001);
    }

    @Test
    public void editOrderPostageRefusesTextThatIsNotANumber() throws Exception {
        oldSession("ann");
        // The order starts with postage 4 and amount 14 (10 goods + 4), so an unchanged record can
        // be told from a changed one.
        seed("orders", order("101", "PAID", hoursAgo(1), line("Green Tea", "", 5, 2)).put("postage", 4).put("amount", 14));
        EditOrderPostageActivity edit = start(EditOrderPostageActivity.class, fees(loaded("101")));
        // The text "5o" ends in a letter, so it cannot be read as a number.
        type(edit, R.id.editOrderPostageEditText, "5o");
        tap(edit, "保存");
        // settle lets pending work run, so the checks below that nothing finished or changed do
        // not pass only by timing.
        settle();
        assertEquals("请输入有效的邮费", lastToast());
        assertFalse(edit.isFinishing());
        assertEquals(4, stored("101").getDouble("postage"), 0.001);
        assertEquals(14, stored("101").getDouble("amount"), 0.001);
    }

    @Test
    public void editOrderDiscountStoresANegativeDiscountOnly() throws Exception {
        oldSession("ann");
        seed("orders", order("101", "PAID", hoursAgo(1), line("Green Tea", "", 5, 2)));
        EditOrderDiscountActivity edit = start(EditOrderDiscountActivity.class, fees(loaded("101")));
        // A positive discount is refused with a toast right away, and nothing is written, so
        // discount stays 0.
        type(edit, R.id.editOrderDiscountEditText, "2");
        tap(edit, "保存");
        assertEquals("折扣必须是零或负数", lastToast());
        assertEquals(0, stored("101").getDouble("discount"), 0.001);
        type(edit, R.id.editOrderDiscountEditText, "-2.5");
        tap(edit, "保存");
        waitFor(edit::isFinishing);
        assertEquals(-2.5, stored("101").getDouble("discount"), 0.001);
        // The discount is added to the goods: 10 + (−2.5) = 7.5.
        assertEquals(7.5, stored("101").getDouble("amount"), 0.001);
    }

    @Test
    public void editOrderAdditionalChargeStoresTheChargeAndAClosedOrderKeepsItsOwn() throws Exception {
        oldSession("ann");
        // Both orders hold the same goods. Order 101 is open and 102 is COMPLETED, and the server
        // refuses to change the charge of 102.
        seed("orders", order("101", "PAID", hoursAgo(1), line("Green Tea", "", 5, 2)),
                order("102", "COMPLETED", hoursAgo(2), line("Green Tea", "", 5, 2)));
        EditOrderAdditionalChargeActivity edit = start(EditOrderAdditionalChargeActivity.class, fees(loaded("101")));
        type(edit, R.id.editOrderAdditionalChargeEditText, "1.5");
        tap(edit, "保存");
        waitFor(edit::isFinishing);
        assertEquals(1.5, stored("101").getDouble("additional_charge"), 0.001);
        // The amount is 10 goods + 1.5 charge = 11.5.
        assertEquals(11.5, stored("101").getDouble("amount"), 0.001);

        EditOrderAdditionalChargeActivity closed = start(EditOrderAdditionalChargeActivity.class, fees(loaded("102")));
        type(closed, R.id.editOrderAdditionalChargeEditText, "4");
        tap(closed, "保存");
        // The refusal comes from the server, so the failure toast is awaited. The screen stays
        // open, and the charge of 102 stays 0.
        waitForToast("保存失败");
        assertFalse(closed.isFinishing());
        assertEquals(0, stored("102").getDouble("additional_charge"), 0.001);
    }

    @Test
    public void editOrderCourierTakesAStoredCourierAndAScannedNumber() throws Exception {
        oldSession("ann");
        seed("orders", order("101", "PAID", hoursAgo(1), line("Green Tea", "", 5, 2)));
        // One stored courier is seeded for the picker to list.
        seedCourier("7", "Swift Post", "swift.example");
        // All courier extras start empty, as for an order that has no courier yet.
        EditOrderCourierActivity edit = start(EditOrderCourierActivity.class, new Intent().putExtra("orderId", "101")
                .putExtra("orderCourierName", "").putExtra("orderCourierWebsite", "").putExtra("orderTrackingId", ""));
        // The select button shows its label once the couriers have loaded. Picking before that
        // would find no entry.
        waitFor(() -> "选择".equals(text(edit, R.id.editOrderCourierSelectButton)));
        choose(edit, edit.findViewById(R.id.editOrderCourierSelectButton), "Swift Post");
        // Picking a stored courier fills its website into the website field.
        assertEquals("swift.example", text(edit, R.id.editOrderCourierWebsiteEditText));
        tap(edit, "扫描");
        // The scan button opens ScannerActivity. Its code field is typed into here in place of a
        // camera scan, and confirm sends the code back.
        ScannerActivity scanner = next(edit, ScannerActivity.class);
        type(scanner, R.id.scannerCodeEdit, "SW123456");
        tap(scanner, "确定");
        // returnTo hands the scanner result to the courier screen, which writes it into the
        // tracking field.
        returnTo(scanner, edit);
        assertEquals("SW123456", text(edit, R.id.editOrderCourierTrackingEditText));
        tap(edit, "保存");
        waitFor(edit::isFinishing);
        assertEquals("Swift Post", stored("101").getString("courier_name"));
        assertEquals("swift.example", stored("101").getString("courier_website"));
        // Save writes the name, website and tracking id to the order together.
        assertEquals("SW123456", stored("101").getString("tracking_id"));
    }

    @Test
    public void enterOrderCourierAddsACourierAndStoresIt() throws Exception {
        oldSession("ann");
        seed("orders", order("101", "PAID", hoursAgo(1), line("Green Tea", "", 5, 2)));
        Bundle extras = new Bundle();
        // EnterOrderCourierActivity takes the whole order as a Serializable under "orderItem", not
        // the separate strings the edit screen takes.
        extras.putSerializable("orderItem", loaded("101"));
        EnterOrderCourierActivity enter = start(EnterOrderCourierActivity.class, new Intent().putExtras(extras));
        waitFor(() -> "选择".equals(text(enter, R.id.enterOrderCourierSelectButton)));
        // The picker also offers an add entry, which opens CreateCourierActivity instead of
        // choosing a stored courier.
        choose(enter, enter.findViewById(R.id.enterOrderCourierSelectButton), "添加");
        CreateCourierActivity create = next(enter, CreateCourierActivity.class);
        type(create, R.id.createCourierNameEdit, "Swift Post");
        type(create, R.id.createCourierWebsiteEdit, "swift.example");
        click(create, R.id.createCourierSaveButton);
        waitFor(create::isFinishing);
        // The new courier comes back from the create screen and is filled into the name field with
        // no second pick.
        returnTo(create, enter);
        assertEquals("Swift Post", text(enter, R.id.enterOrderCourierNameEditText));
        type(enter, R.id.enterOrderCourierTrackingEditText, "SW1");
        tap(enter, "保存");
        waitFor(enter::isFinishing);
        assertEquals("Swift Post", stored("101").getString("courier_name"));
        assertEquals("SW1", stored("101").getString("tracking_id"));
        // The result intent carries the updated OrderItem, so its tracking id must already read
        // SW1.
        assertEquals("SW1", ((OrderItem) shadowOf(enter).getResultIntent().getSerializableExtra("orderItem")).getTrackingId());
    }

    @Test
    public void enterOrderCourierAsksForACourierOrLetsItWait() throws Exception {
        oldSession("ann");
        seed("orders", order("101", "PAID", hoursAgo(1), line("Green Tea", "", 5, 2)));
        Bundle extras = new Bundle();
        extras.putSerializable("orderItem", loaded("101"));
        EnterOrderCourierActivity enter = start(EnterOrderCourierActivity.class, new Intent().putExtras(extras));
        // Saving with no courier chosen is refused with a toast.
        tap(enter, "保存");
        assertEquals("请填写快递信息", lastToast());
        // Back does not close this screen, so leaving needs one of its buttons.
        enter.onBackPressed();
        assertFalse(enter.isFinishing());
        // The not-now button finishes at once with action NOT_NOW, and courier_name stays empty.
        click(enter, R.id.enterOrderCourierNotNowButton);
        assertTrue(enter.isFinishing());
        assertEquals("NOT_NOW", shadowOf(enter).getResultIntent().getStringExtra("action"));
        assertEquals("", stored("101").getString("courier_name"));
    }

    @Test
    public void editOrderCustomFieldStoresTheValue() throws Exception {
        oldSession("ann");
        // The order carries one custom field, field 5, whose value the screen shows and edits.
        seed("orders", order("101", "PAID", hoursAgo(1), line("Green Tea", "", 5, 2)).put("custom_fields", new JSONArray()
                .put(new JSONObject().put("field_id", "5").put("order_id", "101").put("label", "Gift note").put("value", "Happy day"))));
        Bundle extras = new Bundle();
        // The edit screen gets only the field object from the loaded order, not the order itself.
        extras.putSerializable("orderCustomField", loaded("101").getCustomFields().get(0));
        EditOrderCustomFieldActivity edit = start(EditOrderCustomFieldActivity.class, new Intent().putExtras(extras));
        assertEquals("Happy day", text(edit, R.id.editOrderCustomFieldEditText));
        type(edit, R.id.editOrderCustomFieldEditText, "Happy birthday");
        tap(edit, "保存");
        waitFor(edit::isFinishing);
        // The new value is written into the same entry of the order's custom_fields array.
        assertEquals("Happy birthday", stored("101").getJSONArray("custom_fields").getJSONObject(0).getString("value"));
    }

    @Test
    public void editOrderDetailItemShowsTheLineInEitherCurrency() throws Exception {
        oldSession("ann");
        // The price is 5 USD with CNY at 7, so the same line is worth 35 in CNY.
        seed("orders", order("101", "PAID", hoursAgo(1), line("Green Tea", "Large", 5, 2)).put("exchange_currency", "CNY").put("exchange_rate", "7"));
        OrderItem order = loaded("101");
        Bundle extras = new Bundle();
        // These five extras let the item screen convert between the order and exchange currencies.
        // Setting displayCurrency to the order currency makes the price show 5.00 first.
        extras.putSerializable("orderDetailItem", order.getOrderDetails().get(0));
        extras.putString("orderCurrency", order.getOrderCurrency());
        extras.putString("exchangeCurrency", order.getExchangeCurrency());
        extras.putString("exchangeRate", order.getExchangeRate());
        extras.putString("displayCurrency", order.getOrderCurrency());
        EditOrderDetailItemActivity item = start(EditOrderDetailItemActivity.class, new Intent().putExtras(extras));
        String shown = screen(item);
        // The screen shows the name, the option, the price with two decimals and a marker for the
        // missing picture.
        assertTrue(shown, shown.contains("Green Tea") && shown.contains("Large") && shown.contains("5.00") && shown.contains("无图片"));
        click(item, R.id.editOrderDetailItemCurrencyButton);
        // After the currency switch the price reads 5 × 7 = 35.00.
        assertEquals("35.00", text(item, R.id.editOrderDetailItemPriceText));

        // The edited price goes back to the order, in the order's currency.
        type(item, R.id.editOrderDetailItemPriceText, "70");
        // The 70 typed in CNY goes back as 70 / 7 = 10 in the order currency. The back button ends
        // the screen with RESULT_OK and action UPDATE and hands the line to the caller.
        tap(item, "返回");
        assertEquals(Activity.RESULT_OK, shadowOf(item).getResultCode());
        Intent result = shadowOf(item).getResultIntent();
        assertEquals("UPDATE", result.getStringExtra("action"));
        assertEquals(10.0, Double.valueOf(((OrderDetailItem) result.getSerializableExtra("orderDetailItem")).getPrice()), 0.001);
    }

    // ---- order fields ----

    @Test
    public void customOrderProcessStoresTheGuestCheckoutSwitch() throws Exception {
        oldSession("ann");
        // The process screen is reached by a tap on the shop settings screen.
        ShopSettingActivity setting = start(ShopSettingActivity.class, null);
        tap(setting, "自定义订单流程");
        ShopCustomOrderProcessActivity process = next(setting, ShopCustomOrderProcessActivity.class);
        Switch guests = process.findViewById(R.id.shopCustomOrderProcessGuestCheckoutSwitch);
        // The test flips whatever the current value is, so it works from either state. A switch
        // that was checked stores "0", and one that was unchecked stores "1".
        boolean was = guests.isChecked();
        guests.setChecked(!was);
        // The switch is disabled while its save runs, so its coming back enabled means the server
        // has answered.
        waitFor(guests::isEnabled);
        assertEquals(was ? "0" : "1", server.record("shops", "shop_code", "ann-shop").getString("enable_guest_checkout"));
        // Both the server row and the shop held by AppGlobal must change, so other screens read
        // the new value.
        assertEquals(was ? "0" : "1", AppGlobal.getInstance().getShopInfo().getEnableGuestCheckout());
    }

    @Test
    public void customOrderFieldsListTheStoredFieldsAndCreateOneWithItsOptions() throws Exception {
        oldSession("ann");
        // Optional field 4 is seeded straight into the server for the list to show.
        server.seed(new JSONObject().put("order_custom_field_templates", new JSONArray().put(new JSONObject().put("template_id", "4")
                .put("shop_id", shopId()).put("label", "Gift note").put("required", "0").put("hide_delivery", "0").put("hide_pickup", "0"))));
        ShopCustomOrderProcessActivity process = start(ShopCustomOrderProcessActivity.class, null);
        tap(process, "自定义栏目");
        ShopCustomOrderFieldsActivity fields = next(process, ShopCustomOrderFieldsActivity.class);
        ListView list = fields.findViewById(R.id.shopCustomerOrderFieldsListView);
        // The row of an optional field shows its label and then the optional marker.
        waitFor(() -> listed(list).contains("Gift note\n选填"));

        tap(fields, "添加");
        CreateCustomOrderFieldTemplateActivity create = next(fields, CreateCustomOrderFieldTemplateActivity.class);
        type(create, R.id.customOrderFieldTemplateEditText, "Colour");
        ((Switch) create.findViewById(R.id.customOrderFieldTemplateRequiredSwitch)).setChecked(true);
        // Each pass opens the option screen, saves one option and returns it to the create screen.
        // "Blu" gives the edit below a value to change to "Blue".
        for (String colour : new String[] {"Red", "Blu"}) {
            tap(create, "添加选项");
            CreateCustomOrderFieldTemplateOptionActivity option = next(create, CreateCustomOrderFieldTemplateOptionActivity.class);
            type(option, R.id.createCustomOrderFieldTemplateOptionEditText, colour);
            tap(option, "保存");
            returnTo(option, create);
        }
        ListView options = create.findViewById(R.id.createCustomOrderFieldTemplateListView);
        // Option rows on this list start at position 1, so position 2 is the second option, "Blu".
        options.performItemClick(null, 2, options.getItemIdAtPosition(2));
        EditCustomOrderFieldTemplateOptionActivity fix = next(create, EditCustomOrderFieldTemplateOptionActivity.class);
        type(fix, R.id.editCustomOrderFieldTemplateOptionEditText, "Blue");
        tap(fix, "保存");
        returnTo(fix, create);
        // The create screen lists its options in the order they were added.
        assertTrue(listed(options), listed(options).contains("Red\nBlue\n"));

        tap(create, "保存");
        waitFor(create::isFinishing);
        returnTo(create, fields);
        // The new field is listed first, marked required, ahead of the seeded field.
        assertTrue(listed(list), listed(list).startsWith("Colour\n必填\nGift note"));
        JSONObject stored = server.record("order_custom_field_templates", "label", "Colour");
        assertEquals("1", stored.getString("required"));
        // Both options are stored under the id of the new template once the template is saved.
        assertEquals("Red", server.record("order_custom_field_template_options", "template_id", stored.getString("template_id")).getString("option_value"));
        assertEquals(stored.getString("template_id"), server.record("order_custom_field_template_options", "option_value", "Blue").getString("template_id"));
    }

    @Test
    public void editCustomOrderFieldChangesItsLabelAndOptions() throws Exception {
        oldSession("ann");
        ShopCustomOrderFieldsActivity fields = fieldsWithGiftNote();
        ListView list = fields.findViewById(R.id.shopCustomerOrderFieldsListView);
        // Row 0 of the fields list is the seeded field 4.
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        EditCustomOrderFieldTemplateActivity edit = next(fields, EditCustomOrderFieldTemplateActivity.class);
        ListView options = edit.findViewById(R.id.editCustomOrderFieldTemplateListView);

        tap(edit, "添加选项");
        CreateCustomOrderFieldTemplateOptionActivity create = next(edit, CreateCustomOrderFieldTemplateOptionActivity.class);
        type(create, R.id.createCustomOrderFieldTemplateOptionEditText, "Yes");
        tap(create, "保存");
        waitFor(create::isFinishing);
        returnTo(create, edit);
        // On the edit screen, a new option is stored at once under template 4, before the template
        // itself is saved.
        assertEquals("4", server.record("order_custom_field_template_options", "option_value", "Yes").getString("template_id"));

        // Position 1 is the first option row. The template had no options before, so it is the
        // "Yes" just added.
        options.performItemClick(null, 1, options.getItemIdAtPosition(1));
        EditCustomOrderFieldTemplateOptionActivity option = next(edit, EditCustomOrderFieldTemplateOptionActivity.class);
        type(option, R.id.editCustomOrderFieldTemplateOptionEditText, "Yes please");
        tap(option, "保存");
        waitFor(option::isFinishing);
        returnTo(option, edit);
        // The edited text is stored under the same template.
        assertEquals("4", server.record("order_custom_field_template_options", "option_value", "Yes please").getString("template_id"));

        options.performItemClick(null, 1, options.getItemIdAtPosition(1));
        EditCustomOrderFieldTemplateOptionActivity delete = next(edit, EditCustomOrderFieldTemplateOptionActivity.class);
        tap(delete, "删除");
        // confirm accepts the dialog that the delete raises.
        confirm();
        waitFor(delete::isFinishing);
        returnTo(delete, edit);
        assertNull(server.record("order_custom_field_template_options", "option_value", "Yes please"));
        // The delete removes the option from the server and from the list on the edit screen.
        assertFalse(listed(options).contains("Yes"));

        type(edit, R.id.customOrderFieldTemplateEditText, "Gift message");
        ((Switch) edit.findViewById(R.id.customOrderFieldTemplateRequiredSwitch)).setChecked(true);
        tap(edit, "保存");
        waitFor(edit::isFinishing);
        returnTo(edit, fields);
        // The list now holds only the renamed field, marked required.
        assertEquals("Gift message\n必填\n", listed(list));
        JSONObject stored = server.record("order_custom_field_templates", "template_id", "4");
        assertEquals("1", stored.getString("required"));
        // hide_pickup was seeded as "1" and is still "1" after the label and required changes are
        // saved.
        assertEquals("1", stored.getString("hide_pickup"));
    }

    @Test
    public void editCustomOrderFieldShowsItsStoredOptionsAndEditsThem() throws Exception {
        oldSession("ann");
        // Two stored options of template 4, with ids 7 and 8, which the edit screen must load
        // itself.
        server.seed(new JSONObject().put("order_custom_field_template_options", new JSONArray()
                .put(new JSONObject().put("order_custom_field_template_option_id", "7").put("template_id", "4").put("shop_id", shopId()).put("option_value", "By card"))
                .put(new JSONObject().put("order_custom_field_template_option_id", "8").put("template_id", "4").put("shop_id", shopId()).put("option_value", "By letter"))));
        ShopCustomOrderFieldsActivity fields = fieldsWithGiftNote();
        ListView list = fields.findViewById(R.id.shopCustomerOrderFieldsListView);
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        EditCustomOrderFieldTemplateActivity edit = next(fields, EditCustomOrderFieldTemplateActivity.class);
        ListView options = edit.findViewById(R.id.editCustomOrderFieldTemplateListView);
        assertTrue(listed(options), listed(options).contains("By card\nBy letter\n"));

        // Position 2 is the second option, "By letter", since option rows start at position 1.
        options.performItemClick(null, 2, options.getItemIdAtPosition(2));
        EditCustomOrderFieldTemplateOptionActivity option = next(edit, EditCustomOrderFieldTemplateOptionActivity.class);
        assertEquals("By letter", text(option, R.id.editCustomOrderFieldTemplateOptionEditText));
        type(option, R.id.editCustomOrderFieldTemplateOptionEditText, "By post");
        tap(option, "保存");
        waitFor(option::isFinishing);
        returnTo(option, edit);
        // The edit changes option 8 in place instead of adding a new row.
        assertEquals("By post", server.record("order_custom_field_template_options", "order_custom_field_template_option_id", "8").getString("option_value"));
        assertTrue(listed(options), listed(options).contains("By card\nBy post\n"));
    }

    @Test
    public void editCustomOrderFieldDeletesIt() throws Exception {
        oldSession("ann");
        ShopCustomOrderFieldsActivity fields = fieldsWithGiftNote();
        ListView list = fields.findViewById(R.id.shopCustomerOrderFieldsListView);
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        EditCustomOrderFieldTemplateActivity edit = next(fields, EditCustomOrderFieldTemplateActivity.class);
        tap(edit, "删除");
        confirm();
        waitFor(edit::isFinishing);
        returnTo(edit, fields);
        // With its only field deleted, the list screen shows its empty-state text.
        assertNull(server.record("order_custom_field_templates", "template_id", "4"));
        assertTrue(screen(fields).contains("下单页面上可以创建自定义栏目"));
    }

    @Test
    public void customOrderFieldsNeedALabelAndOptionsNeedText() throws Exception {
        oldSession("ann");
        ShopCustomOrderFieldsActivity fields = fieldsWithGiftNote();
        tap(fields, "添加");
        CreateCustomOrderFieldTemplateActivity create = next(fields, CreateCustomOrderFieldTemplateActivity.class);
        // A blank label is refused with a toast before anything is stored.
        tap(create, "保存");
        assertEquals("标题不能为空", lastToast());
        tap(create, "添加选项");
        CreateCustomOrderFieldTemplateOptionActivity option = next(create, CreateCustomOrderFieldTemplateOptionActivity.class);
        tap(option, "保存");
        assertEquals("选项内容不能为空", lastToast());
        // The option screen stays open after it refuses blank text.
        assertFalse(option.isFinishing());

        // fields is still the screen beneath the create and option screens, and its list is
        // clicked directly.
        ListView list = fields.findViewById(R.id.shopCustomerOrderFieldsListView);
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        EditCustomOrderFieldTemplateActivity edit = next(fields, EditCustomOrderFieldTemplateActivity.class);
        type(edit, R.id.customOrderFieldTemplateEditText, "");
        tap(edit, "保存");
        assertEquals("标题不能为空", lastToast());
        // The stored label is unchanged after the refused save.
        assertEquals("Gift note", server.record("order_custom_field_templates", "template_id", "4").getString("label"));
    }

    // ---- contact messages ----

    @Test
    public void contactListsTheThreadsAndStartsOne() throws Exception {
        oldSession("ann");
        // Thread 3 is seeded in one category and holds the shop's question and support's answer.
        seedThread("3", "产品咨询", "Can I sell gift cards?");
        ContactActivity contact = start(ContactActivity.class, null);
        ListView list = contact.findViewById(R.id.contactListView);
        waitFor(() -> listed(list).contains("Can I sell gift cards?"));

        tap(contact, "添加");
        CreateContactThreadActivity create = next(contact, CreateContactThreadActivity.class);
        // Picking a category rewrites the button text as a fixed prefix followed by the chosen
        // category.
        choose(create, create.findViewById(R.id.createContactThreadCategoryButton), "报告问题");
        assertEquals("选择种类:报告问题", text(create, R.id.createContactThreadCategoryButton));
        type(create, R.id.createContactThreadContentEdit, "The shop page is blank");
        tap(create, "发送");
        waitFor(create::isFinishing);
        returnTo(create, contact);
        // The new thread is listed first, and its row starts with its category.
        assertTrue(listed(list), listed(list).startsWith("报告问题\n"));
        // The new thread's message is followed by the category row of the seeded thread.
        assertTrue(listed(list), listed(list).contains("The shop page is blank\n产品咨询"));
        JSONObject stored = server.record("support_threads", "last_message", "The shop page is blank");
        assertEquals(shopId(), stored.getString("shop_id"));
        // Sending stores a thread for this shop and its first message under that thread's id.
        assertEquals("The shop page is blank", server.record("support_messages", "support_thread_id", stored.getString("support_thread_id")).getString("message_content"));
    }

    @Test
    public void contactMessagesShowTheThreadAndTakeAReply() throws Exception {
        oldSession("ann");
        seedThread("3", "产品咨询", "Can I sell gift cards?");
        ContactActivity contact = start(ContactActivity.class, null);
        ListView list = contact.findViewById(R.id.contactListView);
        waitFor(() -> listed(list).contains("Can I sell gift cards?"));
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        ContactMessagesActivity messages = next(contact, ContactMessagesActivity.class);
        ListView shown = messages.findViewById(R.id.contactMessagesListView);
        waitFor(() -> listed(shown).contains("Yes, from the marketing page"));
        // The message stored with the current user's id shows under one label. The one with
        // user_id "0" shows under the other, as seeded by seedThread.
        assertTrue(listed(shown), listed(shown).contains("系统\nYes, from the marketing page") && listed(shown).contains("我\nCan I sell gift cards?"));

        tap(messages, "回复");
        CreateContactMessageActivity reply = next(messages, CreateContactMessageActivity.class);
        type(reply, R.id.createContactMessageContentEdit, "Thanks, found it");
        tap(reply, "发送");
        waitFor(reply::isFinishing);
        returnTo(reply, messages);
        // The reply shows as the user's own message and is stored under thread 3.
        assertTrue(listed(shown), listed(shown).contains("我\nThanks, found it"));
        assertEquals("3", server.record("support_messages", "message_content", "Thanks, found it").getString("support_thread_id"));

        tap(messages, "返回");
        returnTo(messages, contact);
        // Back on the thread list, the reply shows as the thread's latest message.
        assertTrue(listed(list), listed(list).contains("Thanks, found it"));
    }

    @Test
    public void contactThreadsAreDeletedFromTheListOrFromTheirMessages() throws Exception {
        oldSession("ann");
        seedThread("3", "产品咨询", "Can I sell gift cards?");
        // Thread 4 is seeded after thread 3 with a later time and is expected at row 0.
        seedThread("4", "意见与反馈", "Nice app");
        ContactActivity contact = start(ContactActivity.class, null);
        ListView list = contact.findViewById(R.id.contactListView);
        waitFor(() -> listed(list).contains("Nice app"));

        // A long press on row 0 opens its menu. Picking delete removes thread 4 with no confirm
        // dialog.
        longPress(list, 0);
        pick("删除");
        waitFor(() -> !listed(list).contains("Nice app"));
        assertNull(server.record("support_threads", "support_thread_id", "4"));

        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        ContactMessagesActivity messages = next(contact, ContactMessagesActivity.class);
        waitFor(() -> listed(messages.findViewById(R.id.contactMessagesListView)).contains("Can I sell gift cards?"));
        tap(messages, "删除");
        confirm();
        waitFor(messages::isFinishing);
        returnTo(messages, contact);
        assertNull(server.record("support_threads", "support_thread_id", "3"));
        // A delete from the messages screen removes the thread and all of its messages.
        assertNull(server.record("support_messages", "support_thread_id", "3"));
        assertTrue(screen(contact).contains("您没有任何消息"));
    }

    @Test
    public void contactMessagesNeedText() throws Exception {
        oldSession("ann");
        seedThread("3", "产品咨询", "Can I sell gift cards?");
        ContactActivity contact = start(ContactActivity.class, null);
        tap(contact, "添加");
        CreateContactThreadActivity create = next(contact, CreateContactThreadActivity.class);
        tap(create, "发送");
        assertEquals("内容不能为空", lastToast());
        assertFalse(create.isFinishing());

        ListView list = contact.findViewById(R.id.contactListView);
        waitFor(() -> listed(list).contains("Can I sell gift cards?"));
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        ContactMessagesActivity messages = next(contact, ContactMessagesActivity.class);
        tap(messages, "回复");
        CreateContactMessageActivity reply = next(messages, CreateContactMessageActivity.class);
        tap(reply, "发送");
        assertEquals("内容不能为空", lastToast());
        assertFalse(reply.isFinishing());
        // Neither refused send stored anything: there is no thread under that category and no
        // message with empty content.
        assertNull(server.record("support_threads", "category", "意见与反馈"));
        assertNull(server.record("support_messages", "message_content", ""));
    }

    // ---- couriers ----

    @Test
    public void couriersListTheStoredCouriersAndAddOne() throws Exception {
        oldSession("ann");
        seedCourier("7", "Swift Post", "swift.example");
        CouriersActivity couriers = start(CouriersActivity.class, null);
        ListView list = couriers.findViewById(R.id.couriersListView);
        // Each courier row shows the name, then the website.
        waitFor(() -> listed(list).contains("Swift Post\nswift.example"));
        tap(couriers, "添加");
        CreateCourierActivity create = next(couriers, CreateCourierActivity.class);
        type(create, R.id.createCourierNameEdit, "Fast Freight");
        type(create, R.id.createCourierWebsiteEdit, "fast.example");
        click(create, R.id.createCourierSaveButton);
        waitFor(create::isFinishing);
        returnTo(create, couriers);
        // The full list text puts the added courier ahead of the stored one.
        assertEquals("Fast Freight\nfast.example\nSwift Post\nswift.example\n", listed(list));
        assertEquals("Fast Freight", server.record("couriers", "courier_website", "fast.example").getString("courier_name"));
    }

    @Test
    public void couriersEditOneOnItsScreen() throws Exception {
        oldSession("ann");
        seedCourier("7", "Swift Post", "swift.example");
        CouriersActivity couriers = start(CouriersActivity.class, null);
        ListView list = couriers.findViewById(R.id.couriersListView);
        waitFor(() -> listed(list).contains("Swift Post"));
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        EditCourierActivity edit = next(couriers, EditCourierActivity.class);
        type(edit, R.id.editCourierNameEdit, "Swift Express");
        click(edit, R.id.editCourierSaveButton);
        waitFor(edit::isFinishing);
        returnTo(edit, couriers);
        // Only the name was edited, so the website stays as stored.
        assertEquals("Swift Express\nswift.example\n", listed(list));
        assertEquals("Swift Express", server.record("couriers", "courier_id", "7").getString("courier_name"));
    }

    @Test
    public void couriersAreDeletedOnTheirScreenOrByALongPress() throws Exception {
        oldSession("ann");
        seedCourier("7", "Swift Post", "swift.example");
        seedCourier("8", "Fast Freight", "fast.example");
        CouriersActivity couriers = start(CouriersActivity.class, null);
        ListView list = couriers.findViewById(R.id.couriersListView);
        waitFor(() -> listed(list).contains("Fast Freight"));
        // Row 0 is courier 8, seeded later, and the server check below confirms that this is the
        // one deleted.
        longPress(list, 0);
        pick("删除");
        waitFor(() -> !listed(list).contains("Fast Freight"));
        assertNull(server.record("couriers", "courier_id", "8"));

        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        EditCourierActivity edit = next(couriers, EditCourierActivity.class);
        // A delete from the edit screen needs the confirm dialog, unlike the long-press menu.
        click(edit, R.id.editCourierDeleteButton);
        confirm();
        waitFor(edit::isFinishing);
        returnTo(edit, couriers);
        assertNull(server.record("couriers", "courier_id", "7"));
        assertTrue(screen(couriers).contains("您没有添加任何快递信息"));
    }

    // ---- notes ----

    @Test
    public void notesListTheStoredNotesAndAddOne() throws Exception {
        oldSession("ann");
        seedNote("5", "Order more cups");
        NotesActivity notes = start(NotesActivity.class, null);
        ListView list = notes.findViewById(R.id.notesListView);
        // Each note row shows its content, then its note_date.
        waitFor(() -> listed(list).contains("Order more cups\n2026-11-05 09:00:00"));
        tap(notes, "添加");
        CreateNoteActivity create = next(notes, CreateNoteActivity.class);
        type(create, R.id.createNoteEdit, "Call the printer");
        click(create, R.id.createNoteSaveButton);
        waitFor(create::isFinishing);
        returnTo(create, notes);
        // A new note is listed first.
        assertTrue(listed(list), listed(list).startsWith("Call the printer\n") && listed(list).contains("Order more cups"));
        assertEquals(shopId(), server.record("notes", "content", "Call the printer").getString("shop_id"));
    }

    @Test
    public void notesEditOneOnItsScreen() throws Exception {
        oldSession("ann");
        seedNote("5", "Order more cups");
        NotesActivity notes = start(NotesActivity.class, null);
        ListView list = notes.findViewById(R.id.notesListView);
        waitFor(() -> listed(list).contains("Order more cups"));
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        EditNoteActivity edit = next(notes, EditNoteActivity.class);
        type(edit, R.id.editNoteEdit, "Order more lids");
        click(edit, R.id.editNoteSaveButton);
        waitFor(edit::isFinishing);
        returnTo(edit, notes);
        assertTrue(listed(list), listed(list).startsWith("Order more lids\n"));
        assertEquals("Order more lids", server.record("notes", "note_id", "5").getString("content"));
    }

    @Test
    public void notesAreCopiedOrDeletedByALongPressOrDeletedOnTheirScreen() throws Exception {
        oldSession("ann");
        seedNote("5", "Order more cups");
        seedNote("6", "Call the printer");
        NotesActivity notes = start(NotesActivity.class, null);
        ListView list = notes.findViewById(R.id.notesListView);
        waitFor(() -> listed(list).contains("Call the printer"));
        longPress(list, 0);
        // Copy puts the row's content on the clipboard and confirms it with a toast.
        pick("复制内容");
        assertEquals("随身记内容已复制到剪贴板", lastToast());
        ClipboardManager clipboard = notes.getSystemService(ClipboardManager.class);
        // Row 0 is note 6, seeded later, so its text is what lands on the clipboard.
        assertEquals("Call the printer", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        longPress(list, 0);
        pick("删除");
        waitFor(() -> !listed(list).contains("Call the printer"));
        assertNull(server.record("notes", "note_id", "6"));

        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        EditNoteActivity edit = next(notes, EditNoteActivity.class);
        click(edit, R.id.editNoteDeleteButton);
        confirm();
        waitFor(edit::isFinishing);
        returnTo(edit, notes);
        assertNull(server.record("notes", "note_id", "5"));
        assertTrue(screen(notes).contains("您的随身记事本中没有任何记录"));
    }

    // ---- postage ----

    @Test
    public void postageSettingsOpenThePostageAndFreeShippingRules() throws Exception {
        oldSession("ann");
        ShopSettingActivity setting = start(ShopSettingActivity.class, null);
        tap(setting, "邮费规则");
        PostageSettingsActivity postage = next(setting, PostageSettingsActivity.class);
        tap(postage, "邮费规则");
        // The settings screen reads the shop back before its rule entry starts anything. Waiting
        // for a started activity keeps next from running too early.
        waitFor(() -> shadowOf(postage).peekNextStartedActivity() != null);
        next(postage, PostageRuleActivity.class);
        tap(postage, "包邮规则");
        // The free-shipping rule opens from the same settings screen.
        next(postage, FreeShippingRuleActivity.class);
    }

    @Test
    public void postageRuleStoresTheRuleWithItsRatesAndShowsThemInANewSession() throws Exception {
        oldSession("ann");
        PostageRuleActivity rule = postageRule();
        // A new shop starts with postage off and the per-order rate section hidden.
        assertEquals("关闭", text(rule, R.id.postageRuleButton));
        assertEquals(View.GONE, rule.findViewById(R.id.postageRuleOrderRateSection).getVisibility());
        choose(rule, rule.findViewById(R.id.postageRuleButton), "固定运费");
        // Choosing the flat option shows the per-order rate field.
        assertEquals(View.VISIBLE, rule.findViewById(R.id.postageRuleOrderRateSection).getVisibility());
        type(rule, R.id.postageRuleOrderRateEdit, "8");
        tap(rule, "保存");
        waitFor(rule::isFinishing);
        assertEquals("FLAT", server.record("shops", "shop_code", "ann-shop").getString("postage_calculation_method"));
        assertEquals(8, server.record("flat_rate_postages", "shop_id", shopId()).getDouble("postage"), 0);
        // Flat postage is stored as one row with delivery_region_id "0".
        assertEquals("0", server.record("flat_rate_postages", "shop_id", shopId()).getString("delivery_region_id"));

        // newOldSession reloads the shop into AppGlobal, so the reopened screen reads the saved
        // method, not the shop held before.
        newOldSession();
        PostageRuleActivity again = postageRule();
        assertEquals("固定运费", text(again, R.id.postageRuleButton));
        // The stored rate comes back with two decimals.
        assertEquals("8.00", text(again, R.id.postageRuleOrderRateEdit));
        choose(again, again.findViewById(R.id.postageRuleButton), "按重量计算");
        type(again, R.id.postageRuleRatePerKGEdit, "2.5");
        tap(again, "保存");
        waitFor(again::isFinishing);
        assertEquals("WEIGHT", server.record("shops", "shop_code", "ann-shop").getString("postage_calculation_method"));
        JSONArray weights = postages("edit_weight_postage/load", "weight_postages");
        assertEquals(1, weights.length());
        JSONObject weight = weights.getJSONObject(0);
        // A rate per kilo of 2.5 is stored as a weight row for region "0". Its base and additional
        // steps are both 1.0 kg, priced 2.5 each.
        assertEquals("0 1.0 2.5 1.0 2.5", weight.getString("delivery_region_id") + " " + weight.getDouble("base") + " " + weight.getDouble("base_postage")
                + " " + weight.getDouble("additional") + " " + weight.getDouble("additional_postage"));
        // Switching to weight keeps the earlier flat row and adds no second one.
        assertEquals(1, postages("edit_flat_rate_postage/load", "flat_rate_postages").length());

        newOldSession();
        PostageRuleActivity weighed = postageRule();
        assertEquals("按重量计算", text(weighed, R.id.postageRuleButton));
        assertEquals("2.50", text(weighed, R.id.postageRuleRatePerKGEdit));
        // After one more reload, the weight method, its rate and its section all show.
        assertEquals(View.VISIBLE, weighed.findViewById(R.id.postageRuleRatePerKGSection).getVisibility());
    }

    @Test
    public void postageRuleShowsTheShopWideRatesThatTheCurrentScreensKept() throws Exception {
        oldSession("ann");
        String session = session();
        // These calls set up the shop through the server actions directly, with no screen. They
        // set the item-based method, create two regions with their own flat rates, a default flat
        // rate of 6 and a default weight rule.
        call("postage_calculate/update_postage_calculation_method", session, new JSONObject().put("shop_id", shopId()).put("postage_calculation_method", "ITEM"));
        JSONObject north = (JSONObject) call("create_delivery_region/add_delivery_region", session, new JSONObject().put("shop_id", shopId()).put("region_name", "North"));
        JSONObject south = (JSONObject) call("create_delivery_region/add_delivery_region", session, new JSONObject().put("shop_id", shopId()).put("region_name", "South"));
        // North's rate of 20 is created before the default and South's 30 after it, so the default
        // can't be told apart just by where it sits among the stored rows.
        call("create_flat_rate_postage_item/create_postage_item", session, new JSONObject().put("shop_id", shopId()).put("region_id", north.getString("delivery_region_id")).put("postage", 20));
        call("edit_flat_rate_postage/create_default_postage", session, new JSONObject().put("shop_id", shopId()).put("postage", 6));
        call("create_flat_rate_postage_item/create_postage_item", session, new JSONObject().put("shop_id", shopId()).put("region_id", south.getString("delivery_region_id")).put("postage", 30));
        // The weight defaults charge 3 for the first 0.5 kg and 2 for each further 0.5 kg.
        call("edit_weight_postage/create_default_postage", session, new JSONObject().put("shop_id", shopId())
                .put("base", 0.5).put("base_postage", 3).put("additional", 0.5).put("additional_postage", 2));

        PostageRuleActivity rule = postageRule();
        assertEquals("按商品运费计算", text(rule, R.id.postageRuleButton));
        assertEquals(View.VISIBLE, rule.findViewById(R.id.postageRuleItemPostageSection).getVisibility());
        // Both fields show 6.00. The default flat rate is 6, and a weight base of 3 per 0.5 kg is
        // 6 per kilo. The regional rates of 20 and 30 must not show.
        assertEquals("6.00", text(rule, R.id.postageRuleOrderRateEdit));
        assertEquals("6.00", text(rule, R.id.postageRuleRatePerKGEdit));
    }

    // ---- helpers ----

    private void seedCourier(String id, String name, String website) throws Exception {
        // Seeds one courier row for this test's shop.
        server.seed(new JSONObject().put("couriers", new JSONArray().put(new JSONObject().put("courier_id", id)
                .put("shop_id", shopId()).put("courier_name", name).put("courier_website", website))));
    }

    private void seedNote(String id, String content) throws Exception {
        // The id is appended to a fixed prefix to make the day in note_date, so only single-digit
        // ids give a well-formed time. A higher id gives a later time, which decides row order in
        // the notes tests.
        server.seed(new JSONObject().put("notes", new JSONArray().put(new JSONObject().put("note_id", id)
                .put("shop_id", shopId()).put("content", content).put("note_date", "2026-11-0" + id + " 09:00:00"))));
    }

    /** A support thread of this shop, the shop's question and support's answer in it. */
    private void seedThread(String id, String category, String question) throws Exception {
        // The thread and message times use the id the same way as seedNote, so ids must be single
        // digits. The message ids are the thread id followed by 1 or 2. The question carries the
        // current user's id and the answer carries user_id "0".
        server.seed(new JSONObject()
                .put("support_threads", new JSONArray().put(new JSONObject().put("support_thread_id", id).put("shop_id", shopId())
                        .put("category", category).put("create_time", "2026-11-0" + id + " 10:00:00").put("last_message", question)
                        .put("unread", "0").put("last_update_time", "2026-11-0" + id + " 10:00:00")))
                .put("support_messages", new JSONArray()
                        .put(new JSONObject().put("support_message_id", id + "1").put("support_thread_id", id)
                                .put("create_time", "2026-11-0" + id + " 10:00:00").put("message_content", question)
                                .put("user_id", AppGlobal.getInstance().getUserInfo().getUserId()))
                        .put(new JSONObject().put("support_message_id", id + "2").put("support_thread_id", id)
                                .put("create_time", "2026-11-0" + id + " 11:00:00").put("message_content", "Yes, from the marketing page")
                                .put("user_id", "0"))));
    }

    /** Long-presses a list row, as a person does to open its menu. */
    private static void longPress(ListView list, int position) {
        // populateItems makes the list build its row views so getChildAt returns a row. The
        // long-click listener is then called directly.
        shadowOf(list).populateItems();
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    /** The stored field "Gift note" (id 4, hidden for pick-up orders), listed on the old order fields screen. */
    private ShopCustomOrderFieldsActivity fieldsWithGiftNote() throws Exception {
        // hide_pickup is seeded as "1" so that a later field edit can check the value survives a
        // save.
        server.seed(new JSONObject().put("order_custom_field_templates", new JSONArray().put(new JSONObject().put("template_id", "4")
                .put("shop_id", shopId()).put("label", "Gift note").put("required", "0").put("hide_delivery", "0").put("hide_pickup", "1"))));
        ShopCustomOrderFieldsActivity fields = start(ShopCustomOrderFieldsActivity.class, null);
        ListView list = fields.findViewById(R.id.shopCustomerOrderFieldsListView);
        // The list must have loaded before returning, so callers can click row 0 at once.
        waitFor(() -> listed(list).contains("Gift note"));
        return fields;
    }

    /** The extras that the oldest version's order details give a fee's edit screen. */
    private static Intent fees(OrderItem order) {
        Bundle extras = new Bundle();
        // displayCurrency is set to the order currency, so amounts start in it, and "orderInfo"
        // carries the whole order.
        extras.putString("displayCurrency", order.getOrderCurrency());
        extras.putSerializable("orderInfo", order);
        return new Intent().putExtras(extras);
    }

    /** The order as the oldest version's screens load it. */
    private static OrderItem loaded(String orderId) {
        // The one-element array lets the anonymous handler pass the order out. It stays null until
        // the service replies.
        final OrderItem[] order = new OrderItem[1];
        // The Handler is bound to the main looper, so the reply is handled there. The wait below
        // returns once it has filled the array.
        ServiceAdapter.getUserOrderInfoById(shopId(), orderId, "", new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                // The service puts the order into the message's data bundle under "retData".
                order[0] = (OrderItem) message.getData().getSerializable("retData");
            }
        });
        waitFor(() -> order[0] != null);
        return order[0];
    }

    private JSONObject stored(String orderId) {
        // Reads the order's current server row, not the copy the app holds.
        return server.record("orders", "order_id", orderId);
    }

    /** Types the keywords and presses the keyboard's action key (the one the field asks for, else done). */
    private static void search(Activity activity, int id, String keywords) {
        EditText edit = activity.findViewById(id);
        edit.setText(keywords);
        // Keeps only the action bits of imeOptions. A field that sets none reports
        // IME_ACTION_UNSPECIFIED, and that is replaced by IME_ACTION_DONE.
        int action = edit.getImeOptions() & EditorInfo.IME_MASK_ACTION;
        edit.onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
    }

    /** Taps the view and picks the entry from the menu it opens. */
    private static void choose(Activity activity, View view, String title) {
        // Clears Robolectric's record of toasts, so checks after the pick see only toasts raised
        // by it.
        ShadowToast.reset();
        view.performClick();
        pick(title);
    }

    /** The shop's postages as the current postage screens load them. */
    private JSONArray postages(String loadAction, String listKey) throws Exception {
        // Calls the load action with the session and shop id and returns the named array from the
        // reply.
        return ((JSONObject) call(loadAction, session(), new JSONObject().put("shop_id", shopId()))).getJSONArray(listKey);
    }

    /** Opens the postage rule from the old postage settings, once they are read back. */
    private static PostageRuleActivity postageRule() {
        // Each call starts a fresh settings screen, so a reloaded shop is read again.
        PostageSettingsActivity settings = start(PostageSettingsActivity.class, null);
        tap(settings, "邮费规则");
        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        return next(settings, PostageRuleActivity.class);
    }

    /** Signs up and creates a shop through the app, then loads the shop as the old start does. */
    private void oldSession(String username) throws Exception {
        // homeOf signs up and creates the shop through the app, and the reload then sets the shop
        // in AppGlobal from the server.
        homeOf(username);
        newOldSession();
    }

    /** Loads the signed-in user's shop as the old start does. */
    private static void newOldSession() {
        final ShopItem[] shop = new ShopItem[1];
        // This uses the same handler pattern as loaded: the reply fills the array, and the wait
        // returns once it is not null.
        ServiceAdapter.getDefaultShopInfoByUserId(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                shop[0] = (ShopItem) message.getData().getSerializable("retData");
            }
        });
        waitFor(() -> shop[0] != null);
        // The screens read the shop from AppGlobal, so this is what makes later screens see the
        // reloaded state.
        AppGlobal.getInstance().setShopInfo(shop[0]);
    }
}
