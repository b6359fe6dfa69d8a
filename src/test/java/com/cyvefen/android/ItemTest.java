/*
 * Drives the item and category screens in Robolectric and checks both what they show and what the
 * server object holds afterwards. Each test starts from homeOf with its own user name, then walks
 * from activity to activity: next picks up the screen just started, and returnTo hands control
 * back to the parent once a child finishes. Text is entered with type, and list dialogs are
 * answered through ShadowAlertDialog. Shop data is seeded with server.seed or seedTeaShop, and
 * stored rows are read back with server.record. The private helpers at the end bundle the usual
 * step chains and wait for loading to finish before returning.
 */
package com.cyvefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.cyvefen.android.activity.HomeActivity;
import com.cyvefen.android.activity.category.CategoryActivity;
import com.cyvefen.android.activity.category.CreateCategoryActivity;
import com.cyvefen.android.activity.category.EditCategoryActivity;
import com.cyvefen.android.activity.category.SelectItemCategoryActivity;
import com.cyvefen.android.activity.item.AddItemDescriptionTextActivity;
import com.cyvefen.android.activity.item.CreateItemActivity;
import com.cyvefen.android.activity.item.CreateItemVariationActivity;
import com.cyvefen.android.activity.item.EditItemNameActivity;
import com.cyvefen.android.activity.item.EditItemPriceActivity;
import com.cyvefen.android.activity.item.EditItemStockActivity;
import com.cyvefen.android.activity.item.ItemActivity;
import com.cyvefen.android.activity.item.ItemDescriptionActivity;
import com.cyvefen.android.activity.item.ItemVariationActivity;
import com.cyvefen.android.activity.item.ItemVariationImageActivity;
import com.cyvefen.android.activity.item.SearchItemActivity;
import com.cyvefen.android.data.ItemItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The item list, item search, creating items (with variations, images and description), and categories. */
public class ItemTest extends StandInTestBase {

