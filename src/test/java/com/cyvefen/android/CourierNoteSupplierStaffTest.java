/*
 * Drives the courier, shop note, supplier and staff screens end to end from the home screen, as
 * user "ann" signed in through the base class. Each test opens a screen with next, waits for it to
 * load and acts on its views. It then waits for the child screen to finish and uses returnTo
 * before asserting on the parent's list. The shared test server from the base class is both seeded
 * with JSON tables and read back with record(table, column, value), which gives a row or null. The
 * helpers at the end build seed rows for suppliers, items, staff access and orders, and read order
 * ids off a list.
 */
package com.cyvefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.net.ServerSocket;

import com.cyvefen.android.activity.HomeActivity;
import com.cyvefen.android.activity.category.SelectItemCategoryActivity;
import com.cyvefen.android.activity.courier.CourierActivity;
import com.cyvefen.android.activity.courier.CreateCourierActivity;
import com.cyvefen.android.activity.courier.EditCourierActivity;
import com.cyvefen.android.activity.note.CreateNoteActivity;
import com.cyvefen.android.activity.note.EditNoteActivity;
import com.cyvefen.android.activity.note.NoteActivity;
import com.cyvefen.android.activity.staff.AddStaffActivity;
import com.cyvefen.android.activity.staff.EditStaffActivity;
import com.cyvefen.android.activity.staff.ManageStaffActivity;
import com.cyvefen.android.activity.staff.StaffActivity;
import com.cyvefen.android.activity.staff.StaffSalesActivity;
import com.cyvefen.android.activity.staff.StaffSearchActivity;
import com.cyvefen.android.activity.supplier.CreateSupplierActivity;
import com.cyvefen.android.activity.supplier.EditSupplierActivity;
import com.cyvefen.android.activity.supplier.SupplierActivity;
import com.cyvefen.android.activity.supplier.SupplierItemActivity;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.NoteItem;
import com.cyvefen.android.data.OrderItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Couriers, shop notes, suppliers and staff, from the home screen. */
public class CourierNoteSupplierStaffTest extends StandInTestBase {

    @Test
    public void aCourierIsCreatedListedEditedAndDeleted() throws Exception {
        // The empty-list message is awaited first, so the add starts only after the first load has
        // finished.
        HomeActivity home = homeOf("ann");
        CourierActivity couriers = next(home, CourierActivity.class, "快递");
        waitFor(() -> screen(couriers).contains("您没有添加任何快递信息"));

        touch(couriers, "添加");
        CreateCourierActivity create = next(couriers, CreateCourierActivity.class);
        type(create, R.id.createCourierNameEdit, "Swift Post");
        type(create, R.id.createCourierWebsiteEdit, "swift.example");
        click(create, R.id.createCourierSaveButton);
        // Waiting for the create screen to finish ensures the save round trip is done before the
        // list is checked.
        waitFor(create::isFinishing);
        returnTo(create, couriers);
        // A courier row shows its name and website on separate lines.
        assertTrue(listed(couriers.findViewById(R.id.courierListView)).contains("Swift Post\nswift.example"));

        // A second CourierActivity opened from home loads its list again from the server, so this
        // shows the courier was stored and not only added to the first screen's list.
        CourierActivity again = next(home, CourierActivity.class, "快递");
        waitFor(() -> listed(again.findViewById(R.id.courierListView)).contains("Swift Post\nswift.example"));
        clickRow(again.findViewById(R.id.courierListView), 0);
        EditCourierActivity edit = next(again, EditCourierActivity.class);
        type(edit, R.id.editCourierNameEdit, "Swift Express");
        click(edit, R.id.editCourierSaveButton);
        waitFor(edit::isFinishing);
        returnTo(edit, again);
        // Exact equality, including the trailing newline, shows there is one row: the edit
        // replaced the courier rather than adding another.
        assertEquals("Swift Express\nswift.example\n", listed(again.findViewById(R.id.courierListView)));
        // The server row is found by the website, since the name is what changed.
        assertEquals("Swift Express", server.record("couriers", "courier_website", "swift.example").getString("courier_name"));

        clickRow(again.findViewById(R.id.courierListView), 0);
        EditCourierActivity delete = next(again, EditCourierActivity.class);
        click(delete, R.id.editCourierDeleteButton);
        // Deleting goes through a confirmation dialog, which is accepted here before waiting for
        // the screen to close.
        confirm();
        waitFor(delete::isFinishing);
        returnTo(delete, again);
        assertTrue(screen(again).contains("您没有添加任何快递信息"));
        // The row is gone from the server as well as from the list.
        assertNull(server.record("couriers", "courier_website", "swift.example"));
    }

