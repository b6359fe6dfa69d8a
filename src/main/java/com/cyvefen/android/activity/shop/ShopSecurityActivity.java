/*
 * Shows and edits the shop's order-security settings. onCreate hides the content and asks the
 * server for the settings. On success it sets the email-verification switch, attaches its save
 * listener, keeps the two daily order limits in fields and redraws. The password and the limits
 * are edited in child activities started for a result, and onActivityResult copies a returned
 * limit into its field and redraws. The switch instead saves itself on every toggle and flips back
 * if the save fails.
 */
package com.cyvefen.android.activity.shop;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;

import org.json.JSONObject;

public class ShopSecurityActivity extends AppCompatActivity {
    /**
     * Request codes that onActivityResult uses to tell which child activity returned; they only
     * need to be distinct.
     */
    private static final int ACTIVITY_EDIT_SHOP_PASSWORD = 193;
    private static final int ACTIVITY_EDIT_IP_LIMIT = 630;
    private static final int ACTIVITY_EDIT_CUSTOMER_LIMIT = 568;

    private LoadingIndicatorHelper loadingIndicatorHelper;
    private LinearLayout contentView;
    private ProgressBar loadingProgressBar;
    private ImageButton backButton;
    private TextView passwordText;
    private TextView customerOrderLimitText;
    private TextView ipOrderLimitText;
    private Switch requireEmailVerifiedSwitch;

