/*
 * Lets the user add a free-shipping rule for one delivery region, with a minimum value whose
 * meaning follows the shop's free-shipping mode. The caller passes the selectable regions under
 * "regions". onCreate preselects the first region and sets up the value field for the AMOUNT,
 * ITEMS or WEIGHT mode. regionButtonPress opens a context menu built from the same list, and
 * onContextItemSelected stores the choice in regionId. saveButtonPress posts the region, value and
 * mode to the create_free_shipping_item service and returns the created FreeShippingItem with
 * RESULT_OK.
 */
package com.cyvefen.android.activity.marketing;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.DeliveryRegionItem;
import com.cyvefen.android.data.FreeShippingItem;

import java.util.ArrayList;

import org.json.JSONObject;

public class CreateFreeShippingItemActivity extends AppCompatActivity {

    /**
     * Replaced in onCreate by the list from the intent; the preselection, the menu and the
     * selection lookup all iterate it.
     */
    private ArrayList<DeliveryRegionItem> regionList = new ArrayList<DeliveryRegionItem>();
    /**
     * Id of the region sent on save; it stays null if the region list is empty.
     */
    private String regionId = null;
    private TextView regionText;
    private LinearLayout regionSelect;
    private TextView valueLabel;
    private EditText valueEdit;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_free_shipping_item);

        regionList = (ArrayList<DeliveryRegionItem>) getIntent().getExtras().getSerializable("regions");

        regionText = (TextView) findViewById(R.id.createFreeShippingItemRegionText);
        regionSelect = (LinearLayout) findViewById(R.id.createFreeShippingItemRegionSelect);
        valueLabel = (TextView) findViewById(R.id.createFreeShippingItemValueText);
        valueEdit = (EditText) findViewById(R.id.createFreeShippingItemValueEdit);
        saveButton = (Button) findViewById(R.id.createFreeShippingItemSaveButton);

        // Preselect the first region
        for (DeliveryRegionItem regionItem : regionList) {
            // Only the first region sets regionId, because later iterations see it non-null; with
            // regions A, B and C, A ends up selected.
            if (regionId == null) {
                regionId = regionItem.getDeliveryRegionId();
                regionText.setText(regionItem.getRegionName());
            }
        }

        // The mode string picks the label and keyboard: AMOUNT and WEIGHT accept digits plus the
        // app's decimal separator, and ITEMS accepts whole numbers only; any other mode keeps the
        // layout's defaults.
        if (AppGlobal.getInstance().getShop().getFreeShipping().equals("AMOUNT")) {
            valueLabel.setText("免运费最低金额");

            valueEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            valueEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));
        }
        else if (AppGlobal.getInstance().getShop().getFreeShipping().equals("ITEMS")) {
            valueLabel.setText("免运费最少商品数量");

            valueEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        else if (AppGlobal.getInstance().getShop().getFreeShipping().equals("WEIGHT")) {
            valueLabel.setText("免运费最低重量");

            valueEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            valueEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        for (DeliveryRegionItem regionItem : regionList) {
            // All entries share group 0 and the clicked view's id, so they can only be told apart
            // by title, which is what onContextItemSelected matches on.
            menu.add(0, v.getId(), 0, regionItem.getRegionName());
        }

        menu.add(0, v.getId(), 0, "取消");
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        super.onContextItemSelected(menuItem);
        // The cancel entry, and any title matching no region, return false without changing the
        // selection; when two regions share a name, the first in the list wins.
        if (!menuItem.getTitle().equals("取消")) {
            for (DeliveryRegionItem regionItem : regionList) {
                if (menuItem.getTitle().equals(regionItem.getRegionName())) {
                    regionId = regionItem.getDeliveryRegionId();
                    regionText.setText(regionItem.getRegionName());
                    return true;
                }
            }
        }
        return false;
    }

    public void backButtonPress(View v) {
        finish();
    }

    public void regionButtonPress(View v) {
        // Registering only around openContextMenu shows the menu on a tap and leaves the view
        // without a long-press menu afterwards.
        registerForContextMenu(v);
        openContextMenu(v);
        unregisterForContextMenu(v);
    }

    public void saveButtonPress(View v) {
        // Region selector, value field and save button stay locked while the request is in flight,
        // and the listener unlocks them after any outcome.
        regionSelect.setClickable(false);
        valueEdit.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中...");

        ServiceAdapter serviceAdapter = new ServiceAdapter("create_free_shipping_item/create_free_shipping_item", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject returnObject) {
                if (status.equals("SUCCESS")) {
                    try {
                        JSONObject returnData = returnObject.getJSONObject("return_data");
                        FreeShippingItem freeShippingItem = new FreeShippingItem(returnData);
                        // The returned id encodes the outcome: a positive id is the new rule, "-2"
                        // means the region limit is reached, and "0" means a rule for this region
                        // already exists. A non-numeric id makes Integer.valueOf throw, which
                        // lands in the catch and shows the generic failure.
                        if (Integer.valueOf(freeShippingItem.getFreeShippingId()) > 0) {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("freeShippingItem", freeShippingItem);

                            Intent intent = new Intent();
                            intent.putExtras(bundle);
                            setResult(RESULT_OK, intent);

                            finish();
                        }
                        else if (freeShippingItem.getFreeShippingId().equals("-2")) {
                            Toast.makeText(getApplicationContext(), "指定地区数量已达上限", Toast.LENGTH_LONG).show();
                        }
                        else if (freeShippingItem.getFreeShippingId().equals("0")) {
                            Toast.makeText(getApplicationContext(), "该指定地区已经存在", Toast.LENGTH_LONG).show();
                        }
                        else {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                    }
                    catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                }

                regionSelect.setClickable(true);
                valueEdit.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
            }
        });

        // The value text goes through AppGlobal.getDoubleFromLocalizedString, so the localized
        // decimal separator the key listener allows is converted before sending; the mode sent is
        // the same one that chose the input format in onCreate.
        serviceAdapter.execute(new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<String, Object>("region_id", regionId),
                new Pair<String, Object>("minimum_value", AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 3)),
                new Pair<String, Object>("free_shipping_type", AppGlobal.getInstance().getShop().getFreeShipping()));
    }
}
