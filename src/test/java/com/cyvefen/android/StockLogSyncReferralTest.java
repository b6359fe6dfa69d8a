/*
 * Drives the app's enterprise features from the home screen: stock requests between two shops of
 * one user, the shop activity log, copying items between shops, and the referral screen. Each test
 * builds its data in one of two ways: through the app's own server calls (item, request) or by
 * seeding records into the test server. It then walks the screens with next, tap, confirm and
 * returnTo, and checks both what each screen lists and what the server stored. Most tests add a
 * second shop with addShop, which leaves that new shop current. Where a test must act as the first
 * shop, it calls switchTo(home, 0). enterprise is called after the shops exist, because it
 * subscribes only the ids it is given and then resumes home.
 */
package com.cyvefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvefen.android.activity.HomeActivity;
import com.cyvefen.android.activity.itemSync.ItemSyncActivity;
import com.cyvefen.android.activity.itemSync.ItemSyncDetailsActivity;
import com.cyvefen.android.activity.referral.ReferralResellerActivity;
import com.cyvefen.android.activity.referral.SetReferralUsernameActivity;
import com.cyvefen.android.activity.shop.ChangeShopActivity;
import com.cyvefen.android.activity.shop.CreateShopActivity;
import com.cyvefen.android.activity.shopLog.ShopLogActivity;
import com.cyvefen.android.activity.stockRequest.CreateStockRequestActivity;
import com.cyvefen.android.activity.stockRequest.ProcessStockRequestActivity;
import com.cyvefen.android.activity.stockRequest.StockRequestActivity;
import com.cyvefen.android.activity.stockRequest.StockRequestAddItemActivity;
import com.cyvefen.android.activity.stockRequest.StockRequestEditItemActivity;
import com.cyvefen.android.activity.stockRequest.StockRequestMatchItemActivity;
import com.cyvefen.android.activity.stockRequest.StockRequestNoteActivity;
import com.cyvefen.android.activity.stockRequest.StockRequestSearchItemActivity;
import com.cyvefen.android.activity.stockRequest.StockRequestViewItemActivity;

import android.view.inputmethod.EditorInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** Stock requests between shops, the shop log, item sync and referral, from the home screen. */
public class StockLogSyncReferralTest extends StandInTestBase {

    // ---- stock requests ----

    @Test
    public void aShopAsksAnotherOfTheUsersShopsForStock() throws Exception {
        // The first shop becomes the asking shop. shopId() is read before addShop, because addShop
        // makes the new shop current and returns that shop's id.
        HomeActivity home = homeOf("ann");
        String askingShop = shopId();
        String askedShop = addShop(home, "ann two", "ann-two");
        enterprise(home, askingShop, askedShop);
        // The asked shop's items have no variations. The asking shop holds a Green Tea with the
        // same SKU, so the add screen can match it without help.
        item(askedShop, "Green Tea", "GT-1", 10, null);
        item(askedShop, "Tea Cup", "CUP-1", 8, null);
        String ownTea = item(askingShop, "Green Tea", "GT-1", 1, null);
        // Row 0 is the first shop, so this shop asks and the second shop is offered as the source.
        switchTo(home, 0);

        StockRequestActivity requests = next(home, StockRequestActivity.class, "调货申请");
        // With no requests yet, the empty-list message must show before the add button is used.
        waitFor(() -> screen(requests).contains("暂时没有库存调配请求"));
        CreateStockRequestActivity create = next(requests, CreateStockRequestActivity.class, "添加");
        // The source shop defaults to the user's other shop.
        waitFor(() -> text(create, R.id.createStockRequestShopText).equals("ann two"));

        StockRequestNoteActivity note = next(create, StockRequestNoteActivity.class, "添加备注");
        // The note typed here becomes the first line of the create list and the notes field of the
        // stored request.
        type(note, R.id.stockRequestNoteEdit, "For the weekend market");
        tap(note, "保存");
        returnTo(note, create);

        StockRequestSearchItemActivity search = next(create, StockRequestSearchItemActivity.class, "添加商品");
        assertEquals("ann two", text(search, R.id.stockRequestSearchItemShopText));
        waitFor(() -> listed(search.findViewById(R.id.stockRequestSearchItemListView)).contains("Green Tea"));
        // Tea Cup is listed before Green Tea, so row 1 is the Green Tea that the next screen
        // matches.
        assertTrue(listed(search.findViewById(R.id.stockRequestSearchItemListView)).indexOf("Tea Cup") < listed(search.findViewById(R.id.stockRequestSearchItemListView)).indexOf("Green Tea"));
        clickRow(search.findViewById(R.id.stockRequestSearchItemListView), 1);
        StockRequestAddItemActivity add = next(search, StockRequestAddItemActivity.class);
        // The item of this shop with the same SKU is found for it.
        waitFor(() -> text(add, R.id.stockRequestAddItemToItemNameText).equals("Green Tea"));
        assertEquals("编号(SKU)：GT-1", text(add, R.id.stockRequestAddItemToItemSKUText));
        // The 4 typed here is what the stored line's request_stock must carry.
        type(add, R.id.stockRequestAddItemVariationStockEdit, "4");
        click(add, R.id.stockRequestAddItemSaveButton);
        // Saving closes the add screen and then the search screen before the create list is
        // checked.
        returnTo(add, search);
        returnTo(search, create);
        // The list shows the note, then the item name with its requested quantity.
        assertEquals("For the weekend market\nGreen Tea\n请求库存 4\n", listed(create.findViewById(R.id.createStockRequestListView)));

        tap(create, "提交");
        // Submitting finishes the create screen, and the list behind it then shows request 1 as
        // pending.
        waitFor(create::isFinishing);
        returnTo(create, requests);
        assertEquals("编号# 1\n待处理\n发送至店铺 ann two 的库存调配请求\n", listed(requests.findViewById(R.id.stockRequestListView)));

        // Stock moves from the asked shop to the asking one. from_shop_id therefore holds the
        // asked shop and to_shop_id the asking shop.
        JSONObject stored = server.record("stock_requests", "stock_request_id", "1");
        assertEquals(askedShop, stored.getString("from_shop_id"));
        assertEquals(askingShop, stored.getString("to_shop_id"));
        assertEquals("For the weekend market", stored.getString("notes"));
        JSONObject line = server.record("stock_request_items", "stock_request_id", "1");
        // to_item_id is the asking shop's own Green Tea, found through the shared SKU GT-1.
        assertEquals(ownTea, line.getString("to_item_id"));
        assertEquals("4", line.getString("request_stock"));

        // Opening the screen anew still lists the same request.
        StockRequestActivity again = next(home, StockRequestActivity.class, "调货申请");
        waitFor(() -> listed(again.findViewById(R.id.stockRequestListView)).equals("编号# 1\n待处理\n发送至店铺 ann two 的库存调配请求\n"));
    }

