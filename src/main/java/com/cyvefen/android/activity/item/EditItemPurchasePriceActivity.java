/*
 * Lets the user set a purchase price for an item, for one of its variations, or for every
 * variation of an item at once, with the mode chosen by the "update" extra. onCreate reads the
 * mode and the objects from the launching intent, picks the title and prefills the field.
 * saveButtonPress checks that the text is a number, then either changes the object in place or
 * first asks the service to store the price. In both paths the changed object goes back to the
 * caller with RESULT_OK, under "itemItem" or "variationItem" beside the "update" code. The field
 * and save button stay locked while a request is running.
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

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.ItemVariationItem;

import org.json.JSONObject;

public class EditItemPurchasePriceActivity extends AppCompatActivity {

    /**
     * Mode codes compared with the "update" extra; the caller must pass one of these three values,
     * since any other value leaves the field unfilled and makes saving do nothing once the number
     * check passes.
     */
    public static final int UPDATE_ITEM = 861;
    public static final int UPDATE_VARIATION = 583;
    public static final int UPDATE_BULK = 18;

    private TextView titleText;
    private EditText valueEdit;
    private Button saveButton;

    /**
     * Filled only from the launching intent in onCreate. Every save branch reads itemItem, for its
     * id and in bulk mode its variations, so it is needed in all three modes; variationItem is
     * needed only in variation mode.
     */
    private int updateMethod = 0;
    private ItemItem itemItem = null;
    private ItemVariationItem variationItem = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_item_purchase_price);

        // getExtras() is used without a null check, so the activity must be started with extras.
        Bundle extras = getIntent().getExtras();
        updateMethod = extras.getInt("update");
        if (extras.getSerializable("itemItem") != null) {
            itemItem = (ItemItem) extras.getSerializable("itemItem");
        }
        if (extras.getSerializable("variationItem") != null) {
            variationItem = (ItemVariationItem) extras.getSerializable("variationItem");
        }

        titleText = (TextView) findViewById(R.id.editItemPurchasePriceTitleText);
        valueEdit = (EditText) findViewById(R.id.editItemPurchasePriceEdit);
        saveButton = (Button) findViewById(R.id.editItemPurchasePriceSaveButton);

        if (updateMethod == UPDATE_BULK) {
            titleText.setText("批量更新进货价");
        } else {
            titleText.setText("更新进货价");
        }

        // Lets only digits and the app's decimal separator be typed; with a comma separator, for
        // example, only "0123456789," is accepted and no minus sign can be entered. Pasted or
        // malformed text is still caught by the isDouble check on save.
        valueEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));

        // Item and variation modes show the current price with two decimals, while bulk mode
        // starts at "0" rather than any stored price.
        if(updateMethod == UPDATE_ITEM) {
            valueEdit.setText(AppGlobal.getLocalizedStringFromDouble(itemItem.getPurchasePrice(), 2));
        } else if(updateMethod == UPDATE_VARIATION) {
            valueEdit.setText(AppGlobal.getLocalizedStringFromDouble(variationItem.getPurchasePrice(), 2));
        } else if(updateMethod == UPDATE_BULK) {
            valueEdit.setText("0");
        }
    }

    public void backButtonPress(View v) {
        finish();
    }

    public void saveButtonPress(View v) {
        // Validation comes first and covers every mode; bad input only shows a toast and changes
        // nothing.
        if(!AppGlobal.isDouble(valueEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "请输入正确的价格数值", Toast.LENGTH_LONG).show();
        } else {

        if(updateMethod == UPDATE_BULK) {
            // An item id of "0" skips the service entirely: the price is written to each variation
            // locally and the item is returned at once.
            if (itemItem.getItemId().equals("0")) {
                for (ItemVariationItem variation : itemItem.getItemVariations()) {
                    variation.setPurchasePrice(AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 2));
                }

                Bundle bundle = new Bundle();
                bundle.putInt("update", updateMethod);
                bundle.putSerializable("itemItem", itemItem);

                Intent intent = new Intent();
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);

                finish();
            } else {
                // Locks input before the request, so the text read again in onComplete is the text
                // that was sent and a second tap cannot start a second request.
                valueEdit.setEnabled(false);
                saveButton.setEnabled(false);
                saveButton.setText("保存中...");

                // The bulk endpoint gets one price for the whole item id; the local variations are
                // updated only after the server confirms.
                new ServiceAdapter("edit_item_purchase_price" + "/bulk_update_purchase_price", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String status, JSONObject json) {
                        // A save counts only when the transport status and the "return_data" field
                        // are both "SUCCESS". A missing field throws and lands in the catch, so
                        // every failure shows the same toast and leaves the objects unchanged.
                        if (status.equals("SUCCESS")) {
                            try {
                                if (json.getString("return_data").equals("SUCCESS")) {
                                    for (ItemVariationItem variation : itemItem.getItemVariations()) {
                                        variation.setPurchasePrice(AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 2));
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

                        // Also runs after a success, once finish() has been requested; after a
                        // failure it unlocks the form so the user can try again.
                        valueEdit.setEnabled(true);
                        saveButton.setEnabled(true);
                        saveButton.setText("保存");
                    }
                }).execute(
                    new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<>("item_id", itemItem.getItemId()),
                    new Pair<>("purchase_price", AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 2))
                );
            }
        } else {
        if(updateMethod == UPDATE_ITEM) {
            if (itemItem.getItemId().equals("0")) {
                // Same "0" shortcut as bulk mode, but only the item's own price is changed.
                itemItem.setPurchasePrice(AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 2));

                Bundle bundle = new Bundle();
                bundle.putInt("update", updateMethod);
                bundle.putSerializable("itemItem", itemItem);

                Intent intent = new Intent();
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);

                finish();
            } else {
                valueEdit.setEnabled(false);
                saveButton.setEnabled(false);
                saveButton.setText("保存中...");

                // Item and variation modes share this endpoint and differ only in item_variation:
                // empty here, the variation's value in the variation branch.
                new ServiceAdapter("edit_item_purchase_price" + "/update_purchase_price", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String status, JSONObject json) {
                        if (status.equals("SUCCESS")) {
                            try {
                                if (json.getString("return_data").equals("SUCCESS")) {
                                    itemItem.setPurchasePrice(AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 2));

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
                }).execute(
                        new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<>("item_id", itemItem.getItemId()),
                        new Pair<>("item_variation", ""),
                        new Pair<>("purchase_price", AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 2))
                );
            }
        } else if(updateMethod == UPDATE_VARIATION) {
            // The "0" test reads itemItem even in variation mode, so the caller must pass the
            // parent item along with the variation.
            if (itemItem.getItemId().equals("0")) {
                variationItem.setPurchasePrice(AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 2));

                Bundle bundle = new Bundle();
                bundle.putInt("update", updateMethod);
                // Only the variation goes into the result, under "variationItem"; the parent item
                // is not included.
                bundle.putSerializable("variationItem", variationItem);

                Intent intent = new Intent();
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);

                finish();
            } else {
                valueEdit.setEnabled(false);
                saveButton.setEnabled(false);
                saveButton.setText("保存中...");

                new ServiceAdapter("edit_item_purchase_price" + "/update_purchase_price", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String status, JSONObject json) {
                        if (status.equals("SUCCESS")) {
                            try {
                                if (json.getString("return_data").equals("SUCCESS")) {
                                    // The price is parsed again from the field rather than taken
                                    // from the request, which gives the same number because the
                                    // field stays locked while the request runs.
                                    variationItem.setPurchasePrice(AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 2));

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

                        // Same unlock as the other two request paths.
                        valueEdit.setEnabled(true);
                        saveButton.setEnabled(true);
                        saveButton.setText("保存");
                    }
                }).execute(
                        new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<>("item_id", itemItem.getItemId()),
                        new Pair<>("item_variation", variationItem.getVariationValue()),
                        new Pair<>("purchase_price", AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 2))
                );
            }
        }
        }
        }
    }

}
