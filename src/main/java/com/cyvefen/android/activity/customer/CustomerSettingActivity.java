/*
 * Loads two customer visibility settings for the current shop, one for points and one for
 * membership numbers, and lets each be toggled with a switch. loadData hides the settings section,
 * shows a loading indicator and requests customer_setting/load. On success it sets both switches
 * from the returned flags, attaches their listeners and reveals the section. Each listener sends
 * the new state as 1 or 0 to its own update endpoint, keeps the switch disabled until the reply,
 * and quietly flips the switch back if the update fails.
 */
package com.cyvefen.android.activity.customer;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;

import org.json.JSONObject;

public class CustomerSettingActivity extends AppCompatActivity {

    private ImageButton backButton;
    private ProgressBar loadingProgressBar;

    private LinearLayout visibilitySection;
    private Switch pointVisibleSwitch;
    private Switch membershipVisibleSwitch;

    private LoadingIndicatorHelper loadingIndicatorHelper;

    //***********************************************************
    // Life Cycle
    //***********************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_setting);

        // Controls
        loadingProgressBar = findViewById(R.id.customerSettingProgressBar);
        backButton = findViewById(R.id.customerSettingBackButton);

        loadingIndicatorHelper = new LoadingIndicatorHelper((LinearLayout) findViewById(R.id.customerSettingContentContainer), getLayoutInflater());
        visibilitySection = findViewById(R.id.customerSettingContentSection);

        pointVisibleSwitch = findViewById(R.id.customerSettingPointVisibilitySwitch);
        membershipVisibleSwitch = findViewById(R.id.customerSettingMembershipVisibilitySwitch);

        // Runs once in onCreate. If the load fails, the toast is the only change: the section
        // stays hidden and the indicator stays shown.
        loadData();
    }

    private void loadData() {
        // The section stays gone until both switches have been set from the reply.
        visibilitySection.setVisibility(View.GONE);
        loadingIndicatorHelper.showLoadingIndicator("加载中 ...", true);

        new ServiceAdapter("customer_setting/load", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result, JSONObject returnData) {
                if (result.equals("SUCCESS")) {
                    try {
                        // Parse JSON to Object
                        JSONObject data = returnData.getJSONObject("return_data");

                        {
                            // The server sends each flag as a string, and only "1" counts as on,
                            // so any other value, including "0", leaves the switch off.
                            pointVisibleSwitch.setChecked(data.getString("shop_customer_point_visibility").equals("1"));
                            // The listener is attached only after setChecked, so applying the
                            // loaded state does not send an update request back to the server.
                            pointVisibleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                    // While the request runs, the progress bar replaces the back
                                    // button and the switch is disabled, so a second toggle cannot
                                    // start another update before this one answers.
                                    loadingProgressBar.setVisibility(View.VISIBLE);
                                    backButton.setVisibility(View.GONE);
                                    pointVisibleSwitch.setEnabled(false);
                                    // The outer listener is kept so the reply callback can detach
                                    // it and attach it again around the revert.
                                    final CompoundButton.OnCheckedChangeListener listener = this;
                                    // The request carries the shop id and isChecked. isChecked is
                                    // read when the request is built inside onCheckedChanged, so
                                    // it is already the new state.
                                    new ServiceAdapter("customer_setting/update_shop_customer_point_visibility", true, new ServiceAdapter.Listener() {
                                        @Override
                                        public void onComplete(String result, JSONObject returnData) {
                                            // Runs for any result string. On failure the switch is
                                            // reverted without sending another update.
                                            loadingProgressBar.setVisibility(View.GONE);
                                            backButton.setVisibility(View.VISIBLE);
                                            if (!result.equals("SUCCESS")) {
                                                pointVisibleSwitch.setOnCheckedChangeListener(null);
                                                // At this point the switch still shows the value
                                                // that was sent, so negating it restores the state
                                                // from before the toggle.
                                                pointVisibleSwitch.setChecked(!pointVisibleSwitch.isChecked());
                                                pointVisibleSwitch.setOnCheckedChangeListener(listener);
                                                Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                                            }
                                            // The switch is re-enabled after every reply, success
                                            // or failure.
                                            pointVisibleSwitch.setEnabled(true);
                                        }
                                    }).execute(
                                            new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                                            new Pair<>("visibility", pointVisibleSwitch.isChecked() ? "1" : "0")
                                    );
                                }
                            });
                        }

                        {
                            // Same load, attach and revert pattern as the point switch, with its
                            // own flag, endpoint and captured listener.
                            membershipVisibleSwitch.setChecked(data.getString("shop_customer_membership_number_visibility").equals("1"));
                            membershipVisibleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                    loadingProgressBar.setVisibility(View.VISIBLE);
                                    backButton.setVisibility(View.GONE);
                                    membershipVisibleSwitch.setEnabled(false);
                                    final CompoundButton.OnCheckedChangeListener listener = this;
                                    new ServiceAdapter("customer_setting/update_shop_customer_membership_number_visibility", true, new ServiceAdapter.Listener() {
                                        @Override
                                        public void onComplete(String result, JSONObject returnData) {
                                            loadingProgressBar.setVisibility(View.GONE);
                                            backButton.setVisibility(View.VISIBLE);
                                            if (!result.equals("SUCCESS")) {
                                                // The listener is off during the following
                                                // setChecked, so reverting the membership switch
                                                // sends no second request.
                                                membershipVisibleSwitch.setOnCheckedChangeListener(null);
                                                membershipVisibleSwitch.setChecked(!membershipVisibleSwitch.isChecked());
                                                membershipVisibleSwitch.setOnCheckedChangeListener(listener);
                                                Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                                            }
                                            membershipVisibleSwitch.setEnabled(true);
                                        }
                                    }).execute(
                                            new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                                            new Pair<>("visibility", membershipVisibleSwitch.isChecked() ? "1" : "0")
                                    );
                                }
                            });
                        }

                        // Finish Function
                        visibilitySection.setVisibility(View.VISIBLE);
                        // This is reached only when both switches were set from the reply, so the
                        // section appears and the indicator goes away together.
                        loadingIndicatorHelper.hideLoadingIndicator();

                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                }
            }
        }).execute(
            new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId())
        );
    }

    //***********************************************************
    // Events
    //***********************************************************
    public void backButtonPress(View view) {
        this.finish();
    }
}
