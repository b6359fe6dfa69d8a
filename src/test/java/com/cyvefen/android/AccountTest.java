/*
 * Drives the app's account flows through its activities under Robolectric, against the server held
 * by StandInTestBase. Each test starts an activity, types into and clicks its views, then follows
 * the intent it starts with next and hands results back with returnTo. Server state is read or
 * changed directly through server, so a test can set conditions such as captcha mode or an expired
 * password before the app asks for them. Background replies are let through with waitFor,
 * waitForToast and settle before anything is asserted.
 */
package com.cyvefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyvefen.android.activity.HomeActivity;
import com.cyvefen.android.activity.MainActivity;
import com.cyvefen.android.activity.shop.CreateShopActivity;
import com.cyvefen.android.activity.shop.StoreQRCodeActivity;
import com.cyvefen.android.activity.user.ChangePasswordActivity;
import com.cyvefen.android.activity.user.ForgotPasswordActivity;
import com.cyvefen.android.activity.user.RegisterActivity;
import com.cyvefen.android.activity.user.UserActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** Signing up, logging in, the home screen and logging out, from the app's start. */
public class AccountTest extends StandInTestBase {

    @Test
    public void signUpFillsTheLoginFormAndLogsIn() {
        MainActivity main = start(MainActivity.class, null);
        tap(main, "注册");
        RegisterActivity register = next(main, RegisterActivity.class);
        // The register button being enabled is the sign the test uses that the screen is ready
        // before the form is filled.
        waitFor(() -> register.findViewById(R.id.registerRegisterButton).isEnabled());
        type(register, R.id.registerUsernameEdit, "alice");
        type(register, R.id.registerEmailEdit, "alice@example.com");
        type(register, R.id.registerPasswordEdit, "secret1");
        click(register, R.id.registerRegisterButton);
        waitFor(register::isFinishing);
        // Returning the finished register screen's result to main is what puts the new username
        // into main's login form, which the next line checks.
        returnTo(register, main);
        assertEquals("alice", ((TextView) main.findViewById(R.id.mainUsernameEdit)).getText().toString());
        // Main then starts a further screen by itself, so the test waits until a started intent is
        // pending before it goes through shop creation.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        HomeActivity home = createShop(main, "Alice Shop", "alice-shop");
        assertEquals("Alice Shop", ((TextView) home.findViewById(R.id.homeShopNameText)).getText().toString());
    }

    @Test
    public void signUpWithCaptchaChecksTheAnswer() {
        // Captcha mode makes the register screen show its captcha section, which is why the wait
        // below also requires that section to be visible.
        server.setCaptchaMode(true);
        MainActivity main = start(MainActivity.class, null);
        tap(main, "注册");
        RegisterActivity register = next(main, RegisterActivity.class);
        waitFor(() -> register.findViewById(R.id.registerRegisterButton).isEnabled() && register.findViewById(R.id.registerCaptchaSection).getVisibility() == View.VISIBLE);
        type(register, R.id.registerUsernameEdit, "carol");
        type(register, R.id.registerEmailEdit, "carol@example.com");
        type(register, R.id.registerPasswordEdit, "secret1");
        // A wrong captcha answer is refused by the server, and the refusal shows as a toast rather
        // than finishing the screen.
        type(register, R.id.registerCaptchaEdit, "wrong");
        click(register, R.id.registerRegisterButton);
        waitForToast("验证码不正确");
    }

    @Test
    public void wrongPasswordIsRefusedAndTheSessionIsKept() throws Exception {
        // signUp hands back the server's result string; it must be SUCCESS or the login attempts
        // below test nothing.
        assertEquals("SUCCESS", signUp("bob", "secret1"));
        logIn("bob", "nope");
        assertEquals("用户名或密码错误", lastToast());

        // bob has no shop, so a correct login leads to CreateShopActivity and leaves a non-empty
        // token in the default shared preferences.
        MainActivity main = logIn("bob", "secret1");
        next(main, CreateShopActivity.class);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getString("userToken", "").length() > 0);

