/*
 * Robolectric tests that drive the postage settings screens from the home screen and check both
 * what each screen shows and what the server holds afterwards. Each test opens a shop with homeOf,
 * seeds rows through server.seed, moves between screens with the base class's click, type, next
 * and returnTo helpers, and reads stored rows back through call. The private steps below build on
 * one another: openMethodSettings goes through openSettings and openCalculate, may choose a
 * method, then waits for the form's list. regionRow and defaultRow read rows back with the same
 * load action the screen uses, and region id "0" marks the default row. Regions must be seeded
 * before a postage form can take region rows.
 */
package com.cyvefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import com.cyvefen.android.activity.HomeActivity;
import com.cyvefen.android.activity.postage.CreateDeliveryRegionActivity;
import com.cyvefen.android.activity.postage.CreateFlatRatePostageItemActivity;
import com.cyvefen.android.activity.postage.CreateItemPostageTemplateActivity;
import com.cyvefen.android.activity.postage.CreateItemPostageTemplateItemActivity;
import com.cyvefen.android.activity.postage.CreatePickupLocationActivity;
import com.cyvefen.android.activity.postage.CreateWeightPostageItemActivity;
import com.cyvefen.android.activity.postage.DeliveryRegionActivity;
import com.cyvefen.android.activity.postage.EditDeliveryRegionActivity;
import com.cyvefen.android.activity.postage.EditFlatRatePostageActivity;
import com.cyvefen.android.activity.postage.EditFlatRatePostageItemActivity;
import com.cyvefen.android.activity.postage.EditItemPostageTemplateActivity;
import com.cyvefen.android.activity.postage.EditItemPostageTemplateItemActivity;
import com.cyvefen.android.activity.postage.EditPickupLocationActivity;
import com.cyvefen.android.activity.postage.EditWeightPostageActivity;
import com.cyvefen.android.activity.postage.EditWeightPostageItemActivity;
import com.cyvefen.android.activity.postage.ItemPostageTemplateActivity;
import com.cyvefen.android.activity.postage.PickupLocationActivity;
import com.cyvefen.android.activity.postage.PostageCalculateActivity;
import com.cyvefen.android.activity.postage.PostageSettingActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Postage settings from the home screen: regions, the calculation method, flat-rate, weight and item postages, pick-up. */
public class PostageTest extends StandInTestBase {

    /**
     * Walks a region list from empty through two adds, a rename and a delete. It then checks that
     * the settings count and the stored names agree with the list.
     */
    @Test
    public void deliveryRegionsAreAddedRenamedDeletedAndCounted() throws Exception {
        PostageSettingActivity settings = openSettings(homeOf("ann"));
        // With no regions stored, the count row shows 未设置 instead of 0.
        assertEquals("未设置", text(settings, R.id.postageSettingRegionCountText));
        click(settings, R.id.postageSettingRegionCountText);
        DeliveryRegionActivity regions = next(settings, DeliveryRegionActivity.class);
        assertTrue(screen(regions).contains("暂时没有添加任何可配送区域"));

        addRegion(regions, "华东");
        addRegion(regions, "华北");
        // rows ends each row's texts with a newline, so two regions read "华东\n华北\n" in the order
        // they were added.
        assertEquals("华东\n华北\n", rows(regions, R.id.deliveryRegionListView));

        // Position 1 is the second row, 华北, and openRegion opens it through the row's name text.
        EditDeliveryRegionActivity edit = openRegion(regions, 1);
        assertEquals("华北", text(edit, R.id.editDeliveryRegionNameEdit));
        type(edit, R.id.editDeliveryRegionNameEdit, "华南");
        click(edit, R.id.editDeliveryRegionSaveButton);
        // The save closes the edit screen only after its reply. returnTo then brings the list back
        // so the renamed row can be read.
        waitFor(edit::isFinishing);
        returnTo(edit, regions);
        assertEquals("华东\n华南\n", rows(regions, R.id.deliveryRegionListView));

        EditDeliveryRegionActivity delete = openRegion(regions, 0);
        click(delete, R.id.editDeliveryRegionDeleteButton);
        // The delete waits on a confirmation dialog, and confirm accepts it before the screen is
        // expected to finish.
        confirm();
        waitFor(delete::isFinishing);
        returnTo(delete, regions);
        assertEquals("华南\n", rows(regions, R.id.deliveryRegionListView));

        // Going back from the list makes the settings screen show the new count, 1.
        regions.onBackPressed();
        returnTo(regions, settings);
        assertEquals("1", text(settings, R.id.postageSettingRegionCountText));
        // regionNames reads through postage_setting/load, so this checks the store and not only
        // the list on screen.
        assertEquals("[\"华南\"]", regionNames().toString());
    }

