/*
 * Drives the exchange-rate and payment-setting screens from home, checking both what the screens
 * show and what the server object holds. Exchange rates need a site subscription, so most rate
 * tests go through paidHome, which sets a subscription a month ahead and restarts the app with
 * reopenHome so that home is rebuilt from the current server data. Payment tests change the shop
 * or user record on the server and likewise reopen home before looking. forgetStarted empties the
 * queue of started activities, so a later getNextStartedActivity sees only what the step under
 * test started.
 */
package com.cyvefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;

import com.cyvefen.android.activity.HomeActivity;
import com.cyvefen.android.activity.MainActivity;
import com.cyvefen.android.activity.exchangeRate.CreateExchangeRateActivity;
import com.cyvefen.android.activity.exchangeRate.EditExchangeRateActivity;
import com.cyvefen.android.activity.exchangeRate.ExchangeRateActivity;
import com.cyvefen.android.activity.payment.AlipayPaymentQRCodeActivity;
import com.cyvefen.android.activity.payment.EditOtherPaymentAccountActivity;
import com.cyvefen.android.activity.payment.EditPaypalAccountActivity;
import com.cyvefen.android.activity.payment.OtherPaymentQRCodeActivity;
import com.cyvefen.android.activity.payment.PaymentSettingActivity;
import com.cyvefen.android.activity.payment.WeChatPaymentQRCodeActivity;
import com.cyvefen.android.activity.user.UserActivity;
import com.cyvefen.android.adapter.ImageManager;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Exchange rates and payment settings, from the home screen. */
public class ExchangePaymentTest extends StandInTestBase {

    // ---- exchange rates ----

    @Test
    public void exchangeRatesWaitForASiteSubscription() throws Exception {
        // Unpaid: home offers the site version (its web pricing page) in place of its site buttons,
        // the exchange rates among them.
        HomeActivity home = homeOf("ann");
        // Without a subscription home shows no rate entry at all.
        assertNull(withText(home.getWindow().getDecorView(), "汇率"));
        // Earlier started activities are drained so the next one started is the view intent for
        // the pricing page.
        forgetStarted();
        tap(home, "开通网站版");
        Intent offer = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, offer.getAction());
        // Only the path of the pricing page is checked, not its query string.
        assertTrue(offer.getDataString().contains("/mobile/shop_subscription_pricing_table.php?"));

