/*
 * Shows an item's or one variation's current stock next to an editable low-stock threshold, then
 * saves the new threshold through a service call. The "update" extra picks one of three modes: a
 * single item, a single variation, or a bulk update of all the item's variations. onCreate reads
 * the extras and fills the views for that mode. saveButtonPress checks the input, sends the
 * request and, on confirmed success, writes the new value into the local objects. It then returns
 * them to the caller in a RESULT_OK intent.
 */
package com.cyvefen.android.activity.alert;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.ItemVariationItem;

import org.json.JSONObject;

public class EditItemLowStockThresholdActivity extends BasicActivity {

    /**
     * These three values are the only modes the code handles; any other "update" value leaves the
     * stock and threshold fields empty and makes save stop after input validation.
     */
    public static final int UPDATE_ITEM=861;
    public static final int UPDATE_VARIATION=583;
    public static final int UPDATE_BULK=18;

    /**
     * Read once from the "update" extra and copied into the result bundle so the caller can tell
     * which object changed; Bundle.getInt yields 0 when the extra is absent, which matches none of
     * the modes.
     */
    private int updateMethod=0;
    /**
     * Required in every mode, because every save request sends this item's id; variationItem is
     * only read in variation mode.
     */
    private ItemItem itemItem=null;
    private ItemVariationItem variationItem=null;

