/*
 * Lets the user set a low-stock threshold for one item, for one variation, or for every variation
 * of an item at once. onCreate reads the mode from the "update" extra, picks the title, and
 * pre-fills the current stock and threshold from the matching data object. saveButtonPress checks
 * that the input is an integer, locks the field and button, and sends the request that matches the
 * mode; its listener unlocks them again. On a SUCCESS reply, the new threshold is written into the
 * local object. That object is returned through setResult along with the same "update" code, so
 * the caller knows which extra to read.
 */
package com.cyvefen.android.activity.lowStock;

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
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.ItemVariationItem;

import org.json.JSONObject;

public class EditItemLowStockThresholdActivity extends BasicActivity {
    private TextView titleText;
    private TextView stockText;
    private EditText thresholdEdit;
    private Button saveButton;

    //Constants and Variables
    public static final int UPDATE_BULK = 18;
    /**
     * Mode codes shared with ItemLowStockThresholdActivity, which sends them in and reads them
     * back; they are only compared for equality.
     */
    public static final int UPDATE_ITEM = 861;
    public static final int UPDATE_VARIATION = 583;
    /**
     * Holds one of the three UPDATE_ codes. Any other value, including 0 when the extra is absent,
     * leaves stock and threshold unfilled, and after validation Save sends nothing.
     */
    private int updateMethod = 0;
    /**
     * Read unconditionally from the intent; even variation mode needs it for the item id sent with
     * the request.
     */
    private ItemItem itemItem = null;
    /**
     * Stays null unless a "variationItem" extra is present; only UPDATE_VARIATION reads it.
     */
    private ItemVariationItem variationItem = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_item_low_stock_threshold);

        //Get bundle
        Bundle bundle = getIntent().getExtras();

        //Get data
        updateMethod = bundle.getInt("update");
        itemItem = (ItemItem) bundle.getSerializable("itemItem");
        if(bundle.getSerializable("variationItem")!=null)
            variationItem = (ItemVariationItem) bundle.getSerializable("variationItem");

        //UI references
        titleText = (TextView)findViewById(R.id.editItemLowStockThresholdTitleText);
        stockText = (TextView)findViewById(R.id.editItemLowStockThresholdCurrentStockText);
        thresholdEdit = (EditText)findViewById(R.id.editItemLowStockThresholdEdit);
        saveButton = (Button)findViewById(R.id.editItemLowStockThresholdSaveButton);

        //Title
        if(updateMethod==UPDATE_BULK) {
            titleText.setText("批量更新预警值");
        } else{
            titleText.setText("更新预警值");
        }

        if(updateMethod == UPDATE_ITEM){
            stockText.setText(itemItem.getStock());
            thresholdEdit.setText(itemItem.getLowStockThreshold());
        } else if(updateMethod == UPDATE_VARIATION){
            stockText.setText(variationItem.getStock());
            thresholdEdit.setText(variationItem.getLowStockThreshold());
        } else if(updateMethod == UPDATE_BULK){
            // Bulk mode sums up the stock of all variations as a range instead of one value.
            if(itemItem.getItemVariations().size()>0){
                //Calculate min and max stock of variations
                ItemVariationItem itemVariationItem = itemItem.getItemVariations().get(0);
                // Both bounds start at the first variation's stock; the loop then rechecks index
                // 0, which cannot move either bound.
                int maxStock = Integer.valueOf(itemVariationItem.getStock());
                int minStock = Integer.valueOf(itemVariationItem.getStock());
                for(int i=0;i<itemItem.getItemVariations().size();i++){
                    itemVariationItem = itemItem.getItemVariations().get(i);
                    maxStock = Math.max(Integer.valueOf(itemVariationItem.getStock()),maxStock);
                    minStock = Math.min(Integer.valueOf(itemVariationItem.getStock()),minStock);
                }

                //Set
                if(maxStock==minStock) stockText.setText(String.valueOf(maxStock));
                else stockText.setText(minStock+" - "+maxStock);
            } else{
                // An item with no variations shows its own stock, even in bulk mode.
                stockText.setText(itemItem.getStock());
            }
            // Bulk mode has no single current threshold to show, so the field starts at 0.
            thresholdEdit.setText("0");
        }
    }


    public void backButtonPress(View v) {
        finish();
    }


    /**
     * Non-integer text only triggers a toast; nothing is locked or sent.
     */
    public void saveButtonPress(View v){
        if(!AppGlobal.isInteger(thresholdEdit.getText().toString())){
            Toast.makeText(getApplicationContext(), "请输入正确的数值", Toast.LENGTH_LONG).show();
        } else {
            if(updateMethod==UPDATE_BULK){
                //Lock UI
                thresholdEdit.setEnabled(false);
                saveButton.setEnabled(false);
                saveButton.setText("保存中...");

                // The bulk request sends the item id and the threshold, with no variation value.
                ServiceAdapter serviceAdapter = new ServiceAdapter("edit_item_low_stock_threshold/bulk_update_threshold", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String result, JSONObject return_json) {
                        if (result.equals("SUCCESS")) {
                            try {
                                String return_data = return_json.getString("return_data");
                                // Success needs both the transport result and return_data to be
                                // SUCCESS; any other return_data, a missing key or a thrown
                                // exception shows the same failure toast.
                                if (return_data.equals("SUCCESS")) {
                                    //Update all variation threshold
                                    for(ItemVariationItem variationItem : itemItem.getItemVariations()){
                                        // Parsing and reprinting normalises the text, e.g. "007"
                                        // is stored as "7"; a parse error ends in the catch below.
                                        variationItem.setLowStockThreshold(String.valueOf(Integer.valueOf(thresholdEdit.getText().toString())));
                                    }

                                    //Return
                                    Bundle bundle = new Bundle();
                                    // Echoing the mode lets the caller choose how to merge the
                                    // result: bulk and item modes return itemItem, variation mode
                                    // returns variationItem.
                                    bundle.putInt("update", updateMethod);
                                    bundle.putSerializable("itemItem", itemItem);
                                    Intent intent = new Intent();
                                    intent.putExtras(bundle);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                } else {
                                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }

                        //UnLock UI
                        thresholdEdit.setEnabled(true);
                        saveButton.setEnabled(true);
                        saveButton.setText("保存");
                    }
                });
                // The threshold is sent as typed, while the local copy stores its parsed form.
                serviceAdapter.execute(
                        new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<>("item_id", itemItem.getItemId()),
                        new Pair<>("low_stock_threshold", thresholdEdit.getText().toString())
                );

            } else if(updateMethod == UPDATE_ITEM) {
                //Lock UI
                thresholdEdit.setEnabled(false);
                saveButton.setEnabled(false);
                saveButton.setText("保存中...");

                // Item mode uses the same endpoint as variation mode, but sends item_variation as
                // an empty string.
                ServiceAdapter serviceAdapter = new ServiceAdapter("edit_item_low_stock_threshold/update_threshold", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String result, JSONObject return_json) {
                        if (result.equals("SUCCESS")) {
                            try {
                                String return_data = return_json.getString("return_data");
                                if (return_data.equals("SUCCESS")) {
                                    //Update item
                                    itemItem.setLowStockThreshold(String.valueOf(Integer.valueOf(thresholdEdit.getText().toString())));

                                    //Return
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("update", updateMethod);
                                    bundle.putSerializable("itemItem", itemItem);
                                    Intent intent = new Intent();
                                    intent.putExtras(bundle);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                } else {
                                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }

                        //UnLock UI
                        thresholdEdit.setEnabled(true);
                        saveButton.setEnabled(true);
                        saveButton.setText("保存");
                    }
                });
                serviceAdapter.execute(
                        new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<>("item_id", itemItem.getItemId()),
                        new Pair<>("item_variation", ""),
                        new Pair<>("low_stock_threshold", thresholdEdit.getText().toString())
                );
            } else if(updateMethod == UPDATE_VARIATION) {
                //Lock UI
                thresholdEdit.setEnabled(false);
                saveButton.setEnabled(false);
                saveButton.setText("保存中...");

                // Identifies the variation by its value string, next to the item id.
                ServiceAdapter serviceAdapter = new ServiceAdapter("edit_item_low_stock_threshold/update_threshold", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String result, JSONObject return_json) {
                        if (result.equals("SUCCESS")) {
                            try {
                                String return_data = return_json.getString("return_data");
                                if (return_data.equals("SUCCESS")) {
                                    //Update variation item
                                    variationItem.setLowStockThreshold(String.valueOf(Integer.valueOf(thresholdEdit.getText().toString())));

                                    //Return
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("update", updateMethod);
                                    // Only variationItem goes into the result in this mode;
                                    // itemItem is not returned.
                                    bundle.putSerializable("variationItem", variationItem);
                                    Intent intent = new Intent();
                                    intent.putExtras(bundle);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                } else {
                                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }

                        //UnLock UI
                        thresholdEdit.setEnabled(true);
                        saveButton.setEnabled(true);
                        saveButton.setText("保存");
                    }
                });
                serviceAdapter.execute(
                        new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<>("item_id", itemItem.getItemId()),
                        new Pair<>("item_variation", variationItem.getVariationValue()),
                        new Pair<>("low_stock_threshold", thresholdEdit.getText().toString())
                );
            }
        }
    }
}
