/*
 * Drives the order settings screens under Robolectric, starting each test from the home screen
 * that paidHomeOf opens, and checks both what the screens show and what the server holds
 * afterwards. Each test walks the screens as a person would: it taps a row or button, gets the
 * started activity with next, acts on it, waits for it to finish and hands control back with
 * returnTo before asserting on the earlier screen. Shop-level settings are read back through
 * shopRow, while rows of other tables are looked up with server.record and planted beforehand with
 * server.seed, so a test can start from regions, templates, items or limits that already exist.
 * The private helpers at the end wrap the recurring steps: opening a screen and waiting until its
 * loaded content shows, clicking list rows by position, answering dialogs and building seed rows.
 */
package com.cyvefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.time.Duration;

import com.cyvefen.android.activity.HomeActivity;
import com.cyvefen.android.activity.orderItemLimit.CreateOrderItemLimitActivity;
import com.cyvefen.android.activity.orderItemLimit.EditOrderItemLimitActivity;
import com.cyvefen.android.activity.orderItemLimit.OrderItemLimitActivity;
import com.cyvefen.android.activity.orderItemLimit.OrderItemLimitSearchItemActivity;
import com.cyvefen.android.activity.orderPageConfig.CreateMinimumOrderAmountItemActivity;
import com.cyvefen.android.activity.orderPageConfig.CreateOrderCustomFieldTemplateActivity;
import com.cyvefen.android.activity.orderPageConfig.CreateOrderCustomFieldTemplateOptionActivity;
import com.cyvefen.android.activity.orderPageConfig.CreateShopTaxActivity;
import com.cyvefen.android.activity.orderPageConfig.DisableCustomerOrderActivity;
import com.cyvefen.android.activity.orderPageConfig.EditMinimumOrderAmountActivity;
import com.cyvefen.android.activity.orderPageConfig.EditMinimumOrderAmountItemActivity;
import com.cyvefen.android.activity.orderPageConfig.EditOrderCustomFieldTemplateActivity;
import com.cyvefen.android.activity.orderPageConfig.EditOrderCustomFieldTemplateOptionActivity;
import com.cyvefen.android.activity.orderPageConfig.EditShopTaxActivity;
import com.cyvefen.android.activity.orderPageConfig.EditShoppingCartNoteActivity;
import com.cyvefen.android.activity.orderPageConfig.MinimumOrderAmountActivity;
import com.cyvefen.android.activity.orderPageConfig.OrderAttachmentActivity;
import com.cyvefen.android.activity.orderPageConfig.OrderCustomFieldTemplateActivity;
import com.cyvefen.android.activity.orderPageConfig.OrderPageConfigActivity;
import com.cyvefen.android.activity.orderPageConfig.OrderSystemFieldActivity;
import com.cyvefen.android.activity.orderPageConfig.TaxSettingActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Order page settings and order item limits, from the home screen of a shop with a site subscription. */
public class OrderPageTest extends StandInTestBase {

    // ---- settings kept on the shop ----

    @Test
    public void shoppingCartNoteIsStoredAndShownAgain() throws Exception {
        // The note editor starts empty here; the typed note must reach the shop row after saving
        // and must be loaded back into a second copy of the editor opened from the same config
        // screen.
        OrderPageConfigActivity config = openConfig(paidHomeOf("ann", "2999-01-01"));
        EditShoppingCartNoteActivity note = next(config, EditShoppingCartNoteActivity.class, "购物车备注");
        assertEquals("", text(note, R.id.shoppingCartNoteEdit));
        type(note, R.id.shoppingCartNoteEdit, "Orders after 5pm ship the next day");
        tap(note, "保存");
        // The editor finishing is taken as the sign that the save has returned, so the shop row is
        // only read after it.
        waitFor(note::isFinishing);
        assertEquals("Orders after 5pm ship the next day", shopRow().getString("shopping_cart_notes"));

        // A new instance of the editor, not the finished one, shows that the note comes back from
        // the stored value and is not just left in the old view.
        EditShoppingCartNoteActivity again = next(config, EditShoppingCartNoteActivity.class, "购物车备注");
        assertEquals("Orders after 5pm ship the next day", text(again, R.id.shoppingCartNoteEdit));
    }

    @Test
    public void disablingCustomerOrdersShowsOnThePage() throws Exception {
        // The config screen shows the state as 未开启 before anything is changed, and tapping that
        // same text opens the disable screen.
        OrderPageConfigActivity config = openConfig(paidHomeOf("bea", "2999-01-01"));
        assertEquals("未开启", text(config, R.id.orderPageConfigDisableCustomerOrderText));
        click(config, R.id.orderPageConfigDisableCustomerOrderText);
        DisableCustomerOrderActivity disable = next(config, DisableCustomerOrderActivity.class);
        Switch disableSwitch = disable.findViewById(R.id.disableCustomerOrderDisableSwitch);
        assertFalse(disableSwitch.isChecked());
        disableSwitch.performClick();
        type(disable, R.id.disableCustomerOrderNotesEdit, "Closed for stocktaking");
        tap(disable, "保存");
        waitFor(disable::isFinishing);
        // Control must go back to the config screen before its label is read, since the label
        // below is expected to change only after the disable screen has closed.
        returnTo(disable, config);

        assertEquals("开启", text(config, R.id.orderPageConfigDisableCustomerOrderText));
        // Both stored columns are joined into one string, "1|Closed for stocktaking", so a single
        // failure message shows the flag and the notes together.
        assertEquals("1|Closed for stocktaking", shopRow().getString("disable_customer_order") + "|" + shopRow().getString("disable_customer_order_notes"));
        click(config, R.id.orderPageConfigDisableCustomerOrderText);
        DisableCustomerOrderActivity again = next(config, DisableCustomerOrderActivity.class);
        // Reopening checks that the switch and the notes are loaded from the shop, not kept from
        // the earlier screen.
        assertTrue(((Switch) again.findViewById(R.id.disableCustomerOrderDisableSwitch)).isChecked());
        assertEquals("Closed for stocktaking", text(again, R.id.disableCustomerOrderNotesEdit));
    }

