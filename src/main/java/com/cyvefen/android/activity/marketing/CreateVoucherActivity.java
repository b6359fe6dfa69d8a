/*
 * Collects the fields of a new voucher, either a cash amount or a discount as chosen by the "type"
 * intent extra, checks them and posts them to the create_voucher service. onCreate sets the titles
 * by type and restricts the two money fields to digits and the app's decimal separator. It also
 * shows a default expiry one week ahead and prepares a date picker that rewrites that text.
 * saveButtonPress runs its checks in a fixed order and shows the first failure as a toast. If all
 * checks pass, it locks the form, sends the request and returns the created VoucherItem to the
 * caller with RESULT_OK on success.
 */
package com.cyvefen.android.activity.marketing;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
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
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.VoucherItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class CreateVoucherActivity extends BasicActivity {

    /**
     * Overwritten in onCreate by the "type" extra; "CASH" and "DISCOUNT" are the values the screen
     * handles, and any other value is refused at save.
     */
    private String typeValue = "CASH";
    private EditText valueEdit;
    private EditText miniPurchaseEdit;
    private EditText stockEdit;
    private LinearLayout expirySelect;
    private TextView expiryText;
    private DatePickerDialog datePickerDialog;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_voucher);

        typeValue = getIntent().getStringExtra("type");

        valueEdit = (EditText) findViewById(R.id.createVoucherValueEdit);
        miniPurchaseEdit = (EditText) findViewById(R.id.createVoucherMinimumPurchaseEdit);
        stockEdit = (EditText) findViewById(R.id.createVoucherStockEdit);
        expirySelect = (LinearLayout) findViewById(R.id.createVoucherExpirySelect);
        expiryText = (TextView) findViewById(R.id.createVoucherExpiryText);
        saveButton = (Button) findViewById(R.id.createVoucherSaveButton);

        TextView titleText = (TextView) findViewById(R.id.createVoucherTitleText);
        TextView valueLabelText = (TextView) findViewById(R.id.createVoucherValueText);

        valueEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));
        miniPurchaseEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));

        // Any type other than the two known ones gets an error title and label, and
        // saveButtonPress later refuses to send it.
        if (typeValue.equals("CASH")) {
            titleText.setText("添加代金券");
            valueLabelText.setText("价值");
        }
        else if (typeValue.equals("DISCOUNT")) {
            titleText.setText("添加打折券");
            valueLabelText.setText("折扣");
        }
        else {
            titleText.setText("错误");
            valueLabelText.setText("错误");
        }

        // Default expiry is one week from now
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // 7 * 24 * 60 * 60 * 1000 is 604,800,000 ms, one week, which fits in an int. The text uses
        // yyyy-MM-dd, the same format onDateSet writes and the form in which expired_date is sent.
        expiryText.setText(sdf.format(new Date(System.currentTimeMillis() + 7 * 24 * 60 * 60 * 1000)));
        // The picker's starting year, month and day are taken from this calendar, that is, the
        // current day.
        final Calendar c = Calendar.getInstance();
        datePickerDialog = new DatePickerDialog(this, android.R.style.Theme_Holo_Light_Dialog,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar newDate = Calendar.getInstance();
                        // monthOfYear is zero-based like Calendar.MONTH, so it can be passed
                        // straight to set; the time of day stays at the current time, but the
                        // format drops it.
                        newDate.set(year, monthOfYear, dayOfMonth);

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        expiryText.setText(sdf.format(newDate.getTime()));
                    }

                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // Passing the dialog itself as the click listener keeps DatePickerDialog's own handling,
        // so confirming still delivers the date to onDateSet; only the button texts change.
        datePickerDialog.setButton(DatePickerDialog.BUTTON_POSITIVE, "确定", datePickerDialog);
        datePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, "取消", datePickerDialog);
    }

    public void backButtonPress(View v) {
        finish();
    }

    public void expiryPress(View v) {
        // valueEdit is disabled only while a save is in flight, so this keeps the expiry from
        // changing during a request.
        if (valueEdit.isEnabled()) {
            datePickerDialog.show();
        }
    }

    public void saveButtonPress(View v) {
        // The checks run top to bottom and stop at the first failure: empty fields first, then
        // positive values, then the cash and discount rules.
        if (valueEdit.getText().toString().equals("")) {
            if (typeValue.equals("CASH")) {
                Toast.makeText(getApplicationContext(), "请输入优惠券价值", Toast.LENGTH_LONG).show();
            }
            else if (typeValue.equals("DISCOUNT")) {
                Toast.makeText(getApplicationContext(), "请输入优惠券折扣", Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(getApplicationContext(), "请输入优惠券数值", Toast.LENGTH_LONG).show();
            }
        }
        else if (miniPurchaseEdit.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "请输入最低消费", Toast.LENGTH_LONG).show();
        }
        else if (stockEdit.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "请输入数量", Toast.LENGTH_LONG).show();
        }
        else if (expiryText.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "请选择过期时间", Toast.LENGTH_LONG).show();
        }
        else if (AppGlobal.isDouble(valueEdit.getText().toString()) && AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 2) <= 0) {
            Toast.makeText(getApplicationContext(), "优惠价值必须大于 0", Toast.LENGTH_LONG).show();
        }
        else if (AppGlobal.isDouble(miniPurchaseEdit.getText().toString()) && AppGlobal.getDoubleFromLocalizedString(miniPurchaseEdit.getText().toString(), 2) <= 0) {
            Toast.makeText(getApplicationContext(), "最低消费必须大于 0", Toast.LENGTH_LONG).show();
        }
        else if (AppGlobal.isInteger(stockEdit.getText().toString()) && Integer.valueOf(stockEdit.getText().toString()) <= 0) {
            Toast.makeText(getApplicationContext(), "数量必须大于 0", Toast.LENGTH_LONG).show();
        }
        else if (typeValue.equals("CASH") && AppGlobal.getDoubleFromLocalizedString(miniPurchaseEdit.getText().toString(), 2) < AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 2)) {
            Toast.makeText(getApplicationContext(), "优惠价值必须小于最低消费", Toast.LENGTH_LONG).show();
        }
        else if (!typeValue.equals("CASH") && !typeValue.equals("DISCOUNT")) {
            Toast.makeText(getApplicationContext(), "类型不正确", Toast.LENGTH_LONG).show();
        }
        else if (typeValue.equals("DISCOUNT") && (AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 2) < 1 || AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 2) > 9.99 )) {
            Toast.makeText(getApplicationContext(), "折扣要在 1 和 " + AppGlobal.getLocalizedStringFromDouble(9.99, 2) + "折之间", Toast.LENGTH_LONG).show();
        }
        else {
            // The whole form stays locked until the listener runs, and expiryPress also refuses to
            // open the picker during this time because valueEdit is disabled.
            expirySelect.setClickable(false);
            valueEdit.setEnabled(false);
            miniPurchaseEdit.setEnabled(false);
            stockEdit.setEnabled(false);
            saveButton.setEnabled(false);
            saveButton.setText("保存中...");

            ServiceAdapter serviceAdapter = new ServiceAdapter("create_voucher/create_voucher", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String status, JSONObject returnObject) {
                    if (status.equals("SUCCESS")) {
                        try {
                            JSONObject returnData = returnObject.getJSONObject("return_data");
                            VoucherItem voucherItem = new VoucherItem(returnData);
                            // A positive voucher id means the voucher was created, and "-2" means
                            // the shop's voucher limit is reached. Any other id, a non-numeric id
                            // (caught as an exception) or a failed status shows the generic
                            // failure.
                            if (Integer.valueOf(voucherItem.getVoucherId()) > 0) {
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("voucherItem", voucherItem);

                                Intent intent = new Intent();
                                intent.putExtras(bundle);
                                setResult(RESULT_OK, intent);

                                finish();
                            }
                            else if (voucherItem.getVoucherId().equals("-2")) {
                                Toast.makeText(getApplicationContext(), "优惠券数量已达上限", Toast.LENGTH_LONG).show();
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

                    expirySelect.setClickable(true);
                    valueEdit.setEnabled(true);
                    miniPurchaseEdit.setEnabled(true);
                    stockEdit.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                }
            });

            // The money fields are converted from their localized text before sending, while the
            // stock goes as the raw text checked above; the currency comes from the shop's sale
            // currency.
            serviceAdapter.execute(new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                            new Pair<String, Object>("voucher_type", typeValue),
                            new Pair<String, Object>("voucher_value", AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 2)),
                            new Pair<String, Object>("minimum_purchase", AppGlobal.getDoubleFromLocalizedString(miniPurchaseEdit.getText().toString(), 2)),
                            new Pair<String, Object>("stock", stockEdit.getText().toString()),
                            new Pair<String, Object>("currency", AppGlobal.getInstance().getShop().getSaleCurrency()),
                            new Pair<String, Object>("expired_date", expiryText.getText().toString()),
                            new Pair<String, Object>("customer_id", "0"));
        }
    }
}
