/*
 * Shows an order's status history as a list, with the order's completed payment details in a
 * header above it when there are any. onCreate reads the OrderItem from the "orderItem" extra and
 * starts a chain of up to three service calls, all answered through mhandler: the status log, then
 * the active payment for the order, then the PayPal payment for that payment id. Each reply
 * decides whether the next call is made. The list stays hidden behind the loading indicator until
 * the chain ends by setting the adapter, which is built from the log kept in a field since the
 * first reply.
 */
package com.cyvefen.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.OrderItem;
import com.cyvefen.android.data.OrderStatusLogItem;
import com.cyvefen.android.data.PaymentItem;
import com.cyvefen.android.data.PaypalPaymentItem;

import java.util.ArrayList;

public class OrderLogActivity extends AppCompatActivity {
    private OrderItem orderInfo;
    private LoadingIndicatorHelper loadingIndicatorHelper;
    private ListView orderLogListView;
    /**
     * Null until the status-log reply arrives; the later replies read it to build the adapter.
     */
    private ArrayList<OrderStatusLogItem> orderStatusLogList = null;
    private OrderStatusLogListAdapter orderStatusLogListAdapter;

    private LinearLayout paymentInfoView;
    private TextView paymentMethodText;
    private TextView nameText;
    private TextView emailText;
    private TextView statusText;
    private TextView amountText;
    private TextView paymentTimeText;

