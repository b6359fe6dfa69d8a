/*
 * Robolectric tests that drive the shop-management screens from a user's home screen. Each test
 * opens screens by tapping, waits for work that the app finishes later, and checks three things:
 * what the screens show, the shop held by the app-wide AppGlobal singleton, and the records on a
 * local HTTP server reached through `server`. The private helpers at the end build the common
 * walks: opening the shop, change-shop, appearance and shop-page screens, and adding page sections
 * or sliders while asserting that the row count grows by one. Other helpers press dialog buttons,
 * create and return picked pictures, read list rows, and query the server for page sections or
 * file downloads. Order matters in two places: `choose` answers an intent the activity has already
 * started, and `cell` fills the list's rows before it reads them.
 */
package com.cyvefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONArray;
import org.json.JSONObject;

import com.cyvefen.android.activity.HomeActivity;
import com.cyvefen.android.activity.shop.ChangeShopActivity;
import com.cyvefen.android.activity.shop.CreateShopActivity;
import com.cyvefen.android.activity.shop.CreateShopPageSectionActivity;
import com.cyvefen.android.activity.shop.DomainActivity;
import com.cyvefen.android.activity.shop.EditShopCodeActivity;
import com.cyvefen.android.activity.shop.EditShopCustomerOrderLimitActivity;
import com.cyvefen.android.activity.shop.EditShopIPOrderLimitActivity;
import com.cyvefen.android.activity.shop.EditShopNameActivity;
import com.cyvefen.android.activity.shop.EditShopPageActivity;
import com.cyvefen.android.activity.shop.EditShopPageSectionActivity;
import com.cyvefen.android.activity.shop.EditShopPasswordActivity;
import com.cyvefen.android.activity.shop.EditShopTemporaryCloseActivity;
import com.cyvefen.android.activity.shop.ShopActivity;
import com.cyvefen.android.activity.shop.ShopLocalizationActivity;
import com.cyvefen.android.activity.shop.ShopPageActivity;
import com.cyvefen.android.activity.shop.ShopSecurityActivity;
import com.cyvefen.android.activity.shop.ShopSubscriptionActivity;
import com.cyvefen.android.activity.shop.StoreQRCodeActivity;
import com.cyvefen.android.activity.shopAppearance.AddShopSliderActivity;
import com.cyvefen.android.activity.shopAppearance.EditShopAnnouncementActivity;
import com.cyvefen.android.activity.shopAppearance.EditShopSliderActivity;
import com.cyvefen.android.activity.shopAppearance.ShopAppearanceActivity;
import com.cyvefen.android.activity.shopAppearance.ShopSliderDesktopActivity;
import com.cyvefen.android.activity.shopAppearance.ShopSliderMobileActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** Shop settings, shop pages, changing shops, subscription, domain and the shop's appearance, from the home screen. */
public class ShopTest extends StandInTestBase {

    // ---- shop settings ----

    @Test
    public void shopNameEditShowsOnTheShopAndHomeScreens() throws Exception {
        // Edits the shop name and checks it in three places: on the shop screen once the editor
        // has finished, on the home screen after going back, and in the server record, which is
        // still found under the unchanged shop code.
        HomeActivity home = homeOf("ann");
        ShopActivity shop = shopScreen(home);
        tap(shop, "ann shop");
        EditShopNameActivity edit = next(shop, EditShopNameActivity.class);
        type(edit, R.id.editShopNameEdit, "Ann's Corner");
        click(edit, R.id.editShopNameSaveButton);
        // The editor finishing is the sign that the save was accepted; the shop screen is only
        // read after control has returned to it with that result.
        waitFor(edit::isFinishing);
        returnTo(edit, shop);
        assertEquals("Ann's Corner", text(shop, R.id.shopNameText));
        click(shop, R.id.shopBackButton);
        returnTo(shop, home);
        assertEquals("Ann's Corner", text(home, R.id.homeShopNameText));
        assertEquals("Ann's Corner", storedShop("ann-shop").getString("shop_name"));
    }

    @Test
    public void shopCodeMustBeLongFreeAndPlain() throws Exception {
        // Seeds a shop owned by a different user with the code "taken", so that this code already
        // counts as in use when this user tries it below.
        server.seed(new JSONObject().put("shops", new JSONArray().put(new JSONObject().put("shop_id", "900").put("user_id", "900").put("shop_code", "taken"))));
        HomeActivity home = homeOf("bea");
        ShopActivity shop = shopScreen(home);
        tap(shop, "bea-shop");
        EditShopCodeActivity edit = next(shop, EditShopCodeActivity.class);
        // "ab" has two characters, one short of the three-character minimum named in the toast;
        // this check answers at once, so the toast is read without waiting.
        type(edit, R.id.editShopCodeEdit, "ab");
        click(edit, R.id.editShopCodeSaveButton);
        assertEquals("请填写三个字符以上的店铺标识", lastToast());
        // The space and the "!" fall outside the allowed letters, digits and hyphen.
        type(edit, R.id.editShopCodeEdit, "bea shop!");
        click(edit, R.id.editShopCodeSaveButton);
        assertEquals("店铺标识只能含英文和数字和横线(-)", lastToast());
        // The duplicate check needs a server reply, hence waitForToast. Afterwards the global shop
        // code must still be the old one, so a refused code is never applied locally.
        type(edit, R.id.editShopCodeEdit, "taken");
        click(edit, R.id.editShopCodeSaveButton);
        waitForToast("店铺标识已经存在，请更换店铺标识。");
        assertEquals("bea-shop", AppGlobal.getInstance().getShop().getShopCode());

        // A valid, unused code: after the save, the server record can be found under the new code.
        type(edit, R.id.editShopCodeEdit, "bea-store");
        click(edit, R.id.editShopCodeSaveButton);
        waitFor(edit::isFinishing);
        returnTo(edit, shop);
        assertEquals("bea-store", text(shop, R.id.shopCodeText));
        assertNotNull(storedShop("bea-store"));

        // The name editor applies its own three-character rule, and a rejected name leaves the
        // stored name as it was.
        tap(shop, "bea shop");
        EditShopNameActivity name = next(shop, EditShopNameActivity.class);
        type(name, R.id.editShopNameEdit, "ab");
        click(name, R.id.editShopNameSaveButton);
        assertEquals("请填写三个字符以上的店铺名称", lastToast());
        assertEquals("bea shop", storedShop("bea-store").getString("shop_name"));
    }

