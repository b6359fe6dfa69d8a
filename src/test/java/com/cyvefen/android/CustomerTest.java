/*
 * Drives the customer screens of the app from home under Robolectric, seeding customer records
 * into server where a case needs them and checking both what the screens show and what server
 * holds afterwards. Each test starts from homeOf with a user name of its own. The private steps at
 * the bottom chain the navigation: openSection leads to openSearch, which waits out the loading
 * text, and openCustomer, openPoints, changePoints and voucherForm each go one screen deeper. Row
 * counts always subtract footer views, because the adapter of a list with a footer counts that
 * footer too.
 */
package com.cyvefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import com.cyvefen.android.activity.HomeActivity;
import com.cyvefen.android.activity.customer.ChangeCustomerPointActivity;
import com.cyvefen.android.activity.customer.CreateCustomerActivity;
import com.cyvefen.android.activity.customer.CreateCustomerSucceedActivity;
import com.cyvefen.android.activity.customer.CreateCustomerVoucherActivity;
import com.cyvefen.android.activity.customer.CustomerActivity;
import com.cyvefen.android.activity.customer.CustomerDetailsActivity;
import com.cyvefen.android.activity.customer.CustomerPointDetailsActivity;
import com.cyvefen.android.activity.customer.CustomerSettingActivity;
import com.cyvefen.android.activity.customer.EditCustomerNameActivity;
import com.cyvefen.android.activity.customer.EditCustomerNoteActivity;
import com.cyvefen.android.activity.customer.EditCustomerPhoneActivity;
import com.cyvefen.android.activity.customer.SearchCustomerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Customers: listing and searching, creating, editing, points, vouchers and the settings, from the home screen. */
public class CustomerTest extends StandInTestBase {

    /**
     * Starts from an empty list, creates one customer through the form, then checks the result
     * screen, the stored record and the list row. A row reads name and phone, then email, then
     * points, so a new customer shows 0.
     */
    @Test
    public void createdCustomerGetsATemporaryPasswordAndHeadsTheList() throws Exception {
        SearchCustomerActivity search = openSearch(homeOf("ann"));
        assertTrue(screen(search).contains("您暂时还没有任何客户"));

        touch(search, "添加");
        CreateCustomerActivity create = next(search, CreateCustomerActivity.class);
        type(create, R.id.createCustomerEmailEdit, "li@example.com");
        type(create, R.id.createCustomerNameEdit, "Li Lei");
        type(create, R.id.createCustomerPhoneEdit, "13800000000");
        type(create, R.id.createCustomerNotesEdit, "VIP");
        tap(create, "保存");
        // Saving does not finish at once, so the test waits until the form has started its next
        // screen before asking for it.
        waitFor(() -> shadowOf(create).peekNextStartedActivity() != null);
        CreateCustomerSucceedActivity succeed = next(create, CreateCustomerSucceedActivity.class);
        assertEquals("临时密码", text(succeed, R.id.createCustomerSucceedLabelText));
        // Only the length of the temporary password is fixed, 8 characters; its content is not
        // checked.
        assertEquals(8, text(succeed, R.id.createCustomerSucceedPasswordText).length());
        assertEquals("Li Lei", server.record("customers", "customer_email", "li@example.com").getString("customer_name"));
        assertEquals("VIP", text(succeed, R.id.createCustomerSucceedNotesText));

        tap(succeed, "返回");
        // Going back through the form lands on the search screen, which must now hold the one new
        // customer and no longer show the empty-list message.
        returnTo(succeed, create);
        returnTo(create, search);
        ListView list = search.findViewById(R.id.customerListView);
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(screen(search).contains("您暂时还没有任何客户"));
        assertEquals("Li Lei 13800000000\nli@example.com\n0\n", texts(row(list, 0)));
    }

