/*
 * Robolectric tests that drive a shop owner's item screens end to end: open an item from the list
 * or search, change one property in an edit screen, then check both the details screen and the
 * server's stored record. Every test seeds the same shop through seedShop and reaches the item
 * list through itemsOf. From there, open leads to the details screen, the per-variation list
 * screens and the edit forms. Each step that leaves a screen hands control back through returnTo
 * (directly, or via save and back) before the caller screen is read again. Failure paths silence
 * the server with answerNothing and expect the screen to restore its old value.
 */
package com.cyvefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.cyvefen.android.activity.HomeActivity;
import com.cyvefen.android.activity.category.SelectItemCategoryActivity;
import com.cyvefen.android.activity.item.AddItemDescriptionTextActivity;
import com.cyvefen.android.activity.item.EditItemDescriptionTextActivity;
import com.cyvefen.android.activity.item.EditItemDescriptionVideoActivity;
import com.cyvefen.android.activity.item.EditItemNameActivity;
import com.cyvefen.android.activity.item.EditItemOnSaleActivity;
import com.cyvefen.android.activity.item.EditItemPopularActivity;
import com.cyvefen.android.activity.item.EditItemPriceActivity;
import com.cyvefen.android.activity.item.EditItemPurchasePriceActivity;
import com.cyvefen.android.activity.item.EditItemSKUActivity;
import com.cyvefen.android.activity.item.EditItemStockActivity;
import com.cyvefen.android.activity.item.EditItemVariationActivity;
import com.cyvefen.android.activity.item.EditItemWeightActivity;
import com.cyvefen.android.activity.item.ItemActivity;
import com.cyvefen.android.activity.item.ItemDescriptionActivity;
import com.cyvefen.android.activity.item.ItemDetailsActivity;
import com.cyvefen.android.activity.item.ItemInfoAndQRCodeActivity;
import com.cyvefen.android.activity.item.ItemOnSaleActivity;
import com.cyvefen.android.activity.item.ItemPostageTemplateIdActivity;
import com.cyvefen.android.activity.item.ItemPriceActivity;
import com.cyvefen.android.activity.item.ItemPurchasePriceActivity;
import com.cyvefen.android.activity.item.ItemSKUActivity;
import com.cyvefen.android.activity.item.ItemStockActivity;
import com.cyvefen.android.activity.item.ItemStockLogActivity;
import com.cyvefen.android.activity.item.ItemVariationActivity;
import com.cyvefen.android.activity.item.ItemVariationImageActivity;
import com.cyvefen.android.activity.item.ItemWeightActivity;
import com.cyvefen.android.activity.item.SearchItemActivity;
import com.cyvefen.android.activity.item.ViewItemImageActivity;
import com.cyvefen.android.data.ItemImageItem;
import com.cyvefen.android.data.ItemItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Item details and the item edit screens, reached from the item list. */
public class ItemDetailTest extends StandInTestBase {

    /**
     * Renames Cup through its name form and checks that the new name reaches three places: the
     * details screen, the list row (read after back hands the edited item to the list) and the
     * stored item 40. The "无" shown for variations reflects that Cup has none in seedShop.
     */
    @Test
    public void detailsShowTheItemAndANewNameGoesBackToTheList() throws Exception {
        HomeActivity home = homeOf("ann");
        seedShop();
        ItemActivity items = itemsOf(home);
        ItemDetailsActivity details = open(items, "Cup");
        assertEquals("Kitchen", text(details, R.id.itemDetailsCategoryText));
        assertEquals("$2.00", text(details, R.id.itemDetailsPriceText));
        assertEquals("5.000", text(details, R.id.itemDetailsStockText));
        assertEquals("无", text(details, R.id.itemDetailsVariationText));

        click(details, R.id.itemDetailsNameText);
        // The form must be fetched with next before typing, because next takes the activity that
        // details has just started.
        EditItemNameActivity name = next(details, EditItemNameActivity.class);
        type(name, R.id.editItemNameEdit, "Mug");
        tap(name, "保存");
        // Saving sends a request, so the test waits until the form finishes itself before handing
        // the result back.
        waitFor(name::isFinishing);
        returnTo(name, details);
        assertEquals("Mug", text(details, R.id.itemDetailsNameText));
        back(details, items);
        assertTrue(rows(items.findViewById(R.id.itemListView)).contains("Mug\n"));
        assertEquals("Mug", server.record("items", "item_id", "40").getString("item_name"));
    }

    /**
     * Deletes an item reached through search rather than the list, then checks that the search
     * list empties and that the item, its images and its description sections are gone from the
     * server.
     */
    @Test
    public void itemFoundBySearchIsDeleted() throws Exception {
        HomeActivity home = homeOf("bob");
        seedShop();
        ItemActivity items = itemsOf(home);
        tap(items, "搜索");
        SearchItemActivity search = next(items, SearchItemActivity.class);
        ListView list = search.findViewById(R.id.searchItemListView);
        type(search, R.id.searchItemKeywordEdit, "cup");
        tap(search, "搜索");
        // The search list fills from a request, so the test waits for rows before open looks for
        // "Cup" among them.
        waitFor(() -> list.getAdapter().getCount() > 0);
        ItemDetailsActivity details = open(search, "Cup");
        tap(details, "删除");
        confirm();
        waitFor(details::isFinishing);
        // After the delete, returnTo hands control back to the search screen, whose list must then
        // drop the deleted row.
        returnTo(details, search);
        assertEquals(0, list.getAdapter().getCount());
        assertNull(server.record("items", "item_id", "40"));
        assertNull(server.record("item_images", "item_id", "40"));
        assertNull(server.record("item_description_items", "item_id", "40"));
    }

    /**
     * A plain item's price is edited in one form, while an item with variations opens a list with
     * one price per variation. The Shirt part builds its result in steps: batch set 9 gives S 9
     * and M 9, row 0 set to 11 gives S 11, and "按汇率批量设置" with 2 multiplies each price, giving S 22
     * and M 18.
     */
    @Test
    public void pricesOfTheItemAndOfItsVariations() throws Exception {
        HomeActivity home = homeOf("cat");
        seedShop();
        ItemActivity items = itemsOf(home);
        ItemDetailsActivity details = open(items, "Cup");
        click(details, R.id.itemDetailsPriceText);
        EditItemPriceActivity price = next(details, EditItemPriceActivity.class);
        // The form opens with the stored price 2 written with two decimals.
        assertEquals("2.00", text(price, R.id.editItemPriceEdit));
        save(price, R.id.editItemPriceEdit, "3.50", details);
        assertEquals("$3.50", text(details, R.id.itemDetailsPriceText));
        assertEquals(3.5, server.record("items", "item_id", "40").getDouble("price"), 0);
        back(details, items);

        details = open(items, "Shirt");
        // With variations priced 10 and 12, the details screen shows a low-to-high range instead
        // of one price.
        assertEquals("$10.00 - $12.00", text(details, R.id.itemDetailsPriceText));
        click(details, R.id.itemDetailsPriceText);
        ItemPriceActivity prices = next(details, ItemPriceActivity.class);
        ListView list = prices.findViewById(R.id.itemPriceListView);
        tap(prices, "批量设置");
        save(next(prices, EditItemPriceActivity.class), R.id.editItemPriceEdit, "9", prices);
        assertEquals("S\n$9.00\nM\n$9.00\n", rows(list));
        clickRow(list, 0);
        save(next(prices, EditItemPriceActivity.class), R.id.editItemPriceEdit, "11", prices);
        tap(prices, "按汇率批量设置");
        save(next(prices, EditItemPriceActivity.class), R.id.editItemPriceEdit, "2", prices);
        // 11 × 2 = 22 for S and 9 × 2 = 18 for M, so the rate button multiplies the current prices
        // rather than the value last typed.
        assertEquals("S\n$22.00\nM\n$18.00\n", rows(list));
        prices.onBackPressed();
        returnTo(prices, details);
        // The range is rebuilt from the new prices, lowest first, so 18 comes before 22 even
        // though S is row 0.
        assertEquals("$18.00 - $22.00", text(details, R.id.itemDetailsPriceText));
        assertEquals(22.0, server.record("item_variations", "item_variation_id", "50").getDouble("price"), 0);
        assertEquals(18.0, server.record("item_variations", "item_variation_id", "51").getDouble("price"), 0);
        back(details, items);
        // The list row takes the same range, which shows the changed item was handed back through
        // the details screen's result.
        assertTrue(rows(items.findViewById(R.id.itemListView)).contains("Shirt\n$18.00 - $22.00\n"));
    }

