/*
 * Runs the shop's category, item, item-property, customer and voucher screens end to end under
 * Robolectric against a seeded test server, and checks both what each screen shows and what the
 * server stores. Each test first calls oldSession, which signs up, fetches the default shop
 * through the static ServiceAdapter API and puts it into AppGlobal. It then seeds server tables
 * and starts a list screen, waiting until that screen has loaded, and walks on from screen to
 * screen with next and returnTo. The helpers at the bottom build seed rows (voucher, customer,
 * section, seedCategories) and open screens in a loaded state (the Loaded methods, openCustomer,
 * moreProperties). They also read lists back as newline-joined text through cellTexts. Every test
 * keeps the same order: session, then seed rows stamped with shopId(), then start the screen that
 * should show them.
 */
package com.cyvefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvefen.android.activities.CategoriesActivity;
import com.cyvefen.android.activities.ChangeCustomerNotesActivity;
import com.cyvefen.android.activities.ChangeCustomerPointsActivity;
import com.cyvefen.android.activities.CreateShopCustomerVoucherActivity;
import com.cyvefen.android.activities.EditItemDescriptionActivity;
import com.cyvefen.android.activities.FilterItemsActivity;
import com.cyvefen.android.activities.ItemDetailsMorePropertiesActivity;
import com.cyvefen.android.activities.ItemVariationsActivity;
import com.cyvefen.android.activities.ItemsActivity;
import com.cyvefen.android.activities.ShopCustomerDetailsActivity;
import com.cyvefen.android.activities.ShopCustomersActivity;
import com.cyvefen.android.activities.VoucherDetailsActivity;
import com.cyvefen.android.activities.VoucherLogDetailsActivity;
import com.cyvefen.android.activities.VouchersActivity;
import com.cyvefen.android.activity.EditItemPostageActivity;
import com.cyvefen.android.activity.category.CreateCategoryActivity;
import com.cyvefen.android.activity.category.EditCategoryActivity;
import com.cyvefen.android.activity.item.CreateItemActivity;
import com.cyvefen.android.activity.item.CreateItemVariationActivity;
import com.cyvefen.android.activity.item.EditItemOnSaleActivity;
import com.cyvefen.android.activity.item.EditItemStockActivity;
import com.cyvefen.android.activity.item.EditItemVariationActivity;
import com.cyvefen.android.activity.item.EditItemWeightActivity;
import com.cyvefen.android.activity.item.ItemStockLogActivity;
import com.cyvefen.android.activity.marketing.CreateVoucherActivity;
import com.cyvefen.android.activity.marketing.VoucherLogActivity;
import com.cyvefen.android.activity.item.EditItemNameActivity;
import com.cyvefen.android.activity.item.ItemDetailsActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.ShopItem;
import com.cyvefen.android.data.VoucherLogItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The oldest version's item, category, voucher and customer screens (package activities) against
 * the stand-in. The session and shop are loaded as the old start (RootActivity) loads them, through
 * the static ServiceAdapter API. The lists (categories, items, customers, vouchers) are started as
 * the start command's open: starts them (their opener, the old home screen, stays out); every other
 * screen is reached from the screen that opens it, except the item's more properties and a voucher
 * log entry, whose openers stay out too and which get the extras those openers hand over.
 */
public class OlderItemScreensTest extends StandInTestBase {

    // ---- categories ----

    @Test
    public void categoriesListWhatIsStored() throws Exception {
        // oldSession comes first in every test because the seed helpers stamp rows with shopId()
        // and the shop must already be in AppGlobal when screens start.
        oldSession("ann");
        // Started while no category exists, so only the empty message can satisfy the wait.
        CategoriesActivity empty = start(CategoriesActivity.class, null);
        waitFor(() -> screen(empty).contains("您没有创建任何商品种类"));
        // Rows are seeded after the empty check, and a second screen is started to read them, so
        // the assertion does not depend on the first screen noticing the new rows.
        seedCategories();
        CategoriesActivity categories = categoriesLoaded();
        // The order follows the seeded position field: Tea (position 1) comes before its
        // subcategory Green (position 2).
        assertEquals("Tea\nGreen\n", categoryNames(categories.findViewById(R.id.categoryListView)));
    }

    @Test
    public void categoryIsAdded() throws Exception {
        oldSession("ann");
        seedCategories();
        CategoriesActivity categories = categoriesLoaded();
        // Only the name is typed and no parent is picked; the last assertion checks that this is
        // stored as parent_category_id "0".
        tap(categories, "添加");
        CreateCategoryActivity create = next(categories, CreateCategoryActivity.class);
        type(create, R.id.createCategoryNameEdit, "Coffee");
        tap(create, "保存");
        waitFor(create::isFinishing);
        // Back on the list without restarting it, the new category leads, ahead of the seeded Tea
        // and Green.
        returnTo(create, categories);
        assertEquals("Coffee\nTea\nGreen\n", categoryNames(categories.findViewById(R.id.categoryListView)));
        // The record is found by its name because the server chooses its category_id.
        assertEquals("0", server.record("categories", "category_name", "Coffee").getString("parent_category_id"));
    }

    @Test
    public void categoryIsRenamedFromItsRow() throws Exception {
        oldSession("ann");
        seedCategories();
        CategoriesActivity categories = categoriesLoaded();
        ListView list = categories.findViewById(R.id.categoryListView);
        // The category list has no header, so position 1 is Green (id 8); its edit screen shows
        // Tea, the parent, in editCategoryText, while the name field holds what is renamed.
        clickRow(list, 1);
        EditCategoryActivity edit = next(categories, EditCategoryActivity.class);
        assertEquals("Tea", ((TextView) edit.findViewById(R.id.editCategoryText)).getText().toString());
        type(edit, R.id.editCategoryNameEdit, "Green tea");
        tap(edit, "保存");
        waitFor(edit::isFinishing);
        returnTo(edit, categories);
        assertEquals("Tea\nGreen tea\n", categoryNames(list));
        // The server check confirms the rename went to id 8 and not to the parent shown on the
        // edit screen.
        assertEquals("Green tea", server.record("categories", "category_id", "8").getString("category_name"));
    }

    @Test
    public void categoryIsDeletedByLongPressOrFromItsEditScreen() throws Exception {
        oldSession("ann");
        seedCategories();
        CategoriesActivity categories = categoriesLoaded();
        ListView list = categories.findViewById(R.id.categoryListView);
        // A category that holds another is kept, with the screen's own message.
        longPressRow(categories, list, 0);
        // Toasts are reset before this delete so that waitForToast can only match a message raised
        // by it.
        ShadowToast.reset();
        // The context menu is driven by a RoboMenuItem that carries only a title, so the screen
        // must pick its action from the title alone.
        categories.onContextItemSelected(new RoboMenuItem().setTitle("删除"));
        waitForToast("删除失败");
        assertEquals("Tea\nGreen\n", categoryNames(list));

        // Position 1 is Green (8), which holds no category, so this delete goes through; the test
        // waits for the server record to go and then for the list.
        longPressRow(categories, list, 1);
        categories.onContextItemSelected(new RoboMenuItem().setTitle("删除"));
        waitFor(() -> server.record("categories", "category_id", "8") == null);
        waitFor(() -> categoryNames(list).equals("Tea\n"));

        // With Green gone, Tea is the only row, at position 0; its edit screen's delete needs the
        // confirmation dialog accepted before the screen finishes.
        clickRow(list, 0);
        EditCategoryActivity edit = next(categories, EditCategoryActivity.class);
        tap(edit, "删除");
        confirm();
        waitFor(edit::isFinishing);
        returnTo(edit, categories);
        assertNull(server.record("categories", "category_id", "7"));
        // Once the last category is gone, the empty message from the first test shows again on the
        // same list.
        assertTrue(screen(categories).contains("您没有创建任何商品种类"));
    }

    // ---- items ----

    @Test
    public void itemsListWhatIsStored() throws Exception {
        oldSession("ann");
        seedCategories();
        // Green tea gets an explicit price of 12.5 and category 8; Black tea is marked suspended,
        // which the list shows as 已下架 instead of 销售中.
        seed("items", itemRow("30", "Green tea", "", "8").put("price", 12.5), itemRow("31", "Black tea", "", "7").put("suspended", "1"));
        ItemsActivity items = itemsLoaded();
        // Each row yields four texts: name, price with two decimals (12.5 as 12.50), state and
        // currency. Rows run highest item_id first, so 31 comes before 30, and Black tea's 2.00 is
        // the price itemRow gives when none is put.
        assertEquals("Black tea\n2.00\n已下架\n美元 (USD)\nGreen tea\n12.50\n销售中\n美元 (USD)\n", rows(items.findViewById(R.id.itemsListView)));
    }

