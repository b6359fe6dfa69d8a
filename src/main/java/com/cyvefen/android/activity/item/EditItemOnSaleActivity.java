/*
 * Lets the user set a sale price and expiry date for an item, for one of its variations, or for
 * all of an item's variations at once, with the mode chosen by the "update" int extra. onCreate
 * reads the item (and an optional variation) from the intent, prefills the price and date fields,
 * and builds a date picker that writes yyyy-MM-dd text into the expiry field. saveButtonPress
 * checks the price, then either edits the objects locally when the item id is "0", or posts to a
 * service endpoint and edits them only after the reply reports SUCCESS. In both cases the changed
 * object goes back to the caller with RESULT_OK and the activity finishes.
 */
package com.cyvefen.android.activity.item;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.ItemVariationItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class EditItemOnSaleActivity extends BasicActivity {

    /**
     * Values the caller passes as the "update" extra. Each one selects which object
     * saveButtonPress edits and which endpoint it calls. Any other value leaves both fields
     * unfilled in onCreate and makes save do nothing after the price check.
     */
    public static final int UPDATE_BULK = 18;
    public static final int UPDATE_ITEM = 861;
    public static final int UPDATE_VARIATION = 583;

    /**
     * Copied from the "update" extra; Bundle.getInt yields 0 when the extra is absent, which
     * matches none of the modes.
     */
    private int updateMethod = 0;
    private ItemItem itemItem;
    /**
     * Set only when the caller passes a "variationItem" extra, otherwise null; UPDATE_VARIATION
     * reads it in onCreate and in save, so that mode needs the extra.
     */
    private ItemVariationItem variationItem;

    private TextView titleText;
    private EditText priceEdit;
    private TextView expiryText;
    private Button saveButton;

    /**
     * Built once in onCreate and reused on every tap of the expiry field.
     */
    private DatePickerDialog datePickerDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_item_on_sale);

        // Callers must launch with extras holding at least "update" and "itemItem"; the lines
        // below dereference both.
        Bundle bundle = getIntent().getExtras();

        updateMethod = bundle.getInt("update");
        itemItem = (ItemItem) bundle.getSerializable("itemItem");
        if (bundle.getSerializable("variationItem") != null) {
            variationItem = (ItemVariationItem) bundle.getSerializable("variationItem");
        }

        titleText = (TextView) findViewById(R.id.editItemOnSaleTitleText);
        priceEdit = (EditText) findViewById(R.id.editItemOnSalePriceEdit);
        expiryText = (TextView) findViewById(R.id.editItemOnSaleExpiryText);
        saveButton = (Button) findViewById(R.id.editItemOnSaleSaveButton);

        if (updateMethod == UPDATE_BULK) {
            titleText.setText("批量更新限时折扣");
        } else {
            titleText.setText("更新限时折扣");
        }

        // Restricts keystrokes to digits plus the decimal separator AppGlobal reports for the
        // locale, so a minus sign or thousands separator cannot be typed.
        priceEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));
        if (updateMethod == UPDATE_ITEM) {
            // Shows the current sale price with two decimals in the local number format.
            priceEdit.setText(AppGlobal.getLocalizedStringFromDouble(itemItem.getOnSalePrice(), 2));
            expiryText.setText(itemItem.getOnSaleExpiryDate());
        } else if (updateMethod == UPDATE_VARIATION) {
            priceEdit.setText(AppGlobal.getLocalizedStringFromDouble(variationItem.getOnSalePrice(), 2));
            expiryText.setText(variationItem.getOnSaleExpiryDate());
        } else if (updateMethod == UPDATE_BULK) {
            // Bulk mode has no single existing value, so fixed defaults are shown instead.
            priceEdit.setText("0");
            expiryText.setText("2020-01-01");
        }

        // The picker opens on today's date, not on the date currently shown in expiryText.
        Calendar calendar = Calendar.getInstance();
        datePickerDialog = new DatePickerDialog(this,
                android.R.style.Theme_Holo_Light_Dialog,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        Calendar cal = Calendar.getInstance();
                        cal.set(year, month, dayOfMonth);
                        // Locale.US keeps the digits ASCII, so the yyyy-MM-dd text sent to the
                        // server does not depend on the device locale.
                        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd",
                                Locale.US);
                        expiryText.setText(dateFormatter.format(cal.getTime()));
                    }
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        // Transparent window background so only the Holo dialog's own frame is drawn.
        datePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Registers the dialog itself as the click listener for both buttons so they carry these
        // labels; DatePickerDialog's own onClick still fires onDateSet on the positive button.
        datePickerDialog.setButton(DatePickerDialog.BUTTON_POSITIVE, "确定", datePickerDialog);
        datePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, "取消", datePickerDialog);
    }

    /******** Action ********/

    public void backButtonPress(View v) {
        // Finishes without setResult, so the caller gets RESULT_CANCELED and no data.
        finish();
    }

    public void selectExpiryDatePress(View v) {
        // priceEdit is disabled while a save request is pending, so this check also stops the date
        // from changing under an unanswered request.
        if (priceEdit.isEnabled()) {
            datePickerDialog.show();
        }
    }

    public void saveButtonPress(View v) {
        // Nothing is edited or sent when this check fails; the user stays on the screen with the
        // toast.
        if (!AppGlobal.isDouble(priceEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "请输入正确的价格", Toast.LENGTH_LONG).show();
        } else {
            if (updateMethod == UPDATE_BULK) {
                // An item id of "0" is handled on the device alone: the edit is applied to the
                // passed-in objects and handed back without a request. Any other id goes to the
                // server first.
                if (itemItem.getItemId().equals("0")) {
                    for (ItemVariationItem item: itemItem.getItemVariations()) {
                        // Every variation gets the same price and date; the localized text is
                        // parsed to a two-decimal double again for each one.
                        item.setOnSalePrice(AppGlobal.getDoubleFromLocalizedString(priceEdit.getText().toString(), 2));
                        item.setOnSaleExpiryDate(expiryText.getText().toString());
                    }
                    Bundle bundle = new Bundle();
                    bundle.putInt("update", updateMethod);
                    // The whole item, with its edited variations, is returned under "itemItem"
                    // together with the mode, so the caller can tell which case came back.
                    bundle.putSerializable("itemItem", itemItem);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    // Disabling the field and button blocks a second submit and the date picker
                    // until onComplete turns them back on.
                    priceEdit.setEnabled(false);
                    saveButton.setEnabled(false);
                    saveButton.setText("保存中...");
                    ServiceAdapter.Listener listener = new ServiceAdapter.Listener() {
                        @Override
                        public void onComplete(String result, JSONObject json) {
                            // Two checks must pass before anything local changes: result is the
                            // request outcome, and return_data in the JSON is the server's answer.
                            // A missing return_data makes getString throw, which the catch turns
                            // into the same failure toast.
                            if (result.equals("SUCCESS")) {
                                try {
                                    if (json.getString("return_data").equals("SUCCESS")) {
                                        for (ItemVariationItem item: itemItem.getItemVariations()) {
                                            // The fields are read again at reply time; they were
                                            // disabled during the request, so the price still
                                            // matches what was sent, while the date field is only
                                            // guarded by the priceEdit check in
                                            // selectExpiryDatePress.
                                            item.setOnSalePrice(AppGlobal.getDoubleFromLocalizedString(priceEdit.getText().toString(), 2));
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
                            // Runs on every outcome, including after finish() on success, so the
                            // user can retry after a failure.
                            priceEdit.setEnabled(true);
                            saveButton.setEnabled(true);
                            saveButton.setText("保存");
                        }
                    };
                    // The bulk endpoint gets the item id but, unlike update_on_sale, no
                    // item_variation parameter.
                    ServiceAdapter adapter = new ServiceAdapter("edit_item_on_sale/bulk_update_on_sale", true, listener);
                    adapter.execute(new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                            new Pair<String, Object>("item_id", itemItem.getItemId()),
                            new Pair<String, Object>("price", AppGlobal.getDoubleFromLocalizedString(priceEdit.getText().toString(), 2)),
                            new Pair<String, Object>("expiry_date", expiryText.getText().toString())
                    );
                }
            } else if (updateMethod == UPDATE_ITEM) {
                if (itemItem.getItemId().equals("0")) {
                    // Item-level mode writes the sale fields on the item itself and leaves its
                    // variations unchanged.
                    itemItem.setOnSalePrice(AppGlobal.getDoubleFromLocalizedString(priceEdit.getText().toString(), 2));
                    itemItem.setOnSaleExpiryDate(expiryText.getText().toString());
                    Bundle bundle = new Bundle();
                    bundle.putInt("update", updateMethod);
                    bundle.putSerializable("itemItem", itemItem);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    priceEdit.setEnabled(false);
                    saveButton.setEnabled(false);
                    saveButton.setText("保存中...");
                    ServiceAdapter.Listener listener = new ServiceAdapter.Listener() {
                        @Override
                        public void onComplete(String result, JSONObject json) {
                            if (result.equals("SUCCESS")) {
                                try {
                                    if (json.getString("return_data").equals("SUCCESS")) {
                                        itemItem.setOnSalePrice(AppGlobal.getDoubleFromLocalizedString(priceEdit.getText().toString(), 2));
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
                    };
                    // Item-level and variation updates share this endpoint; they differ only in
                    // item_variation, which is empty here.
                    ServiceAdapter adapter = new ServiceAdapter("edit_item_on_sale/update_on_sale", true, listener);
                    adapter.execute(new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                            new Pair<String, Object>("item_id", itemItem.getItemId()),
                            new Pair<String, Object>("item_variation", ""),
                            new Pair<String, Object>("price", AppGlobal.getDoubleFromLocalizedString(priceEdit.getText().toString(), 2)),
                            new Pair<String, Object>("expiry_date", expiryText.getText().toString())
                    );
                }
            } else if (updateMethod == UPDATE_VARIATION) {
                // The local-only check tests the parent item's id, not anything on the variation.
                if (itemItem.getItemId().equals("0")) {
                    // Only the passed-in variation is edited, and it is returned under
                    // "variationItem" instead of the whole item.
                    variationItem.setOnSalePrice(AppGlobal.getDoubleFromLocalizedString(priceEdit.getText().toString(), 2));
                    variationItem.setOnSaleExpiryDate(expiryText.getText().toString());
                    Bundle bundle = new Bundle();
                    bundle.putInt("update", updateMethod);
                    bundle.putSerializable("variationItem", variationItem);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    priceEdit.setEnabled(false);
                    saveButton.setEnabled(false);
                    saveButton.setText("保存中...");
                    ServiceAdapter.Listener listener = new ServiceAdapter.Listener() {
                        @Override
                        public void onComplete(String result, JSONObject json) {
                            if (result.equals("SUCCESS")) {
                                try {
                                    if (json.getString("return_data").equals("SUCCESS")) {
                                        variationItem.setOnSalePrice(AppGlobal.getDoubleFromLocalizedString(priceEdit.getText().toString(), 2));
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
                    };
                    ServiceAdapter adapter = new ServiceAdapter("edit_item_on_sale/update_on_sale", true, listener);
                    adapter.execute(new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                            new Pair<String, Object>("item_id", itemItem.getItemId()),
                            new Pair<String, Object>("item_variation", variationItem.getVariationValue()),
                            new Pair<String, Object>("price", AppGlobal.getDoubleFromLocalizedString(priceEdit.getText().toString(), 2)),
                            new Pair<String, Object>("expiry_date", expiryText.getText().toString())
                    );
                }

            }
        }
    }
}