        // A subscription ending 30 days from now; ratesOf then finds the rate entry on the
        // restarted home.
        server.setSubscription(shopId(), inAMonth(), null, null, null);
        ratesOf(reopenHome());
    }

    @Test
    public void createdRateIsListedWithTheLiveRateOfItsPair() throws Exception {
        ExchangeRateActivity rates = ratesOf(paidHome("ann"));
        // A paid shop with no rates shows the empty-list message.
        assertTrue(screen(rates).contains("您还没有添加任何自定义汇率"));

        tap(rates, "添加");
        CreateExchangeRateActivity create = next(rates, CreateExchangeRateActivity.class);
        // The form opens on its default pair with a live rate of 0.14084507; choosing the Hong
        // Kong dollar as the source changes the live rate to 0.12820513.
        waitFor(() -> text(create, R.id.createExchangeRateLiveRateText).equals("当前实时汇率为：0.14084507"));
        click(create, R.id.createExchangeRateFromCurrencyText);
        chooseMenuItem("港币 (香港)");
        assertEquals("港币 (HKD)", text(create, R.id.createExchangeRateFromCurrencyText));
        waitFor(() -> text(create, R.id.createExchangeRateLiveRateText).equals("当前实时汇率为：0.12820513"));

        // The stored rate is 0.129 and the list shows it with eight decimals, 0.12900000, under
        // the HKD to USD pair.
        type(create, R.id.createExchangeRateValueEdit, "0.129");
        click(create, R.id.createExchangeRateSaveButton);
        waitFor(create::isFinishing);
        returnTo(create, rates);
        assertEquals("港币(HKD) - 美元(USD)\n0.12900000\n", rowTexts(rates, 0));

        JSONObject stored = server.record("shop_exchange_rates", "shop_id", shopId());
        assertEquals("HKD", stored.getString("from_currency"));
        assertEquals("USD", stored.getString("to_currency"));
        assertEquals(0.129, stored.getDouble("rate"), 1e-9);

        // A restarted app lists the same row, so the row comes from the server rather than from
        // the earlier screen.
        ExchangeRateActivity again = ratesOf(reopenHome());
        assertEquals("港币(HKD) - 美元(USD)\n0.12900000\n", rowTexts(again, 0));
    }

    @Test
    public void editedRateChangesTheStoredRate() throws Exception {
        HomeActivity home = paidHome("ann");
        // The seeded EUR to GBP rate of 0.85 shows in the editor with eight decimals, next to a
        // live rate of 0.85869565.
        seedRate("EUR", "GBP", 0.85);
        ExchangeRateActivity rates = ratesOf(home);
        EditExchangeRateActivity edit = openRate(rates, 0);
        assertEquals("欧元(EUR) - 英镑(GBP)", text(edit, R.id.editExchangeRateCurrenciesText));
        assertEquals("0.85000000", text(edit, R.id.editExchangeRateValueEdit));
        waitFor(() -> text(edit, R.id.editExchangeRateLiveRateText).equals("当前实时汇率为：0.85869565"));

        // Saving 0.86 finishes the editor, and both the list and the stored record then hold 0.86.
        type(edit, R.id.editExchangeRateValueEdit, "0.86");
        tap(edit, "保存");
        waitFor(edit::isFinishing);
        returnTo(edit, rates);
        assertEquals("欧元(EUR) - 英镑(GBP)\n0.86000000\n", rowTexts(rates, 0));
        assertEquals(0.86, server.record("shop_exchange_rates", "shop_id", shopId()).getDouble("rate"), 1e-9);
    }

    @Test
    public void deletedRateLeavesTheList() throws Exception {
        HomeActivity home = paidHome("ann");
        seedRate("JPY", "CNY", 0.048);
        ExchangeRateActivity rates = ratesOf(home);
        EditExchangeRateActivity edit = openRate(rates, 0);

        tap(edit, "删除");
        // The first delete is cancelled with the negative button, so the editor stays open and the
        // rate stays stored; the second delete is confirmed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(edit.isFinishing());
        assertNotNull(server.record("shop_exchange_rates", "shop_id", shopId()));

        tap(edit, "删除");
        confirm();
        waitFor(edit::isFinishing);
        returnTo(edit, rates);
        // With the only rate gone, the adapter counts 0 rows and the empty-list message returns.
        assertEquals(0, ((ListView) rates.findViewById(R.id.exchangeRateListView)).getAdapter().getCount());
        assertTrue(screen(rates).contains("您还没有添加任何自定义汇率"));
        assertNull(server.record("shop_exchange_rates", "shop_id", shopId()));
    }

    @Test
    public void ratesThatCantBeSavedGiveTheCodesMessages() throws Exception {
        HomeActivity home = paidHome("ann");
        ExchangeRateActivity rates = ratesOf(home);
        tap(rates, "添加");
        CreateExchangeRateActivity create = next(rates, CreateExchangeRateActivity.class);

        // No number: the code's own message, and nothing is sent.
        click(create, R.id.createExchangeRateSaveButton);
        assertEquals("请输入有效的汇率", lastToast());
        assertNull(server.record("shop_exchange_rates", "shop_id", shopId()));

        // A rate of 0 is refused by the backend.
        type(create, R.id.createExchangeRateValueEdit, "0");
        // Toasts are reset before each later save so that waitForToast matches only the toast that
        // save brings.
        ShadowToast.reset();
        click(create, R.id.createExchangeRateSaveButton);
        waitForToast("保存失败");

        // The shop already has this pair (CNY to USD): it is edited, not created twice.
        seedRate("CNY", "USD", 0.14);
        type(create, R.id.createExchangeRateValueEdit, "0.15");
        ShadowToast.reset();
        click(create, R.id.createExchangeRateSaveButton);
        waitForToast("保存失败");
        // The refused save added no second CNY to USD row: one rate seeded, one counted.
        assertEquals(1, countRates());

        // A shop keeps at most 20 custom rates.
        String[] codes = {"HKD", "TWD", "EUR", "GBP", "JPY", "AUD", "CAD", "NZD", "SGD", "MYR"};
        // Nineteen more rates make 20 with the CNY to USD one. The first ten go from each code to
        // CNY, and i from 10 to 18 reuses codes[1] to codes[9] (TWD to MYR) towards HKD, so no
        // pair repeats.
        for (int i = 0; i < 19; i++) {
            seedRate(i < codes.length ? codes[i] : codes[i - 9], i < codes.length ? "CNY" : "HKD", 1.5);
        }
        // Switching the target to the euro gives a pair the shop does not have, so the refusal
        // comes from the count, which stays 20.
        click(create, R.id.createExchangeRateToCurrencyText);
        chooseMenuItem("欧元 (欧盟)");
        ShadowToast.reset();
        click(create, R.id.createExchangeRateSaveButton);
        waitForToast("自定义汇率数量已达上限");
        assertEquals(20, countRates());
        assertFalse(create.isFinishing());

        // Editing: no number gives the same message and keeps the stored rate.
        ExchangeRateActivity list = ratesOf(home);
        EditExchangeRateActivity edit = openRate(list, 0);
        // A cleared field gives the same immediate message as on create, and the editor stays
        // open.
        type(edit, R.id.editExchangeRateValueEdit, "");
        ShadowToast.reset();
        tap(edit, "保存");
        assertEquals("请输入有效的汇率", lastToast());
        assertFalse(edit.isFinishing());
    }

    // ---- payment settings ----

    @Test
    public void bankAccountIsEditedAndShownOnPaymentSettings() throws Exception {
        PaymentSettingActivity payment = paymentOf(homeOf("ann"));
        // A new shop has no bank account, which shows as empty text.
        assertEquals("", text(payment, R.id.shopPaymentBankAccountText));

        tap(payment, "编辑银行账户");
        EditOtherPaymentAccountActivity edit = next(payment, EditOtherPaymentAccountActivity.class);
        type(edit, R.id.editOtherPaymentAccountAccountEdit, "Test Bank 6222-0001");
        tap(edit, "保存");
        waitFor(edit::isFinishing);
        returnTo(edit, payment);
        // After saving, the settings screen and the shop record both carry the account.
        assertEquals("Test Bank 6222-0001", text(payment, R.id.shopPaymentBankAccountText));
        assertEquals("Test Bank 6222-0001", shopRow().getString("bank_account"));

        tap(payment, "编辑银行账户");
        // The editor opened again fills its field from the saved account.
        assertEquals("Test Bank 6222-0001", text(next(payment, EditOtherPaymentAccountActivity.class), R.id.editOtherPaymentAccountAccountEdit));
    }

    @Test
    public void paypalAccountIsSetWhenPaypalIsOnAndTheUserVerified() throws Exception {
        // The user is verified and PayPal is enabled for the shop before the payment screen is
        // built, which is why home is reopened after both changes.
        homeOf("ann");
        verifyUser("ann");
        shopRow().put("enable_paypal", "1");
        PaymentSettingActivity payment = paymentOf(reopenHome());
        assertEquals(View.VISIBLE, payment.findViewById(R.id.shopPaymentPaypalView).getVisibility());
        // With no account set, the row prompts the user to set one.
        assertEquals("点击设置", text(payment, R.id.shopPaymentPaypalAccountText));

        tap(payment, "PayPal收款设置");
        EditPaypalAccountActivity edit = next(payment, EditPaypalAccountActivity.class);
        type(edit, R.id.editPayPalAccountEdit, "ann.pay@example.com");
        tap(edit, "保存");
        waitFor(edit::isFinishing);
        returnTo(edit, payment);
        assertEquals("ann.pay@example.com", text(payment, R.id.shopPaymentPaypalAccountText));
        assertEquals("ann.pay@example.com", shopRow().getString("paypal_account"));
    }

    @Test
    public void paypalFollowsThePlatformSwitchTheCurrencyAndVerification() throws Exception {
        // Off at the platform side: no PayPal row.
        HomeActivity home = homeOf("ann");
        PaymentSettingActivity payment = paymentOf(home);
        assertEquals(View.GONE, payment.findViewById(R.id.shopPaymentPaypalView).getVisibility());

        // On, but the user has neither a verified email nor a mobile number: the hint, and a tap
        // asks for both and leads to the user's screen.
        shopRow().put("enable_paypal", "1");
        payment = paymentOf(reopenHome());
        // With PayPal on but the user unverified, the verification hint shows in place of the
        // account text.
        assertEquals(View.VISIBLE, payment.findViewById(R.id.shopPaymentPaypalAccountVerifiedText).getVisibility());
        assertEquals(View.GONE, payment.findViewById(R.id.shopPaymentPaypalAccountText).getVisibility());
        tap(payment, "PayPal收款设置");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog lists both missing items, email first and then mobile number, one per line.
        assertEquals("激活PayPal收款，需要验证:\n电子邮件\n手机号码", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        // Confirming the dialog starts the user screen.
        assertEquals(UserActivity.class.getName(), shadowOf(payment).getNextStartedActivity().getComponent().getClassName());

        // A PayPal account must be an email address: the code's message, and nothing is sent.
        verifyUser("ann");
        // Once the user is verified the editor opens, and an account that is not an email address
        // is refused with an immediate toast while the stored account stays empty.
        payment = paymentOf(reopenHome());
        tap(payment, "PayPal收款设置");
        EditPaypalAccountActivity edit = next(payment, EditPaypalAccountActivity.class);
        type(edit, R.id.editPayPalAccountEdit, "not an email");
        tap(edit, "保存");
        assertEquals("输入的PayPal账号格式不正确 (需电子邮件格式)", lastToast());
        assertFalse(edit.isFinishing());
        assertEquals("", shopRow().getString("paypal_account"));

        // A sale currency that PayPal doesn't take: no PayPal row.
        shopRow().put("sale_currency", "CNY");
        // Reopening after the currency change hides the PayPal row even though PayPal is on and
        // the user is verified.
        payment = paymentOf(reopenHome());
        assertEquals(View.GONE, payment.findViewById(R.id.shopPaymentPaypalView).getVisibility());
    }

    @Test
    public void weChatQrCodeIsUploadedSwitchedAndDeleted() throws Exception {
        // Uploads a code and turns automatic exchange on, then removes the local file so that a
        // reopened screen must fetch the image, and finally deletes the code from the first
        // screen.
        PaymentSettingActivity payment = paymentOf(homeOf("ann"));
        tap(payment, "微信二维码");
        WeChatPaymentQRCodeActivity qr = next(payment, WeChatPaymentQRCodeActivity.class);
        checkQrCode(qr, R.id.weChatPaymentQRCodeImage, "wx_payment_qrcode");

        Switch autoExchange = qr.findViewById(R.id.weChatPaymentQRCodeAutoExchangeSwitch);
        assertFalse(autoExchange.isChecked());
        autoExchange.performClick();
        waitFor(autoExchange::isEnabled);
        // The switch starts off, and one click stores 1 in the shop record.
        assertEquals("1", shopRow().getString("wx_payment_auto_exchange"));

        // Opened again without the local copy: the code comes down from the stand-in.
        assertTrue(new File(ImageManager.getInstance().getPathByCategory("ShopImages"), shopRow().getString("wx_payment_qrcode")).delete());
        // The deleted file is the one under the ShopImages path with the stored name, and delete
        // must succeed; the reopened screen shows the switch as stored.
        WeChatPaymentQRCodeActivity reopened = next(payment, WeChatPaymentQRCodeActivity.class, "微信二维码");
        assertTrue(((Switch) reopened.findViewById(R.id.weChatPaymentQRCodeAutoExchangeSwitch)).isChecked());
        ImageView downloaded = reopened.findViewById(R.id.weChatPaymentQRCodeImage);
        waitFor(() -> downloaded.getDrawable() instanceof BitmapDrawable);
        // The fetched image is the same 24-pixel-wide picture as the one uploaded.
        assertEquals(24, ((BitmapDrawable) downloaded.getDrawable()).getBitmap().getWidth());

        // Deletion runs on the first code screen, which is still open.
        deleteQrCode(qr, R.id.weChatPaymentQRCodeImage, R.drawable.wx_payment_qrcode_unset, "wx_payment_qrcode");
    }

    @Test
    public void alipayQrCodeIsUploadedSwitchedAndDeleted() throws Exception {
        PaymentSettingActivity payment = paymentOf(homeOf("ann"));
        tap(payment, "支付宝二维码");
        AlipayPaymentQRCodeActivity qr = next(payment, AlipayPaymentQRCodeActivity.class);
        checkQrCode(qr, R.id.alipayPaymentQRCodeImage, "alipay_payment_qrcode");

        Switch autoExchange = qr.findViewById(R.id.alipayPaymentQRCodeAutoExchangeSwitch);
        // Two clicks store 1 and then 0, so the switch writes in both directions.
        autoExchange.performClick();
        waitFor(autoExchange::isEnabled);
        assertEquals("1", shopRow().getString("alipay_payment_auto_exchange"));
        autoExchange.performClick();
        waitFor(autoExchange::isEnabled);
        assertEquals("0", shopRow().getString("alipay_payment_auto_exchange"));

        deleteQrCode(qr, R.id.alipayPaymentQRCodeImage, R.drawable.alipay_payment_qrcode_unset, "alipay_payment_qrcode");
    }

    @Test
    public void otherQrCodeKeepsItsImageAndTitle() throws Exception {
        PaymentSettingActivity payment = paymentOf(homeOf("ann"));
        tap(payment, "其他二维码");
        OtherPaymentQRCodeActivity qr = next(payment, OtherPaymentQRCodeActivity.class);
        checkQrCode(qr, R.id.otherPaymentQRCodeImage, "other_payment_qrcode");

        // The title is saved by its own button with a success toast, and a reopened screen shows
        // it.
        type(qr, R.id.otherPaymentQRCodeTitleEdit, "银联云闪付");
        tap(qr, "保存标题");
        waitForToast("保存成功");
        assertEquals("银联云闪付", shopRow().getString("other_payment_qrcode_title"));
        OtherPaymentQRCodeActivity reopened = next(payment, OtherPaymentQRCodeActivity.class, "其他二维码");
        assertEquals("银联云闪付", text(reopened, R.id.otherPaymentQRCodeTitleEdit));

        deleteQrCode(qr, R.id.otherPaymentQRCodeImage, R.drawable.other_payment_qrcode_unset, "other_payment_qrcode");
    }

    @Test
    public void aPickedFileThatCantBeReadIsNotUploaded() throws Exception {
        PaymentSettingActivity payment = paymentOf(homeOf("ann"));
        tap(payment, "微信二维码");
        WeChatPaymentQRCodeActivity qr = next(payment, WeChatPaymentQRCodeActivity.class);
        // A temp file is created and deleted at once, so its path names no file; picking it gives
        // the internal-error toast and the shop keeps no code name.
        File gone = File.createTempFile("qrcode", ".png");
        gone.delete();
        tap(qr, "上传");
        pick(qr, gone);
        waitFor(() -> true);
        assertEquals("内部错误", lastToast());
        assertEquals("", shopRow().getString("wx_payment_qrcode"));
    }

    // ---- steps ----

    /** Uploads a picked PNG: the screen shows it, and the app and the stand-in keep its name for the shop. */
    private void checkQrCode(Activity qr, int imageId, String shopKey) throws Exception {
        // The upload is done once the image view holds a bitmap, 24 pixels wide like the picked
        // PNG; the stored name must be non-empty and equal to the app's copy, so both sides took
        // it.
        ImageView view = qr.findViewById(imageId);
        tap(qr, "上传");
        pick(qr, png());
        waitFor(() -> true);
        waitFor(() -> view.getDrawable() instanceof BitmapDrawable);
        assertEquals(24, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        String name = shopRow().getString(shopKey);
        assertFalse(name.isEmpty());
        assertEquals(name, shopKeyOfApp(shopKey));
    }

    /** Deletes the code after the question: the placeholder shows and the shop keeps no name. */
    private void deleteQrCode(Activity qr, int imageId, int placeholderId, String shopKey) throws Exception {
        // The delete is confirmed and the wait ends when the app's copy of the name is empty; then
        // the view must show the placeholder resource and the server row an empty name.
        tap(qr, "删除");
        confirm();
        waitFor(() -> shopKeyOfApp(shopKey).isEmpty());
        assertEquals(placeholderId, shadowOf(((ImageView) qr.findViewById(imageId)).getDrawable()).getCreatedFromResId());
        assertEquals("", shopRow().getString(shopKey));
    }

    /** What the app keeps for the shop under the stand-in's key. */
    private static String shopKeyOfApp(String shopKey) {
        // Maps the server's field name to the app's Shop getter; any key other than the first two
        // reads the other-payment code.
        switch (shopKey) {
            case "wx_payment_qrcode":
                return AppGlobal.getInstance().getShop().getWxPaymentQRCode();
            case "alipay_payment_qrcode":
                return AppGlobal.getInstance().getShop().getAlipayPaymentQRCode();
            default:
                return AppGlobal.getInstance().getShop().getOtherPaymentQRCode();
        }
    }

    /** Signs up, creates the shop through the app, gives it a site subscription and opens the app again. */
    private HomeActivity paidHome(String username) throws Exception {
        // homeOf signs up and creates the shop, and the subscription comes afterwards, so home
        // must be rebuilt to show the site buttons.
        homeOf(username);
        server.setSubscription(shopId(), inAMonth(), null, null, null);
        return reopenHome();
    }

    private static String inAMonth() {
        // 30L forces long arithmetic: 30 × 24 × 3600 × 1000 is 2,592,000,000 ms, past the int
        // maximum of 2,147,483,647, so an int product would overflow; the result is formatted as
        // yyyy-MM-dd.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
    }

    /** Starts the app again with the kept session: the home screen as the stand-in now has it. */
    private static HomeActivity reopenHome() {
        // Draining before and after the restart leaves the queue empty for the caller, so the next
        // started activity is one the test caused.
        forgetStarted();
        MainActivity main = start(MainActivity.class, null);
        // The test waits until MainActivity has started a screen and then takes that screen as
        // home.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        HomeActivity home = next(main, HomeActivity.class);
        forgetStarted();
        return home;
    }

    private static ExchangeRateActivity ratesOf(HomeActivity home) {
        tap(home, "汇率");
        ExchangeRateActivity rates = next(home, ExchangeRateActivity.class);
        // The list is ready once the loading text has gone.
        waitFor(() -> !screen(rates).contains("加载中"));
        return rates;
    }

    private static PaymentSettingActivity paymentOf(HomeActivity home) {
        tap(home, "支付设置");
        PaymentSettingActivity payment = next(home, PaymentSettingActivity.class);
        // Settings have loaded once the content view is visible, so the test waits for that.
        waitFor(() -> payment.findViewById(R.id.shopPaymentContentView).getVisibility() == View.VISIBLE);
        return payment;
    }

    private static EditExchangeRateActivity openRate(ExchangeRateActivity rates, int position) {
        clickRow(rates.findViewById(R.id.exchangeRateListView), position);
        return next(rates, EditExchangeRateActivity.class);
    }

    /** Forgets what was started so far (such as home's unanswered request for the notification permission). */
    private static void forgetStarted() {
        // getNextStartedActivity removes the intent it returns, so the loop empties the queue and
        // its body has nothing to do.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            continue;
        }
    }

    /** Taps the item with this title in the shown menu. */
    private static void chooseMenuItem(String title) {
        // The menu must be showing before pick chooses the title.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        pick(title);
        waitFor(() -> true);
    }

    private static String rowTexts(ExchangeRateActivity rates, int position) {
        ListView list = rates.findViewById(R.id.exchangeRateListView);
        // populateItems lays out the rows so that getChildAt, which indexes the laid-out child
        // views, finds the row at that position.
        shadowOf(list).populateItems();
        return texts(list.getChildAt(position));
    }

    private int countRates() throws Exception {
        // Counts the shop's rates by calling exchange_rate/get_rates with the session and shop id,
        // not by reading the server's records.
        JSONArray rates = (JSONArray) call("exchange_rate/get_rates", session(), new JSONObject().put("shop_id", shopId()));
        return rates.length();
    }

    /** A rate stored as the app's create call stores it. */
    private void seedRate(String from, String to, double rate) throws Exception {
        // The id is 100 plus the number of rates counted before the insert, so successive seeds
        // get 100, 101, 102; each seed asks the server for the count first.
        server.seed(new JSONObject().put("shop_exchange_rates", new JSONArray().put(new JSONObject()
                .put("shop_exchange_rate_id", String.valueOf(100 + countRates()))
                .put("shop_id", shopId()).put("from_currency", from).put("to_currency", to).put("rate", rate))));
    }

    /** What the user section does once the user has verified an email address and a mobile number. */
    private void verifyUser(String username) throws Exception {
        // Changes the user's record on the server directly, so screens built before this keep the
        // old state; that is why the tests reopen home afterwards.
        server.record("users", "user_name", username).put("email_verified", "1").put("mobile_number", "13800000000").put("country_number", "86");
    }
}
