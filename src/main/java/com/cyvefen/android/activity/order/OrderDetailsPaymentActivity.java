/*
 * Shows how an order, read from the intent extras under "orderItem", was paid for. It hides the
 * info panel behind a loading message and posts the current shop id and the order id to the
 * "order_details_payment/get_order_payment" service. The reply's "return_data" must hold a
 * "payment" object and may hold a "paypal_payment" object. The panel is filled and shown only when
 * the payment id is not "-1", the PayPal part exists and the status equals the fixed string
 * checked below. Every other outcome, including parse errors and non-success results, ends with a
 * message in the loading helper.
 */
package com.cyvefen.android.activity.order;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.CurrencyItem;
import com.cyvefen.android.data.OrderItem;
import com.cyvefen.android.data.PaymentItem;
import com.cyvefen.android.data.PaypalPaymentItem;

import org.json.JSONObject;

public class OrderDetailsPaymentActivity extends BasicActivity {


    private LinearLayout paymentInfoView;
    private TextView methodText;
    private TextView payerNameText;
    private TextView payerEmailText;
    private TextView statusText;
    private TextView amountText;
    private TextView timeText;

    private LoadingIndicatorHelper loadingIndicatorHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details_payment);

        Bundle extras = getIntent().getExtras();
        OrderItem orderItem = (OrderItem)extras.getSerializable("orderItem");


        this.loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.orderDetailsPaymentContentContainer), getLayoutInflater());

        this.paymentInfoView = findViewById(R.id.orderDetailsPaymentInfoView);
        this.methodText = findViewById(R.id.orderDetailsPaymentMethodTextView);
        this.payerNameText = findViewById(R.id.orderDetailsPaymentPayerNameTextView);
        this.payerEmailText = findViewById(R.id.orderDetailsPaymentPayerEmailTextView);
        this.statusText = findViewById(R.id.orderDetailsPaymentStatusTextView);
        this.amountText = findViewById(R.id.orderDetailsPaymentAmountTextView);
        this.timeText = findViewById(R.id.orderDetailsPaymentPaymentTimeTextView);



        this.paymentInfoView.setVisibility(View.GONE);
        this.loadingIndicatorHelper.showLoadingIndicator("加载中 ...", true);

        new ServiceAdapter("order_details_payment/get_order_payment", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result, JSONObject data) {
                if (result.equals("SUCCESS")) {

                    try {

                        JSONObject returnData = data.getJSONObject("return_data");
                        // "payment" is read with getJSONObject, so a reply without it throws and
                        // lands in the catch below; "paypal_payment" is optional and becomes null
                        // when absent.
                        PaymentItem paymentItem = new PaymentItem(returnData.getJSONObject("payment"));

                        PaypalPaymentItem paypalPaymentItem ;
                        if (returnData.has("paypal_payment")) {
                            paypalPaymentItem = new PaypalPaymentItem(returnData.getJSONObject("paypal_payment"));
                        }
                        else {
                            paypalPaymentItem = null;
                        }


                        // Any one of three conditions routes to the no-payment message: payment id
                        // "-1", no PayPal record, or a status other than the fixed string. For
                        // example, a payment with a valid id and a PayPal record but a different
                        // status is still shown as having no payment information.
                        if (paymentItem.getPaymentId().equals("-1") || paypalPaymentItem == null || !paymentItem.getStatus().equals("完成")) {

                            loadingIndicatorHelper.showLoadingIndicator("此订单没有付款信息", false);
                        }
                        else {
                            methodText.setText(paymentItem.getPaymentMethod());
                            statusText.setText(paymentItem.getStatus());

                            if (paypalPaymentItem != null) {
                                // Payer name is first and last name joined by one space, so first
                                // "Jo" and last "Kim" display as "Jo Kim".
                                payerNameText.setText(paypalPaymentItem.getFirstName() + " " + paypalPaymentItem.getLastName());
                                payerEmailText.setText(paypalPaymentItem.getPayerEmail());

                                // The PayPal currency code is looked up in AppGlobal's currencies;
                                // an unknown code leaves the amount blank, and a known one is
                                // formatted with the found item's code and symbol.
                                CurrencyItem currencyItem = AppGlobal.getInstance().getCurrencyByCode(paypalPaymentItem.getCurrency());
                                if (currencyItem == null) {
                                    amountText.setText("");
                                }
                                else {
                                    amountText.setText(AppGlobal.getLocalizedPriceWithCurrencySymbol(currencyItem.getCurrencyCode(), paypalPaymentItem.getAmount()));
                                }
                                timeText.setText(paypalPaymentItem.getCompleteTime());
                            }





                            // Shown only after every field above is set, and the loading helper is
                            // hidden in the same step, so the panel and the message never appear
                            // together.
                            paymentInfoView.setVisibility(View.VISIBLE);
                            loadingIndicatorHelper.hideLoadingIndicator();
                        }
                    } catch (Exception e) {
                        // JSON errors and any exception thrown while building the payment items
                        // end in the same failure message as a non-success result.
                        loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                    }

                } else {
                    loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                }
            }
        }).execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<>("order_id", orderItem.getOrderId()));
    }

    public void backButtonPress(View view) {

        this.finish();
    }
}
