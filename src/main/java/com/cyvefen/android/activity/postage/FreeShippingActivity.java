/*
 * Shows the shop's current free-shipping rule and lets the user switch it from a context menu,
 * sending each change to the server. refreshUI reads the rule from the shared shop object in
 * AppGlobal and sets the method label, the settings label and whether the settings section shows.
 * It runs when the screen is created and after every change. Choosing a menu entry writes the new
 * rule into the shop object first, then sends it with the shop id to
 * free_shipping/update_free_shipping, and redraws without waiting for the reply. The settings
 * button opens EditFreeShippingActivity.
 */
package com.cyvefen.android.activity.postage;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;

import org.json.JSONObject;

public class FreeShippingActivity extends AppCompatActivity {

    private ImageButton backButton;
    private LinearLayout settingsSection;

    private TextView methodText;
    private TextView settingsText;

    private ProgressBar loadingProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_free_shipping);

        loadingProgressBar = findViewById(R.id.freeShippingProgressBar);

        backButton = findViewById(R.id.freeShippingBackButton);

        methodText = findViewById(R.id.freeShippingMethodText);
        settingsSection = findViewById(R.id.freeShippingSettingSection);
        settingsText = findViewById(R.id.freeShippingSettingText);

        // refreshUI writes into methodText, settingsText and settingsSection, so it must run only
        // after all three are looked up above; called earlier it would hit null fields.
        refreshUI();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Every entry reuses the clicked view's id as its item id, so onContextItemSelected can
        // tell entries apart only by title; these titles must match the strings compared there
        // exactly.
        menu.add(Menu.NONE, v.getId(), Menu.NONE, "关闭");
        menu.add(Menu.NONE, v.getId(), Menu.NONE, "订单满金额免运费");
        menu.add(Menu.NONE, v.getId(), Menu.NONE, "订单满商品数量免运费");
        menu.add(Menu.NONE, v.getId(), Menu.NONE, "订单满重量免运费");
    }

    /**
     * Maps the chosen title to a rule code: the three rule titles give AMOUNT, ITEMS and WEIGHT,
     * and any other title, such as the first entry 关闭, gives DISABLED. Returns true on every path,
     * so the selection always counts as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getTitle().toString().equals("取消")) {

        } else {
            // The old rule is captured before the shop object is overwritten, so the failure
            // callback can put it back.
            final String previousRule = AppGlobal.getInstance().getShop().getFreeShipping();
            if (item.getTitle().equals("订单满金额免运费")) {
                AppGlobal.getInstance().getShop().setFreeShipping("AMOUNT");
            } else if (item.getTitle().equals("订单满商品数量免运费")) {
                AppGlobal.getInstance().getShop().setFreeShipping("ITEMS");
            } else if (item.getTitle().equals("订单满重量免运费")) {
                AppGlobal.getInstance().getShop().setFreeShipping("WEIGHT");
            } else {
                AppGlobal.getInstance().getShop().setFreeShipping("DISABLED");
            }

            loadingProgressBar.setVisibility(View.VISIBLE);
            // The back button stays hidden until the request completes. onComplete restores it
            // whatever the result, and on failure the previous rule as well.
            backButton.setVisibility(View.GONE);
            // create the update_free_shipping listener
            // overwrite the listener callback method
            ServiceAdapter.Listener updateFreeShippingCallback = new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String result, JSONObject returnData) {
                    // Runs on success and on failure alike; on success nothing more is needed,
                    // because the shop object and the screen already hold the new rule.
                    loadingProgressBar.setVisibility(View.GONE);
                    backButton.setVisibility(View.VISIBLE);
                    if (!result.equals("SUCCESS")) {
                        AppGlobal.getInstance().getShop().setFreeShipping(previousRule);
                        refreshUI();
                        Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                    }
                }
            };

            // create the update free shipping service request
            ServiceAdapter updateFreeShippingRequest = new ServiceAdapter("free_shipping/update_free_shipping", true, updateFreeShippingCallback);

            // prepare the data with key/value pairs
            Pair<String, String> updateFreeShippingData[] = new Pair[2];
            updateFreeShippingData[0] = new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId());
            // The rule sent is read back from the shop object, so it is whatever value the branch
            // above just stored.
            updateFreeShippingData[1] = new Pair<String, String>("free_shipping", AppGlobal.getInstance().getShop().getFreeShipping());

            // start the service request with data
            updateFreeShippingRequest.execute(updateFreeShippingData);

            // Redraws right after sending, and a failed reply redraws again with the restored
            // rule. Example: switching from AMOUNT to WEIGHT shows 订单满重量免运费 at once, and shows
            // 订单满金额免运费 again if the server answers anything but SUCCESS.
            refreshUI();
        }
        return true;
    }

    /**
     * AMOUNT, ITEMS and WEIGHT each set a method label and a matching settings label, and show the
     * settings section. Any other value, DISABLED included, shows 关闭, clears the settings label
     * and hides the section with GONE, so it takes no space. getFreeShipping must not return null,
     * since equals is called on its result.
     */
    private void refreshUI() {
        if (AppGlobal.getInstance().getShop().getFreeShipping().equals("AMOUNT")) {
            methodText.setText("订单满金额免运费");
            settingsText.setText("满金额免运费设置");
            settingsSection.setVisibility(View.VISIBLE);
        } else if (AppGlobal.getInstance().getShop().getFreeShipping().equals("ITEMS")) {
            methodText.setText("订单满商品数量免运费");
            settingsText.setText("满商品数量免运费设置");
            settingsSection.setVisibility(View.VISIBLE);
        } else if (AppGlobal.getInstance().getShop().getFreeShipping().equals("WEIGHT")) {
            methodText.setText("订单满重量免运费");
            settingsText.setText("满重量免运费设置");
            settingsSection.setVisibility(View.VISIBLE);
        } else {
            methodText.setText("关闭");
            settingsText.setText("");
            settingsSection.setVisibility(View.GONE);
        }
    }

    public void backButtonPress(View v) {
        finish();
    }

    /**
     * Registers the view only long enough to open the menu, then unregisters it, so a long press
     * on the button does not open the menu by itself.
     */
    public void methodButtonPress(View v) {
        registerForContextMenu(v);
        openContextMenu(v);
        unregisterForContextMenu(v);
    }

    public void settingsButtonPress(View v) {
        Intent editFreeShippingIntent = new Intent(this, EditFreeShippingActivity.class);
        startActivity(editFreeShippingIntent);
    }
}
