/*
 * Fetches the shop's outstanding orders from the service and shows one list row for each distinct
 * item name and variation, with quantities totalled per order status. The service callback parses
 * the orders and passes them to refreshOrderItemList for grouping. The grouped rows go to
 * OrderItemListAdapter, which turns each row's status totals into a single line of text. The
 * loading indicator is hidden when there are rows and otherwise shows an empty-list message; a
 * failure shows only a toast.
 */
package com.cyvefen.android.activity;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.data.OrderDetailItem;
import com.cyvefen.android.data.OrderItem;
import com.cyvefen.android.data.OrderItemItem;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderItemsActivity extends BasicActivity {

    private ListView orderItemsListView;
    private LoadingIndicatorHelper loadingIndicatorHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_items);

        orderItemsListView = (ListView) findViewById(R.id.orderItemsListView);
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.orderItemsContentContainer), getLayoutInflater());

        // The request carries only the current shop's id, and everything that fills the list
        // happens inside onComplete once the result arrives.
        new ServiceAdapter("order/get_outstanding_orders", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String resultCode, JSONObject responseObject) {
                if(resultCode.equals("SUCCESS")) {
                    try {
                        // Expects return_data.outstanding_orders to be an array of order objects.
                        // A missing key or wrong type throws into the catch below, which shows the
                        // same failure toast as a non-SUCCESS result code.
                        JSONArray orderItemsJsonArray = responseObject.getJSONObject("return_data").getJSONArray("outstanding_orders");
                        ArrayList<OrderItem> orderItems = new ArrayList<OrderItem>();
                        for(int k=0; k<orderItemsJsonArray.length(); k++) {
                            orderItems.add(new OrderItem(orderItemsJsonArray.getJSONObject(k)) );
                        }
                        // Grouping runs inside the try, so a quantity string that does not parse
                        // as an integer while summing is also reported as a load failure.
                        ArrayList<OrderItemItem> orderItemItems = refreshOrderItemList(orderItems);
                        OrderItemListAdapter orderItemListAdapter = new OrderItemListAdapter(orderItemItems);
                        orderItemsListView.setAdapter(orderItemListAdapter);
                        // An empty result can come from no orders or from orders with no details.
                        // In that case the indicator area stays and shows a message instead of an
                        // empty list.
                        if(orderItemItems.size() > 0) {
                            loadingIndicatorHelper.hideLoadingIndicator();
                        }
                        else {
                            loadingIndicatorHelper.showLoadingIndicator("您没有商品需要备货", false);
                        }
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                }
            }
        }).execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()));
    }

    // Groups order details by item name and variation, summing quantities per order status
    private ArrayList<OrderItemItem> refreshOrderItemList(ArrayList<OrderItem> orderItems) {
        // Rows keep first-seen order, because a new name/variation pair is appended when its first
        // detail is met. Example: order A with status S1 has Tea/Large x2, and order B with status
        // S1 has Tea/Large x3. They give one row with S1 -> "5". If B had status S2 instead, the
        // row would hold S1 -> "2" and S2 -> "3".
        ArrayList<OrderItemItem> orderItemItemList = new ArrayList<OrderItemItem>();
        for(OrderItem order: orderItems) {
            for(OrderDetailItem orderDetailItem : order.getOrderDetails()) {
                boolean found = false;
                // This is a linear search over the rows built so far. A row is added only when
                // nothing matches, so each name/variation pair appears at most once and at most
                // one row can match.
                for(OrderItemItem existedOrderItemItem: orderItemItemList) {
                    if( existedOrderItemItem.getItemName().equals(orderDetailItem.getItemName()) && existedOrderItemItem.getItemVariation().equals(orderDetailItem.getItemVariation()) ) {
                        found = true;
                        // Quantities are kept as strings in the map. Null means this status has no
                        // count yet for the row, so the detail's quantity is stored as it is.
                        String originalValue = (String)existedOrderItemItem.getItemQuantity().get(order.getStatus());
                        if(originalValue == null) {
                            existedOrderItemItem.getItemQuantity().put(order.getStatus(), orderDetailItem.getQuantity());
                        }
                        else {
                            // Both strings must parse as integers, and the sum is stored back as a
                            // string.
                            int oldValue = Integer.valueOf(originalValue).intValue();
                            int newValue = Integer.valueOf(orderDetailItem.getQuantity()).intValue();
                            String updatedValueString = String.valueOf(oldValue + newValue);
                            existedOrderItemItem.getItemQuantity().put(order.getStatus(), updatedValueString);
                        }
                    }
                }
                if(found == false) {
                    OrderItemItem newOrderItemItem = new OrderItemItem();
                    newOrderItemItem.setItemName(orderDetailItem.getItemName());
                    newOrderItemItem.setItemVariation(orderDetailItem.getItemVariation());
                    newOrderItemItem.getItemQuantity().put(order.getStatus(), orderDetailItem.getQuantity());
                    orderItemItemList.add(newOrderItemItem);
                }
            }
        }
        return orderItemItemList;
    }

    public void backButtonPress(View view) {
        finish();
    }

    public class OrderItemListAdapter extends BaseAdapter {

        private ArrayList<OrderItemItem> mList;
        public OrderItemListAdapter(ArrayList<OrderItemItem> list) {
            this.mList = list;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int i) {
            return mList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, since rows carry no id of their own.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Each call inflates a new cell and fills in the name, variation and quantity summary
            // from the row at position i.
            View cellView = getLayoutInflater().inflate(R.layout.listview_order_item_cell, viewGroup, false);

            TextView itemNameText = (TextView)cellView.findViewById(R.id.orderItemCellItemNameText);
            TextView itemQtyText = (TextView)cellView.findViewById(R.id.orderItemCellItemQtyText);
            TextView itemVariationText = (TextView)cellView.findViewById(R.id.orderItemCellItemVariationText);
            OrderItemItem orderItemItem = (OrderItemItem) getItem(i);
            itemNameText.setText(orderItemItem.getItemName());
            itemVariationText.setText(orderItemItem.getItemVariation());
            itemQtyText.setText(getItemQtyDisplayText(orderItemItem.getItemQuantity()));
            return cellView;
        }

        /**
         * Builds the quantity line from up to five status labels, always in this fixed order
         * whatever the map's insertion order. A status outside these five is never shown, and a
         * missing, null or empty count skips its label. Each part starts with three spaces, so the
         * final trim removes the leading separator. With no matching status the result is an empty
         * string.
         */
        private String getItemQtyDisplayText(Map<String, Object> itemQuantitys) {
            String innerText = "";
            if(itemQuantitys.containsKey("已下单")) {
                String orderedInnerText = (String) itemQuantitys.get("已下单");
                if(orderedInnerText != null && !orderedInnerText.equals("")) {
                    innerText = innerText + "   " + "已下单 " + orderedInnerText;
                }
            }
            if(itemQuantitys.containsKey("未付款")) {
                String pendingPaymentInnerText = (String) itemQuantitys.get("未付款");
                if(pendingPaymentInnerText != null && !pendingPaymentInnerText.equals("")) {
                    innerText = innerText + "   " + "未付款 " + pendingPaymentInnerText;
                }
            }
            if(itemQuantitys.containsKey("已付款")) {
                String paymentReceivedInnerText = (String) itemQuantitys.get("已付款");
                if(paymentReceivedInnerText != null && !paymentReceivedInnerText.equals("")) {
                    innerText = innerText + "   " + "已付款 " + paymentReceivedInnerText;
                }
            }
            if(itemQuantitys.containsKey("完成")) {
                String completedInnerText = (String) itemQuantitys.get("完成");
                if(completedInnerText != null && !completedInnerText.equals("")) {
                    innerText = innerText + "   " + "完成 " + completedInnerText;
                }
            }
            if(itemQuantitys.containsKey("取消")) {
                String cancelledInnerText = (String) itemQuantitys.get("取消");
                if(cancelledInnerText != null && !cancelledInnerText.equals("")) {
                    innerText = innerText + "   " + "取消 " + cancelledInnerText;
                }
            }
            return innerText.trim();
        }
    }
}