    /**
     * Stock changes write log rows. For Cup, two "减少" taps and a save of 3 (from 5) must log a
     * manual decrease of 2. For Shirt, one "增加" tap and a save of 4 on S (from 3) logs +1; batch
     * set 6 then logs +2 on both S (4 to 6) and M (4 to 6).
     */
    @Test
    public void stockChangesOfTheItemAndItsVariationsAreLogged() throws Exception {
        HomeActivity home = homeOf("dan");
        seedShop();
        ItemActivity items = itemsOf(home);
        ItemDetailsActivity details = open(items, "Cup");
        click(details, R.id.itemDetailsStockText);
        EditItemStockActivity stock = next(details, EditItemStockActivity.class);
        // The form shows the stored stock 5 without decimals, while the details screen shows three
        // decimals.
        assertEquals("5", text(stock, R.id.editItemStockEdit));
        tap(stock, "减少");
        tap(stock, "减少");
        save(stock, R.id.editItemStockEdit, "3", details);
        assertEquals("3.000", text(details, R.id.itemDetailsStockText));
        tap(details, "库存日志");
        ItemStockLogActivity log = next(details, ItemStockLogActivity.class);
        ListView logs = log.findViewById(R.id.itemStockLogListView);
        waitFor(() -> logs.getAdapter().getCount() > 0);
        // Only the log's tail is checked; the row above the message holds the resulting stock 3.
        assertTrue(rows(logs).endsWith("3.000\n手动减库存 2.000\n"));
        back(details, items);

        details = open(items, "Shirt");
        click(details, R.id.itemDetailsStockText);
        ItemStockActivity stocks = next(details, ItemStockActivity.class);
        ListView list = stocks.findViewById(R.id.itemStockListView);
        clickRow(list, 0);
        stock = next(stocks, EditItemStockActivity.class);
        tap(stock, "增加");
        save(stock, R.id.editItemStockEdit, "4", stocks);
        tap(stocks, "批量设置");
        save(next(stocks, EditItemStockActivity.class), R.id.editItemStockEdit, "6", stocks);
        assertEquals("S\n6.000\nM\n6.000\n", rows(list));
        stocks.onBackPressed();
        returnTo(stocks, details);
        // Both variations hold 6, and the details screen shows "6.000", not the sum 12.
        assertEquals("6.000", text(details, R.id.itemDetailsStockText));
        tap(details, "库存日志");
        ListView shirtLogs = next(details, ItemStockLogActivity.class).findViewById(R.id.itemStockLogListView);
        waitFor(() -> shirtLogs.getAdapter().getCount() > 0);
        String shown = rows(shirtLogs);
        // The log lists the newest change first: M then S from the batch set at 6, then S's
        // earlier +1 at 4. The timestamp lines are matched loosely by the [-0-9: ]+ pattern
        // because they depend on the clock. The pattern is also passed as the message, so a
        // failure prints what was shown.
        assertTrue(shown, shown.matches("(?s)[-0-9: ]+\n6.000\nM手动加库存 2.000\n[-0-9: ]+\n6.000\nS手动加库存 2.000\n[-0-9: ]+\n4.000\nS手动加库存 1.000\n"));
    }

    /**
     * Weight follows the same plain-versus-variation split as price. Cup starts at the 0.5 that
     * itemRow sets. Shirt's batch set of 0.4 is then overridden on row 1 (M) with 0.3, leaving S
     * 0.4 and M 0.3.
     */
    @Test
    public void weightOfTheItemAndOfItsVariations() throws Exception {
        HomeActivity home = homeOf("eve");
        seedShop();
        ItemActivity items = itemsOf(home);
        ItemDetailsActivity details = open(items, "Cup");
        // Weight sits among the further properties, so "更多属性" must be tapped before the weight
        // text can be read or clicked.
        tap(details, "更多属性");
        assertEquals("0.500", text(details, R.id.itemDetailsWeightText));
        click(details, R.id.itemDetailsWeightText);
        save(next(details, EditItemWeightActivity.class), R.id.editItemWeightEdit, "1.25", details);
        assertEquals("1.250", text(details, R.id.itemDetailsWeightText));
        assertEquals(1.25, server.record("items", "item_id", "40").getDouble("weight"), 0);
        back(details, items);

        details = open(items, "Shirt");
        click(details, R.id.itemDetailsWeightText);
        ItemWeightActivity weights = next(details, ItemWeightActivity.class);
        ListView list = weights.findViewById(R.id.itemWeightListView);
        tap(weights, "批量设置");
        save(next(weights, EditItemWeightActivity.class), R.id.editItemWeightEdit, "0.4", weights);
        clickRow(list, 1);
        save(next(weights, EditItemWeightActivity.class), R.id.editItemWeightEdit, "0.3", weights);
        assertEquals("S\n0.400\nM\n0.300\n", rows(list));
        weights.onBackPressed();
        returnTo(weights, details);
        // The range goes low to high: M's 0.3 first, then S's 0.4.
        assertEquals("0.300 - 0.400", text(details, R.id.itemDetailsWeightText));
        assertEquals(0.3, server.record("item_variations", "item_variation_id", "51").getDouble("weight"), 0);
    }

    /**
     * SKU edits for a plain item and for an item with variations. For Shirt, the SKU list has a
     * header block for the item's own SKU ("商品SKU", value, "编辑") and then one row per variation,
     * which is why row 2 is M and not row 1.
     */
    @Test
    public void skuOfTheItemAndOfItsVariations() throws Exception {
        HomeActivity home = homeOf("fay");
        seedShop();
        ItemActivity items = itemsOf(home);
        ItemDetailsActivity details = open(items, "Cup");
        tap(details, "更多属性");
        // Cup has an empty SKU from itemRow and shows "-".
        assertEquals("-", text(details, R.id.itemDetailsSKUText));
        click(details, R.id.itemDetailsSKUText);
        EditItemSKUActivity sku = next(details, EditItemSKUActivity.class);
        // A scan result goes into the form first, then save types the same text; the later
        // assertions check the text stored for item 40.
        scan(sku, "CUP-1");
        save(sku, R.id.editItemSKUEdit, "CUP-1", details);
        assertEquals("CUP-1", text(details, R.id.itemDetailsSKUText));
        assertEquals("CUP-1", server.record("items", "item_id", "40").getString("sku"));
        back(details, items);

        details = open(items, "Shirt");
        // Before any edit, the details screen shows S's "SH-S" while M's SKU is empty.
        assertEquals("SH-S", text(details, R.id.itemDetailsSKUText));
        click(details, R.id.itemDetailsSKUText);
        ItemSKUActivity skus = next(details, ItemSKUActivity.class);
        ListView list = skus.findViewById(R.id.itemSKUListView);
        tap(skus, "批量设置");
        // The batch value lands on the variations only, not on the item itself: afterwards S keeps
        // "SH-X", while M changes on the next step and the item's own SKU comes from "编辑".
        save(next(skus, EditItemSKUActivity.class), R.id.editItemSKUEdit, "SH-X", skus);
        // The item's own SKU heads the list; the variations follow it.
        clickRow(list, 2);
        save(next(skus, EditItemSKUActivity.class), R.id.editItemSKUEdit, "SH-M", skus);
        tap(skus, "编辑");
        save(next(skus, EditItemSKUActivity.class), R.id.editItemSKUEdit, "SH", skus);
        assertEquals("商品SKU\nSH\n编辑\nS\nSH-X\nM\nSH-M\n", rows(list));
        skus.onBackPressed();
        returnTo(skus, details);
        // Once the variations hold different codes, the details screen shows "多个编号" instead of one
        // SKU.
        assertEquals("多个编号", text(details, R.id.itemDetailsSKUText));
        assertEquals("SH-X", server.record("item_variations", "item_variation_id", "50").getString("sku"));
        assertEquals("SH-M", server.record("item_variations", "item_variation_id", "51").getString("sku"));
        assertEquals("SH", server.record("items", "item_id", "41").getString("sku"));
    }

