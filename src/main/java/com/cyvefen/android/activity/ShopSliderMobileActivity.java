/*
 * Manages the mobile home-page slider images of the current shop: it loads and lists them, moves
 * one up, toggles the slider's enabled flag, and opens the add and edit screens. Every request
 * goes through ServiceAdapter and carries the shop id from AppGlobal. itemList is the single list
 * behind the adapter; the load appends to it, move-up reorders it, and the add and edit results
 * change it, each time followed by notifyDataSetChanged. refreshUI then shows either the list or
 * an empty-list message.
 */
package com.cyvefen.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.ShopSliderItemListAdapter;
import com.cyvefen.android.data.ShopSliderItem;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopSliderMobileActivity extends BasicActivity {

    /**
     * Distinct request codes that let onActivityResult tell an edit result from an add result.
     */
    private static final int ACTIVITY_EDIT_SHOP_SLIDER = 193;
    private static final int ACTIVITY_ADD_SHOP_SLIDER = 252;

    private ListView sliderListView;

    /**
     * Shows the loading, empty or failure message over the content area.
     */
    private LoadingIndicatorHelper loadingIndicatorHelper;

    private LinearLayout addButton;
    private Switch enabledSwitch;
    private ProgressBar loadingProgressBar;
    private ImageButton backButton;

    /**
     * The same instance is given to the adapter, so every change must be made on this list and not
     * on a new one.
     */
    private ArrayList<ShopSliderItem> itemList = new ArrayList<>();
    private ShopSliderItemListAdapter sliderListAdapter;

    /**
     * Remembers which item a move-up request concerns until the server answers.
     */
    private ShopSliderItem processingItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_slider_mobile);
        this.sliderListView = findViewById(R.id.shopSliderMobileListView);

        this.loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.shopSliderMobileContentContainer), getLayoutInflater());

        this.addButton = findViewById(R.id.shopSliderMobileAddButton);
        this.enabledSwitch = findViewById(R.id.shopSliderMobileEnabledSwitch);
        this.loadingProgressBar = findViewById(R.id.shopSliderMobileProgressBar);
        this.backButton = findViewById(R.id.shopSliderMobileBackButton);

        // The adapter calls back here for a move-up tap or a tap on an item.
        this.sliderListAdapter = new ShopSliderItemListAdapter(this, itemList, new ShopSliderItemListAdapter.ShopSliderItemListAdapterListener() {
            @Override
            public void sliderItemMoveUp(ShopSliderItem item) {
                processingItem = item;
                // The add and back buttons are blocked until the move-up answer arrives.
                addButton.setEnabled(false);
                loadingProgressBar.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);

                ServiceAdapter moveUpService = new ServiceAdapter("shop_slider_mobile/move_up_slider", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String status, JSONObject content) {
                        if (status.equals("SUCCESS")) {
                            try {
                                if (content.getString("return_data").equals("SUCCESS")) {
                                    // The position is looked up when the answer arrives. Example:
                                    // with [A, B, C], moving B finds index 1 and swaps it with 0,
                                    // giving [B, A, C]; index 0 (already first) or -1 (item gone)
                                    // leaves the list unchanged.
                                    int index = itemList.indexOf(processingItem);
                                    if (index > 0) {
                                        Collections.swap(itemList, index, index - 1);
                                    }
                                    sliderListAdapter.notifyDataSetChanged();
                                } else {
                                    Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_LONG).show();
                        }
                        // Runs whatever the outcome, so the screen is never left locked.
                        addButton.setEnabled(true);
                        loadingProgressBar.setVisibility(View.GONE);
                        backButton.setVisibility(View.VISIBLE);
                    }
                });
                moveUpService.execute(
                        new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<String, String>("shop_slider_id", processingItem.getShopSliderId())
                );
            }

            // The edit screen gets the tapped item and sends back the changed or deleted item.
            @Override
            public void sliderItemClick(ShopSliderItem item) {
                // 进入编辑页面
                Intent intent = new Intent(ShopSliderMobileActivity.this, EditShopSliderActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("sliderItem", item);
                intent.putExtras(bundle);
                startActivityForResult(intent, ACTIVITY_EDIT_SHOP_SLIDER);
            }
        });
        this.sliderListView.setAdapter(sliderListAdapter);

        // 设置Switch
        this.enabledSwitch.setChecked(AppGlobal.getInstance().getShop().getEnableSiteMobileSlider().equals("1"));
        // Attached after the initial setChecked, so setting the stored state sends no request.
        this.enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                loadingProgressBar.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);
                // Disabled so the user cannot toggle again while the update is pending.
                enabledSwitch.setEnabled(false);

                // Kept so the listener can be attached again after a rollback.
                final CompoundButton.OnCheckedChangeListener checkedListener = this;
                ServiceAdapter updateService = new ServiceAdapter("shop_slider_mobile/update_enabled", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String status, JSONObject content) {
                        // Counts as updated only when the status and return_data both equal
                        // SUCCESS; a JSON exception counts as a failure.
                        boolean updated = false;
                        if (status.equals("SUCCESS")) {
                            try {
                                updated = content.getString("return_data").equals("SUCCESS");
                            } catch (Exception e) {
                                updated = false;
                            }
                        }
                        if (updated) {
                            // The state is read from the switch itself; since the switch is
                            // disabled during the request, it still shows the requested state
                            // here.
                            AppGlobal.getInstance().getShop().setEnableSiteMobileSlider(enabledSwitch.isChecked() ? "1" : "0");
                        } else {
                            // The listener is detached around the revert, so that flipping the
                            // switch back does not start another update request.
                            enabledSwitch.setOnCheckedChangeListener(null);
                            enabledSwitch.setChecked(!enabledSwitch.isChecked());
                            enabledSwitch.setOnCheckedChangeListener(checkedListener);
                            Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_LONG).show();
                        }
                        loadingProgressBar.setVisibility(View.GONE);
                        backButton.setVisibility(View.VISIBLE);
                        enabledSwitch.setEnabled(true);
                    }
                });
                // The requested state is read from the switch, which the toggle has already
                // changed; "1" means enabled.
                updateService.execute(
                        new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<String, String>("enable_slider", enabledSwitch.isChecked() ? "1" : "0")
                );
            }
        });

        // Runs after the adapter is attached, so loaded items show in the list.
        loadSliders();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For an edit result, the entry with the matching slider id is replaced on "update" or
        // removed on "delete".
        if (requestCode == ACTIVITY_EDIT_SHOP_SLIDER && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            ShopSliderItem targetItem = (ShopSliderItem) bundle.getSerializable("sliderItem");
            for (ShopSliderItem item : itemList) {
                if (targetItem.getShopSliderId().equals(item.getShopSliderId())) {
                    // A replacement does not change the list size, so the loop goes on; a removal
                    // must break, because iterating on would throw.
                    if (bundle.getString("action").equals("update")) {
                        itemList.set(itemList.indexOf(item), targetItem);
                    } else if (bundle.getString("action").equals("delete")) {
                        itemList.remove(item);
                        break;
                    }
                }
            }
            sliderListAdapter.notifyDataSetChanged();
            refreshUI();
        } else if (requestCode == ACTIVITY_ADD_SHOP_SLIDER && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            ShopSliderItem targetItem = (ShopSliderItem) bundle.getSerializable("sliderItem");
            itemList.add(targetItem);
            sliderListAdapter.notifyDataSetChanged();
            refreshUI();
        }
    }

    /**
     * With zero items, shows the empty-list message without a spinner; otherwise hides the
     * overlay.
     */
    private void refreshUI() {
        if (itemList.size() > 0) {
            loadingIndicatorHelper.hideLoadingIndicator();
        } else {
            loadingIndicatorHelper.showLoadingIndicator("您没有添加任何滚动图片", false);
        }
    }

    /**
     * Appends one ShopSliderItem for each element of return_data and refreshes; a bad status or a
     * parse error shows the failure message instead.
     */
    public void loadSliders() {
        this.loadingIndicatorHelper.showLoadingIndicator("加载中 ...", true);

        ServiceAdapter service = new ServiceAdapter("shop_slider_mobile/get_sliders", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject content) {
                if (status.equals("SUCCESS")) {
                    try {
                        JSONArray returnData = content.getJSONArray("return_data");
                        for (int i = 0; i < returnData.length(); i++) {
                            JSONObject obj = returnData.getJSONObject(i);
                            ShopSliderItem item = new ShopSliderItem(obj);
                            // The list is not cleared first, so each call adds to what it already
                            // holds.
                            itemList.add(item);
                        }
                        sliderListAdapter.notifyDataSetChanged();
                        refreshUI();
                    } catch (Exception e) {
                        loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                    }
                } else {
                    loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                }
            }
        });
        service.execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()));
    }

    public void backButtonPress(View view) {
        finish();
    }

    public void addButtonPress(View view) {
        Intent intent = new Intent(this, AddShopSliderActivity.class);
        // The key tells the add screen which slider the new image joins.
        intent.putExtra("sliderKey", "SITE_MOBILE_HOME");
        startActivityForResult(intent, ACTIVITY_ADD_SHOP_SLIDER);
    }
}