    @Test
    public void shopLogoIsUploadedAndShown() throws Exception {
        // Tapping the logo starts the picker, and choose hands back a red picture. The test waits
        // until the global shop holds a logo file name, then checks that this name matches the
        // server record, that the view shows a drawable, and that the file is served under
        // "shop/".
        HomeActivity home = homeOf("cat");
        ShopActivity shop = shopScreen(home);
        click(shop, R.id.shopLogoView);
        choose(shop, picture(shop, Color.RED));
        waitFor(() -> !AppGlobal.getInstance().getShop().getShopLogo().isEmpty());
        String logo = storedShop("cat-shop").getString("shop_logo");
        assertEquals(logo, AppGlobal.getInstance().getShop().getShopLogo());
        assertNotNull(((ImageView) shop.findViewById(R.id.shopLogoView)).getDrawable());
        assertEquals(200, download("shop/" + logo));
    }

    @Test
    public void stockModeGuestCheckoutAndTemporaryCloseAreSaved() throws Exception {
        HomeActivity home = homeOf("dan");
        ShopActivity shop = shopScreen(home);
        // A new shop starts with stock mode shown as "关闭"; picking "下单减库存" updates the label at
        // once and is stored on the server as PLACE_ORDER.
        assertEquals("关闭", text(shop, R.id.shopStockText));
        click(shop, R.id.shopStockText);
        pick("下单减库存");
        assertEquals("下单减库存", text(shop, R.id.shopStockText));
        waitFor(() -> storedShop("dan-shop").optString("stock_mode").equals("PLACE_ORDER"));

        ((Switch) shop.findViewById(R.id.shopGuestCheckoutSwitch)).setChecked(true);
        waitFor(() -> storedShop("dan-shop").optString("enable_guest_checkout").equals("1"));
        waitFor(() -> shop.findViewById(R.id.shopGuestCheckoutSwitch).isEnabled());
        assertEquals("1", AppGlobal.getInstance().getShop().getEnableGuestCheckout());

        // Temporary close is edited on its own screen with a switch and notes. Back on the shop
        // screen the status reads "暂停营业", and the server holds closed "1" together with the notes.
        assertEquals("正常营业", text(shop, R.id.shopCloseShopText));
        tap(shop, "正常营业");
        EditShopTemporaryCloseActivity close = next(shop, EditShopTemporaryCloseActivity.class);
        ((Switch) close.findViewById(R.id.editShopTemporaryCloseSwitch)).setChecked(true);
        type(close, R.id.editShopTemporaryCloseNotesEdit, "Back on Monday");
        click(close, R.id.editShopTemporaryCloseSaveButton);
        waitFor(close::isFinishing);
        returnTo(close, shop);
        assertEquals("暂停营业", text(shop, R.id.shopCloseShopText));
        assertEquals("1", storedShop("dan-shop").getString("closed"));
        assertEquals("Back on Monday", storedShop("dan-shop").getString("close_notes"));
    }

    @Test
    public void aStockModeTheServerDidNotTakeIsPutBack() throws Exception {
        // After answerNothing, picking a stock mode ends in the "更新失败" toast. Both the label and
        // the global stock mode DISABLED are put back, so a choice the server did not confirm is
        // not kept.
        ShopActivity shop = shopScreen(homeOf("dot"));
        answerNothing();
        click(shop, R.id.shopStockText);
        pick("下单减库存");
        waitForToast("更新失败");
        assertEquals("关闭", text(shop, R.id.shopStockText));
        assertEquals("DISABLED", AppGlobal.getInstance().getShop().getStockMode());
    }