    /**
     * Limits kept as raw strings from the server or a child activity; an empty or null value is
     * shown as the default label.
     */
    private String customerOrderCountLimit;
    private String ipOrderCountLimit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_security);

        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.shopSecurityContentContainer), getLayoutInflater());
        contentView = (LinearLayout)findViewById(R.id.shopSecurityContentView);
        loadingProgressBar = (ProgressBar)findViewById(R.id.shopSecurityProgressBar);
        backButton = (ImageButton)findViewById(R.id.shopSecurityBackButton);
        passwordText = (TextView)findViewById(R.id.shopSecurityPasswordText);
        customerOrderLimitText = (TextView)findViewById(R.id.shopSecurityCustomerOrderLimitText);
        ipOrderLimitText = (TextView)findViewById(R.id.shopSecurityIPOrderLimitText);
        requireEmailVerifiedSwitch = (Switch)findViewById(R.id.shopSecurityRequireEmailVerifySwitch);

        // The content stays hidden until the load succeeds; on any failure the indicator switches
        // to a load-failed message and the content stays hidden.
        loadingIndicatorHelper.showLoadingIndicator("加载中 ...", true);
        contentView.setVisibility(View.GONE);

        ServiceAdapter serviceAdapter = new ServiceAdapter("shop_security/load", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String threadResult, JSONObject json) {
                if (threadResult.equals("SUCCESS")) {
                    try {
                        final JSONObject shopSecuritySettings = json.getJSONObject("return_data");

                        // The initial state is set before the listener is attached, so loading
                        // does not fire a save; only the string "1" turns the switch on.
                        requireEmailVerifiedSwitch.setChecked(shopSecuritySettings.getString("customer_required_email_verified_before_place_order").equals("1"));
                        requireEmailVerifiedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                loadingProgressBar.setVisibility(View.VISIBLE);
                                backButton.setVisibility(View.GONE);
                                // Disabling the switch keeps the user from toggling it again while
                                // this save is running.
                                requireEmailVerifiedSwitch.setEnabled(false);
                                // Kept so the failure path can re-attach this same listener after
                                // flipping the switch back.
                                final CompoundButton.OnCheckedChangeListener checkedChangeListener = this;

                                ServiceAdapter serviceAdapter = new ServiceAdapter("shop_security/update_customer_required_email_verified_before_place_order", true, new ServiceAdapter.Listener() {
                                    @Override
                                    public void onComplete(String threadResult, JSONObject json) {
                                        loadingProgressBar.setVisibility(View.GONE);
                                        backButton.setVisibility(View.VISIBLE);
                                        requireEmailVerifiedSwitch.setEnabled(true);
                                        // Comparing from the literal side makes a null
                                        // threadResult count as a failure instead of throwing.
                                        if (!"SUCCESS".equals(threadResult)) {
                                            // Restore the previous state without sending another request.
                                            requireEmailVerifiedSwitch.setOnCheckedChangeListener(null);
                                            requireEmailVerifiedSwitch.setChecked(!requireEmailVerifiedSwitch.isChecked());
                                            requireEmailVerifiedSwitch.setOnCheckedChangeListener(checkedChangeListener);
                                            Toast.makeText(ShopSecurityActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                                // The switch has already changed when this listener runs, so
                                // isChecked gives the new state: turning it on sends "1", turning
                                // it off sends "0".
                                serviceAdapter.execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                                                       new Pair<String, String>("require_email_verified", (requireEmailVerifiedSwitch.isChecked() ? "1" : "0")));
                            }
                        });

                        // These are read after the listener is attached; a missing key throws here
                        // and lands in the catch, which leaves the content hidden even though the
                        // switch was already set.
                        ipOrderCountLimit = shopSecuritySettings.getString("order_count_limit_per_ip_per_day");
                        customerOrderCountLimit = shopSecuritySettings.getString("order_count_limit_per_customer_per_day");

                        contentView.setVisibility(View.VISIBLE);
                        refreshUI();
                        loadingIndicatorHelper.hideLoadingIndicator();
                    }
                    catch (Exception e) {
                        loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                    }
                }
                else {
                    loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                }
            }
        });
        // Only shop_id is sent; the reply's return_data holds every setting read above.
        serviceAdapter.execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled child changes nothing. The limit screens return their value under the same
        // "orderCountLimit" key this activity sends them.
        if (resultCode == RESULT_OK) {
            if (requestCode == ACTIVITY_EDIT_SHOP_PASSWORD) {
                // The password screen's result carries no extra; refreshUI re-reads the passcode
                // from the shop held in AppGlobal.
                refreshUI();
            }
            else if (requestCode == ACTIVITY_EDIT_CUSTOMER_LIMIT) {
                customerOrderCountLimit = data.getExtras().getString("orderCountLimit");
                refreshUI();
            }
            else if (requestCode == ACTIVITY_EDIT_IP_LIMIT) {
                ipOrderCountLimit = data.getExtras().getString("orderCountLimit");
                refreshUI();
            }
        }
    }

    private void refreshUI() {
        // The passcode itself is displayed, or the not-set label when it is empty or null.
        passwordText.setText(TextUtils.isEmpty(AppGlobal.getInstance().getShop().getPasscode()) ? "未设置" : AppGlobal.getInstance().getShop().getPasscode());
        customerOrderLimitText.setText(TextUtils.isEmpty(customerOrderCountLimit) ? "默认" : customerOrderCountLimit);
        ipOrderLimitText.setText(TextUtils.isEmpty(ipOrderCountLimit) ? "默认" : ipOrderCountLimit);
    }

    public void backButtonPress(View view) {
        finish();
    }

    public void passwordButtonPress(View view) {
        Intent intent = new Intent(this, EditShopPasswordActivity.class);
        startActivityForResult(intent, ACTIVITY_EDIT_SHOP_PASSWORD);
    }

    public void customerOrderLimitButtonPress(View view) {
        Intent intent = new Intent(this, EditShopCustomerOrderLimitActivity.class);
        // Passes the current value so the edit screen can start from it.
        intent.putExtra("orderCountLimit", customerOrderCountLimit);
        startActivityForResult(intent, ACTIVITY_EDIT_CUSTOMER_LIMIT);
    }

    public void ipOrderLimitButtonPress(View view) {
        Intent intent = new Intent(this, EditShopIPOrderLimitActivity.class);
        intent.putExtra("orderCountLimit", ipOrderCountLimit);
        startActivityForResult(intent, ACTIVITY_EDIT_IP_LIMIT);
    }
}
