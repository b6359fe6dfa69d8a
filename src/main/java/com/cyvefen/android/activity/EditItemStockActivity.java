/*
 * Edits the stock count of an item, of one variation of an item, or of all of an item's variations
 * at once; the integer extra "update" picks the mode. onCreate reads the item (and, if present,
 * the variation) from the intent extras and pre-fills the edit box, and the plus/minus handlers
 * step that number. saveButtonPress checks the text is an integer, then either writes the new
 * stock straight into the passed-in object when the item id is the string "0", or sends it to a
 * service and writes it only after the service reports success. Either way the changed object goes
 * back to the caller through setResult and finish.
 */
package com.cyvefen.android.activity;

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
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.ItemVariationItem;

import org.json.JSONObject;

import java.util.ArrayList;

public class EditItemStockActivity extends BasicActivity {
    /**
     * Mode codes that the caller puts in the "update" extra and that are copied back into the
     * result. They are only ever compared for equality, so the values have no other meaning here.
     */
    public static final int UPDATE_ITEM = 861;
    public static final int UPDATE_VARIATION = 583;
    public static final int UPDATE_BULK = 18;

    /**
     * 0 matches none of the modes, and Bundle.getInt also returns 0 when the extra is missing. In
     * that case onCreate leaves the edit box empty, and saveButtonPress does nothing after its
     * integer check.
     */
    private int updateMethod = 0;
    /**
     * Always read from the extras. Every mode checks its id to choose between the local path and
     * the service path, and the item and bulk modes return it as the result.
     */
    private ItemItem itemItem;
    /**
     * Stays null unless the "variationItem" extra is present; only the UPDATE_VARIATION branches
     * read it.
     */
    private ItemVariationItem variationItem;
    
