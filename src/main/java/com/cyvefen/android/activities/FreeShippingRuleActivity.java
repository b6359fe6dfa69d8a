/*
 * Lets the user pick one free-shipping rule (item count, order amount, weight, or off) and edit
 * its threshold, then sends the rule and all three thresholds to the service. onCreate loads the
 * current values from the shop info held by AppGlobal and shows only the section for the active
 * rule. The rule button opens a context menu, and the chosen title is mapped back to a rule code
 * stored in ruleValue. Saving locks the form until mhandler gets the reply. On success it writes
 * the values back to the shared shop info and closes; on failure it unlocks the form.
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
import com.cyvefen.android.ServiceAdapter;

public class FreeShippingRuleActivity extends AppCompatActivity {

    private EditText amountEdit, itemsEdit, weightEdit;
    private LinearLayout amountSectionLayout, itemsSectionLayout, weightSectionLayout;
    private Button ruleButton, saveButton;
    /**
     * Rule code sent to the service: "ORDER_ITEMS", "ORDER_AMOUNT", "ORDER_WEIGHT" or "DISABLED".
     * It starts from the stored shop value and changes only in onContextItemSelected.
     */
    private String ruleValue;

    /**
     * Receives the reply to the save request; the "func" key in the message bundle tells a service
     * error apart from the save result.
     */
    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            Bundle bundle = msg.getData();
            String func = bundle.getString("func");

            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");

                // With no status code a generic network-error toast is shown; otherwise AppGlobal
                // presents the returned status.
                if (statusError == null)
                    Toast.makeText(FreeShippingRuleActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                else
                    AppGlobal.showServiceStatusError(FreeShippingRuleActivity.this, statusError);

                // Re-enables every control locked by freeShippingRuleUpdateButtonPress and
                // restores the button label, so the user can retry.
                amountEdit.setEnabled(true);
                itemsEdit.setEnabled(true);
                weightEdit.setEnabled(true);
                ruleButton.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
            } else if (func.equals(ServiceAdapter.RPC_UPDATE_SHOP_FREESHIPPING_SETTINGS)) {
                String result = bundle.getString("retData");

                if (result.equals("SUCCESS")) {
                    // The shared shop info changes only after the service confirms, and it uses
                    // the field texts that were sent; the fields stayed disabled, so they cannot
                    // have been edited meanwhile.
                    AppGlobal.getInstance().getShopInfo().setFreeShippingRule(ruleValue);
                    AppGlobal.getInstance().getShopInfo().setFreeShippingMinimumOrderItems(itemsEdit.getText().toString());
                    AppGlobal.getInstance().getShopInfo().setFreeShippingMinimumOrderAmount(amountEdit.getText().toString());
                    AppGlobal.getInstance().getShopInfo().setFreeShippingMinimumOrderWeight(weightEdit.getText().toString());

                    finish();
                } else {
                    amountEdit.setEnabled(true);
                    itemsEdit.setEnabled(true);
                    weightEdit.setEnabled(true);
                    ruleButton.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");

                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_free_shipping_rule);

        amountEdit = (EditText)findViewById(R.id.freeShippingRuleAmountEdit);
        itemsEdit = (EditText)findViewById(R.id.freeShippingRuleItemsEdit);
        weightEdit = (EditText)findViewById(R.id.freeShippingRuleWeightEdit);

        ruleButton = (Button)findViewById(R.id.freeShippingRuleButton);
        saveButton = (Button)findViewById(R.id.freeShippingRuleUpdateButton);

        amountSectionLayout =(LinearLayout)findViewById(R.id.freeShippingRuleAmountSection);
        itemsSectionLayout = (LinearLayout)findViewById(R.id.freeShippingRuleItemsSection);
        weightSectionLayout = (LinearLayout)findViewById(R.id.freeShippingRuleWeightSection);

        ruleValue = AppGlobal.getInstance().getShopInfo().getFreeShippingRule();
        amountEdit.setText(AppGlobal.getInstance().getShopInfo().getFreeShippingMinimumOrderAmount());
        itemsEdit.setText(AppGlobal.getInstance().getShopInfo().getFreeShippingMinimumOrderItems());
        weightEdit.setText(AppGlobal.getInstance().getShopInfo().getFreeShippingMinimumOrderWeight());

        amountSectionLayout.setVisibility(View.GONE);
        itemsSectionLayout.setVisibility(View.GONE);
        weightSectionLayout.setVisibility(View.GONE);

        ruleButton.setText("关闭");

        // A stored value other than these three codes keeps the default label with every section
        // hidden, the same screen the menu's first item produces.
        if (ruleValue.equals("ORDER_ITEMS")) {
            ruleButton.setText("满商品数量免运费");
            itemsSectionLayout.setVisibility(View.VISIBLE);
        } else if (ruleValue.equals("ORDER_AMOUNT")) {
            ruleButton.setText("满订单金额免运费");
            amountSectionLayout.setVisibility(View.VISIBLE);
        } else if (ruleValue.equals("ORDER_WEIGHT")) {
            ruleButton.setText("满重量免运费");
            weightSectionLayout.setVisibility(View.VISIBLE);
        }

        // The menu is opened on a normal tap through freeShippingRuleButtonPress.
        registerForContextMenu(ruleButton);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle("选择免运费方式");
        // All items share the button's id, so onContextItemSelected can tell them apart only by
        // title; these strings must match the ones compared there.
        menu.add(0, v.getId(), 0, "关闭");
        menu.add(0, v.getId(), 0, "满商品数量免运费");
        menu.add(0, v.getId(), 0, "满订单金额免运费");
        menu.add(0, v.getId(), 0, "满重量免运费");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if (!item.getTitle().toString().equals("取消")) {
            amountSectionLayout.setVisibility(View.GONE);
            itemsSectionLayout.setVisibility(View.GONE);
            weightSectionLayout.setVisibility(View.GONE);

            // Example: picking the third item sets ruleValue to "ORDER_AMOUNT" and shows only the
            // amount section. Any unmatched title, including the first item, yields "DISABLED"
            // with every section hidden.
            if (item.getTitle().equals("满商品数量免运费")) {
                ruleValue = "ORDER_ITEMS";
                itemsSectionLayout.setVisibility(View.VISIBLE);
            } else if (item.getTitle().equals("满订单金额免运费")) {
                ruleValue = "ORDER_AMOUNT";
                amountSectionLayout.setVisibility(View.VISIBLE);
            } else if (item.getTitle().equals("满重量免运费")) {
                ruleValue = "ORDER_WEIGHT";
                weightSectionLayout.setVisibility(View.VISIBLE);
            } else
                ruleValue = "DISABLED";

            // The label takes the chosen title, matching the labels set in onCreate.
            ruleButton.setText(item.getTitle());
        }

        return true;
    }

    public void freeShippingRuleButtonPress(View view) {
        openContextMenu(view);
    }

    public void freeShippingRuleBackButtonPress(View view) {
        finish();
    }

    /**
     * Invalid input is replaced by "0" before sending: amount must parse as a double, items and
     * weight as integers. So a weight of "2.5" is sent as "0".
     */
    public void freeShippingRuleUpdateButtonPress(View view) {

        // Reset to default values if necessary
        if (!AppGlobal.isDouble(amountEdit.getText().toString()))
            amountEdit.setText("0");

        if (!AppGlobal.isInteger(itemsEdit.getText().toString()))
            itemsEdit.setText("0");

        if (!AppGlobal.isInteger(weightEdit.getText().toString()))
            weightEdit.setText("0");

        // Locks the form while the request runs; mhandler either unlocks it or closes the
        // activity.
        amountEdit.setEnabled(false);
        itemsEdit.setEnabled(false);
        weightEdit.setEnabled(false);
        ruleButton.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中 ...");

        // All three thresholds are sent whichever rule is chosen; the reply arrives through
        // mhandler.
        ServiceAdapter.updateShopFreeShippingSettings(
                AppGlobal.getInstance().getShopInfo().getShopId(),
                ruleValue,
                amountEdit.getText().toString(),
                itemsEdit.getText().toString(),
                weightEdit.getText().toString(),
                mhandler);
    }
}
