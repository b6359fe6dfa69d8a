/*
 * Lets the user choose how the shop's postage is calculated and saves the choice to the server as
 * soon as it is picked. The current method code arrives in the "calculateMethod" extra and is kept
 * in methodValue. That value drives both the labels set by refreshUI and which settings screen
 * settingsButtonPress opens. Picking from the context menu opened by methodButtonPress maps the
 * item title to a code, sends postage_calculate/update_postage_calculation_method, and refreshes
 * the labels without waiting for the reply. onBackPressed, also reached from the on-screen back
 * button, returns the final code to the caller.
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

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;

import org.json.JSONObject;

/**
 * PostageCalculateActivity
 *
 * 设置运费计算规则
 */
public class PostageCalculateActivity extends BasicActivity {
    private TextView methodText;
    private LinearLayout settingsSection;
    private TextView settingsText;

    /**
     * Swapped with backButton while a save request is in flight.
     */
    private ProgressBar loadingProgressBar;
    private ImageButton backButton;

    /**
     * "FLAT", "ITEM", "WEIGHT" or "DISABLED" after a menu pick; before that, whatever the caller
     * passed, and refreshUI treats any other value like "DISABLED".
     */
    private String methodValue;

    /**
     * Activity Lifecycle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_postage_calculate);

        // UI
        Bundle extras = getIntent().getExtras();
        // refreshUI calls equals on this value, so the caller must supply the "calculateMethod"
        // extra.
        methodValue = extras.getString("calculateMethod");

        loadingProgressBar = (ProgressBar) findViewById(R.id.postageCalculateProgressBar);
        backButton = (ImageButton) findViewById(R.id.postageCalculateBackButton);
        methodText = (TextView) findViewById(R.id.postageCalculateMethodText);
        settingsSection = (LinearLayout) findViewById(R.id.postageCalculateSettingSection);
        settingsText = (TextView) findViewById(R.id.postageCalculateSettingText);

        refreshUI();
    }

    @Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle("选择运费计算方式");

        // All four items share the clicked view's id as their item id, so onContextItemSelected
        // tells them apart only by title.
        menu.add(Menu.NONE, v.getId(), Menu.NONE, "关闭");
        menu.add(Menu.NONE, v.getId(), Menu.NONE, "按商品运费计算");
        menu.add(Menu.NONE, v.getId(), Menu.NONE, "固定运费");
        menu.add(Menu.NONE, v.getId(), Menu.NONE, "按重量计算");
    }

    @Override public boolean onContextItemSelected(MenuItem item) {
        // Any title other than the three matched below, including "关闭", falls through to
        // "DISABLED".
        if(!item.getTitle().toString().equals("取消")){
            if (item.getTitle().equals("固定运费")) {
                methodValue = "FLAT";
            } else if (item.getTitle().equals("按重量计算")) {
                methodValue = "WEIGHT";
            } else if (item.getTitle().equals("按商品运费计算")) {
                methodValue = "ITEM";
            } else {
                methodValue = "DISABLED";
            }

            // Show progress and hide the back button until the server replies.
            loadingProgressBar.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);

            // 保存设置
            new ServiceAdapter("postage_calculate/update_postage_calculation_method", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String status, JSONObject json) {
                    // Restores the controls on every reply; the status is not examined, and
                    // methodValue keeps the picked code either way.
                    loadingProgressBar.setVisibility(View.GONE);
                    backButton.setVisibility(View.VISIBLE);
                }
            }).execute(
                new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair("postage_calculation_method", methodValue)
            );

            // Runs right after the request starts, so the labels change before the server answers.
            refreshUI();
        }

        // Returning true marks the menu selection as handled.
        return true;
    }

    //----------------------------------------------------------------------------------------------
    // UI 处理
    //----------------------------------------------------------------------------------------------

    /**
     * 系统返回键，或Action Bar返回键
     */
    @Override
    public void onBackPressed()
    {
        // Always returns RESULT_OK with the current code, so PostageSettingActivity updates its
        // label even when nothing changed.
        Bundle bundle = new Bundle();
        bundle.putString("calculateMethod", methodValue);
        Intent intent = new Intent();
        intent.putExtras(bundle);

        setResult(RESULT_OK, intent);
        finish();
    }

    private void refreshUI() {
        // For example, "WEIGHT" shows the weight label and the settings row, while "DISABLED" or
        // an unknown code shows "关闭" and hides the row.
        if (methodValue.equals("FLAT")) {
            methodText.setText("固定运费");

            settingsText.setText("固定运费设置");
            settingsSection.setVisibility(View.VISIBLE);
        } else if (methodValue.equals("ITEM")) {
            methodText.setText("按商品运费计算");

            settingsText.setText("管理商品运费模板");
            settingsSection.setVisibility(View.VISIBLE);
        } else if (methodValue.equals("WEIGHT")) {
            methodText.setText("按重量计算");

            settingsText.setText("重量计算运费设置");
            settingsSection.setVisibility(View.VISIBLE);
        } else {
            methodText.setText("关闭");

            settingsText.setText("");
            settingsSection.setVisibility(View.GONE);
        }
    }

    //----------------------------------------------------------------------------------------------
    // UI 响应
    //----------------------------------------------------------------------------------------------

    public void backButtonPress(View view) {
        onBackPressed();
    }

    public void methodButtonPress(View view) {
        // Registers only for this one opening and unregisters straight after, so the view does not
        // keep a long-press menu.
        registerForContextMenu(view);
        openContextMenu(view);
        unregisterForContextMenu(view);
    }

    public void settingsButtonPress(View view) {
        Intent intent;

        // For "DISABLED" or any other code nothing opens; refreshUI has already hidden the
        // settings section in that case.
        if (methodValue.equals("FLAT")) {
            intent = new Intent(this, EditFlatRatePostageActivity.class);
            startActivity(intent);
        } else if (methodValue.equals("ITEM")) {
            intent = new Intent(this, ItemPostageTemplateActivity.class);
            startActivity(intent);
        } else if (methodValue.equals("WEIGHT")) {
            intent = new Intent(this, EditWeightPostageActivity.class);
            startActivity(intent);
        }
    }

}
