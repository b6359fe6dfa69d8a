/*
 * Drives the app's screens under Robolectric against the test server held in the base class's
 * server field, and checks both what each screen shows and what the server ends up storing. Most
 * tests begin with oldSession or siteSession. These create a user and a shop through direct server
 * calls, then log in through RootActivity and LoginActivity so that the AppGlobal singleton and
 * the default shared preferences hold the session the screens read. A screen is reached either by
 * tapping a label on its opener and taking the started activity with next, or by starting it
 * directly with the Intent extras an opener would pass. Results travel back to the opener through
 * returnTo, so the log-in must always run before any screen that reads the session.
 */
package com.cyvefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.cyvefen.android.activities.CreateShopExchangeRateActivity;
import com.cyvefen.android.activities.DeleteShopConfirmActivity;
import com.cyvefen.android.activities.EditShopAccountDetailsActivity;
import com.cyvefen.android.activities.EditShopActivity;
import com.cyvefen.android.activities.EditShopExchangeRateActivity;
import com.cyvefen.android.activities.EditShopPaypalAccountActivity;
import com.cyvefen.android.activities.EditUserProfileActivity;
import com.cyvefen.android.activities.EditUserProfileEmailActivity;
import com.cyvefen.android.activities.EditUserProfileMobileActivity;
import com.cyvefen.android.activities.HelpActivity;
import com.cyvefen.android.activities.LoginActivity;
import com.cyvefen.android.activities.PrivacyPolicyActivity;
import com.cyvefen.android.activities.RootActivity;
import com.cyvefen.android.activities.ShopCurrencyActivity;
import com.cyvefen.android.activities.ShopExchangeRateActivity;
import com.cyvefen.android.activities.ShopInfoActivity;
import com.cyvefen.android.activities.ShopManagementActivity;
import com.cyvefen.android.activities.ShopPaymentActivity;
import com.cyvefen.android.activities.ShopQRCodeActivity;
import com.cyvefen.android.activities.ShopSettingActivity;
import com.cyvefen.android.activities.SiteActivity;
import com.cyvefen.android.activities.TemporaryCloseShopActivity;
import com.cyvefen.android.activities.ViewStoreActivity;
import com.cyvefen.android.activities.WXPaymentQRCodeActivity;
import com.cyvefen.android.activity.EditItemPostageActivity;
import com.cyvefen.android.activity.FreeShippingRuleActivity;
import com.cyvefen.android.activity.HomeActivity;
import com.cyvefen.android.activity.ItemPostageActivity;
import com.cyvefen.android.activity.ShopSliderActivity;
import com.cyvefen.android.activity.item.AddItemDescriptionImageActivity;
import com.cyvefen.android.activity.item.ItemDetailsExchangePriceActivity;
import com.cyvefen.android.activity.order.OrderDetailsExchangePriceActivity;
import com.cyvefen.android.activity.report.ReportPopularItemActivity;
import com.cyvefen.android.activity.report.ReportSalesActivity;
import com.cyvefen.android.activity.shop.CreateShopActivity;
import com.cyvefen.android.activity.shop.EditShopCodeNameActivity;
import com.cyvefen.android.activity.shop.EditShopContactDetailsActivity;
import com.cyvefen.android.activity.shop.EditShopDescriptionActivity;
import com.cyvefen.android.activity.shopAppearance.ShopSliderDesktopActivity;
import com.cyvefen.android.activity.user.RegisterActivity;
import com.cyvefen.android.data.ItemDescriptionItem;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.OrderItem;
import com.cyvefen.android.data.ShopExchangeRateItem;

/**
 * The oldest version's screens (package activities), from the old start (RootActivity, then
 * LoginActivity, which loads the session as those screens read it), each reached from the screen
 * that opens it; and the current version's screens that no screen opens, started with what their
 * opener would hand them. All against the stand-in.
 */
public class OlderScreensTest extends StandInTestBase {

    // ---- the old start ----

    @Test
    public void oldStartLogsInAndReachesHomeAndLaterStartsThereAgain() throws Exception {
        // Creates the account and its shop before logging in. The login therefore finds a user who
        // already owns a shop and ends at HomeActivity rather than at the shop-creation form,
        // which is what the second test reaches.
        ownerOfShop("ann");
        // Blank userId and userToken values in the default preferences make RootActivity see no
        // kept session and show its log-in and sign-up choices. Without this, whatever session the
        // preferences held would be loaded instead.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("userId", "").putString("userToken", "").commit();
        RootActivity root = start(RootActivity.class, null);
        tap(root, "登录");
        LoginActivity login = next(root, LoginActivity.class);
        type(login, R.id.loginUsernameEditText, "ann");
        type(login, R.id.loginPasswordEditText, "secret1");
        tap(login, "登录");
        // LoginActivity finishes itself only after its asynchronous log-in has loaded the session.
        // Waiting on isFinishing keeps the result from being handed back before that work is done.
        waitFor(login::isFinishing);
        // Handing the finished login back to root is what makes RootActivity open HomeActivity;
        // the next line takes that started screen.
        returnTo(login, root);
        HomeActivity home = next(root, HomeActivity.class);
        assertNotNull(withText(home.getWindow().getDecorView(), "ann shop"));
        // Empties the record of started activities. The wait below then succeeds only on what the
        // second RootActivity starts, not on a start already recorded here.
        shadowOf(home).clearNextStartedActivities();

        // The kept session: the next start loads it and goes home without the form.
        RootActivity again = start(RootActivity.class, null);
        // With a kept session nothing is tapped. RootActivity loads the session and starts the
        // next screen on its own, so the test waits for that start instead of driving the form.
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        next(again, HomeActivity.class);
        // The user name in AppGlobal proves the session was rebuilt from the stored preferences
        // and was not typed in again.
        assertEquals("ann", AppGlobal.getInstance().getUserInfo().getUserName());
    }

    /**
     * Covers the path for a user with no shop. Signing up returns to RootActivity, which opens the
     * log-in form. The log-in then detours through CreateShopActivity before the home screen
     * opens.
     */
    @Test
    public void oldStartSignsUpThenLogsInMakesTheShopAndReachesHome() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("userId", "").putString("userToken", "").commit();
        RootActivity root = start(RootActivity.class, null);
        tap(root, "注册");
        RegisterActivity register = next(root, RegisterActivity.class);
        // Fills the form only once the register button is enabled, because clicking a disabled
        // button does nothing and the sign-up would never be sent.
        waitFor(() -> register.findViewById(R.id.registerRegisterButton).isEnabled());
        type(register, R.id.registerUsernameEdit, "alice");
        type(register, R.id.registerEmailEdit, "alice@example.com");
        type(register, R.id.registerPasswordEdit, "secret1");
        click(register, R.id.registerRegisterButton);
        waitFor(register::isFinishing);
        returnTo(register, root);