    @Test
    public void aCourierAddedAfterTheListFailedToLoadIsListed() throws Exception {
        HomeActivity home = homeOf("ann");
        // No server answers while the list loads.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // Pointing the HTTP proxy port at that closed port makes the list request fail, which
        // shows the load-failure message.
        System.setProperty("http.proxyPort", String.valueOf(closed));
        CourierActivity couriers = next(home, CourierActivity.class, "快递");
        waitFor(() -> screen(couriers).contains("加载失败"));
        // The proxy port is pointed back at the test server before saving, so only the first load
        // fails.
        System.setProperty("http.proxyPort", String.valueOf(server.port()));

        touch(couriers, "添加");
        CreateCourierActivity create = next(couriers, CreateCourierActivity.class);
        type(create, R.id.createCourierNameEdit, "Swift Post");
        type(create, R.id.createCourierWebsiteEdit, "swift.example");
        click(create, R.id.createCourierSaveButton);
        waitFor(create::isFinishing);
        returnTo(create, couriers);
        // After the failed load, the new courier is the only row, and the failure text is cleared
        // from the screen.
        assertEquals("Swift Post\nswift.example\n", listed(couriers.findViewById(R.id.courierListView)));
        assertFalse(screen(couriers).contains("加载失败"));
    }

    @Test
    public void aNoteIsCreatedListedEditedAndDeleted() throws Exception {
        HomeActivity home = homeOf("ann");
        NoteActivity notes = next(home, NoteActivity.class, "店铺备忘");
        waitFor(() -> screen(notes).contains("您没有添加任何记录"));

        touch(notes, "添加");
        CreateNoteActivity create = next(notes, CreateNoteActivity.class);
        type(create, R.id.createNoteEdit, "Call the printer on Monday");
        click(create, R.id.createNoteSaveButton);
        waitFor(create::isFinishing);
        returnTo(create, notes);
        // A note row starts with its content, then today's date from LocalDate.now(), so the note
        // is stamped with the date on which it was created.
        assertTrue(listed(notes.findViewById(R.id.noteListView)).startsWith("Call the printer on Monday\n" + java.time.LocalDate.now()));

        NoteActivity again = next(home, NoteActivity.class, "店铺备忘");
        waitFor(() -> listed(again.findViewById(R.id.noteListView)).startsWith("Call the printer on Monday"));
        clickRow(again.findViewById(R.id.noteListView), 0);
        EditNoteActivity edit = next(again, EditNoteActivity.class);
        type(edit, R.id.editNoteEdit, "Call the printer on Tuesday");
        click(edit, R.id.editNoteSaveButton);
        waitFor(edit::isFinishing);
        returnTo(edit, again);
        assertTrue(listed(again.findViewById(R.id.noteListView)).startsWith("Call the printer on Tuesday"));
        // The first note in the shop is stored with note_id "1", and editing keeps that id. The
        // delete check below relies on it.
        assertEquals("1", server.record("notes", "content", "Call the printer on Tuesday").getString("note_id"));

        clickRow(again.findViewById(R.id.noteListView), 0);
        EditNoteActivity delete = next(again, EditNoteActivity.class);
        click(delete, R.id.editNoteDeleteButton);
        confirm();
        waitFor(delete::isFinishing);
        returnTo(delete, again);
        assertTrue(screen(again).contains("您没有添加任何记录"));
        assertNull(server.record("notes", "note_id", "1"));
    }

