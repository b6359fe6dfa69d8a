package com.cyvefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Switch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import com.cyvefen.android.activities.DeleteShopConfirmActivity;
import com.cyvefen.android.activities.EditShopActivity;
import com.cyvefen.android.activities.EditUserProfileActivity;
import com.cyvefen.android.activities.LoginActivity;
import com.cyvefen.android.activities.ShopInfoActivity;
import com.cyvefen.android.activities.ShopManagementActivity;
import com.cyvefen.android.activities.ShopSettingActivity;
import com.cyvefen.android.activities.TemporaryCloseShopActivity;
import com.cyvefen.android.activity.shop.EditShopDescriptionActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ShopItem;

import android.content.Intent;

/**
 * The oldest version's screens (package activities), each reached from the screen that opens it,
 * against the stand-in. The session and shop are loaded as the old start (RootActivity) loads
 * them, through the static ServiceAdapter API.
 */
public class OlderScreensTest extends StandInTestBase {

    /** Signs up and creates a shop through the app, then loads the shop as the old start does. */
    private void oldSession(String username) throws Exception {
        homeOf(username);
        final ShopItem[] shop = new ShopItem[1];
        ServiceAdapter.getDefaultShopInfoByUserId(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                shop[0] = (ShopItem) message.getData().getSerializable("retData");
            }
        });
        waitFor(() -> shop[0] != null);
        AppGlobal.getInstance().setShopInfo(shop[0]);
    }

    private JSONObject storedShop(String code) {
        return server.record("shops", "shop_code", code);
    }

    @Test
    public void shopSettingOpensShopInfoWhoseDescriptionIsEditedAndStored() throws Exception {
        oldSession("ann");
        ShopSettingActivity setting = start(ShopSettingActivity.class, null);
        tap(setting, "店铺信息");
        ShopInfoActivity info = next(setting, ShopInfoActivity.class);
        tap(info, "店铺介绍");
        EditShopDescriptionActivity edit = next(info, EditShopDescriptionActivity.class);
        type(edit, R.id.editShopDescriptionEdit, "Fresh bread daily");
        click(edit, R.id.editShopDescriptionSaveButton);
        waitFor(edit::isFinishing);
        assertEquals("Fresh bread daily", storedShop("ann-shop").optString("shop_description"));
    }

    @Test
    public void shopManagementClosesTheShopWithNotes() throws Exception {
        oldSession("ann");
        ShopManagementActivity management = start(ShopManagementActivity.class, null);
        tap(management, "关闭店铺");
        TemporaryCloseShopActivity close = next(management, TemporaryCloseShopActivity.class);
        ((Switch) close.findViewById(R.id.temporaryCloseShopCloseSwitch)).setChecked(true);
        type(close, R.id.temporaryCloseShopNotesEdit, "Back on Monday");
        click(close, R.id.temporaryCloseShopSaveButton);
        waitFor(close::isFinishing);
        assertEquals("1", storedShop("ann-shop").optString("closed"));
        assertEquals("Back on Monday", storedShop("ann-shop").optString("close_notes"));
    }

    @Test
    public void editShopSavesTheShopAndRefusesATakenCode() throws Exception {
        oldSession("ann");
        server.seed(new JSONObject().put("shops", new org.json.JSONArray().put(new JSONObject()
                .put("shop_id", "900").put("user_id", "900").put("shop_code", "bob-shop").put("shop_name", "bob shop"))));
        // The old start loads PayPal's currencies from payment_setting/load (exchange and payment
        // section, not served on this branch): none here.
        AppGlobal.getInstance().setPaypalSupportCurrencyList(new java.util.ArrayList<>());
        EditShopActivity edit = start(EditShopActivity.class, null);
        type(edit, R.id.editShopShopNameEdit, "ab");
        tap(edit, "保存");
        assertEquals("请输入三个字符以上的店铺名称", lastToast());

        type(edit, R.id.editShopShopNameEdit, "Ann's Bakery");
        type(edit, R.id.editShopShopCodeEdit, "bob-shop");
        tap(edit, "保存");
        waitForToast("店铺标识已经存在，请更换店铺标识。");
        assertFalse(edit.isFinishing());

        type(edit, R.id.editShopShopCodeEdit, "ann-bakery");
        tap(edit, "保存");
        waitFor(edit::isFinishing);
        assertEquals("Ann's Bakery", server.record("shops", "shop_code", "ann-bakery").optString("shop_name"));
    }

    @Test
    public void deleteShopAsksForThePasswordAndKeepsTheLastShop() throws Exception {
        oldSession("ann");
        Intent intent = new Intent().putExtra("shopId", AppGlobal.getInstance().getShopInfo().getShopId());
        DeleteShopConfirmActivity delete = start(DeleteShopConfirmActivity.class, intent);
        tap(delete, "删除");
        assertEquals("为了确保账号安全, 请输入密码。", lastToast());
        type(delete, R.id.deleteShopConfirmPasswordEditText, "secret1");
        tap(delete, "删除");
        waitForToast("无法删除全部店铺，请至少保留一个店铺在帐号中。");
        assertEquals("ann shop", storedShop("ann-shop").optString("shop_name"));
    }

    @Test
    public void loginChecksItsFieldsAndTheStoredPassword() throws Exception {
        signUp("ann", "secret1");
        LoginActivity login = start(LoginActivity.class, null);
        tap(login, "登录");
        assertEquals("请输入用户名和密码", lastToast());
        type(login, R.id.loginUsernameEditText, "ann");
        type(login, R.id.loginPasswordEditText, "wrong1");
        tap(login, "登录");
        waitForToast("用户名或密码错误");
        assertEquals("登录", ((android.widget.Button) login.findViewById(R.id.loginLoginButton)).getText().toString());
    }

    @Test
    public void userProfileSavesTheChosenTimezone() throws Exception {
        oldSession("ann");
        ServiceAdapter.getTimeZoneList(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                AppGlobal.getInstance().setTimezoneList((java.util.ArrayList) message.getData().getSerializable("retData"));
            }
        });
        waitFor(() -> AppGlobal.getInstance().getTimezoneList() != null);
        EditUserProfileActivity profile = start(EditUserProfileActivity.class, null);
        tap(profile, AppGlobal.getInstance().getTimezoneDisplayName(AppGlobal.getInstance().getUserInfo().getTimezone()));
        profile.onContextItemSelected(new RoboMenuItem().setTitle("Asia/Tokyo"));
        tap(profile, "保存");
        waitFor(profile::isFinishing);
        assertEquals("Asia/Tokyo", server.record("users", "user_name", "ann").optString("timezone"));
    }
}