    /**
     * Sale prices need an expiry date. nextYear is June 30 of the year after the current one, so
     * it is later than today whenever the test runs. With a future date and a sale price the item
     * reads "开启". Shirt ends with S on and M off, which makes the details screen show "部分开启".
     */
    @Test
    public void onSalePriceOfTheItemAndOfItsVariations() throws Exception {
        HomeActivity home = homeOf("gus");
        seedShop();
        ItemActivity items = itemsOf(home);
        String nextYear = (java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 1) + "-06-30";
        ItemDetailsActivity details = open(items, "Cup");
        assertEquals("未开启", text(details, R.id.itemDetailsOnSaleText));
        click(details, R.id.itemDetailsOnSaleText);
        EditItemOnSaleActivity onSale = next(details, EditItemOnSaleActivity.class);
        pickDate(onSale, R.id.editItemOnSaleExpiryText, nextYear);
        // The date is picked before save, because save closes the form and the expiry has to go
        // with the price.
        save(onSale, R.id.editItemOnSalePriceEdit, "1.50", details);
        assertEquals("开启", text(details, R.id.itemDetailsOnSaleText));
        JSONObject cup = server.record("items", "item_id", "40");
        assertEquals(1.5, cup.getDouble("on_sale_price"), 0);
        assertEquals(nextYear, cup.getString("on_sale_expiry_date"));
        back(details, items);

        details = open(items, "Shirt");
        click(details, R.id.itemDetailsOnSaleText);
        ItemOnSaleActivity onSales = next(details, ItemOnSaleActivity.class);
        ListView list = onSales.findViewById(R.id.itemOnSaleListView);
        tap(onSales, "批量设置");
        // The batch step sets the price 8 without picking a date; M's expiry checked on the last
        // line lies in the past, so M still reads "未开启" afterwards.
        save(next(onSales, EditItemOnSaleActivity.class), R.id.editItemOnSalePriceEdit, "8", onSales);
        // Row 0 (S) then gets its own future date and price 7, which turns it on.
        clickRow(list, 0);
        onSale = next(onSales, EditItemOnSaleActivity.class);
        pickDate(onSale, R.id.editItemOnSaleExpiryText, nextYear);
        save(onSale, R.id.editItemOnSalePriceEdit, "7", onSales);
        assertEquals("S\n开启\nM\n未开启\n", rows(list));
        onSales.onBackPressed();
        returnTo(onSales, details);
        assertEquals("部分开启", text(details, R.id.itemDetailsOnSaleText));
        JSONObject small = server.record("item_variations", "item_variation_id", "50");
        assertEquals(7.0, small.getDouble("on_sale_price"), 0);
        assertEquals(nextYear, small.getString("on_sale_expiry_date"));
        assertEquals("2020-01-01", server.record("item_variations", "item_variation_id", "51").getString("on_sale_expiry_date"));
    }

    /**
     * Purchase prices are shown only to a subscribed shop, so subscribe runs before the item list
     * opens. Cup goes from 0 to 1.20. Shirt's batch set of 5 is then overridden on row 1 (M) with
     * 6, giving the range "$5.00 - $6.00".
     */
    @Test
    public void purchasePricesOfAnEnterpriseShop() throws Exception {
        HomeActivity home = homeOf("hal");
        seedShop();
        subscribe(home);
        ItemActivity items = itemsOf(home);
        ItemDetailsActivity details = open(items, "Cup");
        tap(details, "更多属性");
        assertEquals("$0.00", text(details, R.id.itemDetailsPurchasePriceText));
        // The click goes to the whole purchase-price section, not its text view.
        click(details, R.id.itemDetailsPurchasePriceSection);
        save(next(details, EditItemPurchasePriceActivity.class), R.id.editItemPurchasePriceEdit, "1.20", details);
        assertEquals("$1.20", text(details, R.id.itemDetailsPurchasePriceText));
        assertEquals(1.2, server.record("items", "item_id", "40").getDouble("purchase_price"), 0);
        back(details, items);

        details = open(items, "Shirt");
        click(details, R.id.itemDetailsPurchasePriceSection);
        ItemPurchasePriceActivity prices = next(details, ItemPurchasePriceActivity.class);
        ListView list = prices.findViewById(R.id.itemPurchasePriceListView);
        tap(prices, "批量设置");
        save(next(prices, EditItemPurchasePriceActivity.class), R.id.editItemPurchasePriceEdit, "5", prices);
        clickRow(list, 1);
        save(next(prices, EditItemPurchasePriceActivity.class), R.id.editItemPurchasePriceEdit, "6", prices);
        assertEquals("S\n$5.00\nM\n$6.00\n", rows(list));
        prices.onBackPressed();
        returnTo(prices, details);
        assertEquals("$5.00 - $6.00", text(details, R.id.itemDetailsPurchasePriceText));
        assertEquals(6.0, server.record("item_variations", "item_variation_id", "51").getDouble("purchase_price"), 0);
    }

    /**
     * Sets Cup's popularity to 9 and checks that the list row shows it after the price. The stored
     * value is compared as the string "9".
     */
    @Test
    public void popularValueShowsInTheList() throws Exception {
        HomeActivity home = homeOf("ida");
        seedShop();
        ItemActivity items = itemsOf(home);
        ItemDetailsActivity details = open(items, "Cup");
        tap(details, "更多属性");
        click(details, R.id.itemDetailsPopularText);
        save(next(details, EditItemPopularActivity.class), R.id.editItemPopularEdit, "9", details);
        assertEquals("9", text(details, R.id.itemDetailsPopularText));
        back(details, items);
        assertTrue(rows(items.findViewById(R.id.itemListView)).contains("Cup\n$2.00\n热度9\n"));
        assertEquals("9", server.record("items", "item_id", "40").getString("popular"));
    }