    /**
     * Choosing a method stores its code on the shop and turns the calculate screen's setting row
     * into a link to that method's form. The settings screen shows the method both on return and
     * when opened again from home.
     */
    @Test
    public void chosenCalculationMethodIsStoredAndShownOnTheSettings() throws Exception {
        HomeActivity home = homeOf("bea");
        PostageSettingActivity settings = openSettings(home);
        assertEquals("关闭", text(settings, R.id.postageSettingPostageCalculateText));
        PostageCalculateActivity calculate = openCalculate(settings);
        // Before any method is chosen, the setting section is hidden.
        assertEquals(View.GONE, calculate.findViewById(R.id.postageCalculateSettingSection).getVisibility());

        chooseMethod(calculate, "按重量计算");
        // The menu text 按重量计算 is stored on the shop as the code WEIGHT.
        assertEquals("WEIGHT", server.record("shops", "shop_id", shopId()).getString("postage_calculation_method"));
        assertEquals("重量计算运费设置", text(calculate, R.id.postageCalculateSettingText));
        click(calculate, R.id.postageCalculateSettingText);
        // The weight form only has to be started. The test stays on the calculate screen to use
        // its back button.
        next(calculate, EditWeightPostageActivity.class);

        click(calculate, R.id.postageCalculateBackButton);
        returnTo(calculate, settings);
        assertEquals("按重量计算", text(settings, R.id.postageSettingPostageCalculateText));

        // A fresh settings screen from home shows the stored method, not a value handed back by
        // the screen that returned.
        PostageSettingActivity again = openSettings(home);
        assertEquals("按重量计算", text(again, R.id.postageSettingPostageCalculateText));
    }

    /**
     * The first save of a flat rate creates the default row, region "0". A second save updates
     * that row without adding another. A 华北 row (52) is then added, changed and deleted, and the
     * default row stays.
     */
    @Test
    public void flatRatePostageKeepsADefaultAndARateForEachRegion() throws Exception {
        HomeActivity home = homeOf("cai");
        seedRegions();
        EditFlatRatePostageActivity flat = openMethodSettings(home, "固定运费", EditFlatRatePostageActivity.class);
        // A new shop's flat rate shows 0.00, with two decimals.
        assertEquals("0.00", text(flat, R.id.flatRatePostagePostageEdit));
        type(flat, R.id.flatRatePostagePostageEdit, "8.5");
        // The save button sits in the list footer, so press takes it from the last adapter row.
        press(flat, R.id.editFlatRatePostageListView, R.id.postageTemplateSaveButton);
        confirmSuccess(flat);
        assertEquals(8.5, defaultRow("flat_rate_postages").getDouble("postage"), 0);

        // A null method skips the menu, because the method chosen above is already stored.
        EditFlatRatePostageActivity again = openMethodSettings(home, null, EditFlatRatePostageActivity.class);
        assertEquals("8.50", text(again, R.id.flatRatePostagePostageEdit));
        type(again, R.id.flatRatePostagePostageEdit, "9");
        press(again, R.id.editFlatRatePostageListView, R.id.postageTemplateSaveButton);
        confirmSuccess(again);
        assertEquals(9, defaultRow("flat_rate_postages").getDouble("postage"), 0);
        // One stored row after two saves: the second save updated the default row instead of
        // adding one.
        assertEquals(1, stored("edit_flat_rate_postage/load", "flat_rate_postages").length());

        EditFlatRatePostageActivity list = openMethodSettings(home, null, EditFlatRatePostageActivity.class);
        tap(list, "添加模板条目");
        CreateFlatRatePostageItemActivity create = next(list, CreateFlatRatePostageItemActivity.class);
        // The create form starts on the first region, 华东, and pick switches it to 华北.
        assertEquals("华东", text(create, R.id.createFlatRatePostageItemRegionText));
        click(create, R.id.createFlatRatePostageItemRegionSelect);
        pick("华北");
        type(create, R.id.createFlatRatePostageItemPostageEdit, "12");
        click(create, R.id.createFlatRatePostageItemSaveButton);
        waitFor(create::isFinishing);
        returnTo(create, list);
        // regionRows skips the header form and the footer, leaving one row: the region name, then
        // the rate 12 shown as 12.00.
        assertEquals("华北\n固定运费12.00\n", regionRows(list, R.id.editFlatRatePostageListView));

        // Position 1 is the first row after the header form, here the 华北 row.
        clickRow(list, R.id.editFlatRatePostageListView, 1);
        EditFlatRatePostageItemActivity edit = next(list, EditFlatRatePostageItemActivity.class);
        assertEquals("12.00", text(edit, R.id.flatRatePostageItemPostageEdit));
        type(edit, R.id.flatRatePostageItemPostageEdit, "15");
        click(edit, R.id.flatRatePostageItemSaveButton);
        waitFor(edit::isFinishing);
        returnTo(edit, list);
        assertEquals("华北\n固定运费15.00\n", regionRows(list, R.id.editFlatRatePostageListView));
        // 52 is the id that seedRegions gives 华北.
        assertEquals(15, regionRow("flat_rate_postages", "52").getDouble("postage"), 0);

        clickRow(list, R.id.editFlatRatePostageListView, 1);
        EditFlatRatePostageItemActivity delete = next(list, EditFlatRatePostageItemActivity.class);
        click(delete, R.id.flatRatePostageItemDeleteButton);
        confirm();
        waitFor(delete::isFinishing);
        returnTo(delete, list);
        // Deleting the region row empties the list. The default row, region "0", is checked next
        // to show it stays.
        assertEquals("", regionRows(list, R.id.editFlatRatePostageListView));
        assertNull(regionRow("flat_rate_postages", "52"));
        assertNotNull(defaultRow("flat_rate_postages"));
    }

