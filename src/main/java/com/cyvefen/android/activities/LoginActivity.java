/*
 * Signs a user in, then gathers the data the app needs before returning. It fetches user info, the
 * default shop, its subscription, the currency list, the time zone list and the PayPal-supported
 * currencies, and stores them all in AppGlobal. Pressing login sends the login and currency-list
 * requests. A successful login then triggers the shop-info and time-zone requests, and the shop
 * info triggers the subscription and PayPal-currency requests. All responses arrive on mhandler,
 * and each branch calls checkDataAndShowNext. That method acts only once every piece is present,
 * so the responses may arrive in any order.
 */
package com.cyvefen.android.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.shop.CreateShopActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ShopItem;
import com.cyvefen.android.data.ShopSubscriptionItem;
import com.cyvefen.android.data.UserItem;

import java.util.ArrayList;

public class LoginActivity extends AppCompatActivity {

    private EditText userNameEditText = null;
    private EditText passwordEditText = null;

    private Button loginButton;

    /**
     * Keeps checkDataAndShowNext from navigating more than once, since later responses keep
     * calling it.
     */
    private boolean createShopShown = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        userNameEditText = (EditText) findViewById(R.id.loginUsernameEditText);
        passwordEditText = (EditText) findViewById(R.id.loginPasswordEditText);
        loginButton = (Button) findViewById(R.id.loginLoginButton);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 90 is the request code used for the create-shop screen. A successful shop creation
            // ends login with RESULT_OK; any other result leaves the user on this screen.
            case 90:
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
        }
    }


    /**
     * Goes on only when the shop info is loaded and the currency, time zone, PayPal currency and
     * subscription data in AppGlobal are all non-null; until then each call does nothing.
     */
    private void checkDataAndShowNext() {
        if ( !createShopShown && (AppGlobal.getInstance().getShopInfo() != null) && AppGlobal.getInstance().getShopInfo().isLoaded() &&
              (AppGlobal.getInstance().getCurrencyList() != null) && (AppGlobal.getInstance().getTimezoneList() != null) &&
              (AppGlobal.getInstance().getPaypalSupportCurrencyList() != null) && (AppGlobal.getInstance().getShopSubscriptionInfo() != null) ) {
            createShopShown = true;
            // A shop id of "-1" marks a user without a shop. The create-shop screen is then opened
            // with the user name passed as the shop code.
            if (AppGlobal.getInstance().getShopInfo().getShopId().equals("-1")) {
                Intent intent = new Intent(LoginActivity.this, CreateShopActivity.class);
                Bundle createShopBundle = new Bundle();
                createShopBundle.putString("shopCode", AppGlobal.getInstance().getUserInfo().getUserName());
                intent.putExtras(createShopBundle);
                startActivityForResult(intent, 90);

            }
            else {
                // The user already has a shop, so login ends with RESULT_OK and an empty intent.
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    public void loginBackButtonPress(View view) {
        finish();
    }


    public void loginLoginButtonPress(View view) {
        // Both fields must be non-empty; the text is not trimmed, so whitespace counts as input.
        if (!userNameEditText.getText().toString().equals("") && !passwordEditText.getText().toString().equals("")) {
            // The button stays disabled until a service error or a failed login turns it back on.
            loginButton.setEnabled(false);
            loginButton.setText("登录中 ...");
            ServiceAdapter.userLogin(userNameEditText.getText().toString(),passwordEditText.getText().toString(),mhandler);
            // The currency list is requested straight away alongside the login, not only after it
            // succeeds.
            ServiceAdapter.getCurrencyList(mhandler);
        } else {
            Toast.makeText(getApplicationContext(),"请输入用户名和密码",Toast.LENGTH_LONG).show();
        }

    }


    // Handles the service responses
    Handler mhandler = new Handler() {
        // Dispatches on the "func" key that each response bundle carries; each data branch stores
        // its result in AppGlobal before rechecking readiness.
        public void handleMessage(Message msg) {

            Bundle bundle = msg.getData();
            String func = bundle.getString("func");

            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {

                // A missing statusError gets a generic network-error toast; a present one is shown
                // through AppGlobal.showServiceStatusError. Either way the login button is reset
                // for a retry.
                String statusError = bundle.getString("statusError");
                if (statusError == null) {
                    Toast.makeText(LoginActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                }
                else {
                    AppGlobal.showServiceStatusError(LoginActivity.this, statusError);
                }
                loginButton.setEnabled(true);
                loginButton.setText("登录");

            }
            else if (bundle.getString("func").equals(ServiceAdapter.RPC_GET_DEFAULT_SHOP_INFO_BY_USER_ID)) {
                AppGlobal.getInstance().setShopInfo((ShopItem) bundle.getSerializable("retData"));
                // The subscription lookup needs the shop id, so it can only start once this
                // response has arrived.
                ServiceAdapter.getShopSubscription(AppGlobal.getInstance().getShopInfo().getShopId(), mhandler);
                ServiceAdapter.getPaypalSupportCurrencyList(mhandler);
                checkDataAndShowNext();
            }

            else if (func.equals(ServiceAdapter.RPC_USER_LOGIN)) {

                if (bundle.getBoolean("loginSuccess")) {

                    UserItem userInfo = (UserItem) bundle.getSerializable("retData");
                    // The token is AppGlobal.md5 of the user id followed by AppGlobal.md5 of the
                    // password field's current text, and it is built here on the client.
                    userInfo.setToken(AppGlobal.md5("" + userInfo.getUserId() + AppGlobal.md5(passwordEditText.getText().toString())));

                    AppGlobal.getInstance().setUserInfo(userInfo);

                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
                    SharedPreferences.Editor editor = settings.edit();

                    // User id and token go into the default shared preferences; apply writes them
                    // asynchronously.
                    editor.putString("userId", String.valueOf(userInfo.getUserId()));
                    editor.putString("userToken", String.valueOf(userInfo.getToken()));

                    editor.apply();

                    // These two requests are sent only after a successful login.
                    ServiceAdapter.getDefaultShopInfoByUserId(mhandler);
                    ServiceAdapter.getTimeZoneList(mhandler);
                } else {
                    // INCORR_LOGIN_INFO is the only failure message handled separately; any other
                    // message gets a general system-error toast.
                    if (bundle.getString("loginMessage").equals("INCORR_LOGIN_INFO")) {
                        Toast.makeText(getApplicationContext(), "用户名或密码错误", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "登录失败(系统错误)", Toast.LENGTH_LONG).show();
                    }

                    loginButton.setEnabled(true);
                    loginButton.setText("登录");
                }
            }

            else if (func.equals(ServiceAdapter.RPC_GET_SHOP_SUBSCRIPTION)) {
                AppGlobal.getInstance().setShopSubscriptionInfo((ShopSubscriptionItem) bundle.getSerializable("retData"));
                checkDataAndShowNext();
            }

            else if (func.equals(ServiceAdapter.RPC_CURRENCY_LIST)) {
                // Raw ArrayList casts: the element types are whatever ServiceAdapter placed in the
                // bundle.
                AppGlobal.getInstance().setCurrencyList((ArrayList) bundle.getSerializable("retData"));
                checkDataAndShowNext();
            }

            else if (func.equals(ServiceAdapter.RPC_TIME_ZONE_LIST)) {
                AppGlobal.getInstance().setTimezoneList((ArrayList) bundle.getSerializable("retData"));
                checkDataAndShowNext();
            }

            else if (bundle.getString("func").equals(ServiceAdapter.RPC_GET_PAYPAL_SUPPORT_CURRENCY_LIST)) {
                AppGlobal.getInstance().setPaypalSupportCurrencyList(bundle.getStringArrayList("retData"));
                checkDataAndShowNext();
            }

        }
    };

}