    @Test
    public void searchFindsByKeywordAndPagesThroughTheList() throws Exception {
        // Seeds 25 customers of this shop, the seventh named Wang Fang, plus a Wang in another
        // shop, so a search for wang must return exactly one row.
        HomeActivity home = homeOf("bea");
        JSONArray customers = new JSONArray();
        for (int i = 1; i <= 25; i++) {
            // Every seeded customer has phone 5 and points 5, and the phone follows the name in a
            // row, hence Wang Fang 5.
            customers.put(customer(String.valueOf(i), "buyer" + i + "@example.com", i == 7 ? "Wang Fang" : "Buyer " + i, "5"));
        }
        customers.put(customer("99", "wang@example.com", "Wang Elsewhere", "5").put("shop_id", "other"));
        server.seed(new JSONObject().put("customers", customers));

        SearchCustomerActivity search = openSearch(home);
        ListView list = search.findViewById(R.id.customerListView);
        // The first page holds 20 of the 25 customers, and one footer marks that more can load.
        assertEquals(20, count(search));
        assertEquals(1, list.getFooterViewsCount());
        // Selecting position 20 and populating the items brings the list to its end, which loads
        // the last 5; with all 25 in, the footer is gone.
        list.setSelection(20);
        shadowOf(list).populateItems();
        waitFor(() -> count(search) == 25);
        assertEquals(0, list.getFooterViewsCount());

        // Lower-case wang finds Wang Fang, so the keyword match ignores case; Wang Elsewhere,
        // whose email also holds wang, belongs to another shop and is left out.
        type(search, R.id.customerKeywordEdit, "wang");
        tap(search, "搜索");
        waitFor(() -> count(search) == 1);
        assertEquals("Wang Fang 5\nbuyer7@example.com\n5\n", texts(row(list, 0)));

        // A keyword with no match empties the list and shows a message that quotes the keyword
        // back.
        type(search, R.id.customerKeywordEdit, "nobody");
        tap(search, "搜索");
        waitFor(() -> screen(search).contains("没有找到含有“nobody”信息的客户"));
        assertEquals(0, count(search));
    }

    @Test
    public void editingNamePhoneAndNoteShowsOnTheDetailsAndTheList() throws Exception {
        // Edits three fields from the details screen in turn, and each new value must appear on
        // the details screen, in the stored record and in the list row on return.
        SearchCustomerActivity search = searchWithOneCustomer(homeOf("cai"), "0");
        CustomerDetailsActivity details = openCustomer(search);
        // The membership number comes from the seeded record, which customer() builds from id 1 as
        // 000001.
        assertEquals("000001", text(details, R.id.customerDetailsMembershipNumberText));

        click(details, R.id.customerDetailsNameText);
        EditCustomerNameActivity name = next(details, EditCustomerNameActivity.class);
        type(name, R.id.editCustomerNameEdit, "Han Meimei");
        tap(name, "保存");
        // Waiting until the editor finishes before returning means each edit is done before the
        // next editor opens.
        waitFor(name::isFinishing);
        returnTo(name, details);

        click(details, R.id.customerDetailsPhoneText);
        EditCustomerPhoneActivity phone = next(details, EditCustomerPhoneActivity.class);
        type(phone, R.id.editCustomerPhoneEdit, "139");
        tap(phone, "保存");
        waitFor(phone::isFinishing);
        returnTo(phone, details);

        click(details, R.id.customerDetailsNoteText);
        EditCustomerNoteActivity note = next(details, EditCustomerNoteActivity.class);
        type(note, R.id.editCustomerNoteEdit, "pays cash");
        tap(note, "保存");
        waitFor(note::isFinishing);
        returnTo(note, details);

        assertEquals("Han Meimei", text(details, R.id.customerDetailsNameText));
        assertEquals("139", text(details, R.id.customerDetailsPhoneText));
        assertEquals("pays cash", text(details, R.id.customerDetailsNoteText));
        // The stored record is looked up by email, which these edits leave unchanged.
        JSONObject stored = server.record("customers", "customer_email", "zhou@example.com");
        assertEquals("Han Meimei|139|pays cash", stored.getString("customer_name") + "|" + stored.getString("customer_phone") + "|" + stored.getString("notes"));

        tap(details, "返回");
        returnTo(details, search);
        // The list row shows the new name and phone with the unchanged email and 0 points.
        assertEquals("Han Meimei 139\nzhou@example.com\n0\n", texts(row(search.findViewById(R.id.customerListView), 0)));
    }