    private TextView titleText;
    /**
     * Holds the stock as text. The save handlers read it again inside the service callback, so it
     * is disabled while a request is pending to keep the value sent and the value stored the same.
     */
    private EditText valueEdit;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_item_stock);

        Bundle extras = getIntent().getExtras();
        updateMethod = extras.getInt("update");

        itemItem = (ItemItem)extras.getSerializable("itemItem");
        // The extra is looked up twice; the null check leaves variationItem null rather than
        // casting a missing value.
        if (extras.getSerializable("variationItem") != null) {
            variationItem = (ItemVariationItem)extras.getSerializable("variationItem");
        }

        titleText = (TextView) findViewById(R.id.editItemStockTitleText);
        valueEdit = (EditText) findViewById(R.id.editItemStockEdit);
        saveButton = (Button) findViewById(R.id.editItemStockSaveButton);

        if (updateMethod == UPDATE_BULK) {
            titleText.setText("批量更新库存");
        }
        else {
            titleText.setText("更新库存");
        }

        // Single-item and variation modes start from the current stock, while bulk mode has no
        // single current value and starts at "1". Any other mode leaves the box empty.
        if (updateMethod == UPDATE_ITEM) {
            valueEdit.setText(itemItem.getStock());
        }
        else if (updateMethod == UPDATE_VARIATION) {
            valueEdit.setText(variationItem.getStock());
        }
        else if (updateMethod == UPDATE_BULK) {
            valueEdit.setText("1");
        }
    }

    public void backButtonPress(View view) {
        this.finish();
    }

    /**
     * Does nothing unless the current text passes AppGlobal.isInteger; for example "5" becomes
     * "6".
     */
    public void increaseButtonPress(View view) {
        if (AppGlobal.isInteger(valueEdit.getText().toString())) {
            int stockValue = Integer.parseInt(valueEdit.getText().toString()) + 1;
            valueEdit.setText(String.valueOf(stockValue));
        }
    }

    /**
     * Same integer check as the increase handler. This code sets no lower bound, so "0" becomes
     * "-1".
     */
    public void decreaseButtonPress(View view) {
        if (AppGlobal.isInteger(valueEdit.getText().toString())) {
            int stockValue = Integer.parseInt(valueEdit.getText().toString()) - 1;
            valueEdit.setText(String.valueOf(stockValue));
        }
    }

    /**
     * Six paths: three modes, each split on whether the item id is "0". Only the service paths are
     * asynchronous; the local paths set the result and finish at once.
     */
    public void saveButtonPress(View view) {
        // Rejecting the text here lets every later Integer.valueOf call in this method parse the
        // same text.
        if (AppGlobal.isInteger(valueEdit.getText().toString()) == false) {
            Toast.makeText(getApplicationContext(), "请输入正确的库存数值", Toast.LENGTH_LONG).show();
            return;
        }

        if (updateMethod == UPDATE_BULK) {
            // No request is made on this path; the new stock is applied locally and handed
            // straight back to the caller.
            if (itemItem.getItemId().equals("0")) {
                // itemItem's own variations are changed in place before it is serialized back.
                for(ItemVariationItem variation : itemItem.getItemVariations()) {
                    // The text goes through Integer.valueOf and back, so text such as "007" is
                    // stored as "7".
                    variation.setStock(String.valueOf(Integer.valueOf(valueEdit.getText().toString())));
                }

                // The caller tells the result apart by "update"; the item and bulk modes return
                // the whole item under "itemItem".
                Bundle returnBundle = new Bundle();
                returnBundle.putInt("update", updateMethod);
                returnBundle.putSerializable("itemItem", itemItem);

                Intent returnIntent = new Intent();
                returnIntent.putExtras(returnBundle);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
            else {
                // Locks input and shows a saving label until onComplete runs, which also stops a
                // second request from being started.
                valueEdit.setEnabled(false);
                saveButton.setEnabled(false);
                saveButton.setText("保存中...");

                // Success needs two checks: the adapter's result must be "SUCCESS", and the
                // response field "return_data" must also be "SUCCESS". A missing field makes
                // getString throw, which the catch turns into the same failure toast.
                ServiceAdapter serviceAdapter = new ServiceAdapter("edit_item_stock/bulk_update_stock", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String result, JSONObject returnData) {
                        if (result.equals("SUCCESS")) {
                            try {
                                String serviceResult = returnData.getString("return_data");
                                if (serviceResult.equals("SUCCESS")) {
                                    // Each variation gets the same stock, and only after the
                                    // server confirms, so a failed request leaves the item
                                    // unchanged.
                                    for(ItemVariationItem variation : itemItem.getItemVariations()) {
                                        variation.setStock(String.valueOf(Integer.valueOf(valueEdit.getText().toString())));
                                    }

                                    Bundle returnBundle = new Bundle();
                                    returnBundle.putInt("update", updateMethod);
                                    returnBundle.putSerializable("itemItem", itemItem);

                                    Intent returnIntent = new Intent();
                                    returnIntent.putExtras(returnBundle);
                                    setResult(RESULT_OK, returnIntent);
                                    finish();
                                }
                                else {
                                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }

                        // Runs after every outcome, including success, where finish() has already
                        // been called.
                        valueEdit.setEnabled(true);
                        saveButton.setEnabled(true);
                        saveButton.setText("保存");
                    }
                });
                // shop_id comes from the global shop. stock is sent as the raw edit text, while
                // the local copy stores the re-parsed form.
                ArrayList<Pair<String, String>> paramList = new ArrayList<Pair<String, String>>();
                paramList.add(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()));
                paramList.add(new Pair<String, String>("item_id", itemItem.getItemId()));
                paramList.add(new Pair<String, String>("stock", valueEdit.getText().toString()));

                // The list becomes a Pair array because ServiceAdapter.execute takes its
                // parameters as an array.
                serviceAdapter.execute(paramList.toArray(new Pair[paramList.size()]));
            }
        }
        else if (updateMethod == UPDATE_ITEM) {
            if (itemItem.getItemId().equals("0")) {
                itemItem.setStock(String.valueOf(Integer.valueOf(valueEdit.getText().toString())));

                Bundle returnBundle = new Bundle();
                returnBundle.putInt("update", updateMethod);
                returnBundle.putSerializable("itemItem", itemItem);

                Intent returnIntent = new Intent();
                returnIntent.putExtras(returnBundle);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
            else {
                valueEdit.setEnabled(false);
                saveButton.setEnabled(false);
                saveButton.setText("保存中...");

                // Uses the same endpoint as the variation mode; the two requests differ only in
                // the item_variation parameter.
                ServiceAdapter serviceAdapter = new ServiceAdapter("edit_item_stock/update_stock", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String result, JSONObject returnData) {
                        if (result.equals("SUCCESS")) {
                            try {
                                String serviceResult = returnData.getString("return_data");
                                if (serviceResult.equals("SUCCESS")) {
                                    itemItem.setStock(String.valueOf(Integer.valueOf(valueEdit.getText().toString())));

                                    Bundle returnBundle = new Bundle();
                                    returnBundle.putInt("update", updateMethod);
                                    returnBundle.putSerializable("itemItem", itemItem);

                                    Intent returnIntent = new Intent();
                                    returnIntent.putExtras(returnBundle);
                                    setResult(RESULT_OK, returnIntent);
                                    finish();
                                }
                                else {
                                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }

                        valueEdit.setEnabled(true);
                        saveButton.setEnabled(true);
                        saveButton.setText("保存");
                    }
                });
                ArrayList<Pair<String, String>> paramList = new ArrayList<Pair<String, String>>();
                paramList.add(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()));
                paramList.add(new Pair<String, String>("item_id", itemItem.getItemId()));
                // Sent empty in this mode; the variation mode sends the variation's value under
                // the same key.
                paramList.add(new Pair<String, String>("item_variation", ""));
                paramList.add(new Pair<String, String>("stock", valueEdit.getText().toString()));

                serviceAdapter.execute(paramList.toArray(new Pair[paramList.size()]));
            }
        }
        else if (updateMethod == UPDATE_VARIATION) {
            // The check is still on the parent item's id, not on the variation, so a variation of
            // an item with id "0" is also updated locally.
            if (itemItem.getItemId().equals("0")) {
                variationItem.setStock(String.valueOf(Integer.valueOf(valueEdit.getText().toString())));

                Bundle returnBundle = new Bundle();
                returnBundle.putInt("update", updateMethod);
                // Only the variation is returned, under "variationItem"; the caller gets no
                // "itemItem" back in this mode.
                returnBundle.putSerializable("variationItem", variationItem);

                Intent returnIntent = new Intent();
                returnIntent.putExtras(returnBundle);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
            else {
                valueEdit.setEnabled(false);
                saveButton.setEnabled(false);
                saveButton.setText("保存中...");

                ServiceAdapter serviceAdapter = new ServiceAdapter("edit_item_stock/update_stock", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String result, JSONObject returnData) {
                        if (result.equals("SUCCESS")) {
                            try {
                                String serviceResult = returnData.getString("return_data");
                                if (serviceResult.equals("SUCCESS")) {
                                    // Only the single variation passed in is changed, and only
                                    // once both success checks pass.
                                    variationItem.setStock(String.valueOf(Integer.valueOf(valueEdit.getText().toString())));

                                    Bundle returnBundle = new Bundle();
                                    returnBundle.putInt("update", updateMethod);
                                    returnBundle.putSerializable("variationItem", variationItem);

                                    Intent returnIntent = new Intent();
                                    returnIntent.putExtras(returnBundle);
                                    setResult(RESULT_OK, returnIntent);
                                    finish();
                                }
                                else {
                                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }

                        valueEdit.setEnabled(true);
                        saveButton.setEnabled(true);
                        saveButton.setText("保存");
                    }
                });
                ArrayList<Pair<String, String>> paramList = new ArrayList<Pair<String, String>>();
                paramList.add(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()));
                paramList.add(new Pair<String, String>("item_id", itemItem.getItemId()));
                // item_id together with item_variation identify the variation on the server.
                paramList.add(new Pair<String, String>("item_variation", variationItem.getVariationValue()));
                paramList.add(new Pair<String, String>("stock", valueEdit.getText().toString()));

                serviceAdapter.execute(paramList.toArray(new Pair[paramList.size()]));
            }
        }
    }
}
