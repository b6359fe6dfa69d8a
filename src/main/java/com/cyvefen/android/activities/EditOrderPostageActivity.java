/*
 * Lets the user edit an order's postage, shown either in the order's own currency or converted by
 * the order's exchange rate into its exchange currency. changedValue holds the postage in order
 * currency throughout: onCreate seeds it from the order, the text watcher rewrites it on every
 * edit, the currency button uses it to redraw the field, and save sends it. Save disables the form
 * and hands mhandler to ServiceAdapter. The reply either restores the form, or on "SUCCESS"
 * updates the order's amount and postage and returns the order as the activity result before
 * finishing.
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

public class EditOrderPostageActivity extends AppCompatActivity {
    private EditText editText;
    private Button saveButton;
    private ProgressBar loadingIndicator;
    private ImageButton backButton;
    private Button currencyButton;

    private OrderItem orderInfo;
    private String displayCurrency;
    /**
     * Postage in the order's currency, whatever unit the field shows; it is the value sent on save
     * and the base for every redraw of the field.
     */
    private double changedValue = 0;
    /**
     * Captured in onCreate before the watcher can turn the text red, so a later valid entry can
     * restore it.
     */
    int defaultTextColor;

    /**********************************************************************************************
     * RPC Call Handler
     *********************************************************************************************/
    Handler mhandler = new Handler() {
        // Dispatches on the reply's "func" key. A service error and a failed update both put the
        // form back into its editable state, and only a "SUCCESS" update ends the activity.
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String func = bundle.getString("func");

            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");

                // Without a status string a generic network error toast is shown; otherwise
                // AppGlobal presents the service's status.
                if (statusError == null) {
                    Toast.makeText(
                            EditOrderPostageActivity.this,
                            "对不起, 网络服务发生错误。(错误代码_01)",
                            Toast.LENGTH_LONG)
                            .show();
                } else {
                    AppGlobal.showServiceStatusError(EditOrderPostageActivity.this, statusError);
                }

                // Enable all editing elements
                editText.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
                loadingIndicator.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
            } else if (func.equals(ServiceAdapter.RPC_UPDATE_ORDER_POSTAGE)) {
                String retData = bundle.getString("retData");

                // The order total is shifted by the postage difference: with amount 110, old
                // postage 10 and new postage 15 it becomes 110 + 15 - 10 = 115, passed through
                // moneyFormatString and parsed back. This must run before setPostage, because it
                // still reads the old postage.
                if (retData.equals("SUCCESS")) {
                    // Change order information in AppGlobal
                    orderInfo.setAmount(
                            Double.valueOf(AppGlobal.moneyFormatString(
                                    new Double(orderInfo.getAmount())
                                            + changedValue
                                            - new Double(orderInfo.getPostage()))));

                    // The stored postage goes through the same moneyFormatString call as the
                    // string that was sent to the service, so both agree.
                    orderInfo.setPostage(Double.valueOf(AppGlobal.moneyFormatString(changedValue)));

                    // Build return value bundle
                    Bundle resBundle = new Bundle();
                    resBundle.putString("action", "UPDATE");
                    // The caller receives the whole updated order under "orderItem", with action
                    // "UPDATE".
                    resBundle.putSerializable("orderItem", orderInfo);

                    // Build return intent data
                    Intent res = new Intent();
                    res.putExtras(resBundle);

                    // Set result info
                    setResult(RESULT_OK, res);

                    // Finish
                    finish();
                } else {
                    // Re-enable all editing elements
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

    /**********************************************************************************************
     * onCreate
     *********************************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_order_postage);

        // Get display currency and order info
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Both extras are required: displayCurrency picks the field's starting unit, and orderInfo
        // supplies the postage, both currencies and the exchange rate.
        displayCurrency = extras.getString("displayCurrency");
        orderInfo = (OrderItem) extras.getSerializable("orderInfo");
        // Seeded with the stored postage, which the rest of the class treats as being in order
        // currency.
        changedValue = new Double(orderInfo.getPostage());

        // Setup UI
        editText = (EditText) findViewById(R.id.editOrderPostageEditText);
        defaultTextColor = editText.getCurrentTextColor();

        // The field shows order-currency postage directly, or multiplied by the exchange rate
        // otherwise: postage 10 at rate 6.5 shows 65. The text is set before the watcher is
        // attached, so this does not rewrite changedValue.
        if (displayCurrency.equals(orderInfo.getOrderCurrency())) {
            editText.setText(AppGlobal.moneyFormatString(changedValue));
        } else {
            editText.setText(
                    AppGlobal.moneyFormatString(
                            changedValue * new Double(orderInfo.getExchangeRate())));
        }

        // Keeps changedValue in step with the field; it also fires on the programmatic setText in
        // the currency toggle.
        editText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Convert what was typed back to the order currency. For example, 65 typed at rate 6.5
            // stores 10. Text that is not a number stores 0 and turns red, and a save at that point
            // is refused.
            public void afterTextChanged(Editable s) {
                if (AppGlobal.isDouble(s.toString())) {
                    double preCalcVal = new Double(s.toString());
                    if (!displayCurrency.equals(orderInfo.getOrderCurrency())) {
                        preCalcVal = preCalcVal / new Double(orderInfo.getExchangeRate());
                    }
                    changedValue = preCalcVal;
                    editText.setTextColor(defaultTextColor);
                } else {
                    changedValue = 0;
                    editText.setTextColor(Color.RED);
                }
            }
        });
        saveButton = (Button) findViewById(R.id.editOrderPostageSaveButton);
        loadingIndicator = (ProgressBar) findViewById(R.id.editOrderPostageProgressBar);
        loadingIndicator.setVisibility(View.GONE);

        backButton = (ImageButton) findViewById(R.id.editOrderPostageBackButton);
        currencyButton = (Button) findViewById(R.id.editOrderPostageCurrencyButton);

        // The button label names the unit the field currently shows; pressing the button toggles
        // that unit.
        currencyButton.setText(
                AppGlobal.getInstance().getCurrencyDisplayName(displayCurrency));
    }

    /**********************************************************************************************
     * Currency button press event handler
     *********************************************************************************************/
    public void editOrderPostageCurrencyButtonPress(View view) {
        // Toggles between the order currency and the exchange currency; any value other than the
        // order currency switches back to the order currency.
        if (displayCurrency.equals(orderInfo.getOrderCurrency())) {
            displayCurrency = orderInfo.getExchangeCurrency();
        } else {
            displayCurrency = orderInfo.getOrderCurrency();
        }

        currencyButton.setText(
                AppGlobal.getInstance().getCurrencyDisplayName(displayCurrency));

        // Redraws the field in the new unit from changedValue. The setText fires the watcher,
        // which replaces changedValue with the value parsed back from the formatted text.
        if (displayCurrency.equals(orderInfo.getOrderCurrency())) {
            editText.setText(AppGlobal.moneyFormatString(changedValue));
        } else {
            editText.setText(
                    AppGlobal.moneyFormatString(
                            changedValue * new Double(orderInfo.getExchangeRate())));
        }
    }

    /**********************************************************************************************
     * On "Back" button is hit
     *********************************************************************************************/
    public void editOrderPostageBackButtonPress(View view) {
        // Finishing without setResult leaves the caller with RESULT_CANCELED and no data.
        finish();
    }

    /**********************************************************************************************
     * On "Save" button is hit
     *********************************************************************************************/
    public void editOrderPostageSaveButtonPress(View view) {
        // Checks the field text rather than changedValue, because invalid text sets changedValue
        // to 0, which looks like a valid postage.
        if (!AppGlobal.isDouble(editText.getText().toString())) {
            Toast.makeText(getApplicationContext(), "请输入有效的邮费", Toast.LENGTH_LONG).show();
            return;
        }

        // Disable all editing elements
        editText.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中 ...");
        loadingIndicator.setVisibility(View.VISIBLE);
        // The back button stays hidden until mhandler restores it or the activity finishes.
        backButton.setVisibility(View.GONE);

        // Sends the order-currency value, whichever unit the field displays.
        ServiceAdapter.updateOrderPostage(
                AppGlobal.getInstance().getShopInfo().getShopId(),
                orderInfo.getOrderId(),
                AppGlobal.moneyFormatString(changedValue), mhandler);
    }
}
