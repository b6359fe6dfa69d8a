/*
 * Edits the weight, in kilograms, of a whole item, of one variation, or of every variation of an
 * item at once, with the mode chosen by the "update" extra. The caller passes the mode and a
 * serialized ItemItem, plus an ItemVariationItem for variation mode, and onCreate prefills the
 * field with the current weight, or 0 in bulk mode. saveButtonPress checks the text, then either
 * changes the object in memory and returns it at once when the item id is "0", or posts the weight
 * to a service endpoint and makes the same change only after the service reports success. The
 * result intent carries the mode under "update" and the changed object under "itemItem" for item
 * and bulk modes but under "variationItem" for variation mode, so the caller must read the key
 * that matches the mode.
 */
package com.cyvefen.android.activity.item;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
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

public class EditItemWeightActivity extends BasicActivity {
    /**
     * Mode values the caller puts in the "update" extra; the chosen one is echoed back in the
     * result so the caller knows which object key to read.
     */
    public static final int UPDATE_ITEM = 861;
    public static final int UPDATE_VARIATION = 583;
    public static final int UPDATE_BULK = 18;
    /**
     * Stays 0 when the "update" extra is missing, and then no branch in onCreate or
     * saveButtonPress matches, so the field is left empty and saving does nothing after the number
     * check.
     */
    private int updateMethod = 0;
    private ItemItem itemItem;
    /**
     * Set only when the caller supplied one; variation mode uses it without a null check, so
     * launching that mode requires the "variationItem" extra.
     */
    private ItemVariationItem variationItem;
    private TextView titleText;
    private EditText valueEdit;
    private Button saveButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_item_weight);

        Bundle extras = getIntent().getExtras();
        updateMethod = extras.getInt("update");
        itemItem = (ItemItem) extras.getSerializable("itemItem");
        // Checked first so a missing variation leaves the field null instead of casting an absent
        // value.
        if(extras.getSerializable("variationItem") != null)
            variationItem = (ItemVariationItem) extras.getSerializable("variationItem");

        titleText = (TextView) findViewById(R.id.editItemWeightTitleText);
        valueEdit = (EditText) findViewById(R.id.editItemWeightEdit);
        saveButton = (Button) findViewById(R.id.editItemWeightSaveButton);

        if(updateMethod == UPDATE_BULK)
            titleText.setText("批量更新重量 (kg)");
        else
            titleText.setText("更新重量 (kg)");

        // Limits typing to digits and the locale's decimal separator, so signs, spaces and
        // grouping characters cannot be entered and a negative weight cannot be typed.
        valueEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));

        // The prefill goes through the locale formatter with 3 as its digit argument, the same
        // argument the save path passes when parsing the text back.
        if(updateMethod == UPDATE_ITEM)
            valueEdit.setText(AppGlobal.getLocalizedStringFromDouble(itemItem.getWeight(), 3));
        else if (updateMethod == UPDATE_VARIATION)
            valueEdit.setText(AppGlobal.getLocalizedStringFromDouble(variationItem.getWeight(), 3));
        else if (updateMethod == UPDATE_BULK)
            valueEdit.setText("0");
    }

    /**
     * Finishing without setResult returns RESULT_CANCELED, so the caller keeps its old values.
     */
    public void backButtonPress(View view) {
        finish();
    }

    /**
     * Every mode parses the same field text; the in-memory object is changed before setResult so
     * the serialized copy in the result already holds the new weight.
     */
    public void saveButtonPress(View view) {
        // Invalid text only shows a toast and keeps the screen open so the user can correct it.
        if(!AppGlobal.isDouble(valueEdit.getText().toString()))
            Toast.makeText(getApplicationContext(), "请输入正确的重量数值", Toast.LENGTH_LONG).show();
        else {
            if(updateMethod == UPDATE_BULK) {
                // An item id of "0" skips the service and applies the weight locally, in the same
                // way as in the other two modes.
                if(itemItem.getItemId().equals("0")) {
                    // Every variation gets the same parsed weight; with an empty variation list
                    // nothing changes but RESULT_OK is still returned.
                    for (ItemVariationItem item : itemItem.getItemVariations())
                        item.setWeight(AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 3));

                    Bundle extras = new Bundle();
                    extras.putInt("update", updateMethod);
                    extras.putSerializable("itemItem", itemItem);
                    Intent i = new Intent();
                    i.putExtras(extras);
                    setResult(RESULT_OK, i);
                    finish();
                }
                else {
                    // Locking the field and the button stops a second tap from sending another
                    // request and keeps the text equal to what was sent, since the callback parses
                    // the field again.
                    valueEdit.setEnabled(false);
                    saveButton.setEnabled(false);
                    saveButton.setText("保存中...");
                    // The bulk endpoint receives only shop, item and weight, with no variation
                    // key, and the local variations are overwritten only after the reply confirms
                    // success.
                    ServiceAdapter sa = new ServiceAdapter("edit_item_weight/bulk_update_weight", true, new ServiceAdapter.Listener() {
                        @Override
                        public void onComplete(String status, JSONObject r) {
                            // Success needs both a transport status of SUCCESS and a return_data
                            // string of SUCCESS; a missing return_data throws a JSON exception
                            // that the catch turns into the same failure toast.
                            if (status.equals("SUCCESS")) {
                                try {
                                    String hasError = r.getString("return_data");
                                    if(hasError.equals("SUCCESS")) {

                                        for(ItemVariationItem item : itemItem.getItemVariations())
                                            item.setWeight(AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 3));

                                        Bundle extras = new Bundle();
                                        extras.putInt("update", updateMethod);
                                        extras.putSerializable("itemItem", itemItem);
                                        Intent i = new Intent();
                                        i.putExtras(extras);
                                        setResult(RESULT_OK, i);
                                        finish();
                                    }
                                    else
                                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }

                            // Runs after every outcome so the user can retry after a failure; on
                            // success finish has already been requested, so this only resets a
                            // closing screen.
                            valueEdit.setEnabled(true);
                            saveButton.setEnabled(true);
                            saveButton.setText("保存");

                        }
                    });


                    // The weight is sent as the value returned by the localized parser rather than
                    // the raw text, so the request does not depend on the device's decimal
                    // separator.
                    sa.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                            new Pair("item_id", itemItem.getItemId()),
                            new Pair("weight", AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 3)));
                }
            }
            else if(updateMethod == UPDATE_ITEM) {
                // Item mode with id "0" stores the weight only on the local item and returns it.
                if(itemItem.getItemId().equals("0")) {
                    itemItem.setWeight(AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 3));
                    Bundle extras = new Bundle();
                    extras.putInt("update", updateMethod);
                    extras.putSerializable("itemItem", itemItem);
                    Intent i = new Intent();
                    i.putExtras(extras);
                    setResult(RESULT_OK, i);
                    finish();
                }
                else {
                    valueEdit.setEnabled(false);
                    saveButton.setEnabled(false);
                    saveButton.setText("保存中...");

                    // Item mode and variation mode share this endpoint; item mode sends an empty
                    // item_variation while variation mode sends the variation's value.
                    ServiceAdapter sa = new ServiceAdapter("edit_item_weight/update_weight", true, new ServiceAdapter.Listener() {
                        @Override
                        public void onComplete(String status, JSONObject r) {
                            if (status.equals("SUCCESS")) {
                                try {
                                    String hasError = r.getString("return_data");
                                    if(hasError.equals("SUCCESS")) {
                                        itemItem.setWeight(AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 3));
                                        Bundle extras = new Bundle();
                                        extras.putInt("update", updateMethod);
                                        extras.putSerializable("itemItem", itemItem);
                                        Intent i = new Intent();
                                        i.putExtras(extras);
                                        setResult(RESULT_OK, i);
                                        finish();
                                    }
                                    else
                                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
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

                    sa.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                            new Pair("item_id", itemItem.getItemId()),
                            new Pair("item_variation", ""),
                            new Pair("weight", AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 3)));
                }
            }
            else if(updateMethod == UPDATE_VARIATION) {
                // The variation result goes back under "variationItem" and not "itemItem", unlike
                // the item and bulk modes.
                if(itemItem.getItemId().equals("0")) {
                    variationItem.setWeight(AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 3));
                    Bundle extras = new Bundle();
                    extras.putInt("update", updateMethod);
                    extras.putSerializable("variationItem", variationItem);
                    Intent i = new Intent();
                    i.putExtras(extras);
                    setResult(RESULT_OK, i);
                    finish();
                }
                else {
                    valueEdit.setEnabled(false);
                    saveButton.setEnabled(false);
                    saveButton.setText("保存中...");

                    ServiceAdapter sa = new ServiceAdapter("edit_item_weight/update_weight", true, new ServiceAdapter.Listener() {
                        @Override
                        public void onComplete(String status, JSONObject r) {
                            if (status.equals("SUCCESS")) {
                                try {
                                    String hasError = r.getString("return_data");
                                    if(hasError.equals("SUCCESS")) {
                                        variationItem.setWeight(AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 3));
                                        Bundle extras = new Bundle();
                                        extras.putInt("update", updateMethod);
                                        extras.putSerializable("variationItem", variationItem);
                                        Intent i = new Intent();
                                        i.putExtras(extras);
                                        setResult(RESULT_OK, i);
                                        finish();
                                    }
                                    else
                                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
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

                    // The variation is identified to the service by its variation value together
                    // with the item id.
                    sa.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                            new Pair("item_id", itemItem.getItemId()),
                            new Pair("item_variation", variationItem.getVariationValue()),
                            new Pair("weight", AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 3)));
                }
            }
        }

    }

}