    @Test
    public void itemIsAddedThroughTheCreateScreen() throws Exception {
        oldSession("ann");
        seed("items", itemRow("30", "Green tea", "", "0"));
        ItemsActivity items = itemsLoaded();
        click(items, R.id.itemsAddButton);
        CreateItemActivity create = next(items, CreateItemActivity.class);
        // Waiting for the category text to leave 加载中 ensures the create screen's category load has
        // answered before the form is used.
        waitFor(() -> !((TextView) create.findViewById(R.id.createItemCategoryText)).getText().toString().equals("加载中"));
        // The name is not typed on the create screen itself: tapping its name text opens a
        // separate name editor, whose save hands the name back.
        click(create, R.id.createItemNameText);
        EditItemNameActivity name = next(create, EditItemNameActivity.class);
        type(name, R.id.editItemNameEdit, "Oolong");
        tap(name, "保存");
        returnTo(name, create);
        // Toasts are reset so the wait below can tell a fresh failure toast from an older one; the
        // wait ends on either outcome, and the assertions then show which one happened.
        ShadowToast.reset();
        tap(create, "保存");
        waitFor(() -> create.isFinishing() || lastToast() != null);
        returnTo(create, items);
        // startsWith checks only that Oolong is listed first, ahead of the seeded Green tea.
        assertTrue(rows(items.findViewById(R.id.itemsListView)).startsWith("Oolong\n"));
        // The stored item must carry the shop_id of the shop created for ann, looked up on the
        // server by its shop_code.
        assertEquals(server.record("shops", "shop_code", "ann-shop").getString("shop_id"), server.record("items", "item_name", "Oolong").getString("shop_id"));
    }

    @Test
    public void itemOpensItsDetailsWhichHandBackTheItemOrItsDeletion() throws Exception {
        oldSession("ann");
        seed("items", itemRow("30", "Green tea", "", "0"), itemRow("31", "Black tea", "", "0"));
        ItemsActivity items = itemsLoaded();
        ListView list = items.findViewById(R.id.itemsListView);
        // Row 0 is the search header.
        clickRow(list, 2);
        // Position 2 is the second item row, Green tea, because the list shows Black tea (31)
        // above it.
        ItemDetailsActivity details = next(items, ItemDetailsActivity.class);
        // Backing out of the details without changes must leave both rows as they were.
        details.onBackPressed();
        returnTo(details, items);
        assertEquals("Black tea\nGreen tea\n", names(list));

        // Position 1 is Black tea (31), deleted through the details' delete button and its
        // confirmation.
        clickRow(list, 1);
        details = next(items, ItemDetailsActivity.class);
        click(details, R.id.itemDetailsDeleteButton);
        confirm();
        // The reassigned details variable is copied into a local because a lambda can only capture
        // effectively final locals.
        ItemDetailsActivity deleting = details;
        waitFor(deleting::isFinishing);
        returnTo(deleting, items);
        assertEquals("Green tea\n", names(list));
        assertNull(server.record("items", "item_id", "31"));
    }

    @Test
    public void itemIsDeletedByLongPress() throws Exception {
        oldSession("ann");
        seed("items", itemRow("30", "Green tea", "", "0"), itemRow("31", "Black tea", "", "0"));
        ItemsActivity items = itemsLoaded();
        ListView list = items.findViewById(R.id.itemsListView);
        // Position 1 is the first item row under the search header, Black tea (31); its menu's 删除
        // entry removes it from the list and the server.
        longPressRow(items, list, 1);
        items.onContextItemSelected(new RoboMenuItem().setTitle("删除"));
        waitFor(() -> names(list).equals("Green tea\n"));
        assertNull(server.record("items", "item_id", "31"));
    }

    @Test
    public void theFilterButtonOffersItsOwnMenuAfterARowsMenuWasClosed() throws Exception {
        oldSession("ann");
        seed("items", itemRow("30", "Green tea", "", "0"));
        ItemsActivity items = itemsLoaded();
        ListView list = items.findViewById(R.id.itemsListView);
        // The row's long press leaves its own menu as the latest dialog, holding only 删除 and 取消.
        longPressRow(items, list, 1);
        assertEquals("删除 取消", menuTitles((AlertDialog) ShadowDialog.getLatestDialog()));
        // After the row menu is cancelled, a long click on the settings button must offer only its
        // own three entries and none of the row's.
        ShadowDialog.getLatestDialog().cancel();
        items.findViewById(R.id.itemsSettingsButton).performLongClick();
        assertEquals("筛选商品 切换货币 返回", menuTitles((AlertDialog) ShadowDialog.getLatestDialog()));
    }

    @Test
    public void itemsAreSearchedByKeywordsAndTheSearchIsCancelled() throws Exception {
        oldSession("ann");
        seed("items", itemRow("30", "Green tea", "", "0"), itemRow("31", "Black tea", "", "0"), itemRow("32", "Mug", "", "0"));
        ItemsActivity items = itemsLoaded();
        ListView list = items.findViewById(R.id.itemsListView);
        EditText search = items.findViewById(R.id.itemsSearchText);
        // Setting the text does not search; onEditorAction with IME_ACTION_SEARCH sends the
        // search, as the keyboard's search key would.
        search.setText("tea");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The keyword matches part of the name, so tea finds Black tea and Green tea but not Mug.
        waitFor(() -> names(list).equals("Black tea\nGreen tea\n"));

        search.setText("cup");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A keyword that matches nothing shows the not-found message instead of rows.
        waitFor(() -> screen(items).contains("没有找到商品"));

        // Cancelling the search brings back the whole list in its usual order, with Mug (32)
        // first.
        click(items, R.id.itemsSearchCancelButton);
        waitFor(() -> names(list).equals("Mug\nBlack tea\nGreen tea\n"));
    }

    @Test
    public void itemsAreFilteredByCategoryAndState() throws Exception {
        oldSession("ann");
        seedCategories();
        // Green tea is in Green (8), Black tea is in Tea (7) and featured, and Mug is in no
        // category (0) and suspended, so each filter round leaves a different set.
        seed("items", itemRow("30", "Green tea", "", "8"), itemRow("31", "Black tea", "", "7").put("featured", "1"), itemRow("32", "Mug", "", "0").put("suspended", "1"));
        ItemsActivity items = itemsLoaded();
        ListView list = items.findViewById(R.id.itemsListView);

        // Each round opens the filter afresh from the settings button, picks entries from its
        // menus by title and confirms with OK before returning to the list.
        FilterItemsActivity filter = openFilter(items);
        click(filter, R.id.filterItemsCategoryButton);
        filter.onContextItemSelected(new RoboMenuItem().setTitle("Tea"));
        tap(filter, "OK");
        returnTo(filter, items);
        // A category holds its subcategories' items.
        waitFor(() -> names(list).equals("Black tea\nGreen tea\n"));

        filter = openFilter(items);
        // The filter reopens on the category chosen last time, so its choices persist between
        // openings.
        assertEquals("Tea", ((TextView) filter.findViewById(R.id.filterItemsCategoryButton)).getText().toString());
        click(filter, R.id.filterItemsCategoryButton);
        // 全部 clears the category and 推荐 keeps only featured items, which leaves Black tea.
        filter.onContextItemSelected(new RoboMenuItem().setTitle("全部"));
        click(filter, R.id.filterItemsStateButton);
        filter.onContextItemSelected(new RoboMenuItem().setTitle("推荐"));
        tap(filter, "OK");
        returnTo(filter, items);
        waitFor(() -> names(list).equals("Black tea\n"));

        filter = openFilter(items);
        click(filter, R.id.filterItemsStateButton);
        // Only the state changes here; the category is still 全部 from the previous round, so only
        // the suspended Mug is left.
        filter.onContextItemSelected(new RoboMenuItem().setTitle("已下架"));
        tap(filter, "OK");
        returnTo(filter, items);
        waitFor(() -> names(list).equals("Mug\n"));

        // Back leaves the filter as it was.
        filter = openFilter(items);
        // The state is switched to 全部, but the screen is left with 返回 instead of OK, so the
        // Mug-only filter must stay in force.
        click(filter, R.id.filterItemsStateButton);
        filter.onContextItemSelected(new RoboMenuItem().setTitle("全部"));
        tap(filter, "返回");
        returnTo(filter, items);
        assertEquals("Mug\n", names(list));
    }