    @Test
    public void orderAttachmentSettingsLoadAndSave() throws Exception {
        // The attachment screen follows the same load, change, save and reload round trip as the
        // customer order screen, with openAttachment waiting until its content view is visible
        // before the switch is read.
        OrderPageConfigActivity config = openConfig(paidHomeOf("cai", "2999-01-01"));
        OrderAttachmentActivity attachment = openAttachment(config);
        assertFalse(((Switch) attachment.findViewById(R.id.orderAttachmentEnableUploadSwitch)).isChecked());
        attachment.findViewById(R.id.orderAttachmentEnableUploadSwitch).performClick();
        type(attachment, R.id.orderAttachmentUploadNotesEdit, "Upload your prescription");
        tap(attachment, "保存");
        waitFor(attachment::isFinishing);
        // The flag is stored as "1" and the notes verbatim; joined with "|" they must read
        // "1|Upload your prescription".
        assertEquals("1|Upload your prescription", shopRow().getString("enable_order_attachment_upload") + "|" + shopRow().getString("order_attachment_notes"));

        OrderAttachmentActivity again = openAttachment(config);
        assertTrue(((Switch) again.findViewById(R.id.orderAttachmentEnableUploadSwitch)).isChecked());
        assertEquals("Upload your prescription", text(again, R.id.orderAttachmentUploadNotesEdit));
    }

    @Test
    public void eachSystemFieldSwitchIsStoredAtOnce() throws Exception {
        // System fields have no save step: each switch is expected to be written to the shop as
        // soon as it is clicked.
        OrderPageConfigActivity config = openConfig(paidHomeOf("dai", "2999-01-01"));
        OrderSystemFieldActivity fields = openSystemFields(config);
        // The order of this array fixes the bit string built at the end: index 3 is the pickup
        // phone switch and index 6 the delivery comment switch.
        int[] switches = {R.id.orderSystemFieldHideDeliverCustomerNameSwitch, R.id.orderSystemFieldHidePickupCustomerNameSwitch,
                R.id.orderSystemFieldHideDeliverPhoneSwitch, R.id.orderSystemFieldHidePickupPhoneSwitch,
                R.id.orderSystemFieldHideDeliverAddressSwitch, R.id.orderSystemFieldHidePickupAddressSwitch,
                R.id.orderSystemFieldHideDeliverCommentSwitch, R.id.orderSystemFieldHidePickupCommentSwitch};
        // All eight switches start off before any click.
        for (int id : switches) {
            assertFalse(((Switch) fields.findViewById(id)).isChecked());
        }
        for (int id : new int[] {R.id.orderSystemFieldHidePickupPhoneSwitch, R.id.orderSystemFieldHideDeliverCommentSwitch}) {
            Switch hide = fields.findViewById(id);
            // The click starts a save; the switch is expected to be disabled while its save runs,
            // so waiting for isEnabled keeps the second click from starting before the first
            // reply.
            hide.performClick();
            waitFor(hide::isEnabled);
        }
        // optString falls back to "0" for the delivery phone column, so an untouched setting
        // compares the same whether the row holds "0" or no value at all.
        assertEquals("1|1|0", shopRow().getString("hide_order_phone_pickup") + "|" + shopRow().getString("hide_order_comment_deliver")
                + "|" + shopRow().optString("hide_order_phone_deliver", "0"));

        OrderSystemFieldActivity again = openSystemFields(config);
        StringBuilder checked = new StringBuilder();
        for (int id : switches) {
            checked.append(((Switch) again.findViewById(id)).isChecked() ? "1" : "0");
        }
        // Clicking indices 3 and 6 of the eight switches gives 0,0,0,1,0,0,1,0, that is
        // "00010010"; any other switch reading as on after reload would change the string.
        assertEquals("00010010", checked.toString());
    }

    // ---- minimum order amounts ----

    @Test
    public void minimumOrderAmountIsEnabledAndItsDefaultSaved() throws Exception {
        OrderPageConfigActivity config = openConfig(paidHomeOf("eve", "2999-01-01"));
        // The content view stays hidden until the screen has loaded, so assertions wait for it
        // first.
        MinimumOrderAmountActivity minimum = next(config, MinimumOrderAmountActivity.class, "最低订单金额");
        waitFor(() -> minimum.findViewById(R.id.minimumOrderAmountContentView).getVisibility() == View.VISIBLE);
        assertEquals("未开启", text(minimum, R.id.minimumOrderAmountEnableText));
        // While the feature is off, the settings section is GONE and there is no way into the
        // amount editor.
        assertEquals(View.GONE, minimum.findViewById(R.id.minimumOrderAmountSettingSection).getVisibility());
        click(minimum, R.id.minimumOrderAmountEnableText);
        pick("开启");
        assertEquals("开启", text(minimum, R.id.minimumOrderAmountEnableText));
        // The back button showing again is taken as the mark that the enable call has returned;
        // only then is the shop row read.
        waitFor(() -> minimum.findViewById(R.id.minimumOrderAmountBackButton).getVisibility() == View.VISIBLE);
        assertEquals("1", shopRow().getString("enable_minimum_order_amount"));

        EditMinimumOrderAmountActivity edit = openAmounts(minimum);
        // A shop without a stored amount shows the default as 0.00, formatted with two decimals.
        assertEquals("0.00", text(edit, R.id.minimumOrderAmountEdit));
        type(edit, R.id.minimumOrderAmountEdit, "30");
        click(edit, R.id.minimumOrderAmountSaveButton);
        confirm("最低下单金额更新成功");
        waitFor(edit::isFinishing);
        // The default amount is stored with delivery_region_id "0" and the typed "30" as the
        // number 30.0, so the joined string reads "0|30.0".
        JSONObject stored = server.record("minimum_order_amounts", "shop_id", shopId());
        assertEquals("0|30.0", stored.getString("delivery_region_id") + "|" + stored.getDouble("minimum_amount"));

        // Reopening shows the stored 30 as "30.00" before it is changed to 45.5.
        EditMinimumOrderAmountActivity again = openAmounts(minimum);
        assertEquals("30.00", text(again, R.id.minimumOrderAmountEdit));
        type(again, R.id.minimumOrderAmountEdit, "45.5");
        click(again, R.id.minimumOrderAmountSaveButton);
        confirm("最低下单金额更新成功");
        // The second save changes the same record, and the lookup by id "2" expects that no
        // further record was added under that id.
        assertEquals(45.5, server.record("minimum_order_amounts", "shop_id", shopId()).getDouble("minimum_amount"), 0.001);
        assertNull(server.record("minimum_order_amounts", "minimum_order_amount_id", "2"));
    }

