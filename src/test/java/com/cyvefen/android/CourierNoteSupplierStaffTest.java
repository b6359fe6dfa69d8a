package com.cyvefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;
import android.widget.ListView;

import com.cyvefen.android.activity.HomeActivity;
import com.cyvefen.android.activity.courier.CourierActivity;
import com.cyvefen.android.activity.courier.CreateCourierActivity;
import com.cyvefen.android.activity.courier.EditCourierActivity;
import com.cyvefen.android.activity.category.SelectItemCategoryActivity;
import com.cyvefen.android.activity.note.CreateNoteActivity;
import com.cyvefen.android.activity.note.EditNoteActivity;
import com.cyvefen.android.activity.note.NoteActivity;
import com.cyvefen.android.activity.supplier.CreateSupplierActivity;
import com.cyvefen.android.activity.supplier.EditSupplierActivity;
import com.cyvefen.android.activity.supplier.SupplierActivity;
import com.cyvefen.android.activity.supplier.SupplierItemActivity;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.NoteItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/** Couriers, shop notes, suppliers and staff, from the home screen. */
public class CourierNoteSupplierStaffTest extends StandInTestBase {

    @Test
    public void aCourierIsCreatedListedEditedAndDeleted() throws Exception {
        HomeActivity home = homeOf("ann");
        tap(home, "快递");
        CourierActivity couriers = next(home, CourierActivity.class);
        waitFor(() -> screen(couriers).contains("您没有添加任何快递信息"));

        tap(couriers, "添加");
        CreateCourierActivity create = next(couriers, CreateCourierActivity.class);
        type(create, R.id.createCourierNameEdit, "Swift Post");
        type(create, R.id.createCourierWebsiteEdit, "swift.example");
        click(create, R.id.createCourierSaveButton);
        waitFor(create::isFinishing);
        returnTo(create, couriers);
        assertTrue(rows(couriers, R.id.courierListView).contains("Swift Post\nswift.example"));

        CourierActivity again = next(home, CourierActivity.class, "快递");
        waitFor(() -> rows(again, R.id.courierListView).contains("Swift Post\nswift.example"));
        clickRow(again, R.id.courierListView, 0);
        EditCourierActivity edit = next(again, EditCourierActivity.class);
        type(edit, R.id.editCourierNameEdit, "Swift Express");
        click(edit, R.id.editCourierSaveButton);
        waitFor(edit::isFinishing);
        returnTo(edit, again);
        assertEquals("Swift Express\nswift.example\n", rows(again, R.id.courierListView));
        assertEquals("Swift Express", server.record("couriers", "courier_website", "swift.example").getString("courier_name"));

        clickRow(again, R.id.courierListView, 0);
        EditCourierActivity delete = next(again, EditCourierActivity.class);
        click(delete, R.id.editCourierDeleteButton);
        confirm();
        waitFor(delete::isFinishing);
        returnTo(delete, again);
        assertTrue(screen(again).contains("您没有添加任何快递信息"));
        assertNull(server.record("couriers", "courier_website", "swift.example"));
    }

