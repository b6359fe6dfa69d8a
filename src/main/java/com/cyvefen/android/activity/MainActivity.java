/*
 * Runs the login and startup screen. onCreate restores a stored user id and token from the default
 * shared preferences. If both are present it skips the login form and calls loadInitData;
 * otherwise it shows the form, and loginButtonPress posts the credentials, derives and stores a
 * token, then calls loadInitData. loadInitData fills the AppGlobal and Endpoints singletons and
 * then runs a chain: an optional version dialog, checkPasswordExpired, then checkDefaultShop,
 * which opens HomeActivity or a child screen whose result returns through onActivityResult. Each
 * failure path calls logout, and the local broadcasts "LogoutEvent" and "ExitEvent" let other
 * screens log out or close this one.
 */
package com.cyvefen.android.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.Endpoints;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.shop.CreateShopActivity;
import com.cyvefen.android.activity.user.ChangePasswordActivity;
import com.cyvefen.android.activity.user.ForgotPasswordActivity;
import com.cyvefen.android.activity.user.RegisterActivity;
import com.cyvefen.android.adapter.ImageManager;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.AppVersionItem;
import com.cyvefen.android.data.CurrencyItem;
import com.cyvefen.android.data.ShopDomainItem;
import com.cyvefen.android.data.ShopItem;
import com.cyvefen.android.data.ShopSubscriptionItem;
import com.cyvefen.android.data.UserDomainItem;
import com.cyvefen.android.data.UserItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BasicActivity {

    /**
     * onCreate, the register result and logout each make one of these two views visible and the
     * other gone, so the form and the spinner are not shown together on those paths.
     */
    private LinearLayout loginView, loadingView;
    private EditText usernameEdit, passwordEdit;
    private Button loginButton;

    /**
     * Holds the password read at submit time, so the asynchronous login callback derives the token
     * from the value that was sent, not from whatever the field holds when the response arrives.
     */
    private String passwordCache;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; they must
     * stay distinct from each other.
     */
    private static final int ACTIVITY_REGISTER = 321;
    private static final int ACTIVITY_CHANGE_PASSWORD = 322;
    private static final int ACTIVITY_CREATE_SHOP = 323;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        getWindow().setStatusBarColor(Color.WHITE);

        loginView = findViewById(R.id.mainLoginView);
        loadingView = findViewById(R.id.mainLoadingView);
        usernameEdit = findViewById(R.id.mainUsernameEdit);
        passwordEdit = findViewById(R.id.mainPasswordEdit);
        loginButton = findViewById(R.id.mainLoginButton);
        ImageManager.getInstance().init(getCacheDir().getAbsolutePath());
        // Both receivers are registered here and unregistered in onDestroy, so each registration
        // has a matching removal for the life of this activity.
        LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(mLogoutEventMessageReceiver,new IntentFilter("LogoutEvent"));
        LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(mExitEventMessageReceiver,new IntentFilter("ExitEvent"));

        // Empty strings are the defaults and the values logout writes; both keys must be non-empty
        // to resume. Only the id and token are restored here, and loadInitData later replaces the
        // user while keeping this token.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        String userId = preferences.getString("userId","");
        String userToken = preferences.getString("userToken","");
        UserItem user = new UserItem();
        if (!userId.equals("") && !userToken.equals("")) {
            user.setUserId(userId);
            user.setToken(userToken);
            AppGlobal.getInstance().setUser(user);

            loginView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            loadInitData();
        } else {
            loginView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(mLogoutEventMessageReceiver);
        LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(mExitEventMessageReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For the change-password and create-shop screens, any result other than RESULT_OK,
        // including backing out, logs the user out.
        switch (requestCode) {
            case ACTIVITY_REGISTER:
                if (resultCode == RESULT_OK) {
                    // The register screen hands back the username and password it created, and
                    // these fill the form so the normal login path can submit them.
                    usernameEdit.setText(data.getStringExtra("username"));
                    passwordEdit.setText(data.getStringExtra("password"));

                    loginView.setVisibility(View.GONE);
                    loadingView.setVisibility(View.VISIBLE);
                    // Passing null is harmless because loginButtonPress never reads its view
                    // argument.
                    loginButtonPress(null);
                }
                break;
            case ACTIVITY_CHANGE_PASSWORD:
                if (resultCode == RESULT_OK) {
                    checkDefaultShop();
                } else {
                    logout();
                }
                break;
            case ACTIVITY_CREATE_SHOP:
                if (resultCode == RESULT_OK) {
                    Intent intent = new Intent(MainActivity.this, HomeActivity.class);
                    startActivity(intent);
                } else {
                    logout();
                }
                break;
        }
    }

    public void loginButtonPress(View v) {
        // The check compares the raw text with no trimming, so a field holding only spaces passes.
        if (usernameEdit.getText().toString().equals("") || passwordEdit.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "用户名或密码为空", Toast.LENGTH_LONG).show();
            return;
        }

        AppGlobal.dismissKeyboard(MainActivity.this, usernameEdit);
        AppGlobal.dismissKeyboard(MainActivity.this, passwordEdit);

        // The disabled button doubles as a busy flag: registerButtonPress and forgotPasswordPress
        // do nothing while it is disabled.
        loginButton.setEnabled(false);
        loginButton.setText("登录中...");

        passwordCache = passwordEdit.getText().toString();
        ServiceAdapter adapter = new ServiceAdapter("main/login", false, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String httpStatus, JSONObject response) {
                // login_state has three outcomes: INCORR_LOGIN_INFO re-enables the button and
                // keeps the form; SUCCESS stores the user; any other value, or a missing key
                // (which throws into the catch), logs out with a failure toast.
                if (httpStatus.equals("SUCCESS")) {
                    try {
                        JSONObject return_data = response.getJSONObject("return_data");
                        String loginState = return_data.getString("login_state");
                        if (loginState.equals("INCORR_LOGIN_INFO")) {
                            loginButton.setText("登录");
                            loginButton.setEnabled(true);
                            Toast.makeText(getApplicationContext(), "用户名或密码错误", Toast.LENGTH_LONG).show();
                        } else if (loginState.equals("SUCCESS")) {
                            UserItem user = new UserItem(return_data);
                            // The token is md5(userId + md5(password)); for a user id "42" and
                            // password "p" it is md5 of the string "42" followed by the hex digest
                            // of "p".
                            user.setToken(AppGlobal.md5(user.getUserId() + AppGlobal.md5(passwordCache)));
                            // setUser must come before loadInitData, because its callback copies
                            // the token from the user held in AppGlobal.
                            AppGlobal.getInstance().setUser(user);

                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            SharedPreferences.Editor editor = preferences.edit();
                            // These are the two keys onCreate reads at the next launch; apply
                            // writes them asynchronously without blocking the callback.
                            editor.putString("userId", String.valueOf(user.getUserId()));
                            editor.putString("userToken", String.valueOf(user.getToken()));
                            editor.apply();
                            loadInitData();
                        } else {
                            logout();
                            Toast.makeText(getApplicationContext(), "登录失败", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        logout();
                        Toast.makeText(getApplicationContext(), "登录失败", Toast.LENGTH_LONG).show();
                    }
                } else {
                    logout();
                    Toast.makeText(getApplicationContext(), "登录失败", Toast.LENGTH_LONG).show();
                }
            }
        });
        adapter.execute(new Pair<>("username", usernameEdit.getText().toString()),
                new Pair<>("password", passwordCache));
    }

    /**
     * Fetches startup data and applies it to the global state. Resume from onCreate and a fresh
     * login both reach it, and on success it hands control to the update dialog or straight to
     * checkPasswordExpired.
     */
    private void loadInitData() {
        ServiceAdapter adapter = new ServiceAdapter("main/load_init_data_3", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String httpStatus, JSONObject response) {
                if (httpStatus.equals("SUCCESS")) {
                    try {
                        JSONObject return_data = response.getJSONObject("return_data");
                        // A null user in the response logs out with a toast, the same as a network
                        // or parse failure.
                        if (!return_data.isNull("user")) {
                            Endpoints.getInstance().setItemResURL(return_data.getString("item_res_url"));
                            Endpoints.getInstance().setShopResURL(return_data.getString("shop_res_url"));
                            Endpoints.getInstance().setOrderResURL(return_data.getString("order_res_url"));
                            UserItem user = new UserItem(return_data.getJSONObject("user"));
                            // The user built from the response carries no token, so the one
                            // already in AppGlobal is copied over. On resume that token came from
                            // preferences; after login it was just derived.
                            user.setToken(AppGlobal.getInstance().getUser().getToken());
                            AppGlobal.getInstance().setUser(user);

                            JSONArray jsonCurrencies = return_data.getJSONArray("currencies");
                            ArrayList<CurrencyItem> currencies = new ArrayList<>();
                            for (int i = 0; i < jsonCurrencies.length(); i++) {
                                currencies.add(new CurrencyItem(jsonCurrencies.getJSONObject(i)));
                            }
                            AppGlobal.getInstance().setCurrencies(currencies);

                            ShopItem shop = new ShopItem(return_data.getJSONObject("shop"));
                            AppGlobal.getInstance().setShop(shop);

                            // The subscription, unread count and sales figures are read only when
                            // the shop id is not "-1", so those keys may be absent otherwise.
                            // shop_configuration below is read in both cases, and if it is missing
                            // the exception leads to logout.
                            if (!AppGlobal.getInstance().getShop().getShopId().equals("-1")) {
                                AppGlobal.getInstance().setShopSubscription(new ShopSubscriptionItem(return_data.getJSONObject("shop_subscription")));
                                AppGlobal.getInstance().setUnreadSupportThreadCount(return_data.getString("unread_support_thread_count"));
                                AppGlobal.getInstance().setTodayOrders(return_data.getDouble("last_24_hr_order_count"));
                                AppGlobal.getInstance().setWeekOnlineSales(return_data.getDouble("week_online_sales"));
                                AppGlobal.getInstance().setWeekPosSales(return_data.getDouble("week_pos_sales"));
                            }
                            JSONObject shopConfiguration = return_data.getJSONObject("shop_configuration");
                            AppGlobal.getInstance().setDecimalPoint(shopConfiguration.getString("decimal_point"));
                            AppGlobal.getInstance().setCurrencySymbolBeforeAmount(shopConfiguration.getString("currency_symbol_before_amount"));

                            // When a domain key is absent the value is set to null explicitly, so
                            // a domain stored by an earlier load in the same process does not
                            // linger.
                            if (return_data.has("shop_domain")) {
                                AppGlobal.getInstance().setShopDomain(new ShopDomainItem(return_data.getJSONObject("shop_domain")));
                            } else {
                                AppGlobal.getInstance().setShopDomain(null);
                            }
                            if (return_data.has("user_domain")) {
                                AppGlobal.getInstance().setUserDomain(new UserDomainItem(return_data.getJSONObject("user_domain")));
                            } else {
                                AppGlobal.getInstance().setUserDomain(null);
                            }

                            if (return_data.has("app_version_update")) {
                                final AppVersionItem version = new AppVersionItem(return_data.getJSONObject("app_version_update"));
                                // With force update "1" the dialog cannot be cancelled and has
                                // only the update button. Tapping it opens the URL from getExtra1,
                                // and the chain never reaches checkPasswordExpired.
                                if (version.getForceUpdate().equals("1")) {
                                    // The isFinishing guard keeps the dialog from being attached
                                    // to an activity that is already closing when the response
                                    // arrives.
                                    if (!isFinishing()) new AlertDialog.Builder(MainActivity.this)
                                            .setTitle("发现新版本")
                                            .setMessage(version.getWhatsNew())
                                            .setCancelable(false)
                                            .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(version.getExtra1()));
                                                    startActivity(intent);
                                                }
                                            })
                                            .show();
                                } else {
                                    // Without a forced update, a second button continues the
                                    // startup chain, so the user reaches the same place as when no
                                    // update was offered.
                                    if (!isFinishing()) new AlertDialog.Builder(MainActivity.this)
                                            .setTitle("发现新版本")
                                            .setMessage(version.getWhatsNew())
                                            .setCancelable(false)
                                            .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(version.getExtra1()));
                                                    startActivity(intent);
                                                }
                                            })
                                            .setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    checkPasswordExpired();
                                                }
                                            })
                                            .show();
                                }
                            } else {
                                checkPasswordExpired();
                            }
                        } else {
                            logout();
                            Toast.makeText(getApplicationContext(), "加载信息失败", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        logout();
                        Toast.makeText(getApplicationContext(), "加载信息失败", Toast.LENGTH_LONG).show();
                    }
                } else {
                    logout();
                    Toast.makeText(getApplicationContext(), "加载信息失败", Toast.LENGTH_LONG).show();
                }
            }
        });
        // The raw Pair constructors build unchecked pairs; app_version is sent as the string
        // "120".
        adapter.execute(new Pair("platform", "android"),
                new Pair("device_info", getDeviceInfo()),
                new Pair("app_version", String.valueOf(120)));
    }

    private void checkPasswordExpired() {
        // When isDateAfterToday returns true the chain goes on to checkDefaultShop. Otherwise
        // ChangePasswordActivity opens with passwordExpired set, and its result resumes or logs
        // out in onActivityResult.
        if (AppGlobal.isDateAfterToday(AppGlobal.getInstance().getUser().getPasswordExpiryDate())) {
            checkDefaultShop();
        } else {
            Intent intent = new Intent(MainActivity.this, ChangePasswordActivity.class);
            intent.putExtra("passwordExpired", true);
            startActivityForResult(intent, ACTIVITY_CHANGE_PASSWORD);
        }
    }

    private void checkDefaultShop() {
        // A shop id of "-1" opens CreateShopActivity with defaultShop set, and its result goes to
        // HomeActivity or logout. Any other id goes straight to HomeActivity.
        if (AppGlobal.getInstance().getShop().getShopId().equals("-1")) {
            Intent intent = new Intent(MainActivity.this, CreateShopActivity.class);
            intent.putExtra("defaultShop", true);
            startActivityForResult(intent, ACTIVITY_CREATE_SHOP);
        } else {
            Intent intent = new Intent(MainActivity.this, HomeActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Builds a space-separated string of device, model, product and kernel version, such as "d m p
     * v". Each step appends to the previous one, so an exception keeps whatever was built before
     * it.
     */
    private String getDeviceInfo() {
        String deviceInfo = "";
        try {
            deviceInfo = Build.DEVICE;
            deviceInfo = deviceInfo + " " + Build.MODEL;
            deviceInfo = deviceInfo + " " + Build.PRODUCT;
            deviceInfo = deviceInfo + " " + System.getProperty("os.version");
        } catch (Exception e) { }
        return deviceInfo;
    }

    /**
     * Clears only the stored preferences and the screen state; the user, shop and other values in
     * AppGlobal are left as they are. Writing empty strings makes onCreate's non-empty check fail
     * on the next launch.
     */
    private void logout() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("userId", "");
        editor.putString("userToken", "");
        editor.apply();

        // Restores the form and re-enables the button, which also re-enables the register and
        // forgot-password actions that check it.
        loginView.setVisibility(View.VISIBLE);
        loginButton.setText("登录");
        loginButton.setEnabled(true);
        loadingView.setVisibility(View.GONE);
    }

    public void registerButtonPress(View v) {
        // Ignored while a login is in progress; a successful registration comes back through
        // ACTIVITY_REGISTER and logs in automatically.
        if (loginButton.isEnabled()) {
            Intent intent = new Intent(MainActivity.this, RegisterActivity.class);
            startActivityForResult(intent, ACTIVITY_REGISTER);
        }
    }

    public void forgotPasswordPress(View v) {
        // Started without a result, so returning from this screen leaves the form unchanged.
        if (loginButton.isEnabled()) {
            Intent intent = new Intent(MainActivity.this, ForgotPasswordActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Initialised with the instance, before onCreate registers it; a "LogoutEvent" broadcast runs
     * the same reset as a failed load.
     */
    BroadcastReceiver mLogoutEventMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logout();
        }
    };

    /**
     * Closes this activity on "ExitEvent"; onDestroy then unregisters both receivers.
     */
    BroadcastReceiver mExitEventMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };
}