    @Test
    public void regionAmountsAreAddedEditedAndDeleted() throws Exception {
        // Seeding follows paidHomeOf here, as in every test that seeds, and the seeded rows carry
        // shopId().
        HomeActivity home = paidHomeOf("fay", "2999-01-01");
        seedRegions();
        // openMinimum switches the feature on first, so the amount editor can be reached.
        EditMinimumOrderAmountActivity edit = openAmounts(openMinimum(openConfig(home)));
        ListView list = edit.findViewById(R.id.editMinimumOrderAmountListView);

        tap(edit, "添加最低订单金额条目");
        // The create form preselects Springfield, the first of this shop's seeded regions, until
        // another is picked from the chooser.
        CreateMinimumOrderAmountItemActivity create = next(edit, CreateMinimumOrderAmountItemActivity.class);
        assertEquals("Springfield", text(create, R.id.createMinimumOrderAmountItemRegionText));
        click(create, R.id.createMinimumOrderAmountItemRegionSelect);
        pick("Shelbyville");
        assertEquals("Shelbyville", text(create, R.id.createMinimumOrderAmountItemRegionText));
        type(create, R.id.createMinimumOrderAmountItemAmountEdit, "20");
        tap(create, "保存");
        waitFor(create::isFinishing);
        returnTo(create, edit);
        // rowCount leaves out header and footer views, so 1 means one amount row, which sits at
        // position 1 behind the list's leading view.
        assertEquals(1, rowCount(list));
        // The row shows the region name and the amount with two decimals: the typed 20 appears as
        // 20.00.
        assertEquals("Shelbyville\n最低下单金额20.00\n", texts(row(list, 1)));

        EditMinimumOrderAmountItemActivity item = openRow(edit, list, 1, EditMinimumOrderAmountItemActivity.class);
        assertEquals("20.00", text(item, R.id.editMinimumOrderAmountItemAmountEdit));
        type(item, R.id.editMinimumOrderAmountItemAmountEdit, "25");
        tap(item, "保存");
        waitFor(item::isFinishing);
        returnTo(item, edit);
        assertEquals("Shelbyville\n最低下单金额25.00\n", texts(row(list, 1)));
        // Region id "2" is Shelbyville in seedRegions, so this is the record made by the create
        // form.
        JSONObject stored = server.record("minimum_order_amounts", "delivery_region_id", "2");
        assertEquals(25.0, stored.getDouble("minimum_amount"), 0.001);

        EditMinimumOrderAmountItemActivity delete = openRow(edit, list, 1, EditMinimumOrderAmountItemActivity.class);
        tap(delete, "删除");
        // Deleting asks for confirmation; pressing the positive button goes ahead with it.
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(delete::isFinishing);
        returnTo(delete, edit);
        assertEquals(0, rowCount(list));
        assertNull(server.record("minimum_order_amounts", "delivery_region_id", "2"));
    }

    @Test
    public void regionAmountNeedsARegionOfItsOwn() throws Exception {
        // Without any delivery region, adding an amount for a region is refused with an alert and
        // no screen is started.
        HomeActivity home = paidHomeOf("gus", "2999-01-01");
        MinimumOrderAmountActivity minimum = openMinimum(openConfig(home));
        EditMinimumOrderAmountActivity none = openAmounts(minimum);
        tap(none, "添加最低订单金额条目");
        assertEquals("目前没有任何可配送区域，请前往App首页->运费栏目中添加可配送区域。",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(none).getNextStartedActivity());

        seedRegions();
        // Amount record 70 ties 15 to region "1", Springfield, so that region is already taken.
        server.seed(new JSONObject().put("minimum_order_amounts", new JSONArray().put(new JSONObject()
                .put("minimum_order_amount_id", "70").put("shop_id", shopId()).put("delivery_region_id", "1").put("minimum_amount", 15))));
        EditMinimumOrderAmountActivity edit = openAmounts(minimum);
        assertEquals("Springfield\n最低下单金额15.00\n", texts(row(edit.findViewById(R.id.editMinimumOrderAmountListView), 1)));
        tap(edit, "添加最低订单金额条目");
        // The create form again preselects Springfield, and only the amount is typed, so the save
        // aims at a region that already has an amount.
        CreateMinimumOrderAmountItemActivity create = next(edit, CreateMinimumOrderAmountItemActivity.class);
        type(create, R.id.createMinimumOrderAmountItemAmountEdit, "40");
        // Clearing the recorded toasts makes waitForToast match only a toast raised by this save.
        ShadowToast.reset();
        tap(create, "保存");
        waitForToast("该指定地区已经存在");
        // The refusal keeps the form open, and the stored Springfield amount stays 15.
        assertFalse(create.isFinishing());
        assertEquals(15.0, server.record("minimum_order_amounts", "delivery_region_id", "1").getDouble("minimum_amount"), 0.001);
    }

    @Test
    public void minimumOrderAmountLeftBeforeItsReplyShowsNoDialog() throws Exception {
        // Each round opens a fresh amount editor from the same minimum order amount screen.
        MinimumOrderAmountActivity minimum = openMinimum(openConfig(paidHomeOf("ivy", "2999-01-01")));
        // The first save creates the default amount, the second updates it.
        for (String amount : new String[] {"30", "45.5"}) {
            EditMinimumOrderAmountActivity edit = openAmounts(minimum);
            // Each round starts with no recorded alert dialog, so whatever leaveBeforeTheReply
            // looks at concerns only this save.
            ShadowAlertDialog.reset();
            type(edit, R.id.minimumOrderAmountEdit, amount);
            click(edit, R.id.minimumOrderAmountSaveButton);
            leaveBeforeTheReply(edit);
        }
        // The stored 45.5 shows that both saves reached the server even though their screens were
        // left before the replies.
        assertEquals(45.5, server.record("minimum_order_amounts", "shop_id", shopId()).getDouble("minimum_amount"), 0.001);
    }

    // ---- order custom field templates ----

    @Test
    public void templateIsCreatedWithTheOptionsTypedBeforeSaving() throws Exception {
        OrderCustomFieldTemplateActivity templates = openTemplates(openConfig(paidHomeOf("hal", "2999-01-01")));
        // With no templates, the list screen shows its empty message.
        assertTrue(screen(templates).contains("您没有创建任何自定义栏目"));
        tap(templates, "添加");
        CreateOrderCustomFieldTemplateActivity create = next(templates, CreateOrderCustomFieldTemplateActivity.class);
        ListView options = create.findViewById(R.id.createOrderCustomFieldTemplateListView);
        type(create, R.id.orderCustomFieldTemplateLabelEdit, "Gift wrap");
        create.findViewById(R.id.orderCustomFieldTemplateRequiredSwitch).performClick();
        create.findViewById(R.id.orderCustomFieldTemplateHidePickupSwitch).performClick();
        // Options are typed on their own screen and returned to the form; they are not sent before
        // the template itself is saved.
        addOption(create, "Red");
        addOption(create, "Blue");
        // Before the template save there is no stored option yet.
        assertNull(server.record("order_custom_field_template_options", "option_value", "Red"));

        // The options list starts with one leading row, so position 2 is the second option, Blue.
        EditOrderCustomFieldTemplateOptionActivity blue = openRow(create, options, 2, EditOrderCustomFieldTemplateOptionActivity.class);
        type(blue, R.id.editOrderCustomFieldTemplateOptionEdit, "Green");
        tap(blue, "保存");
        returnTo(blue, create);
        // Renaming changes only the second row; Red keeps position 1.
        assertEquals("Red\n", texts(row(options, 1)));
        assertEquals("Green\n", texts(row(options, 2)));

        click(create, R.id.orderCustomFieldTemplateSaveButton);
        // Saving the template is expected to store it together with the options held by the form.
        waitFor(create::isFinishing);
        returnTo(create, templates);
        ListView list = templates.findViewById(R.id.orderCustomFieldTemplateListView);
        // The template list row shows the label followed by 必填, because the required switch was
        // turned on.
        assertEquals("Gift wrap\n必填\n", texts(row(list, 0)));
        assertFalse(screen(templates).contains("您没有创建任何自定义栏目"));
        JSONObject template = server.record("order_custom_field_templates", "label", "Gift wrap");
        // Flags are required, hide_delivery and hide_pickup in that order; only required and
        // pickup were switched, giving "1|0|1".
        assertEquals("1|0|1", template.getString("required") + "|" + template.getString("hide_delivery") + "|" + template.getString("hide_pickup"));
        // Both options carry the new template's id, and Blue, renamed before the save, is never
        // stored.
        assertEquals(template.getString("template_id"), server.record("order_custom_field_template_options", "option_value", "Red").getString("template_id"));
        assertEquals(template.getString("template_id"), server.record("order_custom_field_template_options", "option_value", "Green").getString("template_id"));
        assertNull(server.record("order_custom_field_template_options", "option_value", "Blue"));
    }