    @Test
    public void aNoteIsCreatedListedEditedAndDeleted() throws Exception {
        HomeActivity home = homeOf("ann");
        NoteActivity notes = next(home, NoteActivity.class, "店铺备忘");
        waitFor(() -> screen(notes).contains("您没有添加任何记录"));

        tap(notes, "添加");
        CreateNoteActivity create = next(notes, CreateNoteActivity.class);
        type(create, R.id.createNoteEdit, "Call the printer on Monday");
        click(create, R.id.createNoteSaveButton);
        waitFor(create::isFinishing);
        returnTo(create, notes);
        assertTrue(rows(notes, R.id.noteListView).startsWith("Call the printer on Monday\n" + java.time.LocalDate.now()));

        NoteActivity again = next(home, NoteActivity.class, "店铺备忘");
        waitFor(() -> rows(again, R.id.noteListView).startsWith("Call the printer on Monday"));
        clickRow(again, R.id.noteListView, 0);
        EditNoteActivity edit = next(again, EditNoteActivity.class);
        type(edit, R.id.editNoteEdit, "Call the printer on Tuesday");
        click(edit, R.id.editNoteSaveButton);
        waitFor(edit::isFinishing);
        returnTo(edit, again);
        assertTrue(rows(again, R.id.noteListView).startsWith("Call the printer on Tuesday"));
        assertEquals("1", server.record("notes", "content", "Call the printer on Tuesday").getString("note_id"));

        clickRow(again, R.id.noteListView, 0);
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
        JSONArray seeded = new JSONArray();
        for (int i = 1; i <= 25; i++) {
            seeded.put(new JSONObject().put("note_id", "n" + i).put("shop_id", shopId()).put("content", "note " + i).put("note_date", "2024-01-01 10:00:00"));
        }
        server.seed(new JSONObject().put("notes", seeded));
        NoteActivity notes = next(home, NoteActivity.class, "店铺备忘");
        ListView list = notes.findViewById(R.id.noteListView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals(1, list.getFooterViewsCount());
        assertEquals(20, list.getAdapter().getCount() - 1);
        assertEquals("note 25", ((NoteItem) list.getAdapter().getItem(0)).getContent());
        shadowOf(list).populateItems();
        waitFor(() -> list.getAdapter().getCount() == 25);
        assertEquals(0, list.getFooterViewsCount());
        assertEquals("note 1", ((NoteItem) list.getAdapter().getItem(24)).getContent());
    }

    @Test
    public void suppliersAreForAnEnterpriseShopsOwner() throws Exception {
        HomeActivity home = homeOf("ann");
        subscribe(home, "2999-01-01", null);
        shadowOf(home).clearNextStartedActivities();
        tap(home, "供应商");
        assertEquals("此项功能仅限企业版店铺。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(home).getNextStartedActivity());

        subscribe(home, null, "2999-01-01");
        SupplierActivity suppliers = next(home, SupplierActivity.class, "供应商");
        waitFor(() -> screen(suppliers).contains("暂时没有供应商信息"));
        assertEquals(View.INVISIBLE, suppliers.findViewById(R.id.supplierSearchButtonLayout).getVisibility());

        tap(suppliers, "添加");
        CreateSupplierActivity create = next(suppliers, CreateSupplierActivity.class);
        type(create, R.id.createSupplierNameEdit, "Green Farm");
        type(create, R.id.createSupplierContactNumberEdit, "555-0101");
        type(create, R.id.createSupplierEmailEdit, "farm@example.com");
        type(create, R.id.createSupplierNotesEdit, "eggs weekly");
        click(create, R.id.createSupplierSaveButton);
        waitFor(create::isFinishing);
        returnTo(create, suppliers);
        assertEquals("Green Farm\n555-0101\n", rows(suppliers, R.id.supplierListView));
        assertEquals(View.VISIBLE, suppliers.findViewById(R.id.supplierSearchButtonLayout).getVisibility());

        SupplierActivity again = next(home, SupplierActivity.class, "供应商");
        waitFor(() -> rows(again, R.id.supplierListView).equals("Green Farm\n555-0101\n"));
        clickRow(again, R.id.supplierListView, 0);
        EditSupplierActivity edit = next(again, EditSupplierActivity.class);
        assertEquals("eggs weekly", ((TextView) edit.findViewById(R.id.editSupplierNotesEdit)).getText().toString());
        type(edit, R.id.editSupplierContactNameEdit, "Mia");
        click(edit, R.id.editSupplierSaveButton);
        waitFor(edit::isFinishing);
        returnTo(edit, again);
        assertEquals("Green Farm\nMia 555-0101\n", rows(again, R.id.supplierListView));
        assertEquals("Mia", server.record("suppliers", "business_name", "Green Farm").getString("contact_name"));

        clickRow(again, R.id.supplierListView, 0);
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
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Blue Sea", ((TextView) search.findViewById(R.id.supplierItemSupplierText)).getText().toString());

        search.supplierPress(search.findViewById(R.id.supplierItemSupplierText));
        pick("Green Farm");
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Green Farm", ((TextView) search.findViewById(R.id.supplierItemSupplierText)).getText().toString());
        assertEquals("Goat cheese", ((ItemItem) list.getAdapter().getItem(0)).getItemName());

        search.categoryPress(search.findViewById(R.id.supplierItemCategoryText));
        SelectItemCategoryActivity category = next(search, SelectItemCategoryActivity.class);
        clickRow(category, R.id.selectItemCategoryListView, 1);
        returnTo(category, search);
        assertEquals("Eggs", ((TextView) search.findViewById(R.id.supplierItemCategoryText)).getText().toString());
        type(search, R.id.supplierItemKeywordEdit, "egg-w");
        tap(search, "搜索");
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("White eggs", ((ItemItem) list.getAdapter().getItem(0)).getItemName());
        type(search, R.id.supplierItemKeywordEdit, "cheese");
        tap(search, "搜索");
        waitFor(() -> screen(search).contains("没有找到含有“cheese”的商品"));
    }

    // ---- helpers ----

    private <T extends Activity> T next(HomeActivity home, Class<T> type, String label) {
        tap(home, label);
        return next(home, type);
    }

    /** Gives the shop a site or enterprise subscription, as a test's own call may, and lets home show it. */
    private void subscribe(HomeActivity home, String site, String enterprise) throws Exception {
        server.setSubscription(shopId(), site, null, enterprise, null);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(home);
        waitFor(() -> home.findViewById(R.id.homeActiveSiteEnterpriseButtonsView).getVisibility() == View.VISIBLE
                && AppGlobal.getInstance().shopHasValidEnterpriseSubscriptionOrTrial() == (enterprise != null));
    }

    private static JSONObject supplier(String id, String name) throws Exception {
        JSONObject row = new JSONObject().put("supplier_id", id).put("shop_id", shopId()).put("business_name", name);
        for (String key : new String[] {"contact_name", "contact_number", "email", "website", "address", "notes"}) {
            row.put(key, "");
        }
        return row;
    }

    /** An item row as the item screens store it. */
    private static JSONObject item(String id, String name, String supplierId, String categoryId, String sku) throws Exception {
        return new JSONObject().put("item_id", id).put("shop_id", shopId()).put("item_name", name).put("category_id", categoryId)
                .put("price", 3.5).put("pos_item_name", JSONObject.NULL).put("pos_price", JSONObject.NULL).put("on_sale_price", 0)
                .put("on_sale_expiry_date", "").put("pos_on_sale_price", JSONObject.NULL).put("pos_on_sale_expiry_date", JSONObject.NULL)
                .put("postage", "0").put("postage_template_id", "0").put("weight", 0).put("stock", 10).put("low_stock_threshold", "")
                .put("sku", sku).put("purchase_price", 1).put("supplier_id", supplierId).put("shop_tax_id", "0").put("thumbnail", "")
                .put("featured", "0").put("popular", "0").put("sell_by_weight", "0").put("suspended", "0").put("freeshipping_excluded", "0")
                .put("item_description_supported", "0").put("item_variations", new JSONArray()).put("item_description_items", new JSONArray())
                .put("expiring_items", new JSONArray());
    }

    private static String shopId() {
        return AppGlobal.getInstance().getShop().getShopId();
    }

    private static String screen(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static String rows(Activity activity, int listId) {
        ListView list = activity.findViewById(listId);
        shadowOf(list).populateItems();
        return texts(list);
    }

    private static void clickRow(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    /** Picks the entry with this title from the menu or list dialog on show. */
    private static void pick(String title) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            if (title.equals(dialog.getListView().getAdapter().getItem(i).toString())) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no entry " + title);
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
