/*
 * Shows whether the shop's minimum order amount is turned on and lets the user switch it through a
 * context menu. loadData fills enableValue from the "minimum_order_amount/load" service.
 * enableValue is a "1"/"0" string that every method shares, and refreshUI turns it into the status
 * text and shows or hides the settings section. Picking a context menu item changes enableValue
 * and the screen at once, then sends the new value to the server. If the call does not return
 * SUCCESS, the earlier value is restored. The settings button opens
 * EditMinimumOrderAmountActivity.
 */
package com.cyvefen.android.activity.orderPageConfig;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;

import org.json.JSONObject;

public class MinimumOrderAmountActivity extends AppCompatActivity {

    private LoadingIndicatorHelper loadingIndicatorHelper;

    private LinearLayout minimumOrderAmountContentView;
    private ProgressBar loadingProgressBar;
    private ImageButton backButton;

    private TextView enableText;
    private LinearLayout settingsSection;

    /**
     * Server flag: "1" means enabled and any other string means not enabled. It stays null until
     * loadData succeeds.
     */
    private String enableValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_minimum_order_amount);

        // The indicator is drawn inside the content container, over the content view, which
        // loadData hides while the request runs.
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.minimumOrderAmountContentContainer), getLayoutInflater());
        minimumOrderAmountContentView = (LinearLayout) findViewById(R.id.minimumOrderAmountContentView);
        loadingProgressBar = (ProgressBar) findViewById(R.id.minimumOrderAmountProgressBar);
        backButton = (ImageButton) findViewById(R.id.minimumOrderAmountBackButton);

        enableText = (TextView) findViewById(R.id.minimumOrderAmountEnableText);
        settingsSection = (LinearLayout) findViewById(R.id.minimumOrderAmountSettingSection);

        // The content stays hidden until the server answers, so the enable row cannot be used
        // before enableValue is known.
        loadData();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // All three items carry the pressed view's id, so onContextItemSelected can tell them
        // apart only by title.
        menu.add(0, v.getId(), 0, "关闭");
        menu.add(0, v.getId(), 0, "开启");
        menu.add(0, v.getId(), 0, "返回");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The back item just closes the menu, with no change and no server call.
        if (item.getTitle().toString().equals("取消") || item.getTitle().toString().equals("返回")) {
            return true;
        }

        // previousValue is kept for the callback so a failed save can roll back to it. Any title
        // other than "开启" (here "关闭") sets "0".
        final String previousValue = enableValue;
        if (item.getTitle().equals("开启")) {
            enableValue = "1";
        } else {
            enableValue = "0";
        }

        // While the request runs the spinner shows and the back button is hidden, until the
        // callback restores both.
        loadingProgressBar.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.GONE);

        new ServiceAdapter("minimum_order_amount/enable_minimum_order_amount", true, new ServiceAdapter.Listener() {

            @Override
            public void onComplete(String result, JSONObject results) {
                loadingProgressBar.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);

                // On failure the previous value comes back. The null check skips refreshUI when
                // nothing had loaded before the change.
                if (!result.equals("SUCCESS")) {
                    enableValue = previousValue;
                    if (enableValue != null) {
                        refreshUI();
                    }
                    Toast.makeText(getApplicationContext(), "设置失败", Toast.LENGTH_LONG).show();
                }
            }
        }).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair("enable_minimum_order_amount", enableValue));

        // This runs right after the request is started and before its callback, so the screen
        // shows the new state while the save is still pending.
        refreshUI();

        return true;
    }

    private void loadData() {
        minimumOrderAmountContentView.setVisibility(View.GONE);
        loadingIndicatorHelper.showLoadingIndicator("加载中 ...", true);

        new ServiceAdapter("minimum_order_amount/load", true, new ServiceAdapter.Listener() {

            @Override
            public void onComplete(String result, JSONObject results) {

                if (result.equals("SUCCESS")) {
                    try {
                        // The response is expected as {"return_data":
                        // {"enable_minimum_order_amount": ...}}. A missing key throws into the
                        // catch, which leaves the content hidden and the indicator showing.
                        JSONObject data = results.getJSONObject("return_data");

                        enableValue = data.getString("enable_minimum_order_amount");

                        minimumOrderAmountContentView.setVisibility(View.VISIBLE);
                        loadingIndicatorHelper.hideLoadingIndicator();

                        refreshUI();

                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                }
            }
        }).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()));
    }

    private void refreshUI() {
        // Only the exact string "1" counts as enabled. "0" or any other value shows "未开启" and
        // hides the settings section.
        if (enableValue.equals("1")) {
            enableText.setText("开启");
            settingsSection.setVisibility(View.VISIBLE);
        } else {
            enableText.setText("未开启");
            settingsSection.setVisibility(View.GONE);
        }
    }

    public void backButtonPress(View v) {
        finish();
    }

    public void enableButtonPress(View v) {
        // Registering, opening and then unregistering shows the menu for this press only, so a
        // later long press on the button does not open it.
        registerForContextMenu(v);
        openContextMenu(v);
        unregisterForContextMenu(v);
    }

    public void settingsButtonPress(View v) {
        // The edit screen is started without a result, so nothing here refreshes when it returns.
        startActivity(new Intent(this, EditMinimumOrderAmountActivity.class));
    }
}