    @Test
    public void notesComeNewestFirstInPagesOfTwenty() throws Exception {
        HomeActivity home = homeOf("ann");
        // All 25 seeded notes have the same note_date. The order expected below (note 25 first,
        // note 1 last) therefore can't come from the date alone.
        JSONArray seeded = new JSONArray();
        for (int i = 1; i <= 25; i++) {
            seeded.put(new JSONObject().put("note_id", "n" + i).put("shop_id", shopId()).put("content", "note " + i).put("note_date", "2024-01-01 10:00:00"));
        }
        server.seed(new JSONObject().put("notes", seeded));
        NoteActivity notes = next(home, NoteActivity.class, "店铺备忘");
        ListView list = notes.findViewById(R.id.noteListView);
        // The adapter count is tested before it is read, because the adapter is set only once the
        // first page arrives.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // One footer view means more notes remain to be loaded. The count from a ListView adapter
        // that has footers includes them, hence the minus one: 21 − 1 = 20 notes on the first
        // page.
        assertEquals(1, list.getFooterViewsCount());
        assertEquals(20, list.getAdapter().getCount() - 1);
        assertEquals("note 25", ((NoteItem) list.getAdapter().getItem(0)).getContent());
        // Laying out every row reaches the end of the list, which fetches the rest: 25 − 20 = 5
        // more notes.
        shadowOf(list).populateItems();
        waitFor(() -> list.getAdapter().getCount() == 25);
        // Once all 25 are loaded, the footer is removed, and the count no longer needs adjusting.
        assertEquals(0, list.getFooterViewsCount());
        assertEquals("note 1", ((NoteItem) list.getAdapter().getItem(24)).getContent());
    }