    /**
     * Set by the active-payment reply and read again when the PayPal reply arrives, for the method
     * and status lines.
     */
    private PaymentItem paymentInfo;
    private PaypalPaymentItem paypalPaymentInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_log);

        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        // Precondition: the starting Intent carries extras with a serialized OrderItem under
        // "orderItem"; its order id is used for every service call below.
        orderInfo = (OrderItem) b.getSerializable("orderItem");

        TextView titleText = (TextView) findViewById(R.id.orderLogTitleText);
        // Only the title text depends on whether PayPal payments are available; the calls made
        // below are the same either way.
        if (AppGlobal.getInstance().paypalPaymentAvailable()) {
            titleText.setText("订单状态历史和支付信息");
        } else {
            titleText.setText("订单状态历史");
        }

        orderLogListView = (ListView) findViewById(R.id.orderLogListView);
        // Hidden until the reply chain sets an adapter, so the loading indicator is what shows
        // meanwhile.
        orderLogListView.setVisibility(View.GONE);

        View v = getLayoutInflater().inflate(R.layout.listview_order_log_header, null);
        // The header is added before any adapter is set, which older platform versions require; it
        // holds the payment fields, so they are looked up through v and scroll with the list.
        orderLogListView.addHeaderView(v);
        paymentInfoView = (LinearLayout) v.findViewById(R.id.orderLogHeaderPaymentInfoView);
        paymentMethodText = (TextView) v.findViewById(R.id.orderLogHeaderPaymentMethodTextView);
        nameText = (TextView) v.findViewById(R.id.orderLogHeaderPayerNameTextView);
        emailText = (TextView) v.findViewById(R.id.orderLogHeaderPayerEmailTextView);
        statusText = (TextView) v.findViewById(R.id.orderLogHeaderStatusTextView);
        amountText = (TextView) v.findViewById(R.id.orderLogHeaderAmountTextView);
        paymentTimeText = (TextView) v.findViewById(R.id.orderLogHeaderPaymentTimeTextView);

        loadingIndicatorHelper = new LoadingIndicatorHelper((LinearLayout) findViewById(R.id.orderLogContentContainer), getLayoutInflater());
        // Starts the chain; the reply comes back to mhandler with func set to
        // RPC_GET_ORDER_STATUS_LOG, or RPC_SERVICE_ERROR.
        ServiceAdapter.getOrderStatusLog(AppGlobal.getInstance().getShopInfo().getShopId(), orderInfo.getOrderId(), AppGlobal.getInstance().getUserInfo().getTimezone(), mhandler);
    }

    public void orderLogBackButtonPress(View v) {
        finish();
    }

    Handler mhandler = new Handler() {
        // Dispatches on the "func" string in the message's data bundle; each successful reply
        // carries its result under "retData".
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            String func = b.getString("func");

            // A service error only shows a message; the list and indicator are left as they were,
            // so the indicator keeps showing.
            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = b.getString("statusError");
                if (statusError == null) {
                    Toast toast = Toast.makeText(OrderLogActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    AppGlobal.showServiceStatusError(OrderLogActivity.this, statusError);
                }
            } else if (func.equals(ServiceAdapter.RPC_GET_ORDER_STATUS_LOG)) {
                orderStatusLogList = (ArrayList<OrderStatusLogItem>) b.getSerializable("retData");
                // A null or empty log ends the chain with a static message, so the payment lookup,
                // and with it the adapter, is only reached with at least one entry.
                if (orderStatusLogList != null && orderStatusLogList.size() > 0) {
                    ServiceAdapter.getActivePaymentByOrderId(AppGlobal.getInstance().getShopInfo().getShopId(), orderInfo.getOrderId(), AppGlobal.getInstance().getUserInfo().getTimezone(), mhandler);
                } else {
                    loadingIndicatorHelper.showStaticMessage("暂时没有任何信息");
                    orderLogListView.setVisibility(View.GONE);
                }
            } else if (func.equals(ServiceAdapter.RPC_GET_ACTIVE_PAYMENT_BY_ORDER_ID)) {
                paymentInfo = (PaymentItem) b.getSerializable("retData");
                // Payment id "-1" means no active payment; that, or any status other than "完成",
                // shows the log with the header's payment section gone and makes no PayPal lookup.
                if (paymentInfo.getPaymentId().equals("-1") || !paymentInfo.getStatus().equals("完成")) {
                    orderStatusLogListAdapter = new OrderStatusLogListAdapter(orderStatusLogList);
                    orderLogListView.setAdapter(orderStatusLogListAdapter);
                    loadingIndicatorHelper.hideLoadingIndicator();
                    orderLogListView.setVisibility(View.VISIBLE);
                    paymentInfoView.setVisibility(View.GONE);
                } else {
                    // Only a payment with a real id and that status reaches the PayPal lookup,
                    // passing its payment id along with the shop, order and timezone.
                    ServiceAdapter.getPaypalPaymentByPaymentId(
                            AppGlobal.getInstance().getShopInfo().getShopId(),
                            orderInfo.getOrderId(),
                            AppGlobal.getInstance().getUserInfo().getTimezone(),
                            paymentInfo.getPaymentId(), mhandler);
                }
            } else if (func.equals(ServiceAdapter.RPC_GET_PAYPAL_PAYMENT_BY_PAYMENT_ID)) {
                paypalPaymentInfo = (PaypalPaymentItem) b.getSerializable("retData");
                // From here the log is shown whatever the PayPal reply holds; only the payment
                // section depends on it.
                orderStatusLogListAdapter = new OrderStatusLogListAdapter(orderStatusLogList);
                orderLogListView.setAdapter(orderStatusLogListAdapter);
                loadingIndicatorHelper.hideLoadingIndicator();
                orderLogListView.setVisibility(View.VISIBLE);

                // A PayPal id of "-1" means no PayPal record, so the section stays hidden.
                if (paypalPaymentInfo.getPaypalPaymentId().equals("-1")) {
                    paymentInfoView.setVisibility(View.GONE);
                } else {
                    paymentInfoView.setVisibility(View.VISIBLE);

                    // Method and status come from the active payment; name, email, amount and time
                    // come from the PayPal record.
                    paymentMethodText.setText(paymentInfo.getPaymentMethod());
                    nameText.setText(paypalPaymentInfo.getFirstName() + " " + paypalPaymentInfo.getLastName());
                    emailText.setText(paypalPaymentInfo.getPayerEmail());
                    statusText.setText(paymentInfo.getStatus());
                    // For example an amount "25.00" shows as "25.00" plus a space and the display
                    // name AppGlobal returns for the currency code.
                    amountText.setText(paypalPaymentInfo.getAmount() + " " + AppGlobal.getInstance().getCurrencyDisplayName(paypalPaymentInfo.getCurrency()));
                    paymentTimeText.setText(paypalPaymentInfo.getCompleteTime());
                }
            }
        }
    };

    /**
     * Adapter over the log list it is given, kept by reference; item ids are simply the positions.
     */
    public class OrderStatusLogListAdapter extends BaseAdapter {
        private ArrayList<OrderStatusLogItem> mList;

        public OrderStatusLogListAdapter(ArrayList<OrderStatusLogItem> itemList) {
            mList = itemList;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int pos) {
            return mList.get(pos);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a fresh cell on every call and ignores convertView, so no cell view is
            // reused; attachToRoot is false because the ListView adds the returned view itself.
            View v = getLayoutInflater().inflate(R.layout.listview_order_status_log_cell, parent, false);

            TextView statusText = (TextView) v.findViewById(R.id.orderStatusLogCellStatusTextView);
            TextView dateText = (TextView) v.findViewById(R.id.orderStatusLogCellDateTextView);
            TextView messageText = (TextView) v.findViewById(R.id.orderStatusLogCellMessageTextView);

            OrderStatusLogItem orderStatusLogItem = (OrderStatusLogItem) getItem(position);
            // Status goes through AppGlobal's display-name mapping; the log time and message are
            // shown as received.
            statusText.setText(AppGlobal.getOrderStatusDisplayName(orderStatusLogItem.getOrderStatus()));
            dateText.setText(orderStatusLogItem.getLogTime());
            messageText.setText(orderStatusLogItem.getMessage());

            return v;
        }
    }
}
