/*
 * Edits an order's discount, which the user can view and type in either the order currency or the
 * exchange currency, and saves it through ServiceAdapter. changedValue holds the discount in the
 * order currency. onCreate and the currency button render it through the exchange rate, and the
 * text watcher divides typed input back. Saving checks the text and the sign, locks the controls
 * and sends the update. mhandler receives the reply: on failure it restores the controls, and on
 * success it adjusts the order's amount and discount and returns the order with an UPDATE action.
 */
package com.cyvefen.android.activities;

import android.app.Activity;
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

public class EditOrderDiscountActivity extends AppCompatActivity {
    private String displayCurrency;
    private EditText editText;
    private Button currencyButton;
    private Button saveButton;
    private ProgressBar loadingIndicator;
    private OrderItem orderInfo;
    private ImageButton backButton;
    /**
     * Discount in the order currency; it must be zero or negative to be saved. It is seeded from
     * the order and rewritten on every text change.
     */
    private double changedValue = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_order_discount);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        displayCurrency = bundle.getString("displayCurrency");
        orderInfo = (OrderItem)bundle.getSerializable("orderInfo");
        changedValue = Double.valueOf(orderInfo.getDiscount());

        editText = (EditText)findViewById(R.id.editOrderDiscountEditText);
        // Captured before the watcher can turn the text red, so that valid input can restore the
        // original color.
        defaultTextColor = editText.getCurrentTextColor();
        // The discount is shown converted only when the display currency is not the order
        // currency; for example, -2 at rate 6.5 shows -13.
        if(displayCurrency.equals(orderInfo.getOrderCurrency())) {
            editText.setText(AppGlobal.getInstance().moneyFormatString(changedValue));
        } else {
            editText.setText(AppGlobal.getInstance().moneyFormatString(changedValue * Double.valueOf(orderInfo.getExchangeRate())));
        }
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s,
                                      int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(AppGlobal.isDouble(s.toString())) {
                    double preCalcVal = Double.valueOf(s.toString());
                    // A value typed in the exchange currency is divided by the rate, so -13 at
                    // rate 6.5 stores -2.
                    if(!displayCurrency.equals(orderInfo.getOrderCurrency())) {
                        preCalcVal /= Double.valueOf(orderInfo.getExchangeRate());
                    }
                    changedValue = preCalcVal;
                    editText.setTextColor(defaultTextColor);
                } else {
                    // Invalid or empty text counts as 0, and a save at that point is refused.
                    changedValue = 0;
                    editText.setTextColor(Color.RED);
                }
            }
        });
        saveButton = (Button)findViewById(R.id.editOrderDiscountSaveButton);
        loadingIndicator = (ProgressBar)findViewById(R.id.editOrderDiscountProgressBar);
        loadingIndicator.setVisibility(View.GONE);
        backButton = (ImageButton)findViewById(R.id.editOrderDiscountBackButton);

        currencyButton = (Button)findViewById(R.id.editOrderDiscountCurrencyButton);
        currencyButton.setText(AppGlobal.getInstance().getCurrencyDisplayName(displayCurrency));
    }

    public void editOrderDiscountCurrencyButtonPress(View view) {
        if(displayCurrency.equals(orderInfo.getOrderCurrency())) {
            displayCurrency = orderInfo.getExchangeCurrency();
        } else {
            displayCurrency = orderInfo.getOrderCurrency();
        }
        currencyButton.setText(AppGlobal.getInstance().getCurrencyDisplayName(displayCurrency));

        // setText here fires the watcher, which recomputes changedValue from the formatted text.
        // Toggling therefore also passes the value through moneyFormatString.
        if(displayCurrency.equals(orderInfo.getOrderCurrency())) {
            editText.setText(AppGlobal.getInstance().moneyFormatString(changedValue));
        } else {
            editText.setText(AppGlobal.getInstance().moneyFormatString(changedValue * Double.valueOf(orderInfo.getExchangeRate())));
        }
    }

    public void editOrderDiscountBackButtonPress(View view) {
        finish();
    }

    public void editOrderDiscountSaveButtonPress(View view) {
        // The text check comes first because invalid text leaves changedValue at 0, which would
        // pass the sign check below.
        if(!AppGlobal.isDouble(editText.getText().toString())) {
            Toast.makeText(getApplicationContext(), "请输入有效的折扣", Toast.LENGTH_LONG).show();
            return;
        }

        // Only zero or negative discounts are sent.
        if(changedValue > 0) {
            Toast.makeText(getApplicationContext(), "折扣必须是零或负数", Toast.LENGTH_LONG).show();
            return;
        }

        // The controls stay locked until mhandler gets a reply. The value sent is the
        // order-currency amount, formatted by moneyFormatString.
        editText.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中 ...");
        loadingIndicator.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.GONE);
        ServiceAdapter.updateOrderDiscount(AppGlobal.getInstance().getShopInfo().getShopId(), orderInfo.getOrderId(), AppGlobal.getInstance().moneyFormatString(changedValue), mhandler);
    }

    int defaultTextColor;

    /**
     * Dispatches on the func key and ignores messages with any other func value. Built with no
     * looper argument, it uses the looper of the thread that creates the activity.
     */
    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String func = bundle.getString("func");
            if(func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                // Without a status code a generic network-error toast is shown; otherwise
                // AppGlobal shows the status-specific error.
                if(statusError == null) {
                    Toast.makeText(EditOrderDiscountActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.getInstance().showServiceStatusError(EditOrderDiscountActivity.this, statusError);
                }

                editText.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
                loadingIndicator.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
            } else if(func.equals(ServiceAdapter.RPC_UPDATE_ORDER_DISCOUNT)) {
                // Any reply other than SUCCESS re-enables the form and shows a failure toast.
                if(bundle.getString("retData").equals("SUCCESS")) {
                    // This must run before setDiscount because it removes the old discount. For
                    // example, amount 100 with old discount -5 and new discount -10 gives 100 +
                    // (-10) - (-5) = 95.
                    orderInfo.setAmount(Double.valueOf(AppGlobal.getInstance().moneyFormatString(Double.valueOf(orderInfo.getAmount()) + changedValue - Double.valueOf(orderInfo.getDiscount()))));
                    orderInfo.setDiscount(Double.valueOf(AppGlobal.getInstance().moneyFormatString(changedValue)));

                    Bundle resData = new Bundle();
                    resData.putString("action", "UPDATE");
                    resData.putSerializable("orderItem", orderInfo);
                    Intent intent = new Intent();
                    intent.putExtras(resData);
                    setResult(Activity.RESULT_OK, intent);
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
