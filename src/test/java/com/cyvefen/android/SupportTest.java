/*
 * Drives the support screens and the account screens from the home screen under Robolectric, and
 * checks each step twice: against what the views show and against the records the local test
 * server keeps. Each test gets a logged-in home screen, seeds or changes server data, then moves
 * between activities with the base class's tap, type, next and returnTo helpers, waiting on a
 * condition wherever a result arrives later. The private helpers at the end build thread and
 * message records for seeding, read a row's text and the mail icon's drawable, and post straight
 * to the server's REST actions with the current session to count what it stores.
 */
package com.cyvefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.cyvefen.android.activity.HomeActivity;
import com.cyvefen.android.activity.MainActivity;
import com.cyvefen.android.activity.support.ReplySupportMessageActivity;
import com.cyvefen.android.activity.support.SendSupportMessageActivity;
import com.cyvefen.android.activity.support.SupportActivity;
import com.cyvefen.android.activity.support.SupportMessageActivity;
import com.cyvefen.android.activity.user.DeleteUserActivity;
import com.cyvefen.android.activity.user.EditUserEmailActivity;
import com.cyvefen.android.activity.user.EditUserPhoneActivity;
import com.cyvefen.android.activity.user.UserActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/** Support messages and the user's own account, from the home screen. */
public class SupportTest extends StandInTestBase {

    // ---- support messages ----

    @Test
    public void theSupportListShowsTheShopsThreadsAndReadingOneClearsTheBadge() throws Exception {
        HomeActivity home = homeOf("ann");
        String shopId = shopId();
        String userId = AppGlobal.getInstance().getUser().getUserId();
        // Three threads are seeded, but thread 503 belongs to shop 999 rather than the current
        // shop, so the list below expects two rows. The two threads marked unread "1" are the ones
        // expected to light the mail icon.
        server.seed(new JSONObject()
                .put("support_threads", new JSONArray()
                        .put(thread("501", shopId, "报告问题", "您的店铺已开通", "1", "2024-05-02 09:00:00"))
                        .put(thread("502", shopId, "产品咨询", "谢谢", "0", "2024-04-01 08:00:00"))
                        .put(thread("503", "999", "其它", "别家的消息", "1", "2024-05-03 08:00:00")))
                .put("support_messages", new JSONArray()
                        .put(message("901", "501", "2024-05-01 10:00:00", "店铺无法打开", userId))
                        .put(message("902", "501", "2024-05-02 09:00:00", "您的店铺已开通", "0"))));
        // The data is seeded after the home screen already exists, so the test calls onResume
        // again to make home reload and pick up the unread thread before it checks the icon.
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(home);
        waitFor(() -> mailIcon(home) == R.drawable.home_top_mail_new);

        SupportActivity support = openSupport(home);
        ListView threads = support.findViewById(R.id.supportListView);
        // Waiting for exactly two rows also proves that thread 503 of the other shop is left out.
        waitFor(() -> threads.getAdapter() != null && threads.getAdapter().getCount() == 2);
        // A thread row reads category, then create_time, then the last message, one per line. The
        // unread thread gets a marker before its last message. Both rows show the same time
        // because thread() gives every thread the same create_time, not its last_update_time.
        assertEquals("报告问题\n2024-05-01 10:00:00\n[未读] 您的店铺已开通\n", rowText(threads, 0));
        assertEquals("产品咨询\n2024-05-01 10:00:00\n谢谢\n", rowText(threads, 1));

        // The click passes a null view; only the position and the row id are used to open the
        // thread.
        threads.performItemClick(null, 0, threads.getItemIdAtPosition(0));
        SupportMessageActivity messages = next(support, SupportMessageActivity.class);
        ListView messageList = messages.findViewById(R.id.supportMessageListView);
        waitFor(() -> messageList.getAdapter() != null);
        // Four adapter rows for two messages; the assertions check only positions 1 and 2, where
        // the messages appear newest first.
        assertEquals(4, messageList.getAdapter().getCount());
        // Message 902 has user_id "0" and shows one sender label, while message 901 carries the
        // current user's id and shows another, so the label depends on that field.
        assertEquals("2024-05-02 09:00:00\n系统\n您的店铺已开通\n", rowText(messageList, 1));
        assertEquals("2024-05-01 10:00:00\n我\n店铺无法打开\n", rowText(messageList, 2));
        // Opening the thread is expected to clear its unread flag on the server, not only on
        // screen.
        assertEquals("0", server.record("support_threads", "support_thread_id", "501").getString("unread"));

        messages.onBackPressed();
        returnTo(messages, support);
        // After the return, the list has been refreshed and the unread marker is gone from row 0.
        assertEquals("报告问题\n2024-05-01 10:00:00\n您的店铺已开通\n", rowText(threads, 0));
        tap(support, "返回");
        returnTo(support, home);
        // The icon goes back to the plain drawable even though thread 503 is still unread, so the
        // badge counts only the current shop's threads.
        assertEquals(R.drawable.home_top_mail, mailIcon(home));
    }

