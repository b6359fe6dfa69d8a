/*
 * Shows the contact details of the customer who placed an order, read from the intent extras under
 * "orderItem". The details panel starts hidden behind a loading message. A customer id of "0" ends
 * there with a fixed message. Any other id is sent, with the current shop's id, to the
 * "order_details_customer/get_customer" service. The listener then either fills the email, name,
 * phone and notes fields and reveals the panel, or replaces the loading message with a not-found
 * or failure text.
 */
package com.cyvefen.android.activity.order;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.OrderItem;
import com.cyvefen.android.data.ShopCustomerItem;

import org.json.JSONObject;

public class OrderDetailsCustomerActivity extends AppCompatActivity {


    private LoadingIndicatorHelper loadingIndicatorHelper;
    private LinearLayout customerInfoView;
    private TextView emailText;
    private TextView nameText;
    private TextView phoneText;
    private TextView notesText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details_customer);

        Bundle extras = getIntent().getExtras();
        OrderItem orderItem = (OrderItem)extras.getSerializable("orderItem");


        this.loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.orderDetailsCustomerContentContainer), getLayoutInflater());

        this.customerInfoView = findViewById(R.id.orderDetailsCustomerInfoView);
        this.emailText = findViewById(R.id.orderDetailsCustomerEmailText);
        this.nameText = findViewById(R.id.orderDetailsCustomerNameText);
        this.phoneText = findViewById(R.id.orderDetailsCustomerPhoneText);
        this.notesText = findViewById(R.id.orderDetailsCustomerNotesText);


        // The panel stays hidden until data arrives, so only the loading message, shown with true
        // as its second argument, is visible during the request.
        this.customerInfoView.setVisibility(View.GONE);
        this.loadingIndicatorHelper.showLoadingIndicator("加载中 ...", true);




        // An id of "0" marks an order with no customer record, so no request is made and the
        // message replaces the loading text.
        if (orderItem.getCustomerId().equals("0")) {
            this.loadingIndicatorHelper.showLoadingIndicator("此订单为游客下单，没有客户信息。", false);
        }
        else {
            new ServiceAdapter("order_details_customer/get_customer", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String result, JSONObject data) {
                    if (result.equals("SUCCESS")) {
                        try {
                            JSONObject returnData = data.getJSONObject("return_data");
                            ShopCustomerItem customerItem = new ShopCustomerItem(returnData);

                            // A customer item whose id is "-1" is shown as a not-found message
                            // instead of filling the fields with its values.
                            if (customerItem.getShopCustomerId().equals("-1")) {
                                loadingIndicatorHelper.showLoadingIndicator("无法找到客户信息", false);
                            }
                            else {

                                emailText.setText(customerItem.getCustomerEmail());
                                nameText.setText(customerItem.getCustomerName());
                                phoneText.setText(customerItem.getCustomerPhone());
                                notesText.setText(customerItem.getNotes());

                                customerInfoView.setVisibility(View.VISIBLE);
                                loadingIndicatorHelper.hideLoadingIndicator();
                            }
                        } catch (Exception e) {
                            // Any exception while reading "return_data" or building the item, such
                            // as a missing key, ends in the same failure message as a non-success
                            // result.
                            loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                        }
                    } else {
                        loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                    }
                }
            }).execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<>("customer_id", orderItem.getCustomerId()));

        }

    }

    public void backButtonPress(View view) {

        this.finish();
    }
}
