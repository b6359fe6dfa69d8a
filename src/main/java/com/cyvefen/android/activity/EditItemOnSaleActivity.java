/*
 * Lets the user set a sale price and expiry date for one item, one variation of an item, or every
 * variation of an item at once, and returns the edited object to the calling screen as an activity
 * result. onCreate reads the mode and the objects from the launching intent's extras, fills the
 * form, and builds a date picker that writes into the expiry field. saveButtonPress validates the
 * price. When the item id is "0" it applies the change locally straight away; otherwise it posts
 * the change to a service endpoint and applies it only after the response reports success. While a
 * request runs, the price field and save button are disabled, which also blocks the date picker.
 */
package com.cyvefen.android.activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.ItemVariationItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Expects the extras "update", holding one of the three mode constants, and a serializable
 * "itemItem". The variation mode also needs "variationItem".
 */
public class EditItemOnSaleActivity extends BasicActivity {

    private TextView titleText;
    private EditText priceEdit;
    private TextView expiryText;
    private Button saveButton;

    /**
     * Read from the "update" extra and stays 0 when that extra is absent. In that case no branch
     * of onCreate or saveButtonPress matches, so the form is left empty and saving does nothing
     * past validation.
     */
    private int updateMethod = 0;
    /**
     * Distinct mode codes compared with updateMethod. The caller must pass one of these exact
     * values, and EditItemPostageActivity uses the same numbers.
     */
    public static final int UPDATE_ITEM = 861;
    public static final int UPDATE_VARIATION = 583;
    public static final int UPDATE_BULK = 18;

    /**
     * saveButtonPress reads its id in every mode, so it must be supplied even for the variation
     * mode.
     */
    private ItemItem itemItem;
    /**
     * Set only when the extra is present. The variation mode needs it, because both its prefill
     * and its save dereference it.
     */
    private ItemVariationItem variationItem;

