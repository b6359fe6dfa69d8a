/*
 * Drives the order screens of the shop app through Robolectric, starting each test from a
 * signed-in home screen and checking both what the screens show and what the server holds
 * afterwards. Each test seeds orders and related records, walks home → order list or search →
 * order details → an editor, and waits on asynchronous loads with waitFor before asserting. The
 * private steps at the end open an order's details with their rows laid out, so that labels can be
 * tapped and the screen text read. Taps go through the activities the app starts, so each step
 * takes its next activity in the order it was launched.
 */
package com.cyvefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;

import com.cyvefen.android.activity.HomeActivity;
import com.cyvefen.android.activity.ScannerActivity;
import com.cyvefen.android.activity.note.CreateNoteActivity;
import com.cyvefen.android.activity.order.CreateOrderDetailsRefundActivity;
import com.cyvefen.android.activity.order.EditOrderDetailsAdditionalChargeActivity;
import com.cyvefen.android.activity.order.EditOrderDetailsAddressActivity;
import com.cyvefen.android.activity.order.EditOrderDetailsCourierActivity;
import com.cyvefen.android.activity.order.EditOrderDetailsCustomFieldActivity;
import com.cyvefen.android.activity.order.EditOrderDetailsCustomerCommentActivity;
import com.cyvefen.android.activity.order.EditOrderDetailsCustomerNameActivity;
import com.cyvefen.android.activity.order.EditOrderDetailsDiscountActivity;
import com.cyvefen.android.activity.order.EditOrderDetailsPhoneActivity;
import com.cyvefen.android.activity.order.EditOrderDetailsPostageActivity;
import com.cyvefen.android.activity.order.EditOrderDetailsRefundActivity;
import com.cyvefen.android.activity.order.EditOrderDetailsSellerCommentActivity;
import com.cyvefen.android.activity.order.OrderActivity;
import com.cyvefen.android.activity.order.OrderDetailsActivity;
import com.cyvefen.android.activity.order.OrderDetailsAttachmentActivity;
import com.cyvefen.android.activity.order.OrderDetailsCustomerActivity;
import com.cyvefen.android.activity.order.OrderDetailsItemActivity;
import com.cyvefen.android.activity.order.OrderDetailsPaymentActivity;
import com.cyvefen.android.activity.order.OrderDetailsRefundActivity;
import com.cyvefen.android.activity.order.OrderDetailsSpecialActivity;
import com.cyvefen.android.activity.order.OrderItemsActivity;
import com.cyvefen.android.activity.order.SearchOrderActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** Orders placed on the shop's website: the list, search, details, their edits, status and refunds. */
@Config(qualifiers = "w400dp-h1600dp")
public class OrderTest extends StandInTestBase {

    /** A tiny PNG: an attachment the customer uploaded. */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC";

    /**
     * The list holds only outstanding orders: 104 is COMPLETED and never appears, so the home
     * badge counts 3.
     */
    @Test
    public void theOrderListShowsTheOutstandingOrdersNewestFirst() throws Exception {
        HomeActivity home = homeOf("ann");
        // Creation times are set apart so the expected order is fixed: 103 (1h) before 102 (2h)
        // before 101 (30h), whatever the seeding order.
        seed("orders", order("101", "PLACED", hoursAgo(30), line("Green Tea", "", 5, 2)),
                order("102", "UNPAID", hoursAgo(2), line("Black Tea", "", 4, 1)),
                order("103", "PAID", hoursAgo(1), line("Green Tea", "", 5, 1)),
                order("104", "COMPLETED", hoursAgo(3), line("Green Tea", "", 5, 9)));
        // Resuming the home activity makes it refresh, so the badge reflects the orders seeded
        // after it was created.
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(home);
        waitFor(() -> "3".equals(text(home, R.id.homeOrderCountText)));

        tap(home, "订单");
        OrderActivity orders = next(home, OrderActivity.class);
        ListView list = orders.findViewById(R.id.orderListView);
        // The list loads asynchronously, so the oldest expected row is awaited before the text is
        // checked.
        waitFor(() -> listed(list).contains("编号#101"));
        String shown = listed(list);
        // Newest first is checked by comparing where each order number first appears in the joined
        // row text.
        assertTrue(shown, shown.indexOf("编号#103") < shown.indexOf("编号#102") && shown.indexOf("编号#102") < shown.indexOf("编号#101"));
        // 101 holds 2 at $5, which gives the $10.00 total; the three Chinese labels are the PAID,
        // UNPAID and PLACED statuses.
        assertTrue(shown, shown.contains("已付款") && shown.contains("未付款") && shown.contains("已下单") && shown.contains("$10.00"));
        assertFalse(shown, shown.contains("编号#104"));
    }