    @Test
    public void theAskedShopCompletesARequestWhenItHasTheStockOrRejectsIt() throws Exception {
        // No switchTo here: the second shop stays current after addShop, so this test acts as the
        // asked shop.
        HomeActivity home = homeOf("ann");
        String askingShop = shopId();
        String askedShop = addShop(home, "ann two", "ann-two");
        enterprise(home, askingShop, askedShop);
        // item() stocks each variation at 5, so Cup's Red holds 5 while Green Tea holds 10.
        String tea = item(askedShop, "Green Tea", "GT-1", 10, null);
        String cup = item(askedShop, "Cup", "", 0, new String[] {"Red", "Blue"});
        String ownTea = item(askingShop, "Green Tea", "GT-1", 1, null);
        String ownCup = item(askingShop, "Cup", "", 0, new String[] {"Red", "Blue"});
        // request() takes the asking shop first and the source shop second. Request 1 asks for 4
        // Green Tea and request 2 asks for 8 of Cup's Red.
        request(askingShop, askedShop, tea, ownTea, "", "4");
        request(askingShop, askedShop, cup, ownCup, "Red", "8");

        StockRequestActivity requests = next(home, StockRequestActivity.class, "调货申请");
        // Newest first: request 2 from the first shop, then request 1.
        waitFor(() -> listed(requests.findViewById(R.id.stockRequestListView)).startsWith("编号# 2\n待处理\n收到来自 ann shop 的库存调配请求\n编号# 1"));

        clickRow(requests.findViewById(R.id.stockRequestListView), 0);
        // Row 0 is request 2, whose 8 exceed the Red variation's 5.
        ProcessStockRequestActivity tooMany = next(requests, ProcessStockRequestActivity.class);
        waitFor(() -> tooMany.findViewById(R.id.processStockRequestListView).getVisibility() == View.VISIBLE);
        assertEquals("ann two", text(tooMany, R.id.processStockRequestFromShopText));
        assertEquals("ann shop", text(tooMany, R.id.processStockRequestToShopText));
        assertTrue(listed(tooMany.findViewById(R.id.processStockRequestListView)).contains("Cup\n请求库存 8\nRed\n"));
        // The asked shop can process or reject, but it cannot cancel.
        assertEquals(View.GONE, tooMany.findViewById(R.id.processStockRequestCancelButton).getVisibility());
        tap(tooMany, "确认调配");
        // confirm() accepts the dialog raised by the process tap.
        confirm();
        waitFor(() -> "处理失败".equals(dialogTitle()));
        // Worked check: the current stock is 5 from item() and the request is 8. The line fails,
        // and the message names Cup (Red) with both numbers.
        assertEquals("以下商品存在问题：\nCup (Red) 没有足够的库存，当前库存：5，请求库存：8。",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A failed processing leaves the status unchanged.
        assertEquals("PENDING", server.record("stock_requests", "stock_request_id", "2").getString("status"));
        // The screen stays open after the failure, so reject can be tapped next.
        tap(tooMany, "拒绝调配");
        confirm();
        waitFor(tooMany::isFinishing);
        returnTo(tooMany, requests);
        assertTrue(listed(requests.findViewById(R.id.stockRequestListView)).startsWith("编号# 2\n拒绝\n"));
        assertEquals("REJECTED", server.record("stock_requests", "stock_request_id", "2").getString("status"));

        clickRow(requests.findViewById(R.id.stockRequestListView), 1);
        // Row 1 is request 1: 4 Green Tea against a stock of 10.
        ProcessStockRequestActivity enough = next(requests, ProcessStockRequestActivity.class);
        waitFor(() -> enough.findViewById(R.id.processStockRequestListView).getVisibility() == View.VISIBLE);
        assertTrue(listed(enough.findViewById(R.id.processStockRequestListView)).contains("Green Tea\n请求库存 4\n"));
        tap(enough, "确认调配");
        confirm();
        waitFor(enough::isFinishing);
        returnTo(enough, requests);
        assertTrue(listed(requests.findViewById(R.id.stockRequestListView)).endsWith("编号# 1\n完成\n收到来自 ann shop 的库存调配请求\n"));
        // Worked numbers: the asked shop's tea goes from 10 to 10 - 4 = 6, and the asking shop's
        // tea from 1 to 1 + 4 = 5.
        assertEquals(6, server.record("items", "item_id", tea).getDouble("stock"), 0);
        assertEquals(5, server.record("items", "item_id", ownTea).getDouble("stock"), 0);
    }

    @Test
    public void aRequestLeftBeforeItsFailedProcessingReplyShowsNoDialog() throws Exception {
        // The setup matches the failing case above: 8 Red Cups requested against a stock of 5.
        HomeActivity home = homeOf("ann");
        String askingShop = shopId();
        String askedShop = addShop(home, "ann two", "ann-two");
        enterprise(home, askingShop, askedShop);
        String cup = item(askedShop, "Cup", "", 0, new String[] {"Red", "Blue"});
        String ownCup = item(askingShop, "Cup", "", 0, new String[] {"Red", "Blue"});
        request(askingShop, askedShop, cup, ownCup, "Red", "8");

        StockRequestActivity requests = next(home, StockRequestActivity.class, "调货申请");
        waitFor(() -> listed(requests.findViewById(R.id.stockRequestListView)).startsWith("编号# 1"));
        clickRow(requests.findViewById(R.id.stockRequestListView), 0);
        ProcessStockRequestActivity process = next(requests, ProcessStockRequestActivity.class);
        waitFor(() -> process.findViewById(R.id.processStockRequestListView).getVisibility() == View.VISIBLE);
        assertTrue(listed(process.findViewById(R.id.processStockRequestListView)).contains("Cup\n请求库存 8\nRed\n"));
        tap(process, "确认调配");
        confirm();
        // Clears the record of the confirm dialog, so only a dialog raised after leaving would
        // count as the latest.
        ShadowAlertDialog.reset();
        leaveBeforeTheReply(process);
        // Leaving the screen does not change the request; it stays pending.
        assertEquals("PENDING", server.record("stock_requests", "stock_request_id", "1").getString("status"));
    }

    @Test
    public void theAskingShopSeesTheLinesItemsAndCancelsItsRequest() throws Exception {
        HomeActivity home = homeOf("ann");
        String askingShop = shopId();
        String askedShop = addShop(home, "ann two", "ann-two");
        enterprise(home, askingShop, askedShop);
        String tea = item(askedShop, "Green Tea", "GT-1", 10, null);
        String ownTea = item(askingShop, "Green Tea", "GT-1", 1, null);
        request(askingShop, askedShop, tea, ownTea, "", "4");
        // Row 0 makes the first shop current, so this test acts as the asking shop.
        switchTo(home, 0);

        StockRequestActivity requests = next(home, StockRequestActivity.class, "调货申请");
        waitFor(() -> listed(requests.findViewById(R.id.stockRequestListView)).startsWith("编号# 1"));
        clickRow(requests.findViewById(R.id.stockRequestListView), 0);
        ProcessStockRequestActivity process = next(requests, ProcessStockRequestActivity.class);
        waitFor(() -> process.findViewById(R.id.processStockRequestListView).getVisibility() == View.VISIBLE);
        // The asking shop sees neither process nor reject; cancel stays available to it.
        assertEquals(View.GONE, process.findViewById(R.id.processStockRequestProcessButton).getVisibility());
        assertEquals(View.GONE, process.findViewById(R.id.processStockRequestRejectButton).getVisibility());

        // A line opens this shop's own item.
        clickRow(process.findViewById(R.id.processStockRequestListView), 1);
        StockRequestViewItemActivity view = next(process, StockRequestViewItemActivity.class);
        // The view screen shows its content only once the item has loaded.
        waitFor(() -> view.findViewById(R.id.stockRequestViewItemContentView).getVisibility() == View.VISIBLE);
        assertEquals("Green Tea", text(view, R.id.stockRequestViewItemNameText));
        assertEquals("GT-1", text(view, R.id.stockRequestViewItemSKUText));
        // An item with no variations shows placeholder text in the variation field.
        assertEquals("无", text(view, R.id.stockRequestViewItemVariationText));

        // Cancelling goes through a confirm dialog, then finishes the screen and marks the request
        // CANCELED.
        tap(process, "取消调配请求");
        confirm();
        waitFor(process::isFinishing);
        returnTo(process, requests);
        assertEquals("编号# 1\n取消\n发送至店铺 ann two 的库存调配请求\n", listed(requests.findViewById(R.id.stockRequestListView)));
        assertEquals("CANCELED", server.record("stock_requests", "stock_request_id", "1").getString("status"));
    }

    @Test
    public void linesPairVariationsByValueAreEditedOrDroppedAndAnEmptyRequestIsNotSent() throws Exception {
        // The source shop's Cup (Red, Blue) and the asking shop's Mug (Red, Green) have empty
        // SKUs. The match is made by hand, and variations then pair by their value text.
        HomeActivity home = homeOf("ann");
        String askingShop = shopId();
        String askedShop = addShop(home, "ann two", "ann-two");
        enterprise(home, askingShop, askedShop);
        item(askedShop, "Cup", "", 5, new String[] {"Red", "Blue"});
        item(askingShop, "Mug", "", 0, new String[] {"Red", "Green"});
        switchTo(home, 0);

        StockRequestActivity requests = next(home, StockRequestActivity.class, "调货申请");
        CreateStockRequestActivity create = next(requests, CreateStockRequestActivity.class, "添加");
        waitFor(() -> text(create, R.id.createStockRequestShopText).equals("ann two"));
        // Resets toasts so lastToast reads only the toast from this tap.
        ShadowToast.reset();
        // Submitting with no lines shows a toast and sends nothing.
        tap(create, "提交");
        assertEquals("库存调配请求没有任何商品", lastToast());

        StockRequestSearchItemActivity search = next(create, StockRequestSearchItemActivity.class, "添加商品");
        waitFor(() -> listed(search.findViewById(R.id.stockRequestSearchItemListView)).contains("Cup"));
        clickRow(search.findViewById(R.id.stockRequestSearchItemListView), 0);
        StockRequestAddItemActivity add = next(search, StockRequestAddItemActivity.class);
        // No SKU: the item of this shop is matched by hand.
        assertEquals("未能使用编号(SKU)匹配到商品", text(add, R.id.stockRequestAddItemToItemNameText));
        // Until an own item is matched, there is nothing to save into, so save is hidden.
        assertEquals(View.GONE, add.findViewById(R.id.stockRequestAddItemSaveButton).getVisibility());
        click(add, R.id.stockRequestAddItemFromItemNameText);
        StockRequestViewItemActivity view = next(add, StockRequestViewItemActivity.class);
        waitFor(() -> view.findViewById(R.id.stockRequestViewItemContentView).getVisibility() == View.VISIBLE);
        assertEquals("Red, Blue", text(view, R.id.stockRequestViewItemVariationText));
        // item() gave the variations the SKUs C-Red and C-Blue.
        assertEquals("C-Red, C-Blue", text(view, R.id.stockRequestViewItemSKUText));

        click(add, R.id.stockRequestAddItemToItemNameText);
        StockRequestMatchItemActivity match = next(add, StockRequestMatchItemActivity.class);
        waitFor(() -> listed(match.findViewById(R.id.stockRequestMatchItemListView)).contains("Mug"));
        // The keyboard's search action also starts a search, here for a keyword that matches
        // nothing.
        type(match, R.id.stockRequestMatchItemKeywordEdit, "nothing");
        ((EditText) match.findViewById(R.id.stockRequestMatchItemKeywordEdit)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> screen(match).contains("没有找到含有“nothing”的商品"));
        // The lower-case keyword finds Mug.
        type(match, R.id.stockRequestMatchItemKeywordEdit, "mug");
        tap(match, "搜索");
        waitFor(() -> listed(match.findViewById(R.id.stockRequestMatchItemListView)).contains("Mug"));
        clickRow(match.findViewById(R.id.stockRequestMatchItemListView), 0);
        returnTo(match, add);
        assertEquals("Mug", text(add, R.id.stockRequestAddItemToItemNameText));
        LinearLayout variations = add.findViewById(R.id.stockRequestAddItemList);
        // Worked pairing: Red is in both items, Blue only in Cup and Green only in Mug. That gives
        // 3 rows, with a quantity box only on the shared Red.
        assertEquals(3, variations.getChildCount());
        // The paired row shows the source SKU C-Red.
        assertVariationRow(variations.getChildAt(0), "Red", "商品编号(SKU)：C-Red", View.VISIBLE);
        assertVariationRow(variations.getChildAt(1), "Blue", "该规格选项仅存在于源店铺商品", View.GONE);
        assertVariationRow(variations.getChildAt(2), "Green", "该规格选项仅存在于本店铺商品", View.GONE);
        ShadowToast.reset();
        // Saving while every quantity is empty is refused with a toast.
        click(add, R.id.stockRequestAddItemSaveButton);
        assertEquals("没有需要添加的内容", lastToast());
        ((EditText) variations.getChildAt(0).findViewById(R.id.stockRequestAddItemVariationStockEdit)).setText("2");
        click(add, R.id.stockRequestAddItemSaveButton);
        returnTo(add, search);
        returnTo(search, create);
        // The create list shows the matched own item Mug with the Red variation.
        assertEquals("Mug\n请求库存 2\nRed\n", listed(create.findViewById(R.id.createStockRequestListView)));

        clickRow(create.findViewById(R.id.createStockRequestListView), 0);
        StockRequestEditItemActivity edit = next(create, StockRequestEditItemActivity.class);
        // The edit screen names the source item, Cup, not the matched Mug.
        assertEquals("Cup", text(edit, R.id.stockRequestEditItemFromItemNameText));
        type(edit, R.id.stockRequestEditItemVariationStockEdit, "two");
        ShadowToast.reset();
        tap(edit, "保存");
        // A non-numeric quantity is refused with a toast, and the screen stays open.
        assertEquals("请输入有效的库存", lastToast());
        assertFalse(edit.isFinishing());
        type(edit, R.id.stockRequestEditItemVariationStockEdit, "3");
        tap(edit, "保存");
        returnTo(edit, create);
        // The line now asks for 3.
        assertEquals("Mug\n请求库存 3\nRed\n", listed(create.findViewById(R.id.createStockRequestListView)));

        clickRow(create.findViewById(R.id.createStockRequestListView), 0);
        StockRequestEditItemActivity delete = next(create, StockRequestEditItemActivity.class);
        tap(delete, "删除");
        confirm();
        waitFor(delete::isFinishing);
        returnTo(delete, create);
        // With its only line deleted, the create screen shows the empty message again.
        assertTrue(screen(create).contains("您没有添加任何商品"));
        tap(create, "提交");
        assertFalse(create.isFinishing());
        // Submitting an empty request neither finishes the screen nor stores a request addressed
        // to the asking shop.
        assertNull(server.record("stock_requests", "to_shop_id", askingShop));
    }

    // ---- the shop log ----

    @Test
    public void theShopLogListsWhatWasDoneNewestFirstAndByPerson() throws Exception {
        HomeActivity home = homeOf("ann");
        // Only the current shop gets enterprise; there is no second shop in this test.
        enterprise(home, shopId());
        signUp("bo", "secret1");
        // The second user's id is needed to give them access to this shop.
        String bo = server.record("users", "user_name", "bo").getString("user_id");
        // Gives the second user stock-manager access so they appear among the shop's staff, and
        // seeds four log entries. The last entry is moved to another shop id and must not be
        // listed.
        server.seed(new JSONObject()
                .put("user_shop_accesses", new JSONArray().put(new JSONObject().put("user_shop_access_id", "s1").put("user_id", bo)
                        .put("shop_id", shopId()).put("store_manager_role", "0").put("stock_manager_role", "1").put("sales_role", "0")))
                .put("shop_activity_logs", new JSONArray()
                        .put(log("ann", "2026-03-01 09:00:00", "Changed the price of Green Tea"))
                        .put(log("bo", "2026-03-02 10:30:00", "Added 5 to the stock of Tea Cup"))
                        .put(log("ann", "2026-03-03 08:15:00", "Shipped order 1001"))
                        .put(log("ann", "2026-03-04 08:15:00", "Somewhere else").put("shop_id", "elsewhere"))));

        ShopLogActivity log = next(home, ShopLogActivity.class, "店铺日志");
        waitFor(() -> listed(log.findViewById(R.id.shopLogListView)).length() > 0);
        // Entries come newest first by log time, and the other shop's entry is absent.
        assertEquals("ann\n2026-03-03 08:15:00\nShipped order 1001\n"
                + "bo\n2026-03-02 10:30:00\nAdded 5 to the stock of Tea Cup\n"
                + "ann\n2026-03-01 09:00:00\nChanged the price of Green Tea\n", listed(log.findViewById(R.id.shopLogListView)));

        click(log, R.id.shopLogUsernameText);
        // The staff menu offers every staff option, each person with access, and cancel.
        assertEquals("全部员工 ann bo 取消", menuTitles(ShadowAlertDialog.getLatestAlertDialog()));
        pick("bo");
        assertEquals("bo", text(log, R.id.shopLogUsernameText));
        // Filtering by the second user leaves their single entry.
        waitFor(() -> listed(log.findViewById(R.id.shopLogListView)).equals("bo\n2026-03-02 10:30:00\nAdded 5 to the stock of Tea Cup\n"));

        click(log, R.id.shopLogUsernameText);
        pick("全部员工");
        waitFor(() -> listed(log.findViewById(R.id.shopLogListView)).startsWith("ann\n2026-03-03 08:15:00"));
        // Worked count: three entries of three lines each give 9 lines, so every entry of this
        // shop is back.
        assertEquals(9, listed(log.findViewById(R.id.shopLogListView)).split("\n").length);
    }

    @Test
    public void enterpriseSectionsShowTheOfferUntilTheShopHasEnterpriseAndNeedASecondShop() throws Exception {
        HomeActivity home = homeOf("ann");
        // subscribe puts the future expiry in the first date slot, not the third slot that
        // enterprise() fills. Home shows its enterprise button row, but the stock request button
        // stays behind a placeholder.
        subscribe(home, "2999-01-01", null, null, null, () -> home.findViewById(R.id.homeActiveSiteEnterpriseButtonsView).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, home.findViewById(R.id.homeStockRequestButtonView).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.homeStockRequestViewPlaceholder).getVisibility());
        // Without enterprise, tapping the log or sync shows the enterprise-only message and starts
        // no screen.
        for (String label : new String[] {"店铺日志", "商品同步"}) {
            tap(home, label);
            assertEquals("此项功能仅限企业版店铺。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertNull(shadowOf(home).getNextStartedActivity());
        }

        // Enterprise is now on, but only one shop exists.
        enterprise(home, shopId());
        ItemSyncActivity sync = next(home, ItemSyncActivity.class, "商品同步");
        // Sync needs two shops: it shows the message and hides its top section.
        waitFor(() -> screen(sync).contains("未找到足够的店铺信息，您需要至少两家店铺来使用此功能。"));
        assertEquals(View.GONE, sync.findViewById(R.id.itemSyncTopSection).getVisibility());
        StockRequestActivity requests = next(home, StockRequestActivity.class, "调货申请");
        CreateStockRequestActivity create = next(requests, CreateStockRequestActivity.class, "添加");
        // Creating a stock request has the same two-shop rule and the same message.
        waitFor(() -> screen(create).contains("未找到足够的店铺信息，您需要至少两家店铺来使用此功能。"));
        assertEquals(View.GONE, create.findViewById(R.id.createStockRequestTopSection).getVisibility());
    }

    // ---- item sync ----

    @Test
    public void anItemOfAnotherShopIsCopiedIntoThisOneOnce() throws Exception {
        HomeActivity home = homeOf("ann");
        String ownShop = shopId();
        String otherShop = addShop(home, "ann two", "ann-two");
        enterprise(home, ownShop, otherShop);
        item(otherShop, "Cup", "CUP", 5, new String[] {"Red", "Blue"});
        item(otherShop, "Green Tea", "GT-1", 10, null);
        // Back to the first shop, which copies from the second.
        switchTo(home, 0);

        ItemSyncActivity sync = next(home, ItemSyncActivity.class, "商品同步");
        waitFor(() -> listed(sync.findViewById(R.id.itemSyncListView)).contains("Cup"));
        // The other shop is preselected as the source.
        assertEquals("ann two", text(sync, R.id.itemSyncShopText));
        type(sync, R.id.itemSyncKeywordEdit, "cup");
        tap(sync, "搜索");
        // Waits until Cup is present and Green Tea is gone, so the keyword filter has been
        // applied.
        waitFor(() -> listed(sync.findViewById(R.id.itemSyncListView)).contains("Cup") && !listed(sync.findViewById(R.id.itemSyncListView)).contains("Green Tea"));
        clickRow(sync.findViewById(R.id.itemSyncListView), 0);
        ItemSyncDetailsActivity details = next(sync, ItemSyncDetailsActivity.class);
        assertEquals("Cup", text(details, R.id.itemSyncDetailsNameText));
        // Worked: item() priced Red at 2 and Blue at 3, so the range runs from the lowest to the
        // highest variation price.
        assertEquals("$2.00 - $3.00", text(details, R.id.itemSyncDetailsPriceText));
        assertEquals("Red, Blue", text(details, R.id.itemSyncDetailsVariationText));
        // The item SKU comes first, then one SKU for each variation.
        assertEquals("CUP, C-Red, C-Blue", text(details, R.id.itemSyncDetailsSKUText));
        tap(details, "复制到本店铺");
        waitFor(() -> "商品复制成功".equals(dialogMessage()));
        confirm();
        // Accepting the success dialog finishes the details screen.
        waitFor(details::isFinishing);

        // Cup and Green Tea are items 1 and 2 of the other shop; the copy is item 3 of this one, with copies of Cup's two variations.
        JSONObject copy = server.record("items", "item_id", "3");
        assertEquals(ownShop, copy.getString("shop_id"));
        assertEquals("Cup", copy.getString("item_name"));
        assertEquals("CUP", copy.getString("sku"));
        // The copy starts with no stock, though the source held 5.
        assertEquals(0, copy.getDouble("stock"), 0);
        for (String[] variation : new String[][] {{"3", "Red", "C-Red"}, {"4", "Blue", "C-Blue"}}) {
            JSONObject row = server.record("item_variations", "item_variation_id", variation[0]);
            assertEquals("3", row.getString("item_id"));
            assertEquals(variation[1], row.getString("variation_value"));
            assertEquals(variation[2], row.getString("sku"));
            assertEquals(0, row.getDouble("stock"), 0);
        }
        // Variation 1 still belongs to item 1, so the source's rows were copied rather than moved.
        assertEquals("1", server.record("item_variations", "item_variation_id", "1").getString("item_id"));

        // The sync list is still open behind the closed details screen.
        clickRow(sync.findViewById(R.id.itemSyncListView), 0);
        ItemSyncDetailsActivity again = next(sync, ItemSyncDetailsActivity.class);
        ShadowToast.reset();
        tap(again, "复制到本店铺");
        // A second copy of the same item is refused with a toast, and the details screen stays
        // open.
        waitForToast("商品在本店铺已经存在");
        assertFalse(again.isFinishing());
    }

    @Test
    public void anItemCopyLeftBeforeItsReplyShowsNoDialog() throws Exception {
        HomeActivity home = homeOf("ann");
        String ownShop = shopId();
        String otherShop = addShop(home, "ann two", "ann-two");
        enterprise(home, ownShop, otherShop);
        item(otherShop, "Green Tea", "GT-1", 10, null);
        switchTo(home, 0);

        ItemSyncActivity sync = next(home, ItemSyncActivity.class, "商品同步");
        waitFor(() -> listed(sync.findViewById(R.id.itemSyncListView)).contains("Green Tea"));
        clickRow(sync.findViewById(R.id.itemSyncListView), 0);
        ItemSyncDetailsActivity details = next(sync, ItemSyncDetailsActivity.class);
        // Clears earlier dialogs so that only one raised after leaving would be seen.
        ShadowAlertDialog.reset();
        tap(details, "复制到本店铺");
        leaveBeforeTheReply(details);
        // Green Tea is item 1, so item 2 in this shop shows the copy was still made after the
        // screen was left.
        assertEquals(ownShop, server.record("items", "item_id", "2").getString("shop_id"));
    }

    // ---- referral ----

    @Test
    public void aReferrerIsSetOnceAndTheBenefitGoesToAPaidShop() throws Exception {
        HomeActivity home = homeOf("ann");
        // signUp creates a second user whose name later serves as a valid referral code.
        signUp("bo", "secret1");
        ReferralResellerActivity referral = next(home, ReferralResellerActivity.class, "推荐代理");
        waitFor(() -> referral.findViewById(R.id.referralResellerContentScrollView).getVisibility() == View.VISIBLE);
        // The user's own code is their username.
        assertEquals("ann", text(referral, R.id.referralResellerMyCodeText));
        assertEquals("未设置", text(referral, R.id.referralResellerReferralUsernameText));
        // No paid shop exists yet, so there is no benefit shop to choose.
        assertEquals("您目前没有任何付费版本店铺", text(referral, R.id.referralResellerBenefitShopText));

        click(referral, R.id.referralResellerReferralUsernameText);
        SetReferralUsernameActivity set = next(referral, SetReferralUsernameActivity.class);
        ShadowToast.reset();
        tap(set, "保存");
        // An empty code is refused with a toast.
        assertEquals("请输入推荐码", lastToast());
        // Save stays enabled after the empty try.
        assertTrue(set.findViewById(R.id.setReferralUsernameSaveButton).isEnabled());
        // Worked tries: the user's own name and an unknown name are each refused by a toast. Save
        // is enabled again after each, so the next try can be made.
        for (String[] tried : new String[][] {{"ann", "无法设置自己为自己的推荐人"}, {"nobody", "推荐码不存在"}}) {
            type(set, R.id.setReferralUsernameEdit, tried[0]);
            tap(set, "保存");
            waitForToast(tried[1]);
            waitFor(() -> set.findViewById(R.id.setReferralUsernameSaveButton).isEnabled());
        }
        // Neither failed try stored a referrer.
        assertEquals("", server.record("users", "user_name", "ann").getString("referral_username"));
        type(set, R.id.setReferralUsernameEdit, "bo");
        tap(set, "保存");
        waitFor(set::isFinishing);
        returnTo(set, referral);
        assertEquals("bo", text(referral, R.id.referralResellerReferralUsernameText));
        assertEquals("bo", server.record("users", "user_name", "ann").getString("referral_username"));
        click(referral, R.id.referralResellerReferralUsernameText);
        // Once a referrer is set, tapping it opens no setter screen.
        assertNull(shadowOf(referral).getNextStartedActivity());

        // A paid subscription on the current shop makes that shop eligible as the benefit shop. A
        // new referral screen is opened to show it.
        server.setSubscription(shopId(), "2999-01-01", null, null, null);
        ReferralResellerActivity paid = next(home, ReferralResellerActivity.class, "推荐代理");
        waitFor(() -> paid.findViewById(R.id.referralResellerContentScrollView).getVisibility() == View.VISIBLE);
        assertEquals("未设置", text(paid, R.id.referralResellerBenefitShopText));
        click(paid, R.id.referralResellerBenefitShopText);
        pick("ann shop");
        assertEquals("ann shop", text(paid, R.id.referralResellerBenefitShopText));
        // Waits for the save to finish before reading the server.
        waitFor(() -> paid.findViewById(R.id.referralResellerProgressBar).getVisibility() == View.GONE);
        assertEquals(shopId(), server.record("users", "user_name", "ann").getString("referral_benefit_shop_id"));

        // A reseller earns commission instead: the benefit shop is not asked for.
        server.seed(new JSONObject().put("resellers", new JSONArray().put(new JSONObject().put("reseller_id", "7")
                .put("user_id", server.record("users", "user_name", "ann").getString("user_id")).put("commission_rate", "0.2").put("balance", "0"))));
        ReferralResellerActivity reseller = next(home, ReferralResellerActivity.class, "推荐代理");
        waitFor(() -> reseller.findViewById(R.id.referralResellerContentScrollView).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, reseller.findViewById(R.id.referralResellerBenefitShopSection).getVisibility());
    }

    // ---- helpers ----

    /** Adds a shop through the change-shop screen, as a person does; home then shows it. Its id. */
    private static String addShop(HomeActivity home, String name, String code) {
        // The create screen is reached through the change-shop list, and both screens are closed
        // in order.
        ChangeShopActivity change = changeShopScreen(home);
        CreateShopActivity create = next(change, CreateShopActivity.class, "添加");
        type(create, R.id.createShopNameEdit, name);
        type(create, R.id.createShopCodeEdit, code);
        click(create, R.id.createShopSaveButton);
        waitFor(create::isFinishing);
        returnTo(create, change);
        returnTo(change, home);
        // The new shop is current after creation, so shopId() now returns its id.
        return shopId();
    }

    /** Switches to the user's shop at this row of the change-shop screen. */
    private static void switchTo(HomeActivity home, int row) {
        // changeShopScreen populates the rows first, so getChildAt can return the row to click.
        ChangeShopActivity change = changeShopScreen(home);
        ((ListView) change.findViewById(R.id.changeShopListView)).getChildAt(row).performClick();
        // Picking a row closes the change-shop screen.
        waitFor(change::isFinishing);
        returnTo(change, home);
    }

    /**
     * Opens the change-shop screen and waits until its adapter holds at least one shop.
     * populateItems then lays out the rows so callers can click a child by index.
     */
    private static ChangeShopActivity changeShopScreen(HomeActivity home) {
        ChangeShopActivity change = next(home, ChangeShopActivity.class, "切换店铺");
        ListView list = change.findViewById(R.id.changeShopListView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        shadowOf(list).populateItems();
        return change;
    }

    /** Gives the shops an enterprise subscription, as a test's own call may, and lets home show the current one's. */
    private void enterprise(HomeActivity home, String... shopIds) throws Exception {
        for (String shopId : shopIds) {
            // The expiry goes in the third slot, the enterprise one; every other slot stays null.
            server.setSubscription(shopId, null, null, "2999-01-01", null);
        }
        // Home is resumed by hand. The wait then covers both its stock request button and the
        // global enterprise flag, so later screens see enterprise.
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(home);
        waitFor(() -> home.findViewById(R.id.homeStockRequestButtonView).getVisibility() == View.VISIBLE
                && AppGlobal.getInstance().shopHasValidEnterpriseSubscriptionOrTrial());
    }

    /** Creates an item in the shop through the app's own item call (variations priced 2, 3, ... with SKUs C-value and 5 in stock). Its id. */
    private String item(String shopId, String name, String sku, double stock, String[] variations) throws Exception {
        // Every item gets the item-level price 5 and category 0.
        JSONObject body = new JSONObject().put("shop_id", shopId).put("name", name).put("category_id", "0").put("price", 5)
                .put("stock", stock).put("sku", sku);
        // With null variations, no variation fields are sent.
        if (variations != null) {
            JSONArray values = new JSONArray(), prices = new JSONArray(), stocks = new JSONArray(), skus = new JSONArray();
            // Worked: variations {Red, Blue} give prices 2 and 3, a stock of 5 each, and SKUs
            // C-Red and C-Blue.
            for (int i = 0; i < variations.length; i++) {
                values.put(variations[i]);
                prices.put(2 + i);
                stocks.put(5);
                skus.put("C-" + variations[i]);
            }
            body.put("variation_value", values).put("variation_price", prices).put("variation_stock", stocks).put("variation_sku", skus);
        }
        // The reply object carries the new item_id.
        return ((JSONObject) call("create_item/create_item_2", session(), body)).getString("item_id");
    }

    /** A stock request of one line, made through the app's own create call. */
    private void request(String toShop, String fromShop, String fromItem, String toItem, String variation, String stock) throws Exception {
        // The four arrays are parallel with one entry each, so the request has exactly one line.
        // The tests pass an empty variation for items without variations.
        call("create_stock_request/create_request", session(), new JSONObject().put("from_shop_id", fromShop).put("to_shop_id", toShop)
                .put("notes", "").put("from_item_ids", new JSONArray().put(fromItem)).put("to_item_ids", new JSONArray().put(toItem))
                .put("item_variations", new JSONArray().put(variation)).put("request_stocks", new JSONArray().put(stock)));
    }

    /**
     * Each entry is tied to the current shop; a caller can override shop_id to place an entry
     * elsewhere.
     */
    private static JSONObject log(String username, String time, String content) throws Exception {
        return new JSONObject().put("shop_id", shopId()).put("username", username).put("log_time", time).put("log_content", content);
    }

    /**
     * Checks one variation row of the add screen: its value, its description line, and whether its
     * quantity edit is shown.
     */
    private static void assertVariationRow(View row, String value, String description, int quantityVisibility) {
        assertEquals(value, ((TextView) row.findViewById(R.id.stockRequestAddItemVariationValueText)).getText().toString());
        assertEquals(description, ((TextView) row.findViewById(R.id.stockRequestAddItemVariationSKUText)).getText().toString());
        assertEquals(quantityVisibility, row.findViewById(R.id.stockRequestAddItemVariationStockEdit).getVisibility());
    }

    /**
     * Returns null while there is no dialog or the latest one is not showing, so waitFor can poll
     * until the dialog appears.
     */
    private static String dialogTitle() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    /**
     * Uses the same null rule as dialogTitle, but reads the message instead.
     */
    private static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }
}
