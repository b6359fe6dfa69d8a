/*
 * Shows one voucher usage record passed in the intent extra "voucherLogItem", together with the
 * order it was applied to. onCreate binds the views, requests that order by the record's order id
 * and hides the content. The handler fills the voucher fields from the passed record and the order
 * fields from the reply, then hides the loading indicator and reveals the content. On a service
 * error only a message is shown and the content stays hidden.
 */
package com.cyvefen.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.OrderItem;
import com.cyvefen.android.data.VoucherLogItem;

public class VoucherLogDetailsActivity extends AppCompatActivity {
    private LoadingIndicatorHelper loadingIndicatorHelper;
    private ScrollView contentView;
    private TextView codeText, logTimeText, discountAmountText, customerNameText, orderAmountText, orderStatusText;
    private VoucherLogItem voucherLogItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voucher_log_details);

        // load voucher log info
        Intent intent = getIntent();
        // The starting intent must carry extras with this key; without extras getExtras returns
        // null and this line throws.
        voucherLogItem = (VoucherLogItem) intent.getExtras().getSerializable("voucherLogItem");

        contentView = (ScrollView) findViewById(R.id.voucherLogDetailsContentScrollView);
        codeText = (TextView) findViewById(R.id.voucherLogDetailsCodeText);
        logTimeText = (TextView) findViewById(R.id.voucherLogDetailsLogTimeText);
        discountAmountText = (TextView) findViewById(R.id.voucherLogDetailsDiscountAmountText);
        customerNameText = (TextView) findViewById(R.id.voucherLogDetailsCustomerNameText);
        orderAmountText = (TextView) findViewById(R.id.voucherLogDetailsOrderAmountText);
        orderStatusText = (TextView) findViewById(R.id.voucherLogDetailsOrderStatusText);

        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.voucherLogDetailsContentContainer), getLayoutInflater());

        // The reply is delivered through mhandler, so it is handled only after onCreate has
        // returned and all views are bound.
        ServiceAdapter.getUserOrderInfoById(AppGlobal.getInstance().getShopInfo().getShopId(), voucherLogItem.getOrderId(), AppGlobal.getInstance().getUserInfo().getTimezone(), mhandler);

        // Kept hidden until order data arrives, so partly filled fields are never shown.
        contentView.setVisibility(View.GONE);
    }

    /**
     * Handles the single order request sent from onCreate, choosing the branch from the "func"
     * string.
     */
    Handler mhandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            // On error the content stays hidden and the loading indicator is left in place;
            // nothing retries the request.
            if (bundle.getString("func").equals(ServiceAdapter.RPC_SERVICE_ERROR)) { // error
                String statusError = bundle.getString("statusError");
                if(statusError == null) {
                    Toast.makeText(VoucherLogDetailsActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(VoucherLogDetailsActivity.this, statusError);
                }

            } else if (bundle.getString("func").equals(ServiceAdapter.RPC_GET_USER_ORDER_INFO_BY_ID)) { // get order info
                OrderItem orderInfo = (OrderItem) bundle.getSerializable("retData");

                // Voucher fields come from the record passed in, not from the service reply, which
                // supplies only the order fields.
                codeText.setText(voucherLogItem.getVoucherCode());
                logTimeText.setText(voucherLogItem.getLogTime());
                discountAmountText.setText(voucherLogItem.getDiscountAmount() + " " + AppGlobal.getInstance().getCurrencyDisplayName(voucherLogItem.getCurrency()));
                customerNameText.setText(orderInfo.getCustomerName());
                orderAmountText.setText(orderInfo.getAmount() + " " + AppGlobal.getInstance().getCurrencyDisplayName(orderInfo.getOrderCurrency()));
                orderStatusText.setText(orderInfo.getStatus());

                // Reached only after a successful reply, which is the only point where the content
                // becomes visible.
                loadingIndicatorHelper.hideLoadingIndicator(); contentView.setVisibility(View.VISIBLE);
            }
        }
    };

    public void voucherLogDetailsBackButtonPress(View view) { finish(); }

}
