/*
 * Edits the point-of-sale overrides (name, price, on-sale price and on-sale expiry date) of one
 * item, which the launching intent passes under the "itemItem" key. Each override field starts
 * empty when no override exists and shows the base value as its hint, so an empty field means "no
 * override". Saving disables the inputs and posts the values to "pos_item_details/update" through
 * ServiceAdapter, sending JSONObject.NULL for each empty field. On a successful reply the same
 * values are copied into the item, which goes back to the caller with RESULT_OK; any failure shows
 * a toast and re-enables editing.
 */
package com.cyvefen.android.activity.pos;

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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class PosItemDetailsActivity extends AppCompatActivity {
    /**
     * The item received from the intent; it is changed only after the server confirms a save, and
     * is then returned to the caller.
     */
    private ItemItem itemItem;
    private EditText nameEdit;
    private EditText priceEdit;
    private EditText onSalePriceEdit;
    private TextView onSaleExpiryText;
    private Button deleteButton;
    private Button saveButton;
    private DatePickerDialog datePickerDialog;
    /**
     * Expiry override to save, as "yyyy-MM-dd" or empty for none. It is kept apart from the label,
     * because the label may be showing the base expiry date in hint colour while no override is
     * set.
     */
    private String expiryDateValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pos_item_details);

        // Get the item passed in the intent
        Intent intent = getIntent();
        // The caller must put a serialized ItemItem under "itemItem"; if the intent has no extras,
        // getExtras() returns null and this line throws.
        itemItem = (ItemItem)intent.getExtras().getSerializable("itemItem");

        nameEdit = (EditText) findViewById(R.id.posItemDetailsNameEdit);
        priceEdit = (EditText) findViewById(R.id.posItemDetailsPriceEdit);
        onSalePriceEdit = (EditText) findViewById(R.id.posItemDetailsOnSalePriceEdit);
        onSaleExpiryText = (TextView) findViewById(R.id.posItemDetailsOnSaleExpiryText);
        deleteButton = (Button) findViewById(R.id.posItemDetailsDeleteExpiryButton);
        saveButton = (Button) findViewById(R.id.posItemDetailsSaveButton);

        // Allows only digits plus AppGlobal's decimal separator, so no minus sign or grouping
        // separator can be typed; the text is parsed back with getDoubleFromLocalizedString on
        // save.
        priceEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));
        onSalePriceEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));

        // Hint shows the base name and text shows the override, so a null override leaves the
        // field empty and the base value visible as a hint.
        nameEdit.setHint(itemItem.getItemName());
        if (itemItem.getPosItemName() == null)
            nameEdit.setText("");
        else
            nameEdit.setText(itemItem.getPosItemName());

        // Prices are shown with two decimal places, the same precision used when they are parsed
        // on save.
        priceEdit.setHint(AppGlobal.getLocalizedStringFromDouble(itemItem.getPrice(), 2));
        if (itemItem.getPosPrice() == null)
            priceEdit.setText("");
        else
            priceEdit.setText(AppGlobal.getLocalizedStringFromDouble(itemItem.getPosPrice(), 2));

        onSalePriceEdit.setHint(AppGlobal.getLocalizedStringFromDouble(itemItem.getOnSalePrice(), 2));
        if (itemItem.getPosOnSalePrice() == null)
            onSalePriceEdit.setText("");
        else
            onSalePriceEdit.setText(AppGlobal.getLocalizedStringFromDouble(itemItem.getPosOnSalePrice(), 2));

        // With no override the label shows the base expiry date in the price field's hint colour,
        // so it reads like a hint, while expiryDateValue stays empty.
        if (itemItem.getPosOnSaleExpiryDate() == null) {
            expiryDateValue = "";
            onSaleExpiryText.setText(itemItem.getOnSaleExpiryDate());
            onSaleExpiryText.setTextColor(priceEdit.getCurrentHintTextColor());
        } else {
            expiryDateValue = itemItem.getPosOnSaleExpiryDate();
            onSaleExpiryText.setText(itemItem.getPosOnSaleExpiryDate());
            onSaleExpiryText.setTextColor(priceEdit.getCurrentTextColor());
        }

        // set the current date as the default date for the date picker
        Calendar calendar = Calendar.getInstance();

        // The picker opens on today's date rather than on the current expiry. The listener formats
        // the chosen date with Locale.US so the digits stay ASCII whatever the device locale.
        // monthOfYear is zero-based, as Calendar.set expects, and "MM" prints it one-based: index
        // 0 becomes "01".
        datePickerDialog = new DatePickerDialog(PosItemDetailsActivity.this,
                android.R.style.Theme_Holo_Light_Dialog,
                new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view,
                                          int year,
                                          int monthOfYear,
                                          int dayOfMonth) {
                        // store the data in an Calendar instance
                        Calendar cal = Calendar.getInstance();
                        cal.set(year, monthOfYear, dayOfMonth);

                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

                        expiryDateValue = simpleDateFormat.format(cal.getTime());
                        // Shown in the normal text colour to mark the date as an override rather
                        // than the base value.
                        onSaleExpiryText.setText(simpleDateFormat.format(cal.getTime()));
                        onSaleExpiryText.setTextColor(priceEdit.getCurrentTextColor());
                    }
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        // Clears the window background so that only the Holo dialog's own frame is drawn.
        datePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // DatePickerDialog is its own OnClickListener, so the positive button still delivers
        // onDateSet and the negative one just dismisses; these calls only replace the two button
        // labels.
        datePickerDialog.setButton(DatePickerDialog.BUTTON_POSITIVE, "确定", datePickerDialog);
        datePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, "取消", datePickerDialog);
    }

    public void backButtonPress(View view) {
        finish();
    }

    /**
     * priceEdit is disabled only while a save is running, so its enabled state doubles as a "not
     * saving" check.
     */
    public void selectExpiryDatePress(View view) {
        if (priceEdit.isEnabled())
            datePickerDialog.show();
    }

    /**
     * Drops the override: an empty value makes save send JSONObject.NULL, and the label goes back
     * to the base date in hint colour.
     */
    public void clearExpiryDatePress(View view) {
        if (priceEdit.isEnabled()) {
            expiryDateValue = "";
            onSaleExpiryText.setText(itemItem.getOnSaleExpiryDate());
            onSaleExpiryText.setTextColor(priceEdit.getCurrentHintTextColor());
        }
    }

    /**
     * Every input is locked before the request, so the fields still match the sent values when the
     * success handler reads them again.
     */
    public void saveButtonPress(View view) {
        nameEdit.setEnabled(false);
        priceEdit.setEnabled(false);
        onSalePriceEdit.setEnabled(false);
        deleteButton.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中...");

        // The request pairs are built now, when the button is pressed. Empty fields become
        // JSONObject.NULL and prices are parsed to doubles with two decimals.
        new ServiceAdapter("pos_item_details/update",
                true,
                new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String retStatus, JSONObject jsonData) {
                        // The outcome is a failure toast in three cases: the status is not
                        // "SUCCESS", "return_data" is not "SUCCESS", or reading or parsing throws.
                        if (retStatus.equals("SUCCESS")) {
                            try {
                                String returnData = jsonData.getString("return_data");
                                if (returnData.equals("SUCCESS")) {
                                    // Mirrors the request: an empty field stores null, meaning no
                                    // override; otherwise the parsed value is stored.
                                    if (TextUtils.isEmpty(nameEdit.getText().toString()))
                                        itemItem.setPosItemName(null);
                                    else
                                        itemItem.setPosItemName(nameEdit.getText().toString());

                                    if (TextUtils.isEmpty(priceEdit.getText().toString()))
                                        itemItem.setPosPrice(null);
                                    else
                                        itemItem.setPosPrice(AppGlobal.getDoubleFromLocalizedString(priceEdit.getText().toString(), 2));

                                    if (TextUtils.isEmpty(onSalePriceEdit.getText().toString()))
                                        itemItem.setPosOnSalePrice(null);
                                    else
                                        itemItem.setPosOnSalePrice(AppGlobal.getDoubleFromLocalizedString(onSalePriceEdit.getText().toString(), 2));

                                    if (TextUtils.isEmpty(expiryDateValue))
                                        itemItem.setPosOnSaleExpiryDate(null);
                                    else
                                        itemItem.setPosOnSaleExpiryDate(expiryDateValue);

                                    // The updated item goes back under the same "itemItem" key
                                    // that the activity was started with.
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("itemItem", itemItem);
                                    Intent intent = new Intent();
                                    intent.putExtras(bundle);

                                    setResult(RESULT_OK, intent);
                                    finish();
                                } else {
                                    Toast toast = Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            } catch (Exception e) {
                                Toast toast = Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG);
                            toast.show();
                        }

                        // Runs on every path, including after finish() on success.
                        nameEdit.setEnabled(true);
                        priceEdit.setEnabled(true);
                        onSalePriceEdit.setEnabled(true);
                        deleteButton.setEnabled(true);
                        saveButton.setEnabled(true);
                        saveButton.setText("保存");
                    }
                }).execute(new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<String, Object>("item_id", itemItem.getItemId()),
                        new Pair<String, Object>("item_name", TextUtils.isEmpty(nameEdit.getText().toString()) ? JSONObject.NULL : nameEdit.getText().toString()),
                        new Pair<String, Object>("price", TextUtils.isEmpty(priceEdit.getText().toString()) ? JSONObject.NULL : AppGlobal.getDoubleFromLocalizedString(priceEdit.getText().toString(), 2)),
                        new Pair<String, Object>("on_sale_price", TextUtils.isEmpty(onSalePriceEdit.getText().toString()) ? JSONObject.NULL : AppGlobal.getDoubleFromLocalizedString(onSalePriceEdit.getText().toString(), 2)),
                        new Pair<String, Object>("on_sale_expiry", TextUtils.isEmpty(expiryDateValue) ? JSONObject.NULL : expiryDateValue));
    }
}
