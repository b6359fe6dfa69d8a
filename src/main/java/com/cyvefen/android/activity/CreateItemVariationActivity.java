/*
 * Collects the fields of a new variation for the item passed in as the "itemItem" extra, and
 * returns the saved variation to the caller as the "variationItem" extra with RESULT_OK. onCreate
 * fills in defaults, and the first existing variation's price, postage and weight win over the
 * item's own. Saving takes one of two paths, chosen by the item's id. For an id of "0" the
 * variation is built here and checked against the item's list for a duplicate value. For any other
 * id the fields go to the create_item_variation service, and the id it sends back decides the
 * result. The barcode scanner and the date picker only write into the SKU and expiry fields.
 */
package com.cyvefen.android.activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import java.util.UUID;

import org.json.JSONObject;

public class CreateItemVariationActivity extends BasicActivity {
    /**
     * Item the new variation belongs to. Its id picks the save path, and its existing variations
     * supply the defaults and the duplicate check.
     */
    private ItemItem itemItem;

    private EditText valueEdit;
    private EditText priceEdit;
    private EditText stockEdit;
    private EditText postageEdit;
    private EditText weightEdit;
    private EditText skuEdit;
    private EditText onSalePriceEdit;
    /**
     * This is a TextView, not an edit, so the expiry date changes only through the date picker
     * built in onCreate. It is not disabled during a save.
     */
    private TextView onSaleExpiryText;

    private TextView moreContentText;
    private LinearLayout moreContentSection;

    private Button saveButton;