    @Test
    public void editingATemplateChangesItAndItsOptionsOnTheServer() throws Exception {
        HomeActivity home = paidHomeOf("ian", "2999-01-01");
        // Template 31 gets option rows 3100 for S and 3101 for M, built by seedTemplate.
        seedTemplate("31", "Size", "S", "M");
        OrderCustomFieldTemplateActivity templates = openTemplates(openConfig(home));
        ListView list = templates.findViewById(R.id.orderCustomFieldTemplateListView);
        // With required stored as "0", the row shows 选填 instead of 必填.
        assertEquals("Size\n选填\n", texts(row(list, 0)));

        EditOrderCustomFieldTemplateActivity edit = openTemplate(templates, list);
        ListView options = edit.findViewById(R.id.editOrderCustomFieldTemplateListView);
        assertEquals("Size", text(edit, R.id.orderCustomFieldTemplateLabelEdit));
        assertEquals("S\n", texts(row(options, 1)));
        assertEquals("M\n", texts(row(options, 2)));

        // Options of a stored template are expected to change on the server at once, before the
        // template itself is saved.
        EditOrderCustomFieldTemplateOptionActivity small = openRow(edit, options, 1, EditOrderCustomFieldTemplateOptionActivity.class);
        type(small, R.id.editOrderCustomFieldTemplateOptionEdit, "Small");
        tap(small, "保存");
        waitFor(small::isFinishing);
        returnTo(small, edit);
        EditOrderCustomFieldTemplateOptionActivity medium = openRow(edit, options, 2, EditOrderCustomFieldTemplateOptionActivity.class);
        tap(medium, "删除");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(medium::isFinishing);
        returnTo(medium, edit);
        tap(edit, "添加选项");
        CreateOrderCustomFieldTemplateOptionActivity large = next(edit, CreateOrderCustomFieldTemplateOptionActivity.class);
        type(large, R.id.createOrderCustomFieldTemplateOptionEdit, "Large");
        tap(large, "保存");
        waitFor(large::isFinishing);
        returnTo(large, edit);
        // The adapter counts two rows that are not options, so subtracting 2 leaves the option
        // count: S renamed, M deleted and Large added gives 2.
        assertEquals(2, options.getAdapter().getCount() - 2);
        // Small keeps the first option position and Large takes the place left by M.
        assertEquals("Small\nLarge\n", texts(row(options, 1)) + texts(row(options, 2)));
        JSONObject small1 = server.record("order_custom_field_template_options", "option_value", "Small");
        JSONObject large1 = server.record("order_custom_field_template_options", "option_value", "Large");
        // Both options point at template 31, and M is gone from the server.
        assertEquals("31|31", small1.getString("template_id") + "|" + large1.getString("template_id"));
        assertNull(server.record("order_custom_field_template_options", "option_value", "M"));

        // Label and required switch change only when the template's own save button is pressed.
        type(edit, R.id.orderCustomFieldTemplateLabelEdit, "Shirt size");
        edit.findViewById(R.id.orderCustomFieldTemplateRequiredSwitch).performClick();
        click(edit, R.id.orderCustomFieldTemplateSaveButton);
        waitFor(edit::isFinishing);
        returnTo(edit, templates);
        // The list row shows the new label and 必填 once the editor has closed.
        assertEquals("Shirt size\n必填\n", texts(row(list, 0)));
        assertEquals("1", server.record("order_custom_field_templates", "template_id", "31").getString("required"));

        EditOrderCustomFieldTemplateActivity delete = openTemplate(templates, list);
        // Deleting a template is confirmed through its dialog and is expected to remove its
        // options as well.
        click(delete, R.id.orderCustomFieldTemplateDeleteButton);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(delete::isFinishing);
        returnTo(delete, templates);
        // After the deletion the list is empty and the empty message shows again.
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(screen(templates).contains("您没有创建任何自定义栏目"));
        assertNull(server.record("order_custom_field_templates", "template_id", "31"));
        // No option row with template id 31 remains.
        assertNull(server.record("order_custom_field_template_options", "template_id", "31"));
    }

    @Test
    public void templateFormsNeedTheirTextsAndKeepToTheLimit() throws Exception {
        HomeActivity home = paidHomeOf("joy", "2999-01-01");
        OrderCustomFieldTemplateActivity templates = openTemplates(openConfig(home));
        tap(templates, "添加");
        CreateOrderCustomFieldTemplateActivity create = next(templates, CreateOrderCustomFieldTemplateActivity.class);
        // Saving with no label is refused at once with a toast, before anything is sent.
        click(create, R.id.orderCustomFieldTemplateSaveButton);
        assertEquals("请输入栏目标题", lastToast());
        tap(create, "添加选项");
        CreateOrderCustomFieldTemplateOptionActivity option = next(create, CreateOrderCustomFieldTemplateOptionActivity.class);
        // An option with no text is refused the same way and its screen stays open.
        tap(option, "保存");
        assertEquals("请输入选项内容", lastToast());
        assertFalse(option.isFinishing());

        // Twenty templates, ids 101 to 120 and labels Field 1 to Field 20, are seeded while the
        // create form is still open, so the limit must be checked when saving, not when the form
        // opened.
        for (int i = 1; i <= 20; i++) {
            seedTemplate(String.valueOf(100 + i), "Field " + i);
        }
        type(create, R.id.orderCustomFieldTemplateLabelEdit, "One too many");
        ShadowToast.reset();
        click(create, R.id.orderCustomFieldTemplateSaveButton);
        // With twenty stored, the twenty-first is refused, the form stays open and nothing is
        // stored under its label.
        waitForToast("自定义栏目数量已达上限");
        assertFalse(create.isFinishing());
        assertNull(server.record("order_custom_field_templates", "label", "One too many"));
    }