    @Test
    public void aNewMessageStartsAThreadInTheList() throws Exception {
        HomeActivity home = homeOf("bob");
        SupportActivity support = openSupport(home);
        // The user starts with no threads, so the empty-list text must show before anything is
        // added.
        waitFor(() -> withText(support.getWindow().getDecorView(), "您没有任何客服消息") != null);

        tap(support, "添加");
        SendSupportMessageActivity send = next(support, SendSupportMessageActivity.class);
        tap(send, "产品咨询");
        // The category picker opens with a default category, and the test picks a different one so
        // the new row's first line proves the choice was sent.
        pick("意见反馈");
        type(send, R.id.sendSupportMessageEdit, "希望能导出订单");
        tap(send, "发送");
        waitFor(send::isFinishing);
        returnTo(send, support);

        ListView threads = support.findViewById(R.id.supportListView);
        assertEquals(1, threads.getAdapter().getCount());
        // Only the first and last lines are checked, because the middle line is a time the server
        // sets when it creates the thread.
        assertTrue(rowText(threads, 0), rowText(threads, 0).startsWith("意见反馈\n"));
        assertTrue(rowText(threads, 0), rowText(threads, 0).endsWith("\n希望能导出订单\n"));

        // A fresh SupportActivity loads from the server again, so matching the earlier row shows
        // the new thread was stored, not only added to the open list.
        SupportActivity again = openSupport(home);
        ListView stored = again.findViewById(R.id.supportListView);
        waitFor(() -> stored.getAdapter().getCount() == 1);
        assertEquals(rowText(threads, 0), rowText(stored, 0));
    }

    @Test
    public void aReplyShowsInTheThreadAndTheList() throws Exception {
        HomeActivity home = homeOf("cat");
        seedThread("cat");
        SupportActivity support = openSupport(home);
        ListView threads = support.findViewById(R.id.supportListView);
        waitFor(() -> threads.getAdapter().getCount() == 1);
        threads.performItemClick(null, 0, threads.getItemIdAtPosition(0));
        SupportMessageActivity messages = next(support, SupportMessageActivity.class);
        ListView messageList = messages.findViewById(R.id.supportMessageListView);
        waitFor(() -> messageList.getAdapter() != null);

        tap(messages, "回复");
        ReplySupportMessageActivity reply = next(messages, ReplySupportMessageActivity.class);
        type(reply, R.id.replySupportMessageEdit, "好的，已经能打开了");
        tap(reply, "发送");
        waitFor(reply::isFinishing);
        returnTo(reply, messages);
        // The reply lands at position 1, ahead of the seeded message, which follows the
        // newest-first order; the server then holds two messages in thread 501.
        assertTrue(rowText(messageList, 1), rowText(messageList, 1).endsWith("\n我\n好的，已经能打开了\n"));
        assertEquals(2, countMessages("501"));

        tap(messages, "返回");
        returnTo(messages, support);
        assertTrue(rowText(threads, 0), rowText(threads, 0).endsWith("\n好的，已经能打开了\n"));
        // Sending a reply is expected to update the thread's last_message on the server as well as
        // the row on screen.
        assertEquals("好的，已经能打开了", server.record("support_threads", "support_thread_id", "501").getString("last_message"));
    }

