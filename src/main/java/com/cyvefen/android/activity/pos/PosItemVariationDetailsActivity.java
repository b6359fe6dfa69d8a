/*
 * Edits the point-of-sale price, sale price and sale expiry of one variation of an item, or of all
 * its variations at once when no variation is passed in. onCreate reads the item and optional
 * variation from the intent extras, fills the fields and builds a date picker that writes into
 * expiryDateValue. saveButtonPress locks the inputs and sends the values to the service. On
 * success it copies the same values into the item's variation list and returns the item to the
 * caller; on any failure it unlocks the inputs so the user can retry.
 */
package com.cyvefen.android.activity.pos;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.ItemVariationItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class PosItemVariationDetailsActivity extends AppCompatActivity {

    /**
     * Built once in onCreate and only ever shown by selectExpiryDatePress.
     */
    private DatePickerDialog datePickerDialog;

    private ItemItem itemItem;
    /**
     * Stays null when the extra is absent, which selects all-variations mode: the label, the bulk
     * endpoint, and updating every variation on save.
     */
    private ItemVariationItem variationItem = null;

    private TextView valueText;
    private EditText priceEdit;
    private EditText onSalePriceEdit;
    private TextView onSaleExpiryText;
    private Button saveButton;
    private Button deleteButton;

    /**
     * The expiry actually sent on save; the text view only displays it. Empty means no
     * point-of-sale expiry. In all-variations mode it stays null until a date is picked or
     * cleared, and TextUtils.isEmpty treats null and "" the same at save time.
     */
    private String expiryDateValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pos_item_variation_details);

        Bundle extras = getIntent().getExtras();
        // The item is required; its variation list is changed in place after a successful save and
        // handed back to the caller.
        itemItem = (ItemItem) extras.getSerializable("itemItem");
        // The presence check comes before the cast, so a missing key leaves variationItem null
        // instead of reading it.
        if (extras.get("variationItem") != null) {
            variationItem = (ItemVariationItem) extras.getSerializable("variationItem");
        }

        valueText = (TextView) findViewById(R.id.posItemVariationDetailsValueText);
        priceEdit = (EditText) findViewById(R.id.posItemVariationDetailsPriceEdit);
        onSalePriceEdit = (EditText) findViewById(R.id.posItemVariationDetailsOnSalePriceEdit);
        onSaleExpiryText = (TextView) findViewById(R.id.posItemVariationDetailsOnSaleExpiryText);
        deleteButton = (Button) findViewById(R.id.posItemVariationDetailsDeleteExpiryButton);
        saveButton = (Button) findViewById(R.id.posItemVariationDetailsSaveButton);

        // Only digits and the decimal separator from AppGlobal can be typed, so no sign or
        // grouping characters get in; the same localized format is parsed back with
        // getDoubleFromLocalizedString on save.
        priceEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));
        onSalePriceEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));

        // In all-variations mode the fields start empty with no hints, because there is no single
        // base value to show.
        if (variationItem == null) {
            valueText.setText("全部");
        }
        else {
            valueText.setText(variationItem.getVariationValue());

            // The base price is the hint and the point-of-sale override is the text, so an empty
            // field means no override, which save sends as NULL.
            priceEdit.setHint(AppGlobal.getLocalizedStringFromDouble(variationItem.getPrice(), 2));
            if (variationItem.getPosPrice() == null) {
                priceEdit.setText("");
            }
            else {
                priceEdit.setText(AppGlobal.getLocalizedStringFromDouble(variationItem.getPosPrice(), 2));
            }

            onSalePriceEdit.setHint(AppGlobal.getLocalizedStringFromDouble(variationItem.getOnSalePrice(), 2));
            if (variationItem.getPosOnSalePrice() == null) {
                onSalePriceEdit.setText("");
            }
            else {
                onSalePriceEdit.setText(AppGlobal.getLocalizedStringFromDouble(variationItem.getPosOnSalePrice(), 2));
            }

            // The colour marks the source: hint colour when showing the base expiry with no
            // override, normal colour when an override is set. onDateSet and clearExpiryDatePress
            // keep the same convention.
            if (variationItem.getPosOnSaleExpiryDate() == null) {
                expiryDateValue = "";
                onSaleExpiryText.setText(variationItem.getOnSaleExpiryDate());
                onSaleExpiryText.setTextColor(priceEdit.getCurrentHintTextColor());
            }
            else {
                expiryDateValue = variationItem.getPosOnSaleExpiryDate();
                onSaleExpiryText.setText(variationItem.getPosOnSaleExpiryDate());
                onSaleExpiryText.setTextColor(priceEdit.getCurrentTextColor());
            }
        }

        // The picker opens on today's date.
        final Calendar calendar = Calendar.getInstance();
        datePickerDialog = new DatePickerDialog(this, android.R.style.Theme_Holo_Light_Dialog, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, month, dayOfMonth);

                // Locale.US keeps the digits ASCII in the yyyy-MM-dd string that is sent to the
                // server.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

                expiryDateValue = simpleDateFormat.format(calendar.getTime());
                onSaleExpiryText.setText(simpleDateFormat.format(calendar.getTime()));
                onSaleExpiryText.setTextColor(priceEdit.getCurrentTextColor());
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // A transparent window background means only the Holo-themed dialog content is drawn.
        datePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The dialog is its own click listener, since DatePickerDialog implements
        // DialogInterface.OnClickListener and reports the picked date to onDateSet on the positive
        // button. These calls only relabel the two buttons.
        datePickerDialog.setButton(DatePickerDialog.BUTTON_POSITIVE, "确定", datePickerDialog);
        datePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, "取消", datePickerDialog);
    }

    /**
     * Closes without setting a result, so the caller gets the default cancelled result and the
     * item is unchanged.
     */
    public void backButtonPress(View view) {
        finish();
    }

    /**
     * Whether priceEdit is enabled doubles as a "not saving" flag, because saveButtonPress
     * disables it until the response arrives. This stops the date from changing mid-request.
     */
    public void selectExpiryDatePress(View view) {
        if (priceEdit.isEnabled()) {
            datePickerDialog.show();
        }
    }

    /**
     * Clearing drops the override and falls back to showing the base expiry in hint colour, or a
     * blank in all-variations mode where there is no base value.
     */
    public void clearExpiryDatePress(View view) {
        if (priceEdit.isEnabled()) {
            // Set to "" rather than null; both count as empty when saving.
            expiryDateValue = "";
            onSaleExpiryText.setText(variationItem == null ? "" : variationItem.getOnSaleExpiryDate());
            onSaleExpiryText.setTextColor(priceEdit.getCurrentHintTextColor());
        }
    }

    public void saveButtonPress(View view) {
        // The inputs stay disabled until the callback, so the text read again there matches what
        // was sent, and a second tap cannot start a parallel request.
        priceEdit.setEnabled(false);
        onSalePriceEdit.setEnabled(false);
        deleteButton.setEnabled(false);
        saveButton.setEnabled(false);
        // The button label shows the saving state; the callback restores it.
        saveButton.setText("保存中...");

        // The two branches differ only in the endpoint, the extra variation_id parameter, and
        // which local variations receive the saved values.
        if (variationItem == null) {
            new ServiceAdapter("pos_item_variation_details/bulk_update", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String result, JSONObject json) {
                    // A save counts only when both the transport result and return_data are
                    // "SUCCESS". Anything else, including an exception from getString when the key
                    // is missing, shows the failure toast and keeps the screen open.
                    if (result.equals("SUCCESS")) {
                        try {
                            if (json.getString("return_data").equals("SUCCESS")) {
                                //更新单品所有变种的POS信息
                                if (TextUtils.isEmpty(priceEdit.getText().toString())) {
                                    for (ItemVariationItem itemVariationItem : itemItem.getItemVariations()) {
                                        itemVariationItem.setPosPrice(null);
                                    }
                                }
                                else {
                                    for (ItemVariationItem itemVariationItem : itemItem.getItemVariations()) {
                                        itemVariationItem.setPosPrice(AppGlobal.getDoubleFromLocalizedString(priceEdit.getText().toString(), 2));
                                    }
                                }
                                if (TextUtils.isEmpty(onSalePriceEdit.getText().toString())) {
                                    for (ItemVariationItem itemVariationItem : itemItem.getItemVariations()) {
                                        itemVariationItem.setPosOnSalePrice(null);
                                    }
                                }
                                else {
                                    for (ItemVariationItem itemVariationItem : itemItem.getItemVariations()) {
                                        itemVariationItem.setPosOnSalePrice(AppGlobal.getDoubleFromLocalizedString(onSalePriceEdit.getText().toString(), 2));
                                    }
                                }
                                // Empty or null expiryDateValue clears the expiry on every
                                // variation, matching the NULL sent for on_sale_expiry.
                                if (TextUtils.isEmpty(expiryDateValue)) {
                                    for (ItemVariationItem itemVariationItem : itemItem.getItemVariations()) {
                                        itemVariationItem.setPosOnSaleExpiryDate(null);
                                    }
                                }
                                else {
                                    for (ItemVariationItem itemVariationItem : itemItem.getItemVariations()) {
                                        itemVariationItem.setPosOnSaleExpiryDate(expiryDateValue);
                                    }
                                }

                                // Returns the updated item as RESULT_OK under the "itemItem" key,
                                // the same key it was received under.
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("itemItem", itemItem);
                                Intent intent = new Intent();
                                intent.putExtras(bundle);
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            }
                            else {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        }
                        catch (Exception e) {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }

                    // This runs on every path. After success finish() has already been called, so
                    // it matters for the failure paths, where the user can edit and save again.
                    priceEdit.setEnabled(true);
                    onSalePriceEdit.setEnabled(true);
                    deleteButton.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                }
            }).execute(
                    new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair("item_id", itemItem.getItemId()),
                    new Pair("price", TextUtils.isEmpty(priceEdit.getText().toString()) ? JSONObject.NULL : AppGlobal.getDoubleFromLocalizedString(priceEdit.getText().toString(), 2)),
                    new Pair("on_sale_price", TextUtils.isEmpty(onSalePriceEdit.getText().toString()) ? JSONObject.NULL : AppGlobal.getDoubleFromLocalizedString(onSalePriceEdit.getText().toString(), 2)),
                    new Pair("on_sale_expiry", TextUtils.isEmpty(expiryDateValue) ? JSONObject.NULL : expiryDateValue));
        }
        else {
            // The single-variation path sends variation_id and updates only the matching entry in
            // the item's list.
            new ServiceAdapter("pos_item_variation_details/update", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String result, JSONObject json) {
                    if (result.equals("SUCCESS")) {
                        try {
                            // The success rules are the same as in the bulk branch.
                            if (json.getString("return_data").equals("SUCCESS")) {
                                //更新单品对应变种的POS信息
                                if (TextUtils.isEmpty(priceEdit.getText().toString())) {
                                    for (ItemVariationItem itemVariationItem : itemItem.getItemVariations()) {
                                        // Entries are matched by equal variation id, not by
                                        // reference, so only the list entry with the same id as
                                        // the edited variation changes.
                                        if (itemVariationItem.getItemVariationId().equals(variationItem.getItemVariationId())) {
                                            itemVariationItem.setPosPrice(null);
                                        }
                                    }
                                }
                                else {
                                    for (ItemVariationItem itemVariationItem : itemItem.getItemVariations()) {
                                        if (itemVariationItem.getItemVariationId().equals(variationItem.getItemVariationId())) {
                                            itemVariationItem.setPosPrice(AppGlobal.getDoubleFromLocalizedString(priceEdit.getText().toString(), 2));
                                        }
                                    }
                                }
                                if (TextUtils.isEmpty(onSalePriceEdit.getText().toString())) {
                                    for (ItemVariationItem itemVariationItem : itemItem.getItemVariations()) {
                                        if (itemVariationItem.getItemVariationId().equals(variationItem.getItemVariationId())) {
                                            itemVariationItem.setPosOnSalePrice(null);
                                        }
                                    }
                                }
                                else {
                                    for (ItemVariationItem itemVariationItem : itemItem.getItemVariations()) {
                                        if (itemVariationItem.getItemVariationId().equals(variationItem.getItemVariationId())) {
                                            itemVariationItem.setPosOnSalePrice(AppGlobal.getDoubleFromLocalizedString(onSalePriceEdit.getText().toString(), 2));
                                        }
                                    }
                                }
                                // Empty or null expiryDateValue clears the expiry of the matching
                                // variation only.
                                if (TextUtils.isEmpty(expiryDateValue)) {
                                    for (ItemVariationItem itemVariationItem : itemItem.getItemVariations()) {
                                        if (itemVariationItem.getItemVariationId().equals(variationItem.getItemVariationId())) {
                                            itemVariationItem.setPosOnSaleExpiryDate(null);
                                        }
                                    }
                                }
                                else {
                                    for (ItemVariationItem itemVariationItem : itemItem.getItemVariations()) {
                                        if (itemVariationItem.getItemVariationId().equals(variationItem.getItemVariationId())) {
                                            itemVariationItem.setPosOnSaleExpiryDate(expiryDateValue);
                                        }
                                    }
                                }

                                // Hands back the same item with one variation changed, under the
                                // same key as the bulk branch.
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("itemItem", itemItem);
                                Intent intent = new Intent();
                                intent.putExtras(bundle);
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            }
                            else {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        }
                        catch (Exception e) {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }

                    // Unlocks the inputs so a failed save can be retried; after success the
                    // activity is already finishing.
                    priceEdit.setEnabled(true);
                    onSalePriceEdit.setEnabled(true);
                    deleteButton.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                }
            }).execute(
                    new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair("item_id", itemItem.getItemId()),
                    new Pair("variation_id", variationItem.getItemVariationId()),
                    new Pair("price", TextUtils.isEmpty(priceEdit.getText().toString()) ? JSONObject.NULL : AppGlobal.getDoubleFromLocalizedString(priceEdit.getText().toString(), 2)),
                    new Pair("on_sale_price", TextUtils.isEmpty(onSalePriceEdit.getText().toString()) ? JSONObject.NULL : AppGlobal.getDoubleFromLocalizedString(onSalePriceEdit.getText().toString(), 2)),
                    new Pair("on_sale_expiry", TextUtils.isEmpty(expiryDateValue) ? JSONObject.NULL : expiryDateValue));
        }
    }
}
