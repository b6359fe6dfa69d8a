/*
 * Edits an order's additional charge, which the user may type in either the order currency or the
 * exchange currency, and saves it through ServiceAdapter. changedValue always holds the charge in
 * the order currency. onCreate and the currency button multiply it by the exchange rate for
 * display, and the text watcher divides typed values back. Saving sends changedValue formatted by
 * AppGlobal.moneyFormatString. On SUCCESS, mhandler updates the order's amount and charge and
 * returns the OrderItem under "orderItem" with action "UPDATE".
 */
package com.cyvefen.android.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.OrderItem;

public class EditOrderAdditionalChargeActivity extends AppCompatActivity {
    private OrderItem orderInfo;
    /**
     * Any value other than the order currency is treated as the exchange currency, both here and
     * in the watcher.
     */
    private String displayCurrency;
    private Button currencyButton;
    private Button saveButton;
    private EditText editText;
    private ImageButton backButton;
    private ProgressBar loadingIndicator;

    /**
     * The charge in the order currency, kept in step with the field by the watcher and sent on
     * save.
     */
    private double changedValue = 0.00;
    /**
     * Read before any red tint is applied, so valid input can restore the field's original color.
     */
    int defaultTextColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_order_additional_charge);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        displayCurrency = bundle.getString("displayCurrency");
        orderInfo = (OrderItem) bundle.getSerializable("orderInfo");
        changedValue = Double.valueOf(orderInfo.getAdditionalCharge());

        editText = findViewById(R.id.editOrderAdditionalChargeEditText);
        defaultTextColor = editText.getCurrentTextColor();
        // Example: a charge of 5 at rate 6.5 shows as 5 in the order currency or as 32.5 in the
        // exchange currency, after moneyFormatString formatting.
        if (displayCurrency.equals(orderInfo.getOrderCurrency())) {
            editText.setText(AppGlobal.moneyFormatString(changedValue));
        } else {
            editText.setText(AppGlobal.moneyFormatString(changedValue *
                    Double.valueOf(orderInfo.getExchangeRate())));
        }

        // The watcher is attached after the initial text is set, so that first setText leaves
        // changedValue as read from the order.
        editText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            // Typed text is converted back to the order currency, e.g. 70 at rate 7 gives 10.
            // Invalid text sets changedValue to 0 and turns the text red, and a save is refused.
            public void afterTextChanged(Editable s) {
                if (AppGlobal.isDouble(s.toString())) {
                    double preCalcVal = Double.valueOf(s.toString());
                    if (!displayCurrency.equals(orderInfo.getOrderCurrency())) {
                        preCalcVal = preCalcVal / Double.valueOf(orderInfo.getExchangeRate());
                    }
                    changedValue = preCalcVal;
                    editText.setTextColor(defaultTextColor);
                } else {
                    changedValue = 0.00;
                    editText.setTextColor(Color.RED);
                }
            }
        });

        saveButton = findViewById(R.id.editOrderAdditionalChargeSaveButton);

        loadingIndicator = findViewById(R.id.editOrderAdditionalChargeProgressBar);
        loadingIndicator.setVisibility(View.GONE);
        backButton = findViewById(R.id.editOrderAdditionalChargeBackButton);

        currencyButton = findViewById(R.id.editOrderAdditionalChargeCurrencyButton);
        currencyButton.setText(AppGlobal.getInstance().getCurrencyDisplayName(displayCurrency));
    }

    public void editOrderAdditionalChargeCurrencyButtonPress(View view) {
        if (displayCurrency.equals(orderInfo.getOrderCurrency())) {
            // Only the display currency changes here; the setText calls below fire the watcher,
            // which re-derives changedValue from the shown, formatted text.
            displayCurrency = orderInfo.getExchangeCurrency();
        } else {
            displayCurrency = orderInfo.getOrderCurrency();
        }

        currencyButton.setText(AppGlobal.getInstance().getCurrencyDisplayName(displayCurrency));
        if (displayCurrency.equals(orderInfo.getOrderCurrency())) {
            editText.setText(AppGlobal.moneyFormatString(changedValue));
        } else {
            editText.setText(AppGlobal.moneyFormatString(changedValue *
                    Double.valueOf(orderInfo.getExchangeRate())));
        }
    }

    public void editOrderAdditionalChargeBackButtonPress(View view) {
        finish();
    }

    public void editOrderAdditionalChargeSaveButtonPress(View view) {
        // The watcher has already set changedValue to 0 for invalid text, and refusing the save
        // here keeps that 0 from being sent.
        if (!AppGlobal.isDouble(editText.getText().toString())) {
            Toast.makeText(getApplicationContext(), "请输入有效的其它费用", Toast.LENGTH_LONG).show();
            return;
        }

        editText.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中 ...");
        // The back button stays hidden while the request is pending; mhandler shows it again on an
        // error or failure.
        loadingIndicator.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.GONE);

        // The charge is sent in the order currency, whatever currency is displayed.
        ServiceAdapter.updateOrderAdditionalCharge(AppGlobal.getInstance().getShopInfo().getShopId(),
                orderInfo.getOrderId(), AppGlobal.moneyFormatString(changedValue), mhandler);
    }

    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final Bundle bundle = msg.getData();
            final String func = bundle.getString("func");

            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                if (statusError == null) {
                    Toast.makeText(EditOrderAdditionalChargeActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(EditOrderAdditionalChargeActivity.this, statusError);
                }

                editText.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
                loadingIndicator.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
            } else if (func.equals(ServiceAdapter.RPC_UPDATE_ORDER_ADDITIONAL_CHARGE)) {
                String result = bundle.getString("retData");
                if (result.equals("SUCCESS")) {
                    // The amount is adjusted by the new charge minus the old one before the old
                    // charge is overwritten. For example, amount 100, old charge 5 and new charge
                    // 8 give 103. Swapping this line with the next would make the difference zero.
                    orderInfo.setAmount(Double.valueOf(AppGlobal.moneyFormatString(Double.valueOf(orderInfo.getAmount()) + changedValue -
                            Double.valueOf(orderInfo.getAdditionalCharge()))));
                    orderInfo.setAdditionalCharge(Double.valueOf(AppGlobal.moneyFormatString(changedValue)));

                    Bundle resData = new Bundle();
                    resData.putString("action", "UPDATE");
                    resData.putSerializable("orderItem", orderInfo);
                    Intent intent = new Intent();
                    intent.putExtras(resData);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    editText.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                    loadingIndicator.setVisibility(View.GONE);
                    backButton.setVisibility(View.VISIBLE);

                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                }
            }
        }
    };
}