    @Test
    public void aDeletedThreadLeavesTheListAndTheStore() throws Exception {
        HomeActivity home = homeOf("dan");
        seedThread("dan");
        SupportActivity support = openSupport(home);
        ListView threads = support.findViewById(R.id.supportListView);
        waitFor(() -> threads.getAdapter().getCount() == 1);
        threads.performItemClick(null, 0, threads.getItemIdAtPosition(0));
        SupportMessageActivity messages = next(support, SupportMessageActivity.class);
        waitFor(() -> ((ListView) messages.findViewById(R.id.supportMessageListView)).getAdapter() != null);

        tap(messages, "删除");
        // Deleting asks for confirmation first; confirm() accepts that dialog.
        confirm();
        waitFor(messages::isFinishing);
        returnTo(messages, support);
        // The support list that was already open has emptied, and its empty-list text is back.
        assertEquals(0, threads.getAdapter().getCount());
        assertTrue(withText(support.getWindow().getDecorView(), "您没有任何客服消息") != null);
        assertNull(server.record("support_threads", "support_thread_id", "501"));
        // countMessages returns 0 when the reply has no return_data, which is the case once the
        // thread and its messages are gone.
        assertEquals(0, countMessages("501"));
    }

    @Test
    public void emptyMessagesGiveTheCodesMessageAndSendNothing() throws Exception {
        HomeActivity home = homeOf("eve");
        seedThread("eve");
        SupportActivity support = openSupport(home);
        ListView threads = support.findViewById(R.id.supportListView);
        waitFor(() -> threads.getAdapter().getCount() == 1);

        tap(support, "添加");
        SendSupportMessageActivity send = next(support, SendSupportMessageActivity.class);
        tap(send, "发送");
        // Sending an empty new message and sending an empty reply each show their own toast text.
        // In both cases the activity stays open and nothing is stored, so the server still holds
        // one thread with one message.
        assertEquals("请输入消息内容", lastToast());
        assertFalse(send.isFinishing());

        // The thread is opened from the support list while the send screen has not finished, to
        // reach the reply screen in the same test.
        threads.performItemClick(null, 0, threads.getItemIdAtPosition(0));
        SupportMessageActivity messages = next(support, SupportMessageActivity.class);
        waitFor(() -> ((ListView) messages.findViewById(R.id.supportMessageListView)).getAdapter() != null);
        tap(messages, "回复");
        ReplySupportMessageActivity reply = next(messages, ReplySupportMessageActivity.class);
        tap(reply, "发送");
        assertEquals("消息内容不能为空", lastToast());
        assertFalse(reply.isFinishing());
        assertEquals(1, countMessages("501"));
        assertEquals(1, threadCount());
    }

    @Test
    public void theListLoadsTheNextPageAtItsEnd() throws Exception {
        HomeActivity home = homeOf("fay");
        String shopId = shopId();
        JSONArray many = new JSONArray();
        // Thread i is updated on day i, so thread 25 is the newest and thread 1 the oldest.
        for (int i = 1; i <= 25; i++) {
            many.put(thread(String.valueOf(600 + i), shopId, "其它", "消息 " + i, "0", String.format("2024-05-%02d 09:00:00", i)));
        }
        server.seed(new JSONObject().put("support_threads", many));
        SupportActivity support = openSupport(home);
        ListView threads = support.findViewById(R.id.supportListView);
        // With 25 threads seeded, the first load gives 21 adapter rows. Row 0 is the newest
        // thread, so rows are ordered by last update, newest first.
        waitFor(() -> threads.getAdapter().getCount() == 21);
        assertTrue(rowText(threads, 0), rowText(threads, 0).endsWith("\n消息 25\n"));

        // Selecting position 20, the end of the first load, is expected to fetch the rest. The
        // count then reaches 25, and the last row holds the oldest thread.
        threads.setSelection(20);
        waitFor(() -> threads.getAdapter().getCount() == 25);
        assertTrue(rowText(threads, 24), rowText(threads, 24).endsWith("\n消息 1\n"));
    }