        // A fresh MainActivity finds the stored token: its login view is hidden from the start and
        // it moves on to CreateShopActivity without a new login.
        MainActivity again = start(MainActivity.class, null);
        assertEquals(View.GONE, again.findViewById(R.id.mainLoginView).getVisibility());
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        next(again, CreateShopActivity.class);
    }

    @Test
    public void anExpiredPasswordMustBeChanged() throws Exception {
        signUp("dave", "secret1");
        // The stored user's expiry date is set in the past directly in the server's record, so the
        // login below is sent to ChangePasswordActivity.
        server.record("users", "user_name", "dave").put("password_expiry_date", "2020-01-01");
        MainActivity main = logIn("dave", "secret1");
        ChangePasswordActivity change = next(main, ChangePasswordActivity.class);
        type(change, R.id.passwordExpiredOldPasswordEdit, "secret1");
        type(change, R.id.passwordExpiredNewPasswordEdit, "secret2");
        type(change, R.id.passwordExpiredConfirmPasswordEdit, "secret2");
        click(change, R.id.passwordExpiredSaveButton);
        waitFor(change::isFinishing);
        // Once the change is saved and the screen finishes, main carries on to shop creation as it
        // does after a normal login.
        returnTo(change, main);
        assertNotNull(createShop(main, "Dave Shop", "dave-shop"));
    }

    @Test
    public void forgotPasswordKnowsTheEmail() throws Exception {
        signUp("erin", "secret1");
        ForgotPasswordActivity forgot = start(ForgotPasswordActivity.class, null);
        type(forgot, R.id.forgotPasswordEmailEdit, "erin@");
        // An address with nothing after the @ is refused without a server call: lastToast is read
        // at once, unlike the two cases below that need waitForToast.
        click(forgot, R.id.forgotPasswordSendButton);
        assertEquals("电子邮件格式不正确", lastToast());
        type(forgot, R.id.forgotPasswordEmailEdit, "nobody@example.com");
        click(forgot, R.id.forgotPasswordSendButton);
        // An unknown address is only refused once the server answers, so the toast is awaited.
        waitForToast("系统中无法找到您输入的电子邮件");
        type(forgot, R.id.forgotPasswordEmailEdit, "erin@example.com");
        click(forgot, R.id.forgotPasswordSendButton);
        // A known address ends in an alert dialog; only the start of its message is compared.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("密码重置邮件已发送"));
    }

    @Test
    public void forgotPasswordLeftBeforeItsReplyShowsNoDialog() throws Exception {
        signUp("fay", "secret1");
        ForgotPasswordActivity forgot = start(ForgotPasswordActivity.class, null);
        type(forgot, R.id.forgotPasswordEmailEdit, "fay@example.com");
        click(forgot, R.id.forgotPasswordSendButton);
        // The screen is handed over right after the send, while the request is still outstanding.
        leaveBeforeTheReply(forgot);
    }

    @Test
    public void homeButtonsOpenTheirSectionsBehindTheSubscription() throws Exception {
        signUp("gina", "secret1");
        HomeActivity home = createShop(logIn("gina", "secret1"), "Gina Shop", "gina-shop");
        // Each pair holds a home label and the class name, under com.cyvefen.android.activity,
        // that tapping it must start.
        String[][] sections = {{"订单", "order.OrderActivity"}, {"商品", "item.ItemActivity"}, {"顾客", "customer.CustomerActivity"},
                {"营销", "marketing.MarketingActivity"}, {"报表", "report.ReportActivity"}, {"快递", "courier.CourierActivity"},
                {"支付设置", "payment.PaymentSettingActivity"}, {"运费设置", "postage.PostageSettingActivity"},
                {"店铺备忘", "note.NoteActivity"}, {"切换店铺", "shop.ChangeShopActivity"}};
        for (String[] section : sections) {
            tap(home, section[0]);
            // getNextStartedActivity consumes the intent, so each tap is checked only against what
            // it started itself; the label is the assertion message, so a failure names the
            // section.
            assertEquals(section[0], "com.cyvefen.android.activity." + section[1], shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }

        // A seed sets no subscription (only a test's own call does): home, loaded again, still offers the site.
        assertThrows(IllegalArgumentException.class, () -> seed("subscriptions", new JSONObject().put("shop_id", shopId()).put("site_expiry", "2999-01-01")));
        // Resuming home by hand makes it load again, and settle lets that load finish before the
        // visibility is read.
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(home);
        settle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.homeSiteButtonsView).getVisibility());
        // Clears earlier intents so the null check below sees only what the domain tap started.
        shadowOf(home).clearNextStartedActivities();
        tap(home, "域名");
        // Without a subscription the domain label shows a dialog and starts nothing.
        assertEquals("此项功能仅限独立电商版或企业版店铺。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(null, shadowOf(home).getNextStartedActivity());

        // The date goes in subscribe's third parameter here, unlike alertsOf, which fills the
        // second; the last argument is the condition awaited, the active site buttons showing.
        subscribe(home, null, "2999-01-01", null, null, () -> home.findViewById(R.id.homeActiveSiteButtonsView).getVisibility() == View.VISIBLE);
        // With this subscription only the active site row shows; the plain site row and the
        // enterprise row are both gone.
        assertEquals(View.GONE, home.findViewById(R.id.homeSiteButtonsView).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.homeActiveEnterpriseButtonsView).getVisibility());
        tap(home, "域名");
        assertEquals("com.cyvefen.android.activity.shop.DomainActivity", shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeSharesTheStoreQRCodeAndLogsOut() throws Exception {
        signUp("frank", "secret1");
        MainActivity main = logIn("frank", "secret1");
        HomeActivity home = createShop(main, "Frank Shop", "frank-shop");
        // A newly created shop shows an order count of 0.
        assertEquals("0", ((TextView) home.findViewById(R.id.homeOrderCountText)).getText().toString());

        // Two taps on home, the share label and then the QR label, start StoreQRCodeActivity.
        tap(home, "分享");
        tap(home, "二维码");
        StoreQRCodeActivity qr = next(home, StoreQRCodeActivity.class);
        assertEquals(View.VISIBLE, qr.findViewById(R.id.storeQRCodeImage).getVisibility());

        tap(home, "用户");
        UserActivity user = next(home, UserActivity.class);
        // The user screen's content stays hidden until it has loaded, so the username is only read
        // after it shows.
        waitFor(() -> user.findViewById(R.id.userContentView).getVisibility() == View.VISIBLE);
        assertEquals("frank", ((TextView) user.findViewById(R.id.userUsernameText)).getText().toString());
        tap(user, "退出");
        // Logging out asks for confirmation, which confirm gives.
        confirm();
        waitFor(() -> main.findViewById(R.id.mainLoginView).getVisibility() == View.VISIBLE);
        // The default "x" is returned only if the key is absent, so this requires the token to be
        // kept as an empty string rather than removed.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(main).getString("userToken", "x"));
        assertEquals("登录", ((Button) main.findViewById(R.id.mainLoginButton)).getText().toString());
    }
}
