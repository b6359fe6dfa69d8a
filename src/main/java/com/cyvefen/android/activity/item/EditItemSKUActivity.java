/*
 * Wires the SKU form to its data. onCreate reads the mode code and the item objects from the
 * intent extras. The scan button opens ScannerActivity, and its "scan_result" replaces the field
 * text. saveButtonPress writes the text straight into the objects when the item id is "0", and
 * otherwise only after the service reports success. The mode code held in updateMethod decides
 * what is prefilled and which object is changed and returned, and each result bundle repeats that
 * code under "update" beside "itemItem" or "variationItem".
 */
package com.cyvefen.android.activity.item;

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
import com.cyvefen.android.activity.ScannerActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.ItemVariationItem;

import org.json.JSONObject;

/**
 * Edits the SKU of an item, of one of its variations, or of all its variations in one go. The value
 * can be typed or filled in from a scan, and the edited object goes back to the caller with
 * RESULT_OK.
 */
public class EditItemSKUActivity extends BasicActivity {

    /**
     * Mode codes matched against the "update" extra; any other value leaves the field empty and
     * makes saving do nothing.
     */
    public static final int UPDATE_ITEM = 861;
    public static final int UPDATE_VARIATION = 583;
    public static final int UPDATE_BULK = 18;

    private TextView titleText;
    private EditText valueEdit;
    private Button saveButton;

    /**
     * itemItem is cast straight from the extras with no presence check, and every save branch
     * reads its id, so the caller must supply it in all three modes. variationItem is set only
     * when its extra is present and is used only in variation mode.
     */
    private int updateMethod = 0;
    private ItemItem itemItem;
    private ItemVariationItem variationItem;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_item_sku);

        // getExtras() is used without a null check, so the activity must be started with extras.
        Bundle extras = getIntent().getExtras();
        updateMethod = extras.getInt("update");
        itemItem = (ItemItem) extras.getSerializable("itemItem");
        if (extras.getSerializable("variationItem") != null) {
            variationItem = (ItemVariationItem) extras.getSerializable("variationItem");
        }

        titleText = (TextView) findViewById(R.id.editItemSKUTitleText);
        valueEdit = (EditText) findViewById(R.id.editItemSKUEdit);
        saveButton = (Button) findViewById(R.id.editItemSKUSaveButton);

        titleText.setText("更新编号(SKU)");

        // Bulk mode, like any mode outside the three, leaves the field empty instead of showing a
        // current SKU.
        if(updateMethod == UPDATE_ITEM) {
            valueEdit.setText(itemItem.getSku());
        } else if(updateMethod == UPDATE_VARIATION) {
            valueEdit.setText(variationItem.getSku());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // requestCode is not checked, so any result with RESULT_OK replaces the field; the scanner
        // started in scanButtonPress is the only activity launched from here.
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == RESULT_OK) {
            // A cancelled scan keeps the current text; a successful one overwrites it completely,
            // including anything typed.
            valueEdit.setText(intent.getStringExtra("scan_result"));
        }
    }

    public void backButtonPress(View v) {
        finish();
    }

    public void scanButtonPress(View v) {
        // The scanned code reaches valueEdit through onActivityResult when the scanner returns.
        startActivityForResult(new Intent(EditItemSKUActivity.this, ScannerActivity.class), 90);
    }

    /**
     * The SKU is not validated, so empty text is stored or sent as it is. Bulk mode gives every
     * variation the SKU and hands the whole item back; a mode other than the three does nothing.
     */
    public void saveButtonPress(View v) {

        if(updateMethod == UPDATE_BULK) {
            // An id of "0" updates the objects locally without a service call and returns them at
            // once; the item and variation branches use the same test.
            if (itemItem.getItemId().equals("0")) {
                for (ItemVariationItem item : itemItem.getItemVariations()) {
                    item.setSku(valueEdit.getText().toString());
                }

                Bundle bundle = new Bundle();
                bundle.putInt("update", updateMethod);
                bundle.putSerializable("itemItem", itemItem);

                Intent intent = new Intent();
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);

                finish();
            } else {
                // Locks the form before the request, so the SKU read again in onComplete equals
                // the one sent and a second tap cannot send it twice.
                valueEdit.setEnabled(false);
                saveButton.setEnabled(false);
                saveButton.setText("保存中...");

                // One request sets the SKU for every variation under this item id on the server;
                // the local variations are changed only once it confirms.
                new ServiceAdapter("edit_item_sku" + "/bulk_update_sku", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String status, JSONObject json) {
                        // Success needs both the transport status and "return_data" to be
                        // "SUCCESS". A missing field throws into the catch, and each failure path
                        // shows the same toast and changes no object.
                        if (status.equals("SUCCESS")) {
                            try {
                                if (json.getString("return_data").equals("SUCCESS")) {
                                    for (ItemVariationItem item : itemItem.getItemVariations()) {
                                        item.setSku(valueEdit.getText().toString());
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

                        // Also runs after a successful finish(); after a failure it re-enables the
                        // form for another try.
                        valueEdit.setEnabled(true);
                        saveButton.setEnabled(true);
                        saveButton.setText("保存");
                    }
                }).execute(
                        new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<>("item_id", itemItem.getItemId()),
                        new Pair<>("sku", valueEdit.getText().toString())
                );
            }
        } else if(updateMethod == UPDATE_ITEM) {
            if (itemItem.getItemId().equals("0")) {
                // Only the item's own SKU changes here; its variations keep theirs.
                itemItem.setSku(valueEdit.getText().toString());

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

                // Item and variation modes share this endpoint; the item request sends an empty
                // item_variation, while the variation request sends the variation's value.
                new ServiceAdapter("edit_item_sku" + "/update_sku", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String status, JSONObject json) {
                        if (status.equals("SUCCESS")) {
                            try {
                                if (json.getString("return_data").equals("SUCCESS")) {
                                    itemItem.setSku(valueEdit.getText().toString());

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
                        new Pair<>("sku", valueEdit.getText().toString())
                );
            }
        } else if(updateMethod == UPDATE_VARIATION) {
            // The "0" check reads the parent item here too, so variation mode needs both extras.
            if (itemItem.getItemId().equals("0")) {
                variationItem.setSku(valueEdit.getText().toString());

                Bundle bundle = new Bundle();
                bundle.putInt("update", updateMethod);
                // Only the variation is returned, under "variationItem"; the parent item is not
                // part of the result.
                bundle.putSerializable("variationItem", variationItem);

                Intent intent = new Intent();
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);

                finish();
            } else {
                valueEdit.setEnabled(false);
                saveButton.setEnabled(false);
                saveButton.setText("保存中...");

                new ServiceAdapter("edit_item_sku" + "/update_sku", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String status, JSONObject json) {
                        if (status.equals("SUCCESS")) {
                            try {
                                if (json.getString("return_data").equals("SUCCESS")) {
                                    // Reads the field, which stayed locked during the request, so
                                    // the stored SKU is the one that was sent.
                                    variationItem.setSku(valueEdit.getText().toString());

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

                        // Same unlock as the other request paths, so the form works again if the
                        // save failed.
                        valueEdit.setEnabled(true);
                        saveButton.setEnabled(true);
                        saveButton.setText("保存");
                    }
                }).execute(
                        new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<>("item_id", itemItem.getItemId()),
                        new Pair<>("item_variation", variationItem.getVariationValue()),
                        new Pair<>("sku", valueEdit.getText().toString())
                );
            }
        }
    }

}
