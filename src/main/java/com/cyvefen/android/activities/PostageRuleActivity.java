/*
 * Lets the user pick the shop's postage rule and edit the flat and per-kilogram rates, then saves
 * them through the service. onCreate reads the current rule and rates from the global shop info;
 * the rule button opens a context menu whose choice sets ruleValue, the button text and which one
 * of three rate sections is shown. Saving sends ruleValue and both edit texts to
 * updateShopPostageSettings and locks the form, and mhandler either unlocks it on failure or, on
 * success, writes the same values back into the shop info and closes the screen.
 */
package com.cyvefen.android.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;

public class PostageRuleActivity extends AppCompatActivity {
    /**
     * Starts as the shop info's rule and becomes "FLAT_RATE", "ITEM_POSTAGE", "RATE_PER_KG" or
     * "DISABLED" once a menu item is picked; it is the rule sent on save.
     */
    private String ruleValue;

    private LinearLayout ratePerKGSectionLayout;
    private LinearLayout orderRateSectionLayout;
    private LinearLayout itemPostageSectionLayout;

    private EditText ratePerKGEdit;
    private EditText orderRateEdit;
    private Button saveButton;
    private Button ruleButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_postage_rule);

        ratePerKGEdit = (EditText)findViewById(R.id.postageRuleRatePerKGEdit);
        orderRateEdit = (EditText)findViewById(R.id.postageRuleOrderRateEdit);
        ruleButton = (Button)findViewById(R.id.postageRuleButton);
        saveButton = (Button)findViewById(R.id.postageRuleUpdateButton);
        ratePerKGSectionLayout = (LinearLayout)findViewById(R.id.postageRuleRatePerKGSection);
        orderRateSectionLayout = (LinearLayout)findViewById(R.id.postageRuleOrderRateSection);
        itemPostageSectionLayout = (LinearLayout)findViewById(R.id.postageRuleItemPostageSection);

        ruleValue = AppGlobal.getInstance().getShopInfo().getPostageRule();
        ratePerKGEdit.setText(AppGlobal.getInstance().getShopInfo().getPostagePerKGRate());
        orderRateEdit.setText(AppGlobal.getInstance().getShopInfo().getPostageFlatRate());

        // All sections start hidden, so a rule other than the three named ones, such as
        // "DISABLED", shows none and keeps the button text set just below.
        ratePerKGSectionLayout.setVisibility(View.GONE);
        orderRateSectionLayout.setVisibility(View.GONE);
        itemPostageSectionLayout.setVisibility(View.GONE);

        ruleButton.setText("关闭");
        // Each known rule shows exactly one section and labels the button with the same title its
        // menu item uses, so the button and menu agree.
        if (ruleValue.equals("FLAT_RATE")) {
            ruleButton.setText("固定运费");
            orderRateSectionLayout.setVisibility(View.VISIBLE);
        } else if (ruleValue.equals("ITEM_POSTAGE")) {
            ruleButton.setText("按商品运费计算");
            itemPostageSectionLayout.setVisibility(View.VISIBLE);
        } else if (ruleValue.equals("RATE_PER_KG")) {
            ruleButton.setText("按重量计算");
            ratePerKGSectionLayout.setVisibility(View.VISIBLE);
        }

        ratePerKGEdit.setText(AppGlobal.getInstance().getShopInfo().getPostagePerKGRate());
        orderRateEdit.setText(AppGlobal.getInstance().getShopInfo().getPostageFlatRate());

        // Registration gives the button a context menu, opened by a tap through
        // postageRuleButtonPress as well as by a long press.
        registerForContextMenu(ruleButton);
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("选择币种");
        // All four items share group 0, order 0 and the button's id, so onContextItemSelected
        // tells them apart only by title.
        menu.add(0, v.getId(), 0, "关闭");
        menu.add(0, v.getId(), 0, "固定运费");
        menu.add(0, v.getId(), 0, "按重量计算");
        menu.add(0, v.getId(), 0, "按商品运费计算");
    }

    public boolean onContextItemSelected(MenuItem item) {
        if (!item.getTitle().toString().equals("取消")) {
            // Hides every section before showing the chosen one, so at most one is visible.
            ratePerKGSectionLayout.setVisibility(View.GONE);
            orderRateSectionLayout.setVisibility(View.GONE);
            itemPostageSectionLayout.setVisibility(View.GONE);

            if (item.getTitle().equals("固定运费")) {
                ruleValue = "FLAT_RATE";
                orderRateSectionLayout.setVisibility(View.VISIBLE);
            } else if (item.getTitle().equals("按商品运费计算")) {
                ruleValue = "ITEM_POSTAGE";
                itemPostageSectionLayout.setVisibility(View.VISIBLE);
            } else if (item.getTitle().equals("按重量计算")) {
                ruleValue = "RATE_PER_KG";
                ratePerKGSectionLayout.setVisibility(View.VISIBLE);
            } else {
                // Any other title, here the first menu item, turns postage off.
                ruleValue = "DISABLED";
            }
            // The button shows the picked title, matching the label onCreate uses for the same
            // rule.
            ruleButton.setText(item.getTitle());
        }

        return true;
    }

    public void postageRuleButtonPress(View v) {
        openContextMenu(v);
    }

    public void postageRuleBackButtonPress(View v) {
        finish();
    }

    public void postageRuleUpdateButtonPress(View v) {
        // Both rates are checked and sent whatever the rule, so a hidden section's rate is saved
        // too; text isDouble rejects becomes "0".
        if (!AppGlobal.isDouble(ratePerKGEdit.getText().toString())) {
            ratePerKGEdit.setText("0");
        }
        if (!AppGlobal.isDouble(orderRateEdit.getText().toString())) {
            orderRateEdit.setText("0");
        }
        // Locks the form while the request is out, so the fields copied into the shop info on
        // success are the ones that were sent.
        ratePerKGEdit.setEnabled(false);
        orderRateEdit.setEnabled(false);
        ruleButton.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中 ...");

        ServiceAdapter.updateShopPostageSettings(
                AppGlobal.getInstance().getShopInfo().getShopId(),
                ruleValue,
                orderRateEdit.getText().toString(),
                ratePerKGEdit.getText().toString(),
                mhandler);
    }

    Handler mhandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            String func = b.getString("func");

            // A service error shows a message and unlocks the form so the user can retry.
            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = b.getString("statusError");
                if (statusError == null) {
                    Toast toast = Toast.makeText(PostageRuleActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    AppGlobal.showServiceStatusError(PostageRuleActivity.this, statusError);
                }

                ratePerKGEdit.setEnabled(true);
                orderRateEdit.setEnabled(true);
                ruleButton.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
            } else if (func.equals(ServiceAdapter.RPC_UPDATE_SHOP_POSTAGE_SETTINGS)) {
                // Success is only the literal reply "SUCCESS"; then the shop info takes ruleValue
                // and both rates and the screen closes.
                if (b.getString("retData").equals("SUCCESS")) {
                    AppGlobal.getInstance().getShopInfo().setPostageRule(ruleValue);
                    AppGlobal.getInstance().getShopInfo().setPostagePerKGRate(ratePerKGEdit.getText().toString());
                    AppGlobal.getInstance().getShopInfo().setPostageFlatRate(orderRateEdit.getText().toString());

                    finish();
                } else {
                    // Any other reply restores the form and the button label and shows a failure
                    // toast.
                    ratePerKGEdit.setEnabled(true);
                    orderRateEdit.setEnabled(true);
                    ruleButton.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                    Toast toast = Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
    };

}
