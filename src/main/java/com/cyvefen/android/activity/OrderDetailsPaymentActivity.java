/*
 * Fetches and shows the payment record for one order. onCreate reads the order from the Intent
 * extras, hides the payment info view behind a loading indicator, and requests the payment with
 * the shop id and order id. The listener fills in the method and status, adds payer, amount and
 * time only when a paypal_payment object is present, and then reveals the info view. A payment id
 * of "-1", a failed result or a parse error keeps the view hidden and shows a message instead.
 */
package com.cyvefen.android.activity;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.data.CurrencyItem;
import com.cyvefen.android.data.OrderItem;
import com.cyvefen.android.data.PaymentItem;
import com.cyvefen.android.data.PaypalPaymentItem;

import org.json.JSONObject;

public class OrderDetailsPaymentActivity extends BasicActivity {

	private LoadingIndicatorHelper loadingIndicatorHelper;
	
	private LinearLayout paymentInfoView;
	private TextView methodText;
	private TextView payerNameText;
	private TextView payerEmailText;
	private TextView statusText;
	private TextView amountText;
	private TextView timeText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_details_payment);
		
		Bundle extras = getIntent().getExtras();
		final OrderItem anOrderItem = (OrderItem) extras.getSerializable("orderItem");
		loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.orderDetailsPaymentContentContainer), getLayoutInflater());
		
		paymentInfoView = (LinearLayout) findViewById(R.id.orderDetailsPaymentInfoView);
		methodText = (TextView) findViewById(R.id.orderDetailsPaymentMethodTextView);
		payerNameText = (TextView) findViewById(R.id.orderDetailsPaymentPayerNameTextView);
		payerEmailText = (TextView) findViewById(R.id.orderDetailsPaymentPayerEmailTextView);
		statusText = (TextView) findViewById(R.id.orderDetailsPaymentStatusTextView);
		amountText = (TextView) findViewById(R.id.orderDetailsPaymentAmountTextView);
		timeText = (TextView) findViewById(R.id.orderDetailsPaymentPaymentTimeTextView);
		
		// Kept hidden until data arrives, so unfilled fields are never shown.
		paymentInfoView.setVisibility(View.GONE);
		loadingIndicatorHelper.showLoadingIndicator("加载中 ...", true);
		
		ServiceAdapter serviceAdapter = new ServiceAdapter("order_details_payment/get_order_payment", true, new ServiceAdapter.Listener() {
			public void onComplete(java.lang.String result, org.json.JSONObject data) {
				if (result.equals("SUCCESS")) {
					try {
						JSONObject retData = data.getJSONObject("return_data");
						PaymentItem aPayment = new PaymentItem(retData.getJSONObject("payment"));
						// A payment id of "-1" is taken to mean the order has no payment, and only
						// the message is shown.
						if (aPayment.getPaymentId().equals("-1")) {
							loadingIndicatorHelper.showLoadingIndicator("该订单没有付款信息", false);
						} else {
							methodText.setText(aPayment.getPaymentMethod());
							statusText.setText(aPayment.getStatus());
							// Without a paypal_payment object, the payer, email, amount and time
							// fields keep their layout defaults.
							if (retData.has("paypal_payment")) {
								PaypalPaymentItem aPaypalPayment = new PaypalPaymentItem(retData.getJSONObject("paypal_payment"));
								payerNameText.setText(aPaypalPayment.getFirstName() + " " + aPaypalPayment.getLastName());
								payerEmailText.setText(aPaypalPayment.getPayerEmail());
								CurrencyItem currencyItem = AppGlobal.getInstance().getCurrencyByCode(aPaypalPayment.getCurrency());
								// An unknown currency code gives no CurrencyItem, so the amount is
								// left blank instead of being shown without a symbol.
								if (currencyItem == null) {
									amountText.setText("");
								} else {
									amountText.setText(currencyItem.getCurrencySymbol() + aPaypalPayment.getAmount());
								}
								timeText.setText(aPaypalPayment.getCompleteTime());
							}
							paymentInfoView.setVisibility(View.VISIBLE);
							loadingIndicatorHelper.hideLoadingIndicator();
						}
					} catch (Exception e) {
						// Missing keys or bad JSON end here with the failure message, and the info
						// view stays hidden.
						loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
					}
				} else {
					loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
				}
			}
		});
		// Both the shop id and the order id are sent to identify the payment.
		serviceAdapter.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair("order_id", anOrderItem.getOrderId()));
	}
	
	
	/************************************************* UIActions *************************************************/
	
	public void backButtonPress(View view) {
		finish();
	}

	
}