    /**
     * Built once in onCreate and reused for every selection. After the prefill, its callback is
     * the only code that writes expiryText.
     */
    private DatePickerDialog datePickerDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_item_on_sale);

        Bundle bundle = getIntent().getExtras();
        // getExtras() is assumed non-null here, so every launch has to pass extras.
        updateMethod = bundle.getInt("update");
        itemItem = (ItemItem)bundle.getSerializable("itemItem");
        if (bundle.getSerializable("variationItem") != null) {
            variationItem = (ItemVariationItem) bundle.getSerializable("variationItem");
        }

        titleText = (TextView) findViewById(R.id.editItemOnSaleTitleText);
        priceEdit = (EditText) findViewById(R.id.editItemOnSalePriceEdit);
        expiryText = (TextView) findViewById(R.id.editItemOnSaleExpiryText);
        saveButton = (Button) findViewById(R.id.editItemOnSaleSaveButton);

        if (updateMethod == UPDATE_BULK) {
            titleText.setText("批量更新限时折扣");
        }else {
            titleText.setText("更新限时折扣");
        }

        // The single modes show the object's current sale values. Bulk mode starts from fixed
        // values rather than from any variation's values.
        if (updateMethod == UPDATE_ITEM) {
            priceEdit.setText(itemItem.getOnSalePrice());
            expiryText.setText(itemItem.getOnSaleExpiryDate());
        } else if (updateMethod == UPDATE_VARIATION) {
            priceEdit.setText(variationItem.getOnSalePrice());
            expiryText.setText(variationItem.getOnSaleExpiryDate());
        } else if (updateMethod == UPDATE_BULK) {
            priceEdit.setText("0");
            expiryText.setText("2020-01-01");
        }

        // The picker opens on today's date, not on the date already shown in expiryText.
        Calendar calendar = Calendar.getInstance();
        datePickerDialog = new DatePickerDialog(this, android.R.style.Theme_Holo_Light_Dialog, new DatePickerDialog.OnDateSetListener(){
            // month arrives zero-based and Calendar.set also takes it zero-based, so it passes
            // through unchanged. The formatter then prints it one-based, e.g. month 0 becomes
            // "01".
            public void onDateSet(DatePicker view, int year, int month, int day) {
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, month, day);
                // Locale.US keeps the digits ASCII, so the text later sent as expiry_date keeps
                // the yyyy-MM-dd shape whatever the device locale.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                expiryText.setText(formatter.format(newDate.getTime()));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        // Colour 0 is fully transparent, so the dialog window draws no background of its own
        // behind the Holo dialog theme.
        datePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        // Passing the dialog itself as the click listener keeps the framework's own handling: the
        // positive button delivers the picked date to onDateSet and the negative one dismisses.
        // Only the labels change.
        datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", datePickerDialog);
        datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", datePickerDialog);
    }

    /**
     * Leaves without calling setResult, so the caller gets RESULT_CANCELED and no data.
     */
    public void backButtonPress(View view) {
        finish();
    }

    /**
     * Gated on the price field being enabled, which is false only while a save request runs. This
     * means the expiry value cannot change between sending it and applying it in the callback.
     */
    public void selectExpiryDatePress(View view) {
        if (priceEdit.isEnabled()) {
            datePickerDialog.show();
        }
    }

    /**
     * Validates the price, then dispatches on updateMethod. Each mode has two paths: item id "0"
     * updates the in-memory object and returns at once, and any other id sends a request first.
     * Every successful path returns RESULT_OK with "update" plus the changed object, under
     * "itemItem" for the item and bulk modes and "variationItem" for the variation mode.
     */
    public void saveButtonPress(View view) {
        // Locally the price is stored in its AppGlobal.moneyFormatString form, while every request
        // sends the text as typed.
        if (!AppGlobal.isDouble(priceEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "请输入正确的价格", Toast.LENGTH_LONG).show();
        }else if (updateMethod == UPDATE_BULK) {
            // Id "0" skips the service: every variation gets the same price and expiry, and the
            // whole item goes back to the caller.
            if (itemItem.getItemId().equals("0")) {
                for (ItemVariationItem item : itemItem.getItemVariations()) {
                    item.setOnSalePrice(AppGlobal.moneyFormatString(priceEdit.getText().toString()));
                    item.setOnSaleExpiryDate(expiryText.getText().toString());
                }
                Bundle bundle = new Bundle();
                bundle.putInt("update", updateMethod);
                bundle.putSerializable("itemItem", itemItem);

                Intent intent = new Intent();
                intent.putExtras(bundle);

                setResult(RESULT_OK, intent);
                finish();
            }else {
                // Disabling the field and button blocks repeated taps and, through
                // selectExpiryDatePress, the date picker until onComplete restores them.
                priceEdit.setEnabled(false);
                saveButton.setEnabled(false);
                saveButton.setText("保存中...");

                // Unlike the item and variation requests, the bulk request carries no
                // item_variation pair, only the shop, the item id and the two values.
                new ServiceAdapter("edit_item_on_sale/bulk_update_on_sale", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String resultStatus, JSONObject resultContent) {
                        // Success needs both the response status and its return_data field to
                        // equal "SUCCESS". A missing return_data makes getString throw, and the
                        // catch turns that into the same failure toast.
                        if (resultStatus.equals("SUCCESS")) {
                            try {
                                if (resultContent.getString("return_data").equals("SUCCESS")) {
                                    // The variations change only after the server confirms, so a
                                    // failed save leaves itemItem untouched.
                                    for (ItemVariationItem item : itemItem.getItemVariations()) {
                                        item.setOnSalePrice(AppGlobal.moneyFormatString(priceEdit.getText().toString()));
                                        item.setOnSaleExpiryDate(expiryText.getText().toString());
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
                        // Reached on every outcome, including success after finish(), so after a
                        // failure the user can edit and retry.
                        priceEdit.setEnabled(true);
                        saveButton.setEnabled(true);
                        saveButton.setText("保存");
                    }
                }).execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair<String, String>("item_id", itemItem.getItemId()), new Pair<String, String>("price", priceEdit.getText().toString()), new Pair<String, String>("expiry_date", expiryText.getText().toString()));
            }
        }else if (updateMethod == UPDATE_ITEM) {
            // The same local-only shortcut for id "0", updating just the item's own sale fields.
            if (itemItem.getItemId().equals("0")) {
                itemItem.setOnSalePrice(AppGlobal.moneyFormatString(priceEdit.getText().toString()));
                itemItem.setOnSaleExpiryDate(expiryText.getText().toString());
                Bundle bundle = new Bundle();
                bundle.putInt("update", updateMethod);
                bundle.putSerializable("itemItem", itemItem);

                Intent intent = new Intent();
                intent.putExtras(bundle);

                setResult(RESULT_OK, intent);
                finish();
            }else {
                priceEdit.setEnabled(false);
                saveButton.setEnabled(false);
                saveButton.setText("保存中...");

                // Shares its endpoint with the variation mode. The two requests differ only in
                // item_variation, which is sent empty here.
                new ServiceAdapter("edit_item_on_sale/update_on_sale", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String resultStatus, JSONObject resultContent) {
                        if (resultStatus.equals("SUCCESS")) {
                            try {
                                if (resultContent.getString("return_data").equals("SUCCESS")) {
                                    itemItem.setOnSalePrice(AppGlobal.moneyFormatString(priceEdit.getText().toString()));
                                    itemItem.setOnSaleExpiryDate(expiryText.getText().toString());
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
                        priceEdit.setEnabled(true);
                        saveButton.setEnabled(true);
                        saveButton.setText("保存");
                    }
                }).execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair<String, String>("item_id", itemItem.getItemId()), new Pair<String, String>("item_variation", ""), new Pair<String, String>("price", priceEdit.getText().toString()), new Pair<String, String>("expiry_date", expiryText.getText().toString()));
            }
        }else if (updateMethod == UPDATE_VARIATION) {
            // The "0" check still reads itemItem, so the caller must pass the parent item
            // alongside the variation.
            if (itemItem.getItemId().equals("0")) {
                variationItem.setOnSalePrice(AppGlobal.moneyFormatString(priceEdit.getText().toString()));
                variationItem.setOnSaleExpiryDate(expiryText.getText().toString());
                Bundle bundle = new Bundle();
                bundle.putInt("update", updateMethod);
                // The variation result goes back under "variationItem", not "itemItem", so the
                // caller must read the key that matches the mode it sent.
                bundle.putSerializable("variationItem", variationItem);

                Intent intent = new Intent();
                intent.putExtras(bundle);

                setResult(RESULT_OK, intent);
                finish();
            }else {
                priceEdit.setEnabled(false);
                saveButton.setEnabled(false);
                saveButton.setText("保存中...");

                // Sends the variation's value as item_variation to the same endpoint the item mode
                // uses.
                new ServiceAdapter("edit_item_on_sale/update_on_sale", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String resultStatus, JSONObject resultContent) {
                        if (resultStatus.equals("SUCCESS")) {
                            try {
                                if (resultContent.getString("return_data").equals("SUCCESS")) {
                                    // Re-reads the fields instead of the sent values. Both the
                                    // price field and the picker were locked during the request,
                                    // so the two match.
                                    variationItem.setOnSalePrice(AppGlobal.moneyFormatString(priceEdit.getText().toString()));
                                    variationItem.setOnSaleExpiryDate(expiryText.getText().toString());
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
                        priceEdit.setEnabled(true);
                        saveButton.setEnabled(true);
                        saveButton.setText("保存");
                    }
                }).execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair<String, String>("item_id", itemItem.getItemId()), new Pair<String, String>("item_variation", variationItem.getVariationValue()), new Pair<String, String>("price", priceEdit.getText().toString()), new Pair<String, String>("expiry_date", expiryText.getText().toString()));
            }
        }
    }
}