    @Test
    public void pointsRiseAndFallWithALogAndNeverBelowZero() throws Exception {
        // Points start at 0 and rise to 50. A reduction of 80 is refused, and a change of -20 then
        // leaves 30, both on screen and in the stored record.
        SearchCustomerActivity search = searchWithOneCustomer(homeOf("dai"), "0");
        CustomerDetailsActivity details = openCustomer(search);
        CustomerPointDetailsActivity points = openPoints(details);
        waitFor(() -> screen(points).contains("顾客暂时还没有积分记录"));
        // The add button is touched here, so changePoints gets null and does not tap it a second
        // time.
        touch(points, "增加");

        ChangeCustomerPointActivity increase = changePoints(points, null, "50");
        waitFor(increase::isFinishing);
        returnTo(increase, points);
        waitFor(() -> logCount(points) == 1);

        ChangeCustomerPointActivity tooMany = changePoints(points, "减少", "80");
        // The refused save shows the failure toast and leaves the form open, so the same form is
        // saved again with -20.
        waitForToast("保存失败");
        assertFalse(tooMany.isFinishing());
        type(tooMany, R.id.changeCustomerPointValueEdit, "-20");
        tap(tooMany, "保存");
        waitFor(tooMany::isFinishing);
        returnTo(tooMany, points);
        waitFor(() -> logCount(points) == 2);

        ListView log = points.findViewById(R.id.customerPointDetailsListView);
        // The log lists the newest entry first, and each row ends with the change and then the
        // balance after it: -20 then 30, below it 50 then 50.
        assertTrue(texts(row(log, 0)).endsWith("-20\n30\n"));
        assertTrue(texts(row(log, 1)).endsWith("50\n50\n"));
        points.onBackPressed();
        returnTo(points, details);
        // On return the details screen shows 30, the same figure the stored record holds.
        assertEquals("30", text(details, R.id.customerDetailsPointText));
        assertEquals("30", server.record("customers", "customer_email", "zhou@example.com").getString("points"));
    }

    @Test
    public void pointsBuyACashVoucherOfTheCustomer() throws Exception {
        // Exchanges 200 of the customer's 500 points for a cash voucher worth 10 with a minimum
        // purchase of 50, leaving 300.
        HomeActivity home = homeOf("eve");
        SearchCustomerActivity search = searchWithOneCustomer(home, "500");
        CustomerPointDetailsActivity points = openPoints(openCustomer(search));
        waitFor(() -> screen(points).contains("顾客暂时还没有积分记录"));

        CreateCustomerVoucherActivity voucher = voucherForm(points, "兑换代金券");
        assertEquals("兑换代金券", text(voucher, R.id.createCustomerVoucherTitleText));
        type(voucher, R.id.createCustomerConsumePointEdit, "200");
        type(voucher, R.id.createCustomerVoucherValueEdit, "10");
        type(voucher, R.id.createCustomerVoucherMinimumPurchaseEdit, "50");
        type(voucher, R.id.createCustomerVoucherStockEdit, "1");
        click(voucher, R.id.createCustomerVoucherExpiryText);
        // The expiry field opens a date picker; updateDate counts months from zero, so month 0 is
        // January and the field reads 2030-01-15.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2030, 0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(voucher, R.id.createCustomerVoucherExpiryText).equals("2030-01-15"));
        tap(voucher, "保存");
        waitFor(voucher::isFinishing);
        returnTo(voucher, points);
        waitFor(() -> logCount(points) == 1);

        // The voucher is found by the customer's shop_customer_id, read from the stored customer,
        // and must carry the cash type, value, expiry and this shop's id.
        JSONObject stored = server.record("vouchers", "customer_id", server.record("customers", "customer_email", "zhou@example.com").getString("shop_customer_id"));
        assertEquals("CASH", stored.getString("voucher_type"));
        assertEquals(10.0, stored.getDouble("voucher_value"), 0.001);
        assertEquals("2030-01-15", stored.getString("expired_date"));
        assertEquals(shopId(), stored.getString("shop_id"));
        assertEquals("300", server.record("customers", "customer_email", "zhou@example.com").getString("points"));
        String entry = texts(row(points.findViewById(R.id.customerPointDetailsListView), 0));
        // The log row of the exchange names the voucher's code and ends with -200 and the balance
        // 300; the entry text is the assertion's message, so a failure shows it.
        assertTrue(entry, entry.contains(stored.getString("voucher_code")) && entry.endsWith("-200\n300\n"));
    }