    /**
     * Each save is left before its reply arrives, once creating the default and once updating it.
     * leaveBeforeTheReply checks what happens on screen, and the final assert shows that both
     * saves still reach the store.
     */
    @Test
    public void flatRatePostageLeftBeforeItsReplyShowsNoDialog() throws Exception {
        HomeActivity home = homeOf("kai");
        // The first save (the method chosen first) creates the default postage, the second updates it.
        for (String[] save : new String[][] {{"固定运费", "8.5"}, {null, "9"}}) {
            EditFlatRatePostageActivity flat = openMethodSettings(home, save[0], EditFlatRatePostageActivity.class);
            // The dialog record is cleared on each pass, so only a dialog raised by this pass's
            // save could be seen afterwards.
            ShadowAlertDialog.reset();
            type(flat, R.id.flatRatePostagePostageEdit, save[1]);
            press(flat, R.id.editFlatRatePostageListView, R.id.postageTemplateSaveButton);
            leaveBeforeTheReply(flat);
        }
        // 9 is the second pass's value, so the update also went through after its screen was left.
        assertEquals(9, defaultRow("flat_rate_postages").getDouble("postage"), 0);
    }

    /**
     * Same flow as the flat rate with four numbers. Weights show three decimals and money shows
     * two. A change to the default's base postage is typed early and saved only at the end, after
     * region rows were added and deleted in between.
     */
    @Test
    public void weightPostageKeepsADefaultAndStepsForEachRegion() throws Exception {
        HomeActivity home = homeOf("dan");
        seedRegions();
        EditWeightPostageActivity weight = openMethodSettings(home, "按重量计算", EditWeightPostageActivity.class);
        // The default base weight of a new shop shows as 1.000, with three decimals.
        assertEquals("1.000", text(weight, R.id.weightPostageBaseEdit));
        type(weight, R.id.weightPostageBaseEdit, "1.5");
        type(weight, R.id.weightPostageBasePostageEdit, "10");
        type(weight, R.id.weightPostageAdditionalEdit, "0.5");
        type(weight, R.id.weightPostageAdditionalPostageEdit, "2");
        press(weight, R.id.editWeightPostageListView, R.id.postageTemplateSaveButton);
        confirmSuccess(weight);
        JSONObject stored = defaultRow("weight_postages");
        // The four stored fields read back as doubles: 1.5, 10.0, 0.5 and 2.0.
        assertEquals("1.5 10.0 0.5 2.0", stored.getDouble("base") + " " + stored.getDouble("base_postage") + " "
                + stored.getDouble("additional") + " " + stored.getDouble("additional_postage"));

        EditWeightPostageActivity list = openMethodSettings(home, null, EditWeightPostageActivity.class);
        // On reopening, weights get three decimals and money two: 1.5 shows as 1.500 and 10 as
        // 10.00.
        assertEquals("1.500|10.00|0.500|2.00", text(list, R.id.weightPostageBaseEdit) + "|" + text(list, R.id.weightPostageBasePostageEdit)
                + "|" + text(list, R.id.weightPostageAdditionalEdit) + "|" + text(list, R.id.weightPostageAdditionalPostageEdit));
        // This 11 is not saved here. It has to survive the region-row screens below until the
        // footer save at the end of the test.
        type(list, R.id.weightPostageBasePostageEdit, "11");
        tap(list, "添加模板条目");
        CreateWeightPostageItemActivity create = next(list, CreateWeightPostageItemActivity.class);
        click(create, R.id.createWeightPostageItemRegionSelect);
        pick("华北");
        type(create, R.id.createWeightPostageItemBaseEdit, "2");
        type(create, R.id.createWeightPostageItemBasePostageEdit, "12");
        type(create, R.id.createWeightPostageItemAdditionalEdit, "1");
        type(create, R.id.createWeightPostageItemAdditionalPostageEdit, "3");
        click(create, R.id.createWeightPostageItemSaveButton);
        waitFor(create::isFinishing);
        returnTo(create, list);
        // The row text is built from the four fields: 2 becomes 2.000Kg, 12 becomes 12.00, 1
        // becomes 1.000Kg and 3 becomes 3.00.
        assertEquals("华北\n2.000Kg内运费12.00，每增加1.000Kg，运费增加3.00。\n", regionRows(list, R.id.editWeightPostageListView));

        // weights keep the three decimals that were sent, in the list as in the store
        clickRow(list, R.id.editWeightPostageListView, 1);
        EditWeightPostageItemActivity edit = next(list, EditWeightPostageItemActivity.class);
        type(edit, R.id.weightPostageItemBaseEdit, "1.255");
        type(edit, R.id.weightPostageItemAdditionalEdit, "0.125");
        click(edit, R.id.weightPostageItemSaveButton);
        waitFor(edit::isFinishing);
        returnTo(edit, list);
        assertEquals("华北\n1.255Kg内运费12.00，每增加0.125Kg，运费增加3.00。\n", regionRows(list, R.id.editWeightPostageListView));
        // A delta of 0 requires 1.255 exactly, so the stored weight was not rounded.
        assertEquals(1.255, regionRow("weight_postages", "52").getDouble("base"), 0);

        clickRow(list, R.id.editWeightPostageListView, 1);
        EditWeightPostageItemActivity delete = next(list, EditWeightPostageItemActivity.class);
        click(delete, R.id.weightPostageItemDeleteButton);
        confirm();
        waitFor(delete::isFinishing);
        returnTo(delete, list);
        assertEquals("", regionRows(list, R.id.editWeightPostageListView));
        assertNull(regionRow("weight_postages", "52"));

        // This footer save stores the 11 typed before the region rows were edited, which shows the
        // form kept the unsaved field across those screens.
        press(list, R.id.editWeightPostageListView, R.id.postageTemplateSaveButton);
        confirmSuccess(list);
        assertEquals(11, defaultRow("weight_postages").getDouble("base_postage"), 0);
    }

