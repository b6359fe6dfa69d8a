/*
 * Shows the shop's postage settings: the calculation method, the number of delivery regions and a
 * switch for pickup, with buttons that open the screens editing each one. loadData fetches the
 * method and regions from postage_setting/load and reveals the content only on success. refreshUI
 * turns postageMethod and deliveryRegionList into labels. The pickup switch uses the shop in
 * AppGlobal as the stored flag: each toggle sends postage_setting/update_enable_pick_up, and the
 * reply handler resets the switch and the pickup section from that flag. The calculate and region
 * screens are started for a result, and onActivityResult stores the values they return before
 * refreshing.
 */
package com.cyvefen.android.activity.postage;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.Endpoints;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.DeliveryRegionItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * PostageSettingActivity
 *
 * 运费设置
 */
public class PostageSettingActivity extends BasicActivity {
    /**
     * Request code matched in onActivityResult for the calculation method screen.
     */
    private static final int ACTIVITY_POSTAGE_CALCULATE = 727;
    /**
     * Request code matched in onActivityResult for the delivery region screen.
     */
    private static final int ACTIVITY_DELIVERY_REGIONS = 338;

    /**
     * Hidden while loading and shown only after a successful load.
     */
    private LinearLayout postageSettingContentView;
    private LinearLayout pickupLocationSection;
    private Switch enablePickupSwitch;

    private TextView postageMethodText;
    private TextView deliveryRegionCountText;

    private ProgressBar loadingProgressBar;
    private ImageButton backButton;

    private LoadingIndicatorHelper loadingIndicatorHelper;

    /**
     * Gives refreshUI a non-null code before loadData finishes.
     */
    private String postageMethod = "DISABLED"; // 默认运费关闭
    /**
     * loadData appends to this list; a result from the region screen replaces the whole reference.
     */
    private ArrayList<DeliveryRegionItem> deliveryRegionList = new ArrayList<DeliveryRegionItem>();