        // The new user logs in and, without a shop yet, is asked for one.
        LoginActivity login = next(root, LoginActivity.class);
        type(login, R.id.loginUsernameEditText, "alice");
        type(login, R.id.loginPasswordEditText, "secret1");
        tap(login, "登录");
        // Unlike the first test, login does not finish here. Because the new user has no shop, it
        // starts CreateShopActivity, so the wait is for a started activity instead.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        CreateShopActivity create = next(login, CreateShopActivity.class);
        type(create, R.id.createShopNameEdit, "Alice Shop");
        type(create, R.id.createShopCodeEdit, "alice-shop");
        click(create, R.id.createShopSaveButton);
        waitFor(create::isFinishing);
        // The shop form's result goes to login first. Login finishes only after receiving it,
        // which the next line checks, and only then does root get its result.
        returnTo(create, login);
        assertTrue(login.isFinishing());
        returnTo(login, root);
        HomeActivity home = next(root, HomeActivity.class);
        assertNotNull(withText(home.getWindow().getDecorView(), "Alice Shop"));
        // Links the two records: the shop stored under the new code has the signed-up user's
        // user_id, so it was created for that account and not for some other session.
        assertEquals(server.record("users", "user_name", "alice").getString("user_id"), storedShop("alice-shop").getString("user_id"));
    }

    /**
     * Checks the form in two stages. The empty-field check runs locally and its toast is read at
     * once. The password check needs the server's reply, so that toast is waited for.
     */
    @Test
    public void loginChecksItsFieldsAndTheStoredPassword() throws Exception {
        signUp("ann", "secret1");
        LoginActivity login = start(LoginActivity.class, null);
        tap(login, "登录");
        // The empty-field toast appears synchronously after the tap, so it is read directly with
        // lastToast and not waited for.
        assertEquals("请输入用户名和密码", lastToast());
        type(login, R.id.loginUsernameEditText, "ann");
        type(login, R.id.loginPasswordEditText, "wrong1");
        tap(login, "登录");
        // The account exists with password secret1, so wrong1 fails on the server side and
        // produces the error toast asynchronously.
        waitForToast("用户名或密码错误");
        // After the failed request the log-in button shows its idle label again rather than any
        // in-progress text.
        assertEquals("登录", ((android.widget.Button) login.findViewById(R.id.loginLoginButton)).getText().toString());
    }

    // ---- shop settings ----

    @Test
    public void shopSettingOpensShopInfoWhoseDescriptionIsEditedAndStored() throws Exception {
        // Reaches the description editor three screens deep, from settings to shop info to
        // description. This checks the chain of openers as well as the stored field.
        oldSession("ann");
        ShopSettingActivity setting = start(ShopSettingActivity.class, null);
        tap(setting, "店铺信息");
        ShopInfoActivity info = next(setting, ShopInfoActivity.class);
        tap(info, "店铺介绍");
        EditShopDescriptionActivity edit = next(info, EditShopDescriptionActivity.class);
        type(edit, R.id.editShopDescriptionEdit, "Fresh bread daily");
        click(edit, R.id.editShopDescriptionSaveButton);
        waitFor(edit::isFinishing);
        // The typed text is stored in the shop's shop_description field, which is read back by the
        // shop's code.
        assertEquals("Fresh bread daily", storedShop("ann-shop").optString("shop_description"));
    }

    @Test
    public void shopInfoEditsTheContactDetails() throws Exception {
        oldSession("ann");
        ShopInfoActivity info = start(ShopInfoActivity.class, null);
        tap(info, "店铺联系信息");
        EditShopContactDetailsActivity edit = next(info, EditShopContactDetailsActivity.class);
        type(edit, R.id.editShopContactDetailsEdit, "2 Mill Lane");
        tap(edit, "保存");
        waitFor(edit::isFinishing);
        returnTo(edit, info);
        assertEquals("2 Mill Lane", storedShop("ann-shop").optString("contact_details"));
        // After returnTo the shop-info screen shows the new contact details. The editor's result
        // therefore updates the opener's text, not only the server record.
        assertEquals("2 Mill Lane", text(info, R.id.shopInfoContactDetailsText));
    }

    @Test
    public void shopQRCodeShowsTheShopsCodeAndSavesItWithLeave() throws Exception {
        oldSession("ann");
        ShopInfoActivity info = start(ShopInfoActivity.class, null);
        tap(info, "店铺二维码");
        ShopQRCodeActivity qr = next(info, ShopQRCodeActivity.class);
        // The QR image is visible and holds a bitmap as soon as the screen opens, so the code is
        // generated when the screen is created and is not loaded later.
        assertEquals(View.VISIBLE, qr.findViewById(R.id.shopQRCodeImage).getVisibility());
        assertTrue(((ImageView) qr.findViewById(R.id.shopQRCodeImage)).getDrawable() instanceof BitmapDrawable);

        // Saving to the gallery asks for leave first; refused, nothing is saved.
        tap(qr, "保存");
        // The first save tap asks only for WRITE_EXTERNAL_STORAGE, checked as the first entry of
        // the last permission request.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(qr).getLastRequestedPermission().requestedPermissions[0]);
        // Feeding a denied result for request code 100 back into the activity makes it show the
        // failure toast and save nothing.
        qr.onRequestPermissionsResult(100, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("权限获取失败", lastToast());
        // Granting the permission to the application means the second tap saves straight away
        // without asking again, and shows the success toast.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(qr, "保存");
        assertEquals("店铺二维码保存成功", lastToast());
    }

    @Test
    public void shopManagementClosesTheShopWithNotes() throws Exception {
        oldSession("ann");
        ShopManagementActivity management = start(ShopManagementActivity.class, null);
        // The close-shop screen opens from the management screen's label. The switch is turned on
        // before the notes are typed and saved.
        tap(management, "关闭店铺");
        TemporaryCloseShopActivity close = next(management, TemporaryCloseShopActivity.class);
        ((Switch) close.findViewById(R.id.temporaryCloseShopCloseSwitch)).setChecked(true);
        type(close, R.id.temporaryCloseShopNotesEdit, "Back on Monday");
        click(close, R.id.temporaryCloseShopSaveButton);
        waitFor(close::isFinishing);
        // The closed flag is stored as the string "1", not as a boolean.
        assertEquals("1", storedShop("ann-shop").optString("closed"));
        assertEquals("Back on Monday", storedShop("ann-shop").optString("close_notes"));
    }

    @Test
    public void shopCurrencyChangesTheSaleCurrency() throws Exception {
        oldSession("ann");
        ShopSettingActivity setting = start(ShopSettingActivity.class, null);
        tap(setting, "货币");
        ShopCurrencyActivity currency = next(setting, ShopCurrencyActivity.class);
        tap(currency, "销售货币");
        // Passing onContextItemSelected a RoboMenuItem whose title is the menu entry's text plays
        // the part of picking that entry from the context menu the tap opened.
        currency.onContextItemSelected(new RoboMenuItem().setTitle("人民币 (中国)"));
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        // Changing the sale currency first asks whether item prices should be converted at the
        // current rate.
        assertEquals("您需要在更改销售货币的同时，按照当前的汇率同时更新商品价格吗？", shadowOf(question).getMessage().toString());
        // The negative button declines the price update, so only the shop's sale currency changes.
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The save runs asynchronously. AppGlobal's shop info changing to CNY marks its end, after
        // which both the server record and the screen's label are checked.
        waitFor(() -> "CNY".equals(AppGlobal.getInstance().getShopInfo().getSaleCurrency()));
        assertEquals("CNY", storedShop("ann-shop").getString("sale_currency"));
        assertEquals("人民币", text(currency, R.id.shopCurrencySaleCurrencyText));
    }

    @Test
    public void shopCurrencyChangesTheExchangeCurrency() throws Exception {
        oldSession("ann");
        ShopSettingActivity setting = start(ShopSettingActivity.class, null);
        tap(setting, "货币");
        ShopCurrencyActivity currency = next(setting, ShopCurrencyActivity.class);
        tap(currency, "兑换货币");
        // Unlike the sale currency, choosing an exchange currency asks no question and saves
        // straight away.
        currency.onContextItemSelected(new RoboMenuItem().setTitle("欧元 (欧盟)"));
        waitFor(() -> "EUR".equals(AppGlobal.getInstance().getShopInfo().getExchangeCurrency()));
        assertEquals("EUR", storedShop("ann-shop").getString("exchange_currency"));
        assertEquals("欧元", text(currency, R.id.shopCurrencyExchangeCurrencyText));
    }

    @Test
    public void shopInfoUploadsTheLogo() throws Exception {
        oldSession("ann");
        ShopSettingActivity setting = start(ShopSettingActivity.class, null);
        tap(setting, "店铺信息");
        ShopInfoActivity info = next(setting, ShopInfoActivity.class);
        tap(info, "标志");
        // pick supplies a PNG as the picked image. The upload then runs in the background.
        pick(info, png());
        // An empty logo name in AppGlobal means none is set yet, so a non-empty name marks the end
        // of the upload.
        waitFor(() -> !AppGlobal.getInstance().getShopInfo().getShopLogo().isEmpty());
        // The logo name kept in the session matches the one stored on the shop, so both sides
        // refer to the same uploaded file.
        assertEquals(AppGlobal.getInstance().getShopInfo().getShopLogo(), storedShop("ann-shop").getString("shop_logo"));
        // The uploaded copy (200 by 200) in place of the 48-pixel placeholder.
        assertEquals(200, ((BitmapDrawable) ((ImageView) info.findViewById(R.id.shopInfoLogoView)).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void editShopUploadsTheLogo() throws Exception {
        oldSession("ann");
        EditShopActivity edit = start(EditShopActivity.class, null);
        click(edit, R.id.editShopShopLogoView);
        pick(edit, png());
        waitFor(() -> !AppGlobal.getInstance().getShopInfo().getShopLogo().isEmpty());
        assertEquals(AppGlobal.getInstance().getShopInfo().getShopLogo(), storedShop("ann-shop").getString("shop_logo"));
        // The uploaded copy (200 by 200) in place of the 48-pixel placeholder.
        assertEquals(200, ((BitmapDrawable) ((ImageView) edit.findViewById(R.id.editShopShopLogoView)).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void editShopSavesTheLayoutTheExchangeCurrencyAndTheLanguage() throws Exception {
        oldSession("ann");
        EditShopActivity edit = start(EditShopActivity.class, null);
        // Each button opens a context menu, and the matching menu item is then fed straight to the
        // activity. All three choices are kept on the screen until the single save.
        click(edit, R.id.editShopShopLayoutButton);
        edit.onContextItemSelected(new RoboMenuItem().setTitle("列表 (紧凑排列)"));
        click(edit, R.id.editShopExchangeCurrencyButton);
        edit.onContextItemSelected(new RoboMenuItem().setTitle("日元 (日本)"));
        // Offered to every shop: this one has no site subscription.
        click(edit, R.id.editShopShopLanguageButton);
        edit.onContextItemSelected(new RoboMenuItem().setTitle("英文"));
        tap(edit, "保存");
        waitFor(edit::isFinishing);
        JSONObject shop = storedShop("ann-shop");
        // The menu titles are stored as codes: the compact list layout as LIST, the yen entry as
        // JPY and the English entry as EN.
        assertEquals("LIST", shop.getString("shop_layout"));
        assertEquals("JPY", shop.getString("exchange_currency"));
        assertEquals("EN", shop.getString("shop_language"));
        // AppGlobal's shop info is updated as well, so other screens see the new layout without
        // logging in again.
        assertEquals("LIST", AppGlobal.getInstance().getShopInfo().getShopLayout());
    }

    @Test
    public void editShopSavesEachChangedFieldAndRefusesATakenCode() throws Exception {
        oldSession("ann");
        // Seeds a second shop owned by another user, using the code the save below tries to take.
        server.seed(new JSONObject().put("shops", new JSONArray().put(new JSONObject()
                .put("shop_id", "900").put("user_id", "900").put("shop_code", "bob-shop").put("shop_name", "bob shop"))));
        EditShopActivity edit = start(EditShopActivity.class, null);
        // A two-character name is refused locally; the toast asks for a name longer than three
        // characters, and no request is sent.
        type(edit, R.id.editShopShopNameEdit, "ab");
        tap(edit, "保存");
        assertEquals("请输入三个字符以上的店铺名称", lastToast());

        // A taken code stops the save before anything else is stored.
        type(edit, R.id.editShopShopNameEdit, "Ann's Bakery");
        type(edit, R.id.editShopShopCodeEdit, "bob-shop");
        tap(edit, "保存");
        // The taken code is reported by the server. The screen stays open and the stored name is
        // still the old one, so nothing was partly saved.
        waitForToast("店铺标识已经存在，请更换店铺标识。");
        assertFalse(edit.isFinishing());
        assertEquals("ann shop", storedShop("ann-shop").getString("shop_name"));

        type(edit, R.id.editShopShopCodeEdit, "ann-bakery");
        click(edit, R.id.editShopStockModeButton);
        // Choosing the enable entry for stock mode is stored as PLACE_ORDER.
        edit.onContextItemSelected(new RoboMenuItem().setTitle("开启"));
        tap(edit, "保存");
        waitFor(edit::isFinishing);
        // The shop is now looked up by its new code, which shows the code change itself was
        // stored.
        JSONObject shop = storedShop("ann-bakery");
        assertEquals("Ann's Bakery", shop.getString("shop_name"));
        assertEquals("PLACE_ORDER", shop.getString("stock_mode"));
        // AppGlobal's shop code follows the rename, so later requests that use the code refer to
        // the renamed shop.
        assertEquals("ann-bakery", AppGlobal.getInstance().getShopInfo().getShopCode());
    }

    @Test
    public void editShopTakesBackWhatItsScreensEditedAndSavesIt() throws Exception {
        oldSession("ann");
        EditShopActivity edit = start(EditShopActivity.class, null);
        // This form of next taps the given label on the editor and takes the screen it starts.
        // Each sub-editor's result returns to the editor, not to the server.
        EditShopDescriptionActivity description = next(edit, EditShopDescriptionActivity.class, "店铺介绍");
        type(description, R.id.editShopDescriptionEdit, "Fresh tea daily");
        save(description);
        returnTo(description, edit);
        EditShopContactDetailsActivity contact = next(edit, EditShopContactDetailsActivity.class, "联系信息");
        type(contact, R.id.editShopContactDetailsEdit, "Call 555 0199");
        save(contact);
        returnTo(contact, edit);
        EditShopAccountDetailsActivity account = next(edit, EditShopAccountDetailsActivity.class, "账户信息");
        type(account, R.id.editShopAccountDetailsEdit, "Bank 12-34");
        save(account);
        returnTo(account, edit);
        // The editor shows the three returned texts before anything is saved, so its fields hold
        // the sub-editors' results.
        assertEquals("Fresh tea daily", text(edit, R.id.editShopShopDescriptionText));
        assertEquals("Call 555 0199", text(edit, R.id.editShopContactDetailsText));
        assertEquals("Bank 12-34", text(edit, R.id.editShopAccountDetailsText));

        type(edit, R.id.editShopShopNameEdit, "Ann's Tea");
        // One save of the editor stores the changed name together with the three texts taken back.
        // The account details end up in bank_account.
        save(edit);
        JSONObject shop = storedShop("ann-shop");
        assertEquals("Ann's Tea", shop.getString("shop_name"));
        assertEquals("Fresh tea daily", shop.getString("shop_description"));
        assertEquals("Call 555 0199", shop.getString("contact_details"));
        assertEquals("Bank 12-34", shop.getString("bank_account"));
    }

    @Test
    public void deleteShopAsksForThePasswordAndKeepsTheLastShop() throws Exception {
        oldSession("ann");
        // The screen needs the shopId extra its opener passes and reads it on create.
        Intent intent = new Intent().putExtra("shopId", shopId());
        DeleteShopConfirmActivity delete = start(DeleteShopConfirmActivity.class, intent);
        tap(delete, "删除");
        // An empty password is refused before any request is made.
        assertEquals("为了确保账号安全, 请输入密码。", lastToast());
        type(delete, R.id.deleteShopConfirmPasswordEditText, "secret1");
        tap(delete, "删除");
        // With the right password the server still refuses to delete the only shop the account
        // owns, and the next line confirms the shop remains.
        waitForToast("无法删除全部店铺，请至少保留一个店铺在帐号中。");
        assertEquals("ann shop", storedShop("ann-shop").optString("shop_name"));
    }

    // ---- pages that only show ----

    @Test
    public void helpAndPrivacyPolicyShowTheirPages() {
        // Each page loads its fixed address into its WebView when created. Neither needs a
        // session, so the test runs without logging in.
        HelpActivity help = start(HelpActivity.class, null);
        assertEquals("http://www.shop-help.example/mobile_page/help.html", shadowOf((WebView) help.findViewById(R.id.helpWebView)).getLastLoadedUrl());
        PrivacyPolicyActivity privacy = start(PrivacyPolicyActivity.class, null);
        assertEquals("http://www.storefront.example/privacy_policy", shadowOf((WebView) privacy.findViewById(R.id.privacyPolicyWebView)).getLastLoadedUrl());
    }

    @Test
    public void viewStoreAndSiteShowTheShop() throws Exception {
        oldSession("ann");
        ViewStoreActivity store = start(ViewStoreActivity.class, null);
        // The storefront address ends with the shop's code, taken from the loaded session.
        assertEquals("http://www.storefront.example/s/ann-shop", shadowOf((WebView) store.findViewById(R.id.viewStoreWebView)).getLastLoadedUrl());
        SiteActivity site = start(SiteActivity.class, null);
        // The shop has no site subscription, so the site screen shows its not-opened title and the
        // intro section.
        assertEquals("您尚未开通独立商城", text(site, R.id.siteTitleText));
        assertEquals(View.VISIBLE, site.findViewById(R.id.siteIntroSection).getVisibility());
    }

    // ---- the user's profile ----

    @Test
    public void userProfileSavesTheChosenTimezone() throws Exception {
        oldSession("ann");
        EditUserProfileActivity profile = start(EditUserProfileActivity.class, null);
        // The timezone row is found by the display name of the user's current timezone, as
        // AppGlobal formats it. Tapping it opens the menu fed below.
        tap(profile, AppGlobal.getInstance().getTimezoneDisplayName(AppGlobal.getInstance().getUserInfo().getTimezone()));
        profile.onContextItemSelected(new RoboMenuItem().setTitle("Asia/Tokyo"));
        tap(profile, "保存");
        waitFor(profile::isFinishing);
        // The chosen zone id is stored as written in the user's timezone field.
        assertEquals("Asia/Tokyo", server.record("users", "user_name", "ann").optString("timezone"));
    }

    @Test
    public void userProfileVerifiesANewEmailWithTheSentCode() throws Exception {
        oldSession("ann");
        EditUserProfileActivity profile = start(EditUserProfileActivity.class, null);
        // The account starts with an unverified email, so the marker changes only because of the
        // code check below.
        assertEquals("未验证", text(profile, R.id.editUserProfileEmailVerifiedText));
        tap(profile, "邮箱");
        EditUserProfileEmailActivity email = next(profile, EditUserProfileEmailActivity.class);
        type(email, R.id.editUserProfileEmailEmailEdit, "ann@bakery.example");
        tap(email, "发送验证码");
        // sentCode waits until the server has recorded a code for the user and then returns it.
        type(email, R.id.editUserProfileEmailCodeEdit, sentCode("ann"));
        tap(email, "确定");
        waitFor(email::isFinishing);
        returnTo(email, profile);
        assertEquals("ann@bakery.example", text(profile, R.id.editUserProfileEmailText));
        assertEquals("已验证", text(profile, R.id.editUserProfileEmailVerifiedText));
        JSONObject user = server.record("users", "user_name", "ann");
        assertEquals("ann@bakery.example", user.getString("email"));
        // The server stores the verified flag as the string "1" alongside the new address.
        assertEquals("1", user.getString("email_verified"));
    }

    @Test
    public void emailChecksTheAddressTheWaitTheCodeAndAnAddressInUse() throws Exception {
        // The other user is signed up first so that their address exists. The last check below
        // shows signUp stores each address as the user name followed by @example.com.
        signUp("bob", "secret1");
        oldSession("ann");
        EditUserProfileEmailActivity email = start(EditUserProfileEmailActivity.class, null);
        type(email, R.id.editUserProfileEmailEmailEdit, "");
        tap(email, "发送验证码");
        // An empty address and one without an @ are both refused locally. No code is recorded for
        // the malformed address.
        assertEquals("请输入电子邮件", lastToast());
        type(email, R.id.editUserProfileEmailEmailEdit, "ann.example");
        tap(email, "发送验证码");
        assertEquals("电子邮件格式不正确", lastToast());
        assertNull(server.record("verification_codes", "address", "ann.example"));

        // An address already in use still gets a code sent; the clash is reported only at
        // confirmation.
        type(email, R.id.editUserProfileEmailEmailEdit, "bob@example.com");
        tap(email, "发送验证码");
        String code = sentCode("ann");
        // The button waits a minute; the form opened again may not send again at once either.
        assertFalse(email.findViewById(R.id.editUserProfileEmailSendCodeButton).isEnabled());
        // A second form opened at once is refused by the server with a please-wait toast, so the
        // one-minute gap holds across screens and not only on the button.
        EditUserProfileEmailActivity again = start(EditUserProfileEmailActivity.class, null);
        type(again, R.id.editUserProfileEmailEmailEdit, "bob@example.com");
        tap(again, "发送验证码");
        waitForToast("请稍后再发");

        type(email, R.id.editUserProfileEmailCodeEdit, "");
        tap(email, "确定");
        assertEquals("请输入验证码", lastToast());
        // Picks a six-digit code that differs from the one actually sent, so the wrong-code branch
        // is always taken, even when the sent code is 000000.
        type(email, R.id.editUserProfileEmailCodeEdit, code.equals("000000") ? "000001" : "000000");
        tap(email, "确定");
        waitForToast("验证码错误");
        type(email, R.id.editUserProfileEmailCodeEdit, code);
        tap(email, "确定");
        // The right code reaches the update, which fails because the address belongs to the other
        // user. The stored email stays unchanged.
        waitForToast("更新失败，电子邮件已经存在。");
        assertEquals("ann@example.com", server.record("users", "user_name", "ann").getString("email"));
    }

    @Test
    public void userProfileSetsTheMobileNumberWithTheSentCode() throws Exception {
        // The user has no country code, and the screen asks for none.
        oldSession("ann");
        EditUserProfileActivity profile = start(EditUserProfileActivity.class, null);
        // With no mobile number the row shows the not-set text.
        assertEquals("未设置", text(profile, R.id.editUserProfileMobileText));
        tap(profile, "手机");
        EditUserProfileMobileActivity mobile = next(profile, EditUserProfileMobileActivity.class);
        type(mobile, R.id.editUserProfileMobileMobileEdit, "13800138000");
        tap(mobile, "发送验证码");
        type(mobile, R.id.editUserProfileMobileCodeEdit, sentCode("ann"));
        tap(mobile, "确定");
        waitFor(mobile::isFinishing);
        returnTo(mobile, profile);
        assertEquals("13800138000", text(profile, R.id.editUserProfileMobileText));
        // Only the number is stored, with no country code, which the existing comment above notes
        // the screen never asks for.
        assertEquals("13800138000", server.record("users", "user_name", "ann").getString("mobile_number"));
    }

    // ---- payment settings ----

    @Test
    public void shopPaymentSavesTheBankAccount() throws Exception {
        oldSession("ann");
        ShopSettingActivity setting = start(ShopSettingActivity.class, null);
        // Reaches the bank-account editor from the payment screen. The text saved there is shown
        // on return and stored under bank_account.
        tap(setting, "支付");
        ShopPaymentActivity payment = next(setting, ShopPaymentActivity.class);
        tap(payment, "银行账户");
        EditShopAccountDetailsActivity account = next(payment, EditShopAccountDetailsActivity.class);
        type(account, R.id.editShopAccountDetailsEdit, "Bank of Tea 12-34");
        tap(account, "保存");
        waitFor(account::isFinishing);
        returnTo(account, payment);
        assertEquals("Bank of Tea 12-34", text(payment, R.id.shopPaymentBankAccountText));
        assertEquals("Bank of Tea 12-34", storedShop("ann-shop").getString("bank_account"));
    }

    @Test
    public void shopPaymentSavesThePaypalAccountOfAVerifiedUser() throws Exception {
        // The user, the shop and their fields are set up before logging in, so oldSession cannot
        // be used. It would load the session before these values existed.
        ownerOfShop("ann");
        // Marks the email as verified, sets a mobile number and enables PayPal for the shop, so
        // the payment screen lets this user edit the account.
        server.record("users", "user_name", "ann").put("email_verified", "1").put("mobile_number", "13800138000");
        storedShop("ann-shop").put("enable_paypal", "1");
        oldLogIn("ann");
        ShopPaymentActivity payment = start(ShopPaymentActivity.class, null);
        // With PayPal enabled but no account stored, the row shows its tap-to-set text.
        assertEquals("点击设置", text(payment, R.id.shopPaymentPaypalAccountText));
        tap(payment, "PayPal");
        EditShopPaypalAccountActivity paypal = next(payment, EditShopPaypalAccountActivity.class);
        type(paypal, R.id.editShopPaypalAccountEditText, "pay@ann.example");
        tap(paypal, "保存");
        waitFor(paypal::isFinishing);
        returnTo(paypal, payment);
        assertEquals("pay@ann.example", text(payment, R.id.shopPaymentPaypalAccountText));
        // The saved address appears on the payment screen and in the shop's paypal_account field.
        assertEquals("pay@ann.example", storedShop("ann-shop").getString("paypal_account"));
    }

    @Test
    public void paypalWantsAVerifiedUserAndAnEmailAddress() throws Exception {
        ownerOfShop("ann");
        storedShop("ann-shop").put("enable_paypal", "1");
        oldLogIn("ann");
        ShopPaymentActivity payment = start(ShopPaymentActivity.class, null);
        // Without a verified email and a mobile number, the payment screen shows the not-verified
        // text beside the PayPal row.
        assertEquals(View.VISIBLE, payment.findViewById(R.id.shopPaymentPaypalAccountVerifiedText).getVisibility());
        tap(payment, "PayPal");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Tapping PayPal shows a dialog that lists the missing verifications, email and mobile
        // number, one per line.
        assertEquals("激活Paypal收款，需要验证:\n电子邮件\n手机号码", shadowOf(dialog).getMessage().toString());
        // The positive button sends the user to the profile screen to complete them.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(payment).peekNextStartedActivity() != null);
        next(payment, EditUserProfileActivity.class);

        // Started directly, the account editor still refuses an address without an @ and stays
        // open. The stored account remains the empty string.
        EditShopPaypalAccountActivity paypal = start(EditShopPaypalAccountActivity.class, null);
        type(paypal, R.id.editShopPaypalAccountEditText, "pay at ann");
        tap(paypal, "保存");
        assertEquals("输入的Paypal账号格式不正确", lastToast());
        assertFalse(paypal.isFinishing());
        assertEquals("", storedShop("ann-shop").getString("paypal_account"));
    }

    @Test
    public void weChatQRCodeIsUploadedShownAndDeleted() throws Exception {
        oldSession("ann");
        ShopPaymentActivity payment = start(ShopPaymentActivity.class, null);
        tap(payment, "微信二维码");
        WXPaymentQRCodeActivity qr = next(payment, WXPaymentQRCodeActivity.class);
        tap(qr, "上传");
        pick(qr, png());
        // The upload is finished once the shop's wx_payment_qrcode field is no longer empty.
        waitFor(() -> !storedShop("ann-shop").optString("wx_payment_qrcode").isEmpty());
        ImageView image = qr.findViewById(R.id.wxPaymentQRCodeImage);
        // The image is fetched after the upload, so the test waits for a bitmap in the view.
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals(storedShop("ann-shop").getString("wx_payment_qrcode"), AppGlobal.getInstance().getShopInfo().getWxPaymentQRCode());

        tap(qr, "删除");
        // Deleting clears the QR name in AppGlobal and on the server, and the view falls back to
        // the unset drawable resource.
        waitFor(() -> AppGlobal.getInstance().getShopInfo().getWxPaymentQRCode().isEmpty());
        assertEquals("", storedShop("ann-shop").getString("wx_payment_qrcode"));
        assertEquals(R.drawable.wx_payment_qrcode_unset, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void weChatAutoExchangeIsSaved() throws Exception {
        oldSession("ann");
        WXPaymentQRCodeActivity qr = start(WXPaymentQRCodeActivity.class, null);
        ((Switch) qr.findViewById(R.id.wxPaymentQRCodeAutoExchangeSwitch)).setChecked(true);
        // Turning the switch saves at once with no Save tap. The session and the server both hold
        // "1".
        waitFor(() -> "1".equals(AppGlobal.getInstance().getShopInfo().getWxPaymentAutoExchange()));
        assertEquals("1", storedShop("ann-shop").getString("wx_payment_auto_exchange"));
    }

    // ---- exchange rates ----

    @Test
    public void createdRateIsListedWithTheLiveRateOfItsPair() throws Exception {
        // Custom rates open only for a shop with a site subscription; the last test in this
        // section shows the button does nothing without one.
        siteSession("ann");
        ShopExchangeRateActivity rates = ratesOf();
        // An empty list is shown as the no-custom-rates message, not as an empty ListView.
        waitFor(() -> withText(rates.getWindow().getDecorView(), "暂无任何自定义汇率") != null);
        tap(rates, "添加");
        CreateShopExchangeRateActivity create = next(rates, CreateShopExchangeRateActivity.class);
        // Before a from-currency is picked, the live rate shown is 1.
        waitFor(() -> text(create, R.id.createShopExchangeRateCurrentRateText).equals("实时汇率为 1"));
        click(create, R.id.createShopExchangeRateFromCurrencyButton);
        create.onContextItemSelected(new RoboMenuItem().setTitle("美元 (美国)"));
        // Picking US dollars fetches the live USD to CNY rate from the server, which reports 7.1.
        // The custom rate entered below is 7.2.
        waitFor(() -> text(create, R.id.createShopExchangeRateCurrentRateText).equals("实时汇率为 7.1"));
        type(create, R.id.createShopExchangeRateValueEdit, "7.2");
        tap(create, "保存");
        waitFor(create::isFinishing);
        returnTo(create, rates);
        // A row shows the pair with both currency names, then the rate, each on its own line.
        assertEquals("USD(美元) : CNY(人民币)\n7.2\n", rowTexts(rates, 0));
        JSONObject stored = server.record("shop_exchange_rates", "from_currency", "USD");
        assertEquals("CNY", stored.getString("to_currency"));
        assertEquals(7.2, stored.getDouble("rate"), 1e-9);
        // The listed rate carries the stored id, which its editor sends.
        assertEquals(stored.getString("shop_exchange_rate_id"), ((ShopExchangeRateItem) listOf(rates).getAdapter().getItem(0)).getShopExchangeRateId());
    }

    @Test
    public void rateIsEditedFromTheList() throws Exception {
        String shopId = siteSession("ann");
        storeRate(shopId, "USD", "HKD", "7.7");
        ShopExchangeRateActivity rates = ratesOf();
        ListView list = listOf(rates);
        // A click on row 0, the only rate, opens its editor with the stored value 7.7 filled in.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        EditShopExchangeRateActivity edit = next(rates, EditShopExchangeRateActivity.class);
        assertEquals("7.7", text(edit, R.id.editShopExchangeRateValueEdit));
        // The editor also fetches the live rate for USD to HKD, which the server reports as 7.8.
        waitFor(() -> text(edit, R.id.editShopExchangeRateCurrentRateText).equals("实时汇率为 7.8"));
        type(edit, R.id.editShopExchangeRateValueEdit, "7.75");
        tap(edit, "保存");
        waitFor(edit::isFinishing);
        returnTo(edit, rates);
        assertEquals("USD(美元) : HKD(港币)\n7.75\n", rowTexts(rates, 0));
        // The edited rate replaces the stored one, and the row shows 7.75.
        assertEquals(7.75, server.record("shop_exchange_rates", "to_currency", "HKD").getDouble("rate"), 1e-9);
    }

    @Test
    public void ratesAreDeletedFromTheEditorAndByALongPress() throws Exception {
        String shopId = siteSession("ann");
        storeRate(shopId, "USD", "HKD", "7.7");
        storeRate(shopId, "USD", "GBP", "0.8");
        ShopExchangeRateActivity rates = ratesOf();
        ListView list = listOf(rates);
        // Row 0 is the USD to GBP rate, the later of the two stored, as the removal of the GBP
        // record below shows.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        EditShopExchangeRateActivity edit = next(rates, EditShopExchangeRateActivity.class);
        tap(edit, "删除");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(edit::isFinishing);
        returnTo(edit, rates);
        assertNull(server.record("shop_exchange_rates", "to_currency", "GBP"));
        // After returning, the list holds only the HKD rate.
        assertEquals(1, listOf(rates).getAdapter().getCount());

        ListView left = listOf(rates);
        // A long press on the remaining row, then the delete entry of its context menu, removes it
        // without opening the editor.
        left.getOnItemLongClickListener().onItemLongClick(left, left.getChildAt(0), 0, 0);
        rates.onContextItemSelected(new RoboMenuItem().setTitle("删除"));
        // Once the last rate is gone, the list is replaced by the empty message.
        waitFor(() -> withText(rates.getWindow().getDecorView(), "暂无任何自定义汇率") != null);
        assertNull(server.record("shop_exchange_rates", "to_currency", "HKD"));
    }

    @Test
    public void ratesWaitForASiteAndTheRateFormChecksItsRate() throws Exception {
        oldSession("ann");
        ShopSettingActivity setting = start(ShopSettingActivity.class, null);
        tap(setting, "自定义兑换汇率");
        // Without a site subscription the rates button starts no screen.
        assertNull(shadowOf(setting).getNextStartedActivity());

        CreateShopExchangeRateActivity create = start(CreateShopExchangeRateActivity.class, null);
        type(create, R.id.createShopExchangeRateValueEdit, "");
        tap(create, "保存");
        // Both local checks run before any request: an empty rate, then a rate that does not parse
        // as a number.
        assertEquals("请输入汇率", lastToast());
        type(create, R.id.createShopExchangeRateValueEdit, "seven");
        tap(create, "保存");
        assertEquals("输入的汇率不是数字", lastToast());
        // One currency and itself: the stand-in keeps no such rate.
        type(create, R.id.createShopExchangeRateValueEdit, "2");
        tap(create, "保存");
        // A numeric rate passes the local checks. The server refuses this pair, the failure toast
        // appears and the form stays open with nothing stored.
        waitForToast("创建汇率失败");
        assertFalse(create.isFinishing());
        assertNull(server.record("shop_exchange_rates", "from_currency", "CNY"));
    }

    // ---- current screens that no screen opens ----

    @Test
    public void itemPostageEditsOneVariationAndThenAllOfThem() throws Exception {
        String shopId = oldSession("ann");
        // The item has variations S and M. The screen is given the ItemItem its opener would pass.
        ItemItem item = storeItem(shopId, "Tea Set", "S", "M");
        ItemPostageActivity postage = start(ItemPostageActivity.class, new Intent().putExtra("itemItem", item));
        // Row 0 is the S variation, which is the only one that changes in the first edit.
        clickRow(postage.findViewById(R.id.itemPostageListView), 0);
        EditItemPostageActivity edit = next(postage, EditItemPostageActivity.class);
        type(edit, R.id.editItemPostageEdit, "5");
        tap(edit, "保存");
        waitFor(edit::isFinishing);
        returnTo(edit, postage);
        // Postage 5 is stored with two decimals as "5.00". M keeps its stored "0" because the
        // single edit sends one variation only.
        assertEquals("5.00", variation(item, "S").getString("postage"));
        assertEquals("0", variation(item, "M").getString("postage"));

        // The bulk button opens the same editor with its bulk title, and 8 is stored as "8.00" on
        // every variation.
        tap(postage, "批量设置");
        EditItemPostageActivity bulk = next(postage, EditItemPostageActivity.class);
        assertEquals("批量更新运费", text(bulk, R.id.editItemPostageTitleText));
        type(bulk, R.id.editItemPostageEdit, "8");
        tap(bulk, "保存");
        waitFor(bulk::isFinishing);
        returnTo(bulk, postage);
        assertEquals("8.00", variation(item, "S").getString("postage"));
        assertEquals("8.00", variation(item, "M").getString("postage"));
    }

    @Test
    public void itemPostageOfAnItemIsStoredAndANonNumberIsRefused() throws Exception {
        String shopId = oldSession("ann");
        ItemItem item = storeItem(shopId, "Teapot");
        // The UPDATE_ITEM extra makes the editor change the item's own postage rather than a
        // variation's.
        EditItemPostageActivity edit = start(EditItemPostageActivity.class, new Intent().putExtra("update", EditItemPostageActivity.UPDATE_ITEM).putExtra("itemItem", item));
        type(edit, R.id.editItemPostageEdit, "three");
        tap(edit, "保存");
        // A value that does not parse is refused locally and the screen stays open.
        assertEquals("请输入正确的运费数值", lastToast());
        type(edit, R.id.editItemPostageEdit, "3.5");
        tap(edit, "保存");
        waitFor(edit::isFinishing);
        assertEquals("3.50", server.record("items", "item_name", "Teapot").getString("postage"));
        // The result Intent carries the updated ItemItem with postage "3.50", so the opener can
        // show it without reloading.
        assertEquals("3.50", ((ItemItem) shadowOf(edit).getResultIntent().getSerializableExtra("itemItem")).getPostage());
    }

    @Test
    public void freeShippingRuleIsChosenWithItsMinimum() throws Exception {
        oldSession("ann");
        FreeShippingRuleActivity rule = start(FreeShippingRuleActivity.class, null);
        tap(rule, "规则");
        // Choosing the order-amount rule changes the value label to order amount, which decides
        // how the minimum below is checked.
        rule.onContextItemSelected(new RoboMenuItem().setTitle("满订单金额免运费"));
        assertEquals("订单金额", text(rule, R.id.freeShippingRuleValueText));
        type(rule, R.id.freeShippingRuleValueEdit, "99");
        tap(rule, "保存");
        waitFor(rule::isFinishing);
        JSONObject shop = storedShop("ann-shop");
        assertEquals("ORDER_AMOUNT", shop.getString("free_shipping_rule"));
        // The rule is stored as ORDER_AMOUNT and the minimum of 99 as "99.00". AppGlobal's shop is
        // updated too.
        assertEquals("99.00", shop.getString("free_shipping_minimum_order_amount"));
        assertEquals("ORDER_AMOUNT", AppGlobal.getInstance().getShop().getFreeShippingRule());
    }

    @Test
    public void freeShippingMinimumsMustBeNumbers() throws Exception {
        oldSession("ann");
        FreeShippingRuleActivity rule = start(FreeShippingRuleActivity.class, null);
        // The rules are picked straight from the menu without tapping the rule row first.
        rule.onContextItemSelected(new RoboMenuItem().setTitle("满商品数量免运费"));
        type(rule, R.id.freeShippingRuleValueEdit, "2.5");
        tap(rule, "保存");
        // The quantity rule needs a whole number, so 2.5 is refused. The weight rule needs a
        // number, so heavy is refused.
        assertEquals("请输入有效的数量", lastToast());
        rule.onContextItemSelected(new RoboMenuItem().setTitle("满重量免运费"));
        type(rule, R.id.freeShippingRuleValueEdit, "heavy");
        tap(rule, "保存");
        assertEquals("请输入有效的重量", lastToast());
        assertFalse(rule.isFinishing());
        // Neither attempt was sent, so the stored rule stays DISABLED.
        assertEquals("DISABLED", storedShop("ann-shop").getString("free_shipping_rule"));
    }

    @Test
    public void shopSliderOpensTheDesktopSliders() throws Exception {
        oldSession("ann");
        ShopSliderActivity slider = start(ShopSliderActivity.class, null);
        tap(slider, "电脑版轮播图");
        // Tapping the desktop label starts ShopSliderDesktopActivity, and next fails the test if
        // another screen starts.
        next(slider, ShopSliderDesktopActivity.class);
    }

    @Test
    public void descriptionImageIsUploadedForTheItem() throws Exception {
        String shopId = oldSession("ann");
        ItemItem item = storeItem(shopId, "Teapot");
        AddItemDescriptionImageActivity add = start(AddItemDescriptionImageActivity.class, new Intent().putExtra("itemItem", item));
        // Saving before picking an image is refused with a pick-an-image toast.
        tap(add, "保存");
        assertEquals("请选择图片", lastToast());
        // Tapping the image view starts the picker that pick answers.
        add.findViewById(R.id.addItemDescriptionImageImageView).performClick();
        pick(add, png());
        tap(add, "保存");
        waitFor(add::isFinishing);
        // The result Intent carries the new description item. Its section id finds the stored
        // record, which must belong to the item and be of content type image.
        ItemDescriptionItem description = (ItemDescriptionItem) shadowOf(add).getResultIntent().getSerializableExtra("descriptionItem");
        JSONObject stored = server.record("item_description_items", "section_id", description.getSectionId());
        assertEquals(item.getItemId(), stored.getString("item_id"));
        assertEquals("image", stored.getString("content_type"));
        assertEquals(description.getImageName(), stored.getString("image_name"));
    }

    @Test
    public void orderAmountsShowInTheExchangeCurrency() throws Exception {
        String shopId = oldSession("ann");
        // Seeds a paid order of two Green Tea at 5 with exchange currency CNY at rate 7.
        server.seed(new JSONObject().put("orders", new JSONArray().put(order("501", "PAID", now(), line("Green Tea", 5, 2))
                .put("exchange_currency", "CNY").put("exchange_rate", "7"))));
        // Loads the order through the same details call the app uses, so the OrderItem is built
        // from the server's own JSON.
        JSONObject loaded = (JSONObject) call("order_details/get_order_details_3", session(), new JSONObject().put("shop_id", shopId).put("order_id", "501"));
        OrderDetailsExchangePriceActivity prices = start(OrderDetailsExchangePriceActivity.class,
                new Intent().putExtra("orderItem", new OrderItem(loaded.getJSONObject("order"))));
        assertEquals("CNY", text(prices, R.id.orderDetailsExchangePriceCurrencyText));
        String shown = screen(prices);
        // Each line is converted at rate 7: 5 times 7 gives ¥35.00, shown with quantity 2.0.
        assertTrue(shown, shown.contains("Green Tea\n¥35.00 x 2.0\n"));
        // The total is 35 times 2, so ¥70.00, followed by the screen's last text.
        assertTrue(shown, shown.endsWith("¥70.00\n店铺管理\n"));
    }

    @Test
    public void itemPriceShowsInTheExchangeCurrencyAtTheShopsRate() throws Exception {
        String shopId = ownerOfShop("ann");
        // The exchange currency is set before logging in, so the session carries CNY.
        storedShop("ann-shop").put("exchange_currency", "CNY");
        oldLogIn("ann");
        storeRate(shopId, "USD", "CNY", "7");
        ItemItem item = storeItem(shopId, "Teapot");
        ItemDetailsExchangePriceActivity prices = start(ItemDetailsExchangePriceActivity.class, new Intent().putExtra("itemItem", item));
        waitFor(() -> prices.findViewById(R.id.itemDetailsExchangePriceItemSection).getVisibility() == View.VISIBLE);
        // The item is stored at 12 and the shop's USD to CNY rate is 7, so 12 times 7 shows as
        // ¥84.00.
        assertEquals("¥84.00", text(prices, R.id.itemDetailsExchangePriceItemPriceText));
    }

    @Test
    public void popularItemsAreCountedFromPaidOrders() throws Exception {
        String shopId = oldSession("ann");
        // Three orders are seeded; only paid and completed ones count. Tea Cup gets 1 plus 4, so
        // 5, and Green Tea gets 2. The unpaid order's 9 is left out.
        server.seed(new JSONObject().put("orders", new JSONArray()
                .put(order("601", "PAID", now(), line("Green Tea", 5, 2), line("Tea Cup", 3, 1)))
                .put(order("602", "COMPLETED", now(), line("Tea Cup", 3, 4)))
                .put(order("603", "UNPAID", now(), line("Green Tea", 5, 9)))));
        ReportPopularItemActivity report = start(ReportPopularItemActivity.class, null);
        ListView list = report.findViewById(R.id.reportPopularItemListView);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).populateItems();
        // Rows come sorted by count, most first, so Tea Cup comes before Green Tea.
        assertEquals("Tea Cup\n5\n", texts(list.getChildAt(0)));
        assertEquals("Green Tea\n2\n", texts(list.getChildAt(1)));
    }

    @Test
    public void salesChartShowsOnceThereAreSalesInTheSaleCurrency() throws Exception {
        String shopId = oldSession("ann");
        // With no orders the screen shows the no-sales message in place of the chart.
        ReportSalesActivity empty = start(ReportSalesActivity.class, null);
        waitFor(() -> withText(empty.getWindow().getDecorView(), "暂时没有销售数据") != null);

        server.seed(new JSONObject().put("orders", new JSONArray().put(order("701", "PAID", now(), line("Green Tea", 5, 2)))));
        // A new instance is started after seeding, because the first one has already loaded the
        // empty data.
        ReportSalesActivity report = start(ReportSalesActivity.class, null);
        waitFor(() -> report.findViewById(R.id.reportSaleChart).getVisibility() == View.VISIBLE);
        com.github.mikephil.charting.charts.BarChart chart = report.findViewById(R.id.reportSaleChart);
        // Oldest month first: this month's 10.00 is the last bar.
        assertEquals(12, chart.getData().getDataSetByIndex(0).getEntryCount());
        // The single order is 5 times 2, so 10, and falls in the current month, the last of the 12
        // bars.
        assertEquals(10f, chart.getData().getDataSetByIndex(0).getEntryForIndex(11).getY(), 1e-6);
    }

    @Test
    public void shopCodeAndNameAreSavedTogetherUnlessTheCodeIsTaken() throws Exception {
        // The other user's shop takes the code tried first, so the first save is refused by the
        // server and the name stays unchanged.
        ownerOfShop("bob");
        oldSession("ann");
        EditShopCodeNameActivity edit = start(EditShopCodeNameActivity.class, null);
        type(edit, R.id.editShopCodeNameCodeEdit, "bob-shop");
        type(edit, R.id.editShopCodeNameNameEdit, "Ann's Tea");
        tap(edit, "保存");
        waitForToast("店铺标识已经存在，请更换店铺标识。");
        assertEquals("ann shop", storedShop("ann-shop").getString("shop_name"));
        type(edit, R.id.editShopCodeNameCodeEdit, "ann tea");
        tap(edit, "保存");
        // A code with a space is refused locally, since codes may hold only letters, digits and
        // hyphens.
        assertEquals("店铺标识只能含英文和数字和横线(-)", lastToast());

        type(edit, R.id.editShopCodeNameCodeEdit, "ann-tea");
        tap(edit, "保存");
        waitFor(edit::isFinishing);
        assertEquals("Ann's Tea", storedShop("ann-tea").getString("shop_name"));
        // Code and name are saved in one request. The shop is found under the new code, and
        // AppGlobal's shop follows it.
        assertEquals("ann-tea", AppGlobal.getInstance().getShop().getShopCode());
    }

    // ---- steps ----

    /** Signs up a user (password secret1) with a shop "NAME shop" (code NAME-shop), as the current app makes it; the shop's id. */
    private String ownerOfShop(String username) throws Exception {
        // Signs up only when the user is missing, so a user created earlier keeps their account
        // and only gains the shop.
        if (server.record("users", "user_name", username) == null) {
            signUp(username, "secret1");
        }
        String userId = server.record("users", "user_name", username).getString("user_id");
        // The request token is the MD5 of the user id followed by the MD5 of the password secret1.
        // This is the same derivation the call's query string expects for that user.
        String token = AppGlobal.md5(userId + AppGlobal.md5("secret1"));
        // The shop is made directly through the server call, with sale currency USD, so no screen
        // is involved in setting up.
        call("create_shop/create_shop_2", "?user_id=" + userId + "&token=" + token, new JSONObject()
                .put("shop_name", username + " shop").put("shop_code", username + "-shop").put("sale_currency", "USD"));
        // The new shop is looked up by its code, the user name plus -shop, to return its id.
        return storedShop(username + "-shop").getString("shop_id");
    }

    /**
     * Logs in through the old start: RootActivity (no kept session) forgets the last session, and its log-in
     * form loads the user, the shop and the lists the old screens read. The home it then opens is left out.
     */
    private static void oldLogIn(String username) {
        // Clearing the kept session makes RootActivity show its form even if an earlier step in
        // the same test has logged in.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("userId", "").putString("userToken", "").commit();
        RootActivity root = start(RootActivity.class, null);
        tap(root, "登录");
        LoginActivity login = next(root, LoginActivity.class);
        type(login, R.id.loginUsernameEditText, username);
        type(login, R.id.loginPasswordEditText, "secret1");
        tap(login, "登录");
        // Stops once login finishes, leaving the home screen's start unhandled, since the callers
        // start their own screens next.
        waitFor(login::isFinishing);
    }

    /** A shop owner logged in through the old start; the shop's id. */
    private String oldSession(String username) throws Exception {
        // The shop must exist before the log-in, so the loaded session includes it.
        String shopId = ownerOfShop(username);
        oldLogIn(username);
        return shopId;
    }

    /** As oldSession, for a shop with a site subscription until next month. */
    private String siteSession(String username) throws Exception {
        String shopId = ownerOfShop(username);
        // The end date is 30 days ahead: 30 times 24 times 3600 times 1000 gives 2,592,000,000 ms,
        // more than an int holds, hence the long literal. It is formatted as yyyy-MM-dd and set
        // before logging in so the session sees the subscription.
        server.setSubscription(shopId, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000)), null, null, null);
        oldLogIn(username);
        return shopId;
    }

    /** The exchange-rate list, from the shop setting's button. */
    private static ShopExchangeRateActivity ratesOf() {
        ShopSettingActivity setting = start(ShopSettingActivity.class, null);
        tap(setting, "自定义兑换汇率");
        ShopExchangeRateActivity rates = next(setting, ShopExchangeRateActivity.class);
        // Waits for either the list's adapter or a toast, so a failed load ends the wait instead
        // of hanging.
        waitFor(() -> ((ListView) rates.findViewById(R.id.customExchangeRateListView)).getAdapter() != null || lastToast() != null);
        return rates;
    }

    private static ListView listOf(Activity activity) {
        ListView list = activity.findViewById(R.id.customExchangeRateListView);
        // Asks Robolectric to create the row views, so getChildAt returns rows rather than null.
        shadowOf(list).populateItems();
        return list;
    }

    private static String rowTexts(Activity activity, int row) {
        // The row's texts are joined by the base class's texts helper, each followed by a newline,
        // as the expected strings show.
        return texts(listOf(activity).getChildAt(row));
    }

    /** A rate stored as the app's create call stores it. */
    private void storeRate(String shopId, String from, String to, String rate) throws Exception {
        // Uses the session's credentials and sends the rate as a string, as the app's create call
        // does.
        call("create_exchange_rate/create_exchange_rate", session(), new JSONObject().put("shop_id", shopId)
                .put("from_currency", from).put("to_currency", to).put("rate", rate));
    }

    /** An item at 12.00 stored as the app's create call stores it, with these variations; as its opener hands it on. */
    private ItemItem storeItem(String shopId, String name, String... variations) throws Exception {
        // Builds three parallel arrays, one entry per variation: the value, a price of 12 and a
        // SKU of name-value. With no variations the arrays stay empty.
        JSONArray values = new JSONArray();
        JSONArray prices = new JSONArray();
        JSONArray skus = new JSONArray();
        for (String value : variations) {
            values.put(value);
            prices.put(12);
            skus.put(name + "-" + value);
        }
        JSONObject item = (JSONObject) call("create_item/create_item_2", session(), new JSONObject().put("shop_id", shopId)
                .put("name", name).put("price", 12).put("variation_value", values).put("variation_price", prices).put("variation_sku", skus));
        // The ItemItem is built from the server's reply, so it carries the stored ids the screens
        // send back.
        return new ItemItem(item);
    }

    /** The stored variation of the item (its SKU is the item's name and the value). */
    private JSONObject variation(ItemItem item, String value) {
        // Relies on the name-value SKU format that storeItem gives each variation.
        return server.record("item_variations", "sku", item.getItemName() + "-" + value);
    }

    /** The verification code that the stand-in "sent" to the user. */
    private String sentCode(String username) throws Exception {
        String userId = server.record("users", "user_name", username).getString("user_id");
        // The code is sent asynchronously after the tap, so the wait ends only once its record
        // exists.
        waitFor(() -> server.record("verification_codes", "user_id", userId) != null);
        return server.record("verification_codes", "user_id", userId).getString("code");
    }

    private static String now() {
        // Local time as yyyy-MM-dd HH:mm:ss, so seeded orders fall in the current month, which the
        // sales chart's last bar depends on.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