    @Test
    public void weightPostageLeftBeforeItsReplyShowsNoDialog() throws Exception {
        HomeActivity home = homeOf("lin");
        // The first save (the method chosen first) creates the default postage, the second updates it.
        for (String[] save : new String[][] {{"按重量计算", "10"}, {null, "11"}}) {
            EditWeightPostageActivity weight = openMethodSettings(home, save[0], EditWeightPostageActivity.class);
            ShadowAlertDialog.reset();
            type(weight, R.id.weightPostageBasePostageEdit, save[1]);
            press(weight, R.id.editWeightPostageListView, R.id.postageTemplateSaveButton);
            leaveBeforeTheReply(weight);
        }
        assertEquals(11, defaultRow("weight_postages").getDouble("base_postage"), 0);
    }

    /**
     * A new template and its lines stay on the form until the footer save; the store holds no
     * template before it. After the save, the header fields are stored as the region "0" line
     * beside the 华北 line. The base weight is never typed here, so the stored "1" is the form's
     * starting value.
     */
    @Test
    public void newItemPostageTemplateIsStoredWithItsRegionLines() throws Exception {
        HomeActivity home = homeOf("eve");
        seedRegions();
        ItemPostageTemplateActivity templates = openMethodSettings(home, "按商品运费计算", ItemPostageTemplateActivity.class);
        // The list starts empty. Touching 添加 before the empty notice shows could find nothing.
        waitFor(() -> screen(templates).contains("您没有添加任何商品运费模板"));
        touch(templates, "添加");
        CreateItemPostageTemplateActivity create = next(templates, CreateItemPostageTemplateActivity.class);
        // The line list becomes visible once the form is ready to take lines.
        waitFor(() -> create.findViewById(R.id.createItemPostageTemplateListView).getVisibility() == View.VISIBLE);
        type(create, R.id.itemPostageTemplateNameEdit, "小件");
        type(create, R.id.itemPostageTemplateBasePostageEdit, "5");
        type(create, R.id.itemPostageTemplateAdditionalEdit, "1");
        type(create, R.id.itemPostageTemplateAdditionalPostageEdit, "2");

        tap(create, "添加模板条目");
        CreateItemPostageTemplateItemActivity line = next(create, CreateItemPostageTemplateItemActivity.class);
        click(line, R.id.createItemPostageTemplateItemRegionSelect);
        pick("华北");
        type(line, R.id.createItemPostageTemplateItemBaseEdit, "2");
        type(line, R.id.createItemPostageTemplateItemBasePostageEdit, "8");
        type(line, R.id.createItemPostageTemplateItemAdditionalEdit, "1");
        type(line, R.id.createItemPostageTemplateItemAdditionalPostageEdit, "3");
        click(line, R.id.createItemPostageTemplateItemSaveButton);
        // No wait for finishing here: the line is kept on the unsaved template, as the empty store
        // check below shows.
        returnTo(line, create);
        assertEquals("华北\n2件内运费8.00，每增加1件，运费增加3.00。\n", regionRows(create, R.id.createItemPostageTemplateListView));

        clickRow(create, R.id.createItemPostageTemplateListView, 1);
        EditItemPostageTemplateItemActivity edit = next(create, EditItemPostageTemplateItemActivity.class);
        type(edit, R.id.editItemPostageTemplateItemBasePostageEdit, "9");
        click(edit, R.id.editItemPostageTemplateItemSaveButton);
        returnTo(edit, create);
        assertEquals("华北\n2件内运费9.00，每增加1件，运费增加3.00。\n", regionRows(create, R.id.createItemPostageTemplateListView));
        // Nothing is stored yet, even after a line was added and edited.
        assertEquals(0, stored("item_postage_template/get_templates", "postage_templates").length());

        press(create, R.id.createItemPostageTemplateListView, R.id.postageTemplateSaveButton);
        waitFor(create::isFinishing);
        returnTo(create, templates);
        assertEquals("小件\n", rows(templates, R.id.itemPostageTemplateListView));
        // The new template is found by its name, and its id then loads its lines.
        JSONObject template = server.record("item_postage_templates", "template_name", "小件");
        JSONArray lines = new JSONArray();
        JSONArray storedLines = ((JSONObject) call("edit_item_postage_template/load", session(), new JSONObject().put("shop_id", shopId())
                .put("template_id", template.getString("item_postage_template_id")))).getJSONArray("template_items");
        for (int i = 0; i < storedLines.length(); i++) {
            JSONObject stored = storedLines.getJSONObject(i);
            // Base and additional read back as strings and the postages as doubles, so the 华北 line
            // reads "52:2 9.0 1 3.0".
            lines.put(stored.getString("delivery_region_id") + ":" + stored.getString("base") + " " + stored.getDouble("base_postage")
                    + " " + stored.getString("additional") + " " + stored.getDouble("additional_postage"));
        }
        // The region "0" line built from the header comes first, then the 华北 line with the edited
        // postage 9.
        assertEquals("[\"0:1 5.0 1 2.0\",\"52:2 9.0 1 3.0\"]", lines.toString());
    }