    @Test
    public void voucherNeedsValidFiguresAndEnoughPoints() throws Exception {
        // Checks the voucher form's rules one failing field at a time, in the order the form
        // applies them, for a customer holding 100 points.
        SearchCustomerActivity search = searchWithOneCustomer(homeOf("fay"), "100");
        CustomerPointDetailsActivity points = openPoints(openCustomer(search));

        CreateCustomerVoucherActivity cash = voucherForm(points, "兑换代金券");
        type(cash, R.id.createCustomerConsumePointEdit, "-5");
        tap(cash, "保存");
        // A negative point figure is refused before any other field is looked at; the toast comes
        // at once, so lastToast is read without waiting.
        assertEquals("填入的积分不能小于0，扣除积分前面不需要添加负号（-）。", lastToast());
        type(cash, R.id.createCustomerConsumePointEdit, "50");
        tap(cash, "保存");
        assertEquals("请输入优惠券价值", lastToast());
        type(cash, R.id.createCustomerVoucherValueEdit, "60");
        type(cash, R.id.createCustomerVoucherMinimumPurchaseEdit, "50");
        type(cash, R.id.createCustomerVoucherStockEdit, "1");
        tap(cash, "保存");
        // A value of 60 against a minimum purchase of 50 is refused, so the value must be below
        // the minimum.
        assertEquals("优惠价值必须小于最低消费", lastToast());
        // None of these checks sends anything: no cash voucher is stored and the save button stays
        // enabled.
        assertTrue(server.record("vouchers", "voucher_type", "CASH") == null && cash.findViewById(R.id.createCustomerVoucherSaveButton).isEnabled());

        type(cash, R.id.createCustomerVoucherValueEdit, "5");
        // With valid figures, 150 points against the 100 held fails only once saved, so the old
        // toast is cleared, the failure toast is awaited and the form stays open.
        type(cash, R.id.createCustomerConsumePointEdit, "150");
        ShadowToast.reset();
        tap(cash, "保存");
        waitForToast("保存失败");
        assertNull(server.record("vouchers", "voucher_type", "CASH"));
        assertFalse(cash.isFinishing());

        CreateCustomerVoucherActivity discount = voucherForm(points, "兑换打折券");
        type(discount, R.id.createCustomerConsumePointEdit, "10");
        type(discount, R.id.createCustomerVoucherValueEdit, "0.5");
        type(discount, R.id.createCustomerVoucherMinimumPurchaseEdit, "50");
        type(discount, R.id.createCustomerVoucherStockEdit, "1");
        tap(discount, "保存");
        // For a discount voucher a value of 0.5 is outside the range from 1 to 9.99 and is refused
        // with its own toast.
        assertEquals("折扣要在 1 和 9.99折之间", lastToast());
    }