    // ---- the user's own account ----

    @Test
    public void theTimezoneIsChangedAndKept() throws Exception {
        HomeActivity home = homeOf("gus");
        UserActivity user = openUser(home);
        // The screen starts out showing the timezone stored in the server's users record.
        assertEquals(server.record("users", "user_name", "gus").getString("timezone"), ((TextView) user.findViewById(R.id.userTimezoneText)).getText().toString());
        click(user, R.id.userTimezoneText);
        pick("Asia/Tokyo");
        assertEquals("Asia/Tokyo", ((TextView) user.findViewById(R.id.userTimezoneText)).getText().toString());
        // The label changes at once, but the server record updates later, so the test waits for
        // it.
        waitFor(() -> "Asia/Tokyo".equals(server.record("users", "user_name", "gus").optString("timezone")));
    }

    @Test
    public void aTimezoneTheServerDidNotTakeIsPutBack() throws Exception {
        HomeActivity home = homeOf("gwen");
        UserActivity user = openUser(home);
        String kept = text(user, R.id.userTimezoneText);
        // The test server is set up here so that the next update call fails.
        answerNothing();
        click(user, R.id.userTimezoneText);
        pick("Asia/Tokyo");
        waitForToast("更新失败");
        // After the failed update the label returns to the value read before the change, and the
        // app's cached user keeps the server's timezone too.
        assertEquals(kept, text(user, R.id.userTimezoneText));
        assertEquals(server.record("users", "user_name", "gwen").getString("timezone"), AppGlobal.getInstance().getUser().getTimezone());
    }

    @Test
    public void aNewEmailIsVerifiedByTheCodeSentToIt() throws Exception {
        HomeActivity home = homeOf("hal");
        UserActivity user = openUser(home);
        // The seeded account starts with an unverified email, so the edit screen opens with the
        // verification title.
        assertEquals("未验证", ((TextView) user.findViewById(R.id.userEmailVerifiedText)).getText().toString());
        tap(user, "hal@example.com");
        EditUserEmailActivity edit = next(user, EditUserEmailActivity.class);
        assertEquals("验证邮箱", ((TextView) edit.findViewById(R.id.editUserEmailTitleText)).getText().toString());

        type(edit, R.id.editUserEmailEdit, "hal@mail.example");
        // The code is read off the stand-in's output, as off the mail.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            tap(edit, "发送验证码");
            waitFor(() -> printed.toString().contains("mail to hal@mail.example: verification code "));
        } finally {
            // Restoring the stream in finally keeps later output going to the console even if
            // waiting for the mail fails.
            System.setOut(out);
        }
        // (?s) lets .* run across line breaks, so the six digits after the mail line are kept as
        // $1. If the line never matched, replaceAll would return the whole buffer unchanged.
        type(edit, R.id.editUserEmailCodeEdit, printed.toString().replaceAll("(?s).*mail to hal@mail.example: verification code (\\d{6}).*", "$1"));
        tap(edit, "保存");
        waitFor(edit::isFinishing);
        returnTo(edit, user);