    @Test
    public void templateIsRenamedItsLinesChangedAndOnDeleteItsItemsHaveNone() throws Exception {
        HomeActivity home = homeOf("fay");
        seedRegions();
        server.seed(new JSONObject()
                .put("item_postage_templates", new JSONArray().put(new JSONObject().put("item_postage_template_id", "71")
                        .put("shop_id", shopId()).put("template_name", "大件")))
                .put("item_postage_template_items", new JSONArray()
                        .put(line("81", "0", "1", 20, "1", 10))
                        .put(line("82", "52", "1", 30, "1", 15)))
                .put("items", new JSONArray().put(new JSONObject().put("item_id", "91").put("shop_id", shopId())
                        .put("item_name", "沙发").put("postage_template_id", "71")))
                .put("item_variations", new JSONArray().put(new JSONObject().put("item_variation_id", "95").put("item_id", "91")
                        .put("variation_value", "红色").put("postage_template_id", "71"))));
        ItemPostageTemplateActivity templates = openMethodSettings(home, "按商品运费计算", ItemPostageTemplateActivity.class);
        // Waits until the adapter holds the one seeded template before opening it.
        waitFor(() -> ((ListView) templates.findViewById(R.id.itemPostageTemplateListView)).getAdapter().getCount() == 1);

        EditItemPostageTemplateActivity edit = openTemplate(templates);
        assertEquals("大件|1|20.00|1|10.00", text(edit, R.id.itemPostageTemplateNameEdit) + "|" + text(edit, R.id.itemPostageTemplateBaseEdit)
                + "|" + text(edit, R.id.itemPostageTemplateBasePostageEdit) + "|" + text(edit, R.id.itemPostageTemplateAdditionalEdit)
                + "|" + text(edit, R.id.itemPostageTemplateAdditionalPostageEdit));
        assertEquals("华北\n1件内运费30.00，每增加1件，运费增加15.00。\n", regionRows(edit, R.id.editItemPostageTemplateListView));

        tap(edit, "添加模板条目");
        CreateItemPostageTemplateItemActivity add = next(edit, CreateItemPostageTemplateItemActivity.class);
        // Only the base postage is typed. The row later reads 华东, base 1, additional 0 and 0.00,
        // so those are the form's starting values.
        type(add, R.id.createItemPostageTemplateItemBasePostageEdit, "25");
        click(add, R.id.createItemPostageTemplateItemSaveButton);
        waitFor(add::isFinishing);
        returnTo(add, edit);

        // Position 1 is still the 华北 row, because the new 华东 row was added after it.
        clickRow(edit, R.id.editItemPostageTemplateListView, 1);
        EditItemPostageTemplateItemActivity change = next(edit, EditItemPostageTemplateItemActivity.class);
        type(change, R.id.editItemPostageTemplateItemBaseEdit, "3");
        click(change, R.id.editItemPostageTemplateItemSaveButton);
        waitFor(change::isFinishing);
        returnTo(change, edit);
        assertEquals("华北\n3件内运费30.00，每增加1件，运费增加15.00。\n华东\n1件内运费25.00，每增加0件，运费增加0.00。\n",
                regionRows(edit, R.id.editItemPostageTemplateListView));
        assertEquals("3", server.record("item_postage_template_items", "item_postage_template_item_id", "82").getString("base"));

        clickRow(edit, R.id.editItemPostageTemplateListView, 1);
        EditItemPostageTemplateItemActivity remove = next(edit, EditItemPostageTemplateItemActivity.class);
        click(remove, R.id.editItemPostageTemplateItemDeleteButton);
        confirm();
        waitFor(remove::isFinishing);
        returnTo(remove, edit);
        assertEquals("华东\n1件内运费25.00，每增加0件，运费增加0.00。\n", regionRows(edit, R.id.editItemPostageTemplateListView));
        assertNull(server.record("item_postage_template_items", "item_postage_template_item_id", "82"));

        type(edit, R.id.itemPostageTemplateNameEdit, "大件家具");
        type(edit, R.id.itemPostageTemplateBasePostageEdit, "22");
        press(edit, R.id.editItemPostageTemplateListView, R.id.postageTemplateSaveButton);
        waitFor(edit::isFinishing);
        returnTo(edit, templates);
        assertEquals("大件家具\n", rows(templates, R.id.itemPostageTemplateListView));
        assertEquals(22, server.record("item_postage_template_items", "item_postage_template_item_id", "81").getDouble("base_postage"), 0);

        EditItemPostageTemplateActivity delete = openTemplate(templates);
        press(delete, R.id.editItemPostageTemplateListView, R.id.postageTemplateDeleteButton);
        confirm();
        waitFor(delete::isFinishing);
        returnTo(delete, templates);
        assertEquals("", rows(templates, R.id.itemPostageTemplateListView));
        assertTrue(screen(templates).contains("您没有添加任何商品运费模板"));
        // No line of template 71 is left after the delete.
        assertNull(server.record("item_postage_template_items", "item_postage_template_id", "71"));
        // The item and the variation that pointed at 71 now point at "0".
        assertEquals("0", server.record("items", "item_id", "91").getString("postage_template_id"));
        assertEquals("0", server.record("item_variations", "item_variation_id", "95").getString("postage_template_id"));
    }