    @Test
    public void suppliersAreForAnEnterpriseShopsOwner() throws Exception {
        HomeActivity home = homeOf("ann");
        // With only subscribe's first date set, the supplier entry shows the enterprise-only alert
        // instead of opening a screen.
        subscribe(home, "2999-01-01", null);
        // Earlier starts are cleared, so the assertNull below sees only what the tap on 供应商
        // started.
        shadowOf(home).clearNextStartedActivities();
        tap(home, "供应商");
        assertEquals("此项功能仅限企业版店铺。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(home).getNextStartedActivity());

        // With only the second date set, the same entry opens the supplier list.
        subscribe(home, null, "2999-01-01");
        SupplierActivity suppliers = next(home, SupplierActivity.class, "供应商");
        waitFor(() -> screen(suppliers).contains("暂时没有供应商信息"));
        // The search button stays hidden while the shop has no suppliers, and it appears once one
        // is added.
        assertEquals(View.INVISIBLE, suppliers.findViewById(R.id.supplierSearchButtonLayout).getVisibility());

        touch(suppliers, "添加");
        CreateSupplierActivity create = next(suppliers, CreateSupplierActivity.class);
        type(create, R.id.createSupplierNameEdit, "Green Farm");
        type(create, R.id.createSupplierContactNumberEdit, "555-0101");
        type(create, R.id.createSupplierEmailEdit, "farm@example.com");
        type(create, R.id.createSupplierNotesEdit, "eggs weekly");
        click(create, R.id.createSupplierSaveButton);
        waitFor(create::isFinishing);
        returnTo(create, suppliers);
        // A supplier row shows the business name, then the contact number. The email and notes are
        // not listed.
        assertEquals("Green Farm\n555-0101\n", listed(suppliers.findViewById(R.id.supplierListView)));
        assertEquals(View.VISIBLE, suppliers.findViewById(R.id.supplierSearchButtonLayout).getVisibility());

        SupplierActivity again = next(home, SupplierActivity.class, "供应商");
        waitFor(() -> listed(again.findViewById(R.id.supplierListView)).equals("Green Farm\n555-0101\n"));
        clickRow(again.findViewById(R.id.supplierListView), 0);
        EditSupplierActivity edit = next(again, EditSupplierActivity.class);
        // The notes field is not shown in the list, but it reaches the edit screen intact.
        assertEquals("eggs weekly", ((TextView) edit.findViewById(R.id.editSupplierNotesEdit)).getText().toString());
        type(edit, R.id.editSupplierContactNameEdit, "Mia");
        click(edit, R.id.editSupplierSaveButton);
        waitFor(edit::isFinishing);
        returnTo(edit, again);
        // With a contact name set, the second line becomes the name followed by the number.
        assertEquals("Green Farm\nMia 555-0101\n", listed(again.findViewById(R.id.supplierListView)));
        assertEquals("Mia", server.record("suppliers", "business_name", "Green Farm").getString("contact_name"));

        clickRow(again.findViewById(R.id.supplierListView), 0);
        EditSupplierActivity delete = next(again, EditSupplierActivity.class);
        click(delete, R.id.editSupplierDeleteButton);
        confirm();
        waitFor(delete::isFinishing);
        returnTo(delete, again);
        assertTrue(screen(again).contains("暂时没有供应商信息"));
        assertNull(server.record("suppliers", "business_name", "Green Farm"));
    }

    @Test
    public void aSuppliersItemsAreSearchedByCategoryAndKeyword() throws Exception {
        HomeActivity home = homeOf("ann");
        subscribe(home, null, "2999-01-01");
        // Green Farm (s1) supplies i1 to i3 and Blue Sea (s2) supplies only i4. Only c1 exists as
        // a category, so i3 and i4 refer to categories that have no row.
        server.seed(new JSONObject()
                .put("suppliers", new JSONArray()
                        .put(supplier("s1", "Green Farm"))
                        .put(supplier("s2", "Blue Sea")))
                .put("categories", new JSONArray()
                        .put(new JSONObject().put("category_id", "c1").put("shop_id", shopId()).put("category_name", "Eggs").put("parent_category_id", "0").put("position", "1")))
                .put("items", new JSONArray()
                        .put(item("i1", "Brown eggs", "s1", "c1", "EGG-B"))
                        .put(item("i2", "White eggs", "s1", "c1", "EGG-W"))
                        .put(item("i3", "Goat cheese", "s1", "c2", "CH-1"))
                        .put(item("i4", "Salmon", "s2", "c3", "FI-1"))));
        SupplierActivity suppliers = next(home, SupplierActivity.class, "供应商");
        waitFor(() -> suppliers.findViewById(R.id.supplierSearchButtonLayout).getVisibility() == View.VISIBLE);
        click(suppliers, R.id.supplierSearchButtonLayout);
        SupplierItemActivity search = next(suppliers, SupplierItemActivity.class);
        ListView list = search.findViewById(R.id.supplierItemListView);
        // The search screen opens on Blue Sea, with its single item, without any pick being made.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Blue Sea", ((TextView) search.findViewById(R.id.supplierItemSupplierText)).getText().toString());

        click(search, R.id.supplierItemSupplierText);
        pick("Green Farm");
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Green Farm", ((TextView) search.findViewById(R.id.supplierItemSupplierText)).getText().toString());
        // Of Green Farm's three items, Goat cheese comes first, before the two egg items whose ids
        // are lower.
        assertEquals("Goat cheese", ((ItemItem) list.getAdapter().getItem(0)).getItemName());

        click(search, R.id.supplierItemCategoryText);
        SelectItemCategoryActivity category = next(search, SelectItemCategoryActivity.class);
        // Row 1 of the category list is Eggs, the only seeded category, as the label checked below
        // shows.
        clickRow(category.findViewById(R.id.selectItemCategoryListView), 1);
        returnTo(category, search);
        assertEquals("Eggs", ((TextView) search.findViewById(R.id.supplierItemCategoryText)).getText().toString());
        // The lowercase "egg-w" matches the SKU "EGG-W" within Eggs, which leaves only White eggs.
        type(search, R.id.supplierItemKeywordEdit, "egg-w");
        tap(search, "搜索");
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("White eggs", ((ItemItem) list.getAdapter().getItem(0)).getItemName());
        type(search, R.id.supplierItemKeywordEdit, "cheese");
        tap(search, "搜索");
        // Goat cheese belongs to Green Farm but is in c2, so with Eggs selected nothing matches.
        // The empty message quotes the keyword.
        waitFor(() -> screen(search).contains("没有找到含有“cheese”的商品"));
    }

    @Test
    public void staffAreFoundAddedEditedAndRemoved() throws Exception {
        HomeActivity home = homeOf("ann");
        signUp("bob", "secret1");
        subscribe(home, null, "2999-01-01");
        StaffActivity staff = next(home, StaffActivity.class, "员工");
        tap(staff, "管理员工");
        ManageStaffActivity manage = next(staff, ManageStaffActivity.class);
        waitFor(() -> screen(manage).contains("您没有添加任何员工\n(员工需注册圈子店铺账号)"));

        touch(manage, "添加");
        StaffSearchActivity search = next(manage, StaffSearchActivity.class);
        type(search, R.id.staffSearchKeywordEdit, "bo");
        tap(search, "搜索");
        // A partial username such as "bo" finds no one.
        waitFor(() -> screen(search).contains("没有找到匹配的用户，请确认该用户是否注册了圈子店铺。"));
        type(search, R.id.staffSearchKeywordEdit, "BOB@example.com");
        // The email matches even though the case is different. This overload of touch is given the
        // expected list text to wait for.
        touch(search, "搜索", () -> listed(search.findViewById(R.id.staffSearchListView)).equals("bob\nbob@example.com\n"));
        clickRow(search.findViewById(R.id.staffSearchListView), 0);
        AddStaffActivity add = next(search, AddStaffActivity.class);
        assertEquals("bob", ((TextView) add.findViewById(R.id.addStaffUsernameText)).getText().toString());
        // Turning the store-manager switch on adds 店长权限 to the row after the base 访问权限.
        click(add, R.id.addStaffStoreManagerSwitch);
        click(add, R.id.addStaffSaveButton);
        waitFor(add::isFinishing);
        // The add screen sits above the search screen, which sits above the manage screen, so two
        // returns are needed to reach the list.
        returnTo(add, search);
        returnTo(search, manage);
        assertEquals("bob (bob@example.com)\n访问权限, 店长权限\n", listed(manage.findViewById(R.id.staffListView)));

        clickRow(manage.findViewById(R.id.staffListView), 0);
        EditStaffActivity edit = next(manage, EditStaffActivity.class);
        assertTrue(((Switch) edit.findViewById(R.id.editStaffStoreManagerSwitch)).isChecked());
        // The sales switch adds 销售权限. In the row it comes between access and store manager,
        // whatever order the switches were set in.
        click(edit, R.id.editStaffSalesSwitch);
        click(edit, R.id.editStaffSaveButton);
        waitFor(edit::isFinishing);
        returnTo(edit, manage);
        assertEquals("bob (bob@example.com)\n访问权限, 销售权限, 店长权限\n", listed(manage.findViewById(R.id.staffListView)));
        // Opening the manage screen again loads from the server, confirming that both roles were
        // saved.
        ManageStaffActivity again = next(staff, ManageStaffActivity.class, "管理员工");
        waitFor(() -> listed(again.findViewById(R.id.staffListView)).equals("bob (bob@example.com)\n访问权限, 销售权限, 店长权限\n"));

        clickRow(again.findViewById(R.id.staffListView), 0);
        EditStaffActivity delete = next(again, EditStaffActivity.class);
        click(delete, R.id.editStaffDeleteButton);
        confirm();
        waitFor(delete::isFinishing);
        returnTo(delete, again);
        assertTrue(screen(again).contains("您没有添加任何员工"));
        // After the delete, the shop has no access row left at all.
        assertNull(server.record("user_shop_accesses", "shop_id", shopId()));
    }

    @Test
    public void aStoreManagerLogsInToTheShopButCannotChangeOwnAccess() throws Exception {
        HomeActivity owner = homeOf("ann");
        // The shop must be on the enterprise plan for staff management to open at all.
        subscribe(owner, null, "2999-01-01");

        // storeManagerHome signs bob in as a store manager of ann's shop, so the home screen shows
        // ann's shop name, not a shop of bob's own.
        HomeActivity home = storeManagerHome("bob");
        assertEquals("ann shop", ((TextView) home.findViewById(R.id.homeShopNameText)).getText().toString());
        StaffActivity staff = next(home, StaffActivity.class, "员工");
        ManageStaffActivity manage = next(staff, ManageStaffActivity.class, "管理员工");
        waitFor(() -> listed(manage.findViewById(R.id.staffListView)).equals("bob (bob@example.com)\n访问权限, 店长权限\n"));
        clickRow(manage.findViewById(R.id.staffListView), 0);
        EditStaffActivity edit = next(manage, EditStaffActivity.class);
        click(edit, R.id.editStaffSaveButton);
        // Saving one's own row is refused on the screen with a toast.
        assertEquals("无法更新自己的权限", lastToast());
        click(edit, R.id.editStaffDeleteButton);
        assertEquals("无法删除自己", lastToast());
        // Neither refused action closes the edit screen.
        assertFalse(edit.isFinishing());
        // Access row a1, bob's, still has store_manager_role "1", so the refused save changed
        // nothing on the server.
        assertEquals("1", server.record("user_shop_accesses", "user_shop_access_id", "a1").getString("store_manager_role"));
    }

    @Test
    public void staffSalesListEachStaffMembersOrders() throws Exception {
        HomeActivity home = homeOf("ann");
        subscribe(home, null, "2999-01-01");
        signUp("bob", "secret1");
        signUp("cat", "secret1");
        String bob = server.record("users", "user_name", "bob").getString("user_id");
        String cat = server.record("users", "user_name", "cat").getString("user_id");
        // Only cat (a1) and bob (a2) have access. Orders 101 and 104 carry bob's id and 102
        // carries cat's. Order 103 is a website order with no user_id. Lee is the customer on both
        // 102 and 104.
        server.seed(new JSONObject()
                .put("user_shop_accesses", new JSONArray().put(access("a1", cat)).put(access("a2", bob)))
                .put("orders", new JSONArray()
                        .put(order("101", bob, "SALES_APP", "Kim", "2024-03-01 09:00:00"))
                        .put(order("102", cat, "SALES_APP", "Lee", "2024-03-02 09:00:00"))
                        .put(order("103", null, "WEBSITE", "Max", "2024-03-03 09:00:00"))
                        .put(order("104", bob, "SALES_APP", "Lee", "2024-03-04 09:00:00"))));
        StaffActivity staff = next(home, StaffActivity.class, "员工");
        StaffSalesActivity sales = next(staff, StaffSalesActivity.class, "员工销售");
        // No orders load until the first search. The screen shows only a prompt until then.
        waitFor(() -> screen(sales).contains("点击搜索按钮查看员工订单"));
        ListView list = sales.findViewById(R.id.staffSalesListView);
        // Searching all staff lists only orders that carry a user_id, newest first: 104, 102, 101.
        // The website order 103 is left out.
        touch(sales, "搜索", () -> list.getAdapter().getCount() == 3);
        assertEquals("104 102 101", orderIds(list));

        click(sales, R.id.staffSalesUsernameText);
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The menu offers all staff, then the staff by name, then cancel. bob comes before cat,
        // although cat's access row is seeded first.
        assertEquals("全部员工 bob cat 取消", menuTitles(menu));
        pick("bob");
        tap(sales, "搜索");
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Filtering to bob keeps 104 and 101 in the same newest-first order.
        assertEquals("104 101", orderIds(list));
        type(sales, R.id.staffSalesKeywordEdit, "lee");
        tap(sales, "搜索");
        waitFor(() -> list.getAdapter().getCount() == 1);
        // The lowercase "lee" matches the customer Lee. Cat's order 102, also for Lee, is already
        // excluded by the staff filter.
        assertEquals("104", orderIds(list));
        type(sales, R.id.staffSalesKeywordEdit, "Max");
        tap(sales, "搜索");
        // Max is a real customer, but only on website order 103, so a staff search never finds it.
        // The message quotes the keyword.
        waitFor(() -> screen(sales).contains("没有找到含有“Max”的订单"));
    }

    @Test
    public void emptyNamesAndRefusedSavesGiveTheCodesMessages() throws Exception {
        HomeActivity home = homeOf("ann");
        CourierActivity couriers = next(home, CourierActivity.class, "快递");
        // The courier name is left empty while the website is filled in, so the refusal can only
        // be for the name.
        tap(couriers, "添加");
        CreateCourierActivity courier = next(couriers, CreateCourierActivity.class);
        type(courier, R.id.createCourierWebsiteEdit, "swift.example");
        click(courier, R.id.createCourierSaveButton);
        assertEquals("请输入快递公司名称", lastToast());
        NoteActivity notes = next(home, NoteActivity.class, "店铺备忘");
        tap(notes, "添加");
        CreateNoteActivity note = next(notes, CreateNoteActivity.class);
        click(note, R.id.createNoteSaveButton);
        // An empty note body is refused with its own message.
        assertEquals("内容不能为空", lastToast());

        // Switching back to the plan with only the first date makes 管理员工 show the enterprise-only
        // alert from inside the staff screen.
        subscribe(home, "2999-01-01", null);
        // Earlier starts on home are cleared before the staff screen is opened, so its own
        // started-activity queue is the one checked below.
        shadowOf(home).clearNextStartedActivities();
        StaffActivity staff = next(home, StaffActivity.class, "员工");
        tap(staff, "管理员工");
        assertEquals("此项功能仅限企业版店铺。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(staff).getNextStartedActivity());

        subscribe(home, null, "2999-01-01");
        SupplierActivity suppliers = next(home, SupplierActivity.class, "供应商");
        tap(suppliers, "添加");
        CreateSupplierActivity supplier = next(suppliers, CreateSupplierActivity.class);
        type(supplier, R.id.createSupplierContactNameEdit, "Mia");
        click(supplier, R.id.createSupplierSaveButton);
        assertEquals("请输入供应商名称", lastToast());
        // The save button is still enabled after a refused save, so the user can correct the name
        // and try again.
        assertTrue(supplier.findViewById(R.id.createSupplierSaveButton).isEnabled());
        // None of the three refused saves wrote a row. The courier is looked up by the website
        // typed above, the note by shop and the supplier by contact name.
        assertNull(server.record("couriers", "courier_website", "swift.example"));
        assertNull(server.record("notes", "shop_id", shopId()));
        assertNull(server.record("suppliers", "contact_name", "Mia"));

        signUp("bob", "secret1");
        // bob is seeded as staff already (a1, sales_role "1"), so adding him again has to fail.
        server.seed(new JSONObject().put("user_shop_accesses", new JSONArray().put(access("a1", server.record("users", "user_name", "bob").getString("user_id")))));
        ManageStaffActivity manage = next(next(home, StaffActivity.class, "员工"), ManageStaffActivity.class, "管理员工");
        StaffSearchActivity search = next(manage, StaffSearchActivity.class, "添加");
        type(search, R.id.staffSearchKeywordEdit, "bob");
        tap(search, "搜索");
        waitFor(() -> listed(search.findViewById(R.id.staffSearchListView)).equals("bob\nbob@example.com\n"));
        clickRow(search.findViewById(R.id.staffSearchListView), 0);
        AddStaffActivity add = next(search, AddStaffActivity.class);
        click(add, R.id.addStaffSaveButton);
        // The refused add reports 保存失败 and leaves the add screen open.
        waitForToast("保存失败");
        assertFalse(add.isFinishing());
        // The seeded row has sales_role "1", so a row with "0" could only have come from this
        // refused add.
        assertNull(server.record("user_shop_accesses", "sales_role", "0"));
    }

    // ---- helpers ----

    private static JSONObject supplier(String id, String name) throws Exception {
        // Every contact column is filled with an empty string, so a seeded supplier has the same
        // keys as one saved through the create screen. Only the id and business name vary.
        JSONObject row = new JSONObject().put("supplier_id", id).put("shop_id", shopId()).put("business_name", name);
        for (String key : new String[] {"contact_name", "contact_number", "email", "website", "address", "notes"}) {
            row.put(key, "");
        }
        return row;
    }

    /** An item row as the item screens store it. */
    private static JSONObject item(String id, String name, String supplierId, String categoryId, String sku) throws Exception {
        // Only the id, name, category, supplier and SKU vary. Price, stock and the flag columns
        // are fixed, and the nested lists are empty arrays rather than absent.
        return new JSONObject().put("item_id", id).put("shop_id", shopId()).put("item_name", name).put("category_id", categoryId)
                .put("price", 3.5).put("pos_item_name", JSONObject.NULL).put("pos_price", JSONObject.NULL).put("on_sale_price", 0)
                .put("on_sale_expiry_date", "").put("pos_on_sale_price", JSONObject.NULL).put("pos_on_sale_expiry_date", JSONObject.NULL)
                .put("postage", "0").put("postage_template_id", "0").put("weight", 0).put("stock", 10).put("low_stock_threshold", "")
                .put("sku", sku).put("purchase_price", 1).put("supplier_id", supplierId).put("shop_tax_id", "0").put("thumbnail", "")
                .put("featured", "0").put("popular", "0").put("sell_by_weight", "0").put("suspended", "0").put("freeshipping_excluded", "0")
                .put("item_description_supported", "0").put("item_variations", new JSONArray()).put("item_description_items", new JSONArray())
                .put("expiring_items", new JSONArray());
    }

    private static JSONObject access(String id, String userId) throws Exception {
        // A seeded staff member has sales rights only, with both manager roles at "0".
        return new JSONObject().put("user_shop_access_id", id).put("user_id", userId).put("shop_id", shopId())
                .put("store_manager_role", "0").put("stock_manager_role", "0").put("sales_role", "1");
    }

    /** An order as the website or the sales app places it; the sales app's carry the staff user's user_id. */
    private static JSONObject order(String id, String userId, String source, String customer, String time) throws Exception {
        // Every order is PAID and in USD, for a total of 12, with empty detail lists. Only the id,
        // source, customer and time vary, and the time is used for both order_time and order_date.
        JSONObject order = new JSONObject().put("order_id", id).put("shop_id", shopId()).put("order_time", time).put("order_date", time)
                .put("status", "PAID").put("source", source).put("customer_id", "0").put("customer_name", customer).put("phone", "")
                .put("address", "").put("order_comment", "").put("seller_comment", "").put("courier_name", "").put("courier_website", "")
                .put("tracking_id", "").put("pick_up", "0").put("pickup_location_name", "").put("delivery_region_name", "")
                .put("order_currency", "USD").put("exchange_currency", "").put("exchange_rate", "").put("tax_rule", "DISABLED")
                .put("tax_name", "").put("tax_rate", 0).put("discount", 0).put("postage", 0).put("additional_charge", 0)
                .put("amount", 12).put("total_amount", 12).put("order_details", new JSONArray()).put("order_specials", new JSONArray())
                .put("custom_fields", new JSONArray()).put("attachments", new JSONArray());
        // A null userId leaves the user_id key out entirely. JSONObject.put returns the same
        // object, so either branch gives back the row built above.
        return userId == null ? order : order.put("user_id", userId);
    }

    private static String orderIds(ListView list) {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The ids are joined with single spaces and no trailing space, for example "104 102
            // 101". Each entry is cast to OrderItem, so every entry in the adapter must be an
            // order.
            ids.append(i == 0 ? "" : " ").append(((OrderItem) list.getAdapter().getItem(i)).getOrderId());
        }
        return ids.toString();
    }
}