        assertEquals("hal@mail.example", ((TextView) user.findViewById(R.id.userEmailText)).getText().toString());
        assertEquals("已验证", ((TextView) user.findViewById(R.id.userEmailVerifiedText)).getText().toString());
        JSONObject stored = server.record("users", "user_name", "hal");
        assertEquals("hal@mail.example", stored.getString("email"));
        assertEquals("1", stored.getString("email_verified"));
    }

    @Test
    public void anEmailChangeChecksTheAddressTheCodeAndOtherAccounts() throws Exception {
        signUp("ida", "secret1");
        HomeActivity home = homeOf("ivy");
        UserActivity user = openUser(home);
        tap(user, "ivy@example.com");
        EditUserEmailActivity edit = next(user, EditUserEmailActivity.class);

        type(edit, R.id.editUserEmailEdit, "");
        tap(edit, "发送验证码");
        assertEquals("邮箱不能为空", lastToast());
        type(edit, R.id.editUserEmailEdit, "ida@");
        tap(edit, "发送验证码");
        assertEquals("邮箱格式不正确", lastToast());
        tap(edit, "保存");
        assertEquals("验证码不能为空", lastToast());
        // An address that fails the format check is never sent a code, so no verification_codes
        // record exists for it.
        assertNull(server.record("verification_codes", "address", "ida@"));

        type(edit, R.id.editUserEmailEdit, "ida@example.com");
        tap(edit, "发送验证码");
        waitFor(() -> server.record("verification_codes", "address", "ida@example.com") != null);
        String code = server.record("verification_codes", "address", "ida@example.com").getString("code");
        // Picks a six-digit code that surely differs from the real one, so the wrong-code path is
        // taken.
        type(edit, R.id.editUserEmailCodeEdit, code.equals("000000") ? "111111" : "000000");
        tap(edit, "保存");
        waitForToast("验证码不正确");
        type(edit, R.id.editUserEmailCodeEdit, code);
        tap(edit, "保存");
        // The right code still fails, because the address already belongs to the account "ida"
        // signed up earlier; ivy's stored email stays unchanged.
        waitForToast("更新失败，电子邮件已经存在。");
        assertEquals("ivy@example.com", server.record("users", "user_name", "ivy").getString("email"));

        // A fresh edit screen asks for a code for another address right after the earlier send.
        // The test expects the request to be refused with a toast and no code stored for that
        // address.
        EditUserEmailActivity again = start(EditUserEmailActivity.class, null);
        type(again, R.id.editUserEmailEdit, "ivy@mail.example");
        tap(again, "发送验证码");
        waitForToast("请稍后再发");
        assertNull(server.record("verification_codes", "address", "ivy@mail.example"));
    }

    @Test
    public void aMobileNumberIsSetByTheCodeSentToIt() throws Exception {
        HomeActivity home = homeOf("jon");
        UserActivity user = openUser(home);
        tap(user, "未设置");
        EditUserPhoneActivity edit = next(user, EditUserPhoneActivity.class);
        // The phone screen shows its content only once its load finishes, so typing waits for the
        // content view.
        waitFor(() -> edit.findViewById(R.id.editUserPhoneContentView).getVisibility() == View.VISIBLE);
        tap(edit, "+86");
        // Switching the prefix from the default +86 to the +852 entry is what later stores
        // country_code HK and country_number +852.
        pick("香港 +852");
        type(edit, R.id.editUserPhoneEdit, "91234567");
        tap(edit, "发送验证码");
        // Codes are keyed by the bare number, without the country prefix.
        waitFor(() -> server.record("verification_codes", "address", "91234567") != null);
        type(edit, R.id.editUserPhoneCodeEdit, server.record("verification_codes", "address", "91234567").getString("code"));
        tap(edit, "保存");
        waitFor(edit::isFinishing);
        returnTo(edit, user);

        // The screen shows the prefix and the number joined by a space.
        assertEquals("+852 91234567", ((TextView) user.findViewById(R.id.userMobileText)).getText().toString());
        assertEquals("已验证", ((TextView) user.findViewById(R.id.userMobileVerifiedText)).getText().toString());
        JSONObject stored = server.record("users", "user_name", "jon");
        assertEquals("HK", stored.getString("country_code"));
        assertEquals("+852", stored.getString("country_number"));
        assertEquals("91234567", stored.getString("mobile_number"));
    }

    @Test
    public void aMobileNumberChangeChecksTheNumberAndTheCode() throws Exception {
        signUp("kim", "secret1");
        // kim is given this number directly in the server record, so when kit asks for a code for
        // the same number it is refused.
        server.record("users", "user_name", "kim").put("country_code", "CN").put("country_number", "+86").put("mobile_number", "13800000000");
        HomeActivity home = homeOf("kit");
        UserActivity user = openUser(home);
        tap(user, "未设置");
        EditUserPhoneActivity edit = next(user, EditUserPhoneActivity.class);
        waitFor(() -> edit.findViewById(R.id.editUserPhoneContentView).getVisibility() == View.VISIBLE);

        tap(edit, "发送验证码");
        assertEquals("电话号码不能为空", lastToast());
        tap(edit, "保存");
        // Both buttons check the number before anything else, so saving with an empty number shows
        // the number message, not the code one.
        assertEquals("电话号码不能为空", lastToast());
        type(edit, R.id.editUserPhoneEdit, "13800000000");
        tap(edit, "保存");
        assertEquals("验证码不能为空", lastToast());

        tap(edit, "发送验证码");
        waitForToast("无法使用此号码");
        type(edit, R.id.editUserPhoneCodeEdit, "123456");
        tap(edit, "保存");
        waitForToast("验证码不正确");
        // The refused number and the wrong code leave kit's stored mobile_number as the empty
        // string.
        assertEquals("", server.record("users", "user_name", "kit").getString("mobile_number"));

        EditUserPhoneActivity again = start(EditUserPhoneActivity.class, null);
        waitFor(() -> again.findViewById(R.id.editUserPhoneContentView).getVisibility() == View.VISIBLE);
        type(again, R.id.editUserPhoneEdit, "138-ab");
        tap(again, "发送验证码");
        // A number with letters and a dash is refused by the server rather than on screen, so no
        // code record is stored for the user.
        waitForToast("发送失败");
        assertNull(server.record("verification_codes", "user_id", AppGlobal.getInstance().getUser().getUserId()));
    }

    @Test
    public void aDeletedUserCanNoLongerLogInOrUseTheSession() throws Exception {
        signUp("lou", "secret1");
        MainActivity main = logIn("lou", "secret1");
        HomeActivity home = createShop(main, "lou shop", "lou-shop");
        String userId = AppGlobal.getInstance().getUser().getUserId();
        // The id and token are taken before deletion, so the old session can be tried afterwards.
        String token = AppGlobal.getInstance().getUser().getToken();
        UserActivity user = openUser(home);
        tap(user, "删除用户");
        DeleteUserActivity delete = next(user, DeleteUserActivity.class);
        type(delete, R.id.deleteUserPasswordEdit, "secret1");
        tap(delete, "确认删除");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("您的账号与店铺已删除", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        waitFor(() -> main.findViewById(R.id.mainLoginView).getVisibility() == View.VISIBLE);
        // After the confirmation, the delete screen starts MainActivity and the login form shows
        // again.
        assertEquals(MainActivity.class.getName(), shadowOf(delete).getNextStartedActivity().getComponent().getClassName());

        assertNull(server.record("users", "user_name", "lou"));
        assertNull(server.record("shops", "shop_code", "lou-shop"));
        // Calling with the deleted user's old session gets the message "invalid session".
        assertEquals("invalid session", state("home/load_data", userId, token).getString("message"));
        type(main, R.id.mainUsernameEdit, "lou");
        type(main, R.id.mainPasswordEdit, "secret1");
        click(main, R.id.mainLoginButton);
        waitForToast("用户名或密码错误");
    }

    @Test
    public void aUserIsNotDeletedWithoutTheRightPassword() throws Exception {
        HomeActivity home = homeOf("max");
        UserActivity user = openUser(home);
        tap(user, "删除用户");
        DeleteUserActivity delete = next(user, DeleteUserActivity.class);
        tap(delete, "确认删除");
        assertEquals("请输入密码", lastToast());
        type(delete, R.id.deleteUserPasswordEdit, "secret2");
        tap(delete, "确认删除");
        // A password other than the account's is expected to be rejected by the server, not on
        // screen. The user record remains, and the session still gets "success".
        waitForToast("密码不正确");
        assertEquals("max", server.record("users", "user_name", "max").getString("user_name"));
        assertEquals("success", state("home/load_data", AppGlobal.getInstance().getUser().getUserId(), AppGlobal.getInstance().getUser().getToken()).getString("state"));
    }

    // ---- helpers ----

    private static SupportActivity openSupport(HomeActivity home) {
        // The mail icon on the home screen is what opens the support list.
        click(home, R.id.homeSupportIconImage);
        return next(home, SupportActivity.class);
    }

    private static UserActivity openUser(HomeActivity home) {
        tap(home, "用户");
        UserActivity user = next(home, UserActivity.class);
        // Waits until the content view is visible, so callers see loaded account data rather than
        // an empty form.
        waitFor(() -> user.findViewById(R.id.userContentView).getVisibility() == View.VISIBLE);
        return user;
    }

    private static int mailIcon(HomeActivity home) {
        // The Robolectric shadow reports the resource id the drawable was created from, so it can
        // be compared with R.drawable values.
        return shadowOf(((ImageView) home.findViewById(R.id.homeSupportIconImage)).getDrawable()).getCreatedFromResId();
    }

    /** What a list row shows. */
    private static String rowText(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row, so the text is read from this
        // position's own view and not from a reused one.
        return texts(list.getAdapter().getView(position, null, list));
    }

    private static JSONObject thread(String id, String shopId, String category, String lastMessage, String unread, String updated) throws Exception {
        // create_time is fixed for every thread, so any test that compares row text sees the same
        // time in every row.
        return new JSONObject().put("support_thread_id", id).put("shop_id", shopId).put("category", category)
                .put("create_time", "2024-05-01 10:00:00").put("last_message", lastMessage).put("unread", unread)
                .put("last_update_time", updated);
    }

    private static JSONObject message(String id, String threadId, String time, String content, String userId) throws Exception {
        return new JSONObject().put("support_message_id", id).put("support_thread_id", threadId).put("create_time", time)
                .put("message_content", content).put("user_id", userId);
    }

    /** A thread of the current shop that support answered (thread 501, one message). */
    private void seedThread(String username) throws Exception {
        server.seed(new JSONObject()
                .put("support_threads", new JSONArray().put(thread("501", shopId(), "报告问题", "店铺无法打开", "0", "2024-05-01 10:00:00")))
                .put("support_messages", new JSONArray().put(message("901", "501", "2024-05-01 10:00:00", "店铺无法打开", AppGlobal.getInstance().getUser().getUserId()))));
    }

    private int countMessages(String threadId) throws Exception {
        JSONObject reply = state("support_message/get_messages", AppGlobal.getInstance().getUser().getUserId(), AppGlobal.getInstance().getUser().getToken(),
                new JSONObject().put("thread_id", threadId));
        // A reply without return_data, such as one for a deleted thread, counts as zero messages.
        return reply.has("return_data") ? reply.getJSONArray("return_data").length() : 0;
    }

    private int threadCount() throws Exception {
        // Asks for the current shop's first page, offset 0 and up to 20 threads, and reads the
        // total thread_count the server reports.
        return state("support/load_threads", AppGlobal.getInstance().getUser().getUserId(), AppGlobal.getInstance().getUser().getToken(),
                new JSONObject().put("shop_id", shopId()).put("offset", 0).put("count", 20))
                .getJSONObject("return_data").getInt("thread_count");
    }

    private JSONObject state(String action, String userId, String token) throws Exception {
        // Actions that need only the shop get a body holding just the current shop_id.
        return state(action, userId, token, new JSONObject().put("shop_id", shopId()));
    }

    /** The stand-in's whole reply to a call made with this session. */
    private JSONObject state(String action, String userId, String token, JSONObject body) throws Exception {
        // The session goes in the query string as user_id and token, and the action name picks the
        // PHP endpoint under the app's REST path.
        URL url = new URL("http://127.0.0.1:" + server.port() + "/restful/adminapp/v1/" + action + ".php?user_id=" + userId + "&token=" + token);
        // Proxy.NO_PROXY makes the call go straight to the local server even when a system proxy
        // is set.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        connection.setDoOutput(true);
        // setDoOutput turns this into a POST whose body is the JSON text in UTF-8.
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        // HttpURLConnection throws from getInputStream on an error status, so this returns only
        // replies with a success status.
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