    @Test
    public void anOrdersPageThatFailedToLoadIsAskedForAgainOnTheNextScroll() throws Exception {
        HomeActivity home = homeOf("ann");
        // 25 orders give a first page of 20 and a second page of 5. Order 500+i is i+1 hours old,
        // so 500–519 come first and 520–524 are left for the next page.
        JSONObject[] rows = new JSONObject[25];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = order(String.valueOf(500 + i), "PAID", hoursAgo(i + 1), line("Green Tea", "", 5, 1));
        }
        seed("orders", rows);
        tap(home, "订单");
        OrderActivity orders = next(home, OrderActivity.class);
        ListView list = orders.findViewById(R.id.orderListView);
        // The footer row is subtracted so that only order rows count toward the 20.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getFooterViewsCount() == 20);

        // The first request for the next page gets no answer. The scroll after it must ask again,
        // otherwise 520–524 would never appear.
        scrollToEndWhileNothingAnswers(list);
        scrollToEnd(list);
        waitFor(() -> listed(list).contains("编号#524"));
        assertTrue(listed(list).contains("编号#520"));
    }

    @Test
    public void itemsToPrepareAddUpTheOutstandingOrdersByStatus() throws Exception {
        HomeActivity home = homeOf("bea");
        // Green Tea Large adds up to PLACED 1 (203) and PAID 2 + 1.5 = 3.5 (201, 202). Cup is PAID
        // 1 from 202, and the 7 on the CANCELED 204 is left out.
        seed("orders", order("201", "PAID", hoursAgo(1), line("Green Tea", "Large", 5, 2)),
                order("202", "PAID", hoursAgo(2), line("Green Tea", "Large", 5, 1.5), line("Cup", "", 3, 1)),
                order("203", "PLACED", hoursAgo(3), line("Green Tea", "Large", 5, 1)),
                order("204", "CANCELED", hoursAgo(4), line("Cup", "", 3, 7)));
        tap(home, "订单");
        OrderActivity orders = next(home, OrderActivity.class);
        tap(orders, "订单商品");
        OrderItemsActivity items = next(orders, OrderItemsActivity.class);
        ListView list = items.findViewById(R.id.orderItemsListView);
        waitFor(() -> listed(list).contains("Cup"));
        // Quantities are shown to three decimals, with the statuses set apart by three spaces.
        assertTrue(listed(list), listed(list).contains("已下单 1.000   已付款 3.500"));
        assertTrue(listed(list), listed(list).contains("Cup\nSKU-Cup\n已付款 1.000\n"));
    }

    @Test
    public void searchFindsRecentOrdersByWhatTheyHold() throws Exception {
        HomeActivity home = homeOf("cat");
        seed("orders", order("301", "COMPLETED", hoursAgo(5), line("Oolong", "", 8, 1)).put("customer_name", "Ben Wu"),
                order("302", "PAID", hoursAgo(6), line("Green Tea", "", 5, 1)),
                order("303", "COMPLETED", hoursAgo(24 * 600), line("Oolong", "", 8, 1)));
        tap(home, "订单");
        OrderActivity orders = next(home, OrderActivity.class);
        tap(orders, "搜索");
        SearchOrderActivity search = next(orders, SearchOrderActivity.class);
        ListView list = search.findViewById(R.id.searchOrderListView);
        waitFor(() -> listed(list).contains("编号#302"));
        assertTrue(listed(list).contains("编号#301"));
        assertFalse(listed(list).contains("编号#303"));

        // The keyboard's search key searches, as the button does.
        EditText keyword = search.findViewById(R.id.searchOrderKeywordEdit);
        keyword.setText("oolong ben");
        // The action id comes from the field's own IME options masked with IME_MASK_ACTION. The
        // call goes down the same editor-action path as the keyboard's search key.
        keyword.onEditorAction(keyword.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        // Both words must be matched: 301 holds Oolong and has that customer name, while 302
        // matches neither word.
        waitFor(() -> !listed(list).contains("编号#302") && listed(list).contains("编号#301"));

        type(search, R.id.searchOrderKeywordEdit, "rooibos");
        tap(search, "搜索");
        // When nothing matches, the message quotes the keyword and the adapter is left empty
        // rather than keeping the earlier results.
        waitFor(() -> screen(search).contains("没有找到含有“rooibos”的订单"));
        assertEquals(0, list.getAdapter().getCount());
        // The search form stays on screen, above the message, for the next search.
        type(search, R.id.searchOrderKeywordEdit, "green");
        // The button is reached through touch, which takes a condition to wait on, so the search
        // must still work once the empty-result message is showing.
        touch(search, "搜索", () -> listed(list).contains("编号#302"));
        assertFalse(listed(list).contains("编号#301"));
    }

    @Test
    public void aSearchMadeWhileAnotherIsAnsweredShowsOnlyItsOwnOrders() throws Exception {
        HomeActivity home = homeOf("cat");
        seed("orders", order("301", "COMPLETED", hoursAgo(5), line("Oolong", "", 8, 1)),
                order("302", "PAID", hoursAgo(6), line("Green Tea", "", 5, 1)));
        tap(home, "订单");
        OrderActivity orders = next(home, OrderActivity.class);
        tap(orders, "搜索");
        SearchOrderActivity search = next(orders, SearchOrderActivity.class);
        ListView list = search.findViewById(R.id.searchOrderListView);
        waitFor(() -> listed(list).contains("编号#302"));

        // The second search is made before the first one's orders have come.
        type(search, R.id.searchOrderKeywordEdit, "oolong");
        // The two searches are made back to back with no wait in between, so the answer to
        // "oolong" can arrive after "green" was asked.
        tap(search, "搜索");
        type(search, R.id.searchOrderKeywordEdit, "green");
        tap(search, "搜索");
        waitFor(() -> listed(list).contains("编号#302"));
        assertFalse(listed(list).contains("编号#301"));
        // A count of exactly 1 also rules out 302 being listed twice by the two answers.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void orderDetailsShowTheOrderItsLinesAndSpecials() throws Exception {
        HomeActivity home = homeOf("dan");
        JSONObject order = order("401", "PAID", hoursAgo(1), line("Green Tea", "Large", 5, 2), line("Cup", "", 3, 1));
        // A negative discount on one item name counts as a special and is shown as $-1.00.
        order.getJSONArray("order_specials").put(new JSONObject().put("item_name", "Green Tea").put("discount", -1));
        // The stored amount is set to 12 and overrides the 2×5 + 1×3 that the lines would give, so
        // the screen must show the stored figure.
        seed("orders", order.put("amount", 12).put("order_comment", "Ring twice"));
        OrderDetailsActivity details = openOrder(home, "401");
        String shown = shown(details);
        // The header rows read label, value, label, value, with the status turned from PAID into
        // its Chinese label.
        assertTrue(shown, shown.contains("订单号\n401\n订单状态\n已付款\n"));
        // A line reads name, price x quantity to three decimals, then its variation.
        assertTrue(shown, shown.contains("Green Tea\n$5.00 x 2.000\nLarge\n"));
        assertTrue(shown, shown.contains("$12.00") && shown.contains("$-1.00") && shown.contains("Ring twice") && shown.contains("网络订单"));

        ListView list = details.findViewById(R.id.orderDetailsListView);
        // Position 2 in the details list is expected to open the Cup line; the null view is
        // allowed because only the position and id are used to pick the row.
        list.performItemClick(null, 2, list.getItemIdAtPosition(2));
        OrderDetailsItemActivity item = next(details, OrderDetailsItemActivity.class);
        assertEquals("Cup", text(item, R.id.orderDetailsItemNameText));
        assertEquals("$3.00", text(item, R.id.orderDetailsItemPriceText));
        assertEquals("SKU-Cup", text(item, R.id.orderDetailsItemSKUText));
        // An empty variation is shown as a dash.
        assertEquals("-", text(item, R.id.orderDetailsItemVariationText));

        press(details, "优惠");
        OrderDetailsSpecialActivity specials = next(details, OrderDetailsSpecialActivity.class);
        ListView specialList = specials.findViewById(R.id.orderDetailsSpecialListView);
        assertEquals("Green Tea\n$-1.00\n", listed(specialList));
    }

    @Test
    public void statusChangesAreStoredAndClosingAsksFirst() throws Exception {
        HomeActivity home = homeOf("eve");
        seed("orders", order("501", "UNPAID", hoursAgo(1), line("Green Tea", "", 5, 2)));
        tap(home, "订单");
        OrderActivity orders = next(home, OrderActivity.class);
        OrderDetailsActivity details = openFrom(orders, "501");

        chooseStatus(details, "标记为已付款");
        waitForToast("状态更新成功");
        // The server record is read back so that the test checks the stored status and not only
        // the label.
        assertEquals("PAID", server.record("orders", "order_id", "501").getString("status"));
        assertEquals("已付款", text(details, R.id.orderDetailsOrderStatusText));

        chooseStatus(details, "标记为完成");
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("完成订单后无法撤销该操作，您确定要标记为完成吗？", shadowOf(confirm).getMessage().toString());
        // While the dialog is open nothing has changed, so the status on the server is still PAID.
        assertEquals("PAID", server.record("orders", "order_id", "501").getString("status"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "完成".equals(text(details, R.id.orderDetailsOrderStatusText)));
        assertEquals("COMPLETED", server.record("orders", "order_id", "501").getString("status"));
        // Once completed, the mark button is hidden and only refund is offered.
        assertEquals(View.GONE, details.findViewById(R.id.orderDetailsMarkOrderButton).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.orderDetailsRefundOrderButton).getVisibility());

        details.onBackPressed();
        returnTo(details, orders);
        // Going back makes the order list reload, so the new status shows in its row.
        assertTrue(listed(orders.findViewById(R.id.orderListView)).contains("完成"));
    }

    @Test
    public void contactDetailsAndCommentsAreEditedAndStored() throws Exception {
        HomeActivity home = homeOf("fay");
        seed("orders", order("601", "PAID", hoursAgo(1), line("Green Tea", "", 5, 2)));
        OrderDetailsActivity details = openOrder(home, "601");
        // Each row holds the label to press, the editor class, the edit field id, the save button
        // id, the stored field name and the value to type.
        Object[][] edits = {
                {"地址", EditOrderDetailsAddressActivity.class, R.id.editOrderDetailsAddressEdit, R.id.editOrderDetailsAddressSaveButton, "address", "9 Leaf Lane"},
                {"顾客名称", EditOrderDetailsCustomerNameActivity.class, R.id.editOrderDetailsCustomerNameEdit, R.id.editOrderDetailsCustomerNameSaveButton, "customer_name", "Cara Lin"},
                {"电话", EditOrderDetailsPhoneActivity.class, R.id.editOrderDetailsPhoneEdit, R.id.editOrderDetailsPhoneSaveButton, "phone", "555 0101"},
                {"顾客留言", EditOrderDetailsCustomerCommentActivity.class, R.id.editOrderDetailsCustomerCommentEdit, R.id.editOrderDetailsCustomerCommentSaveButton, "order_comment", "Leave at door"},
                {"卖家备注", EditOrderDetailsSellerCommentActivity.class, R.id.editOrderDetailsSellerCommentEdit, R.id.editOrderDetailsSellerCommentSaveButton, "seller_comment", "Gift wrap"},
        };
        for (Object[] edit : edits) {
            press(details, (String) edit[0]);
            // The class is taken from an Object, so the cast can't be checked; the table keeps it
            // an Activity subclass.
            @SuppressWarnings("unchecked")
            Activity editor = next(details, (Class<? extends Activity>) edit[1]);
            type(editor, (Integer) edit[2], (String) edit[5]);
            click(editor, (Integer) edit[3]);
            // The editor closes itself only after the server has accepted the save, so its
            // finishing is the sign that the value was stored.
            waitFor(editor::isFinishing);
            // Coming back must refresh the details, which the shown-text check below relies on.
            returnTo(editor, details);
            assertEquals(edit[5], server.record("orders", "order_id", "601").getString((String) edit[4]));
            assertTrue(edit[4] + " shown", shown(details).contains((String) edit[5]));
        }
    }

    @Test
    public void feesChangeTheAmountWhileTheOrderIsOpen() throws Exception {
        HomeActivity home = homeOf("gus");
        seed("orders", order("701", "PAID", hoursAgo(1), line("Green Tea", "", 5, 2)),
                order("702", "COMPLETED", hoursAgo(2), line("Green Tea", "", 5, 2)));
        OrderDetailsActivity details = openOrder(home, "701");

        press(details, "折扣");
        EditOrderDetailsDiscountActivity discount = next(details, EditOrderDetailsDiscountActivity.class);
        // An empty discount is refused on the spot with a toast, and the save button stays enabled
        // so the seller can retry.
        type(discount, R.id.editOrderDetailsDiscountEdit, "");
        click(discount, R.id.editOrderDetailsDiscountSaveButton);
        assertEquals("请输入有效的折扣", lastToast());
        assertTrue(discount.findViewById(R.id.editOrderDetailsDiscountSaveButton).isEnabled());
        type(discount, R.id.editOrderDetailsDiscountEdit, "-2.5");
        click(discount, R.id.editOrderDetailsDiscountSaveButton);
        waitFor(discount::isFinishing);
        returnTo(discount, details);

        press(details, "运费");
        EditOrderDetailsPostageActivity postage = next(details, EditOrderDetailsPostageActivity.class);
        type(postage, R.id.editOrderDetailsPostageEdit, "4");
        click(postage, R.id.editOrderDetailsPostageSaveButton);
        waitFor(postage::isFinishing);
        returnTo(postage, details);

        press(details, "附加费");
        EditOrderDetailsAdditionalChargeActivity charge = next(details, EditOrderDetailsAdditionalChargeActivity.class);
        type(charge, R.id.editOrderDetailsAdditionalChargeEdit, "1");
        click(charge, R.id.editOrderDetailsAdditionalChargeSaveButton);
        waitFor(charge::isFinishing);
        returnTo(charge, details);

        JSONObject stored = server.record("orders", "order_id", "701");
        // The amount is worked out from the lines plus the fees: 2×5 = 10, then 10 − 2.5 + 4 + 1 =
        // 12.5.
        assertEquals(12.5, stored.getDouble("amount"), 0.001);
        assertEquals(-2.5, stored.getDouble("discount"), 0.001);
        // Discount, postage and additional charge appear in that order, each followed by its value
        // in dollars.
        assertTrue(shown(details), shown(details).contains("$-2.50\n运费\n$4.00\n附加费\n$1.00\n"));
        assertTrue(shown(details), shown(details).contains("$12.50"));

        details.onBackPressed();
        // 702 is COMPLETED, so it is reached through search, which the order list doesn't offer
        // for closed orders.
        OrderDetailsActivity completed = openSearched(home, "702");
        press(completed, "折扣");
        // On a closed order the discount row starts no editor, so no intent is queued.
        assertNull(shadowOf(completed).getNextStartedActivity());
    }

    @Test
    public void courierIsChosenFromTheShopsCouriersAndTheTrackingNumberScanned() throws Exception {
        HomeActivity home = homeOf("hal");
        seed("orders", order("801", "PAID", hoursAgo(1), line("Green Tea", "", 5, 2)));
        // Two couriers are seeded under different shop ids.
        server.seed(new JSONObject().put("couriers", new JSONArray()
                .put(new JSONObject().put("courier_id", "71").put("shop_id", shopId()).put("courier_name", "Swift Post").put("courier_website", "swift.example"))
                .put(new JSONObject().put("courier_id", "72").put("shop_id", "999").put("courier_name", "Other Shop Post").put("courier_website", "other.example"))));
        OrderDetailsActivity details = openOrder(home, "801");
        press(details, "快递信息");
        EditOrderDetailsCourierActivity courier = next(details, EditOrderDetailsCourierActivity.class);
        // The select button stays disabled until the couriers have loaded.
        waitFor(() -> courier.findViewById(R.id.editOrderDetailsCourierSelectButton).isEnabled());

        click(courier, R.id.editOrderDetailsCourierSelectButton);
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The choice menu is asserted to hold two entries; picking entry 0 fills in the website of
        // the first courier.
        assertEquals(2, menu.getListView().getCount());
        shadowOf(menu).clickOnItem(0);
        assertEquals("swift.example", text(courier, R.id.editOrderDetailsCourierWebsiteEdit));

        click(courier, R.id.editOrderDetailsCourierScanButton);
        ScannerActivity scanner = next(courier, ScannerActivity.class);
        type(scanner, R.id.scannerCodeEdit, "SW123456");
        // The scanner also takes a typed code; confirming returns it to the courier editor's
        // tracking field.
        tap(scanner, "确定");
        returnTo(scanner, courier);
        assertEquals("SW123456", text(courier, R.id.editOrderDetailsCourierTrackingEdit));

        // Saving stores the courier name and tracking id together, and the details screen then
        // shows both.
        click(courier, R.id.editOrderDetailsCourierSaveButton);
        waitFor(courier::isFinishing);
        returnTo(courier, details);
        JSONObject stored = server.record("orders", "order_id", "801");
        assertEquals("Swift Post", stored.getString("courier_name"));
        assertEquals("SW123456", stored.getString("tracking_id"));
        assertEquals("Swift Post", text(details, R.id.orderDetailsCourierNameText));
        assertEquals("SW123456", text(details, R.id.orderDetailsTrackingIdText));
    }

    @Test
    public void aCustomFieldValueIsEdited() throws Exception {
        HomeActivity home = homeOf("ida");
        // A custom field is tied to the order by order_id and shows as its label followed by its
        // value.
        JSONObject order = order("901", "PAID", hoursAgo(1), line("Green Tea", "", 5, 2));
        order.getJSONArray("custom_fields").put(new JSONObject().put("field_id", "5").put("order_id", "901").put("label", "Gift note").put("value", "Happy birthday"));
        seed("orders", order);
        OrderDetailsActivity details = openOrder(home, "901");
        assertTrue(shown(details).contains("Gift note\nHappy birthday\n"));

        ListView list = details.findViewById(R.id.orderDetailsListView);
        // The custom field's position in the details list, which the test expects it to hold for
        // this order.
        int row = 1 + 1 + 1 + 3;
        list.performItemClick(null, row, list.getItemIdAtPosition(row));
        EditOrderDetailsCustomFieldActivity field = next(details, EditOrderDetailsCustomFieldActivity.class);
        // The editor opens with the stored value already in its field.
        assertEquals("Happy birthday", text(field, R.id.editOrderDetailsCustomFieldEdit));
        type(field, R.id.editOrderDetailsCustomFieldEdit, "Well done");
        click(field, R.id.editOrderDetailsCustomFieldSaveButton);
        waitFor(field::isFinishing);
        returnTo(field, details);
        // The edit replaces the value of the order's first custom field in place.
        assertEquals("Well done", server.record("orders", "order_id", "901").getJSONArray("custom_fields").getJSONObject(0).getString("value"));
        assertTrue(shown(details).contains("Gift note\nWell done\n"));
    }

    @Test
    public void refundsAreAddedWithinTheAmountListedAndNoted() throws Exception {
        HomeActivity home = homeOf("jon");
        seed("orders", order("1001", "COMPLETED", hoursAgo(1), line("Green Tea", "", 5, 6)));
        // The order is COMPLETED, so it is reached through search.
        OrderDetailsActivity details = openSearched(home, "1001");
        press(details, "退款");
        OrderDetailsRefundActivity refunds = next(details, OrderDetailsRefundActivity.class);
        waitFor(() -> shown(refunds).contains("暂时没有任何退款信息"));

        tap(refunds, "添加");
        CreateOrderDetailsRefundActivity create = next(refunds, CreateOrderDetailsRefundActivity.class);
        // Saving with no amount entered is refused with a toast before any request is sent.
        click(create, R.id.createOrderDetailsRefundSaveButton);
        assertEquals("请输入有效的退款金额", lastToast());
        type(create, R.id.createOrderDetailsRefundAmountEdit, "31");
        click(create, R.id.createOrderDetailsRefundSaveButton);
        // 31 is more than the $30 total, so the server refuses it and the editor stays open.
        waitForToast("添加失败，退款总金额超过订单金额。");
        type(create, R.id.createOrderDetailsRefundAmountEdit, "12.5");
        type(create, R.id.createOrderDetailsRefundNotesEdit, "Broken seal");
        click(create, R.id.createOrderDetailsRefundSaveButton);
        waitFor(create::isFinishing);
        returnTo(create, refunds);
        ListView list = refunds.findViewById(R.id.orderDetailsRefundListView);
        assertTrue(listed(list), listed(list).contains("退款金额 12.50\nBroken seal\n"));
        // Adding the first refund moves the order's status to REFUNDED.
        assertEquals("REFUNDED", server.record("orders", "order_id", "1001").getString("status"));

        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        EditOrderDetailsRefundActivity edit = next(refunds, EditOrderDetailsRefundActivity.class);
        // An existing refund's amount is shown as text, to two decimals, so only its notes can be
        // changed.
        assertEquals("12.50", text(edit, R.id.editOrderDetailsRefundAmountText));
        type(edit, R.id.editOrderDetailsRefundNotesEdit, "Seal broken in transit");
        click(edit, R.id.editOrderDetailsRefundSaveButton);
        waitFor(edit::isFinishing);
        returnTo(edit, refunds);
        assertTrue(listed(list).contains("Seal broken in transit"));
        // The notes change is stored in the order's refund record.
        assertEquals("Seal broken in transit", server.record("order_refunds", "order_id", "1001").getString("notes"));

        refunds.onBackPressed();
        returnTo(refunds, details);
        // Back on the details screen, the status shows as refunded and the refund button is
        // hidden.
        assertEquals("已退款", text(details, R.id.orderDetailsOrderStatusText));
        assertEquals(View.GONE, details.findViewById(R.id.orderDetailsRefundOrderButton).getVisibility());
        // The refund history row opens the same refund list activity and shows the edited note.
        press(details, "退款记录");
        OrderDetailsRefundActivity records = next(details, OrderDetailsRefundActivity.class);
        ListView recordList = records.findViewById(R.id.orderDetailsRefundListView);
        waitFor(() -> listed(recordList).contains("Seal broken in transit"));
    }

    @Test
    public void theCustomerPaymentAndAttachmentsOfAnOrder() throws Exception {
        HomeActivity home = homeOf("kim");
        // customer_id links the order to a shop customer record, and 1102 has none, which makes it
        // a guest order.
        JSONObject order = order("1101", "PAID", hoursAgo(1), line("Green Tea", "", 5, 2)).put("customer_id", "31");
        order.getJSONArray("attachments").put(new JSONObject().put("order_attachment_id", "1").put("order_id", "1101").put("file_name", "receipt-1101.png"));
        seed("orders", order, order("1102", "UNPAID", hoursAgo(2), line("Cup", "", 3, 1)));
        // The payment's general record and its PayPal record are joined by payment_id 61; the
        // image record shares its file_name with the attachment.
        server.seed(new JSONObject()
                .put("customers", new JSONArray().put(new JSONObject().put("shop_customer_id", "31").put("shop_id", shopId())
                        .put("customer_email", "amy@example.com").put("customer_name", "Amy Lee").put("customer_phone", "555 0199")
                        .put("membership_number", "M-31").put("points", "20").put("notes", "Prefers green tea")))
                .put("payments", new JSONArray().put(new JSONObject().put("payment_id", "61").put("order_id", "1101").put("shop_id", shopId())
                        .put("payment_method", "PayPal").put("status", "完成")))
                .put("paypal_payments", new JSONArray().put(new JSONObject().put("payment_id", "61").put("first_name", "Amy").put("last_name", "Lee")
                        .put("payer_email", "amy@example.com").put("currency", "USD").put("amount", 10).put("complete_time", "2026-01-02 10:00:00")))
                .put("images", new JSONArray().put(new JSONObject().put("file_name", "receipt-1101.png").put("base64", PNG))));
        OrderDetailsActivity details = openOrder(home, "1101");
        // The details screen shows how many attachments the order has.
        assertEquals("1", text(details, R.id.orderDetailsAttachmentText));

        press(details, "顾客详情");
        OrderDetailsCustomerActivity customer = next(details, OrderDetailsCustomerActivity.class);
        // Customer and payment details load asynchronously and show their info view only once
        // loading has finished.
        waitFor(() -> customer.findViewById(R.id.orderDetailsCustomerInfoView).getVisibility() == View.VISIBLE);
        assertEquals("amy@example.com", text(customer, R.id.orderDetailsCustomerEmailText));
        assertEquals("Prefers green tea", text(customer, R.id.orderDetailsCustomerNotesText));

        press(details, "支付详情");
        OrderDetailsPaymentActivity payment = next(details, OrderDetailsPaymentActivity.class);
        waitFor(() -> payment.findViewById(R.id.orderDetailsPaymentInfoView).getVisibility() == View.VISIBLE);
        assertEquals("Amy Lee", text(payment, R.id.orderDetailsPaymentPayerNameTextView));
        assertEquals("$10.00", text(payment, R.id.orderDetailsPaymentAmountTextView));

        press(details, "订单附件");
        OrderDetailsAttachmentActivity attachments = next(details, OrderDetailsAttachmentActivity.class);
        ListView list = attachments.findViewById(R.id.orderDetailsAttachmentListView);
        // Attachment rows are laid out again on each check, because the image decodes
        // asynchronously and the loading text is hidden only after that.
        waitFor(() -> {
            shadowOf(list).populateItems();
            return list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.orderDetailAttachmentCellLoadingTextView).getVisibility() == View.GONE;
        });

        details.onBackPressed();
        OrderDetailsActivity guest = openOrder(home, "1102");
        press(guest, "顾客详情");
        OrderDetailsCustomerActivity noCustomer = next(guest, OrderDetailsCustomerActivity.class);
        // Without customer_id no customer is looked up, and the guest message is shown straight
        // away.
        assertTrue(shown(noCustomer).contains("此订单为游客下单，没有客户信息。"));
        press(guest, "支付详情");
        OrderDetailsPaymentActivity noPayment = next(guest, OrderDetailsPaymentActivity.class);
        // The no-payment message appears only after the payment lookup comes back empty, so it is
        // awaited.
        waitFor(() -> shown(noPayment).contains("此订单没有付款信息"));
        press(guest, "订单附件");
        OrderDetailsAttachmentActivity noAttachments = next(guest, OrderDetailsAttachmentActivity.class);
        assertTrue(shown(noAttachments).contains("客户未在此订单上传任何附件"));
    }

    @Test
    public void theMoreMenuCopiesTheOrderLinkAndNotesItsLines() throws Exception {
        HomeActivity home = homeOf("lea");
        seed("orders", order("1201", "PAID", hoursAgo(1), line("Green Tea", "", 5, 2), line("Cup", "", 3, 1)));
        OrderDetailsActivity details = openOrder(home, "1201");
        choose(details, R.id.orderDetailsMoreButton, "分享订单");
        tap(details, "复制链接");
        assertEquals("订单链接已复制到剪贴板", lastToast());
        ClipboardManager clipboard = details.getSystemService(ClipboardManager.class);
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The copied link ends with the shop's path and the order id as the target.
        assertTrue(link, link.endsWith("/lea-shop/ref.php?target=order&id=1201"));

        choose(details, R.id.orderDetailsMoreButton, "订单内容加入随身记");
        CreateNoteActivity note = next(details, CreateNoteActivity.class);
        // Each line goes into the note as name, "x", the quantity to three decimals and a trailing
        // space, one line per order line.
        assertEquals("Green Teax2.000 \nCupx1.000 ", text(note, R.id.createNoteEdit));
    }

    // ---- steps ----

    /** Home → orders → the order's row → its details, loaded. */
    private OrderDetailsActivity openOrder(HomeActivity home, String orderId) {
        // Intents left from earlier steps are cleared so that the next started activity is the
        // order list this tap opens.
        shadowOf(home).clearNextStartedActivities();
        tap(home, "订单");
        return openFrom(next(home, OrderActivity.class), orderId);
    }

    /**
     * Opens from the order list, whose list view id is passed on to the general form.
     */
    private OrderDetailsActivity openFrom(OrderActivity orders, String orderId) {
        return openFrom(orders, R.id.orderListView, orderId);
    }

    /**
     * orders may be the order list or the search screen; listId names the list holding the rows.
     */
    private OrderDetailsActivity openFrom(Activity orders, int listId, String orderId) {
        ListView list = orders.findViewById(listId);
        // The row must be loaded before its child views are searched.
        waitFor(() -> listed(list).contains("编号#" + orderId));
        for (int i = 0; i < list.getChildCount(); i++) {
            // The trailing space keeps one id from matching a longer one, for example 101 against
            // 1010. Only child views that are laid out are checked, so the row must be among them.
            if (texts(list.getChildAt(i)).contains("编号#" + orderId + " ")) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            }
        }
        OrderDetailsActivity details = next(orders, OrderDetailsActivity.class);
        // The details list is hidden until the order has loaded, so its visibility marks the end
        // of loading.
        waitFor(() -> details.findViewById(R.id.orderDetailsListView).getVisibility() == View.VISIBLE);
        // Laying out the rows makes their text readable and their labels tappable by the callers.
        shadowOf((ListView) details.findViewById(R.id.orderDetailsListView)).populateItems();
        return details;
    }

    /** Home → orders → search → the order's row → its details, loaded (closed orders are found here). */
    private OrderDetailsActivity openSearched(HomeActivity home, String orderId) {
        // Clears intents left from earlier steps, as openOrder does.
        shadowOf(home).clearNextStartedActivities();
        tap(home, "订单");
        OrderActivity orders = next(home, OrderActivity.class);
        tap(orders, "搜索");
        return openFrom(next(orders, SearchOrderActivity.class), R.id.searchOrderListView, orderId);
    }

    /** Taps a label in the order's details, its rows laid out first. */
    private static void press(OrderDetailsActivity details, String label) {
        // Rows outside the laid-out range have no views, so they are laid out before the label is
        // looked for.
        shadowOf((ListView) details.findViewById(R.id.orderDetailsListView)).populateItems();
        tap(details, label);
    }

    /** Taps the mark button and picks the status from its menu. */
    private static void chooseStatus(OrderDetailsActivity details, String title) {
        choose(details, R.id.orderDetailsMarkOrderButton, title);
    }

    /** Taps the button and picks the entry from the menu it opens. */
    private static void choose(OrderDetailsActivity details, int buttonId, String title) {
        // Old toasts are cleared, so a toast read after the choice is one raised by it.
        ShadowToast.reset();
        click(details, buttonId);
        pick(title);
    }

    /**
     * Gathers all text in the window, so the checks see headers, rows and messages alike.
     */
    private static String shown(Activity activity) {
        View root = activity.getWindow().getDecorView();
        ListView list = activity.findViewById(R.id.orderDetailsListView);
        // Only the details screen has this list; on other screens findViewById returns null and
        // only the window text is read.
        if (list != null) {
            shadowOf(list).populateItems();
        }
        return texts(root);
    }

    // ---- what the website placed ----
}
