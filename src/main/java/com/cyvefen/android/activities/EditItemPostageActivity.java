/*
 * Edits an item's postage. The value is kept in the shop's sale currency, but the user can type it
 * in either the sale currency or the exchange currency. onCreate reads the item id, starting
 * currency, postage and rate from the launching intent, shows the converted amount, and attaches a
 * watcher that turns each edit back into postage. The currency button flips the display and
 * redraws it from postage. The save button either hands postage straight back or sends it to
 * ServiceAdapter; mhandler gets the reply and either finishes with the formatted postage or
 * re-enables the form.
 */
package com.cyvefen.android.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;

public class EditItemPostageActivity extends AppCompatActivity {

    private Button saveButton;
    private Button currencyButton;
    private EditText editText;
    private String itemId;
    private String displayCurrency;

    /**
     * Multiplier from sale currency to exchange currency; it stays 0 if the intent has no
     * "exchangeRate" extra.
     */
    private double exchangeRate = 0.00;
    /**
     * Held in sale currency whichever currency is shown; every conversion to or from the display
     * goes through exchangeRate.
     */
    private double postage = 0.00;

    /**
     * Captured before any edit so that a valid entry can replace the red error colour with the
     * original one.
     */
    int defaultTextColor;

    /**
     * Receives ServiceAdapter replies keyed by "func"; each failure path re-enables the field and
     * button that the save press disabled and restores the button label.
     */
    Handler mhandler=new Handler() {
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String func = bundle.getString("func");
            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                if(statusError == null) {
                    Toast.makeText(EditItemPostageActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(EditItemPostageActivity.this, statusError);
                }
                editText.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
            } else if (func.equals(ServiceAdapter.RPC_UPDATE_ITEM_POSTAGE)) {
                String retStr = bundle.getString("retData");
                // Only the exact reply "SUCCESS" counts; the caller receives postage formatted as
                // text, the same form that was sent to the service.
                if (retStr.equals("SUCCESS")) {
                    Intent intent = new Intent();
                    intent.putExtra("postage", AppGlobal.moneyFormatString(postage));
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    editText.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_item_postage);

        Intent intent = getIntent();

        itemId = intent.getStringExtra("itemId");
        displayCurrency  = intent.getStringExtra("displayCurrency");
        // The "postage" extra arrives as text and is parsed here, so it must be present and
        // numeric or onCreate throws.
        postage = Double.valueOf(intent.getStringExtra("postage"));
        exchangeRate = intent.getDoubleExtra("exchangeRate", 0);

        editText = (EditText) findViewById(R.id.editItemPostageEditText);
        saveButton = (Button) findViewById(R.id.editItemPostageSaveButton);
        currencyButton = (Button) findViewById(R.id.editItemPostageCurrencyButton);
        currencyButton.setText(AppGlobal.getInstance().getCurrencyDisplayName(displayCurrency));

        defaultTextColor = editText.getCurrentTextColor();

        // Display conversion: postage 10 with rate 6.5 shows 10 × 6.5 = 65 when the exchange
        // currency is displayed.
        if (displayCurrency.equals(AppGlobal.getInstance().getShopInfo().getSaleCurrency())) {
            editText.setText(AppGlobal.moneyFormatString(postage));
        } else {
            editText.setText(AppGlobal.moneyFormatString(postage * (Double.valueOf(exchangeRate))));
        }

        // Added after the initial setText, so that first fill does not rewrite postage.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                if (AppGlobal.isDouble(s.toString())) {
                    double preCalcVal = Double.valueOf(s.toString());
                    // Reverse conversion: typing 13 while the exchange currency is shown with rate
                    // 6.5 stores 13 / 6.5 = 2 as postage.
                    if (!displayCurrency.equals(AppGlobal.getInstance().getShopInfo().getSaleCurrency())) {
                        preCalcVal = preCalcVal / exchangeRate;
                    }

                    postage = preCalcVal;
                    editText.setTextColor(defaultTextColor);
                } else {
                    // Unparseable text zeroes postage, so a save at this point would send 0; the
                    // red text marks the entry.
                    postage = 0.00;
                    editText.setTextColor(Color.RED);
                }
            }
        });
    }

    public void editItemPostageCurrencyButtonPress(View view) {
        // Toggles between the shop's two currencies. displayCurrency changes before setText, so
        // the watcher fired by setText converts the new text with the new currency, and postage
        // then matches what is shown.
        if (displayCurrency.equals(AppGlobal.getInstance().getShopInfo().getSaleCurrency())) {
            displayCurrency = AppGlobal.getInstance().getShopInfo().getExchangeCurrency();
        } else {
            displayCurrency = AppGlobal.getInstance().getShopInfo().getSaleCurrency();
        }

        currencyButton.setText(AppGlobal.getInstance().getCurrencyDisplayName(displayCurrency));

        if (displayCurrency.equals(AppGlobal.getInstance().getShopInfo().getSaleCurrency())) {
            editText.setText(AppGlobal.moneyFormatString(postage));
        } else {
            editText.setText(AppGlobal.moneyFormatString(postage * exchangeRate));
        }
    }

    public void editItemPostageBackButtonPress(View view) {
        finish();
    }

    public void editItemPostageSaveButtonPress(View view) {

        // For an item id of "-1" nothing is sent; postage goes straight back to the caller as the
        // result.
        if (itemId.equals("-1")) {
            Intent intent = new Intent();
            intent.putExtra("postage", AppGlobal.moneyFormatString(postage));
            setResult(RESULT_OK, intent);
            finish();
        } else {

            // The field and button stay disabled until mhandler gets the reply, which blocks
            // repeated sends and edits mid-request.
            editText.setEnabled(false);
            saveButton.setEnabled(false);
            saveButton.setText("保存中 ...");

            ServiceAdapter.updateItemPostage(AppGlobal.getInstance().getShopInfo().getShopId(),
                    itemId,
                    AppGlobal.moneyFormatString(postage),
                    mhandler);
        }
    }
}