    /**
     * Edits variation S in one form (value, price, stock and image) and deletes M in another. The
     * image grid offers Shirt's images; seedShop gives Shirt only shirt-a.jpg, so tile 0 is that
     * file. With one variation left at 10.50, the price shows as one value, not a range.
     */
    @Test
    public void variationEditedWithItsImageAndAnotherDeleted() throws Exception {
        HomeActivity home = homeOf("jon");
        seedShop();
        ItemActivity items = itemsOf(home);
        ItemDetailsActivity details = open(items, "Shirt");
        assertEquals("2", text(details, R.id.itemDetailsVariationText));
        click(details, R.id.itemDetailsVariationText);
        ItemVariationActivity variations = next(details, ItemVariationActivity.class);
        ListView list = variations.findViewById(R.id.itemVariationListView);
        clickRow(list, 0);
        EditItemVariationActivity variation = next(variations, EditItemVariationActivity.class);
        assertEquals("10.00", text(variation, R.id.editItemVariationPriceEdit));
        type(variation, R.id.editItemVariationValueEdit, "Small");
        type(variation, R.id.editItemVariationPriceEdit, "10.50");
        type(variation, R.id.editItemVariationStockEdit, "7");
        click(variation, R.id.editItemVariationImageView);
        ItemVariationImageActivity image = next(variation, ItemVariationImageActivity.class);
        GridView images = image.findViewById(R.id.itemVariationImageGridView);
        // populateItems lays out the grid's children, so getChildAt(0) returns a tile to click.
        shadowOf(images).populateItems();
        images.performItemClick(images.getChildAt(0), 0, images.getItemIdAtPosition(0));
        // Picking a tile ends the image screen; its result goes back to the variation form before
        // that form is saved.
        returnTo(image, variation);
        tap(variation, "保存");
        waitFor(variation::isFinishing);
        returnTo(variation, variations);

        clickRow(list, 1);
        variation = next(variations, EditItemVariationActivity.class);
        tap(variation, "删除");
        confirm();
        waitFor(variation::isFinishing);
        returnTo(variation, variations);
        // The list row shows only the new value "Small", because M was deleted.
        assertEquals("Small\n", rows(list));
        variations.onBackPressed();
        returnTo(variations, details);
        assertEquals("1", text(details, R.id.itemDetailsVariationText));
        assertEquals("$10.50", text(details, R.id.itemDetailsPriceText));
        JSONObject small = server.record("item_variations", "item_variation_id", "50");
        assertEquals("Small", small.getString("variation_value"));
        assertEquals("shirt-a.jpg", small.getString("image_name"));
        assertEquals(7.0, small.getDouble("stock"), 0);
        assertNull(server.record("item_variations", "item_variation_id", "51"));
    }

    /**
     * Seeds two postage templates, 80 "Light" and 81 "Heavy", for this shop. For Cup, the choice
     * goes through a menu on the details screen. For Shirt, a batch set gives both variations
     * Light, then row 1 (M) takes Heavy; each change waits for the progress bar to hide before the
     * next.
     */
    @Test
    public void postageTemplatesOfTheItemAndOfItsVariations() throws Exception {
        HomeActivity home = homeOf("kim");
        seedShop();
        String shopId = shopId();
        server.seed(new JSONObject().put("item_postage_templates", new JSONArray()
                .put(new JSONObject().put("item_postage_template_id", "80").put("shop_id", shopId).put("template_name", "Light"))
                .put(new JSONObject().put("item_postage_template_id", "81").put("shop_id", shopId).put("template_name", "Heavy"))));
        ItemActivity items = itemsOf(home);
        ItemDetailsActivity details = open(items, "Cup");
        tap(details, "更多属性");
        assertEquals("未设置", text(details, R.id.itemDetailsPostageTemplateNameText));
        // "不设置运费模板", the templates, "返回"
        choose(details, R.id.itemDetailsPostageTemplateNameText, "Light");
        assertEquals("Light", text(details, R.id.itemDetailsPostageTemplateNameText));
        back(details, items);
        // The template id is read after back, so it reflects what the details screen saved, not
        // just what it shows.
        assertEquals("80", server.record("items", "item_id", "40").getString("postage_template_id"));

        details = open(items, "Shirt");
        click(details, R.id.itemDetailsPostageTemplateNameText);
        ItemPostageTemplateIdActivity templates = next(details, ItemPostageTemplateIdActivity.class);
        ListView list = templates.findViewById(R.id.itemPostageTemplateIdListView);
        assertEquals("S\n未设置\nM\n未设置\n", rows(list));
        menuEntry(() -> tap(templates, "批量设置"), "Light");
        // Each menu pick sends a request while the progress bar shows; clicking the next row
        // before it hides would overlap two updates.
        waitFor(() -> templates.findViewById(R.id.itemPostageTemplateIdProgressBar).getVisibility() == View.GONE);
        menuEntry(() -> clickRow(list, 1), "Heavy");
        waitFor(() -> templates.findViewById(R.id.itemPostageTemplateIdProgressBar).getVisibility() == View.GONE);
        assertEquals("S\nLight\nM\nHeavy\n", rows(list));
        templates.onBackPressed();
        returnTo(templates, details);
        // Variations with different templates make the details screen show "多个模板".
        assertEquals("多个模板", text(details, R.id.itemDetailsPostageTemplateNameText));
        assertEquals("80", server.record("item_variations", "item_variation_id", "50").getString("postage_template_id"));
        assertEquals("81", server.record("item_variations", "item_variation_id", "51").getString("postage_template_id"));
    }

    /**
     * Reaches the same per-row template menu by a long press instead of a tap. Only M changes; S
     * keeps "未设置".
     */
    @Test
    public void aLongPressedVariationRowTakesTheTemplatePickedFromItsMenu() throws Exception {
        HomeActivity home = homeOf("kim");
        seedShop();
        server.seed(new JSONObject().put("item_postage_templates", new JSONArray()
                .put(new JSONObject().put("item_postage_template_id", "81").put("shop_id", shopId()).put("template_name", "Heavy"))));
        ItemDetailsActivity details = open(itemsOf(home), "Shirt");
        click(details, R.id.itemDetailsPostageTemplateNameText);
        ItemPostageTemplateIdActivity templates = next(details, ItemPostageTemplateIdActivity.class);
        ListView list = templates.findViewById(R.id.itemPostageTemplateIdListView);
        // showContextMenuForChild needs a real child view, which exists only after populateItems
        // lays out the rows.
        shadowOf(list).populateItems();
        // A long press on row 1 opens the list's menu, as on the device.
        menuEntry(() -> list.showContextMenuForChild(list.getChildAt(1)), "Heavy");
        waitFor(() -> templates.findViewById(R.id.itemPostageTemplateIdProgressBar).getVisibility() == View.GONE);
        assertEquals("S\n未设置\nM\nHeavy\n", rows(list));
        assertEquals("81", server.record("item_variations", "item_variation_id", "51").getString("postage_template_id"));
    }

    /**
     * With the server silenced by answerNothing, both a row pick and the batch pick must show
     * "更新失败" and leave every row at "未设置". The details screen then also shows "未设置", so no unsent
     * value leaks back through the result.
     */
    @Test
    public void aPostageTemplateTheServerDidNotTakeIsPutBack() throws Exception {
        HomeActivity home = homeOf("kit");
        seedShop();
        server.seed(new JSONObject().put("item_postage_templates", new JSONArray()
                .put(new JSONObject().put("item_postage_template_id", "81").put("shop_id", shopId()).put("template_name", "Heavy"))));
        ItemDetailsActivity details = open(itemsOf(home), "Shirt");
        click(details, R.id.itemDetailsPostageTemplateNameText);
        ItemPostageTemplateIdActivity templates = next(details, ItemPostageTemplateIdActivity.class);
        ListView list = templates.findViewById(R.id.itemPostageTemplateIdListView);
        answerNothing();
        menuEntry(() -> clickRow(list, 1), "Heavy");
        waitForToast("更新失败");
        // The toast log is cleared between the two attempts, so the second waitForToast can only
        // match the toast from the batch step.
        ShadowToast.reset();
        menuEntry(() -> tap(templates, "批量设置"), "Heavy");
        waitForToast("更新失败");
        assertEquals("S\n未设置\nM\n未设置\n", rows(list));
        templates.onBackPressed();
        returnTo(templates, details);
        assertEquals("未设置", text(details, R.id.itemDetailsPostageTemplateNameText));
    }

