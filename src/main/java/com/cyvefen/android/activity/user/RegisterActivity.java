/*
 * Builds the sign-up screen. On creation it asks the "register/load" service for the currency list
 * and a mode, and stores the currencies in the AppGlobal singleton. Only after that does it enable
 * the register button, show the captcha section when the mode is "captcha", and fetch a captcha
 * image. The user picks a currency from a context menu opened on demand, and the chosen code is
 * kept in currencyValue. Pressing register validates the fields locally, then posts to either
 * "register/register_with_captcha" or "register/register". On success the typed username and
 * password go back through setResult with RESULT_OK and the activity finishes.
 */
package com.cyvefen.android.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.Endpoints;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.CurrencyItem;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterActivity extends BasicActivity {

    private EditText usernameEdit;
    private EditText emailEdit;
    private TextView currencyText;
    private EditText passwordEdit;
    private EditText captchaEdit;
    private Button registerButton;
    private LinearLayout captchaSection;

    /**
     * Currency code sent with the registration. It starts as "USD" and changes only when
     * onContextItemSelected matches a menu title.
     */
    private String currencyValue;
    /**
     * Random UUID sent as request_token in both the captcha image URL and the captcha registration
     * request, so the server can pair the typed value with the image it served. It is replaced on
     * every image reload.
     */
    private String requestToken;
    /**
     * Registration mode from "register/load". It stays null until that call succeeds. refreshUI
     * and registerButtonPress call mode.equals, and the register button is enabled only in the
     * same branch that assigns it.
     */
    private String mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        usernameEdit = (EditText) findViewById(R.id.registerUsernameEdit);
        emailEdit = (EditText) findViewById(R.id.registerEmailEdit);
        currencyText = (TextView) findViewById(R.id.registerCurrencyText);
        passwordEdit = (EditText) findViewById(R.id.registerPasswordEdit);
        captchaSection = (LinearLayout) findViewById(R.id.registerCaptchaSection);
        captchaEdit = (EditText) findViewById(R.id.registerCaptchaEdit);
        registerButton = (Button) findViewById(R.id.registerRegisterButton);

        currencyValue = "USD";

        // Placeholder text and a disabled button stay in place until the load call returns
        // successfully.
        currencyText.setText("加载中");
        registerButton.setEnabled(false);

        ServiceAdapter.Listener registerLoadCompleteListener = new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject json) {
                // A non-"SUCCESS" status, a null currencies entry and any JSON error all end in
                // the same "加载失败" toast, with the register button still disabled.
                if (status.equals("SUCCESS")) {
                    try {
                        JSONObject returnData = json.getJSONObject("return_data");
                        if (!returnData.isNull("currencies")) {
                            JSONArray arr = returnData.getJSONArray("currencies");
                            ArrayList<CurrencyItem> currencies = new ArrayList<>();
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject o = arr.getJSONObject(i);
                                CurrencyItem ci = new CurrencyItem(o);
                                currencies.add(ci);
                            }
                            // Stored globally because the context menu, the selection handler and
                            // refreshUI all read the list back from AppGlobal, not from this local
                            // list.
                            AppGlobal.getInstance().setCurrencies(currencies);
                            mode = returnData.getString("mode");
                            registerButton.setEnabled(true);
                            // Must run after mode is assigned, since refreshUI calls mode.equals.
                            // At this point it looks up "USD", the initial currencyValue, in the
                            // stored list.
                            refreshUI();
                            // The captcha image is fetched whatever the mode, once loading has
                            // succeeded.
                            loadCaptchaImage();
                        } else {
                            Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                }
            }
        };
        ServiceAdapter registerLoadAdapter = new ServiceAdapter("register/load", false, registerLoadCompleteListener);
        registerLoadAdapter.execute();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("选择币种");
        for (CurrencyItem i : AppGlobal.getInstance().getCurrencies()) {
            menu.add(Menu.NONE, v.getId(), Menu.NONE, i.getCurrencyName() + " (" + i.getCountry() + ")");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        // Rebuilds the same "name (country)" title used by the menu and stops at the first match.
        // The method returns true even when nothing matched, so the selection always counts as
        // handled.
        for (CurrencyItem i : AppGlobal.getInstance().getCurrencies()) {
            if (item.getTitle().equals(i.getCurrencyName() + " (" + i.getCountry() + ")")) {
                currencyValue = i.getCurrencyCode();
                refreshUI();
                break;
            }
        }
        return true;
    }

    private void refreshUI() {
        // Shows the selected currency as "name (code)", e.g. "<name of USD> (USD)", using the
        // global list's entry for currencyValue.
        currencyText.setText(AppGlobal.getInstance().getCurrencyByCode(currencyValue).getCurrencyName() + " (" + currencyValue + ")");
        if (mode.equals("captcha")) {
            captchaSection.setVisibility(View.VISIBLE);
        } else {
            captchaSection.setVisibility(View.GONE);
        }
    }

    private void loadCaptchaImage() {
        // Overwrites the token on each load, so a registration always sends the token of the most
        // recently requested image.
        requestToken = UUID.randomUUID().toString();
        DownloadImageTask task = new DownloadImageTask((ImageView) findViewById(R.id.registerCaptchaImageView));
        task.execute(Endpoints.getRestfulAPIEndpoint() + "/handlers/get_captcha.php?request_token=" + requestToken);
    }

    public void backButtonPress(View v) {
        finish();
    }

    public void selectCurrencyPress(View v) {
        // The view is registered only long enough to open its context menu programmatically on a
        // tap. It is unregistered right after, so a long press does not open the menu.
        registerForContextMenu(v);
        openContextMenu(v);
        unregisterForContextMenu(v);
    }

    public void captchaImagePress(View v) {
        // Tapping the image fetches a fresh captcha under a new token.
        loadCaptchaImage();
    }

    public void registerButtonPress(View v) {
        // Checks run in order and stop at the first failure: username at least 3 characters, then
        // letters, digits and hyphens per AppGlobal, then an email accepted by
        // AppGlobal.isEmailValid, then a password of at least 6 characters.
        if (TextUtils.isEmpty(usernameEdit.getText().toString()) || usernameEdit.getText().toString().length() < 3) {
            Toast.makeText(getApplicationContext(), "请输入三个字符以上的用户名", Toast.LENGTH_LONG).show();
        } else if (!AppGlobal.isStringAlphaNumericHyphen(usernameEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "用户名只能含英文和数字和横线(-)", Toast.LENGTH_LONG).show();
        } else if (TextUtils.isEmpty(emailEdit.getText().toString()) || !AppGlobal.isEmailValid(emailEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "请输入正确格式的邮箱地址", Toast.LENGTH_LONG).show();
        } else if (TextUtils.isEmpty(passwordEdit.getText().toString()) || passwordEdit.getText().toString().length() < 6) {
            Toast.makeText(getApplicationContext(), "请输入六位以上的密码", Toast.LENGTH_LONG).show();
        } else {
            TimeZone tz = TimeZone.getDefault();
            // Offset of the device's default time zone from UTC at the current instant, in
            // minutes, including any daylight saving. For example, UTC+8 gives 28800000 / 60000 =
            // "480", and UTC-5 gives "-300".
            String gmtOffset = String.valueOf(tz.getOffset(GregorianCalendar.getInstance(tz).getTimeInMillis()) / 60000);

            if (mode.equals("captcha")) {
                // Inputs and the button are disabled while the request is in flight so the form
                // cannot be changed or resubmitted. The listener re-enables them after every
                // outcome.
                usernameEdit.setEnabled(false);
                emailEdit.setEnabled(false);
                passwordEdit.setEnabled(false);
                captchaEdit.setEnabled(false);
                registerButton.setEnabled(false);
                registerButton.setText("注册中 ...");

                ServiceAdapter.Listener registerWithCaptchaCompleteListener = new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String status, JSONObject json) {
                        if (status.equals("SUCCESS")) {
                            try {
                                // Here return_data is a plain status string, unlike the load
                                // response, where it is an object.
                                String requestStatus = json.getString("return_data");
                                if (requestStatus.equals("SUCCESS")) {
                                    Intent resultIntent = new Intent();
                                    // The credentials are read back from the still-disabled fields
                                    // and handed to the caller through the result intent.
                                    resultIntent.putExtra("username", usernameEdit.getText().toString());
                                    resultIntent.putExtra("password", passwordEdit.getText().toString());
                                    setResult(Activity.RESULT_OK, resultIntent);
                                    finish();
                                } else if (requestStatus.equals("ACTIVITY_LIMIT")) {
                                    Toast.makeText(getApplicationContext(), "操作过于频繁，请稍后再试。", Toast.LENGTH_LONG).show();
                                } else if (requestStatus.equals("EMAIL_EXIST")) {
                                    Toast.makeText(getApplicationContext(), "Email已经存在", Toast.LENGTH_LONG).show();
                                } else if (requestStatus.equals("USERNAME_EXIST")) {
                                    Toast.makeText(getApplicationContext(), "用户名已经存在", Toast.LENGTH_LONG).show();
                                } else if (requestStatus.equals("INVALID_CAPTCHA")) {
                                    Toast.makeText(getApplicationContext(), "验证码不正确", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), "注册失败", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "注册失败", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "注册失败", Toast.LENGTH_LONG).show();
                        }
                        // Runs after every branch, including the success branch that has already
                        // called finish().
                        usernameEdit.setEnabled(true);
                        emailEdit.setEnabled(true);
                        passwordEdit.setEnabled(true);
                        captchaEdit.setEnabled(true);
                        registerButton.setEnabled(true);
                        registerButton.setText("注册");
                    }
                };
                ServiceAdapter registerWithCaptchaAdapter = new ServiceAdapter("register/register_with_captcha", false, registerWithCaptchaCompleteListener);
                // Sends the token from loadCaptchaImage together with the typed captcha text, plus
                // the same five fields the non-captcha branch sends.
                registerWithCaptchaAdapter.execute(new Pair("username", usernameEdit.getText().toString()), new Pair("email", emailEdit.getText().toString()),
                        new Pair("currency", currencyValue), new Pair("password", passwordEdit.getText().toString()),
                        new Pair("time_offset", gmtOffset), new Pair("request_token", requestToken), new Pair("captcha_value", captchaEdit.getText().toString()));
            } else {
                // Same flow as the captcha branch, but the captcha field is neither disabled nor
                // sent because its section is hidden in this mode.
                usernameEdit.setEnabled(false);
                emailEdit.setEnabled(false);
                passwordEdit.setEnabled(false);
                registerButton.setEnabled(false);
                registerButton.setText("注册中 ...");

                ServiceAdapter.Listener registerWithoutCaptchaCompleteListener = new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String status, JSONObject json) {
                        if (status.equals("SUCCESS")) {
                            try {
                                String requestStatus = json.getString("return_data");
                                if (requestStatus.equals("SUCCESS")) {
                                    Intent resultIntent = new Intent();
                                    resultIntent.putExtra("username", usernameEdit.getText().toString());
                                    resultIntent.putExtra("password", passwordEdit.getText().toString());
                                    setResult(Activity.RESULT_OK, resultIntent);
                                    finish();
                                } else if (requestStatus.equals("ACTIVITY_LIMIT")) {
                                    Toast.makeText(getApplicationContext(), "操作过于频繁，请稍后再试。", Toast.LENGTH_LONG).show();
                                } else if (requestStatus.equals("EMAIL_EXIST")) {
                                    Toast.makeText(getApplicationContext(), "Email已经存在", Toast.LENGTH_LONG).show();
                                } else if (requestStatus.equals("USERNAME_EXIST")) {
                                    Toast.makeText(getApplicationContext(), "用户名已经存在", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), "注册失败", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "注册失败", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "注册失败", Toast.LENGTH_LONG).show();
                        }
                        usernameEdit.setEnabled(true);
                        emailEdit.setEnabled(true);
                        passwordEdit.setEnabled(true);
                        registerButton.setEnabled(true);
                        registerButton.setText("注册");
                    }
                };
                ServiceAdapter registerWithoutCaptchaAdapter = new ServiceAdapter("register/register", false, registerWithoutCaptchaCompleteListener);
                registerWithoutCaptchaAdapter.execute(new Pair("username", usernameEdit.getText().toString()), new Pair("email", emailEdit.getText().toString()),
                        new Pair("currency", currencyValue), new Pair("password", passwordEdit.getText().toString()),
                        new Pair("time_offset", gmtOffset));
            }
        }
    }

    /**
     * Fetches one image URL off the UI thread and shows the result in the given ImageView once
     * back on the UI thread.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView imageView;
        public DownloadImageTask(ImageView imageView) {
            this.imageView = imageView;
        }

        protected Bitmap doInBackground(String... urls) {
            // Only the first URL passed to execute is used.
            String url = urls[0];
            // Stays null if opening the stream or decoding fails. The exception is only printed,
            // and onPostExecute then sets a null bitmap, leaving the view without an image.
            Bitmap bitmap = null;
            try {
                InputStream in = new URL(url).openStream();
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            imageView.setImageBitmap(result);
        }
    }
}
