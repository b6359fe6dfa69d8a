/*
 * Shows one voucher passed in through the intent extra "voucherItem" and lets the user change its
 * stock and expiry date, save those changes or delete the voucher through ServiceAdapter requests.
 * When the server reports success, the activity returns RESULT_OK with an "action" of "update" or
 * "delete" plus the voucher, then finishes. When it reports failure, a toast is shown and the
 * controls are enabled again. The date picker writes yyyy-MM-dd text into expiryText, and that
 * text is what gets sent as expiry_date. The more button opens a context menu whose image entry
 * starts VoucherImageActivity with the same voucher.
 */
package com.cyvefen.android.activity.marketing;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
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
import com.cyvefen.android.data.VoucherItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class EditVoucherActivity extends BasicActivity {

    /**
     * Built once in onCreate and reused for every expiry press; expiryPress moves it to the date
     * currently in expiryText before each show.
     */
    private DatePickerDialog datePickerDialog;
    private Button saveButton, deleteButton;
    private EditText stockEdit;
    private TextView expiryText;
    /**
     * Comes from the launching intent and is changed in place only after a confirmed save, so the
     * result handed back carries the saved values.
     */
    private VoucherItem voucherItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_voucher);

        Bundle extraBundle = getIntent().getExtras();
        // The launching intent must carry a serializable "voucherItem"; both the bundle and the
        // item are used here without any check.
        voucherItem = (VoucherItem)extraBundle.getSerializable("voucherItem");

        stockEdit = (EditText)findViewById(R.id.editVoucherStockEdit);
        expiryText = (TextView)findViewById(R.id.editVoucherExpiryText);
        saveButton = (Button)findViewById(R.id.editVoucherSaveButton);
        deleteButton = (Button) findViewById(R.id.editVoucherDeleteButton);

        TextView typeText = (TextView) findViewById(R.id.editVoucherTypeText);
        TextView valueLabelText = (TextView) findViewById(R.id.editVoucherValueLabelText);
        TextView valueText = (TextView)findViewById(R.id.editVoucherValueText);
        // Only the exact type "CASH" shows its value as a currency amount; every other type shows
        // the value as a plain discount number with 2 passed as the second argument.
        if (voucherItem.getVoucherType().equals("CASH")) {
            typeText.setText("代金券");
            valueLabelText.setText("价值");
            valueText.setText(AppGlobal.getLocalizedPriceWithCurrencySymbol(voucherItem.getCurrency(),voucherItem.getVoucherValue()));
        }
        else {
            typeText.setText("打折券");
            valueLabelText.setText("折扣");
            valueText.setText(AppGlobal.getLocalizedStringFromDouble(voucherItem.getVoucherValue(),2));
        }

        TextView codeText = (TextView)findViewById(R.id.editVoucherCodeText);
        codeText.setText(voucherItem.getVoucherCode());
        TextView minimumPurchaseText = (TextView)findViewById(R.id.editVoucherMinimumPurchaseText);
        minimumPurchaseText.setText(AppGlobal.getLocalizedPriceWithCurrencySymbol(
                voucherItem.getCurrency(),voucherItem.getMinimumPurchase()));

        // These two fields hold the values saveButtonPress sends, and the expiry text must stay in
        // yyyy-MM-dd form for expiryPress to parse it.
        stockEdit.setText(voucherItem.getStock());
        expiryText.setText(voucherItem.getExpiredDate());

        // The dialog starts on today's date; the stored expiry is applied later, in expiryPress.
        Calendar newCalendar = Calendar.getInstance();
        datePickerDialog = new DatePickerDialog(this, android.R.style.Theme_Holo_Light_Dialog, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                // monthOfYear is zero-based like Calendar.MONTH, so it goes straight into set; a
                // picked month index of 2 is formatted as "03".
                newDate.set(year, monthOfYear, dayOfMonth);
                // Locale.US keeps the digits and separators the same on any device locale,
                // matching the pattern expiryPress parses.
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                expiryText.setText(dateFormatter.format(newDate.getTime()));
            }
        },newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // DatePickerDialog is its own DialogInterface.OnClickListener, so the positive button
        // delivers the picked date to onDateSet and the negative button just closes the dialog.
        datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", datePickerDialog);
        datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", datePickerDialog);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Both entries carry the clicked view's id, so onContextItemSelected tells them apart by
        // title only.
        menu.add(Menu.NONE, v.getId(), 0, "生成优惠券图片");
        menu.add(Menu.NONE, v.getId(), 0, "取消");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        // The cancel entry returns false and opens nothing.
        if (item.getTitle().equals("取消") == true) {
            return false;
        }
        // The image entry forwards the same voucher to VoucherImageActivity under the same extra
        // key this activity reads.
        if (item.getTitle()=="生成优惠券图片") {
            Bundle bundle = new Bundle();
            bundle.putSerializable("voucherItem",voucherItem);
            Intent intent = new Intent(this, VoucherImageActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
        return true;
    }

    public void expiryPress(View view) {
        // A disabled stock field means a save or delete request is running, so the picker is not
        // shown then.
        if (stockEdit.isEnabled() == false) {
            return;
        }
        try {
            // If the text fails to parse, the dialog keeps its last date and is still shown below.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd" );
            Date date = sdf.parse(expiryText.getText().toString());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            datePickerDialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        datePickerDialog.show();
    }

    public void backButtonPress(View view) {
        finish();
    }

    public void moreButtonPress(View view) {
        // Registering only around this call makes the menu open on tap without leaving the view
        // registered for long presses afterwards.
        registerForContextMenu(view);
        openContextMenu(view);
        unregisterForContextMenu(view);
    }

    public void saveButtonPress(View view) {
        // The stock text must pass AppGlobal.isInteger before any control is disabled or any
        // request is sent.
        if (AppGlobal.isInteger(stockEdit.getText().toString()) == false) {
            Toast.makeText(getApplicationContext(),"请输入有效的数量", Toast.LENGTH_LONG).show();
            return;
        }

        // The controls stay locked while the request runs; the listener unlocks them on every
        // outcome.
        stockEdit.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中 ...");
        deleteButton.setEnabled(false);
        deleteButton.setText("删除");

        new ServiceAdapter("edit_voucher/update_stock_expiry_date", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject result) {
                // A save counts only when the transport status and the return_data field are both
                // "SUCCESS"; a missing return_data throws and is handled by the catch as a
                // failure.
                if (status.equals("SUCCESS")) {
                    try {
                        String returnData = result.getString("return_data");
                        if (returnData.equals("SUCCESS") == true) {
                            // The local item takes the new values only after the server confirmed
                            // them, so the caller never receives unsaved edits.
                            voucherItem.setStock(stockEdit.getText().toString());
                            voucherItem.setExpiredDate(expiryText.getText().toString());
                            Bundle conData = new Bundle();
                            conData.putString("action", "update");
                            conData.putSerializable("voucherItem", voucherItem);
                            Intent intent = new Intent();
                            intent.putExtras(conData);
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
                stockEdit.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
                deleteButton.setEnabled(true);
                deleteButton.setText("删除");
            }
        }).execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<String, String>("voucher_id", voucherItem.getVoucherId()),
                new Pair<String, String>("stock", stockEdit.getText().toString()),
                new Pair<String, String>("expiry_date", expiryText.getText().toString()));
    }

    public void deleteButtonPress(View view) {
        // The request is sent only from the positive button; the negative button has no listener
        // and just dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle("删除")
                .setMessage("您确定要删除吗?")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Applies the same lock as a save, but with the progress text on the
                        // delete button.
                        stockEdit.setEnabled(false);
                        saveButton.setEnabled(false);
                        saveButton.setText("保存");
                        deleteButton.setEnabled(false);
                        deleteButton.setText("删除中 ...");
                        new ServiceAdapter("edit_voucher/delete_voucher", true, new ServiceAdapter.Listener() {
                            @Override
                            public void onComplete(String status, JSONObject result) {
                                if (status.equals("SUCCESS")) {
                                    try {
                                        String returnData = result.getString("return_data");
                                        if (returnData.equals("SUCCESS") == true) {
                                            Bundle conData = new Bundle();
                                            // The caller receives "delete" together with the
                                            // unchanged voucher so it can identify which entry was
                                            // removed.
                                            conData.putString("action", "delete");
                                            conData.putSerializable("voucherItem", voucherItem);
                                            Intent intent = new Intent();
                                            intent.putExtras(conData);
                                            setResult(RESULT_OK, intent);
                                            finish();
                                        } else {
                                            Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                        }
                                    } catch (Exception e) {
                                        Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                }
                                stockEdit.setEnabled(true);
                                saveButton.setEnabled(true);
                                saveButton.setText("保存");
                                deleteButton.setEnabled(true);
                                deleteButton.setText("删除");
                            }
                        }).execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                                new Pair<String, String>("voucher_id", voucherItem.getVoucherId()));
                    }
                })
                .setNegativeButton("取消", null).show();
    }
}