    @Test
    public void customerFormChecksItsFieldsAndEmails() throws Exception {
        HomeActivity home = homeOf("gus");
        server.seed(new JSONObject().put("customers", new JSONArray()
                .put(customer("50", "known@example.com", "Known", "0").put("shop_id", "elsewhere"))));
        SearchCustomerActivity search = openSearch(home);
        tap(search, "添加");
        CreateCustomerActivity create = next(search, CreateCustomerActivity.class);
        tap(create, "保存");
        assertEquals("邮箱不能为空", lastToast());
        type(create, R.id.createCustomerEmailEdit, "known@");
        tap(create, "保存");
        assertEquals("邮箱格式不正确", lastToast());
        type(create, R.id.createCustomerEmailEdit, "known@example.com");
        tap(create, "保存");
        assertEquals("客户姓名不能为空", lastToast());
        assertNull(server.record("customers", "shop_id", shopId()));

        // With every field filled, saving that email ends on the result screen with the
        // account-exists label and no password shown.
        type(create, R.id.createCustomerNameEdit, "Known Again");
        tap(create, "保存");
        waitFor(() -> shadowOf(create).peekNextStartedActivity() != null);
        CreateCustomerSucceedActivity succeed = next(create, CreateCustomerSucceedActivity.class);
        assertEquals("客户账号已经存在", text(succeed, R.id.createCustomerSucceedLabelText));
        assertEquals(View.GONE, succeed.findViewById(R.id.createCustomerSucceedPasswordText).getVisibility());

        // Saving the same form a second time ends in the creation failure toast.
        tap(create, "保存");
        waitForToast("客户创建失败");
    }

