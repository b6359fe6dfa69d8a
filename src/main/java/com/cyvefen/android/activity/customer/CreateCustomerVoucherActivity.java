/*
 * Lets a shop user spend some of a customer's points on a cash or discount voucher for that
 * customer. onCreate reads the "type" and "customerItem" extras, limits the value and
 * minimum-purchase fields to digits and the app's decimal separator, titles the screen by type,
 * sets the expiry to seven days ahead and prepares a date picker for changing it. saveButtonPress
 * validates the fields, locks the form and posts to create_customer_voucher/create_voucher. On a
 * positive voucher id it deducts the spent points from the local customer and returns it with
 * RESULT_OK; otherwise it reports the failure and unlocks the form.
 */
package com.cyvefen.android.activity.customer;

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
import com.cyvefen.android.data.ShopCustomerItem;
import com.cyvefen.android.data.VoucherItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class CreateCustomerVoucherActivity extends BasicActivity {

    /**
     * The "CASH" default is overwritten in onCreate by the "type" extra. getStringExtra returns
     * null when that key is absent, and the equals calls would then throw.
     */
    private String typeValue = "CASH";
    /**
     * The customer whose points pay for the voucher; it is returned to the caller with the points
     * reduced.
     */
    private ShopCustomerItem customerItem;
    private EditText pointsEdit;
    private EditText valueEdit;
    private EditText miniPurchaseEdit;
    private EditText stockEdit;
    private TextView expiryText;
    private Button saveButton;

    private DatePickerDialog datePickerDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_customer_voucher);

        Bundle extras = getIntent().getExtras();
        typeValue = getIntent().getStringExtra("type");
        customerItem = (ShopCustomerItem) extras.getSerializable("customerItem");

        pointsEdit = (EditText) findViewById(R.id.createCustomerConsumePointEdit);
        valueEdit = (EditText) findViewById(R.id.createCustomerVoucherValueEdit);
        miniPurchaseEdit = (EditText) findViewById(R.id.createCustomerVoucherMinimumPurchaseEdit);
        stockEdit = (EditText) findViewById(R.id.createCustomerVoucherStockEdit);
        expiryText = (TextView) findViewById(R.id.createCustomerVoucherExpiryText);
        saveButton = (Button) findViewById(R.id.createCustomerVoucherSaveButton);

        TextView titleText = (TextView) findViewById(R.id.createCustomerVoucherTitleText);
        TextView valueText = (TextView) findViewById(R.id.createCustomerVoucherValueText);

        // DigitsKeyListener lets only these characters be typed, so neither field accepts a minus
        // sign. A value such as 12,50 is possible when getDecimalPoint returns a comma, which is
        // why parsing goes through getDoubleFromLocalizedString.
        valueEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));
        miniPurchaseEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));

        // The type decides the title and whether the value field is labelled as an amount or as a
        // discount.
        if (typeValue.equals("CASH")) {
            titleText.setText("兑换代金券");
            valueText.setText("价值");
        } else if (typeValue.equals("DISCOUNT")) {
            titleText.setText("兑换打折券");
            valueText.setText("折扣");
        } else {
            titleText.setText("错误");
            valueText.setText("错误");
        }

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // The default expiry is now plus 1000 × 60 × 60 × 24 × 7 = 604,800,000 ms, i.e. seven
        // days. This text is later sent as expired_date.
        expiryText.setText(format.format(new Date(System.currentTimeMillis() + (1000l * 60l * 60l * 24l * 7l))));

        Calendar calendar = Calendar.getInstance();
        // The picker opens on today's date, not on the default expiry. onDateSet writes the chosen
        // day as yyyy-MM-dd; the month is zero-based in both the callback and Calendar.set, so it
        // passes through unchanged.
        datePickerDialog = new DatePickerDialog(this, android.R.style.Theme_Holo_Light_Dialog, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar cal = Calendar.getInstance();
                cal.set(year, monthOfYear, dayOfMonth);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                expiryText.setText(sdf.format(cal.getTime()));
            }

        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        datePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Passing the dialog itself as the click listener keeps its built-in handling, so the
        // relabelled positive button still delivers the date to onDateSet.
        datePickerDialog.setButton(DatePickerDialog.BUTTON_POSITIVE, "确定", datePickerDialog);
        datePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, "取消", datePickerDialog);
    }

    public void backButtonPress(View v) {
        finish();
    }

    public void expiryPress(View v) {
        // valueEdit's enabled state doubles as a "not saving" flag, so the expiry cannot change
        // while a request is running.
        if (valueEdit.isEnabled()) {
            datePickerDialog.show();
        }
    }

    public void saveButtonPress(View v) {

        // Points must be an integer of zero or more. Zero passes, so a voucher can be issued
        // without spending points.
        if (!AppGlobal.isInteger(pointsEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "请输入有效的积分", Toast.LENGTH_LONG).show();
            return;
        } else if (Integer.valueOf(pointsEdit.getText().toString()) < 0) {
            Toast.makeText(getApplicationContext(), "填入的积分不能小于0，扣除积分前面不需要添加负号（-）。", Toast.LENGTH_LONG).show();
            return;
        }

        // Blank checks run first, each with its own message; the value message depends on the
        // type.
        if (valueEdit.getText().toString().equals("")) {
            if (typeValue.equals("CASH")) {
                Toast.makeText(getApplicationContext(), "请输入优惠券价值", Toast.LENGTH_LONG).show();
            } else if (typeValue.equals("DISCOUNT")) {
                Toast.makeText(getApplicationContext(), "请输入优惠券折扣", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), "请输入优惠券数值", Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (miniPurchaseEdit.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "请输入最低消费", Toast.LENGTH_LONG).show();
            return;
        }
        if (stockEdit.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "请输入数量", Toast.LENGTH_LONG).show();
            return;
        }
        if (expiryText.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "请选择过期时间", Toast.LENGTH_LONG).show();
            return;
        }

        // These greater-than-zero checks run only when the text passes isDouble or isInteger. For
        // example, a value of 0.00 is rejected here, while text that isDouble refuses skips this
        // check.
        if (AppGlobal.isDouble(valueEdit.getText().toString()) && AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 2) <= 0) {
            Toast.makeText(getApplicationContext(), "优惠价值必须大于 0", Toast.LENGTH_LONG).show();
            return;
        }
        if (AppGlobal.isDouble(miniPurchaseEdit.getText().toString()) && AppGlobal.getDoubleFromLocalizedString(miniPurchaseEdit.getText().toString(), 2) <= 0) {
            Toast.makeText(getApplicationContext(), "最低消费必须大于 0", Toast.LENGTH_LONG).show();
            return;
        }
        if (AppGlobal.isInteger(stockEdit.getText().toString()) && Integer.valueOf(stockEdit.getText().toString()) <= 0) {
            Toast.makeText(getApplicationContext(), "数量必须大于 0", Toast.LENGTH_LONG).show();
            return;
        }

        // For cash, the value may not exceed the minimum purchase. Value 20 with minimum 50
        // passes, value 60 with minimum 50 is rejected, and equal amounts pass because the test is
        // strictly less-than.
        if (typeValue.equals("CASH") && AppGlobal.getDoubleFromLocalizedString(miniPurchaseEdit.getText().toString(), 2) < AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 2)) {
            Toast.makeText(getApplicationContext(), "优惠价值必须小于最低消费", Toast.LENGTH_LONG).show();
            return;
        } else if (!typeValue.equals("CASH") && !typeValue.equals("DISCOUNT")) {
            Toast.makeText(getApplicationContext(), "类型不正确", Toast.LENGTH_LONG).show();
            return;
        } else if (typeValue.equals("DISCOUNT") && (AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 2) < 1 || AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 2) > 9.99)) {
            Toast.makeText(getApplicationContext(), "折扣要在 1 和 " + AppGlobal.getLocalizedStringFromDouble(9.99, 2) + "折之间", Toast.LENGTH_LONG).show();
            return;
        }

        // Locks every input and the button while the request runs; this is also what blocks
        // expiryPress.
        pointsEdit.setEnabled(false);
        valueEdit.setEnabled(false);
        miniPurchaseEdit.setEnabled(false);
        stockEdit.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中...");

        new ServiceAdapter("create_customer_voucher/create_voucher", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String responseStatus, JSONObject result) {
                if (responseStatus.equals("SUCCESS")) {
                    try {
                        JSONObject return_data = result.getJSONObject("return_data");

                        VoucherItem voucherItem = new VoucherItem(return_data);
                        // A positive voucher id means the voucher was created. "-2" gets the
                        // message that the voucher limit is reached. Any other id is a generic
                        // failure, and a non-numeric id throws and is caught below.
                        if (Integer.valueOf(voucherItem.getVoucherId()) > 0) {
                            // Points are deducted locally: 500 points minus 200 entered leaves
                            // 300. pointsEdit was disabled during the request, so its text is
                            // still the amount that was submitted.
                            customerItem.setPoints(String.valueOf(Integer.valueOf(customerItem.getPoints()) - Integer.valueOf(pointsEdit.getText().toString())));
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("customerItem", customerItem);
                            Intent returnIntent = new Intent();
                            returnIntent.putExtras(bundle);
                            setResult(RESULT_OK, returnIntent);
                            finish();
                        } else if (voucherItem.getVoucherId().equals("-2")) {
                            Toast.makeText(getApplicationContext(), "优惠券数量已达上限", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // handle failure
                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                }

                // Runs on every path, so after any failure the form is usable again.
                pointsEdit.setEnabled(true);
                valueEdit.setEnabled(true);
                miniPurchaseEdit.setEnabled(true);
                stockEdit.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
            }
        }).execute(
                new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<>("shop_customer_id", customerItem.getShopCustomerId()),
                new Pair<>("point_value", pointsEdit.getText().toString()),
                new Pair<>("voucher_type", typeValue),
                new Pair<Object, Object>("voucher_value", AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 2)),
                new Pair<Object, Object>("minimum_purchase", AppGlobal.getDoubleFromLocalizedString(miniPurchaseEdit.getText().toString(), 2)),
                new Pair<>("stock", stockEdit.getText().toString()),
                new Pair<>("currency", AppGlobal.getInstance().getShop().getSaleCurrency()),
                new Pair<>("expired_date", expiryText.getText().toString())
        );
    }
}