    /**
     * Activity Lifecycle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_postage_setting);

        // UI
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.postageSettingContentContainer), getLayoutInflater());

        postageSettingContentView = (LinearLayout) findViewById(R.id.postageSettingContentView);

        loadingProgressBar = (ProgressBar) findViewById(R.id.postageSettingProgressBar);
        backButton = (ImageButton) findViewById(R.id.postageSettingBackButton);

        postageMethodText = (TextView) findViewById(R.id.postageSettingPostageCalculateText);
        deliveryRegionCountText = (TextView) findViewById(R.id.postageSettingRegionCountText);

        enablePickupSwitch = (Switch) findViewById(R.id.postageSettingEnablePickupSwitch);
        pickupLocationSection = (LinearLayout) findViewById(R.id.postageSettingPickupLocationSection);

        // Set before the listener is attached, so the initial state sends no request; only a
        // stored "1" means checked.
        enablePickupSwitch.setChecked(AppGlobal.getInstance().getShop().getEnablePickUp().equals("1") ?  true : false);
        enablePickupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Nothing to send when the switch already matches the stored flag.
                if ((isChecked ? "1" : "0").equals(AppGlobal.getInstance().getShop().getEnablePickUp())) {
                    return;
                }
                // Disabling the switch stops a second toggle while this request is in flight.
                loadingProgressBar.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);
                enablePickupSwitch.setEnabled(false);

                new ServiceAdapter("postage_setting/update_enable_pick_up", true, new ServiceAdapter.Listener() {
                    @Override public void onComplete(String status, JSONObject json) {
                        if (status.equals("SUCCESS")) {
                            try {
                                String result = json.getString("return_data");
                                if (result.equals("SUCCESS")) {
                                    // The flag is stored before the setChecked calls below; those
                                    // calls re-enter the listener, and because the switch then
                                    // matches the flag, the guard returns without sending, e.g.
                                    // stored "0", failed save, setChecked(false) triggers the
                                    // listener, "0" equals "0", and nothing is sent.
                                    AppGlobal.getInstance().getShop().setEnablePickUp(enablePickupSwitch.isChecked() ? "1" : "0");

                                    // 同步开关状态
                                    enablePickupSwitch.setChecked(AppGlobal.getInstance().getShop().getEnablePickUp().equals("1"));
                                }
                            } catch (Exception e) {
                                // 恢复开关状态
                                enablePickupSwitch.setChecked(AppGlobal.getInstance().getShop().getEnablePickUp().equals("1"));
                            }
                        }

                        // 恢复开关状态
                        enablePickupSwitch.setChecked(AppGlobal.getInstance().getShop().getEnablePickUp().equals("1"));

                        loadingProgressBar.setVisibility(View.GONE);
                        backButton.setVisibility(View.VISIBLE);
                        enablePickupSwitch.setEnabled(true);

                        // The section follows the stored flag, so after a failed save it keeps its
                        // previous visibility.
                        pickupLocationSection.setVisibility(AppGlobal.getInstance().getShop().getEnablePickUp().equals("1") ?  View.VISIBLE : View.GONE);
                    }
                }).execute(
                        new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair("enable_pick_up", enablePickupSwitch.isChecked() ? "1" : "0")
                );
            }
        });

        // The same rule as in the reply handler, applied once at startup.
        pickupLocationSection.setVisibility(AppGlobal.getInstance().getShop().getEnablePickUp().equals("1") ?  View.VISIBLE : View.GONE);

        loadData();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case ACTIVITY_DELIVERY_REGIONS: {
                if (resultCode == RESULT_OK) {
                    // 更新数据
                    Bundle extras = data.getExtras();
                    // The region screen's list replaces this one entirely rather than being
                    // merged.
                    deliveryRegionList = (ArrayList<DeliveryRegionItem>) extras.getSerializable("deliveryRegions");

                    refreshUI();
                }
                break;
            }
            case ACTIVITY_POSTAGE_CALCULATE: {
                if (resultCode == RESULT_OK) {
                    // 更新数据
                    Bundle extras = data.getExtras();
                    // PostageCalculateActivity always returns RESULT_OK with its current code, so
                    // this runs on every normal exit from that screen.
                    postageMethod = extras.getString("calculateMethod");

                    refreshUI();
                }
                break;
            }
            default:
                // Any other request code only refreshes the labels from the current values.
                refreshUI();
        }
    }

    //----------------------------------------------------------------------------------------------
    // UI 逻辑
    //----------------------------------------------------------------------------------------------

    private void loadData() {
        // Keeps the content hidden until the data has loaded.
        postageSettingContentView.setVisibility(View.GONE);
        loadingIndicatorHelper.showLoadingIndicator("加载中 ...", true);

        new ServiceAdapter("postage_setting/load", true, new ServiceAdapter.Listener() {
            @Override public void onComplete(String status, JSONObject json) {
                if (status.equals("SUCCESS")) {
                    try {
                        JSONObject resData = json.getJSONObject("return_data");
                        // 运费计算方式
                        postageMethod = resData.getString("postage_calculation_method");

                        // 运达区域
                        JSONArray regionArray = resData.getJSONArray("delivery_regions");
                        // Appends each region in the order the server returned them.
                        for (int i = 0; i < regionArray.length(); i++) {
                            DeliveryRegionItem deliveryRegionItem = new DeliveryRegionItem(regionArray.getJSONObject(i));
                            deliveryRegionList.add(deliveryRegionItem);
                        }

                        // 刷新 UI
                        postageSettingContentView.setVisibility(View.VISIBLE);
                        loadingIndicatorHelper.hideLoadingIndicator();
                        refreshUI();
                    } catch (Exception e) {
                        // hideLoadingIndicator is not called on this path, and the content view
                        // stays hidden.
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                }
            }
        }).execute(
                new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId())
        );
    }

    private void refreshUI() {
        // Overwritten by the known codes below; an unrecognized code keeps this "未设置" text.
        postageMethodText.setText("未设置");
        if (postageMethod.equals("DISABLED")) {
            postageMethodText.setText("关闭");
        } else if (postageMethod.equals("ITEM")) {
            postageMethodText.setText("按商品运费计算");
        } else if (postageMethod.equals("FLAT")) {
            postageMethodText.setText("固定运费");
        } else if (postageMethod.equals("WEIGHT")) {
            postageMethodText.setText("按重量计算");
        }

        // For example, an empty list shows "未设置", and three regions show "3".
        deliveryRegionCountText.setText(deliveryRegionList.size() == 0 ? "未设置" : String.valueOf(deliveryRegionList.size()));
    }

    //----------------------------------------------------------------------------------------------
    // UI 响应
    //----------------------------------------------------------------------------------------------

    public void backButtonPress(View view) {
        finish();
    }

    public void deliveryRegionButtonButtonPress(View view) {
        Intent intent = new Intent(this, DeliveryRegionActivity.class);
        Bundle bundle = new Bundle();
        // The current list is passed along; the region screen's result replaces it in
        // onActivityResult.
        bundle.putSerializable("deliveryRegions", deliveryRegionList);
        intent.putExtras(bundle);

        startActivityForResult(intent, ACTIVITY_DELIVERY_REGIONS);
    }

    public void postageRuleButtonPress(View view) {
        Intent intent = new Intent(this, PostageCalculateActivity.class);
        Bundle bundle = new Bundle();
        // PostageCalculateActivity reads this extra in onCreate and needs it to be non-null.
        bundle.putString("calculateMethod", postageMethod);
        intent.putExtras(bundle);

        startActivityForResult(intent, ACTIVITY_POSTAGE_CALCULATE);
    }

    public void pickupLocationButtonPress(View view) {
        Intent intent = new Intent(this, PickupLocationActivity.class);
        // Started without a result, so pickup location changes do not update anything on this
        // screen.
        startActivity(intent);
    }

    public void introductionButtonPress(View view) {
        // Opens the calculation-rule manual page in a browser via ACTION_VIEW, using the base URL
        // from Endpoints.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Endpoints.getOfficialWebsiteURL() + "/manual/delivery/calc_rule.php"));
        startActivity(browserIntent);
    }
}
