/*
 * Lets the user change their mobile number, with a country calling code chosen from a list the
 * service provides. onCreate calls loadData, which hides the form behind a loading indicator,
 * fills countryCodeItems from the edit_user_phone/load reply, and picks selectedItem before
 * showing the form. Tapping the country code view opens a context menu built from that list, and
 * choosing an entry replaces selectedItem. The send and save handlers both post selectedItem's
 * country code with the typed phone number. Only a SUCCESS save writes the country code, country
 * number and phone to the shared user on AppGlobal and returns RESULT_OK.
 */
package com.cyvefen.android.activity.user;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.CountryNumberItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditUserPhoneActivity extends BasicActivity {
    private LoadingIndicatorHelper loadingIndicatorHelper;
    private LinearLayout contentView;
    /**
     * Filled by loadData and read by both context menu callbacks. Menu titles are built from these
     * items and matched back to them by title text.
     */
    private ArrayList<CountryNumberItem> countryCodeItems = new ArrayList<>();
    /**
     * Stays null until loadData receives a non-empty list. The send and save handlers dereference
     * it, so they rely on a load having succeeded.
     */
    private CountryNumberItem selectedItem = null;
    private TextView countryCodeText;
    private EditText phoneEdit;
    private EditText codeEdit;
    private Button sendButton;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_user_phone);

        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.editUserPhoneContentContainer), getLayoutInflater());

        contentView = (LinearLayout) findViewById(R.id.editUserPhoneContentView);
        countryCodeText = (TextView) findViewById(R.id.editUserPhoneCountryCodeText);
        phoneEdit = (EditText) findViewById(R.id.editUserPhoneEdit);
        codeEdit = (EditText) findViewById(R.id.editUserPhoneCodeEdit);
        sendButton = (Button) findViewById(R.id.editUserPhoneSendButton);
        saveButton = (Button) findViewById(R.id.editUserPhoneSaveButton);

        loadData();
        // The number is set here and set again once loading completes.
        phoneEdit.setText(AppGlobal.getInstance().getUser().getMobileNumber());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Each menu entry gets the pressed view's id and a title of name, space, number. For
        // example, a name "X" with number "+1" gives "X +1", and onContextItemSelected depends on
        // this exact format.
        for (CountryNumberItem item: countryCodeItems) {
            menu.add(0, v.getId(), 0, item.getCountryName() + " " + item.getCountryNumber());
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);

        // Matches the clicked title against the same concatenation. Because of the break, the
        // first entry in list order wins when titles repeat. A title that matches nothing leaves
        // selectedItem unchanged.
        for (CountryNumberItem entry: countryCodeItems) {
            if (item.getTitle().equals(entry.getCountryName() + " " + entry.getCountryNumber())) {
                selectedItem = entry;
                countryCodeText.setText(entry.getCountryNumber());
                break;
            }
        }
        // Returns true whether or not a match was found, so the selection is always treated as
        // handled.
        return true;
    }

    private void loadData() {
        // The form stays hidden until a usable list arrives, so its buttons cannot be reached
        // while selectedItem is still null.
        contentView.setVisibility(View.GONE);
        loadingIndicatorHelper.showLoadingIndicator("加载中 ...", true);

        ServiceAdapter serviceAdapter = new ServiceAdapter("edit_user_phone/load", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject result) {
                if (status.equals("SUCCESS")) {
                    try {
                        JSONObject returnData = result.getJSONObject("return_data");
                        JSONArray countryNumbers = returnData.getJSONArray("country_numbers");
                        // Items are appended to the existing list without clearing it first.
                        // loadData is only called from onCreate.
                        for (int i = 0; i < countryNumbers.length(); i++) {
                            CountryNumberItem item = new CountryNumberItem(countryNumbers.getJSONObject(i));
                            countryCodeItems.add(item);
                        }

                        // An empty country list is treated as a load failure, since there would be
                        // nothing to select.
                        if (countryCodeItems.size() > 0) {
                            // This loop has no break, so if several entries share the user's
                            // country code, the last one is selected.
                            for (CountryNumberItem entry: countryCodeItems) {
                                if (entry.getCountryCode().equals(AppGlobal.getInstance().getUser().getCountryCode())) {
                                    selectedItem = entry;
                                }
                            }
                            // Falls back to the first list entry when the user's country code is
                            // not in the list.
                            if (selectedItem == null) {
                                selectedItem = countryCodeItems.get(0);
                            }

                            countryCodeText.setText(selectedItem.getCountryNumber());
                            phoneEdit.setText(AppGlobal.getInstance().getUser().getMobileNumber());
                            contentView.setVisibility(View.VISIBLE);
                            loadingIndicatorHelper.hideLoadingIndicator();
                        } else {
                            // The failure text replaces the loading text and the form stays
                            // hidden. Nothing in this class retries the load.
                            loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                        }
                    } catch (Exception e) {
                        loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                    }
                } else {
                    loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                }
            }
        });
        // The country list is requested for the current shop from AppGlobal.
        serviceAdapter.execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()));
    }

    public void backButtonPress(View view) {
        finish();
    }

    /**
     * Registering only for the duration of this call lets a tap open the menu. Unregistering
     * afterward keeps a later long press on the view from opening it.
     */
    public void countryCodePress(View view) {
        registerForContextMenu(view);
        openContextMenu(view);
        unregisterForContextMenu(view);
    }

    /**
     * Only emptiness is checked here. Whether the number is usable is left to the service, which
     * can answer BLOCKED.
     */
    public void sendButtonPress(View view) {
        if (TextUtils.isEmpty(phoneEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "电话号码不能为空", Toast.LENGTH_LONG).show();
        } else {
            sendButton.setEnabled(false);
            sendButton.setText("发送中...");
            ServiceAdapter serviceAdapter = new ServiceAdapter("edit_user_phone/send_verification_code_2", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String status, JSONObject result) {
                    if (status.equals("SUCCESS")) {
                        try {
                            String returnData = result.getString("return_data");
                            if (returnData.equals("WAIT")) {
                                Toast.makeText(getApplicationContext(), "发送过于频繁，请稍后再试。", Toast.LENGTH_LONG).show();
                            } else if (returnData.equals("BLOCKED")) {
                                Toast.makeText(getApplicationContext(), "无法使用此号码", Toast.LENGTH_LONG).show();
                            } else if (!returnData.equals("SUCCESS")) {
                                Toast.makeText(getApplicationContext(), "发送失败", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), "发送失败", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "发送失败", Toast.LENGTH_LONG).show();
                    }

                    // The countdown runs after every reply, failures included, so the button is
                    // re-enabled only when the 60 seconds end.
                    new CountDownTimer(60 * 1000, 1000) {
                        public void onTick(long millisUntilFinished) {
                            // Integer division truncates before rounding: 45,700 ms left shows 45.
                            sendButton.setText("重发(" + Math.round(millisUntilFinished / 1000) + ")");
                        }

                        public void onFinish() {
                            sendButton.setText("发送验证码");
                            sendButton.setEnabled(true);
                        }
                    }.start();
                }
            });
            // The country code is read from selectedItem at the moment of the tap, together with
            // the current phone text.
            serviceAdapter.execute(new Pair<String, String>("country_code", selectedItem.getCountryCode()), new Pair<String, String>("phone", phoneEdit.getText().toString()));
        }
    }

    /**
     * Both phone and code must be non-empty. No format check is made, so an invalid code comes
     * back from the service as INVALID.
     */
    public void saveButtonPress(View view) {
        if (TextUtils.isEmpty(phoneEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "电话号码不能为空", Toast.LENGTH_LONG).show();
        } else if (TextUtils.isEmpty(codeEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "验证码不能为空", Toast.LENGTH_LONG).show();
        } else {
            // The phone and code fields are locked, but the country selector is not. The success
            // branch therefore reads selectedItem as it is when the reply arrives.
            phoneEdit.setEnabled(false);
            codeEdit.setEnabled(false);
            saveButton.setEnabled(false);
            saveButton.setText("保存中...");
            ServiceAdapter serviceAdapter = new ServiceAdapter("edit_user_phone/update_phone_2", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String status, JSONObject result) {
                    if (status.equals("SUCCESS")) {
                        try {
                            String returnData = result.getString("return_data");
                            if (returnData.equals("SUCCESS")) {
                                // Updates the shared user from selectedItem and the locked phone
                                // field before returning RESULT_OK.
                                AppGlobal.getInstance().getUser().setCountryCode(selectedItem.getCountryCode());
                                AppGlobal.getInstance().getUser().setCountryNumber(selectedItem.getCountryNumber());
                                AppGlobal.getInstance().getUser().setMobileNumber(phoneEdit.getText().toString());
                                setResult(RESULT_OK);
                                finish();
                            } else if (returnData.equals("INVALID")) {
                                Toast.makeText(getApplicationContext(), "验证码不正确", Toast.LENGTH_LONG).show();
                            } else if (returnData.equals("BLOCKED")) {
                                Toast.makeText(getApplicationContext(), "无法使用此号码", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }

                    // Controls are restored after every reply, so an INVALID or BLOCKED answer
                    // leaves the form ready for another attempt.
                    phoneEdit.setEnabled(true);
                    codeEdit.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                }
            });
            serviceAdapter.execute(new Pair<String, String>("country_code", selectedItem.getCountryCode()), new Pair<String, String>("phone", phoneEdit.getText().toString()), new Pair<String, String>("code", codeEdit.getText().toString()));
        }
    }
}