    private TextView titleText;
    private TextView stockText;
    private EditText thresholdEdit;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_item_low_stock_threshold);

        // The extras bundle must be present, since it is dereferenced straight away;
        // "variationItem" is optional and is only copied when the caller supplied it.
        Bundle bundle = getIntent().getExtras();
        updateMethod = bundle.getInt("update");
        itemItem = (ItemItem)bundle.getSerializable("itemItem");
        if(bundle.getSerializable("variationItem") != null)
            variationItem = (ItemVariationItem)bundle.getSerializable("variationItem");

        // Initialize the views
        titleText = (TextView) findViewById(R.id.editItemLowStockThresholdTitleText);
        stockText = (TextView) findViewById(R.id.editItemLowStockThresholdCurrentStockText);
        thresholdEdit = (EditText) findViewById(R.id.editItemLowStockThresholdEdit);
        saveButton = (Button) findViewById(R.id.editItemLowStockThresholdSaveButton);

        if(updateMethod == UPDATE_BULK)
            titleText.setText("批量更新预警值");
        else
            titleText.setText("更新预警值");

        // Single-object modes pre-fill the edit box with the object's current threshold string and
        // show its stock to three places.
        if(updateMethod == UPDATE_ITEM) {
            stockText.setText(AppGlobal.getLocalizedStringFromDouble(itemItem.getStock(), 3));
            thresholdEdit.setText(itemItem.getLowStockThreshold());
        }
        else if(updateMethod == UPDATE_VARIATION) {
            stockText.setText(AppGlobal.getLocalizedStringFromDouble(variationItem.getStock(), 3));
            thresholdEdit.setText(variationItem.getLowStockThreshold());
        }
        else if(updateMethod == UPDATE_BULK) {
            // Bulk mode shows the spread of variation stocks, e.g. stocks 2, 5 and 3 give min 2
            // and max 5, shown as "2 - 5". With no variations it falls back to the item's own
            // stock.
            if(itemItem.getItemVariations().size() > 0) {
                double max = itemItem.getItemVariations().get(0).getStock();
                double min = itemItem.getItemVariations().get(0).getStock();

                for(int i=0;i<itemItem.getItemVariations().size();i++) {
                    ItemVariationItem tmp = itemItem.getItemVariations().get(i);
                    max = Math.max(tmp.getStock(), max);
                    min = Math.min(tmp.getStock(), min);
                }
                // When every variation holds the same stock, a single number is shown instead of a
                // range like "4 - 4".
                if(max == min)
                    stockText.setText(AppGlobal.getLocalizedStringFromDouble(max, 3));
                else
                    stockText.setText(AppGlobal.getLocalizedStringFromDouble(min, 3) + " - " + AppGlobal.getLocalizedStringFromDouble(max, 3));
            }else
                stockText.setText(AppGlobal.getLocalizedStringFromDouble(itemItem.getStock(), 3));
            // The bulk threshold starts at 0 rather than an existing value, because the variations
            // may each hold a different one.
            thresholdEdit.setText("0");
        }
    }

    public void backButtonPress(View view){
        finish();
    }

    public void saveButtonPress(View view) {

        // Invalid input only raises a toast: no request is sent and the views stay enabled.
        if(!AppGlobal.isInteger(thresholdEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(),"请输入正确的数值", Toast.LENGTH_LONG).show();
        }
        else if(updateMethod == UPDATE_BULK) {
            // Input and button stay disabled while the request is in flight, so a second tap
            // cannot send a duplicate save.
            thresholdEdit.setEnabled(false);
            saveButton.setEnabled(false);
            saveButton.setText("保存中...");

            ServiceAdapter serviceAdapter = new ServiceAdapter("edit_item_low_stock_threshold/bulk_update_threshold", true,
                    new ServiceAdapter.Listener() {
                        @Override
                        public void onComplete(String serviceResult, JSONObject serviceReturnData) {
                            // A save counts as done only when both the adapter result and the
                            // "return_data" string are "SUCCESS"; a missing field throws inside
                            // the try and gets the same failure toast.
                            if (serviceResult.equals("SUCCESS")) {
                                try {
                                    if(serviceReturnData.getString("return_data").equals("SUCCESS")) {
                                        for(ItemVariationItem tmp : itemItem.getItemVariations()) {
                                            // The stored value is normalized through Integer, e.g.
                                            // "007" becomes "7", while the request itself sent the
                                            // raw text. Every variation gets the same threshold,
                                            // and an empty list changes nothing.
                                            tmp.setLowStockThreshold(String.valueOf(Integer.valueOf(thresholdEdit.getText().toString())));
                                        }

                                        // In bulk mode the whole item, with its updated
                                        // variations, goes back under "itemItem" together with the
                                        // mode.
                                        Bundle dataBundle = new Bundle();
                                        dataBundle.putInt("update", updateMethod);
                                        dataBundle.putSerializable("itemItem", itemItem);

                                        Intent intent = new Intent();
                                        intent.putExtras(dataBundle);
                                        setResult(RESULT_OK, intent);
                                        finish();
                                    }else {
                                        Toast.makeText(getApplicationContext(),"保存失败", Toast.LENGTH_LONG).show();
                                    }
                                }catch (Exception e) {
                                    Toast.makeText(getApplicationContext(),"保存失败", Toast.LENGTH_LONG).show();
                                }
                            }else {
                                Toast.makeText(getApplicationContext(),"保存失败", Toast.LENGTH_LONG).show();
                            }

                            // These lines run on every path, including after finish(), so a failed
                            // save leaves the form usable for a retry.
                            thresholdEdit.setEnabled(true);
                            saveButton.setEnabled(true);
                            saveButton.setText("保存");
                        }
                    });

            // Bulk requests name only the shop and item, not a variation, because the threshold
            // applies to all of them.
            serviceAdapter.execute(
                    new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<String, String>("item_id", itemItem.getItemId()),
                    new Pair<String, String>("low_stock_threshold", thresholdEdit.getText().toString()));
        }
        else if(updateMethod == UPDATE_ITEM) {

            thresholdEdit.setEnabled(false);
            saveButton.setEnabled(false);
            saveButton.setText("保存中...");

            // Item mode uses the same endpoint as variation mode; only the item_variation
            // parameter differs.
            ServiceAdapter serviceAdapter = new ServiceAdapter("edit_item_low_stock_threshold/update_threshold", true,
                    new ServiceAdapter.Listener() {

                        @Override
                        public void onComplete(String serviceResult, JSONObject serviceReturnData) {
                            if (serviceResult.equals("SUCCESS")) {
                                try {
                                    if(serviceReturnData.getString("return_data").equals("SUCCESS")) {
                                        // Only the item's own threshold is updated here; its
                                        // variations are left untouched.
                                        itemItem.setLowStockThreshold(String.valueOf(Integer.valueOf(thresholdEdit.getText().toString())));

                                        Bundle dataBundle = new Bundle();
                                        dataBundle.putInt("update", updateMethod);
                                        dataBundle.putSerializable("itemItem", itemItem);

                                        Intent intent = new Intent();
                                        intent.putExtras(dataBundle);
                                        setResult(RESULT_OK, intent);
                                        finish();
                                    }else {
                                        Toast.makeText(getApplicationContext(),"保存失败", Toast.LENGTH_LONG).show();
                                    }
                                }catch (Exception e) {
                                    Toast.makeText(getApplicationContext(),"保存失败", Toast.LENGTH_LONG).show();
                                }
                            }else {
                                Toast.makeText(getApplicationContext(),"保存失败", Toast.LENGTH_LONG).show();
                            }

                            thresholdEdit.setEnabled(true);
                            saveButton.setEnabled(true);
                            saveButton.setText("保存");
                        }
                    });

            // The item_variation parameter is left empty for an item-level update, unlike
            // variation mode, which sends the variation's value.
            serviceAdapter.execute(
                    new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<String, String>("item_id", itemItem.getItemId()),
                    new Pair<String, String>("item_variation", ""),
                    new Pair<String, String>("low_stock_threshold", thresholdEdit.getText().toString()));
        }
        else if(updateMethod == UPDATE_VARIATION) {
            thresholdEdit.setEnabled(false);
            saveButton.setEnabled(false);
            saveButton.setText("保存中...");

            ServiceAdapter serviceAdapter = new ServiceAdapter("edit_item_low_stock_threshold/update_threshold", true,
                    new ServiceAdapter.Listener() {

                        @Override
                        public void onComplete(String serviceResult, JSONObject serviceReturnData) {
                            if (serviceResult.equals("SUCCESS")) {
                                try {
                                    if(serviceReturnData.getString("return_data").equals("SUCCESS")) {
                                        // Only the selected variation is changed. The result
                                        // carries it under "variationItem", not the item, so the
                                        // caller must read that key in this mode.
                                        variationItem.setLowStockThreshold(String.valueOf(Integer.valueOf(thresholdEdit.getText().toString())));

                                        Bundle dataBundle = new Bundle();
                                        dataBundle.putInt("update", updateMethod);
                                        dataBundle.putSerializable("variationItem", variationItem);

                                        Intent intent = new Intent();
                                        intent.putExtras(dataBundle);
                                        setResult(RESULT_OK, intent);
                                        finish();
                                    }else {
                                        Toast.makeText(getApplicationContext(),"保存失败", Toast.LENGTH_LONG).show();
                                    }
                                }catch (Exception e) {
                                    Toast.makeText(getApplicationContext(),"保存失败", Toast.LENGTH_LONG).show();
                                }
                            }else {
                                Toast.makeText(getApplicationContext(),"保存失败", Toast.LENGTH_LONG).show();
                            }

                            thresholdEdit.setEnabled(true);
                            saveButton.setEnabled(true);
                            saveButton.setText("保存");
                        }
                    });

            // The variation is named by its variation value together with the parent item's id, so
            // itemItem must be present in this mode too.
            serviceAdapter.execute(
                    new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<String, String>("item_id", itemItem.getItemId()),
                    new Pair<String, String>("item_variation", variationItem.getVariationValue()),
                    new Pair<String, String>("low_stock_threshold", thresholdEdit.getText().toString()));
        }
    }
}