    /**
     * Edits all three of Cup's description sections: text 60, video 61 and image 62. It then moves
     * the text below the video, deletes the image section and adds a new text section. It checks
     * the list, the order the search reads back, the stored text and video fields, and that a
     * reopened item shows the video first.
     */
    @Test
    public void descriptionSectionsAreEditedMovedAndDeleted() throws Exception {
        HomeActivity home = homeOf("lea");
        seedShop();
        ItemActivity items = itemsOf(home);
        ItemDetailsActivity details = open(items, "Cup");
        tap(details, "描述");
        ItemDescriptionActivity description = next(details, ItemDescriptionActivity.class);
        ListView list = description.findViewById(R.id.itemDescriptionListView);
        // shownRow returns a laid-out row, so the buttons inside it can be clicked. Row 0 is text
        // section 60 in the seeded order.
        shownRow(list, 0).findViewById(R.id.itemDescriptionCellEditButton).performClick();
        EditItemDescriptionTextActivity text = next(description, EditItemDescriptionTextActivity.class);
        assertEquals("Fine china", text(text, R.id.editItemDescriptionTextContentEdit));
        save(text, R.id.editItemDescriptionTextContentEdit, "Bone china", description);

        shownRow(list, 1).findViewById(R.id.itemDescriptionCellEditButton).performClick();
        EditItemDescriptionVideoActivity video = next(description, EditItemDescriptionVideoActivity.class);
        // The provider is picked by its shown name "优酷"; the stored value checked later is
        // "youku".
        choose(video, R.id.editItemDescriptionProviderText, "优酷");
        save(video, R.id.editItemDescriptionUrlEdit, "https://video.example/cup-2", description);

        shownRow(list, 2).findViewById(R.id.itemDescriptionCellEditButton).performClick();
        // Row 2 is the image section. Its edit button leads to a photo pick, and the test waits
        // until the server's image name for section 62 is no longer the seeded cup-c.jpg.
        pickPhoto(description, 31);
        waitFor(() -> !server.record("item_description_items", "section_id", "62").optString("image_name").equals("cup-c.jpg"));

        // Moving row 0 down swaps text and video, so video 61 becomes row 0 and the image stays
        // row 2; the delete on row 2 therefore removes the image section.
        shownRow(list, 0).findViewById(R.id.itemDescriptionCellMoveDownButton).performClick();
        confirm(description);
        shownRow(list, 2).findViewById(R.id.itemDescriptionCellDeleteButton).performClick();
        confirm(description);
        // The top row offers only "下移" and the bottom row only "上移", so the move buttons depend on
        // a row's position.
        assertEquals("视频网站: 优酷\n视频链接: https://video.example/cup-2\n下移\n编辑\n删除\n"
                + "Bone china\n上移\n编辑\n删除\n", rows(list));
        // "添加文字内容", "添加图片内容", "添加视频内容", "取消"
        menuEntry(() -> tap(description, "添加描述"), "添加文字内容");
        save(next(description, AddItemDescriptionTextActivity.class), R.id.addItemDescriptionTextContentEdit, "Dishwasher safe", description);
        description.onBackPressed();
        returnTo(description, details);
        back(details, items);
        JSONArray sections = storedCup().getJSONArray("item_description_items");
        // Search returns the sections in their stored order. The first entry is empty because
        // video section 61 has no text, followed by the edited text and the added one.
        assertEquals("[, Bone china, Dishwasher safe]", names(sections, "text_content"));
        assertEquals("61", sections.getJSONObject(0).getString("section_id"));
        assertEquals("Bone china", server.record("item_description_items", "section_id", "60").getString("text_content"));
        JSONObject stored = server.record("item_description_items", "section_id", "61");
        assertEquals("youku", stored.getString("video_provider"));
        assertEquals("https://video.example/cup-2", stored.getString("video_url"));
        // Reopened, the item shows the stored sections.
        details = open(items, "Cup");
        tap(details, "描述");
        ItemDescriptionActivity reopened = next(details, ItemDescriptionActivity.class);
        assertTrue(rows(reopened.findViewById(R.id.itemDescriptionListView)).startsWith("视频网站: 优酷\n"));
    }

    /**
     * A video section whose provider is already "youku" must keep it when only the URL is saved.
     * The provider is set on the seeded record before the item opens, and the form has to show it
     * as "优酷".
     */
    @Test
    public void videoSectionKeepsItsProviderWhenOnlyItsLinkIsEdited() throws Exception {
        HomeActivity home = homeOf("lou");
        seedShop();
        // This put changes the object server.record returns, and the form's "优酷" assertion below
        // depends on that value being the one loaded.
        server.record("item_description_items", "section_id", "61").put("video_provider", "youku");
        ItemActivity items = itemsOf(home);
        ItemDetailsActivity details = open(items, "Cup");
        tap(details, "描述");
        ItemDescriptionActivity description = next(details, ItemDescriptionActivity.class);
        ListView list = description.findViewById(R.id.itemDescriptionListView);
        shownRow(list, 1).findViewById(R.id.itemDescriptionCellEditButton).performClick();
        EditItemDescriptionVideoActivity video = next(description, EditItemDescriptionVideoActivity.class);
        assertEquals("优酷", text(video, R.id.editItemDescriptionProviderText));
        save(video, R.id.editItemDescriptionUrlEdit, "https://video.example/cup-2", description);
        JSONObject stored = server.record("item_description_items", "section_id", "61");
        assertEquals("youku", stored.getString("video_provider"));
        assertEquals("https://video.example/cup-2", stored.getString("video_url"));
        assertTrue(rows(list).contains("视频网站: 优酷\n视频链接: https://video.example/cup-2\n"));
    }

    /**
     * Works on Cup's image grid, which starts with 3 tiles: the two seeded images and one more at
     * position 2, whose click leads to a photo pick. Afterwards the test sets cup-b as default,
     * deletes cup-a (70), drags the new image to the front and opens the viewer on the second
     * image.
     */
    @Test
    public void imagesAreAddedChosenAsDefaultMovedAndDeleted() throws Exception {
        HomeActivity home = homeOf("max");
        seedShop();
        ItemActivity items = itemsOf(home);
        ItemDetailsActivity details = open(items, "Cup");
        GridView grid = details.findViewById(R.id.itemDetailsImageGridView);
        assertEquals(3, grid.getAdapter().getCount());
        shadowOf(grid).populateItems();
        grid.performItemClick(grid.getChildAt(2), 2, grid.getItemIdAtPosition(2));
        // The dialog log is cleared so the later isShowing check can only read a dialog opened by
        // the upload.
        ShadowAlertDialog.reset();
        pickPhoto(details, 41);
        waitFor(() -> grid.getAdapter().getCount() == 4);
        // The upload went through: its progress closed and no failure is reported.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The server now holds 3 images: 70, 71 and the upload, while the grid shows 4 tiles.
        assertEquals(3, stored().getJSONArray("item_images").length());

        // "查看原图", "设置为默认图片", "删除", "取消"
        imageMenu(details, 1, "设置为默认图片");
        waitFor(() -> server.record("items", "item_id", "40").optString("thumbnail").equals("cup-b.jpg"));
        // Tile 0 is still cup-a (70), so the new image must have been placed after cup-b, at
        // position 2.
        imageMenu(details, 0, "删除");
        waitFor(() -> grid.getAdapter().getCount() == 3);
        assertNull(server.record("item_images", "item_image_id", "70"));

        drag(grid, 1, 0);
        waitFor(() -> details.findViewById(R.id.itemDetailsProgressBar).getVisibility() == View.GONE);
        // The uploaded file's name is read from the adapter because the test does not choose it.
        String newImage = ((ItemImageItem) grid.getAdapter().getItem(0)).getImageName();
        // After the drag the stored order is new image, then cup-b, so the drop rewrites the image
        // order on the server.
        assertEquals("[" + newImage + ", cup-b.jpg]", names(stored().getJSONArray("item_images"), "image_name"));

        imageMenu(details, 1, "查看原图");
        ViewItemImageActivity view = next(details, ViewItemImageActivity.class);
        // The viewer pages through the 2 remaining images and opens on index 1, the tile whose
        // menu was used.
        assertEquals(2, view.<androidx.viewpager.widget.ViewPager>findViewById(R.id.viewItemImagePager).getAdapter().getCount());
        assertEquals(1, view.<androidx.viewpager.widget.ViewPager>findViewById(R.id.viewItemImagePager).getCurrentItem());
    }