    /**
     * The switch stores enable_pick_up as "1" or "0" and shows or hides the location section to
     * match. A location with no name is refused with a toast and the save button stays usable.
     * Add, edit and delete are checked against the list and the store.
     */
    @Test
    public void pickUpIsSwitchedAndItsLocationsAddedEditedAndDeleted() throws Exception {
        HomeActivity home = homeOf("gus");
        PostageSettingActivity settings = openSettings(home);
        View section = settings.findViewById(R.id.postageSettingPickupLocationSection);
        assertEquals(View.GONE, section.getVisibility());
        Switch pickUp = settings.findViewById(R.id.postageSettingEnablePickupSwitch);
        // The click turns pick-up on. The section shows once the change has been handled, so the
        // test waits for it before reading the store.
        pickUp.performClick();
        waitFor(() -> section.getVisibility() == View.VISIBLE);
        assertEquals("1", server.record("shops", "shop_id", shopId()).getString("enable_pick_up"));

        tap(settings, "自提点");
        PickupLocationActivity locations = next(settings, PickupLocationActivity.class);
        waitFor(() -> screen(locations).contains("您没有添加任何提货地点"));
        touch(locations, "添加");
        CreatePickupLocationActivity create = next(locations, CreatePickupLocationActivity.class);
        ShadowToast.reset();
        click(create, R.id.createPickupLocationSaveButton);
        assertEquals("请输入地点名称", lastToast());
        // After the refused save, the button is still enabled and can be pressed again.
        assertTrue(create.findViewById(R.id.createPickupLocationSaveButton).isEnabled());
        type(create, R.id.createPickupLocationNameEdit, "总店");
        type(create, R.id.createPickupLocationDetailsEdit, "中山路1号");
        click(create, R.id.createPickupLocationSaveButton);
        waitFor(create::isFinishing);
        returnTo(create, locations);
        assertEquals("总店\n中山路1号\n", rows(locations, R.id.pickupLocationListView));

        clickRow(locations, R.id.pickupLocationListView, 0);
        EditPickupLocationActivity edit = next(locations, EditPickupLocationActivity.class);
        type(edit, R.id.editPickupLocationNameEdit, "旗舰店");
        type(edit, R.id.editPickupLocationDetailsEdit, "中山路2号");
        click(edit, R.id.editPickupLocationSaveButton);
        waitFor(edit::isFinishing);
        returnTo(edit, locations);
        assertEquals("旗舰店\n中山路2号\n", rows(locations, R.id.pickupLocationListView));
        // The record is found by its new name, which shows the edit updated the existing location.
        assertEquals("中山路2号", server.record("pickup_locations", "location_name", "旗舰店").getString("location_details"));

        clickRow(locations, R.id.pickupLocationListView, 0);
        EditPickupLocationActivity delete = next(locations, EditPickupLocationActivity.class);
        click(delete, R.id.editPickupLocationDeleteButton);
        confirm();
        waitFor(delete::isFinishing);
        returnTo(delete, locations);
        assertEquals("", rows(locations, R.id.pickupLocationListView));
        // get_pickup_location returns an array directly, and an empty one means the delete reached
        // the store.
        assertEquals(0, ((JSONArray) call("pickup_location/get_pickup_location", session(), new JSONObject().put("shop_id", shopId()))).length());

        // The same switch is clicked again to turn pick-up off, which hides the section and stores
        // "0".
        pickUp.performClick();
        waitFor(() -> section.getVisibility() == View.GONE);
        assertEquals("0", server.record("shops", "shop_id", shopId()).getString("enable_pick_up"));
    }

    /**
     * Template 71 is seeded with a line on region 52, 华北. An empty name is refused on the form,
     * while a duplicate name on create or rename, and deleting a region in use, are refused with a
     * toast from the reply. In each case the screen stays open and the two regions remain.
     */
    @Test
    public void regionNamesAreRequiredAndUniqueAndARegionInUseStays() throws Exception {
        HomeActivity home = homeOf("hal");
        seedRegions();
        server.seed(new JSONObject()
                .put("item_postage_templates", new JSONArray().put(new JSONObject().put("item_postage_template_id", "71")
                        .put("shop_id", shopId()).put("template_name", "大件")))
                .put("item_postage_template_items", new JSONArray().put(line("82", "52", "1", 30, "1", 15))));
        PostageSettingActivity settings = openSettings(home);
        click(settings, R.id.postageSettingRegionCountText);
        DeliveryRegionActivity regions = next(settings, DeliveryRegionActivity.class);
        tap(regions, "添加");
        CreateDeliveryRegionActivity create = next(regions, CreateDeliveryRegionActivity.class);
        ShadowToast.reset();
        click(create, R.id.createDeliveryRegionSaveButton);
        assertEquals("请输入地区名称", lastToast());
        assertTrue(create.findViewById(R.id.createDeliveryRegionSaveButton).isEnabled());
        type(create, R.id.createDeliveryRegionNameEdit, "华北");
        click(create, R.id.createDeliveryRegionSaveButton);
        waitForToast("您需要添加的可配送区域已经存在");
        // The refused create leaves the form open and the store still has two regions.
        assertFalse(create.isFinishing());
        assertEquals(2, regionNames().length());

        // Position 0 is 华东, renamed here to the existing name 华北.
        EditDeliveryRegionActivity rename = openRegion(regions, 0);
        type(rename, R.id.editDeliveryRegionNameEdit, "华北");
        click(rename, R.id.editDeliveryRegionSaveButton);
        waitForToast("更新可配送区域已经存在。");
        assertFalse(rename.isFinishing());

        EditDeliveryRegionActivity inUse = openRegion(regions, 1);
        click(inUse, R.id.editDeliveryRegionDeleteButton);
        confirm();
        waitForToast("删除失败！该地区在商品运费模板中正在被使用，请将相关运费模板中的‘该指定地区’删除后重试。");
        assertFalse(inUse.isFinishing());
        assertEquals("[\"华东\",\"华北\"]", regionNames().toString());
    }