    @Test
    public void settingsLoadAndKeepEachSwitch() throws Exception {
        // Both visibility switches load off. The point switch is turned on and the membership
        // switch is turned on and back off, and a new settings screen must show exactly that.
        HomeActivity home = homeOf("hal");
        CustomerActivity customers = openSection(home);
        tap(customers, "设置");
        CustomerSettingActivity setting = next(customers, CustomerSettingActivity.class);
        Switch pointSwitch = setting.findViewById(R.id.customerSettingPointVisibilitySwitch);
        Switch membershipSwitch = setting.findViewById(R.id.customerSettingMembershipVisibilitySwitch);
        waitFor(() -> setting.findViewById(R.id.customerSettingContentSection).getVisibility() == View.VISIBLE);
        assertFalse(pointSwitch.isChecked() || membershipSwitch.isChecked());

        pointSwitch.performClick();
        // After each click the test waits for the switch to be enabled again before going on.
        waitFor(() -> pointSwitch.isEnabled());
        // The customer settings leave the shop's own flags (such as its desktop slider) as they were.
        assertEquals("0", AppGlobal.getInstance().getShop().getEnableSiteDesktopSlider());
        membershipSwitch.performClick();
        waitFor(() -> membershipSwitch.isEnabled());
        membershipSwitch.performClick();
        waitFor(() -> membershipSwitch.isEnabled());

        // A second settings screen opened from the same customers screen must load its switches
        // again, so the checks read what was kept and not the first screen's state.
        tap(customers, "设置");
        CustomerSettingActivity again = next(customers, CustomerSettingActivity.class);
        waitFor(() -> again.findViewById(R.id.customerSettingContentSection).getVisibility() == View.VISIBLE);
        assertTrue(((Switch) again.findViewById(R.id.customerSettingPointVisibilitySwitch)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.customerSettingMembershipVisibilitySwitch)).isChecked());
    }

    // ---- steps ----

    private static CustomerActivity openSection(HomeActivity home) {
        tap(home, "顾客");
        return next(home, CustomerActivity.class);
    }

    /** Home → 顾客 → 搜索, once the first page has come. */
    private static SearchCustomerActivity openSearch(HomeActivity home) {
        CustomerActivity customers = openSection(home);
        tap(customers, "搜索");
        SearchCustomerActivity search = next(customers, SearchCustomerActivity.class);
        // The loading text goes once the first page has been answered, whether it brought rows or
        // the empty-list message.
        waitFor(() -> !screen(search).contains("加载中..."));
        return search;
    }

    /** A customer of the signed-in shop with these points, stored as the website stores one, then the customer search. */
    private SearchCustomerActivity searchWithOneCustomer(HomeActivity home, String points) throws Exception {
        // The record carries this shop's id, id 1, the email, name and given points, and phone 138
        // in place of the default 5.
        server.seed(new JSONObject().put("customers", new JSONArray()
                .put(customer("1", "zhou@example.com", "Zhou", points).put("customer_phone", "138"))));
        SearchCustomerActivity search = openSearch(home);
        // Confirms the seeded customer is listed before a test opens it.
        assertEquals(1, count(search));
        return search;
    }

    /**
     * Builds a customer record for the signed-in shop with phone 5, a membership number that is
     * the id zero-padded to six digits (1 gives 000001, 25 gives 000025), and points kept as a
     * string; an id that is not an integer makes parseInt throw.
     */
    private static JSONObject customer(String id, String email, String name, String points) throws Exception {
        return new JSONObject().put("shop_id", shopId()).put("shop_customer_id", id)
                .put("customer_email", email).put("customer_name", name).put("customer_phone", "5")
                .put("membership_number", String.format("%06d", Integer.parseInt(id))).put("points", points).put("notes", "");
    }

    private static CustomerDetailsActivity openCustomer(SearchCustomerActivity search) {
        ListView list = search.findViewById(R.id.customerListView);
        // performItemClick with the first row's view, position and item id acts as a tap on that
        // row and opens the first customer's details.
        list.performItemClick(row(list, 0), 0, list.getItemIdAtPosition(0));
        return next(search, CustomerDetailsActivity.class);
    }

    private static CustomerPointDetailsActivity openPoints(CustomerDetailsActivity details) {
        click(details, R.id.customerDetailsPointText);
        return next(details, CustomerPointDetailsActivity.class);
    }

    /** Taps the button (null: it was touched already) and saves the value in the form that it opens. */
    private static ChangeCustomerPointActivity changePoints(CustomerPointDetailsActivity points, String button, String value) {
        if (button != null) {
            tap(points, button);
        }
        ChangeCustomerPointActivity change = next(points, ChangeCustomerPointActivity.class);
        type(change, R.id.changeCustomerPointValueEdit, value);
        // Clearing toasts before saving keeps a toast from an earlier step from matching the
        // caller's later lastToast or waitForToast.
        ShadowToast.reset();
        tap(change, "保存");
        return change;
    }

    /** 优惠券 opens the menu of voucher kinds; picking one opens the voucher form. */
    private static CreateCustomerVoucherActivity voucherForm(CustomerPointDetailsActivity points, String kind) {
        tap(points, "优惠券");
        // The latest dialog must be the voucher-kind menu, checked by its title, before pick
        // chooses the kind.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("选择优惠券类型", shadowOf(menu).getTitle().toString());
        pick(kind);
        return next(points, CreateCustomerVoucherActivity.class);
    }

    /**
     * The adapter of a list with a footer counts the footer too, so it is subtracted to get
     * customer rows: 21 before the last page loads gives 20.
     */
    private static int count(SearchCustomerActivity search) {
        return ((ListView) search.findViewById(R.id.customerListView)).getAdapter().getCount()
                - ((ListView) search.findViewById(R.id.customerListView)).getFooterViewsCount();
    }

    private static int logCount(CustomerPointDetailsActivity points) {
        ListView log = points.findViewById(R.id.customerPointDetailsListView);
        // Same subtraction for the point log, so a log with only a footer counts 0.
        return log.getAdapter().getCount() - log.getFooterViewsCount();
    }
}