    /**
     * Moves Cup to "未分类" (category 0), turns on featured and selling by weight, then suspends the
     * item. The stored flags are checked as "0"/"1" strings. The item is then reopened to check
     * that the suspend button follows the stored state and toggles back.
     */
    @Test
    public void categoryFeaturedSellingByWeightAndSuspension() throws Exception {
        HomeActivity home = homeOf("ned");
        seedShop();
        ItemActivity items = itemsOf(home);
        ItemDetailsActivity details = open(items, "Cup");
        click(details, R.id.itemDetailsCategoryText);
        SelectItemCategoryActivity select = next(details, SelectItemCategoryActivity.class);
        ListView categories = select.findViewById(R.id.selectItemCategoryListView);
        // The picker lists "未分类" before the shop's category "Kitchen", so row 0 gives category id
        // 0.
        assertEquals("未分类\nKitchen\n", rows(categories));
        categories.performItemClick(categories.getChildAt(0), 0, categories.getItemIdAtPosition(0));
        returnTo(select, details);
        assertEquals("未分类", text(details, R.id.itemDetailsCategoryText));

        choose(details, R.id.itemDetailsFeaturedText, "开启");
        assertEquals("开启", text(details, R.id.itemDetailsFeaturedText));
        choose(details, R.id.itemDetailsSellByWeightText, "是");
        assertEquals("是", text(details, R.id.itemDetailsSellByWeightText));
        // Turning on selling by weight replaces the weight display with "默认1kg".
        assertEquals("默认1kg", text(details, R.id.itemDetailsWeightText));
        waitFor(() -> details.findViewById(R.id.itemDetailsProgressBar).getVisibility() == View.GONE);
        tap(details, "下架");
        // The button text flips only after the request finishes, so the test waits on the text
        // itself.
        waitFor(() -> text(details, R.id.itemDetailsSuspendButton).equals("上架"));
        back(details, items);
        JSONObject cup = server.record("items", "item_id", "40");
        assertEquals("0", cup.getString("category_id"));
        assertEquals("1", cup.getString("featured"));
        assertEquals("1", cup.getString("sell_by_weight"));
        assertEquals("1", cup.getString("suspended"));

        ItemDetailsActivity reopened = open(items, "Cup");
        assertEquals("上架", text(reopened, R.id.itemDetailsSuspendButton));
        tap(reopened, "上架");
        waitFor(() -> text(reopened, R.id.itemDetailsSuspendButton).equals("下架"));
        assertEquals("0", server.record("items", "item_id", "40").getString("suspended"));
    }

    /**
     * With the server silenced, the featured toggle must show "更新失败", return to "关闭", and the item
     * handed back on back must still have featured "0". This stops a refused change from reaching
     * the list.
     */
    @Test
    public void anItemStateTheServerDidNotTakeIsPutBack() throws Exception {
        HomeActivity home = homeOf("nia");
        seedShop();
        ItemDetailsActivity details = open(itemsOf(home), "Cup");
        answerNothing();
        choose(details, R.id.itemDetailsFeaturedText, "开启");
        waitForToast("更新失败");
        assertEquals("关闭", text(details, R.id.itemDetailsFeaturedText));
        details.onBackPressed();
        // The result intent carries the item as the serializable extra "itemItem", which the list
        // screen reads.
        assertEquals("0", ((ItemItem) shadowOf(details).getResultIntent().getSerializableExtra("itemItem")).getFeatured());
    }

    /**
     * Seeds tax 4 (GST, rate 10) and supplier 6 (Acme) for this shop. It then subscribes, since
     * both fields are shown only to subscribed shops, and checks that the chosen ids are stored on
     * Cup.
     */
    @Test
    public void subscribedShopSetsTheTaxAndSupplier() throws Exception {
        HomeActivity home = homeOf("oli");
        seedShop();
        String shopId = shopId();
        server.seed(new JSONObject()
                .put("shop_taxes", new JSONArray().put(new JSONObject().put("shop_tax_id", "4").put("shop_id", shopId)
                        .put("tax_name", "GST").put("tax_rate", 10)))
                .put("suppliers", new JSONArray().put(new JSONObject().put("supplier_id", "6").put("shop_id", shopId)
                        .put("business_name", "Acme").put("contact_name", "").put("contact_number", "").put("email", "")
                        .put("website", "").put("address", "").put("notes", ""))));
        subscribe(home);
        ItemActivity items = itemsOf(home);
        ItemDetailsActivity details = open(items, "Cup");
        tap(details, "更多属性");
        // With no tax chosen the rate reads "0.0", and the supplier reads "未设置".
        assertEquals("0.0", text(details, R.id.itemDetailsTaxRateText));
        assertEquals("未设置", text(details, R.id.itemDetailsSupplierText));
        // The shop's own tax, then its other taxes; "不设置供应商", then the suppliers.
        choose(details, R.id.itemDetailsTaxRateText, "GST 10.0");
        assertEquals("GST 10.0", text(details, R.id.itemDetailsTaxRateText));
        // The supplier change waits for the tax update's progress to end, so the two requests do
        // not overlap.
        waitFor(() -> details.findViewById(R.id.itemDetailsProgressBar).getVisibility() == View.GONE);
        choose(details, R.id.itemDetailsSupplierSection, "Acme");
        assertEquals("Acme", text(details, R.id.itemDetailsSupplierText));
        back(details, items);
        JSONObject cup = server.record("items", "item_id", "40");
        assertEquals("4", cup.getString("shop_tax_id"));
        assertEquals("6", cup.getString("supplier_id"));
    }

