/*
 * Entry screen that decides between restoring a stored login and offering log-in, sign-up and
 * forgot-password buttons. It first clears the shared session data held in AppGlobal. If an id and
 * token are saved in the default SharedPreferences, it requests the user record and the currency
 * and time zone lists. The user reply then asks for the default shop, and the shop reply asks for
 * the subscription and the PayPal currency list. Each reply that stores data calls
 * checkDataAndShowNext, which opens CreateShopActivity or HomeActivity once everything is present.
 * Local "LogoutEvent" and "ExitEvent" broadcasts reset or close the screen, and any service error
 * logs out.
 */
package com.cyvefen.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.shop.CreateShopActivity;
import com.cyvefen.android.activity.user.ForgotPasswordActivity;
import com.cyvefen.android.activity.HomeActivity;
import com.cyvefen.android.activity.user.RegisterActivity;
import com.cyvefen.android.adapter.ImageManager;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ShopItem;
import com.cyvefen.android.data.ShopSubscriptionItem;
import com.cyvefen.android.data.UserItem;

import java.util.ArrayList;

public class RootActivity extends AppCompatActivity {
    /**
     * Request codes passed to startActivityForResult, so onActivityResult can tell which child
     * screen finished.
     */
    private static final int REGISTER_ACTIVITY = 90;
    private static final int LOGIN_ACTIVITY = 91;
    private static final int CREATE_SHOP_ACTIVITY = 92;

    private LinearLayout buttonsLayout = null;
    private LinearLayout forgotPasswordLayout = null;
    private LinearLayout loadingLayout = null;