    /**
     * With no regions, 添加模板条目 shows a dialog and opens nothing. With regions, a weight row for a
     * region that already has one is refused. A template with no name, a second line for the same
     * region, and an existing template name are each refused while the form stays open.
     */
    @Test
    public void postageFormsNeedRegionsAndTakeOneRowForARegion() throws Exception {
        HomeActivity home = homeOf("ida");
        EditFlatRatePostageActivity noRegions = openMethodSettings(home, "固定运费", EditFlatRatePostageActivity.class);
        tap(noRegions, "添加模板条目");
        assertEquals("目前没有任何可配送区域，请前往App首页->运费栏目中添加可配送区域。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No activity was started, so the dialog replaced the form.
        assertNull(shadowOf(noRegions).getNextStartedActivity());

        seedRegions();
        // A stored weight row for 51, 华东, the region the create form starts on.
        server.seed(new JSONObject().put("weight_postages", new JSONArray().put(new JSONObject().put("weight_postage_id", "61")
                .put("shop_id", shopId()).put("delivery_region_id", "51").put("base", 1).put("base_postage", 5)
                .put("additional", 1).put("additional_postage", 1))));
        EditWeightPostageActivity weight = openMethodSettings(home, "按重量计算", EditWeightPostageActivity.class);
        tap(weight, "添加模板条目");
        CreateWeightPostageItemActivity create = next(weight, CreateWeightPostageItemActivity.class);
        assertEquals("华东", text(create, R.id.createWeightPostageItemRegionText));
        click(create, R.id.createWeightPostageItemSaveButton);
        waitForToast("该指定地区已经存在");
        assertFalse(create.isFinishing());
        // Still only the seeded row after the refused create.
        assertEquals(1, stored("edit_weight_postage/load", "weight_postages").length());

        ItemPostageTemplateActivity templates = openMethodSettings(home, "按商品运费计算", ItemPostageTemplateActivity.class);
        tap(templates, "添加");
        CreateItemPostageTemplateActivity template = next(templates, CreateItemPostageTemplateActivity.class);
        waitFor(() -> template.findViewById(R.id.createItemPostageTemplateListView).getVisibility() == View.VISIBLE);
        ShadowToast.reset();
        press(template, R.id.createItemPostageTemplateListView, R.id.postageTemplateSaveButton);
        assertEquals("请输入模板名称", lastToast());
        // The first pass adds a line for the form's starting region and returns. The second form
        // starts on that same region, and saving it is refused.
        for (int i = 0; i < 2; i++) {
            tap(template, "添加模板条目");
            CreateItemPostageTemplateItemActivity line = next(template, CreateItemPostageTemplateItemActivity.class);
            ShadowToast.reset();
            click(line, R.id.createItemPostageTemplateItemSaveButton);
            if (i == 0) {
                returnTo(line, template);
            } else {
                assertEquals("所选的配送区域已经存在", lastToast());
                assertFalse(line.isFinishing());
            }
        }
        // Seeded after the form opened, so the clash with 大件 can only be found when the save
        // reaches the store.
        server.seed(new JSONObject().put("item_postage_templates", new JSONArray().put(new JSONObject()
                .put("item_postage_template_id", "71").put("shop_id", shopId()).put("template_name", "大件"))));
        type(template, R.id.itemPostageTemplateNameEdit, "大件");
        press(template, R.id.createItemPostageTemplateListView, R.id.postageTemplateSaveButton);
        waitForToast("运费模板名称已经存在");
        assertFalse(template.isFinishing());
        // The refused save added no template beside the seeded one.
        assertEquals(1, stored("item_postage_template/get_templates", "postage_templates").length());
    }

    // ---- steps ----

    /** Home → 运费设置, once its settings have come. */
    private static PostageSettingActivity openSettings(HomeActivity home) {
        // Callers read settings texts straight after this returns, so they rely on the wait for
        // the content view below.
        tap(home, "运费设置");
        PostageSettingActivity settings = next(home, PostageSettingActivity.class);
        waitFor(() -> settings.findViewById(R.id.postageSettingContentView).getVisibility() == View.VISIBLE);
        return settings;
    }

    private static PostageCalculateActivity openCalculate(PostageSettingActivity settings) {
        click(settings, R.id.postageSettingPostageCalculateText);
        return next(settings, PostageCalculateActivity.class);
    }

    /** Picks the method from the menu that the method row opens, and waits for it to be saved. */
    private static void chooseMethod(PostageCalculateActivity calculate, String method) {
        click(calculate, R.id.postageCalculateMethodText);
        pick(method);
        assertEquals(method, text(calculate, R.id.postageCalculateMethodText));
        // The progress bar is gone once the save has finished. Callers read the shop record right
        // after, so they depend on this wait.
        waitFor(() -> calculate.findViewById(R.id.postageCalculateProgressBar).getVisibility() == View.GONE);
    }

    /** Home → 运费设置 → 运费计算 (choosing the method first, unless null) → 设置, once the screen has loaded. */
    private static <T extends Activity> T openMethodSettings(HomeActivity home, String method, Class<T> type) {
        // Each call starts again from home with new settings and calculate screens.
        PostageCalculateActivity calculate = openCalculate(openSettings(home));
        if (method != null) {
            chooseMethod(calculate, method);
        }
        click(calculate, R.id.postageCalculateSettingText);
        T screen = next(calculate, type);
        // Only the flat-rate and weight forms have these lists. On other screens findViewById
        // returns null and the loop skips them, so callers such as the template tests wait for
        // their own list.
        int[] lists = {R.id.editFlatRatePostageListView, R.id.editWeightPostageListView};
        for (int list : lists) {
            View view = screen.findViewById(list);
            if (view != null) {
                waitFor(() -> view.getVisibility() == View.VISIBLE);
            }
        }
        return screen;
    }

    /** 添加 stays above the empty-list notice: a touch on it opens the form. */
    private static void addRegion(DeliveryRegionActivity regions, String name) {
        touch(regions, "添加");
        CreateDeliveryRegionActivity create = next(regions, CreateDeliveryRegionActivity.class);
        type(create, R.id.createDeliveryRegionNameEdit, name);
        click(create, R.id.createDeliveryRegionSaveButton);
        waitFor(create::isFinishing);
        returnTo(create, regions);
    }

    /** A region row's name opens it. */
    private static EditDeliveryRegionActivity openRegion(DeliveryRegionActivity regions, int position) {
        ListView list = regions.findViewById(R.id.deliveryRegionListView);
        // populateItems lays out the list's child rows so getChildAt can reach the row at this
        // position.
        shadowOf(list).populateItems();
        // The click goes to the row's name text, which opens the region.
        list.getChildAt(position).findViewById(R.id.deliveryRegionCellNameText).performClick();
        return next(regions, EditDeliveryRegionActivity.class);
    }

    private static EditItemPostageTemplateActivity openTemplate(ItemPostageTemplateActivity templates) {
        clickRow(templates, R.id.itemPostageTemplateListView, 0);
        EditItemPostageTemplateActivity edit = next(templates, EditItemPostageTemplateActivity.class);
        // The form's list shows once the template has loaded, and callers read its header fields
        // right after.
        waitFor(() -> edit.findViewById(R.id.editItemPostageTemplateListView).getVisibility() == View.VISIBLE);
        return edit;
    }

    /** The save's "运费更新成功" answer, whose 确定 closes the screen. */
    private static void confirmSuccess(Activity screen) {
        // The dialog only comes with the save's reply, so the wait covers both its creation and
        // its showing.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("运费更新成功", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        waitFor(screen::isFinishing);
    }

    private static String rows(Activity activity, int listId) {
        ListView list = activity.findViewById(listId);
        // Each row view is built fresh by the adapter, and texts turns its text views into the
        // newline-ended strings the asserts compare.
        shadowOf(list).populateItems();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.append(texts(list.getAdapter().getView(i, null, list)));
        }
        return out.toString();
    }

