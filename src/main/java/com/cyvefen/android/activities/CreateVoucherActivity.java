/*
 * Collects a new voucher's type, value, minimum purchase, stock and expiry date, checks them, and
 * sends them to the remote service through ServiceAdapter.createVoucher, whose reply arrives in
 * mhandler. The inputs start from a fresh VoucherItem's defaults. The type is picked from a
 * context menu and kept in typeValue. The date is picked in a DatePickerDialog, which writes the
 * formatted text onto expiredDateButton, and that text is what gets sent. While a request is
 * pending every control is disabled; on failure they are re-enabled, and on success the activity
 * returns RESULT_OK with the created voucher and finishes.
 */
package com.cyvefen.android.activities;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.data.VoucherItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CreateVoucherActivity extends AppCompatActivity {
    /**
     * Used only to seed the initial widget text and type in onCreate; the values actually saved
     * are read back from the widgets and typeValue.
     */
    private VoucherItem voucherItem = new VoucherItem();
    private Button typeButton;
    private Button expiredDateButton;
    private Button saveButton;
    private EditText valueEdit;
    private EditText miniPurchaseEdit;
    private EditText stockEdit;
    private DatePickerDialog datePickerDialog;
    private SimpleDateFormat dateFormatter;
    /**
     * Type code sent to the service, "CASH" or "DISCOUNT"; written by the context menu and read by
     * the save checks.
     */
    private String typeValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_voucher);

        // Starting from the default type of a new VoucherItem lets save run even if the type menu
        // is never opened.
        typeValue = voucherItem.getVoucherType();
        typeButton = (Button)findViewById(R.id.createVoucherTypeButton);
        valueEdit = (EditText) findViewById(R.id.createVoucherValueEdit);
        miniPurchaseEdit = (EditText) findViewById(R.id.createVoucherMiniPurchaseEdit);
        stockEdit = (EditText) findViewById(R.id.createVoucherStockEdit);
        expiredDateButton = (Button) findViewById(R.id.createVoucherExpiredDateButton);
        saveButton = (Button) findViewById(R.id.createVoucherSaveButton);

        // Any type other than "CASH" shows the discount label.
        if (voucherItem.getVoucherType().equals("CASH")) {
            typeButton.setText("代金券");
        } else {
            typeButton.setText("折扣券");
        }
        valueEdit.setText(voucherItem.getVoucherValue());
        miniPurchaseEdit.setText(voucherItem.getMinimumPurchase());
        stockEdit.setText(voucherItem.getStock());
        // The button text doubles as the stored date, so if it is empty no date has been picked
        // and save rejects the form.
        expiredDateButton.setText(voucherItem.getExpiredDate());

        // Locale.US keeps the digits ASCII in the yyyy-MM-dd text sent to the service.
        dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar newCalendar = Calendar.getInstance();
        datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                // monthOfYear is zero-based like Calendar's, so it is passed unchanged; the
                // formatter prints it one-based, e.g. 0 becomes "01".
                newDate.set(year, monthOfYear, dayOfMonth);
                expiredDateButton.setText(dateFormatter.format(newDate.getTime()));
            }

        },newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
        // The dialog itself serves as the click listener for both relabelled buttons, so
        // confirming still delivers onDateSet.
        datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", datePickerDialog);
        datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", datePickerDialog);

        // Both buttons get a context menu, and onCreateContextMenu builds the same type menu for
        // whichever view asked.
        registerForContextMenu(typeButton);
        registerForContextMenu(expiredDateButton);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle("类型");
        // All items reuse the clicked view's id as their item id, so onContextItemSelected tells
        // them apart only by title.
        menu.add(0, v.getId(), 0, "代金券");
        menu.add(0, v.getId(), 0, "折扣券");
        menu.add(0, v.getId(), 0, "取消");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returning false for the cancel item leaves typeValue and the button label unchanged.
        if (item.getTitle() == "取消") return false;
        if (item.getTitle().equals("代金券")) {
            typeValue = "CASH";
            typeButton.setText("代金券");
        } else if (item.getTitle().equals("折扣券")) {
            typeValue = "DISCOUNT";
            typeButton.setText("折扣券");
        }
        return true;
    }

    /**
     * Toggled as a group so nothing can be edited or resubmitted while a create request is
     * pending.
     */
    private void enableUIs(boolean enable) {
        typeButton.setEnabled(enable);
        valueEdit.setEnabled(enable);
        miniPurchaseEdit.setEnabled(enable);
        stockEdit.setEnabled(enable);
        expiredDateButton.setEnabled(enable);
        saveButton.setEnabled(enable);
    }

    /**
     * Receives ServiceAdapter replies; the bundle's "func" entry says whether the call failed or
     * returned a created voucher.
     */
    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String func = bundle.getString("func");
            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                // With no status text a generic toast is shown; otherwise AppGlobal presents the
                // service's status message.
                if (statusError == null) {
                    Toast.makeText(
                            CreateVoucherActivity.this,
                            "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                }
                else {
                    AppGlobal.showServiceStatusError(CreateVoucherActivity.this, statusError);
                }
                // Restores the controls and the save label so the user can correct the form and
                // retry.
                enableUIs(true);
                saveButton.setText("保存");
            }
            else if (func.equals(ServiceAdapter.RPC_CREATE_VOUCHER)) {
                VoucherItem data = (VoucherItem)bundle.getSerializable("retData");
                // A voucher id of "-1" marks a refused create; the screen stays open with the
                // inputs unlocked.
                if (data.getVoucherId().equals("-1")) {
                    enableUIs(true);
                    saveButton.setText("保存");
                    Toast.makeText(getApplicationContext(), "创建失败", Toast.LENGTH_LONG).show();
                    return;
                }
                // The caller receives action "ADD" and the returned voucher, then this activity
                // closes.
                Bundle resData = new Bundle();
                resData.putString("action", "ADD");
                resData.putSerializable("voucherItem", data);
                Intent intent = new Intent();
                intent.putExtras(resData);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    };

    public void createVoucherBackButtonPress(View view) {
        // Leaves without setting a result.
        finish();
    }

    public void createVoucherTypeButtonPress(View view) {
        openContextMenu(view);
    }

    public void createVoucherExpiredDateButtonPress(View view) {
        datePickerDialog.show();
    }

    public void createVoucherSaveButtonPress(View view) {
        // Checks run in order, and the first failure shows one toast and stops the save.
        if (valueEdit.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "请输入优惠券数值", Toast.LENGTH_LONG).show();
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
        if (expiredDateButton.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "请选择过期时间", Toast.LENGTH_LONG).show();
            return;
        }
        // The positivity checks apply only when AppGlobal.isDouble accepts the text.
        if (AppGlobal.isDouble(valueEdit.getText().toString())) {
            if (Float.parseFloat(valueEdit.getText().toString()) <= 0) {
                Toast.makeText(getApplicationContext(), "优惠数值必须大于 0", Toast.LENGTH_LONG).show();
                return;
            }
        }
        if (AppGlobal.isDouble(miniPurchaseEdit.getText().toString())) {
            if (Float.parseFloat(miniPurchaseEdit.getText().toString()) <= 0) {
                Toast.makeText(getApplicationContext(), "最低消费必须大于 0", Toast.LENGTH_LONG).show();
                return;
            }
        }
        if (AppGlobal.isDouble(stockEdit.getText().toString())) {
            if (Float.parseFloat(stockEdit.getText().toString()) <= 0) {
                Toast.makeText(getApplicationContext(), "数量必须大于 0", Toast.LENGTH_LONG).show();
                return;
            }
        }
        // For a cash voucher the value may not exceed the minimum purchase: value 20 with minimum
        // 15 is rejected, while equal values pass.
        if (typeValue.equals("CASH")) {
            if (Float.parseFloat(miniPurchaseEdit.getText().toString()) <
                    Float.parseFloat(valueEdit.getText().toString())) {
                Toast.makeText(getApplicationContext(), "优惠数值必须小于最低消费", Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Rejects any type other than the two known codes.
        if (typeValue.equals("CASH") || typeValue.equals("DISCOUNT")) {
        }
        else {
            Toast.makeText(getApplicationContext(), "类型不正确", Toast.LENGTH_LONG).show();
            return;
        }

        // A discount must lie between 1 and 9.99 inclusive: 8.5 passes, 0.5 and 10 fail.
        if (typeValue.equals("DISCOUNT")) {
            if (Float.parseFloat(valueEdit.getText().toString()) < 1 ||
                    Float.parseFloat(valueEdit.getText().toString()) > 9.99) {
                Toast.makeText(getApplicationContext(), "折扣要在 1 和 9.99折之间", Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Inputs are locked before sending; mhandler unlocks them if the request fails.
        enableUIs(false);
        saveButton.setText("保存中 ...");
        // Shop id and sale currency come from AppGlobal's shop info; the amounts and the date go
        // as the raw text typed or picked.
        ServiceAdapter.createVoucher(
                AppGlobal.getInstance().getShopInfo().getShopId(),
                typeValue,
                valueEdit.getText().toString(),
                miniPurchaseEdit.getText().toString(),
                stockEdit.getText().toString(),
                AppGlobal.getInstance().getShopInfo().getSaleCurrency(),
                expiredDateButton.getText().toString(),
                mhandler);
    }
}