    @Test
    public void saleCurrencyChangeConvertsItemPricesAtTheShopsRateElseTheLiveRate() throws Exception {
        HomeActivity home = homeOf("fay");
        String shopId = shopId();
        // Seeds a rate of 7.1 from USD to CNY that belongs to the shop, and one item with price
        // 10, sale price 8 and a pos_price holding the string "null".
        server.seed(new JSONObject()
                .put("shop_exchange_rates", new JSONArray().put(new JSONObject().put("shop_exchange_rate_id", "1").put("shop_id", shopId)
                        .put("from_currency", "USD").put("to_currency", "CNY").put("rate", 7.1)))
                .put("items", new JSONArray().put(new JSONObject().put("item_id", "31").put("shop_id", shopId).put("price", 10).put("on_sale_price", 8)
                        .put("pos_price", "null"))));
        ShopActivity shop = shopScreen(home);
        assertEquals("美元 USD", text(shop, R.id.shopSaleCurrencyText));
        click(shop, R.id.shopSaleCurrencyText);
        pick("人民币 (中国)");
        // The positive button converts prices: 10 × 7.1 = 71.0 and 8 × 7.1 = 56.8, while the
        // "null" pos_price is left as it is.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("人民币 CNY", text(shop, R.id.shopSaleCurrencyText));
        waitFor(() -> storedShop("fay-shop").optString("sale_currency").equals("CNY"));
        JSONObject item = server.record("items", "item_id", "31");
        assertEquals(71.0, item.getDouble("price"), 0.001);
        assertEquals(56.8, item.getDouble("on_sale_price"), 0.001);
        assertEquals("null", item.getString("pos_price"));

        click(shop, R.id.shopSaleCurrencyText);
        pick("美元 (美国)");
        // The negative button changes only the currency: the stored price stays 71.0 even though
        // the shop now sells in USD.
        press(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> storedShop("fay-shop").optString("sale_currency").equals("USD"));
        assertEquals(71.0, server.record("items", "item_id", "31").getDouble("price"), 0.001);

        // The shop has no rate of its own from USD to EUR: the live one (0.92).
        click(shop, R.id.shopSaleCurrencyText);
        pick("欧元 (欧盟)");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> storedShop("fay-shop").optString("sale_currency").equals("EUR"));
        // 71.0 × 0.92 = 65.32. The conversion starts from the stored 71.0, not from the original
        // 10, because the previous change left the prices unconverted.
        assertEquals(65.32, server.record("items", "item_id", "31").getDouble("price"), 0.001);
    }

    @Test
    public void localizationChangesTheMoneyFormatTheShopLoads() throws Exception {
        HomeActivity home = homeOf("gus");
        ShopActivity shop = shopScreen(home);
        tap(shop, "本地化");
        ShopLocalizationActivity local = next(shop, ShopLocalizationActivity.class);
        assertEquals("小数点 (.)", text(local, R.id.shopLocalizationDecimalPointText));
        click(local, R.id.shopLocalizationDecimalPointText);
        // Choosing a decimal comma and putting the symbol after the amount turns the sample into
        // "123,89€"; the wait for the back button gives the screen time to finish saving.
        pick("分号 (,)");
        click(local, R.id.shopLocalizationSymbolBeforeAmountText);
        pick("否");
        assertEquals("金额格式 如：123,89€", text(local, R.id.shopLocalizationSampleText));
        waitFor(() -> local.findViewById(R.id.shopLocalizationBackButton).getVisibility() == View.VISIBLE);

        // Overwrites the global decimal point and resumes the home screen. The wait for "," then
        // shows that home reloads the shop's money format from the server on resume, instead of
        // keeping the value in memory.
        AppGlobal.getInstance().setDecimalPoint(".");
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(home);
        waitFor(() -> AppGlobal.getInstance().getDecimalPoint().equals(","));
        assertEquals("0", AppGlobal.getInstance().getCurrencySymbolBeforeAmount());
    }

    @Test
    public void aDecimalPointTheServerDidNotTakeIsPutBack() throws Exception {
        // Same rollback as for the stock mode: after a failed update the label returns to "小数点
        // (.)" and the global decimal point stays ".".
        ShopActivity shop = shopScreen(homeOf("gil"));
        tap(shop, "本地化");
        ShopLocalizationActivity local = next(shop, ShopLocalizationActivity.class);
        answerNothing();
        click(local, R.id.shopLocalizationDecimalPointText);
        pick("分号 (,)");
        waitForToast("更新失败");
        assertEquals("小数点 (.)", text(local, R.id.shopLocalizationDecimalPointText));
        assertEquals(".", AppGlobal.getInstance().getDecimalPoint());
    }

    @Test
    public void securitySettingsAreLoadedAndEdited() throws Exception {
        HomeActivity home = homeOf("hal");
        ShopActivity shop = shopScreen(home);
        tap(shop, "安全");
        ShopSecurityActivity security = next(shop, ShopSecurityActivity.class);
        // The security screen shows its content only after loading, hence the wait. An unset
        // password reads "未设置" and an unset customer limit reads "默认".
        waitFor(() -> security.findViewById(R.id.shopSecurityContentView).getVisibility() == View.VISIBLE);
        assertEquals("未设置", text(security, R.id.shopSecurityPasswordText));
        assertEquals("默认", text(security, R.id.shopSecurityCustomerOrderLimitText));

        click(security, R.id.shopSecurityPasswordText);
        EditShopPasswordActivity password = next(security, EditShopPasswordActivity.class);
        type(password, R.id.editShopPasswordEdit, "open-sesame");
        click(password, R.id.editShopPasswordSaveButton);
        waitFor(password::isFinishing);
        returnTo(password, security);
        assertEquals("open-sesame", text(security, R.id.shopSecurityPasswordText));

        click(security, R.id.shopSecurityCustomerOrderLimitText);
        EditShopCustomerOrderLimitActivity customer = next(security, EditShopCustomerOrderLimitActivity.class);
        type(customer, R.id.editShopCustomerOrderLimitEdit, "5");
        click(customer, R.id.editShopCustomerOrderLimitSaveButton);
        waitFor(customer::isFinishing);
        returnTo(customer, security);
        assertEquals("5", text(security, R.id.shopSecurityCustomerOrderLimitText));

        click(security, R.id.shopSecurityIPOrderLimitText);
        EditShopIPOrderLimitActivity ip = next(security, EditShopIPOrderLimitActivity.class);
        // "many" is not a number, so the save fails with "保存失败"; "20" is then accepted.
        type(ip, R.id.editShopIPOrderLimitEdit, "many");
        // Clears the recorded toasts before the save, so that the awaited failure toast comes from
        // this save.
        ShadowToast.reset();
        click(ip, R.id.editShopIPOrderLimitSaveButton);
        waitForToast("保存失败");
        type(ip, R.id.editShopIPOrderLimitEdit, "20");
        click(ip, R.id.editShopIPOrderLimitSaveButton);
        waitFor(ip::isFinishing);
        returnTo(ip, security);
        assertEquals("20", text(security, R.id.shopSecurityIPOrderLimitText));

        ((Switch) security.findViewById(R.id.shopSecurityRequireEmailVerifySwitch)).setChecked(true);
        waitFor(() -> security.findViewById(R.id.shopSecurityRequireEmailVerifySwitch).isEnabled());

        // A fresh security screen loads everything from the server, so these checks show the
        // values were stored and not only displayed. The passcode itself is read from the server
        // record.
        ShopSecurityActivity again = start(ShopSecurityActivity.class, null);
        waitFor(() -> again.findViewById(R.id.shopSecurityContentView).getVisibility() == View.VISIBLE);
        assertEquals("5", text(again, R.id.shopSecurityCustomerOrderLimitText));
        assertEquals("20", text(again, R.id.shopSecurityIPOrderLimitText));
        assertTrue(((Switch) again.findViewById(R.id.shopSecurityRequireEmailVerifySwitch)).isChecked());
        assertEquals("open-sesame", storedShop("hal-shop").getString("passcode"));
    }

    @Test
    public void storeQRCodeCarriesTheShopLink() throws Exception {
        HomeActivity home = homeOf("quin");
        tap(home, "分享");
        tap(home, "二维码");
        StoreQRCodeActivity qr = next(home, StoreQRCodeActivity.class);
        // Reads the QR bitmap's ARGB pixels row by row into one array, turns them into luminance,
        // binarizes them with HybridBinarizer and decodes the result as a QR code. The text must
        // be the web shop URL plus "/" and the shop code.
        Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.storeQRCodeImage)).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        Result read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels))));
        assertEquals(Endpoints.getWebShopURL() + "/quin-shop", read.getText());
    }

    // ---- shop pages ----

    @Test
    public void shopPageSectionsOfEachTypeAreAddedAndListed() throws Exception {
        HomeActivity home = homeOf("ida");
        EditShopPageActivity page = shopPage(shopScreen(home), "关于我们页");
        // "关于我们页" is the page stored under page code "about_us", as the later pageSections calls
        // show; an empty page shows "没有添加任何内容".
        assertEquals(View.VISIBLE, withText(page.getWindow().getDecorView(), "没有添加任何内容").getVisibility());

        CreateShopPageSectionActivity text = addSection(page, "添加文字内容");
        // A text section screen offers no image button, and saving it empty is refused with
        // "请输入内容".
        assertNull(withText(text.getWindow().getDecorView(), "添加图片"));
        click(text, R.id.createShopPageSectionSaveButton);
        assertEquals("请输入内容", lastToast());
        type(text, R.id.createShopPageSectionContentEdit, "We bake bread.");
        click(text, R.id.createShopPageSectionMoreContentText);
        // "08" is stored as "8px", with the leading zero dropped. The font-weight switch is stored
        // as "bold", as the checks after the reload show.
        type(text, R.id.createShopPageSectionMarginTopEdit, "08");
        ((Switch) text.findViewById(R.id.createShopPageSectionFontWeightSwitch)).setChecked(true);
        saveSection(text, page);

        CreateShopPageSectionActivity link = addSection(page, "添加超级链接");
        type(link, R.id.createShopPageSectionLinkUrlEdit, "https://example.com/menu");
        type(link, R.id.createShopPageSectionLinkTitleEdit, "Menu");
        click(link, R.id.createShopPageSectionLinkTargetText);
        // The link target "在新窗口打开" is stored as "_blank".
        pick("在新窗口打开");
        saveSection(link, page);

        CreateShopPageSectionActivity html = addSection(page, "添加HTML内容");
        // A new char array is all '\0', which replace turns into 1001 'x' characters, one more
        // than the 1000 allowed by the toast.
        type(html, R.id.createShopPageSectionContentEdit, new String(new char[1001]).replace('\0', 'x'));
        click(html, R.id.createShopPageSectionSaveButton);
        assertEquals("请输入的内容过长，最多输入1000个字符。", lastToast());
        type(html, R.id.createShopPageSectionContentEdit, "<b>Open daily</b>");
        saveSection(html, page);

        CreateShopPageSectionActivity image = addSection(page, "添加图片内容");
        click(image, R.id.createShopPageSectionSaveButton);
        assertEquals("请选择图片", lastToast());
        // Touching the image area starts the picker, which choose answers with a blue picture;
        // saving before any picture was chosen is refused with "请选择图片".
        touch(image.findViewById(R.id.createShopPageSectionImage), true);
        choose(image, picture(image, Color.BLUE));
        saveSection(image, page);

        // Reopens the page through a fresh ShopPageActivity, so shopPage skips the "店铺主页" step.
        // The rows come back in the order they were created, and the link row joins URL and title
        // on two lines. The image section's file, at index 3, is served, and the empty "faq" page
        // shows that sections belong to one page only.
        EditShopPageActivity reloaded = shopPage(start(ShopPageActivity.class, null), "关于我们页");
        waitFor(() -> listOf(reloaded).getCount() == 4);
        assertEquals("We bake bread.", cellText(reloaded, 0));
        assertEquals("链接地址: https://example.com/menu\n链接标题: Menu", cellText(reloaded, 1));
        assertEquals("<b>Open daily</b>", cellText(reloaded, 2));
        JSONObject first = pageSections("about_us").getJSONObject(0);
        assertEquals("8px", first.getJSONObject("styles").getString("margin_top"));
        assertEquals("bold", first.getJSONObject("styles").getString("font_weight"));
        assertEquals("_blank", pageSections("about_us").getJSONObject(1).getJSONObject("content").getString("target"));
        String imageName = pageSections("about_us").getJSONObject(3).getJSONObject("content").getString("file_name");
        assertEquals(200, download("shop/" + imageName));
        assertEquals(0, pageSections("faq").length());
    }

    @Test
    public void shopPageSectionsAreEditedMovedAndDeleted() throws Exception {
        HomeActivity home = homeOf("jon");
        EditShopPageActivity page = shopPage(shopScreen(home), "常见问题页");
        // Three text sections, giving rows First, Second, Third.
        for (String words : new String[] {"First", "Second", "Third"}) {
            CreateShopPageSectionActivity text = addSection(page, "添加文字内容");
            type(text, R.id.createShopPageSectionContentEdit, words);
            saveSection(text, page);
        }

        // The edit screen opens with the row's text; emptying it is refused, and the edited text
        // replaces row 0 once the editor finishes.
        cell(page, 0).findViewById(R.id.shopPageSectionCellEditButton).performClick();
        EditShopPageSectionActivity edit = next(page, EditShopPageSectionActivity.class);
        assertEquals("First", text(edit, R.id.editShopPageSectionContentEdit));
        type(edit, R.id.editShopPageSectionContentEdit, "");
        click(edit, R.id.editShopPageSectionSaveButton);
        assertEquals("请输入内容", lastToast());
        type(edit, R.id.editShopPageSectionContentEdit, "First, edited");
        click(edit, R.id.editShopPageSectionSaveButton);
        waitFor(edit::isFinishing);
        returnTo(edit, page);
        assertEquals("First, edited", cellText(page, 0));

        // Trace: First, Second, Third; moving row 2 up gives First, Third, Second; moving row 0
        // down gives Third, First, Second; deleting row 2 removes Second. Each move and delete
        // needs the dialog's positive button, and the server then lists Third and "First, edited"
        // in that order.
        cell(page, 2).findViewById(R.id.shopPageSectionCellMoveUpButton).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Third".equals(cellText(page, 1)));
        cell(page, 0).findViewById(R.id.shopPageSectionCellMoveDownButton).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "First, edited".equals(cellText(page, 1)));
        cell(page, 2).findViewById(R.id.shopPageSectionCellDeleteButton).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> listOf(page).getCount() == 2);

        JSONArray stored = pageSections("faq");
        assertEquals(2, stored.length());
        assertEquals("Third", stored.getJSONObject(0).getString("content"));
        assertEquals("First, edited", stored.getJSONObject(1).getString("content"));

        // The image section lands at index 2. Its file name is kept so the later picture change
        // can be compared, and editing only the bottom margin stores "12" as "12px".
        CreateShopPageSectionActivity image = addSection(page, "添加图片内容");
        touch(image.findViewById(R.id.createShopPageSectionImage), true);
        choose(image, picture(image, Color.BLUE));
        saveSection(image, page);
        String firstPicture = pageSections("faq").getJSONObject(2).getJSONObject("content").getString("file_name");
        cell(page, 2).findViewById(R.id.shopPageSectionCellEditButton).performClick();
        EditShopPageSectionActivity margins = next(page, EditShopPageSectionActivity.class);
        click(margins, R.id.editShopPageSectionMoreContentText);
        type(margins, R.id.editShopPageSectionMarginBottomEdit, "12");
        click(margins, R.id.editShopPageSectionSaveButton);
        waitFor(margins::isFinishing);
        returnTo(margins, page);
        assertEquals("12px", pageSections("faq").getJSONObject(2).getJSONObject("styles").getString("margin_bottom"));

        // Replacing the picture gives a new file name, and the file is served, while the bottom
        // margin stays "12px", so changing the image keeps the section's styles.
        cell(page, 2).findViewById(R.id.shopPageSectionCellEditButton).performClick();
        EditShopPageSectionActivity newPicture = next(page, EditShopPageSectionActivity.class);
        click(newPicture, R.id.editShopPageSectionChangeImageButton);
        choose(newPicture, picture(newPicture, Color.MAGENTA));
        click(newPicture, R.id.editShopPageSectionSaveButton);
        waitFor(newPicture::isFinishing);
        returnTo(newPicture, page);
        JSONObject changed = pageSections("faq").getJSONObject(2);
        String secondPicture = changed.getJSONObject("content").getString("file_name");
        assertTrue(!secondPicture.equals(firstPicture));
        assertEquals("12px", changed.getJSONObject("styles").getString("margin_bottom"));
        assertEquals(200, download("shop/" + secondPicture));
    }

    // ---- changing shops ----

    @Test
    public void aNewShopIsAddedAndShopsAreSwitchedAndDeleted() throws Exception {
        HomeActivity home = homeOf("kim");
        ChangeShopActivity change = changeShopScreen(home);
        // With only one shop, deleting it is refused with "删除失败，请至少保留一个店铺。"; the toasts are
        // cleared first, so the awaited one comes from this attempt.
        assertEquals(1, listOf(change).getCount());
        ShadowToast.reset();
        cell(change, 0).findViewById(R.id.shopCellDeleteButton).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitForToast("删除失败，请至少保留一个店铺。");

        // After the new shop is created and both screens have returned, home shows the new shop's
        // name, so creating a shop makes it the current one.
        tap(change, "添加");
        CreateShopActivity create = next(change, CreateShopActivity.class);
        type(create, R.id.createShopNameEdit, "Kim Two");
        type(create, R.id.createShopCodeEdit, "kim-two");
        click(create, R.id.createShopSaveButton);
        waitFor(create::isFinishing);
        returnTo(create, change);
        returnTo(change, home);
        assertEquals("Kim Two", text(home, R.id.homeShopNameText));

        ShopActivity shop = shopScreen(home);
        // The new shop starts as not default ("否"). Choosing "设置为默认店铺" updates the label at once
        // and sets the user record's default_shop_id to the new shop's id.
        assertEquals("否", text(shop, R.id.shopDefaultShopText));
        click(shop, R.id.shopDefaultShopText);
        pick("设置为默认店铺");
        assertEquals("此店铺为默认店铺", text(shop, R.id.shopDefaultShopText));
        waitFor(() -> server.record("users", "user_name", "kim").optString("default_shop_id").equals(storedShop("kim-two").optString("shop_id")));
        click(shop, R.id.shopBackButton);
        returnTo(shop, home);

        ChangeShopActivity again = changeShopScreen(home);
        // Two rows now; row 1, the new shop, has "(默认店铺)" after its code and a visible tick.
        assertEquals(2, listOf(again).getCount());
        assertEquals("店铺标识: kim-two  (默认店铺)", ((TextView) cell(again, 1).findViewById(R.id.shopCellCodeText)).getText().toString());
        assertEquals(View.VISIBLE, cell(again, 1).findViewById(R.id.shopCellTickImageView).getVisibility());
        // Tapping row 0 switches to the first shop and closes the list.
        cell(again, 0).performClick();
        waitFor(again::isFinishing);
        returnTo(again, home);
        assertEquals("kim shop", text(home, R.id.homeShopNameText));

        ChangeShopActivity third = changeShopScreen(home);
        // Deleting row 0, the shop now current, closes the list and home falls back to the
        // remaining shop, while the server record of the deleted shop is gone.
        cell(third, 0).findViewById(R.id.shopCellDeleteButton).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(third::isFinishing);
        returnTo(third, home);
        assertEquals("Kim Two", text(home, R.id.homeShopNameText));
        assertNull(storedShop("kim-shop"));
    }

    // ---- subscription and domain ----

    @Test
    public void subscriptionShowsThePlanAndItsDomainSearchFindsWhatIsFree() throws Exception {
        HomeActivity home = paidHomeOf("max", "2999-03-01");
        // Seeds "bakery.com" as the domain of a different shop, id 901, so a search for that name
        // must come back as taken.
        server.seed(new JSONObject().put("shop_domains", new JSONArray().put(new JSONObject().put("shop_domain_id", "77").put("shop_id", "901").put("domain", "bakery.com"))));
        tap(home, "订阅状态");
        ShopSubscriptionActivity subscription = next(home, ShopSubscriptionActivity.class);
        waitFor(() -> subscription.findViewById(R.id.shopSubscriptionInfoView).getVisibility() == View.VISIBLE);
        assertEquals("独立电商版", text(subscription, R.id.shopSubscriptionTypeText));
        assertEquals("2999-03-01", text(subscription, R.id.shopSubscriptionExpiryDateText));
        // With no bound domain, the domain line shows the web shop URL plus "/" and the shop code;
        // tapping it opens the domain search.
        assertEquals(Endpoints.getWebShopURL() + "/max-shop", text(subscription, R.id.shopSubscriptionDomainText));
        click(subscription, R.id.shopSubscriptionDomainText);
        DomainActivity domain = next(subscription, DomainActivity.class);
        waitFor(() -> domain.findViewById(R.id.domainSearchDomainView).getVisibility() == View.VISIBLE);
        // An empty search gives a toast. "max.shop" gives an alert dialog instead, because the dot
        // is not allowed and the ".com" ending is not typed.
        click(domain, R.id.domainSearchButton);
        assertEquals("请输入您要注册的域名", lastToast());
        type(domain, R.id.domainSearchEdit, "max.shop");
        click(domain, R.id.domainSearchButton);
        assertEquals("您输入的内容格式不正确，域名只允许包含数字，字母与横线(-)，结尾无需输入.com。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // "bakery" matches the seeded bakery.com and shows the unavailable note. "max-bakery" is
        // free, so the purchase view appears and the note is hidden again.
        type(domain, R.id.domainSearchEdit, "bakery");
        click(domain, R.id.domainSearchButton);
        waitFor(() -> domain.findViewById(R.id.domainSearchDomainUnavailableTextView).getVisibility() == View.VISIBLE);
        type(domain, R.id.domainSearchEdit, "max-bakery");
        click(domain, R.id.domainSearchButton);
        waitFor(() -> domain.findViewById(R.id.domainPurchaseView).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, domain.findViewById(R.id.domainSearchDomainUnavailableTextView).getVisibility());

        String shopId = shopId();
        String userId = AppGlobal.getInstance().getUser().getUserId();
        // Seeds records binding max-bakery.com to this shop and this user with its expiry. A fresh
        // domain screen then shows the info view with domain, expiry and a renew button instead of
        // the search.
        server.seed(new JSONObject()
                .put("shop_domains", new JSONArray().put(new JSONObject().put("shop_domain_id", "78").put("shop_id", shopId).put("domain", "max-bakery.com")))
                .put("user_domains", new JSONArray().put(new JSONObject().put("user_domain_id", "5").put("user_id", userId).put("domain", "max-bakery.com").put("domain_expiry", "2999-06-30"))));
        DomainActivity bound = start(DomainActivity.class, null);
        waitFor(() -> bound.findViewById(R.id.domainInfoView).getVisibility() == View.VISIBLE);
        assertEquals("max-bakery.com", text(bound, R.id.domainDomainText));
        assertEquals("2999-06-30", text(bound, R.id.domainExpiryText));
        assertEquals(View.VISIBLE, bound.findViewById(R.id.domainRenewButton).getVisibility());
    }

    // ---- appearance ----

    @Test
    public void themeLanguageAndAnnouncementAreSaved() throws Exception {
        HomeActivity home = paidHomeOf("ned", "2999-01-01");
        ShopAppearanceActivity appearance = appearanceScreen(home);
        // A new shop's theme reads "未知" and its language "简体中文"; each pick updates its label at
        // once.
        assertEquals("未知", text(appearance, R.id.shopAppearanceThemeText));
        assertEquals("简体中文", text(appearance, R.id.shopAppearanceLanguageText));
        click(appearance, R.id.shopAppearanceThemeText);
        pick("简约");
        assertEquals("简约", text(appearance, R.id.shopAppearanceThemeText));
        click(appearance, R.id.shopAppearanceLanguageText);
        pick("日语");
        assertEquals("日语", text(appearance, R.id.shopAppearanceLanguageText));

        click(appearance, R.id.shopAppearanceAnnouncementText);
        EditShopAnnouncementActivity announcement = next(appearance, EditShopAnnouncementActivity.class);
        type(announcement, R.id.editShopAnnouncementEdit, "Free delivery this week");
        click(announcement, R.id.editShopAnnouncementSaveButton);
        waitFor(announcement::isFinishing);
        returnTo(announcement, appearance);
        assertEquals("Free delivery this week", text(appearance, R.id.shopAppearanceAnnouncementText));

        // Waits until the language is stored as "JA" before reading the record once, then checks
        // the announcement and that site_theme_id matches the id of the "简约" record in
        // site_themes.
        waitFor(() -> storedShop("ned-shop").optString("shop_language").equals("JA"));
        JSONObject stored = storedShop("ned-shop");
        assertEquals("Free delivery this week", stored.getString("site_announcement"));
        assertEquals(server.record("site_themes", "theme_name", "简约").getString("site_theme_id"), stored.getString("site_theme_id"));
    }

    @Test
    public void aShopLanguageTheServerDidNotTakeIsPutBack() throws Exception {
        // A failed language update reverts the label to "简体中文" and keeps the global shop language
        // ZH_CN.
        ShopAppearanceActivity appearance = appearanceScreen(paidHomeOf("nia", "2999-01-01"));
        answerNothing();
        click(appearance, R.id.shopAppearanceLanguageText);
        pick("日语");
        waitForToast("更新失败");
        assertEquals("简体中文", text(appearance, R.id.shopAppearanceLanguageText));
        assertEquals("ZH_CN", AppGlobal.getInstance().getShop().getShopLanguage());
    }

    @Test
    public void slidersAreAddedEditedMovedAndDeletedForEachSite() throws Exception {
        HomeActivity home = paidHomeOf("ola", "2999-01-01");
        ShopAppearanceActivity appearance = appearanceScreen(home);
        tap(appearance, "电脑版轮播图");
        ShopSliderDesktopActivity sliders = next(appearance, ShopSliderDesktopActivity.class);
        // The desktop slider screen shows "您没有添加任何滚动图片" while it has no sliders; each addSlider
        // call then adds one row.
        waitFor(() -> withText(sliders.getWindow().getDecorView(), "您没有添加任何滚动图片") != null);
        addSlider(sliders, "https://example.com/one", Color.GREEN);
        addSlider(sliders, "https://example.com/two", Color.YELLOW);
        assertEquals(2, listOf(sliders).getCount());

        // Moving row 1 up with confirmation puts the "two" link first; link lines carry the "链接："
        // prefix.
        cell(sliders, 1).findViewById(R.id.shopSliderCellMoveUpButton).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "链接：https://example.com/two".equals(sliderLink(sliders, 0)));

        // Tapping the link text and tapping the image both open the same edit screen: one changes
        // the link, the other deletes the slider after confirmation.
        cell(sliders, 0).findViewById(R.id.shopSliderCellLinkTextView).performClick();
        EditShopSliderActivity edit = next(sliders, EditShopSliderActivity.class);
        type(edit, R.id.editShopSliderLinkEdit, "https://example.com/deal");
        click(edit, R.id.editShopSliderSaveButton);
        waitFor(edit::isFinishing);
        returnTo(edit, sliders);
        assertEquals("链接：https://example.com/deal", sliderLink(sliders, 0));

        cell(sliders, 1).findViewById(R.id.shopSliderCellImageView).performClick();
        EditShopSliderActivity delete = next(sliders, EditShopSliderActivity.class);
        click(delete, R.id.editShopSliderDeleteButton);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(delete::isFinishing);
        returnTo(delete, sliders);
        assertEquals(1, listOf(sliders).getCount());

        ((Switch) sliders.findViewById(R.id.shopSliderDesktopEnabledSwitch)).setChecked(true);
        waitFor(() -> storedShop("ola-shop").optString("enable_site_desktop_slider").equals("1"));

        // A fresh desktop screen loads the single remaining slider from the server, and its image,
        // named in the shop_sliders record, is served.
        ShopSliderDesktopActivity reloaded = start(ShopSliderDesktopActivity.class, null);
        waitFor(() -> listOf(reloaded).getCount() == 1);
        assertEquals("链接：https://example.com/deal", sliderLink(reloaded, 0));
        assertEquals(200, download("shop/" + server.record("shop_sliders", "slider_link", "https://example.com/deal").getString("image_name")));

        // The mobile list is kept apart from the desktop one: it starts empty, with its switch
        // off.
        tap(appearance, "手机版轮播图");
        ShopSliderMobileActivity mobile = next(appearance, ShopSliderMobileActivity.class);
        waitFor(() -> withText(mobile.getWindow().getDecorView(), "您没有添加任何滚动图片") != null);
        assertTrue(!((Switch) mobile.findViewById(R.id.shopSliderMobileEnabledSwitch)).isChecked());
        tap(mobile, "添加");
        AddShopSliderActivity add = next(mobile, AddShopSliderActivity.class);
        // Saving without a picture is refused with "请选择图片". That add screen stays open, and
        // addSlider taps "添加" on the mobile list again to get a new one.
        tap(add, "保存");
        assertEquals("请选择图片", lastToast());
        addSlider(mobile, "https://example.com/phone", Color.CYAN);
        // A mobile slider is stored with slider_key SITE_MOBILE_HOME.
        assertEquals("SITE_MOBILE_HOME", server.record("shop_sliders", "slider_link", "https://example.com/phone").getString("slider_key"));
    }

    // ---- steps ----

    private ShopActivity shopScreen(HomeActivity home) {
        // Taps the current global shop name, so it follows whichever shop is current after a
        // rename or a switch.
        tap(home, AppGlobal.getInstance().getShop().getShopName());
        return next(home, ShopActivity.class);
    }

    private ChangeShopActivity changeShopScreen(HomeActivity home) {
        tap(home, "切换店铺");
        ChangeShopActivity change = next(home, ChangeShopActivity.class);
        // The list and its adapter may come later; once both exist, the rows are filled so that
        // cell can read them.
        waitFor(() -> listOf(change) != null && listOf(change).getAdapter() != null);
        shadowOf(listOf(change)).populateItems();
        return change;
    }

    private ShopAppearanceActivity appearanceScreen(HomeActivity home) {
        tap(home, "店铺外观");
        ShopAppearanceActivity appearance = next(home, ShopAppearanceActivity.class);
        // Returns only after the content view is visible, so callers can read the loaded values
        // straight away.
        waitFor(() -> appearance.findViewById(R.id.shopAppearanceContentView).getVisibility() == View.VISIBLE);
        return appearance;
    }

    private EditShopPageActivity shopPage(Activity from, String pageButton) {
        // From the shop screen the walk goes through "店铺主页"; any other activity is taken to be the
        // shop page list already.
        if (from instanceof ShopActivity) {
            tap(from, "店铺主页");
            from = next(from, ShopPageActivity.class);
        }
        tap(from, pageButton);
        EditShopPageActivity page = next(from, EditShopPageActivity.class);
        // Loading is over once the back button shows and either rows or the empty message exist,
        // which covers both empty and filled pages.
        waitFor(() -> page.findViewById(R.id.editShopPageBackButton).getVisibility() == View.VISIBLE
                && (listOf(page).getCount() > 0 || withText(page.getWindow().getDecorView(), "没有添加任何内容") != null));
        return page;
    }

    private static CreateShopPageSectionActivity addSection(EditShopPageActivity page, String kind) {
        // Taps "添加", then picks the section kind from the list that appears; the create screen is
        // the next activity started by the page.
        tap(page, "添加");
        pick(kind);
        return next(page, CreateShopPageSectionActivity.class);
    }

    private static void saveSection(CreateShopPageSectionActivity create, EditShopPageActivity page) {
        // Counts rows before the save so the check after the return proves exactly one section was
        // added.
        int count = listOf(page).getCount();
        click(create, R.id.createShopPageSectionSaveButton);
        waitFor(create::isFinishing);
        returnTo(create, page);
        assertEquals(count + 1, listOf(page).getCount());
    }

    private static void addSlider(Activity sliders, String link, int color) throws Exception {
        // Counts rows, then picks a picture, enters the link and saves; after the return there
        // must be exactly one more row.
        int count = listOf(sliders).getCount();
        tap(sliders, "添加");
        AddShopSliderActivity add = next(sliders, AddShopSliderActivity.class);
        tap(add, "选择图片");
        choose(add, picture(add, color));
        type(add, R.id.addShopSliderLinkEdit, link);
        tap(add, "保存");
        waitFor(add::isFinishing);
        returnTo(add, sliders);
        assertEquals(count + 1, listOf(sliders).getCount());
    }

    /** Presses a button of the dialog last shown; its listener runs on the main looper. */
    private static void press(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
        // Idling runs the work the click posted, so the caller can wait on its effects right
        // after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A picture file as a person picks it from the album. */
    private static Uri picture(Activity activity, int color) throws Exception {
        // Fills a 90×30 ARGB bitmap with one colour and writes it as PNG into the cache directory.
        // The nanoTime in the file name gives each call its own file, and the result is a file
        // URI.
        Bitmap bitmap = Bitmap.createBitmap(90, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(activity.getCacheDir(), "picked-" + System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Hands the picked picture back to the picker's caller. */
    private static void choose(Activity activity, Uri picture) {
        // Takes the earliest started intent not yet consumed, which must be the picker, and
        // delivers RESULT_OK with the picture URI as data. Robolectric removes the intent it
        // returns, so each started picker is answered once.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picture));
    }

    private static ListView listOf(Activity activity) {
        // Chooses the list id by activity type; any activity not named falls through to the
        // desktop slider list, which is the right list for ShopSliderDesktopActivity.
        return activity instanceof ChangeShopActivity ? activity.findViewById(R.id.changeShopListView)
                : activity instanceof EditShopPageActivity ? activity.findViewById(R.id.editShopPageListView)
                : activity instanceof ShopSliderMobileActivity ? activity.findViewById(R.id.shopSliderMobileListView)
                : activity.findViewById(R.id.shopSliderDesktopListView);
    }

    private static View cell(Activity activity, int position) {
        ListView list = listOf(activity);
        // Filling the items makes the adapter's rows child views; this is done on each call
        // because the rows may have changed since the last read.
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    private static String cellText(EditShopPageActivity page, int position) {
        // The text a page section row shows, such as its content or the two-line link summary.
        return ((TextView) cell(page, position).findViewById(R.id.shopPageSectionCellTextView)).getText().toString();
    }

    private static String sliderLink(Activity sliders, int position) {
        // The link line of a slider row, including its "链接：" prefix.
        return ((TextView) cell(sliders, position).findViewById(R.id.shopSliderCellLinkTextView)).getText().toString();
    }

    /** The page's sections as the stand-in stores them, in page order. */
    private JSONArray pageSections(String pageCode) throws Exception {
        // Asks the server to load the page, with the session and the current shop's id, and
        // returns data.sections.
        JSONObject page = (JSONObject) call("edit_shop_page/load", session(), new JSONObject()
                .put("shop_id", shopId()).put("page_code", pageCode));
        return page.getJSONObject("data").getJSONArray("sections");
    }

    /** The HTTP status of a resource URL (what the app downloads images from). */
    private int download(String path) throws Exception {
        // Connects straight to the loopback address on the server's port; NO_PROXY keeps any
        // configured proxy out of the request, and only the status code is read.
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + server.port()
                + "/" + path).openConnection(java.net.Proxy.NO_PROXY);
        return connection.getResponseCode();
    }
}
