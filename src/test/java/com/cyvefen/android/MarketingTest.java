/*
 * Drives the shop app's marketing screens end to end under Robolectric, starting from the home
 * screen and covering vouchers, special offers, items on sale and free shipping. Each test checks
 * what the screens list and what the test server holds afterwards. Each test starts from homeOf
 * with its own name and seeds rows into server where it needs them. It then moves through
 * activities with tap, next and returnTo, waiting on list counts, screen text or isFinishing
 * before asserting, because the screens change only after the work they start. The private step
 * methods at the end build the shared routes and seed rows, so tests chain them in order:
 * marketing, then a section, then a form.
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
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.cyvefen.android.activity.HomeActivity;
import com.cyvefen.android.activity.category.SelectItemCategoryActivity;
import com.cyvefen.android.activity.item.EditItemOnSaleActivity;
import com.cyvefen.android.activity.item.ItemOnSaleActivity;
import com.cyvefen.android.activity.marketing.AddFreeShippingExcludedItemActivity;
import com.cyvefen.android.activity.marketing.CreateFreeShippingItemActivity;
import com.cyvefen.android.activity.marketing.CreateVoucherActivity;
import com.cyvefen.android.activity.marketing.EditFreeShippingActivity;
import com.cyvefen.android.activity.marketing.EditFreeShippingItemActivity;
import com.cyvefen.android.activity.marketing.EditSpecialOfferActivity;
import com.cyvefen.android.activity.marketing.EditVoucherActivity;
import com.cyvefen.android.activity.marketing.FreeShippingActivity;
import com.cyvefen.android.activity.marketing.FreeShippingExcludedItemActivity;
import com.cyvefen.android.activity.marketing.FreeShippingExcludedItemSelectActivity;
import com.cyvefen.android.activity.marketing.MarketingActivity;
import com.cyvefen.android.activity.marketing.OnSaleItemActivity;
import com.cyvefen.android.activity.marketing.OnSaleItemSelectItemActivity;
import com.cyvefen.android.activity.marketing.SpecialOfferActivity;
import com.cyvefen.android.activity.marketing.SpecialOfferSelectItemActivity;
import com.cyvefen.android.activity.marketing.VoucherActivity;
import com.cyvefen.android.activity.marketing.VoucherImageActivity;
import com.cyvefen.android.activity.marketing.VoucherLogActivity;
import com.cyvefen.android.data.ItemItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Marketing: vouchers, special offers, items on sale and free shipping, from the home screen. */
public class MarketingTest extends StandInTestBase {

    // ---- vouchers ----

    @Test
    public void cashAndDiscountVouchersAreCreatedAndListed() throws Exception {
        // A new shop starts with no vouchers, so the empty-list notice is expected before anything
        // is created.
        MarketingActivity marketing = openMarketing(homeOf("ann"));
        VoucherActivity vouchers = openVouchers(marketing);
        assertTrue(screen(vouchers).contains("您没有创建任何优惠券"));

        // Cash voucher of $5 off a $30 minimum with 10 in stock. The form's expiry defaults to
        // seven days ahead, which day(7) computes the same way.
        CreateVoucherActivity cash = voucherForm(vouchers, "添加现金优惠券", "5", "30", "10");
        assertEquals("添加代金券", text(cash, R.id.createVoucherTitleText));
        assertEquals(day(7), text(cash, R.id.createVoucherExpiryText));
        // Waiting for isFinishing before returnTo lets the save reach the server and the form
        // close, so the list has reloaded by the time it is checked.
        tap(cash, "保存");
        waitFor(cash::isFinishing);
        returnTo(cash, vouchers);

        CreateVoucherActivity discount = voucherForm(vouchers, "添加折扣优惠券", "8.5", "20", "3");
        // DatePicker months are zero-based, so month 5 is June and the expiry text becomes
        // 2030-06-01, as the wait below expects.
        click(discount, R.id.createVoucherExpirySelect);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2030, 5, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(discount, R.id.createVoucherExpiryText).equals("2030-06-01"));
        tap(discount, "保存");
        waitFor(discount::isFinishing);
        returnTo(discount, vouchers);

        // There are two rows, newest first: the discount voucher is row 0 and the cash voucher row
        // 1. The code is generated, so the expected row text takes it from the stored record, and
        // 8.5 is shown with two decimals as 8.50.
        ListView list = vouchers.findViewById(R.id.voucherListView);
        assertEquals(2, list.getAdapter().getCount());
        JSONObject stored = server.record("vouchers", "voucher_type", "DISCOUNT");
        assertEquals("打折券 (8.50折)\n剩余数量 3\n" + stored.getString("voucher_code") + "\n2030-06-01过期\n", texts(row(list, 0)));
        assertTrue(texts(row(list, 1)).startsWith("代金券 ($5.00)\n剩余数量 10\n"));
        // A voucher the shop makes itself is stored with customer id "0" and the signed-in shop's
        // id, and the cash minimum keeps the typed 30.
        assertEquals("0", stored.getString("customer_id"));
        assertEquals(shopId(), stored.getString("shop_id"));
        assertEquals(30.0, server.record("vouchers", "voucher_type", "CASH").getDouble("minimum_purchase"), 0.001);

