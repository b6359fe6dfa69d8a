/*
 * Edits the shop's tax rule and tax rate held in AppGlobal. onCreate shows the stored rule as a
 * label and shows the rate section only for the two price-based rules. Tapping the rule opens a
 * context menu whose choice updates ruleValue and the label. saveButtonPress checks the rate and
 * sends rule and rate to the service. Only on a confirmed success does it write them back into the
 * shop and finish with RESULT_OK.
 */
package com.cyvefen.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;

import org.json.JSONObject;

public class TaxSettingActivity extends BasicActivity {

    private EditText rateEdit;
    private TextView taxRuleText;
    private LinearLayout rateSectionLayout;
    private Button saveButton;
    /**
     * Rule code to send, one of "ITEM_PRICE_INCLUDE_TAX", "ITEM_PRICE_EXCLUDE_TAX" or "DISABLED";
     * it starts as the shop's stored rule.
     */
    private String ruleValue;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tax_setting);

        rateEdit = (EditText) findViewById(R.id.taxSettingRateEdit);
        taxRuleText = (TextView) findViewById(R.id.taxSettingRuleText);
        saveButton = (Button) findViewById(R.id.taxSettingSaveButton);
        rateSectionLayout = (LinearLayout) findViewById(R.id.taxSettingRateSection);

        ruleValue = AppGlobal.getInstance().getShop().getTaxRule();
        rateEdit.setText(AppGlobal.getInstance().getShop().getTaxRate());
        // Hidden and labelled off by default, so any stored rule other than the two known codes
        // shows as off.
        rateSectionLayout.setVisibility(View.GONE);
        taxRuleText.setText("关闭");
        if(ruleValue.equals("ITEM_PRICE_INCLUDE_TAX")) {
            taxRuleText.setText("商品价格含税");
            rateSectionLayout.setVisibility(View.VISIBLE);
        }
        else if(ruleValue.equals("ITEM_PRICE_EXCLUDE_TAX")) {
            taxRuleText.setText("商品价格不含税");
            rateSectionLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The three titles double as the selection keys in onContextItemSelected, so they must
        // match the strings compared there.
        menu.add(Menu.NONE, v.getId(), 0, "关闭");
        menu.add(Menu.NONE, v.getId(), 0, "商品价格含税");
        menu.add(Menu.NONE, v.getId(), 0, "商品价格不含税");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        if(!item.getTitle().toString().equals("取消")) {
            // The section is hidden first and shown again only for the two price-based rules; any
            // other title, such as the off entry, maps to "DISABLED".
            rateSectionLayout.setVisibility(View.GONE);
            if(item.getTitle().equals("商品价格含税")) {
                ruleValue = "ITEM_PRICE_INCLUDE_TAX";
                rateSectionLayout.setVisibility(View.VISIBLE);
            }
            else if(item.getTitle().equals("商品价格不含税")) {
                ruleValue = "ITEM_PRICE_EXCLUDE_TAX";
                rateSectionLayout.setVisibility(View.VISIBLE);
            }
            else {
                ruleValue = "DISABLED";
            }
            taxRuleText.setText(item.getTitle());
        }
        return true;
    }

    public void selectRulePress(View view)
    {
        // rateEdit is disabled while a save is running, so the rule cannot change mid-request.
        if(rateEdit.isEnabled()) {
            // Registering only for this tap lets a click open the menu without leaving a
            // long-press menu on the view.
            registerForContextMenu(view);
            openContextMenu(view);
            unregisterForContextMenu(view);
        }
    }

    public void backButtonPress(View view)
    {
        finish();
    }

    public void saveButtonPress(View view)
    {
        // The rate must parse as a double and lie in [0, 1): "0.13" passes, while "1" and "-0.05"
        // are rejected before any request. It is checked even when the rule is off.
        if(!AppGlobal.isDouble(rateEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "请输入有效的税率", Toast.LENGTH_LONG).show();
            return;
        }
        if(!(AppGlobal.parseDouble(rateEdit.getText().toString()) >= 0.0 && AppGlobal.parseDouble(rateEdit.getText().toString()) < 1.0)) {
            Toast.makeText(getApplicationContext(), "税率范围要在 0-1 之间", Toast.LENGTH_LONG).show();
            return;
        }

        // Inputs are locked while saving; the listener re-enables them on every outcome.
        rateEdit.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中 ...");
        ServiceAdapter adapter = new ServiceAdapter("tax_setting/update_tax_setting", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject returnObject) {
                if(status.equals("SUCCESS")) {
                    try {
                        String serviceResult = returnObject.getString("return_data");
                        // Local shop values change only after both the transport status and
                        // return_data are "SUCCESS"; otherwise the stored rule and rate stay as
                        // they were.
                        if(serviceResult.equals("SUCCESS")) {
                            AppGlobal.getInstance().getShop().setTaxRule(ruleValue);
                            // The rate is stored through moneyFormatString, while the request
                            // below sends the raw text.
                            AppGlobal.getInstance().getShop().setTaxRate(AppGlobal.moneyFormatString(rateEdit.getText().toString()));
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                        else {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                    } catch(Exception ex) {
                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                }
                rateEdit.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
            }
        });
        // The rate is sent with every rule, "DISABLED" included.
        adapter.execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<String, String>("tax_rule", ruleValue),
        new Pair<String, String>("tax_rate", rateEdit.getText().toString()));
    }

}
