/*
 * Edits a weight for an item, for one of its variations, or for all its variations at once. The
 * mode comes from the "update" int extra, matched against three constants. onCreate reads the
 * extras and prefills the field. saveButtonPress checks that the text is a double, then either
 * changes the passed-in objects directly when the item id is "0", or posts the new weight to a
 * server endpoint and changes them only after a SUCCESS reply. Either way the changed object goes
 * back through setResult, with the mode under "update".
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

public class EditItemWeightActivity extends BasicActivity {

    /**
     * Mode codes carried in the "update" extra; the code here only compares them for equality with
     * updateMethod.
     */
    public static final int UPDATE_BULK = 18;
    public static final int UPDATE_ITEM = 861;
    public static final int UPDATE_VARIATION = 583;

    /**
     * Stays 0 when the launching intent has no "update" int, because Bundle.getInt defaults to 0;
     * then no branch in onCreate or saveButtonPress matches, so the field keeps its layout text
     * and saving does nothing after validation.
     */
    private int updateMethod = 0;
    private ItemItem itemItem;
    /**
     * Set only when the caller passed a "variationItem" extra; the UPDATE_VARIATION branches read
     * it without a null check, so that mode requires the extra.
     */
    private ItemVariationItem variationItem;

    private TextView titleText;
    private EditText valueEdit;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_item_weight);

        // getExtras is dereferenced directly, so the activity must be started with extras;
        // "itemItem" is needed in every mode because every save branch checks its id.
        Bundle extras = getIntent().getExtras();
        updateMethod = extras.getInt("update");
        itemItem = (ItemItem)extras.getSerializable("itemItem");
        if (extras.getSerializable("variationItem") != null) {
            variationItem = (ItemVariationItem)extras.getSerializable("variationItem");
        }

        titleText = (TextView)findViewById(R.id.editItemWeightTitleText);
        valueEdit = (EditText)findViewById(R.id.editItemWeightEdit);
        saveButton = (Button)findViewById(R.id.editItemWeightSaveButton);

        // Bulk mode gets its own title, while item and variation modes share the single-value
        // title.
        if (updateMethod == UPDATE_BULK) {
            titleText.setText("批量更新重量 (kg)");
        } else {
            titleText.setText("更新重量 (kg)");
        }
        // Item and variation modes prefill the current weight of their object; bulk mode starts at
        // "0" instead.
        if (updateMethod == UPDATE_ITEM) {
            valueEdit.setText(itemItem.getWeight());
        } else if (updateMethod == UPDATE_VARIATION) {
            valueEdit.setText(variationItem.getWeight());
        } else if (updateMethod == UPDATE_BULK) {
            valueEdit.setText("0");
        }

    }

    public void backButtonPress(View view){
        finish();
    }

    public void saveButtonPress(View view){
        // Runs AppGlobal.isDouble on the raw text before any mode is checked and stops with a
        // toast on failure, so no branch below sends or stores text that fails that check.
        if (!AppGlobal.isDouble(valueEdit.getText().toString())) {
            Toast.makeText(this.getApplicationContext(), "请输入正确的重量数值", Toast.LENGTH_LONG).show();
            return;
        }
        if (updateMethod == UPDATE_BULK) {
            // An item id of "0" skips the server: every variation in the item's list gets the
            // formatted weight, and the whole item goes back under "itemItem".
            if (itemItem.getItemId().equals("0")) {
                for (ItemVariationItem item : itemItem.getItemVariations()) {
                    item.setWeight(AppGlobal.moneyFormatString(valueEdit.getText().toString()));
                }
                Bundle bundle = new Bundle();
                bundle.putInt("update", updateMethod);
                bundle.putSerializable("itemItem", itemItem);
                Intent intent = new Intent();
                intent.putExtras(bundle);
                this.setResult(RESULT_OK, intent);
                finish();
            } else {
                // The field and button are locked and the button relabelled while the request is
                // out, so the same weight cannot be submitted twice; the listener unlocks them.
                valueEdit.setEnabled(false);
                saveButton.setEnabled(false);

                saveButton.setText("保存中...");
                ServiceAdapter service = new ServiceAdapter("edit_item_weight/bulk_update_weight", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String status, JSONObject json) {
                        if (status.equals("SUCCESS")){
                            try {
                                // Local objects change only when both the transport status and
                                // return_data are SUCCESS; any other reply, or a missing
                                // return_data key (getString then throws JSONException), ends in
                                // the same failure toast.
                                if (json.getString("return_data").equals("SUCCESS")) {
                                    for (ItemVariationItem item : itemItem.getItemVariations()) {
                                        // The weight is re-read from the field, which stays
                                        // disabled while the request is pending, so it matches the
                                        // value that was sent.
                                        item.setWeight(AppGlobal.moneyFormatString(valueEdit.getText().toString()));
                                    }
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
                        // Runs after every outcome, so a failed save leaves the form editable for
                        // another try; on success finish() has already been called.
                        valueEdit.setEnabled(true);
                        saveButton.setEnabled(true);
                        saveButton.setText("保存");
                    }
                });
                // The bulk endpoint receives the raw field text, not the moneyFormatString result
                // that is stored locally.
                service.execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<>("item_id", itemItem.getItemId()),
                        new Pair<>("weight", valueEdit.getText().toString()));
            }
        } else if (updateMethod == UPDATE_ITEM) {
            // Same local shortcut for a single item, except that only the item's own weight
            // changes.
            if (itemItem.getItemId().equals("0")) {
                itemItem.setWeight(AppGlobal.moneyFormatString(valueEdit.getText().toString()));
                Bundle bundle = new Bundle();
                bundle.putInt("update", updateMethod);
                bundle.putSerializable("itemItem", itemItem);
                Intent intent = new Intent();
                intent.putExtras(bundle);
                this.setResult(RESULT_OK, intent);
                finish();
            } else {
                valueEdit.setEnabled(false);
                saveButton.setEnabled(false);

                saveButton.setText("保存中...");
                ServiceAdapter service = new ServiceAdapter("edit_item_weight/update_weight", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String status, JSONObject json) {
                        if (status.equals("SUCCESS")){
                            try {
                                if (json.getString("return_data").equals("SUCCESS")) {
                                    itemItem.setWeight(AppGlobal.moneyFormatString(valueEdit.getText().toString()));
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
                        valueEdit.setEnabled(true);
                        saveButton.setEnabled(true);
                        saveButton.setText("保存");
                    }
                });
                // Whole-item updates use the same endpoint as variation updates, with
                // item_variation sent empty.
                service.execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<>("item_id", itemItem.getItemId()),
                        new Pair<>("item_variation", ""),
                        new Pair<>("weight", valueEdit.getText().toString()));
            }
        } else if (updateMethod == UPDATE_VARIATION) {
            // Variation mode still chooses local or server by the parent item's id, and returns
            // only the variation under "variationItem", not the item.
            if (itemItem.getItemId().equals("0")) {
                variationItem.setWeight(AppGlobal.moneyFormatString(valueEdit.getText().toString()));
                Bundle bundle = new Bundle();
                bundle.putInt("update", updateMethod);
                bundle.putSerializable("variationItem", variationItem);
                Intent intent = new Intent();
                intent.putExtras(bundle);
                this.setResult(RESULT_OK, intent);
                finish();
            } else {
                valueEdit.setEnabled(false);
                saveButton.setEnabled(false);

                saveButton.setText("保存中...");
                ServiceAdapter service = new ServiceAdapter("edit_item_weight/update_weight", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String status, JSONObject json) {
                        if (status.equals("SUCCESS")){
                            try {
                                if (json.getString("return_data").equals("SUCCESS")) {
                                    variationItem.setWeight(AppGlobal.moneyFormatString(valueEdit.getText().toString()));
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("update", updateMethod);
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
                        valueEdit.setEnabled(true);
                        saveButton.setEnabled(true);
                        saveButton.setText("保存");
                    }
                });
                // The server identifies the variation by the item id plus getVariationValue.
                service.execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<>("item_id", itemItem.getItemId()),
                        new Pair<>("item_variation", variationItem.getVariationValue()),
                        new Pair<>("weight", valueEdit.getText().toString()));
            }
        }

    }

}
