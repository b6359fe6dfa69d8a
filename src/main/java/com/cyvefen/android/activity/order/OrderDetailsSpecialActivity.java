/*
 * Shows the special-discount items already attached to the order passed in the intent, with no
 * network request. The adapter has no list of its own: each call reads
 * orderItem.getOrderSpecials(), so orderItem must be set in onCreate before the adapter is
 * attached. When the order has no specials, the loading helper covers the list with an explanatory
 * message instead.
 */
package com.cyvefen.android.activity.order;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.data.OrderItem;
import com.cyvefen.android.data.OrderSpecialItem;

public class OrderDetailsSpecialActivity extends BasicActivity {
    
    private LoadingIndicatorHelper loadingIndicatorHelper;
    private OrderItem orderItem;

    private OrderSpecialListAdapter specialListAdapter;
    private ListView specialListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details_special);

        orderItem = (OrderItem) getIntent().getExtras().getSerializable("orderItem");

        specialListView = findViewById(R.id.orderDetailsSpecialListView);
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.orderDetailsSpecialContentContainer),
            getLayoutInflater());

        specialListAdapter = new OrderSpecialListAdapter();
        specialListView.setAdapter(specialListAdapter);

        // With zero specials the list would be blank, so the helper shows a message in its place.
        if (orderItem.getOrderSpecials().size() > 0) {
            loadingIndicatorHelper.hideLoadingIndicator();
        } else {
            loadingIndicatorHelper.showLoadingIndicator("此订单无优惠商品\n添加特别优惠商品，客户可在下单时获得优惠。", false);
        }
    }

    /**
     * getCount, getItem and getView all read the outer orderItem, so the rows always reflect that
     * order's current specials list.
     */
    public class OrderSpecialListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return orderItem.getOrderSpecials().size();
        }

        @Override
        public Object getItem(int position) {
            return orderItem.getOrderSpecials().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = getLayoutInflater().inflate(R.layout.listview_order_detail_special_cell, parent, false); 

            TextView nameText, discountText;
            nameText = v.findViewById(R.id.orderDetailSpecialCellNameText);
            discountText = v.findViewById(R.id.orderDetailSpecialCellDiscountText);

            OrderSpecialItem sp = (OrderSpecialItem) this.getItem(position);
            nameText.setText(sp.getItemName());
            // The discount is formatted with the order's own currency rather than a shop-wide one.
            discountText.setText(AppGlobal.getLocalizedPriceWithCurrencySymbol(orderItem.getOrderCurrency(), sp.getDiscount()));

            return v;
        }
    }

    /**
     * Closes the screen without setting a result.
     */
    public void backButtonPress(View v) {
        finish();
    }
}
