/*
 * Lets the user create a cash or discount voucher for the current shop and returns it to the
 * caller as a "voucherItem" extra with RESULT_OK. onCreate reads the voucher type from the "type"
 * intent extra and labels the screen to match. It also sets the expiry label to the date seven
 * days ahead and prepares a date picker that rewrites that label. saveButtonPress runs a chain of
 * checks in which only the first failing one shows a toast. It then disables the form and posts
 * the fields, the shop's sale currency and a fixed customer id of "0" to the service. The expiry
 * is sent as the yyyy-MM-dd text shown on screen.
 */
package com.cyvefen.android.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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
import com.cyvefen.android.data.VoucherItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class CreateVoucherActivity extends BasicActivity {
    /**
     * "CASH" or "DISCOUNT" for a valid voucher; any other value gets an error title and is
     * rejected on save. onCreate replaces this initial value with the intent extra.
     */
    private String typeValue = "CASH";
    private EditText valueEdit;
    private EditText miniPurchaseEdit;
    private EditText stockEdit;
    private LinearLayout expirySelect;
    private TextView expiryText;
    private Button saveButton;

    private DatePickerDialog datePickerDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_voucher);

        typeValue = getIntent().getStringExtra("type");

        valueEdit = (EditText)findViewById(R.id.createVoucherValueEdit);
        miniPurchaseEdit = (EditText)findViewById(R.id.createVoucherMinimumPurchaseEdit);
        stockEdit = (EditText)findViewById(R.id.createVoucherStockEdit);
        expirySelect = (LinearLayout)findViewById(R.id.createVoucherExpirySelect);
        expiryText = (TextView)findViewById(R.id.createVoucherExpiryText);
        saveButton = (Button)findViewById(R.id.createVoucherSaveButton);
        TextView activityTitleText = (TextView)findViewById(R.id.createVoucherTitleText);
        TextView valueText = (TextView)findViewById(R.id.createVoucherValueText);

        // Only the labels change with the type: the value field holds an amount for CASH and a
        // discount rate for DISCOUNT.
        if(typeValue.equals("CASH")){
            activityTitleText.setText("添加代金券");
            valueText.setText("价值");
        } else if(typeValue.equals("DISCOUNT")){
            activityTitleText.setText("添加打折券");
            valueText.setText("折扣");
        } else {
            activityTitleText.setText("错误");
            valueText.setText("错误");
        }

        // Expiry date
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // 86400000 ms is one day, so 86400000 * 7 = 604800000 ms, which still fits in an int, puts
        // the default expiry seven days after now.
        expiryText.setText(format.format(new Date(System.currentTimeMillis() + 86400000 * 7)));

        Calendar calendar = Calendar.getInstance();
        // The picker opens on today's date, not on the seven-day default shown in the label.
        datePickerDialog = new DatePickerDialog(this, android.R.style.Theme_Holo_Light_Dialog, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar selectedDate = Calendar.getInstance();
                // DatePicker months are zero-based like Calendar's (0 is January), so monthOfYear
                // can be passed through unchanged.
                selectedDate.set(year, monthOfYear, dayOfMonth);

                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                expiryText.setText(fmt.format(selectedDate.getTime()));
            }
        },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        // Clears the dialog window's background so only the picker's own themed panel is drawn.
        datePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Passing the dialog itself as the click listener keeps DatePickerDialog's own handling,
        // so the positive button still delivers the chosen date to onDateSet; only the button text
        // changes.
        datePickerDialog.setButton(DatePickerDialog.BUTTON_POSITIVE, "确定", datePickerDialog);
        datePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, "取消", datePickerDialog);
    }

    public void backButtonPress(View view){
        finish();
    }

    public void expiryPress(View view){
        // valueEdit is disabled only while a save is pending, so this stops the expiry from
        // changing mid-request.
        if(valueEdit.isEnabled()){
            datePickerDialog.show();
        }
    }

    public void saveButtonPress(View view){
        if(valueEdit.getText().toString().equals("")){
            if(typeValue.equals("CASH")){
                Toast.makeText(getApplicationContext(), "请输入优惠券价值", Toast.LENGTH_LONG).show();
            } else if(typeValue.equals("DISCOUNT")){
                Toast.makeText(getApplicationContext(), "请输入优惠券折扣", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), "请输入优惠券数值", Toast.LENGTH_LONG).show();
            }
        } else if(miniPurchaseEdit.getText().toString().equals("")){
            Toast.makeText(getApplicationContext(), "请输入最低消费", Toast.LENGTH_LONG).show();
        } else if(stockEdit.getText().toString().equals("")){
            Toast.makeText(getApplicationContext(), "请输入数量", Toast.LENGTH_LONG).show();
        } else if(expiryText.getText().toString().equals("")){
            Toast.makeText(getApplicationContext(), "请选择过期时间", Toast.LENGTH_LONG).show();
        } else if(AppGlobal.isDouble(valueEdit.getText().toString()) && Float.parseFloat(valueEdit.getText().toString()) <= 0){
            Toast.makeText(getApplicationContext(), "优惠价值必须大于 0", Toast.LENGTH_LONG).show();
        } else if(AppGlobal.isDouble(miniPurchaseEdit.getText().toString()) && Float.parseFloat(miniPurchaseEdit.getText().toString()) <= 0){
            Toast.makeText(getApplicationContext(), "最低消费必须大于 0", Toast.LENGTH_LONG).show();
        } else if(AppGlobal.isDouble(stockEdit.getText().toString()) && Float.parseFloat(stockEdit.getText().toString()) <= 0){
            Toast.makeText(getApplicationContext(), "数量必须大于 0", Toast.LENGTH_LONG).show();
        } else if(typeValue.equals("CASH") && Float.parseFloat(miniPurchaseEdit.getText().toString()) < Float.parseFloat(valueEdit.getText().toString())){
            Toast.makeText(getApplicationContext(), "优惠价值必须小于最低消费", Toast.LENGTH_LONG).show();
        } else if(!typeValue.equals("CASH") && !typeValue.equals("DISCOUNT")){
            Toast.makeText(getApplicationContext(), "类型不正确", Toast.LENGTH_LONG).show();
        } else if(typeValue.equals("DISCOUNT") && (Float.parseFloat(valueEdit.getText().toString()) < 1 || Float.parseFloat(valueEdit.getText().toString()) > 9.99)){
            Toast.makeText(getApplicationContext(), "折扣要在 1 和 9.99折之间", Toast.LENGTH_LONG).show();
        } else {
            // Disable UI
            valueEdit.setEnabled(false);
            miniPurchaseEdit.setEnabled(false);
            stockEdit.setEnabled(false);
            saveButton.setEnabled(false);
            saveButton.setText("保存中...");

            // Call service
            ServiceAdapter adapter = new ServiceAdapter("create_voucher/create_voucher", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String result, JSONObject response) {
                    if(result.equals("SUCCESS")){
                        try {
                            JSONObject returnValueObj = response.getJSONObject("return_data");

                            VoucherItem newVoucher = new VoucherItem(returnValueObj);

                            // A voucher id of "-1" in an otherwise successful response means the
                            // server did not create the voucher.
                            if(!newVoucher.getVoucherId().equals("-1")){
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("voucherItem", newVoucher);

                                Intent intent = new Intent();
                                intent.putExtras(bundle);

                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            } else {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        } catch(Exception e) {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }

                    // Restore UI
                    valueEdit.setEnabled(true);
                    miniPurchaseEdit.setEnabled(true);
                    stockEdit.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                }
            });

            Pair shopIdParam = new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId());
            Pair voucherTypeParam = new Pair("voucher_type", typeValue);
            Pair voucherValueParam = new Pair("voucher_value", valueEdit.getText().toString());
            Pair minimumPurchaseParam = new Pair("minimum_purchase", miniPurchaseEdit.getText().toString());
            Pair stockParam = new Pair("stock", stockEdit.getText().toString());
            Pair currencyParam = new Pair("currency", AppGlobal.getInstance().getShop().getSaleCurrency());
            Pair expiredDateParam = new Pair("expired_date", expiryText.getText().toString());
            // The voucher is not tied to a customer: this screen always sends customer_id "0".
            Pair customerIdParam = new Pair("customer_id", "0");

            adapter.execute(shopIdParam, voucherTypeParam, voucherValueParam, minimumPurchaseParam, stockParam, currencyParam, expiredDateParam, customerIdParam);
        }
    }
}
