/*
 * Collects a username, email and password, checks them on the device and sends a sign-up request
 * through ServiceAdapter. Every reply comes back to one Handler, which branches on the "func"
 * string in the message bundle. A SUCCESS reply sends three requests at once: a login with the
 * cached credentials, and requests for the currency and time zone lists. Each of those replies
 * stores its result in AppGlobal and opens CreateShopActivity once the other two have arrived, so
 * the launch happens on whichever reply comes last. When CreateShopActivity returns RESULT_OK,
 * this screen passes RESULT_OK to its own caller and closes.
 */
package com.cyvefen.android.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.data.UserItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class RegisterActivity extends AppCompatActivity {

    private EditText usernameEdit;
    private EditText emailEdit;
    private EditText passwordEdit;
    private Button regButton;
    /**
     * Copies of the typed credentials taken when the button is pressed; the login after
     * registration and the token hash use these rather than rereading the fields.
     */
    private String usernameCache;
    private String passwordCache;
    /**
     * Device UTC offset in whole minutes, as a decimal string sent with the registration request.
     */
    private String timeOffset;
    /**
     * Set the first time CreateShopActivity is opened, so a later list or login reply cannot open
     * it a second time.
     */
    private boolean createShopShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        usernameEdit = (EditText) findViewById(R.id.registerUsernameEdit);
        emailEdit = (EditText) findViewById(R.id.registerEmailEdit);
        passwordEdit = (EditText) findViewById(R.id.registerPasswordEdit);
        regButton = (Button) findViewById(R.id.registerRegButton);

        usernameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so the colour tracks the current text: grey when
                // AppGlobal accepts it as letters, digits and hyphens, red otherwise. This is only
                // a hint; registerRegButtonPress checks the name again before sending.
                if (AppGlobal.isStringAlphaNumericHyphen(s.toString())) {
                    usernameEdit.setTextColor(Color.parseColor("#868686"));
                } else {
                    usernameEdit.setTextColor(Color.RED);
                }
            }
        });

        TimeZone tz = TimeZone.getDefault();
        Calendar cal = GregorianCalendar.getInstance(tz);
        // getOffset gives milliseconds and includes any daylight-saving shift in force at the
        // current instant. Dividing by 60000 gives minutes, e.g. a zone at UTC+8 gives 28800000 /
        // 60000 = 480, sent as "480". The value is computed once here, so it reflects the zone at
        // creation time.
        timeOffset = String.valueOf((tz.getOffset(cal.getTimeInMillis()) / (1000 * 60)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 90:
                // Any other result, such as the user backing out of shop creation, leaves this
                // screen open.
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    private void showCreateShopActivity() {
        createShopShown = true;
        Intent intent = new Intent(RegisterActivity.this, CreateShopActivity.class);
        Bundle createShopBundle = new Bundle();
        // The new user's name is offered as the shop code; it comes from the record that the login
        // reply stored in AppGlobal.
        createShopBundle.putString("shopCode", AppGlobal.getInstance().getUserInfo().getUserName());
        intent.putExtras(createShopBundle);
        startActivityForResult(intent, 90);
    }

    /**
     * A Handler built with no Looper argument binds to the thread that creates the activity, so
     * these replies run on the UI thread and may touch views directly.
     */
    Handler mhandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String func = bundle.getString("func");
            // A service error from any of the requests re-enables the button so the user can try
            // again.
            if (bundle.getString("func").equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                if (statusError == null)
                    Toast.makeText(RegisterActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                else
                    AppGlobal.showServiceStatusError(RegisterActivity.this, statusError);
                regButton.setEnabled(true);
                regButton.setText("注册");
            } else if (func.equals(ServiceAdapter.RPC_USER_REGISTER)) {
                String result = bundle.getString("retData");
                // Every non-success result re-enables the button and restores its label, because
                // the button was disabled while the request was in flight.
                if (result.equals("SUCCESS")) {
                    // To login after registered successfully...
                    ServiceAdapter.userLogin(usernameCache, passwordCache, mhandler);
                    ServiceAdapter.getCurrencyList(mhandler);
                    ServiceAdapter.getTimeZoneList(mhandler);
                } else {
                    if (result.equals("EMAIL_INUSED")) {
                        regButton.setEnabled(true);
                        regButton.setText("注册");
                        Toast.makeText(getApplicationContext(), "注册失败, 电子邮件已经存在。", Toast.LENGTH_LONG).show();
                    } else if (result.equals("USERNAME_INUSED")) {
                        regButton.setEnabled(true);
                        regButton.setText("注册");
                        Toast.makeText(getApplicationContext(), "注册失败, 用户名已经存在。", Toast.LENGTH_LONG).show();
                    } else {
                        regButton.setEnabled(true);
                        regButton.setText("注册");
                        Toast.makeText(getApplicationContext(), "注册失败, 请重试。", Toast.LENGTH_LONG).show();
                    }
                }
            } else if (func.equals(ServiceAdapter.RPC_USER_LOGIN)) {
                boolean loginSuccess = bundle.getBoolean("loginSuccess");
                if (loginSuccess) {
                    UserItem userInfo = (UserItem) bundle.getSerializable("retData");
                    // The token is the MD5 of the user id followed by the password, e.g. id 42 and
                    // password abcdef hash the string "42abcdef". The token and the id are saved
                    // under userId and userToken, the keys RootActivity.startLoading reads to sign
                    // in automatically on the next launch.
                    userInfo.setToken(AppGlobal.md5(userInfo.getUserId() + passwordCache));
                    AppGlobal.getInstance().setUserInfo(userInfo);

                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RegisterActivity.this);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("userId", String.valueOf(userInfo.getUserId()));
                    editor.putString("userToken", String.valueOf(userInfo.getToken()));
                    editor.apply();

                    // Launches only if both lists have already arrived; otherwise the later list
                    // reply does it.
                    if (!createShopShown && AppGlobal.getInstance().getTimezoneList() != null && AppGlobal.getInstance().getCurrencyList() != null) {
                        showCreateShopActivity();
                    }
                } else {
                    // Registration has already gone through at this point, so the button is hidden
                    // rather than re-enabled and the user is told to go back.
                    regButton.setVisibility(View.INVISIBLE);
                    Toast.makeText(getApplicationContext(), "登录失败, 请返回重试。", Toast.LENGTH_LONG).show();
                }
            } else if (bundle.getString("func").equals(ServiceAdapter.RPC_CURRENCY_LIST)) {
                ArrayList currencyList = (ArrayList) bundle.getSerializable("retData");
                AppGlobal.getInstance().setCurrencyList(currencyList);

                // The isLoaded check on the user record is how this branch tells whether the login
                // reply has been handled; the login branch covers the case where both lists arrive
                // first.
                if (!createShopShown && AppGlobal.getInstance().getUserInfo().isLoaded() && AppGlobal.getInstance().getTimezoneList() != null) {
                    showCreateShopActivity();
                }
            } else if (bundle.getString("func").equals(ServiceAdapter.RPC_TIME_ZONE_LIST)) {
                ArrayList timezoneList = (ArrayList) bundle.getSerializable("retData");
                AppGlobal.getInstance().setTimezoneList(timezoneList);

                if (!createShopShown && AppGlobal.getInstance().getUserInfo().isLoaded() && AppGlobal.getInstance().getCurrencyList() != null) {
                    showCreateShopActivity();
                }
            }
        }
    };

    public void registerBackButtonPress(View view) {
        finish();
    }

    public void registerRegButtonPress(View view) {
        usernameCache = usernameEdit.getText().toString();
        passwordCache = passwordEdit.getText().toString();
        // Checks run in a fixed order and stop at the first failure with one toast: a name of at
        // least 3 characters, allowed characters, a non-empty valid email, then a password of at
        // least 6 characters. For example, "ab" fails the first check even if the email is also
        // bad.
        if (!TextUtils.isEmpty(usernameEdit.getText().toString()) && usernameEdit.getText().toString().length() >= 3) {
            if ( !AppGlobal.isStringAlphaNumericHyphen(usernameEdit.getText().toString()) ) {
                Toast.makeText(getApplicationContext(), "用户名只能含英文和数字和横线(-)", Toast.LENGTH_LONG).show();
            } else {
                if (!TextUtils.isEmpty(emailEdit.getText().toString()) && AppGlobal.isEmailValid(emailEdit.getText().toString())) {
                    if (!TextUtils.isEmpty(passwordEdit.getText().toString()) && passwordEdit.getText().toString().length() >= 6) {
                        // The button stays disabled until a reply arrives, so a second tap cannot
                        // send a duplicate registration; the handler re-enables it on every
                        // failure path.
                        regButton.setEnabled(false);
                        regButton.setText("注册中 ...");
                        ServiceAdapter.userRegister(usernameEdit.getText().toString(), emailEdit.getText().toString(), passwordEdit.getText().toString(), timeOffset, mhandler);
                    } else {
                        Toast.makeText(getApplicationContext(), "请输入六位以上的密码", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "请输入正确格式的邮箱地址", Toast.LENGTH_LONG).show();
                }
            }
        } else {
            Toast.makeText(getApplicationContext(), "请输入三个字符以上的用户名", Toast.LENGTH_LONG).show();
        }
    }
}
