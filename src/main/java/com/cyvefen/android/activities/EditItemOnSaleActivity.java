/*
 * Edits an item's sale price and sale expiry date, and returns both to the caller as the strings
 * "onSalePrice" and "onSaleExpiryDate". The price is held in onSalePrice without conversion. The
 * field may instead show it in the shop's exchange currency, multiplied by exchangeRate, and a
 * TextWatcher divides each edit back. The currency button toggles which currency is shown, and the
 * date button opens a DatePickerDialog that writes onSaleExpiryDate as yyyy-MM-dd. Save returns
 * directly when itemId is "-1", or else calls ServiceAdapter.updateItemOnSalePriceExpiry, with the
 * reply handled on mhandler.
 */
package com.cyvefen.android.activities;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class EditItemOnSaleActivity extends AppCompatActivity {
    private String itemId;
    private String onSalePrice;
    private String onSaleExpiryDate;
    private String displayCurrency;
    /**
     * 0 means no conversion: every multiply or divide below first checks exchangeRate != 0, which
     * also keeps the TextWatcher from dividing by zero.
     */
    private double exchangeRate = 0;

    private SimpleDateFormat dateFormatter;
    private DatePickerDialog datePickerDialog;

    /**
     * Bound to the creating thread's Looper, so it can update the save button directly.
     */
    Handler mhandler = new Handler(){
        public void handleMessage(Message msg){
            Bundle resBundle = msg.getData();
            String func = resBundle.getString("func");
            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = resBundle.getString("statusError");
                if (statusError == null) {
                    Toast.makeText(EditItemOnSaleActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                }
                else {
                    AppGlobal.showServiceStatusError( EditItemOnSaleActivity.this, statusError );
                }
                saveButton.setEnabled(true);
                saveButton.setText( "保存" );
            }
            else if (func.equals(ServiceAdapter.RPC_UPDATE_ITEM_ONSALE_PRICE_EXPIRY)) {
                String resStr = resBundle.getString("retData");
                // The save button is re-enabled on any update reply, but only "SUCCESS" returns
                // the values and finishes.
                saveButton.setEnabled(true);
                if (resStr.equals( "SUCCESS" )) {
                    Intent intent = new Intent();
                    intent.putExtra("onSalePrice", onSalePrice);
                    intent.putExtra("onSaleExpiryDate", onSaleExpiryDate);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                else {
                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    private EditText priceEdit;
    private Button currencyButton;
    private Button expiredDateButton;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_item_on_sale);

        Intent intent = getIntent();
        itemId = intent.getStringExtra("itemId");
        displayCurrency = intent.getStringExtra("displayCurrency");
        onSalePrice = intent.getStringExtra("onSalePrice");
        onSaleExpiryDate = intent.getStringExtra("onSaleExpiryDate");
        exchangeRate = intent.getDoubleExtra("exchangeRate", 0);

        priceEdit = (EditText)findViewById( R.id.editItemOnSalePriceEdit );
        // Example: with onSalePrice "10", exchangeRate 6.5 and displayCurrency equal to the
        // exchange currency, the field shows moneyFormatString(65.0); in any other case it shows
        // moneyFormatString(10.0). onSalePrice must parse as a double.
        if ((exchangeRate != 0) && displayCurrency.equals(AppGlobal.getInstance().getShopInfo().getExchangeCurrency())) {
            priceEdit.setText(AppGlobal.moneyFormatString(Double.valueOf(onSalePrice) * exchangeRate));
        }
        else {
            priceEdit.setText(AppGlobal.moneyFormatString(Double.valueOf(onSalePrice)));
        }
        priceEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Converts each edit back to the stored form. Example: typing "13" while showing the
            // exchange currency at rate 6.5 stores moneyFormatString(2.0). Text that
            // AppGlobal.isDouble rejects counts as 0.0.
            public void afterTextChanged(Editable s) {
                double price = 0.0;
                if (AppGlobal.isDouble( s.toString() )) price = Double.valueOf( s.toString() );
                if ((exchangeRate != 0) && displayCurrency.equals(AppGlobal.getInstance().getShopInfo().getExchangeCurrency())) {
                    onSalePrice = AppGlobal.moneyFormatString(price / exchangeRate);
                }
                else {
                    onSalePrice = AppGlobal.moneyFormatString(price);
                }
            }
        });

        expiredDateButton = (Button)findViewById( R.id.editItemOnSaleExpiredDateButton );
        expiredDateButton.setText(onSaleExpiryDate);
        // Locale.US keeps the formatted digits ASCII whatever the device locale is.
        dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar newCalendar = Calendar.getInstance();
        // The dialog opens on today's date. The zero-based monthOfYear passes straight into
        // Calendar.set, which is also zero-based, and the "MM" pattern prints it one-based, so
        // month index 2 becomes "03".
        datePickerDialog = new DatePickerDialog(this, android.R.style.Theme_Holo_Light_Dialog, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                onSaleExpiryDate = dateFormatter.format(newDate.getTime());
                expiredDateButton.setText(onSaleExpiryDate);
            }
        },newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // DatePickerDialog is itself a click listener, so passing it back keeps its own behaviour
        // (the positive button delivers onDateSet) while only the button labels change.
        datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", datePickerDialog);
        datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", datePickerDialog);

        currencyButton = (Button)findViewById( R.id.editItemOnSaleCurrencyButton );
        currencyButton.setText( AppGlobal.getInstance().getCurrencyDisplayName(displayCurrency) );

        saveButton = (Button)findViewById( R.id.editItemOnSaleSaveButton );
    }

    public void editItemOnSaleCurrencyButtonPress(View v) {
        // Toggles the display: from the exchange currency it moves to the sale currency, and from
        // any other currency it moves to the exchange currency.
        if (displayCurrency.equals(AppGlobal.getInstance().getShopInfo().getExchangeCurrency())) {
            displayCurrency = AppGlobal.getInstance().getShopInfo().getSaleCurrency();
        }
        else {
            displayCurrency = AppGlobal.getInstance().getShopInfo().getExchangeCurrency();
        }
        currencyButton.setText( AppGlobal.getInstance().getCurrencyDisplayName(displayCurrency) );
        // This setText also fires afterTextChanged, so onSalePrice is recomputed from the
        // formatted display value.
        if ((exchangeRate != 0) && displayCurrency.equals(AppGlobal.getInstance().getShopInfo().getExchangeCurrency())) {
            priceEdit.setText(AppGlobal.moneyFormatString(Double.valueOf(onSalePrice) * exchangeRate));
        }
        else {
            priceEdit.setText(AppGlobal.moneyFormatString(Double.valueOf(onSalePrice)));
        }
    }

    public void editItemOnSaleExpiredDateButtonPress(View v) {
        datePickerDialog.show();
    }

    public void editItemOnSaleBackButtonPress(View v) {
        finish();
    }

    public void editItemOnSaleSaveButtonPress(View v) {
        // With itemId "-1" the values go straight back to the caller, and no service call is made.
        if (itemId.equals("-1")) {
            Intent intent = new Intent();
            intent.putExtra("onSalePrice", onSalePrice);
            intent.putExtra("onSaleExpiryDate", onSaleExpiryDate);
            setResult(RESULT_OK, intent);
            finish();
        }
        else {
            // The form is not locked here; mhandler handles the reply.
            ServiceAdapter.updateItemOnSalePriceExpiry( AppGlobal.getInstance().getShopInfo().getShopId(), itemId, onSalePrice, onSaleExpiryDate, mhandler );
        }
    }
}