    // ---- taxes ----

    @Test
    public void taxRuleAndDefaultTaxAreStoredOnTheShop() throws Exception {
        OrderPageConfigActivity config = openConfig(paidHomeOf("kai", "2999-01-01"));
        TaxSettingActivity taxes = openTaxes(config);
        ListView list = taxes.findViewById(R.id.taxListView);
        // The first row of the tax list holds the rule and reads 关闭 before any rule is chosen.
        assertEquals("关闭\n", texts(row(list, 0)));
        chooseRule(taxes, list, "商品价格和费用不含税");
        // The chosen rule text is stored on the shop as the constant ITEM_PRICE_EXCLUDE_TAX.
        assertEquals("ITEM_PRICE_EXCLUDE_TAX", shopRow().getString("tax_rule"));

        tap(taxes, "默认税费");
        // The default tax opens in the edit screen, where the delete button is GONE.
        EditShopTaxActivity edit = next(taxes, EditShopTaxActivity.class);
        assertEquals(View.GONE, edit.findViewById(R.id.editShopTaxDeleteButton).getVisibility());
        type(edit, R.id.editShopTaxNameEdit, "VAT");
        type(edit, R.id.editShopTaxRateEdit, "0.2");
        tap(edit, "保存");
        waitFor(edit::isFinishing);
        returnTo(edit, taxes);
        // After saving, the first row lists rule, name and rate; the rate 0.2 is shown with three
        // decimals as 0.200.
        assertEquals("商品价格和费用不含税\nVAT\n0.200\n", texts(row(list, 0)));
        // The default tax is kept on the shop row as tax_name and tax_rate, not as a row of
        // shop_taxes.
        assertEquals("VAT|0.2", shopRow().getString("tax_name") + "|" + shopRow().getDouble("tax_rate"));
        // The default tax's row is no tax of the list: a touch on it opens nothing.
        touch(withText(list, "VAT"));
        // No activity was started by the touch.
        assertNull(shadowOf(taxes).getNextStartedActivity());

        // A new tax screen shows the same first row, so rule and default tax are loaded from the
        // shop.
        TaxSettingActivity again = openTaxes(config);
        assertEquals("商品价格和费用不含税\nVAT\n0.200\n", texts(row(again.findViewById(R.id.taxListView), 0)));
    }

    @Test
    public void shopTaxesAreAddedEditedAndDeleted() throws Exception {
        TaxSettingActivity taxes = openTaxes(openConfig(paidHomeOf("lee", "2999-01-01")));
        ListView list = taxes.findViewById(R.id.taxListView);
        // A rule is chosen first, here 商品价格和费用含税.
        chooseRule(taxes, list, "商品价格和费用含税");

        tap(taxes, "添加");
        CreateShopTaxActivity create = next(taxes, CreateShopTaxActivity.class);
        type(create, R.id.createShopTaxNameEdit, "GST");
        type(create, R.id.createShopTaxRateEdit, "0.05");
        tap(create, "保存");
        waitFor(create::isFinishing);
        returnTo(create, taxes);
        // One added tax makes two rows: the first row, whose text ends with the label 其他税费, and
        // the new tax at position 1.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(texts(row(list, 0)).endsWith("其他税费\n"));
        // The typed rate 0.05 shows as 0.050.
        assertEquals("GST\n0.050\n", texts(row(list, 1)));

        EditShopTaxActivity edit = openRow(taxes, list, 1, EditShopTaxActivity.class);
        type(edit, R.id.editShopTaxRateEdit, "0.07");
        tap(edit, "保存");
        waitFor(edit::isFinishing);
        returnTo(edit, taxes);
        assertEquals("GST\n0.070\n", texts(row(list, 1)));
        // The stored rate is compared with a small tolerance, as it comes back as a double.
        assertEquals(0.07, server.record("shop_taxes", "tax_name", "GST").getDouble("tax_rate"), 0.0001);

        EditShopTaxActivity delete = openRow(taxes, list, 1, EditShopTaxActivity.class);
        tap(delete, "删除");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(delete::isFinishing);
        returnTo(delete, taxes);
        // After deletion only the first row is left.
        assertEquals(1, list.getAdapter().getCount());
        assertNull(server.record("shop_taxes", "tax_name", "GST"));
    }

    @Test
    public void taxFormChecksNameAndRateAndKeepsToTheLimit() throws Exception {
        HomeActivity home = paidHomeOf("max", "2999-01-01");
        TaxSettingActivity taxes = openTaxes(openConfig(home));
        tap(taxes, "添加");
        CreateShopTaxActivity create = next(taxes, CreateShopTaxActivity.class);
        // Checks run in order: name first, then whether the rate is a number, then its range.
        tap(create, "保存");
        assertEquals("请输入税种名称", lastToast());
        type(create, R.id.createShopTaxNameEdit, "GST");
        tap(create, "保存");
        assertEquals("请输入有效的税率", lastToast());
        type(create, R.id.createShopTaxRateEdit, "1");
        tap(create, "保存");
        // A rate of 1 is refused, so a valid rate must lie below 1; nothing reaches shop_taxes
        // while the form refuses.
        assertEquals("税率范围要在 0-1 之间", lastToast());
        assertNull(server.record("shop_taxes", "shop_id", shopId()));

        // Ten taxes, ids 201 to 210 at rate 0.01, are seeded while the form is open, so the limit
        // is found at save time.
        JSONArray full = new JSONArray();
        for (int i = 1; i <= 10; i++) {
            full.put(new JSONObject().put("shop_tax_id", String.valueOf(200 + i)).put("shop_id", shopId()).put("tax_name", "Tax " + i).put("tax_rate", 0.01));
        }
        server.seed(new JSONObject().put("shop_taxes", full));
        type(create, R.id.createShopTaxRateEdit, "0.1");
        ShadowToast.reset();
        tap(create, "保存");
        // With ten stored, an eleventh is refused and GST is not stored.
        waitForToast("税种数量已达上限");
        assertNull(server.record("shop_taxes", "tax_name", "GST"));

        // The default tax form runs the same checks: an emptied name and a rate of 1.5 are both
        // refused.
        tap(taxes, "默认税费");
        EditShopTaxActivity edit = next(taxes, EditShopTaxActivity.class);
        type(edit, R.id.editShopTaxNameEdit, "");
        tap(edit, "保存");
        assertEquals("请输入税种名称", lastToast());
        type(edit, R.id.editShopTaxNameEdit, "VAT");
        type(edit, R.id.editShopTaxRateEdit, "1.5");
        tap(edit, "保存");
        assertEquals("税率范围要在 0-1 之间", lastToast());
        // Neither refused save reached the shop, whose tax_name stays empty.
        assertEquals("", shopRow().getString("tax_name"));
    }

