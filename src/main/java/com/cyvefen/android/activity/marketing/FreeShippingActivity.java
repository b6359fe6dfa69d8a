/*
 * Shows and changes the shop's free-shipping mode, which is kept on the shared shop object from
 * AppGlobal. The modes "AMOUNT", "ITEMS" and "WEIGHT" each have their own labels, and any other
 * value is shown as off. refreshUI reads the mode to set the labels and to show or hide the
 * settings and excluded-item sections. Choosing a context menu entry writes the new mode to the
 * shop, sends it with the shop id, and refreshes the screen at once; if the request fails, the
 * earlier mode is put back. The settings and excluded-item buttons open their own activities.
 */
package com.cyvefen.android.activity.marketing;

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
import com.cyvefen.android.adapter.ServiceAdapter;

import org.json.JSONObject;

public class FreeShippingActivity extends AppCompatActivity {

    /**
     * The progress bar and back button swap visibility while an update request runs, so the back
     * button is hidden until the listener answers.
     */
    private ProgressBar loadingProgressBar;
    private ImageButton backButton;

    private TextView methodText, settingsText;
    private LinearLayout settingsSection, excludedItemSection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_free_shipping);

        loadingProgressBar = (ProgressBar)findViewById(R.id.freeShippingProgressBar);
        backButton = (ImageButton)findViewById(R.id.freeShippingBackButton);

        methodText = (TextView)findViewById(R.id.freeShippingMethodText);
        settingsSection = (LinearLayout)findViewById(R.id.freeShippingSettingSection);
        settingsText = (TextView)findViewById(R.id.freeShippingSettingText);
        excludedItemSection = (LinearLayout)findViewById(R.id.freeShippingExcludedItemSection);

        refreshUI();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Entries are matched by title text in onContextItemSelected, so a title changed here must
        // also be changed there.
        menu.add(Menu.NONE, v.getId(), 0, "关闭");
        menu.add(Menu.NONE, v.getId(), 0, "订单满金额免运费");
        menu.add(Menu.NONE, v.getId(), 0, "订单满商品数量免运费");
        menu.add(Menu.NONE, v.getId(), 0, "订单满重量免运费");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getTitle().toString().equals("取消") == true) {
            return true;
        }
        // The shared shop is changed before the request. If the server call fails, the listener
        // puts the previous mode back.
        final String previousMode = AppGlobal.getInstance().getShop().getFreeShipping();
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
        backButton.setVisibility(View.GONE);
        // The request reads the mode back from the shop, so it sends the value set just above.
        new ServiceAdapter("free_shipping/update_free_shipping", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject result) {
                loadingProgressBar.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                // Only the transport status is checked; on success nothing more is needed, because
                // the screen already shows the new mode.
                if (!status.equals("SUCCESS")) {
                    AppGlobal.getInstance().getShop().setFreeShipping(previousMode);
                    refreshUI();
                    Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                }
            }
        }).execute(new Pair<String,String>("shop_id",AppGlobal.getInstance().getShop().getShopId()),
                new Pair<String,String>("free_shipping",AppGlobal.getInstance().getShop().getFreeShipping()));
        // Shows the chosen mode straight away; the listener's own refresh replaces it with the
        // earlier mode if the request fails.
        refreshUI();
        return true;
    }

    private void refreshUI() {
        // Any value other than the three named modes, "DISABLED" included, falls to the last
        // branch, which shows the off label and hides both sections.
        if (AppGlobal.getInstance().getShop().getFreeShipping().equals("AMOUNT")) {
            methodText.setText("订单满金额免运费");
            settingsText.setText("满金额免运费设置");
            settingsSection.setVisibility(View.VISIBLE);
            excludedItemSection.setVisibility(View.VISIBLE);
        }
        else if (AppGlobal.getInstance().getShop().getFreeShipping().equals("ITEMS")) {
            methodText.setText("订单满商品数量免运费");
            settingsText.setText("满商品数量免运费设置");
            settingsSection.setVisibility(View.VISIBLE);
            excludedItemSection.setVisibility(View.VISIBLE);
        }
        else if (AppGlobal.getInstance().getShop().getFreeShipping().equals("WEIGHT")) {
            methodText.setText("订单满重量免运费");
            settingsText.setText("满重量免运费设置");
            settingsSection.setVisibility(View.VISIBLE);
            excludedItemSection.setVisibility(View.VISIBLE);
        }
        else {
            methodText.setText("关闭");
            settingsText.setText("");
            settingsSection.setVisibility(View.GONE);
            excludedItemSection.setVisibility(View.GONE);
        }
    }

    public void backButtonPress(View view) {
        finish();
    }

    public void methodButtonPress(View view) {
        // Registering only around this call makes the mode menu open on tap without leaving the
        // view registered for long presses.
        registerForContextMenu(view);
        openContextMenu(view);
        unregisterForContextMenu(view);
    }

    public void settingsButtonPress(View view) {
        // Opens with no extras; the request carries nothing from this screen.
        Intent intent = new Intent(this, EditFreeShippingActivity.class);
        startActivity(intent);
    }

    public void excludedItemButtonPress(View view) {
        Intent intent = new Intent(this, FreeShippingExcludedItemActivity.class);
        startActivity(intent);
    }
}