    /**
     * Builds one item through every sub-screen it opens (category, price, stock, featured flag,
     * text description), then checks the list row and the stored rows the save produced.
     */
    @Test
    public void createdItemIsStoredWithItsCategoryAndDescription() throws Exception {
        HomeActivity home = homeOf("ann");
        ItemActivity items = itemsOf(home);
        CreateItemActivity create = newItem(items, "Oolong");
        // The category picker's own button leads to the category list, where a new one is added.
        click(create, R.id.createItemCategoryText);
        SelectItemCategoryActivity select = next(create, SelectItemCategoryActivity.class);
        // The picker has no way to add a category itself, so the test goes through its "分类" entry
        // to the category list and comes back; the picker must then show the new category.
        tap(select, "分类");
        CategoryActivity categories = next(select, CategoryActivity.class);
        addCategory(categories, "Tea", -1);
        categories.onBackPressed();
        returnTo(categories, select);
        ListView categoryList = select.findViewById(R.id.selectItemCategoryListView);
        // "未分类" is always listed first, so Tea sits at position 1, and that is the position
        // clicked next.
        assertEquals("未分类\nTea\n", rows(categoryList));
        categoryList.performItemClick(categoryList.getChildAt(1), 1, categoryList.getItemIdAtPosition(1));
        returnTo(select, create);
        assertEquals("Tea", text(create, R.id.createItemCategoryText));

        click(create, R.id.createItemPriceText);
        EditItemPriceActivity price = next(create, EditItemPriceActivity.class);
        type(price, R.id.editItemPriceEdit, "12.80");
        click(price, R.id.editItemPriceSaveButton);
        returnTo(price, create);
        tap(create, "更多属性");
        click(create, R.id.createItemStockText);
        EditItemStockActivity stock = next(create, EditItemStockActivity.class);
        type(stock, R.id.editItemStockEdit, "40");
        click(stock, R.id.editItemStockSaveButton);
        returnTo(stock, create);
        // A stock typed as "40" comes back to the form shown with three decimals, as "40.000".
        assertEquals("40.000", text(create, R.id.createItemStockText));

        click(create, R.id.createItemFeaturedText);
        // Entry 0 of the featured dialog turns the flag on, and the form then reads "开启"; the
        // server later stores it as "1".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("开启", text(create, R.id.createItemFeaturedText));

        tap(create, "描述");
        ItemDescriptionActivity description = next(create, ItemDescriptionActivity.class);
        // The featured dialog from above is still the latest one, so resetting first means the
        // wait on the next line ends only when the description menu has actually opened.
        ShadowAlertDialog.reset();
        touch(description, "添加描述", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AddItemDescriptionTextActivity text = next(description, AddItemDescriptionTextActivity.class);
        type(text, R.id.addItemDescriptionTextContentEdit, "Rolled leaves");
        tap(text, "保存");
        returnTo(text, description);
        description.onBackPressed();
        returnTo(description, create);

        // save both saves the item and returns to the list; the new item's row must then be at the
        // top.
        save(create, items);
        assertTrue(rows(items.findViewById(R.id.itemListView)).startsWith("Oolong\n"));
        items.onBackPressed();
        // A fresh list shows the price "$12.80" beside the name, which proves the price went to
        // the server and is not only held on the open screen.
        ItemActivity again = itemsOf(home);
        assertTrue(rows(again.findViewById(R.id.itemListView)).startsWith("Oolong\n$12.80\n"));
        JSONObject stored = server.record("items", "item_name", "Oolong");
        // The item's category_id must equal the id the server gave the new Tea category, linking
        // the two records by id and not by name.
        assertEquals(server.record("categories", "category_name", "Tea").getString("category_id"), stored.getString("category_id"));
        assertEquals("1", stored.getString("featured"));
        assertEquals(40.0, stored.getDouble("stock"), 0);
        assertEquals("Rolled leaves", server.record("item_description_items", "item_id", stored.getString("item_id")).getString("text_content"));
    }

    /**
     * Covers an item with one image, an image description and two variations, one of which reuses
     * the item's image and has a scanned SKU.
     */
    @Test
    public void createdItemUploadsItsImageAndVariations() throws Exception {
        HomeActivity home = homeOf("bob");
        ItemActivity items = itemsOf(home);
        CreateItemActivity create = newItem(items, "Mug");
        addImage(create);

        tap(create, "描述");
        ItemDescriptionActivity description = next(create, ItemDescriptionActivity.class);
        tap(description, "添加描述");
        // Entry 1 of the add-description menu picks the image kind; entry 0, used in the first
        // test, picks text.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        pickPhoto(description, 21);
        description.onBackPressed();
        returnTo(description, create);

        click(create, R.id.createItemVariationText);
        ItemVariationActivity variations = next(create, ItemVariationActivity.class);
        CreateItemVariationActivity variation = openNewVariation(variations, "Blue", "7.50");
        click(variation, R.id.createItemVariationImageView);
        ItemVariationImageActivity image = next(variation, ItemVariationImageActivity.class);
        GridView images = image.findViewById(R.id.itemVariationImageGridView);
        shadowOf(images).populateItems();
        // The variation's image grid offers the item's own images, so position 0 is the photo
        // added above.
        images.performItemClick(images.getChildAt(0), 0, images.getItemIdAtPosition(0));
        returnTo(image, variation);
        scan(variation, "MUG-BLUE");
        tap(variation, "保存");
        returnTo(variation, variations);
        addVariation(variations, "Red", "8");
        variations.onBackPressed();
        returnTo(variations, create);
        // With variations at 7.50 and 8, the form's price becomes the range "$7.50 - $8.00"
        // instead of a single price. The first variation's SKU, MUG-BLUE, is what the SKU field
        // shows.
        assertEquals("$7.50 - $8.00", text(create, R.id.createItemPriceText));
        assertEquals("MUG-BLUE", text(create, R.id.createItemSKUText));

        save(create, items);
        assertTrue(rows(items.findViewById(R.id.itemListView)).startsWith("Mug\n"));
        JSONObject stored = server.record("items", "item_name", "Mug");
        JSONObject storedImage = server.record("item_images", "item_id", stored.getString("item_id"));
        // The item has just one image, so its stored thumbnail must be that image's name.
        assertEquals(stored.getString("thumbnail"), storedImage.getString("image_name"));
        JSONObject blue = server.record("item_variations", "variation_value", "Blue");
        assertEquals(storedImage.getString("image_name"), blue.getString("image_name"));
        assertEquals("MUG-BLUE", blue.getString("sku"));
        assertEquals(8.0, server.record("item_variations", "variation_value", "Red").getDouble("price"), 0);
        JSONObject section = server.record("item_description_items", "item_id", stored.getString("item_id"));
        assertEquals("image", section.getString("content_type"));
        // The description photo is uploaded as a separate image, so its name differs from the item
        // image's name.
        assertFalse(section.getString("image_name").equals(storedImage.getString("image_name")));
    }

    /**
     * Three added images plus the add cell make four grid cells. Image 2 is made the default and
     * image 3 is deleted, leaving three cells.
     */
    @Test
    public void imageMenuChoosesTheDefaultImageAndDeletesOne() throws Exception {
        HomeActivity home = homeOf("bea");
        ItemActivity items = itemsOf(home);
        CreateItemActivity create = newItem(items, "Vase");
        addImage(create);
        addImage(create);
        addImage(create);
        GridView grid = create.findViewById(R.id.createItemImageGridView);
        assertEquals(4, grid.getAdapter().getCount());
        // "查看原图", "设置为默认图片", "删除", "取消": the second image is the default, the third is deleted.
        imageMenu(create, 1, 1);
        imageMenu(create, 2, 2);
        assertEquals(3, grid.getAdapter().getCount());
        save(create, items);
        JSONObject stored = server.record("items", "item_name", "Vase");
        // item_image_id "2" is the second picked image, which the menu made the default. Its name
        // must be the item's thumbnail, and the deleted image 3 must have no stored row.
        assertEquals(server.record("item_images", "item_image_id", "2").getString("image_name"), stored.getString("thumbnail"));
        assertNull(server.record("item_images", "item_image_id", "3"));
    }

    /**
     * 25 items are seeded with ids 101 to 125, and the list must load them in pages.
     */
    @Test
    public void itemListShowsTheStoredItemsPageByPage() throws Exception {
        HomeActivity home = homeOf("cat");
        JSONArray rows = new JSONArray();
        for (int i = 1; i <= 25; i++) {
            rows.put(itemRow(String.valueOf(100 + i), "Item " + i, "", "0"));
        }
        server.seed(new JSONObject().put("items", rows));
        ItemActivity items = itemsOf(home);
        ListView list = items.findViewById(R.id.itemListView);
        // The footer row is subtracted, so only item rows count. The first page holds 20 of the 25
        // items.
        assertEquals(20, list.getAdapter().getCount() - list.getFooterViewsCount());
        // Newest first: Item 25 (id 125) heads the list.
        assertEquals("Item 25", ((ItemItem) list.getItemAtPosition(0)).getItemName());
        // Selecting the last position scrolls to the footer, which must fetch the other 5 items;
        // 20 + 5 gives the 25 waited for.
        list.setSelection(list.getAdapter().getCount() - 1);
        waitFor(() -> list.getAdapter().getCount() == 25);
        assertEquals("Item 1", ((ItemItem) list.getItemAtPosition(24)).getItemName());
        // Once every item has loaded the footer is removed, so no further page is asked for.
        assertEquals(0, list.getFooterViewsCount());
    }

    @Test
    public void searchFindsItemsByKeywordAndCategory() throws Exception {
        HomeActivity home = homeOf("dan");
        seedTeaShop();
        SearchItemActivity search = searchOf(itemsOf(home));
        ListView list = search.findViewById(R.id.searchItemListView);
        // The keyboard's search key searches, as the button does.
        EditText keyword = search.findViewById(R.id.searchItemKeywordEdit);
        keyword.setText("TEA");
        // Masking the IME options with IME_MASK_ACTION gives the action id the keyboard's own key
        // would send, so this simulates pressing search on the keyboard without touching the
        // button.
        keyword.onEditorAction(keyword.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        waitFor(() -> list.getAdapter().getCount() > 0);
        // "TEA" matches "Black tea" and "Green tea", so the match ignores case.
        assertEquals("Black tea\n$2.00\n热度0\nGreen tea\n$2.00\n热度0\n", rows(list));

        click(search, R.id.searchItemCategoryText);
        SelectItemCategoryActivity select = next(search, SelectItemCategoryActivity.class);
        ListView categories = select.findViewById(R.id.selectItemCategoryListView);
        // In search the picker adds "全部种类" at the top, so Green, the fourth row, is at position 3.
        assertEquals("全部种类\n未分类\nTea\nGreen\n", rows(categories));
        categories.performItemClick(categories.getChildAt(3), 3, categories.getItemIdAtPosition(3));
        returnTo(select, search);
        assertEquals("Green", text(search, R.id.searchItemCategoryText));
        // An empty keyword with the Green category returns only that category's item.
        search(search, "");
        assertEquals("Green tea\n$2.00\n热度0\n", rows(list));

        search(search, "coffee");
        // A search with no result shows a message naming the keyword and empties the list.
        waitFor(() -> screen(search).contains("没有找到含有“coffee”的商品"));
        assertEquals(0, list.getAdapter().getCount());
        // The search form stays on screen, above the message, for the next search.
        search(search, "green");
        assertEquals("Green tea\n$2.00\n热度0\n", rows(list));
    }

    @Test
    public void scannedCodeFindsTheItemOfThatSku() throws Exception {
        HomeActivity home = homeOf("eve");
        seedTeaShop();
        SearchItemActivity search = searchOf(itemsOf(home));
        ListView list = search.findViewById(R.id.searchItemListView);
        scan(search, "GT-BIG");
        waitFor(() -> list.getAdapter().getCount() > 0);
        // A scanned code is put into the keyword field with the "[编号] " prefix and searched as a
        // SKU. The item carrying GT-BIG is Green tea.
        assertEquals("[编号] GT-BIG", text(search, R.id.searchItemKeywordEdit));
        assertEquals("Green tea\n$2.00\n热度0\n", rows(list));

        // An unknown code gets its own not-found message, which does not repeat the code.
        scan(search, "NONE-1");
        waitFor(() -> screen(search).contains("没有找到含有该编号的商品"));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void createdCategoriesAreListedWithTheirSubcategories() throws Exception {
        CategoryActivity categories = categoriesOf(homeOf("fay"));
        // A shop with no categories shows the empty message before the first one is added.
        waitFor(() -> screen(categories).contains("您没有创建任何商品种类"));
        addCategory(categories, "Drinks", -1);
        addCategory(categories, "Snacks", -1);
        // The parent menu offers "默认 (主类)", then the top-level categories.
        addCategory(categories, "Juice", 1);
        assertEquals("Drinks\n移动\nJuice\nSnacks\n移动\n", rows(categories.findViewById(R.id.categoryListView)));
        // reopen reads the list from the server again, so the same order shows the tree was stored
        // and not only drawn.
        assertEquals("Drinks\n移动\nJuice\nSnacks\n移动\n", rows(reopen(categories).findViewById(R.id.categoryListView)));
    }

    @Test
    public void editedCategoryKeepsItsNewNameAndParent() throws Exception {
        CategoryActivity categories = categoriesOf(homeOf("gus"));
        addCategory(categories, "Drinks", -1);
        addCategory(categories, "Snacks", -1);
        addCategory(categories, "Crisps", -1);
        // The returned text is not checked here; the call comes before a row is tapped, as in the
        // other category tests.
        rows(categories.findViewById(R.id.categoryListView));
        tap(categories, "Crisps");
        EditCategoryActivity edit = next(categories, EditCategoryActivity.class);
        type(edit, R.id.editCategoryNameEdit, "Chips");
        click(edit, R.id.editCategoryText);
        // "默认 (主类)", Drinks, Snacks, 取消: this category itself is not offered.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("Snacks", text(edit, R.id.editCategoryText));
        tap(edit, "保存");
        // The edit screen closes only after the server answers, so the test waits for finishing
        // before returning to the list.
        waitFor(edit::isFinishing);
        returnTo(edit, categories);
        assertEquals("Drinks\n移动\nSnacks\n移动\nChips\n", rows(categories.findViewById(R.id.categoryListView)));
        assertEquals("Drinks\n移动\nSnacks\n移动\nChips\n", rows(reopen(categories).findViewById(R.id.categoryListView)));
    }

    @Test
    public void deletedCategoryIsGoneAndItsItemsUncategorised() throws Exception {
        HomeActivity home = homeOf("hal");
        seedTeaShop();
        CategoryActivity categories = categoriesOf(home);
        rows(categories.findViewById(R.id.categoryListView));
        // Green is a subcategory of Tea in the seeded shop; deleting it leaves only "Tea".
        tap(categories, "Green");
        EditCategoryActivity edit = next(categories, EditCategoryActivity.class);
        tap(edit, "删除");
        // confirm accepts the delete confirmation dialog; the delete is only sent after it.
        confirm();
        waitFor(edit::isFinishing);
        returnTo(edit, categories);
        assertEquals("Tea\n", rows(categories.findViewById(R.id.categoryListView)));
        assertEquals("Tea\n", rows(reopen(categories).findViewById(R.id.categoryListView)));
        // The items of a deleted category fall back to category_id "0", the uncategorised value.
        assertEquals("0", server.record("items", "item_name", "Green tea").getString("category_id"));
    }

    @Test
    public void movedCategoryKeepsItsNewPlace() throws Exception {
        CategoryActivity categories = categoriesOf(homeOf("ida"));
        addCategory(categories, "Drinks", -1);
        addCategory(categories, "Snacks", -1);
        addCategory(categories, "Fruit", -1);
        ListView list = categories.findViewById(R.id.categoryListView);
        rows(list);
        // Row child 2 is Fruit, the last top-level category.
        list.getChildAt(2).findViewById(R.id.categoryCellMoveButton).performClick();
        // "上移", "下移" (not offered for the last), "取消"
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The last row cannot move down, so its menu holds only two entries, "上移" and "取消", and
        // entry 0 moves it up.
        assertEquals(2, menu.getListView().getAdapter().getCount());
        shadowOf(menu).clickOnItem(0);
        // The move is done on the server while the progress bar shows, so the order is only read
        // after the bar is gone.
        waitFor(() -> categories.findViewById(R.id.categoryProgressBar).getVisibility() == View.GONE);
        // Moving Fruit up swaps it with Snacks.
        assertEquals("Drinks\n移动\nFruit\n移动\nSnacks\n移动\n", rows(list));
        assertEquals("Drinks\n移动\nFruit\n移动\nSnacks\n移动\n", rows(reopen(categories).findViewById(R.id.categoryListView)));
    }

    @Test
    public void aCategoryMoveTheServerDidNotTakeIsPutBack() throws Exception {
        CategoryActivity categories = categoriesOf(homeOf("ivo"));
        addCategory(categories, "Drinks", -1);
        addCategory(categories, "Snacks", -1);
        ListView list = categories.findViewById(R.id.categoryListView);
        rows(list);
        // answerNothing is called just before the move, so the move request gets no answer from
        // the server.
        answerNothing();
        // Child 1 is Snacks; entry 0 asks to move it up.
        list.getChildAt(1).findViewById(R.id.categoryCellMoveButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitForToast("更新失败");
        // After the "更新失败" toast the rows are back in their first order, Drinks then Snacks.
        assertEquals("Drinks\n移动\nSnacks\n移动\n", rows(list));
    }

    @Test
    public void variationAddedToASavedItemIsStored() throws Exception {
        HomeActivity home = homeOf("jon");
        seedTeaShop();
        // The seeded list puts Green tea at position 1.
        ItemItem greenTea = (ItemItem) itemsOf(home).<ListView>findViewById(R.id.itemListView).getItemAtPosition(1);
        assertEquals("Green tea", greenTea.getItemName());
        // Reached from the item's details (the next section) with the item and the postage templates.
        Bundle extras = new Bundle();
        extras.putSerializable("itemItem", greenTea);
        extras.putSerializable("postageTemplates", new ArrayList<>());
        // The variation screen is started directly with the extras its caller passes: the item
        // under "itemItem" and a list under "postageTemplates".
        ItemVariationActivity variations = start(ItemVariationActivity.class, new Intent(RuntimeEnvironment.getApplication(), ItemVariationActivity.class).putExtras(extras));
        CreateItemVariationActivity variation = openNewVariation(variations, "Small", "1.20");
        tap(variation, "保存");
        waitFor(variation::isFinishing);
        returnTo(variation, variations);
        // Green tea already had one variation, so with Small the list holds 2.
        assertEquals(2, variations.<ListView>findViewById(R.id.itemVariationListView).getAdapter().getCount());
        JSONObject stored = server.record("item_variations", "variation_value", "Small");
        assertEquals(greenTea.getItemId(), stored.getString("item_id"));
        // For a saved item the new variation is sent to the server at once, linked by item_id,
        // with "1.20" stored as 1.2.
        assertEquals(1.2, stored.getDouble("price"), 0);

        variation = openNewVariation(variations, "Big", "3");
        tap(variation, "保存");
        // "Big" is refused with "规格选项已经存在". The save button is enabled again afterwards, so the
        // form can be corrected and sent once more.
        waitForToast("规格选项已经存在");
        assertTrue(variation.findViewById(R.id.createItemVariationSaveButton).isEnabled());
    }

    @Test
    public void itemFormChecksTheNameBeforeSending() throws Exception {
        HomeActivity home = homeOf("kim");
        seedTeaShop();
        ItemActivity items = itemsOf(home);
        tap(items, "添加");
        CreateItemActivity create = next(items, CreateItemActivity.class);
        waitFor(() -> !text(create, R.id.createItemCategoryText).equals("加载中"));
        // Saving with no name is caught on the device by a toast, and nothing reaches the server,
        // since no item 1 exists.
        tap(create, "保存");
        assertEquals("请输入名称", lastToast());
        assertNull(server.record("items", "item_id", "1"));

        click(create, R.id.createItemNameText);
        EditItemNameActivity name = next(create, EditItemNameActivity.class);
        type(name, R.id.editItemNameEdit, "");
        tap(name, "保存");
        // The name screen has its own empty check, with a different message from the item form's.
        assertEquals("请输入商品名称", lastToast());
        type(name, R.id.editItemNameEdit, "green TEA");
        tap(name, "保存");
        returnTo(name, create);
        tap(create, "保存");
        // "green TEA" passes the name screen but is refused by the item save because Green tea
        // exists, so that check ignores case. The form stays open and nothing is stored.
        waitForToast("商品名称已经存在");
        assertFalse(create.isFinishing());
        assertNull(server.record("items", "item_id", "1"));
    }

    @Test
    public void variationFormChecksValueAndPrice() throws Exception {
        HomeActivity home = homeOf("lea");
        CreateItemActivity create = newItem(itemsOf(home), "Cup");
        click(create, R.id.createItemVariationText);
        ItemVariationActivity variations = next(create, ItemVariationActivity.class);
        CreateItemVariationActivity variation = openNewVariation(variations, "", "2");
        tap(variation, "保存");
        // An empty value is refused first, before the price is looked at.
        assertEquals("请输入规格选项", lastToast());
        type(variation, R.id.createItemVariationValueEdit, "Tall");
        type(variation, R.id.createItemVariationPriceEdit, "");
        tap(variation, "保存");
        // An empty price is refused as an invalid price and the screen stays open.
        assertEquals("请输入有效的价格", lastToast());
        assertFalse(variation.isFinishing());
        type(variation, R.id.createItemVariationPriceEdit, "2");
        tap(variation, "保存");
        returnTo(variation, variations);

        variation = openNewVariation(variations, "Tall", "3");
        tap(variation, "保存");
        // A second "Tall" is refused on the device with an immediate toast. No variation row
        // exists on the server, because an unsaved item keeps its variations locally until the
        // item itself is saved.
        assertEquals("规格选项已经存在", lastToast());
        assertFalse(variation.isFinishing());
        assertNull(server.record("item_variations", "variation_value", "Tall"));
    }

    @Test
    public void categoryFormsKeepNamesUniqueAndTwoLevels() throws Exception {
        HomeActivity home = homeOf("max");
        seedTeaShop();
        CategoryActivity categories = categoriesOf(home);
        tap(categories, "添加");
        CreateCategoryActivity create = next(categories, CreateCategoryActivity.class);
        tap(create, "保存");
        assertEquals("请输入种类名称", lastToast());
        // "tea" is refused because "Tea" exists, so category names are compared ignoring case.
        type(create, R.id.createCategoryNameEdit, "tea");
        tap(create, "保存");
        waitForToast("种类已经存在");
        assertFalse(create.isFinishing());

        addCategory(categories, "Coffee", -1);
        rows(categories.findViewById(R.id.categoryListView));
        tap(categories, "Tea");
        EditCategoryActivity edit = next(categories, EditCategoryActivity.class);
        tap(edit, "删除");
        confirm();
        // Tea holds a subcategory, so the delete is refused and the screen stays open for the
        // edits below.
        waitForToast("删除失败，该种类包含子类，请先将子类全部移除后重试。");
        type(edit, R.id.editCategoryNameEdit, "green");
        tap(edit, "保存");
        // Renaming to "green" clashes with the existing Green subcategory, again ignoring case.
        waitForToast("更新失败，种类已经存在。");
        type(edit, R.id.editCategoryNameEdit, "Tea");
        click(edit, R.id.editCategoryText);
        // "默认 (主类)", Coffee, 取消: a category with a subcategory can't go under another.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        tap(edit, "保存");
        waitForToast("更新失败，系统仅支持二级分类。如需设置父类，请将该分类的子类全部移除后重试。");
        // The edit screen also refuses an empty name, on the device, before anything is sent.
        type(edit, R.id.editCategoryNameEdit, "");
        tap(edit, "保存");
        assertEquals("请输入种类名称", lastToast());
        assertFalse(edit.isFinishing());
        // None of the refused edits changed the store: category 7 is still "Tea" at the top level
        // (parent "0"), and category 8 still lies under 7.
        JSONObject tea = server.record("categories", "category_id", "7");
        assertEquals("Tea", tea.getString("category_name"));
        assertEquals("0", tea.getString("parent_category_id"));
        assertEquals("7", server.record("categories", "category_id", "8").getString("parent_category_id"));
    }

    @Test
    public void itemFeaturesBehindTheSubscriptionShowTheOffer() throws Exception {
        HomeActivity home = homeOf("ned");
        CreateItemActivity create = newItem(itemsOf(home), "Pen");
        tap(create, "更多属性");
        assertEquals("-", text(create, R.id.createItemTaxRateText));
        // The started-activity queue is cleared first, so the null check at the end only sees
        // screens started by the three taps.
        shadowOf(create).clearNextStartedActivities();
        assertEquals("此功能仅限独立电商或企业版的商家使用", messageOf(create, R.id.createItemTaxRateText));
        assertEquals("此功能仅限企业版的商家使用", messageOf(create, R.id.createItemSupplierSection));
        assertEquals("此功能仅限企业版的商家使用", messageOf(create, R.id.createItemPurchasePriceSection));
        assertNull(shadowOf(create).getNextStartedActivity());
    }

    @Test
    public void subscribedShopSetsTheItemsTaxAndSupplier() throws Exception {
        HomeActivity home = homeOf("oli");
        String shopId = shopId();
        // Seeds one tax (id 4, GST at 10) and one supplier (id 6, Acme) for this shop.
        server.seed(new JSONObject()
                .put("shop_taxes", new JSONArray().put(new JSONObject().put("shop_tax_id", "4").put("shop_id", shopId)
                        .put("tax_name", "GST").put("tax_rate", 10)))
                .put("suppliers", new JSONArray().put(new JSONObject().put("supplier_id", "6").put("shop_id", shopId)
                        .put("business_name", "Acme").put("contact_name", "").put("contact_number", "").put("email", "")
                        .put("website", "").put("address", "").put("notes", ""))));
        // The lambda makes subscribe wait until AppGlobal reports a valid enterprise subscription
        // or trial, since the locked options depend on it.
        subscribe(home, null, null, null, "2999-01-01", () -> AppGlobal.getInstance().shopHasValidEnterpriseSubscriptionOrTrial());
        ItemActivity items = itemsOf(home);
        CreateItemActivity create = newItem(items, "Box");
        tap(create, "更多属性");
        // The shop's own tax, then its other taxes; "不设置供应商", then the suppliers.
        click(create, R.id.createItemTaxRateText);
        // Entry 0 is the shop's own tax, so entry 1 is the seeded GST; its rate 10 is shown as
        // "10.0".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("GST 10.0", text(create, R.id.createItemTaxRateText));
        click(create, R.id.createItemSupplierSection);
        // Entry 0 is "不设置供应商", so entry 1 is Acme.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Acme", text(create, R.id.createItemSupplierText));
        save(create, items);
        JSONObject stored = server.record("items", "item_name", "Box");
        // The stored item keeps the chosen ids, "4" and "6", not the displayed names.
        assertEquals("4", stored.getString("shop_tax_id"));
        assertEquals("6", stored.getString("supplier_id"));
    }

    // ---- steps ----

    private ItemActivity itemsOf(HomeActivity home) {
        tap(home, "商品");
        ItemActivity items = next(home, ItemActivity.class);
        // The list is ready once it has a row or shows the no-items message; either way the caller
        // gets a list that has finished loading.
        waitFor(() -> items.<ListView>findViewById(R.id.itemListView).getAdapter().getCount() > 0
                || screen(items).contains("您还没有创建任何商品"));
        return items;
    }

    private CategoryActivity categoriesOf(HomeActivity home) {
        ItemActivity items = itemsOf(home);
        tap(items, "分类");
        return loaded(next(items, CategoryActivity.class));
    }

    private static CategoryActivity loaded(CategoryActivity categories) {
        // The category list shows "加载中 ..." until its data arrives.
        waitFor(() -> !screen(categories).contains("加载中 ..."));
        return categories;
    }

    /** The category list opened afresh, as it reads the store. */
    private static CategoryActivity reopen(CategoryActivity categories) {
        // A new instance with no extras, so it loads from the server.
        return loaded(start(CategoryActivity.class, null));
    }

    private static SearchItemActivity searchOf(ItemActivity items) {
        tap(items, "搜索");
        return next(items, SearchItemActivity.class);
    }

    private static void search(SearchItemActivity search, String keywords) {
        ListView list = search.findViewById(R.id.searchItemListView);
        type(search, R.id.searchItemKeywordEdit, keywords);
        // touch waits until results appear or a "没有找到" message shows, so callers can read the list
        // at once.
        touch(search, "搜索", () -> list.getAdapter().getCount() > 0 || screen(search).contains("没有找到"));
    }

    private static CreateItemActivity newItem(ItemActivity items, String name) {
        touch(items, "添加");
        CreateItemActivity create = next(items, CreateItemActivity.class);
        // The category field reads "加载中" until the categories load; opening the name screen before
        // then is avoided.
        waitFor(() -> !text(create, R.id.createItemCategoryText).equals("加载中"));
        click(create, R.id.createItemNameText);
        EditItemNameActivity edit = next(create, EditItemNameActivity.class);
        type(edit, R.id.editItemNameEdit, name);
        tap(edit, "保存");
        returnTo(edit, create);
        // Confirms the name screen returned its value to the form.
        assertEquals(name, text(create, R.id.createItemNameText));
        return create;
    }

    /** Taps the add-image cell (the last) and picks a photo. */
    private static void addImage(CreateItemActivity create) {
        GridView grid = create.findViewById(R.id.createItemImageGridView);
        shadowOf(grid).populateItems();
        // The add cell is always the last, so with no images it is position 0, and after one image
        // it is position 1.
        int last = grid.getAdapter().getCount() - 1;
        // Items are populated first because getChildAt only finds views the grid has laid out.
        grid.performItemClick(grid.getChildAt(last), last, grid.getItemIdAtPosition(last));
        pickPhoto(create, last);
    }

    /** Taps the image at position and picks the menu's entry. */
    private static void imageMenu(CreateItemActivity create, int position, int entry) {
        GridView grid = create.findViewById(R.id.createItemImageGridView);
        shadowOf(grid).populateItems();
        // With one image added, position 0 is that image and position 1 is the add cell.
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
    }

    private static void save(CreateItemActivity create, ItemActivity items) {
        // Saves through the base class, then waits for the form to finish back into the item list.
        save(create);
        returnTo(create, items);
    }

    /**
     * Leaves the form unsaved so callers can test both refusals and saves.
     */
    private static CreateItemVariationActivity openNewVariation(ItemVariationActivity variations, String value, String price) {
        tap(variations, "添加");
        CreateItemVariationActivity variation = next(variations, CreateItemVariationActivity.class);
        type(variation, R.id.createItemVariationValueEdit, value);
        type(variation, R.id.createItemVariationPriceEdit, price);
        return variation;
    }

    private static void addVariation(ItemVariationActivity variations, String value, String price) {
        CreateItemVariationActivity variation = openNewVariation(variations, value, price);
        tap(variation, "保存");
        returnTo(variation, variations);
    }

    /** Adds a category through the create screen; parentChoice is the parent menu's entry, -1 for none. */
    private static void addCategory(CategoryActivity categories, String name, int parentChoice) {
        touch(categories, "添加");
        CreateCategoryActivity create = next(categories, CreateCategoryActivity.class);
        type(create, R.id.createCategoryNameEdit, name);
        // -1 skips the parent menu, so the category stays top-level; 0 or more picks that menu
        // entry, with 0 being "默认 (主类)".
        if (parentChoice >= 0) {
            click(create, R.id.createCategoryText);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(parentChoice);
        }
        tap(create, "保存");
        // Waits for the server to accept the save, since a refused save keeps the screen open.
        waitFor(create::isFinishing);
        returnTo(create, categories);
    }
}