    // ---- order item limits ----

    @Test
    public void limitsAreSetForAnItemAndOneOfItsVariations() throws Exception {
        HomeActivity home = paidHomeOf("nia", "2999-01-01");
        // seedItems plants two items of this shop and one of another shop.
        seedItems();
        OrderItemLimitActivity limits = openLimits(openConfig(home));
        // With no limits, the list screen shows its empty message.
        assertTrue(screen(limits).contains("暂时没有任何订单限购商品"));
        tap(limits, "添加");
        OrderItemLimitSearchItemActivity search = next(limits, OrderItemLimitSearchItemActivity.class);
        ListView items = search.findViewById(R.id.orderItemLimitSearchItemListView);
        // The search list shows items 51 and 52 only; item 53 belongs to shop "other".
        waitFor(() -> items.getAdapter().getCount() == 2);
        type(search, R.id.orderItemLimitSearchItemKeywordEdit, "shirt");
        TextView keyword = search.findViewById(R.id.orderItemLimitSearchItemKeywordEdit);
        // Masking the IME options with IME_MASK_ACTION yields the action id the keyboard key would
        // send, so onEditorAction acts as pressing that key and runs the search.
        keyword.onEditorAction(keyword.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        // "shirt" leaves one match, the T-shirt.
        waitFor(() -> items.getAdapter().getCount() == 1);

        CreateOrderItemLimitActivity create = openRow(search, items, 0, CreateOrderItemLimitActivity.class);
        assertEquals("T-shirt", text(create, R.id.createOrderItemLimitItemNameText));
        // The form has one row for the whole item, then one per variation, S and M.
        assertEquals("总限购（包含所有规格选项的总数）\nS\nM\n", texts(create.findViewById(R.id.createOrderItemLimitContentList)));
        // Field 0 sets the whole item's limit to 5 and field 2 the M variation's to 2; S is left
        // blank.
        View[] fields = quantityFields(create);
        ((TextView) fields[0]).setText("5");
        ((TextView) fields[2]).setText("2");
        tap(create, "保存");
        waitFor(create::isFinishing);
        returnTo(create, search);
        // A successful create also finishes the search screen, so both are returned from in turn.
        assertTrue(search.isFinishing());
        returnTo(search, limits);

        ListView list = limits.findViewById(R.id.orderItemLimitListView);
        assertEquals(2, list.getAdapter().getCount());
        // The M limit is listed before the whole-item limit and shows its variation name; the
        // whole-item row has none.
        assertEquals("T-shirt\nM\n限购数量 2\n", texts(row(list, 0)));
        assertEquals("T-shirt\n限购数量 5\n", texts(row(list, 1)));
        // A limit for the whole item is stored with an empty item_variation.
        assertEquals("5", server.record("order_item_limits", "item_variation", "").getString("quantity_limit"));
        assertEquals("2", server.record("order_item_limits", "item_variation", "M").getString("quantity_limit"));

        // A new list screen loads the same limits from the server.
        OrderItemLimitActivity again = openLimits(openConfig(home));
        ListView listed = again.findViewById(R.id.orderItemLimitListView);
        assertEquals("T-shirt\nM\n限购数量 2\n", texts(row(listed, 0)));
    }

    @Test
    public void limitIsChangedAndDeleted() throws Exception {
        HomeActivity home = paidHomeOf("oli", "2999-01-01");
        seedItems();
        // Limit 40 caps Green Tea, item 51, as a whole item at 3.
        server.seed(new JSONObject().put("order_item_limits", new JSONArray().put(new JSONObject().put("order_item_limit_id", "40")
                .put("shop_id", shopId()).put("item_id", "51").put("item_variation", "").put("quantity_limit", "3"))));
        OrderItemLimitActivity limits = openLimits(openConfig(home));
        ListView list = limits.findViewById(R.id.orderItemLimitListView);
        assertEquals("Green Tea\n限购数量 3\n", texts(row(list, 0)));

        EditOrderItemLimitActivity edit = openRow(limits, list, 0, EditOrderItemLimitActivity.class);
        // The edit screen shows the stored quantity.
        assertEquals("3", text(edit, R.id.editOrderItemLimitQtyEdit));
        type(edit, R.id.editOrderItemLimitQtyEdit, "6");
        tap(edit, "保存");
        waitFor(edit::isFinishing);
        returnTo(edit, limits);
        assertEquals("Green Tea\n限购数量 6\n", texts(row(list, 0)));
        // The change is stored under the same limit id 40.
        assertEquals("6", server.record("order_item_limits", "order_item_limit_id", "40").getString("quantity_limit"));

        EditOrderItemLimitActivity delete = openRow(limits, list, 0, EditOrderItemLimitActivity.class);
        tap(delete, "删除");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(delete::isFinishing);
        returnTo(delete, limits);
        assertEquals(0, list.getAdapter().getCount());
        // Deleting the only limit brings back the empty message.
        assertTrue(screen(limits).contains("暂时没有任何订单限购商品"));
        assertNull(server.record("order_item_limits", "order_item_limit_id", "40"));
    }

    @Test
    public void limitsNeedAQuantityAboveZeroAndOneLimitEach() throws Exception {
        HomeActivity home = paidHomeOf("pam", "2999-01-01");
        seedItems();
        // Limit 40 caps the S variation of the T-shirt, item 52, at 3.
        server.seed(new JSONObject().put("order_item_limits", new JSONArray().put(new JSONObject().put("order_item_limit_id", "40")
                .put("shop_id", shopId()).put("item_id", "52").put("item_variation", "S").put("quantity_limit", "3"))));
        OrderItemLimitActivity limits = openLimits(openConfig(home));
        ListView list = limits.findViewById(R.id.orderItemLimitListView);

        EditOrderItemLimitActivity edit = openRow(limits, list, 0, EditOrderItemLimitActivity.class);
        type(edit, R.id.editOrderItemLimitQtyEdit, "");
        tap(edit, "保存");
        // An empty quantity is refused by the form before any save.
        assertEquals("请输入有效的数量", lastToast());
        // Zero passes the form's own check; the failure is expected as a toast after the save, and
        // the stored quantity stays 3.
        type(edit, R.id.editOrderItemLimitQtyEdit, "0");
        ShadowToast.reset();
        tap(edit, "保存");
        waitForToast("保存失败");
        assertEquals("3", server.record("order_item_limits", "order_item_limit_id", "40").getString("quantity_limit"));

        tap(limits, "添加");
        OrderItemLimitSearchItemActivity search = next(limits, OrderItemLimitSearchItemActivity.class);
        ListView items = search.findViewById(R.id.orderItemLimitSearchItemListView);
        waitFor(() -> items.getAdapter().getCount() == 2);
        // Position 0 of the unfiltered search is the T-shirt, as the quantity fields used below
        // show.
        CreateOrderItemLimitActivity blank = openRow(search, items, 0, CreateOrderItemLimitActivity.class);
        // Saving with every field blank closes the form but, unlike a successful create, leaves
        // the search screen open.
        tap(blank, "保存");
        assertTrue(blank.isFinishing());
        returnTo(blank, search);
        assertFalse(search.isFinishing());

        CreateOrderItemLimitActivity create = openRow(search, items, 0, CreateOrderItemLimitActivity.class);
        View[] fields = quantityFields(create);
        ((TextView) fields[1]).setText("4");
        ((TextView) fields[2]).setText("1");
        tap(create, "保存");
        // A partly failed create is reported in a dialog that must be confirmed before the screens
        // close.
        confirm("部分或者全部订单限购创建失败，请返回刷新查看。");
        returnTo(create, search);
        returnTo(search, limits);
        // The list then holds S with its old 3 and the new M with 1, M listed first.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("T-shirt\nM\n限购数量 1\n", texts(row(list, 0)));
        assertEquals("3", server.record("order_item_limits", "order_item_limit_id", "40").getString("quantity_limit"));
    }

    @Test
    public void limitTooLargeForANumberIsRefused() throws Exception {
        HomeActivity home = paidHomeOf("quy", "2999-01-01");
        seedItems();
        OrderItemLimitActivity limits = openLimits(openConfig(home));
        tap(limits, "添加");
        OrderItemLimitSearchItemActivity search = next(limits, OrderItemLimitSearchItemActivity.class);
        ListView items = search.findViewById(R.id.orderItemLimitSearchItemListView);
        waitFor(() -> items.getAdapter().getCount() == 2);
        CreateOrderItemLimitActivity create = openRow(search, items, 0, CreateOrderItemLimitActivity.class);
        ((TextView) quantityFields(create)[0]).setText("3000000000");
        tap(create, "保存");
        assertEquals("限购数量无效", lastToast());
        assertFalse(create.isFinishing());
        assertNull(server.record("order_item_limits", "shop_id", shopId()));
    }

    // ---- steps ----

    private static OrderPageConfigActivity openConfig(HomeActivity home) {
        // The config screen is reached from the home screen's 订单设置 entry.
        tap(home, "订单设置");
        return next(home, OrderPageConfigActivity.class);
    }

    private static OrderAttachmentActivity openAttachment(OrderPageConfigActivity config) {
        OrderAttachmentActivity attachment = next(config, OrderAttachmentActivity.class, "订单附件");
        // Content becomes visible only after the settings have loaded, so callers never read the
        // switch before then.
        waitFor(() -> attachment.findViewById(R.id.orderAttachmentContentView).getVisibility() == View.VISIBLE);
        return attachment;
    }

    private static OrderSystemFieldActivity openSystemFields(OrderPageConfigActivity config) {
        OrderSystemFieldActivity fields = next(config, OrderSystemFieldActivity.class, "系统字段");
        waitFor(() -> fields.findViewById(R.id.orderSystemFieldContentView).getVisibility() == View.VISIBLE);
        return fields;
    }

    private static MinimumOrderAmountActivity openMinimum(OrderPageConfigActivity config) {
        MinimumOrderAmountActivity minimum = next(config, MinimumOrderAmountActivity.class, "最低订单金额");
        // Besides opening the screen, this turns the feature on and waits for that reply, so the
        // amount editor can be reached.
        waitFor(() -> minimum.findViewById(R.id.minimumOrderAmountContentView).getVisibility() == View.VISIBLE);
        click(minimum, R.id.minimumOrderAmountEnableText);
        pick("开启");
        waitFor(() -> minimum.findViewById(R.id.minimumOrderAmountBackButton).getVisibility() == View.VISIBLE);
        return minimum;
    }

    private static EditMinimumOrderAmountActivity openAmounts(MinimumOrderAmountActivity minimum) {
        EditMinimumOrderAmountActivity edit = next(minimum, EditMinimumOrderAmountActivity.class, "设置");
        // The amounts list is shown only after loading.
        waitFor(() -> edit.findViewById(R.id.editMinimumOrderAmountListView).getVisibility() == View.VISIBLE);
        return edit;
    }

    private static OrderCustomFieldTemplateActivity openTemplates(OrderPageConfigActivity config) {
        OrderCustomFieldTemplateActivity templates = next(config, OrderCustomFieldTemplateActivity.class, "自定义字段");
        // The list screen shows 加载中 ... until its templates have loaded.
        waitFor(() -> !screen(templates).contains("加载中 ..."));
        return templates;
    }

    private static EditOrderCustomFieldTemplateActivity openTemplate(OrderCustomFieldTemplateActivity templates, ListView list) {
        EditOrderCustomFieldTemplateActivity edit = openRow(templates, list, 0, EditOrderCustomFieldTemplateActivity.class);
        // The editor loads the template and its options before the 加载中 ... text goes away.
        waitFor(() -> !screen(edit).contains("加载中 ..."));
        return edit;
    }

    /** 添加选项 on the new template's form, typed and saved: kept on the form until the template is saved. */
    private static void addOption(CreateOrderCustomFieldTemplateActivity create, String value) {
        // Each added option opens its own screen and is handed back to the form after the 保存 tap.
        tap(create, "添加选项");
        CreateOrderCustomFieldTemplateOptionActivity option = next(create, CreateOrderCustomFieldTemplateOptionActivity.class);
        type(option, R.id.createOrderCustomFieldTemplateOptionEdit, value);
        tap(option, "保存");
        returnTo(option, create);
    }

    private static TaxSettingActivity openTaxes(OrderPageConfigActivity config) {
        TaxSettingActivity taxes = next(config, TaxSettingActivity.class, "税费设置");
        // The list has no adapter until the tax settings have loaded.
        waitFor(() -> ((ListView) taxes.findViewById(R.id.taxListView)).getAdapter() != null);
        return taxes;
    }

    /** Taps the rule on the first row of the tax list and picks one from its menu; waits for the reply. */
    private static void chooseRule(TaxSettingActivity taxes, ListView list, String rule) {
        // populateItems lays out the list's child views, so getChildAt(0) returns the first row
        // instead of null.
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.taxSettingDefaultRuleText).performClick();
        pick(rule);
        // The back button showing again marks the end of the request, after which the first row
        // must start with the chosen rule.
        waitFor(() -> taxes.findViewById(R.id.taxSettingBackButton).getVisibility() == View.VISIBLE);
        assertTrue(texts(row(list, 0)).startsWith(rule + "\n"));
    }