        // Finishing and reopening the list shows that both vouchers are read back from the server
        // rather than kept only in the closed screen.
        vouchers.finish();
        VoucherActivity again = openVouchers(marketing);
        assertEquals(2, ((ListView) again.findViewById(R.id.voucherListView)).getAdapter().getCount());
    }

    @Test
    public void editedStockAndExpiryShowInTheListAndAreKept() throws Exception {
        // The editor opens on the seeded figures: $5 value, $30 minimum and stock 10.
        VoucherActivity vouchers = vouchersWithOne(homeOf("bea"));
        EditVoucherActivity edit = openVoucher(vouchers);
        assertEquals("代金券", text(edit, R.id.editVoucherTypeText));
        assertEquals("$5.00", text(edit, R.id.editVoucherValueText));
        assertEquals("$30.00", text(edit, R.id.editVoucherMinimumPurchaseText));
        assertEquals("10", text(edit, R.id.editVoucherStockEdit));

        type(edit, R.id.editVoucherStockEdit, "7");
        click(edit, R.id.editVoucherExpiryText);
        // The picker opens on the current expiry's year, 2030 from the seeded 2030-01-15. Month 0
        // is January, so the new date reads 2031-01-02.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(2030, picker.getDatePicker().getYear());
        picker.updateDate(2031, 0, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(edit, R.id.editVoucherExpiryText).equals("2031-01-02"));
        tap(edit, "保存");
        waitFor(edit::isFinishing);
        returnTo(edit, vouchers);

        // The list row and the stored record must both carry the new stock and date. Joining stock
        // and date into one string checks both fields in a single assertion.
        assertEquals("代金券 ($5.00)\n剩余数量 7\nSAVE5NOW\n2031-01-02过期\n", texts(row(vouchers.findViewById(R.id.voucherListView), 0)));
        JSONObject stored = server.record("vouchers", "voucher_code", "SAVE5NOW");
        assertEquals("7|2031-01-02", stored.getString("stock") + "|" + stored.getString("expired_date"));
    }

    @Test
    public void deletedVoucherLeavesTheList() throws Exception {
        VoucherActivity vouchers = vouchersWithOne(homeOf("cai"));
        EditVoucherActivity edit = openVoucher(vouchers);
        // Deleting asks for confirmation first, and the delete goes ahead through the dialog's
        // positive button.
        tap(edit, "删除");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("您确定要删除吗?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(edit::isFinishing);
        returnTo(edit, vouchers);

        // With the only voucher gone, the list is empty, the empty notice returns, and the server
        // no longer has the code.
        assertEquals(0, ((ListView) vouchers.findViewById(R.id.voucherListView)).getAdapter().getCount());
        assertTrue(screen(vouchers).contains("您没有创建任何优惠券"));
        assertNull(server.record("vouchers", "voucher_code", "SAVE5NOW"));
    }

    @Test
    public void voucherImageIsDrawnAndSaved() throws Exception {
        EditVoucherActivity edit = openVoucher(vouchersWithOne(homeOf("dai")));
        // The image action sits in the overflow menu, and pick chooses it by its label.
        tap(edit, "更多");
        pick("生成优惠券图片");
        VoucherImageActivity image = next(edit, VoucherImageActivity.class);
        ImageView view = image.findViewById(R.id.voucherImageImageView);
        assertEquals(View.VISIBLE, view.getVisibility());
        // The drawn bitmap's width is pinned at 560 pixels, and the save then reports success
        // through a toast.
        assertEquals(560, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        tap(image, "保存");
        assertEquals("优惠券图片保存成功", lastToast());
    }

    @Test
    public void voucherLogListsTheUsesThatTheWebsiteAndTillRecorded() throws Exception {
        HomeActivity home = homeOf("eve");
        String shopId = shopId();
        // Three logs are seeded: an online order and a till sale for this shop, and one for
        // another shop that the log screen must leave out.
        server.seed(new JSONObject().put("voucher_logs", new JSONArray()
                .put(log("1", shopId, "SAVE5NOW", 5, "2026-11-02 10:00:00").put("type", "ONLINE_ORDER").put("order_id", "1001"))
                .put(log("2", shopId, "SAVE5NOW", 5, "2026-11-03 11:30:00").put("type", "POS_SALE").put("sale_number", "P-0007"))
                .put(log("3", "elsewhere", "OTHER", 9, "2026-11-04 09:00:00"))));
        VoucherActivity vouchers = openVouchers(openMarketing(home));
        tap(vouchers, "日志");
        VoucherLogActivity log = next(vouchers, VoucherLogActivity.class);
        ListView list = log.findViewById(R.id.voucherLogListView);
        // Only this shop's two logs are expected, newest first: the till sale of 11-03 above the
        // order of 11-02. A till sale shows its sale number and an online order its order id.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("收银销售单#P-0007 折扣 $5.00\n2026-11-03 11:30:00\n优惠码 SAVE5NOW\n", texts(row(list, 0)));
        assertEquals("订单#1001 折扣 $5.00\n2026-11-02 10:00:00\n优惠码 SAVE5NOW\n", texts(row(list, 1)));
    }

    @Test
    public void voucherFormsRefuseWrongFiguresAndSendNothing() throws Exception {
        HomeActivity home = homeOf("fay");
        VoucherActivity vouchers = openVouchers(openMarketing(home));
        // All fields start blank. The save checks are tripped one at a time, each fix uncovering
        // the next message: value, minimum, stock, then stock above zero.
        CreateVoucherActivity cash = voucherForm(vouchers, "添加现金优惠券", "", "", "");
        tap(cash, "保存");
        assertEquals("请输入优惠券价值", lastToast());
        type(cash, R.id.createVoucherValueEdit, "50");
        tap(cash, "保存");
        assertEquals("请输入最低消费", lastToast());
        type(cash, R.id.createVoucherMinimumPurchaseEdit, "30");
        tap(cash, "保存");
        assertEquals("请输入数量", lastToast());
        type(cash, R.id.createVoucherStockEdit, "0");
        tap(cash, "保存");
        assertEquals("数量必须大于 0", lastToast());
        type(cash, R.id.createVoucherStockEdit, "1");
        tap(cash, "保存");
        // Once every field is filled, $50 off a $30 minimum is refused because the value must be
        // below the minimum purchase.
        assertEquals("优惠价值必须小于最低消费", lastToast());

        // A discount of 10 falls outside the allowed range, which tops out at 9.99.
        CreateVoucherActivity discount = voucherForm(vouchers, "添加折扣优惠券", "10", "30", "1");
        tap(discount, "保存");
        assertEquals("折扣要在 1 和 9.99折之间", lastToast());
        // After all those refusals nothing is stored for this shop, and the cash form is still
        // open with its save button enabled.
        assertTrue(server.record("vouchers", "shop_id", shopId()) == null
                && cash.findViewById(R.id.createVoucherSaveButton).isEnabled() && !cash.isFinishing());

        // The open forms are closed before seeding, then the editor on SAVE5NOW is reached again
        // from the same home screen.
        discount.finish();
        cash.finish();
        vouchers.finish();
        EditVoucherActivity edit = openVoucher(vouchersWithOne(home));
        // A stock that is not a number is refused in the editor too, and the stored stock stays at
        // the seeded 10.
        type(edit, R.id.editVoucherStockEdit, "many");
        tap(edit, "保存");
        assertEquals("请输入有效的数量", lastToast());
        assertEquals("10", server.record("vouchers", "voucher_code", "SAVE5NOW").getString("stock"));
    }

    @Test
    public void voucherListComesPageByPage() throws Exception {
        HomeActivity home = homeOf("gus");
        // Seeds 25 shop vouchers CODE1 to CODE25, one customer voucher with the highest id, 40,
        // and one voucher for another shop that must not appear.
        JSONArray rows = new JSONArray();
        for (int i = 1; i <= 25; i++) {
            rows.put(voucher(String.valueOf(i), "CODE" + i, "0"));
        }
        rows.put(voucher("40", "CUSTOMER1", "12"));
        rows.put(voucher("41", "ELSEWHERE", "0").put("shop_id", "other"));
        server.seed(new JSONObject().put("vouchers", rows));
        VoucherActivity vouchers = openVouchers(openMarketing(home));
        ListView list = vouchers.findViewById(R.id.voucherListView);
        // The first page holds 20 vouchers. The adapter of a ListView with footers also counts the
        // footer views, so they are subtracted.
        assertEquals(20, list.getAdapter().getCount() - list.getFooterViewsCount());
        // The shop's vouchers, newest first: those it made and those its customers got for points.
        assertTrue(texts(row(list, 0)).contains("CUSTOMER1"));
        // Selecting row 20 and populating the shadow list brings the list's end into view, which
        // loads the next page. The total of 26 is the 25 vouchers the shop made plus the 1
        // customer voucher.
        list.setSelection(20);
        shadowOf(list).populateItems();
        waitFor(() -> list.getAdapter().getCount() == 26);
        // No footer remains once the last page is in. CODE1, the oldest, is last, and the newline
        // after it keeps CODE10 to CODE19 from matching.
        assertEquals(0, list.getFooterViewsCount());
        assertTrue(texts(row(list, 25)).contains("CODE1\n"));
    }

    // ---- special offers ----

    @Test
    public void specialOfferIsChosenForAnItemAndListed() throws Exception {
        HomeActivity home = homeOf("hal");
        // seedTeaShop supplies the two items the selector lists, Green tea and Black tea.
        seedTeaShop();
        SpecialOfferActivity offers = openSpecialOffers(openMarketing(home));
        assertTrue(screen(offers).contains("您还没有创建任何优惠商品"));
        tap(offers, "添加");
        SpecialOfferSelectItemActivity select = next(offers, SpecialOfferSelectItemActivity.class);
        ListView items = select.findViewById(R.id.specialOfferSelectItemListView);
        waitFor(() -> items.getAdapter().getCount() == 2);

        // Row 1 is Green tea, which the record lookup below finds as item 30.
        items.performItemClick(row(items, 1), 1, items.getItemIdAtPosition(1));
        EditSpecialOfferActivity edit = next(select, EditSpecialOfferActivity.class);
        // The editor's content view is waited on before any of its fields are read.
        waitFor(() -> edit.findViewById(R.id.editSpecialOfferContentView).getVisibility() == View.VISIBLE);
        assertEquals("Green tea", text(edit, R.id.editSpecialOfferItemNameText));
        assertEquals("无优惠", text(edit, R.id.editSpecialOfferTypeText));
        // Choosing the discount-on-two-or-more type shows the discount section, where 0.8 and the
        // include-first switch are then set.
        tap(edit, "无优惠");
        pick("两个或以上打折");
        assertEquals(View.VISIBLE, edit.findViewById(R.id.editSpecialOfferDiscountSection).getVisibility());
        type(edit, R.id.editSpecialOfferDiscountEdit, "0.8");
        ((Switch) edit.findViewById(R.id.editSpecialOfferIncludeFirstSwitch)).setChecked(true);
        tap(edit, "保存");
        waitFor(edit::isFinishing);
        // The editor closes on save, and the selector is then left too, so the offer list is back
        // on top.
        returnTo(edit, select);
        returnTo(select, offers);

        ListView list = offers.findViewById(R.id.specialOfferListView);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Green tea\n两个或以上打折\n", texts(row(list, 0)));
        JSONObject stored = server.record("special_offers", "item_id", "30");
        // The type is stored as the code DF2M, the switch as 1 and the discount as 0.8, all
        // checked in one joined string.
        assertEquals("DF2M|1|0.8", stored.getString("offer_type") + "|" + stored.getInt("include_first") + "|" + stored.getDouble("discount"));

        // Reopening from marketing proves that the offer comes back from the server.
        offers.finish();
        SpecialOfferActivity again = openSpecialOffers(openMarketing(home));
        assertEquals("Green tea\n两个或以上打折\n", texts(row(again.findViewById(R.id.specialOfferListView), 0)));
    }

    @Test
    public void specialOfferIsChangedThenTakenAway() throws Exception {
        HomeActivity home = homeOf("ida");
        seedTeaShop();
        // Seeds an existing offer on Black tea, item 31, with discount 0.5 and the first item not
        // included.
        server.seed(new JSONObject().put("special_offers", new JSONArray().put(new JSONObject()
                .put("shop_id", shopId()).put("item_id", "31")
                .put("offer_type", "DF2M").put("include_first", 0).put("discount", 0.5))));
        SpecialOfferActivity offers = openSpecialOffers(openMarketing(home));
        ListView list = offers.findViewById(R.id.specialOfferListView);
        assertEquals("Black tea\n两个或以上打折\n", texts(row(list, 0)));

        EditSpecialOfferActivity edit = openOffer(offers);
        // The stored 0.5 is shown with two decimals.
        assertEquals("0.50", text(edit, R.id.editSpecialOfferDiscountEdit));
        // Switching the type to buy-three-pay-two saves it as B2G1F and updates the same list row.
        tap(edit, "两个或以上打折");
        pick("买三付二 (买二赠一)");
        tap(edit, "保存");
        waitFor(edit::isFinishing);
        returnTo(edit, offers);
        assertEquals("Black tea\n买三付二 (买二赠一)\n", texts(row(list, 0)));
        assertEquals("B2G1F", server.record("special_offers", "item_id", "31").getString("offer_type"));

        // Picking no offer and saving removes the offer: the list empties, the empty notice shows,
        // and the record is deleted.
        EditSpecialOfferActivity remove = openOffer(offers);
        tap(remove, "买三付二 (买二赠一)");
        pick("无优惠");
        tap(remove, "保存");
        waitFor(remove::isFinishing);
        returnTo(remove, offers);
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(screen(offers).contains("您还没有创建任何优惠商品"));
        assertNull(server.record("special_offers", "item_id", "31"));
    }

    @Test
    public void specialOfferDiscountMustLieBetweenZeroAndOneAndItemsAreFoundByWordCategoryOrCode() throws Exception {
        HomeActivity home = homeOf("jon");
        seedTeaShop();
        SpecialOfferActivity offers = openSpecialOffers(openMarketing(home));
        tap(offers, "添加");
        SpecialOfferSelectItemActivity select = next(offers, SpecialOfferSelectItemActivity.class);
        ListView items = select.findViewById(R.id.specialOfferSelectItemListView);
        waitFor(() -> items.getAdapter().getCount() == 2);

        // Search runs either from the keyboard action key through searchKey or from the search
        // button. The lowercase keyword "black" still finds Black tea.
        type(select, R.id.specialOfferSelectItemKeywordEdit, "black");
        searchKey(select, R.id.specialOfferSelectItemKeywordEdit);
        waitFor(() -> items.getAdapter().getCount() == 1);
        assertTrue(texts(row(items, 0)).contains("Black tea"));
        type(select, R.id.specialOfferSelectItemKeywordEdit, "coffee");
        tap(select, "搜索");
        // A keyword with no match shows a not-found notice that quotes the keyword.
        waitFor(() -> screen(select).contains("没有找到含有“coffee”的商品"));

        click(select, R.id.specialOfferSelectItemCategoryText);
        SelectItemCategoryActivity category = next(select, SelectItemCategoryActivity.class);
        ListView categories = category.findViewById(R.id.selectItemCategoryListView);
        // Row 3 of the category list is the one the next assertion reads back as Green.
        categories.performItemClick(categories.getChildAt(3), 3, categories.getItemIdAtPosition(3));
        returnTo(category, select);
        assertEquals("Green", text(select, R.id.specialOfferSelectItemCategoryText));
        // With the keyword cleared, the search filters by the chosen category alone and leaves
        // Green tea.
        type(select, R.id.specialOfferSelectItemKeywordEdit, "");
        tap(select, "搜索");
        waitFor(() -> items.getAdapter().getCount() == 1);
        assertTrue(texts(row(items, 0)).contains("Green tea"));

        // Scanning code BT-1 finds Black tea and writes the code into the keyword field behind a
        // prefix.
        scan(select, "BT-1");
        waitFor(() -> items.getAdapter().getCount() == 1 && texts(row(items, 0)).contains("Black tea"));
        assertEquals("[编号] BT-1", text(select, R.id.specialOfferSelectItemKeywordEdit));

        items.performItemClick(row(items, 0), 0, items.getItemIdAtPosition(0));
        EditSpecialOfferActivity edit = next(select, EditSpecialOfferActivity.class);
        waitFor(() -> edit.findViewById(R.id.editSpecialOfferContentView).getVisibility() == View.VISIBLE);
        // Saving the discount type with an empty discount is refused first, and 1.5 then fails the
        // 0-to-1 range check.
        tap(edit, "无优惠");
        pick("两个或以上打折");
        tap(edit, "保存");
        assertEquals("请输入有效的折扣数值", lastToast());
        type(edit, R.id.editSpecialOfferDiscountEdit, "1.5");
        tap(edit, "保存");
        assertEquals("数值要在0和1之间", lastToast());
        // Both refusals leave the editor open with save enabled, and nothing is stored for Black
        // tea.
        assertTrue(edit.findViewById(R.id.editSpecialOfferSaveButton).isEnabled() && !edit.isFinishing());
        assertNull(server.record("special_offers", "item_id", "31"));
    }

    // ---- items on sale ----

    @Test
    public void itemsOnSaleAreListedWithPriceAndEndDateAndOpenTheirEditor() throws Exception {
        HomeActivity home = homeOf("kim");
        seedTeaShop();
        // The test writes sale prices into seeded records: Green tea through its variation 50, and
        // Black tea on the item itself. A third item, Old tea, is seeded with a sale that ended in
        // 2020.
        server.record("item_variations", "item_variation_id", "50").put("on_sale_price", 1.5).put("on_sale_expiry_date", "2030-03-01");
        server.record("items", "item_id", "31").put("on_sale_price", 1.2).put("on_sale_expiry_date", "2030-02-01");
        server.seed(new JSONObject().put("items", new JSONArray()
                .put(itemRow("32", "Old tea", "", "7").put("on_sale_price", 1).put("on_sale_expiry_date", "2020-01-01"))));

        OnSaleItemActivity onSale = openOnSale(openMarketing(home));
        ListView list = onSale.findViewById(R.id.onSaleItemListView);
        // Old tea's sale has ended, so only two rows are expected, with Black tea above Green tea.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Black tea\n$1.20\n截止日期 [2030-02-01]\n", texts(row(list, 0)));
        assertEquals("Green tea\n$1.50\n截止日期 [2030-03-01]\n", texts(row(list, 1)));

        // Black tea, priced on the item, opens EditItemOnSaleActivity, while Green tea, priced
        // through a variation, opens ItemOnSaleActivity. Each screen receives the item as the
        // serializable itemItem extra.
        list.performItemClick(row(list, 0), 0, list.getItemIdAtPosition(0));
        EditItemOnSaleActivity plain = next(onSale, EditItemOnSaleActivity.class);
        assertEquals("Black tea", ((ItemItem) plain.getIntent().getSerializableExtra("itemItem")).getItemName());
        list.performItemClick(row(list, 1), 1, list.getItemIdAtPosition(1));
        ItemOnSaleActivity variations = next(onSale, ItemOnSaleActivity.class);
        assertEquals("Green tea", ((ItemItem) variations.getIntent().getSerializableExtra("itemItem")).getItemName());

        tap(onSale, "添加");
        OnSaleItemSelectItemActivity select = next(onSale, OnSaleItemSelectItemActivity.class);
        ListView items = select.findViewById(R.id.onSaleItemSelectItemListView);
        // The selector lists all three items, including Old tea, whose sale has ended.
        waitFor(() -> items.getAdapter().getCount() == 3);
        type(select, R.id.onSaleItemSelectItemKeywordEdit, "old");
        searchKey(select, R.id.onSaleItemSelectItemKeywordEdit);
        waitFor(() -> items.getAdapter().getCount() == 1);
        items.performItemClick(row(items, 0), 0, items.getItemIdAtPosition(0));
        EditItemOnSaleActivity editor = next(select, EditItemOnSaleActivity.class);
        // The picked item reaches the editor with id 32.
        assertEquals("32", ((ItemItem) editor.getIntent().getSerializableExtra("itemItem")).getItemId());
    }

    @Test
    public void itemTakenOffSaleLeavesNoItemOutOfTheNextPage() throws Exception {
        HomeActivity home = homeOf("kit");
        JSONArray rows = new JSONArray();
        // Seeds items 101 to 125, named Tea 1 to Tea 25, all on sale until 2030.
        for (int i = 1; i <= 25; i++) {
            rows.put(itemRow(String.valueOf(100 + i), "Tea " + i, "", "0").put("on_sale_price", 1).put("on_sale_expiry_date", "2030-01-01"));
        }
        server.seed(new JSONObject().put("items", rows));
        OnSaleItemActivity onSale = openOnSale(openMarketing(home));
        ListView list = onSale.findViewById(R.id.onSaleItemListView);
        // The first page holds 20 rows once the loading footer is subtracted.
        waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 20);
        // The newest, Tea 25, ends its sale: the website now lists 24, and Tea 5 moves onto the first page.
        touch(onSale, "Tea 25");
        EditItemOnSaleActivity edit = next(onSale, EditItemOnSaleActivity.class);
        // Moving the end date into the past takes Tea 25 off sale.
        pickDate(edit, R.id.editItemOnSaleExpiryText, "2020-01-01");
        save(edit);
        returnTo(edit, onSale);
        // Scrolling to row 19 loads the rest of the list. With 24 rows and Tea 5 at index 19, rows
        // 0 to 18 are Tea 24 to Tea 6. A second page read from offset 20 of the shorter 24-item
        // list would have started at Tea 4 and left Tea 5 out.
        list.setSelection(19);
        shadowOf(list).populateItems();
        waitFor(() -> list.getFooterViewsCount() == 0);
        assertEquals(24, list.getAdapter().getCount());
        assertTrue(texts(row(list, 19)).startsWith("Tea 5\n"));
    }

    // ---- free shipping ----

    @Test
    public void freeShippingModeIsChosenAndShownOnMarketing() throws Exception {
        HomeActivity home = homeOf("lea");
        MarketingActivity marketing = openMarketing(home);
        // A new shop's free shipping is off, and the settings section is hidden until a mode is
        // chosen.
        assertEquals("关闭", text(marketing, R.id.marketingFreeShippingText));
        FreeShippingActivity freeShipping = openFreeShipping(marketing);
        assertEquals(View.GONE, freeShipping.findViewById(R.id.freeShippingSettingSection).getVisibility());

        // Choosing the item-count mode shows the back button once the change completes. It also
        // titles the settings for item count, shows the excluded-items section and stores ITEMS on
        // the shop.
        tap(freeShipping, "关闭");
        pick("订单满商品数量免运费");
        waitFor(() -> freeShipping.findViewById(R.id.freeShippingBackButton).getVisibility() == View.VISIBLE);
        assertEquals("满商品数量免运费设置", text(freeShipping, R.id.freeShippingSettingText));
        assertEquals(View.VISIBLE, freeShipping.findViewById(R.id.freeShippingExcludedItemSection).getVisibility());
        assertEquals("ITEMS", server.record("shops", "shop_id", shopId()).getString("free_shipping"));

        // Back on the marketing screen, the free-shipping line shows the chosen mode.
        click(freeShipping, R.id.freeShippingBackButton);
        returnTo(freeShipping, marketing);
        assertEquals("订单满商品数量免运费", text(marketing, R.id.marketingFreeShippingText));
    }

    @Test
    public void aFreeShippingModeTheServerDidNotTakeIsPutBack() throws Exception {
        FreeShippingActivity freeShipping = openFreeShipping(openMarketing(homeOf("lou")));
        // With answerNothing set before the change, the update fails. The test expects a failure
        // toast, the method text back to off, the settings hidden again and the app-wide shop
        // still DISABLED.
        answerNothing();
        tap(freeShipping, "关闭");
        pick("订单满金额免运费");
        waitForToast("更新失败");
        assertEquals("关闭", text(freeShipping, R.id.freeShippingMethodText));
        assertEquals(View.GONE, freeShipping.findViewById(R.id.freeShippingSettingSection).getVisibility());
        assertEquals("DISABLED", AppGlobal.getInstance().getShop().getFreeShipping());
    }

    @Test
    public void defaultMinimumIsSavedAndShownAgain() throws Exception {
        HomeActivity home = homeOf("max");
        // In amount mode the default minimum starts empty, under the default-amount label.
        FreeShippingActivity freeShipping = freeShippingIn(home, "订单满金额免运费");
        EditFreeShippingActivity edit = openSettings(freeShipping);
        assertEquals("", text(edit, R.id.freeShippingMinimumValueEdit));
        assertEquals("默认免运费最低金额", text(edit, R.id.freeShippingMinimumLabelText));
        // The default minimum is stored as the row for region 0 and also on the shop as a
        // two-decimal string.
        saveDefault(edit, "50");
        JSONObject stored = server.record("free_shipping_items", "delivery_region_id", "0");
        JSONObject shop = server.record("shops", "shop_id", shopId());
        assertEquals(50.0, stored.getDouble("minimum_amount"), 0.001);
        assertEquals("50.00", shop.getString("free_shipping_minimum_order_amount"));

        // The second save updates the same data. These checks reread the objects fetched before
        // it, so they pass only if those objects show the new 65.5.
        EditFreeShippingActivity again = openSettings(freeShipping);
        assertEquals("50.00", text(again, R.id.freeShippingMinimumValueEdit));
        saveDefault(again, "65.5");
        assertEquals(65.5, stored.getDouble("minimum_amount"), 0.001);
        assertEquals("65.50", shop.getString("free_shipping_minimum_order_amount"));
    }

    @Test
    public void defaultMinimumLeftBeforeItsReplyShowsNoDialog() throws Exception {
        FreeShippingActivity freeShipping = freeShippingIn(homeOf("rae"), "订单满金额免运费");
        // The first save creates the default minimum, the second updates it.
        for (String value : new String[] {"50", "65.5"}) {
            // Each round types a value, saves and leaves at once through the back button.
            // ShadowDialog.reset clears the earlier dialog, so a null latest dialog after settle
            // means the save's reply put no dialog up on the closed screen.
            EditFreeShippingActivity edit = openSettings(freeShipping);
            ShadowDialog.reset();
            type(edit, R.id.freeShippingMinimumValueEdit, value);
            click(edit, R.id.postageTemplateSaveButton);
            tap(edit, "返回");
            settle();
            assertTrue(edit.isFinishing());
            assertNull(ShadowDialog.getLatestDialog());
        }
        // Both saves still reached the server, and the default row holds the second value.
        assertEquals(65.5, server.record("free_shipping_items", "delivery_region_id", "0").getDouble("minimum_amount"), 0.001);
    }

    @Test
    public void regionMinimumIsAddedToTheList() throws Exception {
        HomeActivity home = homeOf("ned");
        // Regions are seeded and weight mode is chosen, then the add row for a region minimum
        // opens the create form.
        seedRegions();
        EditFreeShippingActivity edit = openSettings(freeShippingIn(home, "订单满重量免运费"));
        touch(edit, "点击添加指定地区免运费最低重量");
        CreateFreeShippingItemActivity create = next(edit, CreateFreeShippingItemActivity.class);
        // The form preselects the first region, North, and labels the value for weight.
        assertEquals("North", text(create, R.id.createFreeShippingItemRegionText));
        assertEquals("免运费最低重量", text(create, R.id.createFreeShippingItemValueText));
        click(create, R.id.createFreeShippingItemRegionSelect);
        pick("South");
        type(create, R.id.createFreeShippingItemValueEdit, "2.5");
        tap(create, "保存");
        waitFor(create::isFinishing);
        returnTo(create, edit);

        ListView list = edit.findViewById(R.id.editFreeShippingListView);
        // Row 0 is the default minimum, so the new region is row 1. Weight shows three decimals,
        // so 2.5 reads 2.500.
        assertEquals("South\n最低重量2.500\n", texts(row(list, 1)));
        JSONObject stored = server.record("free_shipping_items", "delivery_region_id", "62");
        assertEquals(2.5, stored.getDouble("minimum_weight"), 0.001);
        // Only the weight column is filled for the new region, and the amount column stays null.
        assertTrue(stored.isNull("minimum_amount"));
    }

    @Test
    public void regionMinimumIsChangedAndDeleted() throws Exception {
        HomeActivity home = homeOf("ola");
        seedRegions();
        String shopId = shopId();
        // Seeds region North, 61, with an amount minimum of 80 and an item-count minimum of 3 in a
        // single row.
        server.seed(new JSONObject().put("free_shipping_items", new JSONArray().put(new JSONObject().put("free_shipping_id", "70")
                .put("shop_id", shopId).put("delivery_region_id", "61").put("minimum_amount", 80).put("minimum_items", 3)
                .put("minimum_weight", JSONObject.NULL))));
        FreeShippingActivity freeShipping = freeShippingIn(home, "订单满金额免运费");
        EditFreeShippingActivity edit = openSettings(freeShipping);
        ListView list = edit.findViewById(R.id.editFreeShippingListView);
        // In amount mode the row shows 80.00, and the editor opens on the same figure.
        assertEquals("North\n最低金额80.00\n", texts(row(list, 1)));

        EditFreeShippingItemActivity change = openRegionMinimum(edit);
        assertEquals("80.00", text(change, R.id.editFreeShippingItemValueEdit));
        type(change, R.id.editFreeShippingItemValueEdit, "99");
        tap(change, "保存");
        waitFor(change::isFinishing);
        returnTo(change, edit);
        // The change to 99 shows both in the row and in the stored record.
        assertEquals("North\n最低金额99.00\n", texts(row(list, 1)));
        assertEquals(99.0, server.record("free_shipping_items", "free_shipping_id", "70").getDouble("minimum_amount"), 0.001);

        EditFreeShippingItemActivity delete = openRegionMinimum(edit);
        tap(delete, "删除");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(delete::isFinishing);
        returnTo(delete, edit);
        // No region rows remain once the header and footer views are subtracted from the adapter
        // count.
        assertEquals(0, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        // The region keeps its minimum for another mode.
        JSONObject stored = server.record("free_shipping_items", "free_shipping_id", "70");
        assertTrue(stored.isNull("minimum_amount"));
        assertEquals(3, stored.getInt("minimum_items"));
    }

    @Test
    public void regionMinimumNeedsARegionOnceEach() throws Exception {
        HomeActivity home = homeOf("pia");
        FreeShippingActivity freeShipping = freeShippingIn(home, "订单满金额免运费");
        // With no delivery regions, adding a row shows a notice to set regions up first and starts
        // no activity.
        EditFreeShippingActivity bare = openSettings(freeShipping);
        tap(bare, "添加模板条目");
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("目前没有任何可配送区域，请前往App首页->运费栏目中添加可配送区域。", shadowOf(notice).getMessage().toString());
        assertNull(shadowOf(bare).getNextStartedActivity());
        bare.finish();

        seedRegions();
        EditFreeShippingActivity edit = openSettings(freeShipping);
        // Both tries use the same preselected region and value. ShadowToast.reset clears earlier
        // toasts, so the wait ends on either the form closing or a new toast. The first try saves
        // and closes, and the second is refused as a duplicate region and stays open.
        for (int attempt = 0; attempt < 2; attempt++) {
            tap(edit, "添加模板条目");
            CreateFreeShippingItemActivity create = next(edit, CreateFreeShippingItemActivity.class);
            type(create, R.id.createFreeShippingItemValueEdit, "40");
            ShadowToast.reset();
            tap(create, "保存");
            waitFor(() -> create.isFinishing() || lastToast() != null);
            if (attempt == 0) {
                returnTo(create, edit);
            } else {
                assertEquals("该指定地区已经存在", lastToast());
                assertFalse(create.isFinishing());
            }
        }
        // The region added is the preselected North, 61, with a minimum of 40.
        assertEquals(40.0, server.record("free_shipping_items", "delivery_region_id", "61").getDouble("minimum_amount"), 0.001);
    }

    @Test
    public void itemIsLeftOutOfFreeShippingThenTakenBack() throws Exception {
        HomeActivity home = homeOf("quy");
        seedTeaShop();
        FreeShippingActivity freeShipping = freeShippingIn(home, "订单满金额免运费");
        tap(freeShipping, "排除商品");
        FreeShippingExcludedItemActivity excluded = next(freeShipping, FreeShippingExcludedItemActivity.class);
        // The excluded-items list starts empty.
        waitFor(() -> screen(excluded).contains("您还没有添加任何不参与免运费的商品"));

        tap(excluded, "添加");
        FreeShippingExcludedItemSelectActivity select = next(excluded, FreeShippingExcludedItemSelectActivity.class);
        ListView items = select.findViewById(R.id.freeShippingExcludedItemSelectListView);
        waitFor(() -> items.getAdapter().getCount() == 2);
        type(select, R.id.freeShippingExcludedItemSelectKeywordEdit, "black");
        searchKey(select, R.id.freeShippingExcludedItemSelectKeywordEdit);
        waitFor(() -> items.getAdapter().getCount() == 1);
        // Picking Black tea opens a confirmation screen that asks whether to exclude it.
        items.performItemClick(row(items, 0), 0, items.getItemIdAtPosition(0));
        AddFreeShippingExcludedItemActivity add = next(select, AddFreeShippingExcludedItemActivity.class);
        assertEquals("您确定将此商品设置为非免运费商品？", text(add, R.id.addFreeShippingExcludedItemMessageTextView));
        assertEquals("Black tea", text(add, R.id.addFreeShippingExcludedItemNameTextView));
        tap(add, "保存");
        waitFor(add::isFinishing);
        returnTo(add, select);
        returnTo(select, excluded);

        ListView list = excluded.findViewById(R.id.freeShippingExcludedItemListView);
        // The row shows the name and a delete action, and the item's freeshipping_excluded flag
        // becomes 1.
        assertEquals("Black tea\n删除\n", texts(row(list, 0)));
        assertEquals("1", server.record("items", "item_id", "31").getString("freeshipping_excluded"));

        // Reopened, the excluded list comes back from the server with one row.
        excluded.finish();
        tap(freeShipping, "排除商品");
        FreeShippingExcludedItemActivity again = next(freeShipping, FreeShippingExcludedItemActivity.class);
        ListView stored = again.findViewById(R.id.freeShippingExcludedItemListView);
        waitFor(() -> stored.getAdapter().getCount() == 1);
        tap(again, "添加");
        FreeShippingExcludedItemSelectActivity pick = next(again, FreeShippingExcludedItemSelectActivity.class);
        ListView all = pick.findViewById(R.id.freeShippingExcludedItemSelectListView);
        waitFor(() -> all.getAdapter().getCount() == 2);
        // Row 0 of the full list is the item already excluded, so the screen says so and hides the
        // save button.
        all.performItemClick(row(all, 0), 0, all.getItemIdAtPosition(0));
        AddFreeShippingExcludedItemActivity already = next(pick, AddFreeShippingExcludedItemActivity.class);
        assertEquals("此商品已经是非免运费商品", text(already, R.id.addFreeShippingExcludedItemMessageTextView));
        assertEquals(View.GONE, already.findViewById(R.id.addFreeShippingExcludedItemSaveButton).getVisibility());

        // The delete button is clicked on the reopened list's row, which lies beneath the screens
        // still open above it. Once confirmed, the delete empties the list and sets the flag back
        // to 0.
        row(stored, 0).findViewById(R.id.freeShippingExcludedItemCellDeleteButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> stored.getAdapter().getCount() == 0);
        assertTrue(screen(again).contains("您还没有添加任何不参与免运费的商品"));
        assertEquals("0", server.record("items", "item_id", "31").getString("freeshipping_excluded"));
    }

    // ---- steps ----

    private static MarketingActivity openMarketing(HomeActivity home) {
        // Taps the marketing entry on the home screen and returns the activity it started.
        tap(home, "营销");
        return next(home, MarketingActivity.class);
    }

    private static VoucherActivity openVouchers(MarketingActivity marketing) {
        tap(marketing, "优惠券");
        VoucherActivity vouchers = next(marketing, VoucherActivity.class);
        // Waits for either at least one row or the empty notice, so the method returns after the
        // first load whether or not the shop has vouchers.
        waitFor(() -> ((ListView) vouchers.findViewById(R.id.voucherListView)).getAdapter().getCount() > 0
                || screen(vouchers).contains("您没有创建任何优惠券"));
        return vouchers;
    }

    /** A cash voucher SAVE5NOW ($5 off $30, 10 left, until 2030-01-15) that the shop made, then the voucher list. */
    private VoucherActivity vouchersWithOne(HomeActivity home) throws Exception {
        server.seed(new JSONObject().put("vouchers", new JSONArray().put(voucher("9", "SAVE5NOW", "0"))));
        VoucherActivity vouchers = openVouchers(openMarketing(home));
        // Confirms that the seeded voucher has loaded before a test edits it.
        assertEquals(1, ((ListView) vouchers.findViewById(R.id.voucherListView)).getAdapter().getCount());
        return vouchers;
    }

    private static JSONObject voucher(String id, String code, String customerId) throws Exception {
        // Only id, code and customer id vary between seeded vouchers. Shop, type, value, currency,
        // minimum, stock and end date are fixed, and stock is a string.
        return new JSONObject().put("voucher_id", id).put("shop_id", shopId())
                .put("customer_id", customerId).put("voucher_type", "CASH").put("voucher_code", code).put("voucher_value", 5)
                .put("currency", "USD").put("minimum_purchase", 30).put("stock", "10").put("expired_date", "2030-01-15");
    }

    /**
     * Log rows carry no type. Callers add a type with order_id or sale_number, while the other
     * shop's row gets neither.
     */
    private static JSONObject log(String id, String shopId, String code, double amount, String time) throws Exception {
        return new JSONObject().put("voucher_log_id", id).put("shop_id", shopId).put("voucher_code", code)
                .put("discount_amount", amount).put("currency", "USD").put("log_time", time);
    }

    private static CreateVoucherActivity voucherForm(VoucherActivity vouchers, String button, String value, String minimum, String stock) {
        // All three fields are typed even when the value is empty, so the validation test can
        // leave them blank.
        tap(vouchers, button);
        CreateVoucherActivity create = next(vouchers, CreateVoucherActivity.class);
        type(create, R.id.createVoucherValueEdit, value);
        type(create, R.id.createVoucherMinimumPurchaseEdit, minimum);
        type(create, R.id.createVoucherStockEdit, stock);
        return create;
    }

    private static EditVoucherActivity openVoucher(VoucherActivity vouchers) {
        // Opens row 0, the newest voucher, in the editor.
        ListView list = vouchers.findViewById(R.id.voucherListView);
        list.performItemClick(row(list, 0), 0, list.getItemIdAtPosition(0));
        return next(vouchers, EditVoucherActivity.class);
    }

    private static SpecialOfferActivity openSpecialOffers(MarketingActivity marketing) {
        tap(marketing, "特别优惠");
        SpecialOfferActivity offers = next(marketing, SpecialOfferActivity.class);
        // Waits until the loading text is gone, which covers both a filled list and the empty
        // notice.
        waitFor(() -> !screen(offers).contains("加载中"));
        return offers;
    }

    private static EditSpecialOfferActivity openOffer(SpecialOfferActivity offers) {
        ListView list = offers.findViewById(R.id.specialOfferListView);
        list.performItemClick(row(list, 0), 0, list.getItemIdAtPosition(0));
        return next(offers, EditSpecialOfferActivity.class);
    }

    private static OnSaleItemActivity openOnSale(MarketingActivity marketing) {
        tap(marketing, "特价");
        return next(marketing, OnSaleItemActivity.class);
    }

    private static FreeShippingActivity openFreeShipping(MarketingActivity marketing) {
        // The free-shipping section is opened by clicking the marketing screen's free-shipping
        // status text by id.
        click(marketing, R.id.marketingFreeShippingText);
        return next(marketing, FreeShippingActivity.class);
    }

    /** Home → 营销 → 免运费, with this mode chosen. */
    private static FreeShippingActivity freeShippingIn(HomeActivity home, String mode) {
        FreeShippingActivity freeShipping = openFreeShipping(openMarketing(home));
        // Off is the starting mode, so tapping the off label opens the mode choice. The back
        // button becoming visible marks the mode as taken.
        tap(freeShipping, "关闭");
        pick(mode);
        waitFor(() -> freeShipping.findViewById(R.id.freeShippingBackButton).getVisibility() == View.VISIBLE);
        return freeShipping;
    }

    private static EditFreeShippingActivity openSettings(FreeShippingActivity freeShipping) {
        // Waits for the region list to become visible before returning.
        click(freeShipping, R.id.freeShippingSettingSection);
        EditFreeShippingActivity edit = next(freeShipping, EditFreeShippingActivity.class);
        waitFor(() -> edit.findViewById(R.id.editFreeShippingListView).getVisibility() == View.VISIBLE);
        return edit;
    }

    private static void saveDefault(EditFreeShippingActivity edit, String value) {
        ((TextView) edit.findViewById(R.id.freeShippingMinimumValueEdit)).setText(value);
        // The wait requires a showing AlertDialog whose message is the success text, and
        // String.valueOf turns a missing message into a string that fails equals. After confirming
        // and the screen finishing, ShadowDialog.reset keeps this dialog from answering later
        // getLatestDialog calls.
        edit.findViewById(R.id.postageTemplateSaveButton).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && "免运费设置更新成功".equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(edit::isFinishing);
        ShadowDialog.reset();
    }

    /** Taps the first region row (after the header). */
    private static EditFreeShippingItemActivity openRegionMinimum(EditFreeShippingActivity edit) {
        // Row 0 is the default minimum, so the first region is row 1.
        ListView list = edit.findViewById(R.id.editFreeShippingListView);
        list.performItemClick(row(list, 1), 1, list.getItemIdAtPosition(1));
        return next(edit, EditFreeShippingItemActivity.class);
    }

    /** The shop's delivery regions North (61) and South (62), as the postage settings keep them. */
    private void seedRegions() throws Exception {
        // Both regions belong to the current shop.
        String shopId = shopId();
        server.seed(new JSONObject().put("delivery_regions", new JSONArray()
                .put(new JSONObject().put("delivery_region_id", "61").put("shop_id", shopId).put("region_name", "North"))
                .put(new JSONObject().put("delivery_region_id", "62").put("shop_id", shopId).put("region_name", "South"))));
    }

    /** The keyboard's action key in the field, as the field's options set it (search). */
    private static void searchKey(Activity activity, int id) {
        // Masking imeOptions with IME_MASK_ACTION leaves only the action id, for example
        // IME_ACTION_SEARCH. onEditorAction hands that id to the field's action listener as if the
        // key had been pressed.
        TextView field = activity.findViewById(id);
        field.onEditorAction(field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
    }

    private static String day(int daysFromNow) {
        // The 24L makes the product a long. For 7 days that is 7 × 86,400,000 = 604,800,000 ms,
        // while in int arithmetic any span over about 24.8 days would overflow. Locale.US fixes
        // the digits for comparison with the form's text.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() + daysFromNow * 24L * 3600 * 1000));
    }
}