    /**
     * The more menu's share entry copies the item link. The clipboard text must end with this
     * shop's path and item id 40, the shop's path coming from the user "pat". The order-image
     * entry opens a screen that draws the image in the background, hence the wait for a drawable;
     * it must be 1024 pixels wide.
     */
    @Test
    public void moreMenuSharesTheLinkAndMakesTheOrderImage() throws Exception {
        HomeActivity home = homeOf("pat");
        seedShop();
        ItemActivity items = itemsOf(home);
        ItemDetailsActivity details = open(items, "Cup");
        choose(details, R.id.itemDetailsMoreButton, "分享商品");
        click(details, R.id.shareCopyButton);
        assertEquals("商品链接已复制到剪贴板", lastToast());
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) details.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().endsWith("/pat-shop/ref.php?target=item&id=40"));

        choose(details, R.id.itemDetailsMoreButton, "生成扫码下单图片");
        ItemInfoAndQRCodeActivity image = next(details, ItemInfoAndQRCodeActivity.class);
        ImageView view = image.findViewById(R.id.itemInfoAndQRCodeImageView);
        waitFor(() -> view.getDrawable() != null);
        assertEquals(1024, view.getDrawable().getIntrinsicWidth());
    }

    // ---- rules and error paths ----

    @Test
    public void editFormsCheckTheirFieldsBeforeSending() throws Exception {
        HomeActivity home = homeOf("quin");
        seedShop();
        ItemActivity items = itemsOf(home);
        ItemDetailsActivity details = open(items, "Cup");
        tap(details, "更多属性");
        click(details, R.id.itemDetailsNameText);
        refused(next(details, EditItemNameActivity.class), R.id.editItemNameEdit, "", "请输入商品名称");
        click(details, R.id.itemDetailsPriceText);
        refused(next(details, EditItemPriceActivity.class), R.id.editItemPriceEdit, "", "请输入正确的价格");
        click(details, R.id.itemDetailsStockText);
        refused(next(details, EditItemStockActivity.class), R.id.editItemStockEdit, "2.5", "请输入正确的库存数量");
        click(details, R.id.itemDetailsWeightText);
        refused(next(details, EditItemWeightActivity.class), R.id.editItemWeightEdit, "", "请输入正确的重量数值");
        click(details, R.id.itemDetailsPopularText);
        refused(next(details, EditItemPopularActivity.class), R.id.editItemPopularEdit, "hot", "请输入正确的热度数值");
        click(details, R.id.itemDetailsOnSaleText);
        refused(next(details, EditItemOnSaleActivity.class), R.id.editItemOnSalePriceEdit, "", "请输入正确的价格");
        tap(details, "描述");
        ItemDescriptionActivity description = next(details, ItemDescriptionActivity.class);
        ListView list = description.findViewById(R.id.itemDescriptionListView);
        // The returned text is dropped; rows runs here before getChildAt reads the rows' children.
        rows(list);
        list.getChildAt(0).findViewById(R.id.itemDescriptionCellEditButton).performClick();
        refused(next(description, EditItemDescriptionTextActivity.class), R.id.editItemDescriptionTextContentEdit, "", "请输入文字内容。");
        list.getChildAt(1).findViewById(R.id.itemDescriptionCellEditButton).performClick();
        refused(next(description, EditItemDescriptionVideoActivity.class), R.id.editItemDescriptionUrlEdit, "", "请输入视频链接");
        JSONObject cup = server.record("items", "item_id", "40");
        assertEquals("Cup", cup.getString("item_name"));
        assertEquals(2.0, cup.getDouble("price"), 0);
        assertEquals(5.0, cup.getDouble("stock"), 0);
        assertEquals("0", cup.getString("popular"));
        assertNull(server.record("item_stock_logs", "item_id", "40"));
    }

    /**
     * The name "shirt" is refused with "保存失败" though the seeded name is "Shirt". A variation value
     * is refused when empty, with a message shown without waiting, and when it equals the other
     * variation's "M", with a message that needs a wait. Both forms stay open and nothing stored
     * changes.
     */
    @Test
    public void takenNamesAndVariationValuesAreRefused() throws Exception {
        HomeActivity home = homeOf("rob");
        seedShop();
        ItemActivity items = itemsOf(home);
        ItemDetailsActivity details = open(items, "Cup");
        click(details, R.id.itemDetailsNameText);
        EditItemNameActivity name = next(details, EditItemNameActivity.class);
        type(name, R.id.editItemNameEdit, "shirt");
        tap(name, "保存");
        waitForToast("保存失败");
        assertFalse(name.isFinishing());
        back(details, items);

        details = open(items, "Shirt");
        click(details, R.id.itemDetailsVariationText);
        ItemVariationActivity variations = next(details, ItemVariationActivity.class);
        clickRow(variations.findViewById(R.id.itemVariationListView), 0);
        EditItemVariationActivity variation = next(variations, EditItemVariationActivity.class);
        type(variation, R.id.editItemVariationValueEdit, "");
        tap(variation, "保存");
        // The empty value gets no wait before lastToast, unlike the taken value.
        assertEquals("请输入规格选项", lastToast());
        type(variation, R.id.editItemVariationValueEdit, "M");
        tap(variation, "保存");
        waitForToast("规格选项已经存在");
        assertFalse(variation.isFinishing());
        assertEquals("Cup", server.record("items", "item_id", "40").getString("item_name"));
        assertEquals("S", server.record("item_variations", "item_variation_id", "50").getString("variation_value"));
    }

    /**
     * Without a subscription the tax, supplier and purchase-price fields show "-". Tapping them
     * gives the offer message rather than a screen; the tax message also names the
     * independent-store plan, while the other two name only the enterprise plan.
     */
    @Test
    public void featuresBehindTheSubscriptionShowTheOffer() throws Exception {
        HomeActivity home = homeOf("sam");
        seedShop();
        ItemDetailsActivity details = open(itemsOf(home), "Cup");
        tap(details, "更多属性");
        assertEquals("-", text(details, R.id.itemDetailsTaxRateText));
        assertEquals("-", text(details, R.id.itemDetailsSupplierText));
        assertEquals("-", text(details, R.id.itemDetailsPurchasePriceText));
        assertEquals("此功能仅限独立电商或企业版的商家使用", messageOf(details, R.id.itemDetailsTaxRateText));
        assertEquals("此功能仅限企业版的商家使用", messageOf(details, R.id.itemDetailsSupplierSection));
        assertEquals("此功能仅限企业版的商家使用", messageOf(details, R.id.itemDetailsPurchasePriceSection));
        assertNull(shadowOf(details).getNextStartedActivity());
    }

    /**
     * A subscribed shop with no postage templates, no other taxes and no suppliers gets a message
     * naming where to add each. The second half turns on selling by weight. After that the weight
     * is no longer editable, and the stock form, retitled "更新库存重量", accepts the decimal 2.5.
     */
    @Test
    public void choicesWithNothingToChooseShowWhereToAddIt() throws Exception {
        HomeActivity home = homeOf("tia");
        seedShop();
        subscribe(home);
        ItemDetailsActivity details = open(itemsOf(home), "Cup");
        tap(details, "更多属性");
        assertEquals("您尚未创建任何商品运费模板，请前往App首页 -> '运费' 栏目中设置运费计算方式与商品运费模板。", messageOf(details, R.id.itemDetailsPostageTemplateNameText));
        assertEquals("您尚未创建其它税种，请前往App首页 -> '订单设置' 栏目中设置税率。", messageOf(details, R.id.itemDetailsTaxRateText));
        assertEquals("您尚未添加任何供应商信息，请前往首页“供应商”功能中添加。", messageOf(details, R.id.itemDetailsSupplierSection));
        // An item sold by weight keeps its weight and takes a stock weight with decimals.
        choose(details, R.id.itemDetailsSellByWeightText, "是");
        waitFor(() -> details.findViewById(R.id.itemDetailsProgressBar).getVisibility() == View.GONE);
        click(details, R.id.itemDetailsWeightText);
        // No screen starts, because the weight is fixed once the item sells by weight.
        assertNull(shadowOf(details).getNextStartedActivity());
        click(details, R.id.itemDetailsStockText);
        EditItemStockActivity stock = next(details, EditItemStockActivity.class);
        assertEquals("更新库存重量", text(stock, R.id.editItemStockTitleText));
        save(stock, R.id.editItemStockEdit, "2.5", details);
        assertEquals("2.500", text(details, R.id.itemDetailsStockText));
        assertEquals(2.5, server.record("items", "item_id", "40").getDouble("stock"), 0);
    }

    // ---- steps ----

    /** Types the value into the edit screen's field, saves and hands the result back to the caller. */
    private static void save(Activity edit, int fieldId, String value, Activity caller) {
        type(edit, fieldId, value);
        save(edit);
        returnTo(edit, caller);
    }

    /** Types the value, saves, and sees the form's own message with the screen still open. */
    private static void refused(Activity edit, int fieldId, String value, String message) {
        // The field is typed before the toast log is cleared, so only a toast from the save tap
        // can be read by lastToast.
        type(edit, fieldId, value);
        ShadowToast.reset();
        tap(edit, "保存");
        assertEquals(message, lastToast());
        assertFalse(edit.isFinishing());
        // The form is finished by hand, as a refused save leaves it open and the next click on
        // details would start another form on top of it.
        edit.finish();
    }

    /** Sets an enterprise subscription and lets home read it. */
    private void subscribe(HomeActivity home) throws Exception {
        // The final argument is a check that lets home read the shop's enterprise subscription or
        // trial; the expiry lies far in the future.
        subscribe(home, null, null, null, "2999-01-01", () -> AppGlobal.getInstance().shopHasValidEnterpriseSubscriptionOrTrial());
    }

    /** Does what opens a menu and picks its entry. */
    private static void menuEntry(Runnable open, String entry) {
        // Clearing the dialog log first means pick can only find the dialog opened by this action,
        // not one left from an earlier step.
        ShadowAlertDialog.reset();
        open.run();
        pick(entry);
    }

    /** Taps the view and picks the entry of the menu it opens. */
    private static void choose(Activity activity, int id, String entry) {
        menuEntry(() -> click(activity, id), entry);
    }

    /** Taps the image tile and picks the entry of the image menu. */
    private static void imageMenu(ItemDetailsActivity details, int position, String entry) {
        // The grid is looked up again on each call, so a call after the images change still uses
        // the current grid.
        GridView grid = details.findViewById(R.id.itemDetailsImageGridView);
        // The grid is disabled while an image request runs; a click before it is enabled again
        // would go unanswered.
        waitFor(() -> grid.isEnabled());
        shadowOf(grid).populateItems();
        menuEntry(() -> grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position)), entry);
    }

    /** Long-presses the image tile, which starts dragging it, and drops it on another tile. */
    private static void drag(GridView grid, int from, int to) {
        shadowOf(grid).populateItems();
        View tile = grid.getChildAt(from);
        grid.getOnItemLongClickListener().onItemLongClick(grid, tile, from, grid.getItemIdAtPosition(from));
        // As the window does: every view hears that a drag started, then the one under the finger gets the drop.
        grid.dispatchDragEvent(android.view.DragEvent.obtain(android.view.DragEvent.ACTION_DRAG_STARTED, 0, 0, 0, 0, 0, tile, null, null, null, null, false));
        // The drop goes to the child at the target position; drop coordinates 1,1 fall inside that
        // tile.
        grid.getChildAt(to).dispatchDragEvent(android.view.DragEvent.obtain(android.view.DragEvent.ACTION_DROP, 1, 1, 0, 0, 0, tile, null, null, null, null, false));
    }

    /** Confirms the shown dialog and waits for the request it sends. */
    private static void confirm(ItemDescriptionActivity description) {
        // A confirmed move or delete sends a request; waiting for the progress bar to hide keeps
        // the next row click from reading the list mid-update.
        confirm();
        waitFor(() -> description.findViewById(R.id.itemDescriptionProgressBar).getVisibility() == View.GONE);
    }

    /** What the stand-in keeps of the item Cup (40): its images and what item_details/load reads. */
    private JSONObject stored() throws Exception {
        // The item_details/load response is read back with this shop's id and the session; it is
        // where the images test reads the stored image order.
        return (JSONObject) call("item_details/load", session(), new JSONObject()
                .put("shop_id", shopId()).put("item_id", "40"));
    }

    /** The item Cup (40) as the item search reads it back. */
    private JSONObject storedCup() throws Exception {
        JSONObject found = (JSONObject) call("search_item/search_items", session(), new JSONObject()
                .put("shop_id", shopId()).put("keywords", "cup").put("category_id", "-1"));
        // The keyword "cup" matches only Cup in seedShop, so the first result is item 40; the
        // category id "-1" is passed along with it.
        return found.getJSONArray("items").getJSONObject(0);
    }

    /**
     * Collects one key from each row in order and joins them the way List.toString does, for
     * example "[cup-b.jpg, new]"; an empty array gives "[]" and a missing key throws.
     */
    private static String names(JSONArray rows, String key) throws Exception {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            names.add(rows.getJSONObject(i).getString(key));
        }
        return names.toString();
    }

    private static ItemActivity itemsOf(HomeActivity home) {
        // The list fills from a request, so the wait for at least one row keeps open from
        // searching an empty list.
        tap(home, "商品");
        ItemActivity items = next(home, ItemActivity.class);
        waitFor(() -> items.<ListView>findViewById(R.id.itemListView).getAdapter().getCount() > 0);
        return items;
    }

    /** Taps the item's row in the list and waits until its details are loaded. */
    private static ItemDetailsActivity open(Activity list, String name) {
        // The list view id depends on the screen type: the item list for ItemActivity, otherwise
        // the search list.
        ListView listView = list.findViewById(list instanceof ItemActivity ? R.id.itemListView : R.id.searchItemListView);
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            Object row = listView.getItemAtPosition(i);
            // Rows that are not ItemItem are skipped; the first row whose name matches exactly is
            // opened, so "cup" would not match "Cup".
            if (row instanceof ItemItem && ((ItemItem) row).getItemName().equals(name)) {
                // performItemClick is given a null view, since only the position and id are needed
                // to start the details screen.
                listView.performItemClick(null, i, listView.getItemIdAtPosition(i));
                ItemDetailsActivity details = next(list, ItemDetailsActivity.class);
                // The category text reads "加载中" until the details arrive; until then the other
                // fields are not yet filled.
                waitFor(() -> !text(details, R.id.itemDetailsCategoryText).equals("加载中"));
                return details;
            }
        }
        // Reached only when no row carries the name.
        throw new AssertionError("no row " + name);
    }

    /** Leaves the details with the back key and hands the item back to the list. */
    private static void back(ItemDetailsActivity details, Activity list) {
        // An update still in progress when back is pressed would leave its change out of the item
        // handed back, so the wait comes first.
        waitFor(() -> details.findViewById(R.id.itemDetailsProgressBar).getVisibility() != View.VISIBLE);
        details.onBackPressed();
        returnTo(details, list);
    }

    /**
     * What the shop's website placed: category "Kitchen" (7); "Cup" (40, in Kitchen, no variations,
     * images 70 and 71, description text 60, video 61 and image 62) and "Shirt" (41, image 72,
     * variations S (50, SKU SH-S) and M (51)).
     */
    private void seedShop() throws Exception {
        String shopId = shopId();
        server.seed(new JSONObject()
                .put("categories", new JSONArray()
                        .put(new JSONObject().put("category_id", "7").put("shop_id", shopId).put("category_name", "Kitchen").put("parent_category_id", "0").put("position", "1")))
                .put("items", new JSONArray().put(itemRow("40", "Cup", "7", 2, 5).put("thumbnail", "cup-a.jpg"))
                        .put(itemRow("41", "Shirt", "0", 0, 0)))
                .put("item_variations", new JSONArray().put(variationRow("50", "41", "S", 10, 3, "SH-S").put("weight", 0.2)).put(variationRow("51", "41", "M", 12, 4, "").put("weight", 0.2)))
                .put("item_images", new JSONArray()
                        .put(new JSONObject().put("item_image_id", "70").put("item_id", "40").put("image_name", "cup-a.jpg"))
                        .put(new JSONObject().put("item_image_id", "71").put("item_id", "40").put("image_name", "cup-b.jpg"))
                        .put(new JSONObject().put("item_image_id", "72").put("item_id", "41").put("image_name", "shirt-a.jpg")))
                .put("item_description_items", new JSONArray()
                        .put(section("60", "text", "Fine china", "", "", ""))
                        .put(section("61", "video", "", "", "youtube", "https://video.example/cup"))
                        .put(section("62", "image", "", "cup-c.jpg", "", "")))
                .put("images", new JSONArray()
                        .put(new JSONObject().put("file_name", "cup-a.jpg").put("base64", "AQID"))
                        .put(new JSONObject().put("file_name", "cup-b.jpg").put("base64", "AQID"))
                        .put(new JSONObject().put("file_name", "cup-c.jpg").put("base64", "AQID"))
                        .put(new JSONObject().put("file_name", "shirt-a.jpg").put("base64", "AQID"))));
    }

    /** An item row with this price and stock, weighing 0.5 and with no SKU. */
    private static JSONObject itemRow(String id, String name, String categoryId, double price, double stock) throws Exception {
        // Builds on the four-argument itemRow with an empty string in its third argument. The
        // weight 0.5 gives Cup's "0.500".
        return itemRow(id, name, "", categoryId).put("price", price).put("stock", stock).put("weight", 0.5);
    }

    /**
     * Every section belongs to Cup (40); the fields its content type does not use are left as
     * empty strings.
     */
    private static JSONObject section(String id, String type, String text, String image, String provider, String url) throws Exception {
        return new JSONObject().put("section_id", id).put("item_id", "40").put("content_type", type).put("text_content", text)
                .put("image_name", image).put("video_provider", provider).put("video_url", url);
    }
}