    private static OrderItemLimitActivity openLimits(OrderPageConfigActivity config) {
        OrderItemLimitActivity limits = next(config, OrderItemLimitActivity.class, "商品限购");
        // The list screen shows 加载中 ... until the limits have loaded.
        waitFor(() -> !screen(limits).contains("加载中 ..."));
        return limits;
    }

    /** The quantity fields of the limit form: the whole item's first, then one a variation. */
    private static View[] quantityFields(CreateOrderItemLimitActivity create) {
        ViewGroup rows = create.findViewById(R.id.createOrderItemLimitContentList);
        // One field per child row of the content list, in screen order; each row is expected to
        // hold a quantity field.
        View[] fields = new View[rows.getChildCount()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = rows.getChildAt(i).findViewById(R.id.createOrderItemLimitQtyEdit);
        }
        return fields;
    }

    /** Taps the list row at this position (headers counted) and returns the screen it opens. */
    private static <T extends Activity> T openRow(Activity from, ListView list, int position, Class<T> type) {
        // The position counts header views, and the row's id is taken from the adapter at that
        // position; next then returns the started activity.
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        return next(from, type);
    }

    /** A person's touch on the middle of the view: what lies on top of it gets it. */
    private static void touch(View view) {
        int[] at = new int[2];
        // Window coordinates are used because the events are sent to the root view, which places
        // them by its own position.
        view.getLocationInWindow(at);
        // The centre of the view: x is its left edge plus half its width, y its top edge plus half
        // its height.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Sending the events to the root view lets normal hit testing choose the receiver, so an
        // overlapping view gets the touch instead of the one measured.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event follows 50 ms after the down, at the same point, which completes a tap.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling the main looper for a second runs any handlers posted by the tap before the
        // caller checks its result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Waits until a dialog with this message shows and presses its positive button. */
    private static void confirm(String message) {
        // The latest dialog must exist, be showing and hold the message as the end of one of its
        // texts; texts ends each text with a newline, so the message followed by a newline is
        // looked for.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(message + "\n"));
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Presses a button of the dialog last shown (the app's or AndroidX's). */
    private static void press(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The platform AlertDialog and the AndroidX AlertDialog share no type with getButton, so
        // each needs its own cast.
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((AlertDialog) dialog).getButton(which).performClick();
        }
        // The condition is already true, so no state is awaited; the call only runs waitFor's own
        // steps after the click.
        waitFor(() -> true);
    }

    private void seedRegions() throws Exception {
        // Regions 1 and 2 belong to this shop; region 3 belongs to shop "other" and never appears
        // in the tests that use this.
        server.seed(new JSONObject().put("delivery_regions", new JSONArray()
                .put(new JSONObject().put("delivery_region_id", "1").put("shop_id", shopId()).put("region_name", "Springfield"))
                .put(new JSONObject().put("delivery_region_id", "2").put("shop_id", shopId()).put("region_name", "Shelbyville"))
                .put(new JSONObject().put("delivery_region_id", "3").put("shop_id", "other").put("region_name", "Capital City"))));
    }

    private void seedTemplate(String id, String label, String... options) throws Exception {
        JSONArray rows = new JSONArray();
        // Option ids join the template id, "0" and the option's index: template 31 with S and M
        // gives 3100 and 3101.
        for (int i = 0; i < options.length; i++) {
            rows.put(new JSONObject().put("order_custom_field_template_option_id", id + "0" + i).put("shop_id", shopId())
                    .put("template_id", id).put("option_value", options[i]));
        }
        // Template and options are seeded in one call, with required and both hide flags at "0".
        server.seed(new JSONObject()
                .put("order_custom_field_templates", new JSONArray().put(new JSONObject().put("template_id", id).put("shop_id", shopId())
                        .put("label", label).put("required", "0").put("hide_delivery", "0").put("hide_pickup", "0")))
                .put("order_custom_field_template_options", rows));
    }

    /** Two items of the shop, as the items section stores them: Green Tea, and a T-shirt in sizes S and M. */
    private void seedItems() throws Exception {
        JSONArray sizes = new JSONArray();
        for (String size : new String[] {"S", "M"}) {
            // Each size gets a variation id of "52" plus the size, 52S or 52M, and a SKU such as
            // TS-S.
            sizes.put(new JSONObject().put("item_variation_id", "52" + size).put("item_id", "52").put("variation_value", size)
                    .put("image_name", "").put("price", 12.0).put("pos_price", JSONObject.NULL).put("on_sale_price", 0)
                    .put("pos_on_sale_price", JSONObject.NULL).put("on_sale_expiry_date", "").put("pos_on_sale_expiry_date", JSONObject.NULL)
                    .put("postage", "0").put("postage_template_id", "0").put("weight", 0.2).put("stock", 10)
                    .put("low_stock_threshold", "1").put("sku", "TS-" + size));
        }
        server.seed(new JSONObject().put("items", new JSONArray()
                .put(item("51", "Green Tea", "GT-1", new JSONArray()))
                .put(item("52", "T-shirt", "TS", sizes))
                .put(item("53", "Other Shop Shirt", "OS", new JSONArray()).put("shop_id", "other"))));
    }

    private static JSONObject item(String id, String name, String sku, JSONArray variations) throws Exception {
        // Builds one item row with fixed prices, stock and flags; only the id, name, SKU and
        // variations differ between items.
        return new JSONObject().put("item_id", id).put("shop_id", shopId()).put("item_name", name).put("category_id", "0")
                .put("price", 12.0).put("pos_item_name", JSONObject.NULL).put("pos_price", JSONObject.NULL).put("on_sale_price", 0)
                .put("on_sale_expiry_date", "").put("pos_on_sale_price", JSONObject.NULL).put("pos_on_sale_expiry_date", JSONObject.NULL)
                .put("postage", "0").put("postage_template_id", "0").put("weight", 0.2).put("stock", 10).put("low_stock_threshold", "1")
                .put("sku", sku).put("purchase_price", 5.0).put("supplier_id", "0").put("shop_tax_id", "0").put("thumbnail", "")
                .put("featured", "0").put("popular", "0").put("sell_by_weight", "0").put("suspended", "0").put("freeshipping_excluded", "0")
                .put("item_description_supported", "0").put("item_variations", variations)
                .put("item_description_items", new JSONArray()).put("expiring_items", new JSONArray());
    }

    private static int rowCount(ListView list) {
        // The adapter also counts header and footer views, so they are taken off: an adapter count
        // of 3 with one header and one footer leaves 1 row.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }
}