    @Test
    public void itemsPageInAsTheListIsScrolled() throws Exception {
        oldSession("ann");
        // 25 rows exceed the first page of 20 by 5, so the second page must add exactly 5.
        JSONObject[] rows = new JSONObject[25];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = itemRow(String.valueOf(100 + i), "Item " + (100 + i), "", "0");
        }
        seed("items", rows);
        ItemsActivity items = itemsLoaded();
        ListView list = items.findViewById(R.id.itemsListView);
        // The count leaves out the search header and any loading footer, so it counts only item
        // rows.
        assertEquals(20, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        // Selecting the last position and populating the shadow list brings the end of the list
        // into view, which is what the test relies on to ask for the next page.
        list.setSelection(list.getAdapter().getCount() - 1);
        shadowOf(list).populateItems();
        waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 25);
        // With all 25 rows loaded there is nothing left to page in, so no footer remains.
        assertEquals(0, list.getFooterViewsCount());
    }

    @Test
    public void aSearchWhileTheNextPageLoadsListsOnlyWhatItFinds() throws Exception {
        oldSession("ann");
        // 26 rows: 25 numbered items plus Green tea, so after the first page of 20 more rows
        // remain when the search starts.
        JSONObject[] rows = new JSONObject[26];
        for (int i = 0; i < 25; i++) {
            rows[i] = itemRow(String.valueOf(100 + i), "Item " + (100 + i), "", "0");
        }
        rows[25] = itemRow("30", "Green tea", "", "0");
        seed("items", rows);
        ItemsActivity items = itemsLoaded();
        ListView list = items.findViewById(R.id.itemsListView);
        // Scrolling to the end requests the next page of the unfiltered list just before the
        // search is sent.
        list.setSelection(list.getAdapter().getCount() - 1);
        shadowOf(list).populateItems();
        // The search is sent while the next page of the whole list is still on its way.
        EditText search = items.findViewById(R.id.itemsSearchText);
        search.setText("tea");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Waiting for Green tea and then asserting it is the only row checks that a late page of
        // the unfiltered list is not appended to the search results.
        waitFor(() -> names(list).contains("Green tea"));
        assertEquals("Green tea\n", names(list));
    }

    @Test
    public void itemPricesSwitchToTheExchangeCurrency() throws Exception {
        oldSession("ann");
        // Sets the shop's exchange currency to CNY with a stored rate of 7 from USD.
        exchangeCurrency("CNY", "7");
        seed("items", itemRow("30", "Green tea", "", "0").put("price", 2.5));
        ItemsActivity items = itemsLoaded();
        ListView list = items.findViewById(R.id.itemsListView);
        // Before the switch, prices are shown in the sale currency, USD.
        assertEquals("Green tea\n2.50\n销售中\n美元 (USD)\n", rows(list));
        click(items, R.id.itemsSettingsButton);
        // The switch takes effect at once, since the list is read straight after without any wait:
        // 2.5 × 7 gives 17.50.
        items.onContextItemSelected(new RoboMenuItem().setTitle("切换货币"));
        assertEquals("Green tea\n17.50\n销售中\n人民币 (CNY)\n", rows(list));
    }

    @Test
    public void itemPricesSwitchToTheExchangeCurrencyAtTheLiveRateWhereTheShopHasNoRate() throws Exception {
        oldSession("ann");
        // Only the currency is set and no rate is stored for it, so the screen has to get a rate
        // elsewhere.
        exchangeCurrency("CNY", null);
        seed("items", itemRow("30", "Green tea", "", "0").put("price", 2.5));
        ItemsActivity items = itemsLoaded();
        click(items, R.id.itemsSettingsButton);
        items.onContextItemSelected(new RoboMenuItem().setTitle("切换货币"));
        // 17.75 ÷ 2.5 is 7.1, so the rate applied here is 7.1 and not the stored 7 of the previous
        // test.
        assertEquals("Green tea\n17.75\n销售中\n人民币 (CNY)\n", rows(items.findViewById(R.id.itemsListView)));
    }

    // ---- an item's more properties ----

    @Test
    public void morePropertiesEditTheWeight() throws Exception {
        oldSession("ann");
        seed("items", itemRow("30", "Green tea", "", "0"));
        // moreProperties loads the item through ServiceAdapter and starts the screen with it
        // directly, handing over the extras its opener would.
        ItemDetailsMorePropertiesActivity more = moreProperties("30");
        // Rows on this screen are reached by tapping their label, here Weight.
        tap(more, "Weight");
        EditItemWeightActivity weight = next(more, EditItemWeightActivity.class);
        type(weight, R.id.editItemWeightEdit, "1.5");
        click(weight, R.id.editItemWeightSaveButton);
        waitFor(weight::isFinishing);
        returnTo(weight, more);
        // The screen shows the weight as typed, 1.5, while the server stores it as a number.
        assertEquals("1.5", text(more, R.id.itemDetailsMorePropertiesWeightText));
        assertEquals(1.5, server.record("items", "item_id", "30").getDouble("weight"), 0);
    }

    @Test
    public void morePropertiesEditThePostage() throws Exception {
        oldSession("ann");
        seed("items", itemRow("30", "Green tea", "", "0"));
        ItemDetailsMorePropertiesActivity more = moreProperties("30");
        tap(more, "邮费");
        EditItemPostageActivity postage = next(more, EditItemPostageActivity.class);
        type(postage, R.id.editItemPostageEdit, "3.5");
        click(postage, R.id.editItemPostageSaveButton);
        waitFor(postage::isFinishing);
        returnTo(postage, more);
        // Postage 3.5 is both shown and stored with two decimals, 3.50, unlike the weight.
        assertEquals("3.50", text(more, R.id.itemDetailsMorePropertiesPostageText));
        assertEquals("3.50", server.record("items", "item_id", "30").getString("postage"));
    }

    @Test
    public void morePropertiesEditTheOnSalePrice() throws Exception {
        oldSession("ann");
        seed("items", itemRow("30", "Green tea", "", "0"));
        ItemDetailsMorePropertiesActivity more = moreProperties("30");
        // An item without a sale price shows 未开启.
        assertEquals("未开启", text(more, R.id.itemDetailsMorePropertiesOnSaleText));
        tap(more, "On销售");
        EditItemOnSaleActivity onSale = next(more, EditItemOnSaleActivity.class);
        type(onSale, R.id.editItemOnSalePriceEdit, "1.8");
        // The expiry is set through the date picker and not typed.
        pickDate(onSale, R.id.editItemOnSaleExpiryText, "2030-01-01");
        click(onSale, R.id.editItemOnSaleSaveButton);
        waitFor(onSale::isFinishing);
        returnTo(onSale, more);
        // The summary joins the expiry date, the sale price with two decimals and the display
        // currency USD handed over by moreProperties.
        assertEquals("2030-01-01之前价格1.80美元 (USD)", text(more, R.id.itemDetailsMorePropertiesOnSaleText));
        JSONObject stored = server.record("items", "item_id", "30");
        assertEquals(1.8, stored.getDouble("on_sale_price"), 0);
        assertEquals("2030-01-01", stored.getString("on_sale_expiry_date"));
    }

    @Test
    public void morePropertiesEditTheStockWhoseChangeIsLogged() throws Exception {
        oldSession("ann");
        seed("items", itemRow("30", "Green tea", "", "0"));
        ItemDetailsMorePropertiesActivity more = moreProperties("30");
        tap(more, "库存");
        EditItemStockActivity stock = next(more, EditItemStockActivity.class);
        type(stock, R.id.editItemStockEdit, "12");
        click(stock, R.id.editItemStockSaveButton);
        waitFor(stock::isFinishing);
        returnTo(stock, more);
        // The stock text shows the number as a double, 12.0, while the log below shows three
        // decimals.
        assertEquals("12.0", text(more, R.id.itemDetailsMorePropertiesStockText));
        assertEquals(12, server.record("items", "item_id", "30").getDouble("stock"), 0);

        // The stock log is opened after the save, so it must already list the manual change just
        // made.
        tap(more, "库存记录");
        ItemStockLogActivity log = next(more, ItemStockLogActivity.class);
        ListView list = log.findViewById(R.id.itemStockLogListView);
        // endsWith leaves the log's earlier rows unchecked; the last row holds the new level
        // 12.000 and the manual addition of 7.000.
        waitFor(() -> rows(list).endsWith("12.000\n手动加库存 7.000\n"));
    }

    @Test
    public void morePropertiesShowPricesInTheExchangeCurrency() throws Exception {
        oldSession("ann");
        exchangeCurrency("CNY", "7");
        seed("items", itemRow("30", "Green tea", "", "0").put("postage", "2"));
        // A rate of 7 is handed in as the exchangeRate extra, as the opener would pass it.
        ItemDetailsMorePropertiesActivity more = moreProperties("30", 7);
        assertEquals("2.00", text(more, R.id.itemDetailsMorePropertiesPostageText));
        click(more, R.id.itemDetailsMorePropertiesCurrencyButton);
        assertEquals("人民币 (CNY)", text(more, R.id.itemDetailsMorePropertiesCurrencyButton));
        // With the button switched to CNY, postage 2 × 7 gives 14.00; pressing the button again
        // returns to USD and 2.00.
        assertEquals("14.00", text(more, R.id.itemDetailsMorePropertiesPostageText));
        click(more, R.id.itemDetailsMorePropertiesCurrencyButton);
        assertEquals("2.00", text(more, R.id.itemDetailsMorePropertiesPostageText));
    }

    @Test
    public void morePropertiesHandBackTheItemOnlyWhenSomethingChanged() throws Exception {
        oldSession("ann");
        seed("items", itemRow("30", "Green tea", "", "0"));
        // A screen closed without edits finishes with RESULT_CANCELED, so its opener has nothing
        // to take back.
        ItemDetailsMorePropertiesActivity unchanged = moreProperties("30");
        tap(unchanged, "返回");
        assertTrue(unchanged.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unchanged).getResultCode());

        ItemDetailsMorePropertiesActivity more = moreProperties("30");
        tap(more, "Weight");
        EditItemWeightActivity weight = next(more, EditItemWeightActivity.class);
        type(weight, R.id.editItemWeightEdit, "2");
        click(weight, R.id.editItemWeightSaveButton);
        waitFor(weight::isFinishing);
        returnTo(weight, more);
        // After a weight change, back finishes with RESULT_OK and puts the updated ItemItem under
        // itemItem, carrying weight 2.0.
        more.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(more).getResultCode());
        assertEquals(2.0, ((ItemItem) shadowOf(more).getResultIntent().getSerializableExtra("itemItem")).getWeight(), 0);
    }

    @Test
    public void descriptionIsTheFirstTextSectionOrAddsOne() throws Exception {
        oldSession("ann");
        seed("items", itemRow("30", "Green tea", "", "0"), itemRow("31", "Black tea", "", "0"));
        // Item 30 has an image section and two text sections; the screen edits only the first text
        // section (51) and leaves 52 and the image section unchanged.
        server.seed(new JSONObject().put("item_description_items", new JSONArray()
                .put(section("50", "30", "image", "")).put(section("51", "30", "text", "Old leaves")).put(section("52", "30", "text", "Steep 3 min"))));
        // saveDescription checks the text the screen opens on, saves the new text and returns what
        // a fresh opening shows.
        assertEquals("Spring leaves", saveDescription("30", "Old leaves", "Spring leaves"));
        assertEquals("Spring leaves", server.record("item_description_items", "section_id", "51").getString("text_content"));
        assertEquals("Steep 3 min", server.record("item_description_items", "section_id", "52").getString("text_content"));
        assertEquals("", server.record("item_description_items", "section_id", "50").getString("text_content"));

        // An item without a text section gains one; the screen opens next on what was stored.
        assertEquals("Strong", saveDescription("31", "", "Strong"));
        // The section added for item 31 is found by its item id, because the server chooses its
        // section_id.
        JSONObject added = server.record("item_description_items", "item_id", "31");
        assertEquals("text", added.getString("content_type"));
        // The second save for item 31 opens on Strong, so the added section is reused and updated
        // rather than a second one being created.
        assertEquals("Stronger", saveDescription("31", "Strong", "Stronger"));
        assertEquals("Stronger", server.record("item_description_items", "section_id", added.getString("section_id")).getString("text_content"));
    }

    @Test
    public void descriptionThatIsNotSavedKeepsTheScreenWithItsMessage() throws Exception {
        oldSession("ann");
        seed("items", itemRow("30", "Green tea", "", "0"));
        // The item has a single text section holding Old leaves, so a failed save shows as the
        // record still holding that text.
        server.seed(new JSONObject().put("item_description_items", new JSONArray().put(section("51", "30", "text", "Old leaves"))));
        ItemDetailsMorePropertiesActivity more = moreProperties("30");
        tap(more, "商品介绍");
        EditItemDescriptionActivity edit = next(more, EditItemDescriptionActivity.class);
        // The current action takes no empty text.
        type(edit, R.id.editItemDescriptionEdit, "");
        // Toasts are reset so the wait can only match the failure message of this save.
        ShadowToast.reset();
        click(edit, R.id.editItemDescriptionSaveButton);
        waitForToast("商品描述更新失败，如果问题持续出现，请查看是否有版本更新，或联系我们。");
        assertFalse(edit.isFinishing());
        // After the failure the save button is enabled again, so the user can retry from the same
        // screen.
        assertTrue(edit.findViewById(R.id.editItemDescriptionSaveButton).isEnabled());
        assertEquals("Old leaves", server.record("item_description_items", "section_id", "51").getString("text_content"));
    }

    @Test
    public void variationsAreAddedEditedAndDeleted() throws Exception {
        oldSession("ann");
        seed("items", itemRow("30", "Green tea", "", "0"));
        ItemDetailsMorePropertiesActivity more = moreProperties("30");
        // The variation count on the more-properties screen starts at 0.
        assertEquals("0", text(more, R.id.itemDetailsMorePropertiesVariationText));
        tap(more, "Variation");
        ItemVariationsActivity variations = next(more, ItemVariationsActivity.class);
        assertTrue(screen(variations).contains("您没有创建任何规格选项"));
        ListView list = variations.findViewById(R.id.itemVariationListView);

        // Each pass adds a variation priced 3, Small before Big.
        for (String value : new String[]{"Small", "Big"}) {
            tap(variations, "添加");
            CreateItemVariationActivity create = next(variations, CreateItemVariationActivity.class);
            type(create, R.id.createItemVariationValueEdit, value);
            type(create, R.id.createItemVariationPriceEdit, "3");
            tap(create, "保存");
            waitFor(create::isFinishing);
            returnTo(create, variations);
        }
        // The newest variation is listed first, so Big sits above Small.
        assertEquals("Big\nSmall\n", cellTexts(list, R.id.itemVariationCellValueText));

        // The second row is edited, not the first.
        clickRow(list, 1);
        // Position 1 is Small, which the edit screen must open on.
        EditItemVariationActivity edit = next(variations, EditItemVariationActivity.class);
        assertEquals("Small", ((EditText) edit.findViewById(R.id.editItemVariationValueEdit)).getText().toString());
        type(edit, R.id.editItemVariationValueEdit, "Tiny");
        tap(edit, "保存");
        waitFor(edit::isFinishing);
        returnTo(edit, variations);
        assertEquals("Big\nTiny\n", cellTexts(list, R.id.itemVariationCellValueText));

        // Position 0 is Big, deleted from its edit screen once the confirmation is accepted.
        clickRow(list, 0);
        edit = next(variations, EditItemVariationActivity.class);
        tap(edit, "删除");
        confirm();
        // Copied to an effectively final local so the lambda below can capture it.
        EditItemVariationActivity deleting = edit;
        waitFor(deleting::isFinishing);
        returnTo(deleting, variations);
        assertEquals("Tiny\n", cellTexts(list, R.id.itemVariationCellValueText));
        // Only the renamed Tiny is left on the server, still tied to item 30.
        assertEquals("30", server.record("item_variations", "variation_value", "Tiny").getString("item_id"));
        assertNull(server.record("item_variations", "variation_value", "Big"));
        assertNull(server.record("item_variations", "variation_value", "Small"));

        // Leaving the variations list updates the count on the more-properties screen to 1.
        variations.onBackPressed();
        returnTo(variations, more);
        assertEquals("1", text(more, R.id.itemDetailsMorePropertiesVariationText));
    }

    @Test
    public void variationWithAPostageTemplateOpensForEditing() throws Exception {
        oldSession("ann");
        seed("items", itemRow("30", "Green tea", "", "0"));
        // The variation points at postage template 70, which this test never seeds as a template
        // row.
        seed("item_variations", variationRow("50", "30", "Big", 2, 1, "GT-BIG").put("postage_template_id", "70"));
        ItemDetailsMorePropertiesActivity more = moreProperties("30");
        tap(more, "Variation");
        ItemVariationsActivity variations = next(more, ItemVariationsActivity.class);
        // The old screen hands over no postage templates; the variation's own template still opens.
        clickRow(variations.findViewById(R.id.itemVariationListView), 0);
        EditItemVariationActivity edit = next(variations, EditItemVariationActivity.class);
        assertEquals("Big", ((EditText) edit.findViewById(R.id.editItemVariationValueEdit)).getText().toString());
    }

    @Test
    public void variationIsAddedToAnItemThatHasAPostageTemplate() throws Exception {
        oldSession("ann");
        // Template 71 belongs to the shop and is set on the item, so the variation is added to an
        // item that has a template.
        server.seed(new JSONObject().put("item_postage_templates", new JSONArray().put(new JSONObject()
                .put("item_postage_template_id", "71").put("shop_id", shopId()).put("template_name", "大件"))));
        seed("items", itemRow("30", "Sofa", "", "0").put("postage_template_id", "71"));
        ItemDetailsMorePropertiesActivity more = moreProperties("30");
        tap(more, "Variation");
        ItemVariationsActivity variations = next(more, ItemVariationsActivity.class);
        tap(variations, "添加");
        CreateItemVariationActivity create = next(variations, CreateItemVariationActivity.class);
        type(create, R.id.createItemVariationValueEdit, "Large");
        type(create, R.id.createItemVariationPriceEdit, "30");
        tap(create, "保存");
        waitFor(create::isFinishing);
        returnTo(create, variations);
        assertEquals("Large\n", cellTexts(variations.findViewById(R.id.itemVariationListView), R.id.itemVariationCellValueText));
        // The new variation is stored for item 30 with the value Large.
        assertEquals("30", server.record("item_variations", "variation_value", "Large").getString("item_id"));
    }

    // ---- customers ----

    @Test
    public void customersListWhatIsStored() throws Exception {
        oldSession("ann");
        // Started before any customer is seeded so that the empty message shows; the seeded rows
        // are then read through a new screen.
        ShopCustomersActivity empty = start(ShopCustomersActivity.class, null);
        waitFor(() -> screen(empty).contains("您暂时还没有任何客户"));
        seed("customers", customer("60", "Cat", "120"), customer("61", "Dan", "0"));
        ShopCustomersActivity customers = customersLoaded();
        // Each row yields name and phone, email, and points; Dan (61) comes before Cat (60),
        // highest id first, and phone and email are built by the customer helper.
        assertEquals("Dan 555-61\ndan@example.com\n0\nCat 555-60\ncat@example.com\n120\n", rows(customers.findViewById(R.id.shopCustomersListView)));
    }

    @Test
    public void customersPageInAsTheListIsScrolled() throws Exception {
        oldSession("ann");
        // 25 customers exceed the first page of 20; the count below leaves out the list's header
        // and footer, as for items.
        JSONObject[] rows = new JSONObject[25];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = customer(String.valueOf(100 + i), "Buyer " + i, "0");
        }
        seed("customers", rows);
        ShopCustomersActivity customers = customersLoaded();
        ListView list = customers.findViewById(R.id.shopCustomersListView);
        assertEquals(20, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        list.setSelection(list.getAdapter().getCount() - 1);
        shadowOf(list).populateItems();
        waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 25);
        assertEquals(0, list.getFooterViewsCount());
    }

    @Test
    public void customerNameAndPhoneAreSaved() throws Exception {
        oldSession("ann");
        seed("customers", customer("60", "Cat", "120"));
        ShopCustomersActivity customers = customersLoaded();
        // Row 1 is the first customer under the header.
        ShopCustomerDetailsActivity details = openCustomer(customers, 1);
        type(details, R.id.shopCustomerDetailsNameEdit, "Catherine");
        type(details, R.id.shopCustomerDetailsPhoneEdit, "555-99");
        tap(details, "保存");
        waitFor(details::isFinishing);
        returnTo(details, customers);
        // The returned list shows the saved name and phone without being started again.
        assertEquals("Catherine 555-99\ncat@example.com\n120\n", rows(customers.findViewById(R.id.shopCustomersListView)));
        JSONObject stored = server.record("customers", "shop_customer_id", "60");
        assertEquals("Catherine", stored.getString("customer_name"));
        assertEquals("555-99", stored.getString("customer_phone"));
    }

    @Test
    public void customerNotesAreChangedAndSaved() throws Exception {
        oldSession("ann");
        seed("customers", customer("60", "Cat", "120"));
        ShopCustomerDetailsActivity details = openCustomer(customersLoaded(), 1);
        tap(details, "备注");
        ChangeCustomerNotesActivity notes = next(details, ChangeCustomerNotesActivity.class);
        // The notes screen opens on the notes that the customer helper seeds.
        assertEquals("likes green tea", ((EditText) notes.findViewById(R.id.changeCustomerNotesContentEditText)).getText().toString());
        type(notes, R.id.changeCustomerNotesContentEditText, "likes oolong");
        // OK hands the notes back only to the details screen; they reach the server once the
        // details are saved.
        tap(notes, "OK");
        returnTo(notes, details);
        assertEquals("likes oolong", text(details, R.id.shopCustomerDetailsNotesText));
        tap(details, "保存");
        waitFor(details::isFinishing);
        assertEquals("likes oolong", server.record("customers", "shop_customer_id", "60").getString("notes"));
    }

    @Test
    public void customerPointsAreAddedAndDeducted() throws Exception {
        oldSession("ann");
        seed("customers", customer("60", "Cat", "120"));
        ShopCustomersActivity customers = customersLoaded();
        ShopCustomerDetailsActivity details = openCustomer(customers, 1);
        // 120 + 30 gives 150, then 150 − 50 gives 100, which is also what the server stores.
        changePoints(details, "手动增加积分", "30");
        assertEquals("150", text(details, R.id.shopCustomerDetailsPointsText));
        changePoints(details, "手动扣除积分", "50");
        assertEquals("100", text(details, R.id.shopCustomerDetailsPointsText));
        assertEquals("100", server.record("customers", "shop_customer_id", "60").getString("points"));
        ListView log = details.findViewById(R.id.shopCustomerDetailsListView);
        // The point log lists the newest change first: −50 with balance 100, then 30 with balance
        // 150.
        waitFor(() -> cellTexts(log, R.id.customerPointLogCellPointsText).equals("-50\n30\n"));
        assertEquals("100\n150\n", cellTexts(log, R.id.customerPointLogCellBalanceText));
        assertEquals("手动扣除 -50 积分\n手动增加 30 积分\n", cellTexts(log, R.id.customerPointLogCellLogText));

        // Going back must leave the customer list showing the new balance of 100.
        details.onBackPressed();
        returnTo(details, customers);
        assertEquals("Cat 555-60\ncat@example.com\n100\n", rows(customers.findViewById(R.id.shopCustomersListView)));
    }

    @Test
    public void customerPointChangesAreChecked() throws Exception {
        oldSession("ann");
        // The customer holds 20 points, so the deduction of 25 tried below exceeds the balance.
        seed("customers", customer("60", "Cat", "20"));
        ShopCustomerDetailsActivity details = openCustomer(customersLoaded(), 1);
        click(details, R.id.shopCustomerDetailsChangePointsButton);
        details.onContextItemSelected(new RoboMenuItem().setTitle("手动扣除积分"));
        ChangeCustomerPointsActivity points = next(details, ChangeCustomerPointsActivity.class);
        // Empty, fractional and negative values are each refused by the screen with a toast before
        // anything is sent; lastToast is read at once, without waiting.
        tap(points, "OK");
        assertEquals("请输入积分", lastToast());
        type(points, R.id.changeCustomerPointsValueEditText, "1.5");
        tap(points, "OK");
        assertEquals("积分必须是整数", lastToast());
        type(points, R.id.changeCustomerPointsValueEditText, "-5");
        tap(points, "OK");
        assertEquals("填入的积分不能小于0，扣除积分前面不需要添加负号（-）。", lastToast());
        // More than the customer has: the stand-in refuses and the screen says so.
        type(points, R.id.changeCustomerPointsValueEditText, "25");
        tap(points, "OK");
        waitForToast("更改积分失败。");
        assertFalse(points.isFinishing());
        // The server still holds 20 points after the refused deduction.
        assertEquals("20", server.record("customers", "shop_customer_id", "60").getString("points"));
    }

    @Test
    public void customerExchangesPointsForAVoucher() throws Exception {
        oldSession("ann");
        seed("customers", customer("60", "Cat", "120"));
        ShopCustomerDetailsActivity details = openCustomer(customersLoaded(), 1);
        CreateShopCustomerVoucherActivity voucher = openVoucher(details);
        // 20 points buy a cash voucher worth 5 with a minimum purchase of 50 and stock 2; 120 − 20
        // leaves 100 points.
        fillVoucher(voucher, "20", "5", "50", "2");
        tap(voucher, "保存");
        waitFor(voucher::isFinishing);
        returnTo(voucher, details);
        assertEquals("100", text(details, R.id.shopCustomerDetailsPointsText));
        JSONObject stored = server.record("vouchers", "customer_id", "60");
        // No type is picked, so the voucher is CASH; the expiry is the 2030-01-01 that fillVoucher
        // picks.
        assertEquals("CASH", stored.getString("voucher_type"));
        assertEquals(5, stored.getDouble("voucher_value"), 0);
        assertEquals(50, stored.getDouble("minimum_purchase"), 0);
        assertEquals("2", stored.getString("stock"));
        assertEquals("2030-01-01", stored.getString("expired_date"));
        assertEquals("100", server.record("customers", "shop_customer_id", "60").getString("points"));
        ListView log = details.findViewById(R.id.shopCustomerDetailsListView);
        // The exchange is logged as a point change of −20.
        waitFor(() -> cellTexts(log, R.id.customerPointLogCellPointsText).equals("-20\n"));
    }

    @Test
    public void customerVoucherFormIsChecked() throws Exception {
        oldSession("ann");
        seed("customers", customer("60", "Cat", "10"));
        ShopCustomerDetailsActivity details = openCustomer(customersLoaded(), 1);
        CreateShopCustomerVoucherActivity voucher = openVoucher(details);
        // The checks fire in order: points must be a whole number, then the value must be below
        // the minimum (60 against 50), then a discount must lie between 1 and 9.99, then the stock
        // must be above 0.
        type(voucher, R.id.createShopCustomerVoucherPointsEdit, "x");
        tap(voucher, "保存");
        assertEquals("扣除积分必须是整数", lastToast());
        fillVoucher(voucher, "5", "60", "50", "1");
        tap(voucher, "保存");
        assertEquals("优惠数值必须小于最低消费", lastToast());
        click(voucher, R.id.createShopCustomerVoucherTypeButton);
        // Switching to 折扣券 keeps the value at 60, which is outside the discount range.
        voucher.onContextItemSelected(new RoboMenuItem().setTitle("折扣券"));
        tap(voucher, "保存");
        assertEquals("折扣要在 1 和 9.99折之间", lastToast());
        type(voucher, R.id.createShopCustomerVoucherStockEdit, "0");
        // 8.5 is a valid discount, so only the stock of 0 is left to fail.
        type(voucher, R.id.createShopCustomerVoucherValueEdit, "8.5");
        tap(voucher, "保存");
        assertEquals("数量必须大于 0", lastToast());
        // None of the refused forms reached the server.
        assertNull(server.record("vouchers", "customer_id", "60"));
        // More points than the customer has: the stand-in refuses and the form stays.
        type(voucher, R.id.createShopCustomerVoucherStockEdit, "1");
        type(voucher, R.id.createShopCustomerVoucherPointsEdit, "50");
        tap(voucher, "保存");
        waitForToast("创建优惠券失败");
        assertFalse(voucher.isFinishing());
        assertNull(server.record("vouchers", "customer_id", "60"));
    }

    // ---- vouchers ----

    @Test
    public void vouchersListWhatIsStored() throws Exception {
        oldSession("ann");
        VouchersActivity empty = start(VouchersActivity.class, null);
        waitFor(() -> screen(empty).contains("您没有任何优惠券"));
        // The message stands in for the list; 添加 stays on screen under it.
        touch(empty, "添加");
        // The create screen opened from the empty list is left open; the list is started again
        // after seeding.
        next(empty, CreateVoucherActivity.class);
        seed("vouchers", voucher("80", "CASH", 5, "SAVE5NOW"), voucher("81", "DISCOUNT", 8.5, "TAKE15"));
        VouchersActivity vouchers = vouchersLoaded();
        // Each voucher shows its kind and value (discount 8.5 as 8.5折, cash 5 in USD), the
        // remaining stock 3, its code and its expiry from the voucher helper; 81 comes before 80.
        assertEquals("折扣券 (8.5折)\n剩余数量 3\nTAKE15\n2030-01-15过期\n代金券 (5美元 (USD))\n剩余数量 3\nSAVE5NOW\n2030-01-15过期\n",
                rows(vouchers.findViewById(R.id.vouchersListView)));
    }

    @Test
    public void vouchersPageInAsTheListIsScrolled() throws Exception {
        oldSession("ann");
        JSONObject[] rows = new JSONObject[25];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = voucher(String.valueOf(100 + i), "CASH", 5, "CODE" + i);
        }
        seed("vouchers", rows);
        VouchersActivity vouchers = vouchersLoaded();
        ListView list = vouchers.findViewById(R.id.vouchersListView);
        // This list has no header, so only the footer is taken out of the count.
        assertEquals(20, list.getAdapter().getCount() - list.getFooterViewsCount());
        list.setSelection(list.getAdapter().getCount() - 1);
        shadowOf(list).populateItems();
        waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 25);
        assertEquals(0, list.getFooterViewsCount());
    }

    @Test
    public void voucherIsAddedThroughTheCreateScreen() throws Exception {
        oldSession("ann");
        seed("vouchers", voucher("80", "CASH", 5, "SAVE5NOW"));
        VouchersActivity vouchers = vouchersLoaded();
        tap(vouchers, "添加");
        CreateVoucherActivity create = next(vouchers, CreateVoucherActivity.class);
        type(create, R.id.createVoucherValueEdit, "10");
        type(create, R.id.createVoucherMinimumPurchaseEdit, "60");
        type(create, R.id.createVoucherStockEdit, "4");
        // Only value, minimum and stock are typed, so the type stays CASH and the code is
        // generated; the record is found by its stock of 4, which no seeded voucher has.
        tap(create, "保存");
        waitFor(create::isFinishing);
        returnTo(create, vouchers);
        JSONObject stored = server.record("vouchers", "stock", "4");
        assertEquals("CASH", stored.getString("voucher_type"));
        assertEquals(10, stored.getDouble("voucher_value"), 0);
        // The new voucher leads the list, with its generated code read back from the server.
        assertTrue(rows(vouchers.findViewById(R.id.vouchersListView)).startsWith("代金券 (10美元 (USD))\n剩余数量 4\n" + stored.getString("voucher_code") + "\n"));
    }

    @Test
    public void voucherIsEditedAndShownSoWhenTheListLoadsAgain() throws Exception {
        oldSession("ann");
        seed("vouchers", voucher("80", "CASH", 5, "SAVE5NOW"));
        VouchersActivity vouchers = vouchersLoaded();
        VoucherDetailsActivity details = openVoucherDetails(vouchers);
        assertEquals("SAVE5NOW", text(details, R.id.voucherDetailsCodeText));
        click(details, R.id.voucherDetailsTypeButton);
        details.onContextItemSelected(new RoboMenuItem().setTitle("折扣券"));
        type(details, R.id.voucherDetailsValueEdit, "8.5");
        type(details, R.id.voucherDetailsMiniPurchaseEdit, "40");
        type(details, R.id.voucherDetailsStockEdit, "9");
        pickDate(details, R.id.voucherDetailsExpiredDateButton, "2031-03-01");
        tap(details, "保存");
        waitFor(details::isFinishing);
        returnTo(details, vouchers);
        // The same text is expected on the returned list and on a freshly started one, so the
        // list's own update matches what the server now holds.
        String shown = "折扣券 (8.5折)\n剩余数量 9\nSAVE5NOW\n2031-03-01过期\n";
        assertEquals(shown, rows(vouchers.findViewById(R.id.vouchersListView)));
        assertEquals(shown, rows(vouchersLoaded().findViewById(R.id.vouchersListView)));
        // The minimum purchase is not part of the row, so it is checked on the server.
        assertEquals(40, server.record("vouchers", "voucher_id", "80").getDouble("minimum_purchase"), 0);
    }

    @Test
    public void voucherIsDeletedFromItsDetailsOrByLongPress() throws Exception {
        oldSession("ann");
        seed("vouchers", voucher("80", "CASH", 5, "SAVE5NOW"), voucher("81", "DISCOUNT", 8.5, "TAKE15"));
        VouchersActivity vouchers = vouchersLoaded();
        ListView list = vouchers.findViewById(R.id.vouchersListView);
        // Row 0 is voucher 81, the highest id, so deleting it from the details leaves cash voucher
        // 80.
        VoucherDetailsActivity details = openVoucherDetails(vouchers);
        tap(details, "删除");
        confirm();
        waitFor(details::isFinishing);
        returnTo(details, vouchers);
        assertNull(server.record("vouchers", "voucher_id", "81"));
        assertTrue(rows(list).startsWith("代金券"));

        // Voucher 80 is now row 0; deleting it by long press empties the list back to its message.
        longPressRow(vouchers, list, 0);
        vouchers.onContextItemSelected(new RoboMenuItem().setTitle("删除"));
        waitFor(() -> screen(vouchers).contains("您没有任何优惠券"));
        assertNull(server.record("vouchers", "voucher_id", "80"));
    }

    @Test
    public void voucherDetailsCheckTheirFiguresAndSendNothingWrong() throws Exception {
        oldSession("ann");
        seed("vouchers", voucher("80", "CASH", 5, "SAVE5NOW"));
        VoucherDetailsActivity details = openVoucherDetails(vouchersLoaded());
        // An empty value, a value of 50 not below the minimum of 30, a discount of 50 outside 1 to
        // 9.99 and a stock of −1 are each refused in turn.
        type(details, R.id.voucherDetailsValueEdit, "");
        tap(details, "保存");
        assertEquals("请输入优惠券数值", lastToast());
        type(details, R.id.voucherDetailsValueEdit, "50");
        tap(details, "保存");
        assertEquals("优惠数值必须小于最低消费", lastToast());
        click(details, R.id.voucherDetailsTypeButton);
        details.onContextItemSelected(new RoboMenuItem().setTitle("折扣券"));
        tap(details, "保存");
        assertEquals("折扣要在 1 和 9.99折之间", lastToast());
        type(details, R.id.voucherDetailsValueEdit, "5");
        type(details, R.id.voucherDetailsStockEdit, "-1");
        tap(details, "保存");
        assertEquals("数量不能小于 0", lastToast());
        assertFalse(details.isFinishing());
        // The stored stock is still the 3 from the voucher helper, so no refused form was sent.
        assertEquals("3", server.record("vouchers", "voucher_id", "80").getString("stock"));
    }

    @Test
    public void voucherImageIsSavedToTheAlbum() throws Exception {
        oldSession("ann");
        seed("vouchers", voucher("80", "CASH", 5, "SAVE5NOW"));
        VoucherDetailsActivity details = openVoucherDetails(vouchersLoaded());
        // Storage write permission is granted on the application's shadow before the share menu
        // asks to save the image.
        shadowOf(details.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(details, R.id.voucherDetailsShareButton);
        details.onContextItemSelected(new RoboMenuItem().setTitle("保存优惠券图片至相册"));
        assertEquals("优惠券保存成功", lastToast());
    }

    @Test
    public void voucherHistoryListsTheVouchersUses() throws Exception {
        oldSession("ann");
        // Seeded straight into voucher_logs, with order 1001 added to the entry.
        server.seed(new JSONObject().put("voucher_logs", new JSONArray().put(voucherLog().put("order_id", "1001"))));
        VouchersActivity vouchers = start(VouchersActivity.class, null);
        tap(vouchers, "History");
        VoucherLogActivity log = next(vouchers, VoucherLogActivity.class);
        ListView list = log.findViewById(R.id.voucherLogListView);
        // The row joins order number, discount as $5.00, log time and voucher code.
        waitFor(() -> rows(list).equals("订单#1001 折扣 $5.00\n2026-11-02 10:00:00\n优惠码 SAVE5NOW\n"));
    }

    @Test
    public void voucherLogDetailsShowTheOrderItWasUsedOn() throws Exception {
        oldSession("ann");
        seed("orders", order("1001", "PAID", "2026-11-02 09:55:00", line("Green tea", 25.5, 1)));
        // The log entry is built as a VoucherLogItem and handed over as the voucherLogItem extra,
        // as its opener would pass it.
        VoucherLogItem logItem = new VoucherLogItem(voucherLog().put("order_id", "1001"));
        VoucherLogDetailsActivity details = start(VoucherLogDetailsActivity.class, delivered(new Intent().putExtra("voucherLogItem", logItem)));
        // The fields are read only after the content scroll view turns visible.
        waitFor(() -> details.findViewById(R.id.voucherLogDetailsContentScrollView).getVisibility() == android.view.View.VISIBLE);
        assertEquals("SAVE5NOW", text(details, R.id.voucherLogDetailsCodeText));
        assertEquals("2026-11-02 10:00:00", text(details, R.id.voucherLogDetailsLogTimeText));
        assertEquals("5.0 美元 (USD)", text(details, R.id.voucherLogDetailsDiscountAmountText));
        assertEquals("Amy Lee", text(details, R.id.voucherLogDetailsCustomerNameText));
        // The order amount 25.5 is the single line of Green tea at 25.5, quantity 1.
        assertEquals("25.5 美元 (USD)", text(details, R.id.voucherLogDetailsOrderAmountText));
        assertEquals("PAID", text(details, R.id.voucherLogDetailsOrderStatusText));
    }

    // ---- helpers ----

    /** A voucher of the shop's own (customer "0"). */
    private JSONObject voucher(String id, String type, double value, String code) throws Exception {
        // Minimum purchase 30, stock "3" and expiry 2030-01-15 are the same for every voucher, and
        // the list and validation tests rely on these figures.
        return new JSONObject().put("voucher_id", id).put("shop_id", shopId()).put("customer_id", "0")
                .put("voucher_type", type).put("voucher_code", code).put("voucher_value", value).put("currency", "USD")
                .put("minimum_purchase", 30).put("stock", "3").put("expired_date", "2030-01-15");
    }

    /** A use of voucher SAVE5NOW that the website recorded. */
    private JSONObject voucherLog() throws Exception {
        // The entry has no order_id; tests add one where the order matters.
        return new JSONObject().put("voucher_log_id", "1").put("shop_id", shopId()).put("voucher_code", "SAVE5NOW")
                .put("discount_amount", 5).put("currency", "USD").put("type", "ONLINE_ORDER").put("log_time", "2026-11-02 10:00:00");
    }

    /**
     * Ready once the list view is visible; while no voucher exists the empty message is shown
     * instead, so empty tests wait for the message.
     */
    private static VouchersActivity vouchersLoaded() {
        VouchersActivity vouchers = start(VouchersActivity.class, null);
        ListView list = vouchers.findViewById(R.id.vouchersListView);
        waitFor(() -> list.getVisibility() == android.view.View.VISIBLE);
        return vouchers;
    }

    /**
     * Opens row 0, the first voucher shown, since this list has no header.
     */
    private static VoucherDetailsActivity openVoucherDetails(VouchersActivity vouchers) {
        clickRow(vouchers.findViewById(R.id.vouchersListView), 0);
        return next(vouchers, VoucherDetailsActivity.class);
    }

    private JSONObject customer(String id, String name, String points) throws Exception {
        return new JSONObject().put("shop_customer_id", id).put("shop_id", shopId())
                .put("customer_email", name.toLowerCase().replace(' ', '.') + "@example.com").put("customer_name", name)
                .put("customer_phone", "555-" + id).put("membership_number", "0000" + id).put("points", points)
                .put("notes", "likes green tea");
    }

    /**
     * Ready once the list view is visible, as in vouchersLoaded; empty tests wait for the empty
     * message instead.
     */
    private static ShopCustomersActivity customersLoaded() {
        ShopCustomersActivity customers = start(ShopCustomersActivity.class, null);
        ListView list = customers.findViewById(R.id.shopCustomersListView);
        waitFor(() -> list.getVisibility() == android.view.View.VISIBLE);
        return customers;
    }

    /** Opens the customer of the list's row (row 0 is the header). */
    private static ShopCustomerDetailsActivity openCustomer(ShopCustomersActivity customers, int row) {
        clickRow(customers.findViewById(R.id.shopCustomersListView), row);
        ShopCustomerDetailsActivity details = next(customers, ShopCustomerDetailsActivity.class);
        ListView log = details.findViewById(R.id.shopCustomerDetailsListView);
        // The details are used only after the point log's adapter is set, since the points tests
        // read that log.
        waitFor(() -> log.getAdapter() != null);
        return details;
    }

    /**
     * Opens the points menu, picks the choice by title, enters the value and waits for the points
     * screen to finish before returning; the refusal test repeats these steps itself because its
     * screen stays open.
     */
    private static void changePoints(ShopCustomerDetailsActivity details, String choice, String value) {
        click(details, R.id.shopCustomerDetailsChangePointsButton);
        details.onContextItemSelected(new RoboMenuItem().setTitle(choice));
        ChangeCustomerPointsActivity points = next(details, ChangeCustomerPointsActivity.class);
        type(points, R.id.changeCustomerPointsValueEditText, value);
        tap(points, "OK");
        waitFor(points::isFinishing);
        returnTo(points, details);
    }

    /**
     * Reaches the customer voucher form through the same points menu, by its 兑换优惠券 entry.
     */
    private static CreateShopCustomerVoucherActivity openVoucher(ShopCustomerDetailsActivity details) {
        click(details, R.id.shopCustomerDetailsChangePointsButton);
        details.onContextItemSelected(new RoboMenuItem().setTitle("兑换优惠券"));
        return next(details, CreateShopCustomerVoucherActivity.class);
    }

    private static void fillVoucher(CreateShopCustomerVoucherActivity voucher, String points, String value, String minimum, String stock) {
        type(voucher, R.id.createShopCustomerVoucherPointsEdit, points);
        type(voucher, R.id.createShopCustomerVoucherValueEdit, value);
        type(voucher, R.id.createShopCustomerVoucherMiniPurchaseEdit, minimum);
        type(voucher, R.id.createShopCustomerVoucherStockEdit, stock);
        // The expiry is picked only while its button is empty, so a second fill keeps the date
        // already chosen.
        if (text(voucher, R.id.createShopCustomerVoucherExpiredDateButton).isEmpty()) {
            pickDate(voucher, R.id.createShopCustomerVoucherExpiredDateButton, "2030-01-01");
        }
    }

    /** The item as the old screens load it (the old API's item search), shown in its more-properties screen. */
    private ItemDetailsMorePropertiesActivity moreProperties(String itemId) {
        // Passes a rate of 0 for tests that do not switch currency.
        return moreProperties(itemId, 0);
    }

    /** As above, with the exchange rate that the opener hands over. */
    private ItemDetailsMorePropertiesActivity moreProperties(String itemId, double exchangeRate) {
        // Fetches the first page of up to 20 items sorted by popularity through
        // ServiceAdapter.searchItems, so the wanted item must be among them.
        final ArrayList<ItemItem> found = new ArrayList<>();
        ServiceAdapter.searchItems(shopId(), "", "-1", "", 0, 20, "popularity", new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                // The handler is bound to the main looper, and the items arrive in the message's
                // retData entry.
                found.addAll((ArrayList<ItemItem>) message.getData().getSerializable("retData"));
            }
        });
        // An empty answer does not satisfy this condition, so at least one item must be stored.
        waitFor(() -> !found.isEmpty());
        // item stays null when no loaded item has the id, and is then handed over as null.
        ItemItem item = null;
        for (ItemItem each : found) {
            if (each.getItemId().equals(itemId)) {
                item = each;
            }
        }
        // displayCurrency is always USD here; exchangeRate is the caller's rate.
        Intent intent = new Intent().putExtra("itemItem", item).putExtra("displayCurrency", "USD").putExtra("exchangeRate", exchangeRate);
        return start(ItemDetailsMorePropertiesActivity.class, delivered(intent));
    }

    /**
     * Only image sections get an image name, leaf.jpg; the video fields are empty for every type.
     */
    private JSONObject section(String sectionId, String itemId, String type, String text) throws Exception {
        return new JSONObject().put("section_id", sectionId).put("item_id", itemId).put("content_type", type).put("text_content", text)
                .put("image_name", type.equals("image") ? "leaf.jpg" : "").put("video_provider", "").put("video_url", "");
    }

    /**
     * Opens the item's description from its more properties (the item loaded afresh), checks the text it
     * opens on, saves text through the screen and gives the text that the more properties hand on next.
     */
    private String saveDescription(String itemId, String shown, String text) {
        // Each call loads the item afresh, so the screen opens on what the server holds after
        // earlier saves.
        ItemDetailsMorePropertiesActivity more = moreProperties(itemId);
        tap(more, "商品介绍");
        EditItemDescriptionActivity edit = next(more, EditItemDescriptionActivity.class);
        assertEquals(shown, ((EditText) edit.findViewById(R.id.editItemDescriptionEdit)).getText().toString());
        type(edit, R.id.editItemDescriptionEdit, text);
        click(edit, R.id.editItemDescriptionSaveButton);
        waitFor(edit::isFinishing);
        returnTo(edit, more);
        // Reopening the description from the same more-properties screen shows what that screen
        // passes on after the save.
        tap(more, "商品介绍");
        EditItemDescriptionActivity again = next(more, EditItemDescriptionActivity.class);
        return ((EditText) again.findViewById(R.id.editItemDescriptionEdit)).getText().toString();
    }

    /** Signs up and creates a shop through the app, then loads the shop as the old start does. */
    private void oldSession(String username) throws Exception {
        // homeOf signs up and creates the shop; only then can the default shop be fetched.
        homeOf(username);
        final ShopItem[] shop = new ShopItem[1];
        ServiceAdapter.getDefaultShopInfoByUserId(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                // The handler is bound to the main looper and takes the shop from the message's
                // retData entry.
                shop[0] = (ShopItem) message.getData().getSerializable("retData");
            }
        });
        waitFor(() -> shop[0] != null);
        // Screens started afterwards take the shop from AppGlobal, so it must be set before any
        // screen is started.
        AppGlobal.getInstance().setShopInfo(shop[0]);
    }

    /** The shop's exchange currency and its rate from the sale currency (null: none), set through the old API. */
    private void exchangeCurrency(String currency, String rate) {
        // A single handler counts the answers from both calls: the currency update always answers,
        // the rate call only when a rate is given, so the wait expects 1 or 2 answers.
        final int[] answers = new int[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                answers[0]++;
            }
        };
        ServiceAdapter.updateShopExchangeCurrency(shopId(), currency, handler);
        if (rate != null) {
            ServiceAdapter.createShopExchangeRate(shopId(), "USD", currency, rate, handler);
        }
        waitFor(() -> answers[0] == (rate == null ? 1 : 2));
        // The shop in AppGlobal was loaded before the update, so its exchange currency is set here
        // as well.
        AppGlobal.getInstance().getShopInfo().setExchangeCurrency(currency);
    }

    /** What the shop's website placed: "Tea" (7) with its subcategory "Green" (8). */
    private void seedCategories() throws Exception {
        // Green's parent_category_id is 7, which makes it a subcategory of Tea.
        server.seed(new JSONObject().put("categories", new JSONArray()
                .put(new JSONObject().put("category_id", "7").put("shop_id", shopId()).put("category_name", "Tea").put("parent_category_id", "0").put("position", "1"))
                .put(new JSONObject().put("category_id", "8").put("shop_id", shopId()).put("category_name", "Green").put("parent_category_id", "7").put("position", "2"))));
    }

    /**
     * Ready once the category list's adapter is set.
     */
    private static CategoriesActivity categoriesLoaded() {
        CategoriesActivity categories = start(CategoriesActivity.class, null);
        ListView list = categories.findViewById(R.id.categoryListView);
        waitFor(() -> list.getAdapter() != null);
        return categories;
    }

    /**
     * The add button becoming visible marks the item list as loaded.
     */
    private static ItemsActivity itemsLoaded() {
        ItemsActivity items = start(ItemsActivity.class, null);
        waitFor(() -> findViewVisible(items, R.id.itemsAddButton));
        return items;
    }

    /**
     * Throws if the activity has no view with the id, since findViewById then returns null.
     */
    private static boolean findViewVisible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == android.view.View.VISIBLE;
    }

    /**
     * A click on the settings button leads to the filter screen.
     */
    private static FilterItemsActivity openFilter(ItemsActivity items) {
        click(items, R.id.itemsSettingsButton);
        return next(items, FilterItemsActivity.class);
    }

    /** The item names that the list shows, one a line. */
    private static String names(ListView list) {
        return cellTexts(list, R.id.itemCellNameText);
    }

    /** The category names that the list shows, one a line (each row also shows the current list's move button). */
    private static String categoryNames(ListView list) {
        return cellTexts(list, R.id.categoryCellNameText);
    }

    /**
     * populateItems lays out the shadow list's rows first; only laid-out children are read, and
     * rows without the view, such as headers and footers, are skipped. Each text ends with a
     * newline, so two rows give Tea, newline, Green, newline.
     */
    private static String cellTexts(ListView list, int id) {
        shadowOf(list).populateItems();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(id);
            if (name != null) {
                out.append(name.getText()).append('\n');
            }
        }
        return out.toString();
    }

    /**
     * Calls the list's long-click listener directly with the child at the position; child indexes
     * match list positions only while the list starts at its top.
     */
    private static void longPressRow(Activity activity, ListView list, int position) {
        shadowOf(list).populateItems();
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }
}
