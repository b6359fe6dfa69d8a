/*
 * Builds a new voucher whose type, CASH or DISCOUNT, comes from the launching intent, and adapts
 * the title and value label to that type. The expiry starts seven days ahead and can be changed
 * through a date picker built once in onCreate. saveButtonPress runs a chain of checks in which
 * the first failure shows a toast. If every check passes, it locks the form and posts the fields
 * to the "create_voucher/create_voucher" service through ServiceAdapter. When the server returns a
 * positive voucher id, the parsed VoucherItem goes back to the caller in the result intent.
 */
package com.cyvefen.android.activity.voucher;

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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.data.VoucherItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class CreateVoucherActivity extends BasicActivity {
    /**
     * Overwritten in onCreate by the "type" extra; the rest of the class compares it against
     * "CASH" and "DISCOUNT".
     */
    private String typeValue = "CASH";
    private EditText
            valueEdit,
            miniPurchaseEdit,
            stockEdit;
    private LinearLayout expirySelect;
    private TextView expiryText;
    private Button saveButton;

    /**
     * Created once in onCreate and reused by each expiryPress, so the last picked date stays
     * selected between openings.
     */
    private DatePickerDialog datePickerDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_voucher);

        // Callers must pass "CASH" or "DISCOUNT" here; any other value gets error labels and is
        // rejected by the type check on save.
        typeValue = getIntent().getStringExtra("type");
        valueEdit = (EditText) findViewById(R.id.createVoucherValueEdit);
        miniPurchaseEdit = (EditText) findViewById(R.id.createVoucherMinimumPurchaseEdit);
        stockEdit = (EditText) findViewById(R.id.createVoucherStockEdit);
        expirySelect = (LinearLayout) findViewById(R.id.createVoucherExpirySelect);
        expiryText = (TextView) findViewById(R.id.createVoucherExpiryText);
        saveButton = (Button) findViewById(R.id.createVoucherSaveButton);

        TextView titleText = (TextView) findViewById(R.id.createVoucherTitleText);
        TextView valueText = (TextView) findViewById(R.id.createVoucherValueText);
        if(typeValue.equals("CASH")){
            titleText.setText("添加代金券");
            valueText.setText("价值");
        }else if(typeValue.equals("DISCOUNT")){
            titleText.setText("添加打折券");
            valueText.setText("折扣");
        }else{//should not run here, in order to prevent unexpected issue
            titleText.setText("错误");
            valueText.setText("错误");
        }

        // default expiry is seven days from now
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // 7 * 24 * 3600 * 1000L is 604,800,000 ms; the result is sent unchanged as expired_date in
        // yyyy-MM-dd form.
        expiryText.setText(dateFormat.format(new Date(System.currentTimeMillis() + 7 * 24 * 3600 * 1000L)));


        // The picker opens on today's date, not on the default expiry shown in the text.
        final Calendar calendarDialog = Calendar.getInstance();
        datePickerDialog = new DatePickerDialog(this,
            android.R.style.Theme_Holo_Light_Dialog,
            new DatePickerDialog.OnDateSetListener() {
                // monthOfYear is zero-based, as Calendar.set expects, so it passes through
                // unchanged; picking 5 March gives monthOfYear 2 and the text "…-03-05".
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    Calendar myCalendar = Calendar.getInstance();
                    myCalendar.set(year, monthOfYear, dayOfMonth);
                    SimpleDateFormat dateFormat = new SimpleDateFormat(
                            "yyyy-MM-dd", Locale.US);
                    expiryText.setText(dateFormat.format(myCalendar.getTime()));
                }
            }, calendarDialog.get(Calendar.YEAR), calendarDialog.get(Calendar.MONTH),
                calendarDialog.get(Calendar.DAY_OF_MONTH));

        // ColorDrawable(0) is fully transparent, so only the themed dialog content is drawn.
        datePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // DatePickerDialog is its own DialogInterface.OnClickListener, so the relabelled positive
        // button still calls onDateSet, and the negative button just dismisses the dialog.
        datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE,"确定",datePickerDialog);
        datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE,"取消",datePickerDialog);
    }
    public void backButtonPress(View view){
        finish();
    }

    public void expiryPress(View view){
        // valueEdit is disabled only while a save is running, so its state stops the picker from
        // opening during a request.
        if(valueEdit.isEnabled()) {
            datePickerDialog.show();
        }
    }


    public void saveButtonPress(View view){
        // Checks run top to bottom and only the first failing one shows its toast.
        if(valueEdit.getText().toString().equals("")){
            if(typeValue.equals("CASH")) {
                Toast.makeText(getApplicationContext(), "请输入优惠券价值", Toast.LENGTH_LONG).show();
            }else if(typeValue.equals("DISCOUNT")){
                Toast.makeText(getApplicationContext(), "请输入优惠券折扣", Toast.LENGTH_LONG).show();
            }else{//should not run here, in order to prevent unexpected issue
                Toast.makeText(getApplicationContext(), "请输入优惠券数值", Toast.LENGTH_LONG).show();
            }
        }else if(miniPurchaseEdit.getText().toString().equals("")){
            Toast.makeText(getApplicationContext(), "请输入最低消费", Toast.LENGTH_LONG).show();
        }else if(stockEdit.getText().toString().equals("")){
            Toast.makeText(getApplicationContext(), "请输入数量", Toast.LENGTH_LONG).show();
        }else if(expiryText.getText().toString().equals("")){
            Toast.makeText(getApplicationContext(), "请选择过期时间", Toast.LENGTH_LONG).show();
        }else if(AppGlobal.isDouble(valueEdit.getText().toString())&&Float.parseFloat(valueEdit.getText().toString())<=0){
            Toast.makeText(getApplicationContext(), "优惠价值必须大于 0", Toast.LENGTH_LONG).show();
        }else if(AppGlobal.isDouble(miniPurchaseEdit.getText().toString())&&Float.parseFloat(miniPurchaseEdit.getText().toString())<=0){
            Toast.makeText(getApplicationContext(), "最低消费必须大于 0", Toast.LENGTH_LONG).show();
        }else if(AppGlobal.isDouble(stockEdit.getText().toString())&&Float.parseFloat(stockEdit.getText().toString())<=0){
            Toast.makeText(getApplicationContext(), "数量必须大于 0", Toast.LENGTH_LONG).show();
        }else if(typeValue.equals("CASH")&&Float.parseFloat(miniPurchaseEdit.getText().toString())<Float.parseFloat(valueEdit.getText().toString())){
            Toast.makeText(getApplicationContext(), "优惠价值必须小于最低消费", Toast.LENGTH_LONG).show();
        }else if((!typeValue.equals("CASH"))&&!typeValue.equals("DISCOUNT")) {
            Toast.makeText(getApplicationContext(), "类型不正确", Toast.LENGTH_LONG).show();
        }else if(typeValue.equals("DISCOUNT") && (Float.parseFloat(valueEdit.getText().toString())<1 || Float.parseFloat(valueEdit.getText().toString())>9.99)){
            Toast.makeText(getApplicationContext(), "折扣要在 1 和 9.99折之间", Toast.LENGTH_LONG).show();

        }else{
            // Locks every input and the expiry row so the values sent cannot change and a second
            // tap cannot send a duplicate.
            expirySelect.setClickable(false);
            valueEdit.setEnabled(false);
            miniPurchaseEdit.setEnabled(false);
            stockEdit.setEnabled(false);
            saveButton.setEnabled(false);
            saveButton.setText("保存中...");
            // Parameters are read from the fields when execute is called; currency comes from the
            // shop, and customer_id is always sent as "0".
            new ServiceAdapter("create_voucher/create_voucher", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String result, JSONObject responseContent) {
                    boolean isFail = true;
                    if (result.equals("SUCCESS")) {
                        try {
                            // Here return_data is a JSON object, which the VoucherItem constructor
                            // parses.
                            JSONObject returnData = responseContent.getJSONObject("return_data");


                            VoucherItem voucherItem = new VoucherItem(returnData);

                            // The voucher id is parsed as an integer. Any positive id counts as
                            // success, and "-2" means the voucher limit was reached. Any other
                            // value, or an exception while parsing, ends in the generic failure
                            // toast.
                            if(Integer.valueOf(voucherItem.getVoucherId())>0) {
                                Bundle bundle = new Bundle();
                                // The caller reads the new voucher back from the result intent
                                // under the key "voucherItem".
                                bundle.putSerializable("voucherItem", voucherItem);

                                Intent backIntent = new Intent();
                                backIntent.putExtras(bundle);
                                setResult(RESULT_OK, backIntent);

                                finish();
                                isFail = false;
                            }else if(voucherItem.getVoucherId().equals("-2")){
                                Toast.makeText(getApplicationContext(), "优惠券数量已达上限", Toast.LENGTH_LONG).show();
                                isFail = false;
                            }
                        } catch (Exception e) {
                        }
                    }
                    if(isFail){
                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }
                    // Runs for every outcome, so after a failure the user can correct the form and
                    // save again; on success the activity is already finishing.
                    expirySelect.setClickable(true);
                    valueEdit.setEnabled(true);
                    miniPurchaseEdit.setEnabled(true);
                    stockEdit.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                    //end onComplete
                }
            }).execute(
                    new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<String, String>("voucher_type", typeValue),
                    new Pair<String, String>("voucher_value", valueEdit.getText().toString()),
                    new Pair<String, String>("minimum_purchase", miniPurchaseEdit.getText().toString()),
                    new Pair<String, String>("stock", stockEdit.getText().toString()),
                    new Pair<String, String>("currency", AppGlobal.getInstance().getShop().getSaleCurrency()),
                    new Pair<String, String>("expired_date", expiryText.getText().toString()),
                    new Pair<String, String>("customer_id", "0")
            );
        }
    }
}