    /**
     * Built once in onCreate and reused each time expiryDatePress opens it.
     */
    private DatePickerDialog datePickerDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_item_variation);

        Bundle bundle = this.getIntent().getExtras();
        // The caller must supply the item under "itemItem". The lines below read from it with no
        // null check.
        this.itemItem = (ItemItem)bundle.getSerializable("itemItem");

        this.valueEdit = (EditText)findViewById(R.id.createItemVariationValueEdit);
        this.priceEdit = (EditText)findViewById(R.id.createItemVariationPriceEdit);
        this.stockEdit = (EditText)findViewById(R.id.createItemVariationStockEdit);
        this.postageEdit = (EditText)findViewById(R.id.createItemVariationPostageEdit);
        this.weightEdit = (EditText)findViewById(R.id.createItemVariationWeightEdit);
        this.skuEdit = (EditText)findViewById(R.id.createItemVariationSKUEdit);
        this.onSalePriceEdit = (EditText)findViewById(R.id.createItemVariationOnSalePriceEdit);
        this.onSaleExpiryText = (TextView)findViewById(R.id.createItemVariationOnSaleExpiryText);

        this.moreContentText = (TextView)findViewById(R.id.createItemVariationMoreContentText);
        this.moreContentSection = (LinearLayout)findViewById(R.id.createItemVariationMoreContentSection);

        this.saveButton = (Button)findViewById(R.id.createItemVariationSaveButton);

        // Starting values for fields the item does not supply: stock 1, an empty SKU, an on-sale
        // price of 0 and a fixed expiry date string.
        this.stockEdit.setText("1");
        this.skuEdit.setText("");
        this.onSalePriceEdit.setText("0");
        this.onSaleExpiryText.setText("2020-01-01");

        // Item-level values are written first, so they stay in place when the item has no
        // variations yet.
        this.priceEdit.setText(this.itemItem.getPrice());
        this.postageEdit.setText(this.itemItem.getPostage());
        this.weightEdit.setText(this.itemItem.getWeight());

        // the first existing variation supplies the default values
        if(this.itemItem.getItemVariations().size() > 0) {
            // Only element 0 is read. With variations priced 10.00 and 12.00, for example, the
            // form opens at 10.00.
            this.priceEdit.setText(this.itemItem.getItemVariations().get(0).getPrice());
            this.postageEdit.setText(this.itemItem.getItemVariations().get(0).getPostage());
            this.weightEdit.setText(this.itemItem.getItemVariations().get(0).getWeight());
        }

        // The picker opens on today's date. The expiry text's initial value is never parsed back
        // into it.
        Calendar calendar = Calendar.getInstance();
        this.datePickerDialog = new DatePickerDialog(this, android.R.style.Theme_Holo_Light_Dialog, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                // DatePicker reports a zero-based month, the same convention Calendar.set expects.
                // Picking the third month passes 2 here and formats as 03.
                newDate.set(year, monthOfYear, dayOfMonth);
                // Locale.US keeps the digits ASCII on any device locale, so the text always
                // matches the yyyy-MM-dd pattern sent with the variation.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                CreateItemVariationActivity.this.onSaleExpiryText.setText(sdf.format(newDate.getTime()));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        this.datePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // continue to set button info
        this.datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", this.datePickerDialog);
        this.datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE,"取消",this.datePickerDialog);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This switches on the result code, not the request code, so any RESULT_OK result is read
        // as a scan. Only scanButtonPress starts an activity for a result here.
        switch (resultCode) {
            case RESULT_OK:
                // The scanned text replaces whatever SKU was typed.
                this.skuEdit.setText(data.getStringExtra("scan_result"));
                break;
        }
    }

    public void scanButtonPress(View view) {
        Intent intent = new Intent(this, ScannerActivity.class);
        // Request code 90 is never checked in onActivityResult.
        startActivityForResult(intent, 90);
    }

    public void moreContentPress(View view) {
        // The change is one-way: nothing here hides the section again.
        this.moreContentSection.setVisibility(View.VISIBLE);
        this.moreContentText.setVisibility(View.GONE);
    }

    public void expiryDatePress(View view) {
        // valueEdit is disabled while a service save is in flight, so this keeps the expiry date
        // frozen along with the other fields.
        if(this.valueEdit.isEnabled()) {
            this.datePickerDialog.show();
        }
    }

    public void backButtonPress(View view) {
        finish();
    }

    public void saveButtonPress(View view) {
        // Only the variation value and the price are checked. Stock, postage, weight and the
        // on-sale price pass through as typed.
        if(TextUtils.isEmpty(this.valueEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "请输入规格选项", Toast.LENGTH_LONG).show();
            return;
        }
        if(!AppGlobal.isDouble(this.priceEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "请输入有效的价格", Toast.LENGTH_LONG).show();
            return;
        }

        // An item id of exactly "0" builds and returns the variation without any service call.
        // Every other id posts it to the service instead.
        if(this.itemItem.getItemId().equals("0")) {
            boolean isCurrentlyExists = false;
            // Each existing variation's value is compared exactly and case-sensitively with the
            // typed value. The loop does not stop at the first match, which only costs time.
            for(ItemVariationItem item : this.itemItem.getItemVariations()) {
                if(item.getVariationValue().equals(this.valueEdit.getText().toString())) {
                    isCurrentlyExists = true;
                }
            }

            if(isCurrentlyExists) {
                Toast.makeText(getApplicationContext(), "规格选项已经存在", Toast.LENGTH_LONG).show();
                return;
            } else {
                ItemVariationItem newItem = new ItemVariationItem();
                // A random UUID string becomes the id, so variations created here get distinct
                // ids.
                newItem.setItemVariationId(UUID.randomUUID().toString());
                newItem.setItemId(this.itemItem.getItemId());
                newItem.setVariationValue(this.valueEdit.getText().toString());
                // On this path the money fields pass through AppGlobal.moneyFormatString, while
                // stock, SKU and expiry are copied as typed.
                newItem.setPrice(AppGlobal.moneyFormatString(this.priceEdit.getText().toString()));
                newItem.setPostage(AppGlobal.moneyFormatString(this.postageEdit.getText().toString()));
                newItem.setWeight(AppGlobal.moneyFormatString(this.weightEdit.getText().toString()));
                newItem.setStock(this.stockEdit.getText().toString());
                newItem.setSku(this.skuEdit.getText().toString());
                newItem.setOnSalePrice(AppGlobal.moneyFormatString(this.onSalePriceEdit.getText().toString()));
                newItem.setOnSaleExpiryDate(this.onSaleExpiryText.getText().toString());

                Bundle bundle = new Bundle();
                bundle.putSerializable("variationItem", newItem);
                Intent intent = new Intent();
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            }

        } else {
            // Every input and the save button are disabled before the request, so the form can't
            // change or be submitted twice. onComplete re-enables them.
            this.valueEdit.setEnabled(false);
            this.priceEdit.setEnabled(false);
            this.stockEdit.setEnabled(false);
            this.postageEdit.setEnabled(false);
            this.weightEdit.setEnabled(false);
            this.skuEdit.setEnabled(false);
            this.onSalePriceEdit.setEnabled(false);
            this.saveButton.setEnabled(false);
            this.saveButton.setText("保存中...");

            ServiceAdapter itemAdapter = new ServiceAdapter("create_item_variation/create_variation", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String result, JSONObject data) {
                    // The returned variation id decides the outcome. For example, "12" counts as
                    // created and is returned to the caller. "0" means the value already exists,
                    // "-1" is a failure, and a non-numeric id makes Integer.valueOf throw into the
                    // catch below.
                    if(result.equals("SUCCESS")) {
                        try {
                            // A reply without a return_data object throws JSONException, which the
                            // catch reports as a failed save.
                            JSONObject returnData = data.getJSONObject("return_data");

                            ItemVariationItem newItem = new ItemVariationItem(returnData);
                            if(Integer.valueOf(newItem.getItemVariationId()) > 0) {
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("variationItem", newItem);
                                Intent intent = new Intent();
                                intent.putExtras(bundle);
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                if(Integer.valueOf(newItem.getItemVariationId()) == 0) {
                                    Toast.makeText(getApplicationContext(), "规格选项已经存在", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (Exception ex) {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }
                    // This runs on every outcome, including after finish, so a failed save leaves
                    // the form ready to retry.
                    CreateItemVariationActivity.this.valueEdit.setEnabled(true);
                    CreateItemVariationActivity.this.priceEdit.setEnabled(true);
                    CreateItemVariationActivity.this.stockEdit.setEnabled(true);
                    CreateItemVariationActivity.this.postageEdit.setEnabled(true);
                    CreateItemVariationActivity.this.weightEdit.setEnabled(true);
                    CreateItemVariationActivity.this.skuEdit.setEnabled(true);
                    CreateItemVariationActivity.this.onSalePriceEdit.setEnabled(true);
                    CreateItemVariationActivity.this.saveButton.setEnabled(true);
                    CreateItemVariationActivity.this.saveButton.setText("保存");
                }
            });
            // The service gets the raw text of each field, not the money-formatted strings used on
            // the local path. The shop id comes from the shared AppGlobal instance.
            itemAdapter.execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<String, String>("item_id", this.itemItem.getItemId()),
                    new Pair<String, String>("value", this.valueEdit.getText().toString()),
                    new Pair<String, String>("price", this.priceEdit.getText().toString()),
                    new Pair<String, String>("stock", this.stockEdit.getText().toString()),
                    new Pair<String, String>("postage", this.postageEdit.getText().toString()),
                    new Pair<String, String>("weight", this.weightEdit.getText().toString()),
                    new Pair<String, String>("sku", this.skuEdit.getText().toString()),
                    new Pair<String, String>("on_sale_price", this.onSalePriceEdit.getText().toString()),
                    new Pair<String, String>("on_sale_expiry_date", this.onSaleExpiryText.getText().toString()));
        }
    }
}
