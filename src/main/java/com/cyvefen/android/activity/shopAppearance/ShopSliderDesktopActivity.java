/*
 * Manages the desktop-site home slider images for the current shop. loadSliders fills itemList
 * from the server, and the list view shows it through ShopSliderItemListAdapter, which calls back
 * here to move an item up or open it for editing. The add and edit screens are started for a
 * result, and onActivityResult merges the returned item into itemList before refreshUI chooses
 * between the list and an empty-state message. A switch sends the shop's desktop slider flag to
 * the server and copies it into the shop object held by AppGlobal. While a request runs, the
 * on-screen back button stays hidden until the callback restores it.
 */
package com.cyvefen.android.activity.shopAppearance;

import android.app.Activity;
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
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.adapter.ShopSliderItemListAdapter;
import com.cyvefen.android.data.ShopSliderItem;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopSliderDesktopActivity extends BasicActivity {

    private ListView sliderListView;
    private LoadingIndicatorHelper loadingIndicatorHelper;
    /**
     * Same list instance the adapter was built with; every change to it in this class is followed
     * by notifyDataSetChanged so the list view redraws.
     */
    private ArrayList<ShopSliderItem> itemList = new ArrayList<ShopSliderItem>();
    private LinearLayout addButton;
    private Switch enabledSwitch;
    private ProgressBar loadingProgressBar;
    private ImageButton backButton;
    /**
     * Item whose move-up request is in flight. The completion callback reads this field, not its
     * own parameter, so it always refers to the item pressed last.
     */
    private ShopSliderItem processingItem;

    /**
     * Request codes that let onActivityResult tell an edit result from an add result; they only
     * need to differ from each other.
     */
    private static final int ACTIVITY_EDIT_SHOP_SLIDER = 193;
    private static final int ACTIVITY_ADD_SHOP_SLIDER = 252;
    
    private ShopSliderItemListAdapter sliderListAdapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_slider_desktop);

        this.sliderListView = (ListView) findViewById(R.id.shopSliderDesktopListView);
        this.loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.shopSliderDesktopContentContainer), getLayoutInflater());
        this.addButton = (LinearLayout)findViewById(R.id.shopSliderDesktopAddButton);
        this.enabledSwitch = (Switch)findViewById(R.id.shopSliderDesktopEnabledSwitch);
        this.loadingProgressBar = (ProgressBar)findViewById(R.id.shopSliderDesktopProgressBar);
        this.backButton = (ImageButton)findViewById(R.id.shopSliderDesktopBackButton);

        this.sliderListAdapter = new ShopSliderItemListAdapter(this,this.itemList,new ShopSliderItemListAdapter.ShopSliderItemListAdapterListener() {
            @Override
            public void sliderItemMoveUp(final ShopSliderItem item) {
                ShopSliderDesktopActivity.this.processingItem = item;
                ShopSliderDesktopActivity.this.addButton.setEnabled(false);
                ShopSliderDesktopActivity.this.loadingProgressBar.setVisibility(View.VISIBLE);
                ShopSliderDesktopActivity.this.backButton.setVisibility(View.GONE);

                ServiceAdapter serviceAdapter = new ServiceAdapter("shop_slider_desktop/move_up_slider", true, new ServiceAdapter.Listener() {
                    public void onComplete(String status, JSONObject data) {
                        if (status.equals("SUCCESS"))
                        {
                            try {

                                if (data.getString("return_data").equals("SUCCESS"))
                                {
                                    // indexOf gives 0 for the top item and -1 if the item has
                                    // since been removed, and neither case swaps. For index 3,
                                    // positions 3 and 2 trade places.
                                    int currentIndex = ShopSliderDesktopActivity.this.itemList.indexOf(ShopSliderDesktopActivity.this.processingItem);
                                    if (currentIndex > 0) {
                                        Collections.swap(ShopSliderDesktopActivity.this.itemList,currentIndex,currentIndex - 1);
                                    }
                                    ShopSliderDesktopActivity.this.sliderListAdapter.notifyDataSetChanged();
                                } else {
                                    // Shows "operation failed" when the call succeeds but the
                                    // server reports anything other than SUCCESS. A missing
                                    // return_data key makes getString throw into the catch below,
                                    // which shows the same message.
                                    Toast toast = Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            } catch (Exception e) {
                                Toast toast = Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                        else
                        {
                            Toast toast = Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_LONG);
                            toast.show();
                        }
                        // Runs after every outcome, so the add button and back button come back
                        // whether the move worked or not.
                        ShopSliderDesktopActivity.this.addButton.setEnabled(true);
                        ShopSliderDesktopActivity.this.loadingProgressBar.setVisibility(View.GONE);
                        ShopSliderDesktopActivity.this.backButton.setVisibility(View.VISIBLE);
                    }
                });
                serviceAdapter.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair("shop_slider_id", ShopSliderDesktopActivity.this.processingItem.getShopSliderId()));

            }

            @Override
            public void sliderItemClick(ShopSliderItem item)
            {
                Intent intent = new Intent(ShopSliderDesktopActivity.this, EditShopSliderActivity.class);
                Bundle b = new Bundle();
                b.putSerializable("sliderItem", item);
                intent.putExtras(b);
                startActivityForResult(intent, ACTIVITY_EDIT_SHOP_SLIDER);
            }
        });
        this.sliderListView.setAdapter(this.sliderListAdapter);

        // This runs before the listener is attached, so seeding the switch from the stored flag
        // sends no request. The switch is on only when the flag equals "1".
        this.enabledSwitch.setChecked(AppGlobal.getInstance().getShop().getEnableSiteDesktopSlider().equals("1"));

        this.enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Show waiting indicator
                ShopSliderDesktopActivity.this.loadingProgressBar.setVisibility(View.VISIBLE);
                ShopSliderDesktopActivity.this.backButton.setVisibility(View.GONE);
                // With the switch disabled, the user can't toggle it again mid-request, so its
                // state still matches the value sent until the callback runs.
                ShopSliderDesktopActivity.this.enabledSwitch.setEnabled(false);


                // Kept so the failure branch can detach this listener and then reattach it around
                // its own setChecked call.
                final CompoundButton.OnCheckedChangeListener checkedListener = this;
                // Send the new enabled state to the server
                ServiceAdapter serviceAdapter = new ServiceAdapter("shop_slider_desktop/update_enabled", true, new ServiceAdapter.Listener() {
                    public void onComplete(String status, JSONObject data) {
                        boolean succeeded = false;
                        if (status.equals("SUCCESS")) {
                            try {
                                // getString throws when return_data is absent, and the catch turns
                                // that into a failure.
                                succeeded = data.getString("return_data").equals("SUCCESS");
                            } catch (Exception e) {
                                succeeded = false;
                            }
                        }
                        // On success the shop object takes the switch state as "1" or "0", so the
                        // next onCreate seeds the switch from the new value.
                        if (succeeded) {
                            // Update shop object
                            AppGlobal.getInstance().getShop().setEnableSiteDesktopSlider(ShopSliderDesktopActivity.this.enabledSwitch.isChecked() ? "1" : "0");
                        } else {
                            // Put the switch back without sending another request
                            ShopSliderDesktopActivity.this.enabledSwitch.setOnCheckedChangeListener(null);
                            // Inverting isChecked restores the state from before the tap, because
                            // the switch stayed disabled for the whole request. Without the detach
                            // above, this call would fire the listener and send the reverted value
                            // to the server.
                            ShopSliderDesktopActivity.this.enabledSwitch.setChecked(!ShopSliderDesktopActivity.this.enabledSwitch.isChecked());
                            ShopSliderDesktopActivity.this.enabledSwitch.setOnCheckedChangeListener(checkedListener);
                            Toast toast = Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_LONG);
                            toast.show();
                        }

                        // Hide waiting indicator
                        ShopSliderDesktopActivity.this.loadingProgressBar.setVisibility(View.GONE);
                        ShopSliderDesktopActivity.this.backButton.setVisibility(View.VISIBLE);
                        ShopSliderDesktopActivity.this.enabledSwitch.setEnabled(true);
                    }
                });
                // The value is read from the switch after the toggle. For example, turning it on
                // sends enable_slider "1".
                serviceAdapter.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),new Pair("enable_slider", ShopSliderDesktopActivity.this.enabledSwitch.isChecked() ? "1" : "0"));

            }
        });

        this.loadSliders();

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == ACTIVITY_EDIT_SHOP_SLIDER) {
            if(resultCode == Activity.RESULT_OK){
                Bundle b = intent.getExtras();
                ShopSliderItem newSliderItem = (ShopSliderItem)b.getSerializable("sliderItem");

                // Matches on shop slider id rather than on the object that was sent to the edit
                // screen.
                for (ShopSliderItem item : this.itemList) {
                    if (newSliderItem.getShopSliderId().equals(item.getShopSliderId())) {
                        if (b.getString("action").equals("update")) {
                            // set replaces the item in place without changing the list size, so
                            // the for-each iterator stays valid and the scan continues.
                            this.itemList.set(this.itemList.indexOf(item),newSliderItem);
                        } else if (b.getString("action").equals("delete")) {
                            // remove changes the list's structure, so the loop must stop here.
                            // Letting the for-each continue can make the ArrayList iterator throw
                            // ConcurrentModificationException.
                            this.itemList.remove(item);
                            break;
                        }
                    }
                }
                this.sliderListAdapter.notifyDataSetChanged();
                refreshUI();
            }
        } else if (requestCode == ACTIVITY_ADD_SHOP_SLIDER) {
            if(resultCode == Activity.RESULT_OK){
                Bundle b = intent.getExtras();
                ShopSliderItem newSliderItem = (ShopSliderItem)b.getSerializable("sliderItem");
                // New items are appended, so they appear at the bottom of the list.
                this.itemList.add(newSliderItem);
                this.sliderListAdapter.notifyDataSetChanged();
                refreshUI();
            }
        }
    }
    
    /**
     * Hides the indicator once itemList holds at least one item. With zero items it shows a "you
     * have not added any slider images" message instead of leaving a blank list.
     */
    private void refreshUI()
    {
        if (this.itemList.size() > 0)
        {
            this.loadingIndicatorHelper.hideLoadingIndicator();
        }
        else
        {
            this.loadingIndicatorHelper.showLoadingIndicator("您没有添加任何滚动图片", false);
        }
    }

    /**
     * Appends each object of return_data to itemList in server order and does not clear the list
     * first; onCreate calls it once. A non-SUCCESS status or any parse error shows "loading
     * failed", and items parsed before the error stay in the list.
     */
    public void loadSliders()
    {
        this.loadingIndicatorHelper.showLoadingIndicator("加载中 ...", true);
        // Get the sliders data from the server
        ServiceAdapter serviceAdapter = new ServiceAdapter("shop_slider_desktop/get_sliders", true, new ServiceAdapter.Listener()
        {
            public void onComplete(String status, JSONObject data) {
                if (status.equals("SUCCESS"))
                {
                    try {
                        JSONArray sliderArr = data.getJSONArray("return_data");
                        for (int i = 0; i < sliderArr.length(); i++){
                            ShopSliderItem sliderItem = new ShopSliderItem(sliderArr.getJSONObject(i));
                            ShopSliderDesktopActivity.this.itemList.add(sliderItem);
                        }
                        ShopSliderDesktopActivity.this.sliderListAdapter.notifyDataSetChanged();
                        refreshUI();

                    } catch (Exception e) {
                        ShopSliderDesktopActivity.this.loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                    }
                }
                else
                {
                    ShopSliderDesktopActivity.this.loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                }
            }
        });
        serviceAdapter.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()));
    }

    /**
     * finish() closes this screen without setting a result.
     */
    public void backButtonPress(View view){

        finish();
    }

    /**
     * The sliderKey extra SITE_DESKTOP_HOME tells the add screen which slider set the new item
     * joins. Its result is handled under ACTIVITY_ADD_SHOP_SLIDER.
     */
    public void addButtonPress(View view) {

        Intent intent = new Intent(this, AddShopSliderActivity.class);
        intent.putExtra("sliderKey","SITE_DESKTOP_HOME");
        startActivityForResult(intent, ACTIVITY_ADD_SHOP_SLIDER);

    }
}