    /**
     * Set when CreateShopActivity is opened, so further replies that reach checkDataAndShowNext
     * cannot open it again.
     */
    private boolean createShopShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_root);
        // The image cache, as the current start (MainActivity) sets it up; nothing else on this start does.
        ImageManager.getInstance().init(getCacheDir().getAbsolutePath());
        buttonsLayout = (LinearLayout) findViewById(R.id.rootButtonsLayout);
        forgotPasswordLayout = (LinearLayout) findViewById(R.id.rootForgotPasswordLayout);
        loadingLayout = (LinearLayout) findViewById(R.id.rootLoadingLayout);

        // Starts on the loading view; startLoading decides whether the buttons appear.
        buttonsLayout.setVisibility(View.GONE);
        forgotPasswordLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);

        // Clears everything checkDataAndShowNext tests, so data left in AppGlobal from an earlier
        // session cannot satisfy its null checks before this session's replies arrive.
        AppGlobal.getInstance().setUserInfo(new UserItem());
        AppGlobal.getInstance().setShopInfo(new ShopItem());
        AppGlobal.getInstance().setShopSubscriptionInfo(null);
        AppGlobal.getInstance().setTimezoneList(null);
        AppGlobal.getInstance().setCurrencyList(null);
        AppGlobal.getInstance().setPaypalSupportCurrencyList(null);

        // Registered here and unregistered in onDestroy; the two must stay matched, or the
        // receivers outlive the activity.
        LocalBroadcastManager.getInstance(RootActivity.this).registerReceiver(mLogoutEventMessageReceiver, new IntentFilter("LogoutEvent"));
        LocalBroadcastManager.getInstance(RootActivity.this).registerReceiver(mExitEventMessageReceiver, new IntentFilter("ExitEvent"));

        startLoading();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REGISTER_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    // user registered successfully; the built sign-up screen only signs up (the old one
                    // also logged in), so the log-in form goes on to the shop and home.
                    rootLoginButtonPress(null);
                }
                break;
            case LOGIN_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    // user logged in successfully, then go to home activity...
                    Intent intent = new Intent(this, HomeActivity.class);
                    startActivity(intent);
                }
                break;
            case CREATE_SHOP_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    // Shop creation succeeded; any other result leaves this screen as it is.
                    Intent intent = new Intent(this, HomeActivity.class);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    private void startLoading() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RootActivity.this);
        // Missing keys default to "", the same value logout writes, so a fresh install and a
        // logged-out user both take the button path.
        String userId = settings.getString("userId", "");
        String userToken = settings.getString("userToken", "");

        UserItem userInfo = new UserItem();
        if (userId.equals("") || userToken.equals("")) {
            // no stored login; the buttons are shown below.
        } else {
            // The stored id and token are placed in AppGlobal before the requests go out, because
            // the user info request is given nothing but the handler.
            userInfo.setUserId(userId);
            userInfo.setToken(userToken);

            AppGlobal.getInstance().setUserInfo(userInfo);
            // These three requests go out in parallel. The user info reply chains to the default
            // shop, and the shop reply chains to the subscription and the PayPal currency list.
            ServiceAdapter.getUserInfoByUserID(mhandler);
            ServiceAdapter.getCurrencyList(mhandler);
            ServiceAdapter.getTimeZoneList(mhandler);

            buttonsLayout.setVisibility(View.GONE);
            forgotPasswordLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);

            return;
        }

        AppGlobal.getInstance().setUserInfo(userInfo);

        buttonsLayout.setVisibility(View.VISIBLE);
        forgotPasswordLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Clears the in-memory session and the stored id and token, so the next startLoading also
     * shows the buttons, and shows them now. Called on a service error and on a LogoutEvent
     * broadcast.
     */
    public void logout() {
        AppGlobal.getInstance().setUserInfo(new UserItem());
        AppGlobal.getInstance().setShopInfo(new ShopItem());
        AppGlobal.getInstance().setTimezoneList(null);
        AppGlobal.getInstance().setCurrencyList(null);
        AppGlobal.getInstance().setPaypalSupportCurrencyList(null);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RootActivity.this);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("userId", "");
        editor.putString("userToken", "");
        editor.apply();

        buttonsLayout.setVisibility(View.VISIBLE);
        forgotPasswordLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
    }

    public void rootLoginButtonPress(View view) {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivityForResult(intent, LOGIN_ACTIVITY);
    }

    public void rootRegButtonPress(View view) {
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivityForResult(intent, REGISTER_ACTIVITY);
    }

    public void rootForgotPasswordButtonPress(View view) {
        Intent intent = new Intent(RootActivity.this, ForgotPasswordActivity.class);
        startActivity(intent);
    }

    Handler mhandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            // Any failed request, including the list lookups, ends in logout, so a stored login
            // the service rejects is discarded and the next launch shows the buttons.
            if (bundle.getString("func").equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                if (statusError == null)
                    Toast.makeText(RootActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                else
                    AppGlobal.showServiceStatusError(RootActivity.this, statusError);
                logout();
            } else if (bundle.getString("func").equals(ServiceAdapter.RPC_GET_DEFAULT_SHOP_INFO_BY_USER_ID)) {
                ShopItem shopInfo = (ShopItem) bundle.getSerializable("retData");
                AppGlobal.getInstance().setShopInfo(shopInfo);

                // The subscription request uses the id of the shop just stored. The PayPal list is
                // cleared earlier and only requested here, so the check below waits for it.
                ServiceAdapter.getShopSubscription(AppGlobal.getInstance().getShopInfo().getShopId(), mhandler);
                ServiceAdapter.getPaypalSupportCurrencyList(mhandler);

                checkDataAndShowNext();
            } else if (bundle.getString("func").equals(ServiceAdapter.RPC_GET_USER_INFO_BY_USER_ID)) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RootActivity.this);
                // The stored token is copied onto the freshly returned record, so the user record
                // kept in AppGlobal carries the token saved at login.
                String userToken = settings.getString("userToken", "");

                UserItem userInfo = (UserItem) bundle.getSerializable("retData");
                userInfo.setToken(userToken);

                AppGlobal.getInstance().setUserInfo(userInfo);
                // The shop lookup is sent only after the user record is in AppGlobal.
                ServiceAdapter.getDefaultShopInfoByUserId(mhandler);
            } else if (bundle.getString("func").equals(ServiceAdapter.RPC_GET_SHOP_SUBSCRIPTION)) {
                AppGlobal.getInstance().setShopSubscriptionInfo((ShopSubscriptionItem) bundle.getSerializable("retData"));
                checkDataAndShowNext();
            } else if (bundle.getString("func").equals(ServiceAdapter.RPC_CURRENCY_LIST)) {
                AppGlobal.getInstance().setCurrencyList((ArrayList) bundle.getSerializable("retData"));
                checkDataAndShowNext();
            } else if (bundle.getString("func").equals(ServiceAdapter.RPC_TIME_ZONE_LIST)) {
                AppGlobal.getInstance().setTimezoneList((ArrayList) bundle.getSerializable("retData"));
                checkDataAndShowNext();
            } else if (bundle.getString("func").equals(ServiceAdapter.RPC_GET_PAYPAL_SUPPORT_CURRENCY_LIST)) {
                AppGlobal.getInstance().setPaypalSupportCurrencyList(bundle.getStringArrayList("retData"));
                checkDataAndShowNext();
            }
        }
    };

    private void checkDataAndShowNext() {
        // Passes only when all five results are present and the shop reports isLoaded, so it fires
        // on whichever reply completes the set. For example, if replies come as currency, time
        // zone, shop, PayPal list, subscription, only the subscription reply gets through.
        if (!createShopShown &&
                AppGlobal.getInstance().getShopInfo() != null &&
                AppGlobal.getInstance().getShopInfo().isLoaded() &&
                AppGlobal.getInstance().getCurrencyList() != null &&
                AppGlobal.getInstance().getTimezoneList() != null &&
                AppGlobal.getInstance().getPaypalSupportCurrencyList() != null &&
                AppGlobal.getInstance().getShopSubscriptionInfo() != null) {
            // The code treats a shop id of "-1" as no shop: such a user goes to CreateShopActivity
            // with their user name as the shop code, and everyone else goes straight to
            // HomeActivity.
            if ( AppGlobal.getInstance().getShopInfo().getShopId().equals("-1") ) {
                createShopShown = true;
                Intent intent = new Intent(RootActivity.this, CreateShopActivity.class);
                Bundle createShopBundle = new Bundle();
                createShopBundle.putString("shopCode", AppGlobal.getInstance().getUserInfo().getUserName());
                intent.putExtras(createShopBundle);
                startActivityForResult(intent, CREATE_SHOP_ACTIVITY);
            } else {
                // This activity is not finished, so it stays under HomeActivity and its receivers
                // keep listening for LogoutEvent and ExitEvent.
                Intent intent = new Intent(RootActivity.this, HomeActivity.class);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(RootActivity.this).unregisterReceiver(mLogoutEventMessageReceiver);
        LocalBroadcastManager.getInstance(RootActivity.this).unregisterReceiver(mExitEventMessageReceiver);

        super.onDestroy();
    }

    BroadcastReceiver mExitEventMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Finishing leads to onDestroy, which unregisters both receivers.
            finish();
        }
    };

    BroadcastReceiver mLogoutEventMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Resets this screen to the buttons even while it sits under other activities.
            logout();
        }
    };
}