    /** The region rows of a postage list, between its header form and its footer buttons. */
    private static String regionRows(Activity activity, int listId) {
        ListView list = activity.findViewById(listId);
        StringBuilder out = new StringBuilder();
        // Header and footer positions are left out. For example, with one header, one region row
        // and one footer, the count is 3 and only index 1 is read.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            out.append(texts(list.getAdapter().getView(i, null, list)));
        }
        return out.toString();
    }

    /** Presses a button of the list's footer (below the region rows). */
    private static void press(Activity activity, int listId, int buttonId) {
        ListView list = activity.findViewById(listId);
        // The last adapter position holds the footer, so the button is looked up in the view built
        // for it.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(buttonId).performClick();
    }

    private static void clickRow(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        shadowOf(list).populateItems();
        // performItemClick passes the view, position and id to the list's item click listener, as
        // a tap on the row would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    /** Two regions of the shop, 华东 (51) and 华北 (52), as the region screens store them. */
    private void seedRegions() throws Exception {
        // Ids 51 and 52 are the ones the tests use in seeded postage rows and template lines.
        server.seed(new JSONObject().put("delivery_regions", new JSONArray()
                .put(new JSONObject().put("delivery_region_id", "51").put("shop_id", shopId()).put("region_name", "华东"))
                .put(new JSONObject().put("delivery_region_id", "52").put("shop_id", shopId()).put("region_name", "华北"))));
    }

    /** A line of template 71, as the template screens store it. */
    private static JSONObject line(String id, String regionId, String base, double basePostage, String additional, double additionalPostage) throws Exception {
        // Base and additional are strings and the postages are doubles, matching how the template
        // load returns them.
        return new JSONObject().put("item_postage_template_item_id", id).put("item_postage_template_id", "71").put("shop_id", shopId())
                .put("delivery_region_id", regionId).put("base", base).put("base_postage", basePostage)
                .put("additional", additional).put("additional_postage", additionalPostage);
    }

    /** The stored rows of the shop, as the screen's own load reads them back. */
    private JSONArray stored(String action, String key) throws Exception {
        // Asks for up to 100 rows from offset 0, more than any test stores.
        return ((JSONObject) call(action, session(), new JSONObject().put("shop_id", shopId()).put("offset", 0).put("count", 100))).getJSONArray(key);
    }

    private JSONArray regionNames() throws Exception {
        JSONArray names = new JSONArray();
        // The region names come from the settings screen's own load, in stored order.
        JSONArray regions = stored("postage_setting/load", "delivery_regions");
        for (int i = 0; i < regions.length(); i++) {
            names.put(regions.getJSONObject(i).getString("region_name"));
        }
        return names;
    }

    private JSONObject defaultRow(String table) throws Exception {
        // Region id "0" marks the shop's default postage row instead of a real region.
        return regionRow(table, "0");
    }

    /** The shop's flat-rate or weight postage for the region, as the screen's own load reads it back. */
    private JSONObject regionRow(String table, String regionId) throws Exception {
        // Only weight_postages uses the weight load; any other table name is read through the
        // flat-rate load.
        JSONArray rows = stored(table.equals("weight_postages") ? "edit_weight_postage/load" : "edit_flat_rate_postage/load", table);
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString("delivery_region_id").equals(regionId)) {
                return rows.getJSONObject(i);
            }
        }
        // null when the region has no row, which the delete checks assert.
        return null;
    }
}
