/*
 * Lets the user set a postage value for one item, one variation, or all variations of an item, and
 * returns the edited object to the caller as an activity result. onCreate reads the mode and the
 * objects from the intent extras and prefills the single numeric field. saveButtonPress validates
 * the field and then, per mode, either changes the object locally when the item id is "0" or sends
 * the value to a service endpoint and applies it only after a success reply. The extras, mode
 * codes, result keys and locking of controls during a request follow the same scheme as
 * EditItemOnSaleActivity.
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
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.ItemVariationItem;

import org.json.JSONObject;

public class EditItemPostageActivity extends BasicActivity {

    private TextView titleText;
    private EditText valueEdit;
    private Button saveButton;

    /**
     * Stays 0 without an "update" extra. Then nothing is prefilled and saving does nothing past
     * validation.
     */
    private int updateMethod = 0;
    /**
     * Same values as in EditItemOnSaleActivity; callers pass one of these as "update".
     */
    public static final int UPDATE_ITEM = 861;
    public static final int UPDATE_VARIATION = 583;
    public static final int UPDATE_BULK = 18;

    /**
     * Loaded only when present, but saveButtonPress reads its id in every mode, so it has to be
     * supplied even for the variation mode.
     */
    private ItemItem itemItem = null;
    /**
     * Needed only by the variation mode, which reads its postage on load and its variation value
     * on save.
     */
    private ItemVariationItem variationItem = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_item_postage);

        // getExtras() must be non-null, so each launch has to pass at least "update".
        Bundle bundle = getIntent().getExtras();
        updateMethod = bundle.getInt("update");
        if (bundle.getSerializable("itemItem") != null) {
            itemItem = (ItemItem) bundle.getSerializable("itemItem");
        }
        if (bundle.getSerializable("variationItem") != null) {
            variationItem = (ItemVariationItem) bundle.getSerializable("variationItem");
        }

        titleText = (TextView) findViewById(R.id.editItemPostageTitleText);
        valueEdit = (EditText) findViewById(R.id.editItemPostageEdit);
        saveButton = (Button) findViewById(R.id.editItemPostageSaveButton);

        if (updateMethod == UPDATE_BULK) {
            titleText.setText("批量更新运费");
        }else {
            titleText.setText("更新运费");
        }

        // The single modes show the current postage. Bulk mode starts at "0" instead of any
        // variation's value.
        if (updateMethod == UPDATE_ITEM) {
            valueEdit.setText(itemItem.getPostage());
        } else if (updateMethod == UPDATE_VARIATION) {
            valueEdit.setText(variationItem.getPostage());
        } else if (updateMethod == UPDATE_BULK) {
            valueEdit.setText("0");
        }
    }

    /**
     * Finishes without setResult, so the caller receives RESULT_CANCELED and no data.
     */
    public void backButtonPress(View view) {
        finish();
    }

    /**
     * Rejects input that fails AppGlobal.isDouble, then follows the mode. Id "0" changes the
     * object locally and finishes at once; other ids post first and change the object only after
     * the reply succeeds. The object stores the moneyFormatString form of the text, while the
     * request sends the text as typed.
     */
    public void saveButtonPress(View view) {
        if (!AppGlobal.isDouble(valueEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "请输入正确的运费数值", Toast.LENGTH_LONG).show();
        }else if (updateMethod == UPDATE_BULK) {
            // For id "0" the same postage is set on each variation and no request is made.
            if (itemItem.getItemId().equals("0")) {
                for (ItemVariationItem item : itemItem.getItemVariations()) {
                    item.setPostage(AppGlobal.moneyFormatString(valueEdit.getText().toString()));
                }
                Bundle bundle = new Bundle();
                bundle.putInt("update", updateMethod);
                bundle.putSerializable("itemItem", itemItem);

                Intent intent = new Intent();
                intent.putExtras(bundle);

                setResult(RESULT_OK, intent);
                finish();
            }else {
                // Locks input while the request runs. onComplete unlocks it on every outcome, so a
                // failed save can be retried.
                valueEdit.setEnabled(false);
                saveButton.setEnabled(false);
                saveButton.setText("保存中...");

                // The bulk request sends only the shop, the item id and the postage, with no
                // item_variation pair.
                new ServiceAdapter("edit_item_postage/bulk_update_postage", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String resultStatus, JSONObject resultContent) {
                        // Both the response status and its return_data must be "SUCCESS". A
                        // missing return_data throws from getString and ends in the same failure
                        // toast.
                        if (resultStatus.equals("SUCCESS")) {
                            try {
                                if (resultContent.getString("return_data").equals("SUCCESS")) {
                                    // Reads valueEdit again rather than the sent value. The field
                                    // is disabled during the request, so both match.
                                    for (ItemVariationItem item : itemItem.getItemVariations()) {
                                        item.setPostage(AppGlobal.moneyFormatString(valueEdit.getText().toString()));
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
                        valueEdit.setEnabled(true);
                        saveButton.setEnabled(true);
                        saveButton.setText("保存");
                    }
                }).execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair<String, String>("item_id", itemItem.getItemId()), new Pair<String, String>("postage", valueEdit.getText().toString()));
            }
        }else if (updateMethod == UPDATE_ITEM) {
            // For id "0" only the item's own postage changes, and the item goes back under
            // "itemItem".
            if (itemItem.getItemId().equals("0")) {
                itemItem.setPostage(AppGlobal.moneyFormatString(valueEdit.getText().toString()));
                Bundle bundle = new Bundle();
                bundle.putInt("update", updateMethod);
                bundle.putSerializable("itemItem", itemItem);

                Intent intent = new Intent();
                intent.putExtras(bundle);

                setResult(RESULT_OK, intent);
                finish();
            }else {
                valueEdit.setEnabled(false);
                saveButton.setEnabled(false);
                saveButton.setText("保存中...");

                // Uses the same endpoint as the variation mode. Here item_variation is sent empty,
                // which is the only difference between the two requests.
                new ServiceAdapter("edit_item_postage/update_postage", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String resultStatus, JSONObject resultContent) {
                        if (resultStatus.equals("SUCCESS")) {
                            try {
                                if (resultContent.getString("return_data").equals("SUCCESS")) {
                                    itemItem.setPostage(AppGlobal.moneyFormatString(valueEdit.getText().toString()));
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
                }).execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair<String, String>("item_id", itemItem.getItemId()), new Pair<String, String>("item_variation", ""), new Pair<String, String>("postage", valueEdit.getText().toString()));
            }
        }else if (updateMethod == UPDATE_VARIATION) {
            // Still checks the parent item's id, then returns just the variation under
            // "variationItem".
            if (itemItem.getItemId().equals("0")) {
                variationItem.setPostage(AppGlobal.moneyFormatString(valueEdit.getText().toString()));
                Bundle bundle = new Bundle();
                bundle.putInt("update", updateMethod);
                bundle.putSerializable("variationItem", variationItem);

                Intent intent = new Intent();
                intent.putExtras(bundle);

                setResult(RESULT_OK, intent);
                finish();
            }else {
                valueEdit.setEnabled(false);
                saveButton.setEnabled(false);
                saveButton.setText("保存中...");

                // The request differs from the item mode only in item_variation, which carries
                // this variation's value.
                new ServiceAdapter("edit_item_postage/update_postage", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String resultStatus, JSONObject resultContent) {
                        if (resultStatus.equals("SUCCESS")) {
                            try {
                                if (resultContent.getString("return_data").equals("SUCCESS")) {
                                    variationItem.setPostage(AppGlobal.moneyFormatString(valueEdit.getText().toString()));
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("update", updateMethod);
                                    // This mode's result key differs from the other modes, so the
                                    // caller must read "variationItem" here.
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
                        // Runs on success too, after finish(), and after a failure it lets the
                        // user correct the value and save again.
                        valueEdit.setEnabled(true);
                        saveButton.setEnabled(true);
                        saveButton.setText("保存");
                    }
                }).execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair<String, String>("item_id", itemItem.getItemId()), new Pair<String, String>("item_variation", variationItem.getVariationValue()), new Pair<String, String>("postage", valueEdit.getText().toString()));
            }
        }
    }
}
