/*
 * Builds a stock-preparation list from the shop's outstanding orders. onCreate requests
 * "order/get_outstanding_orders_2" for the current shop and parses each order.
 * refreshOrderItemList merges every order line into one row per item name and variation, keeping a
 * total quantity for each order status. The adapter shows these rows, and each quantity map
 * becomes one text line with the statuses in a fixed order. An empty result shows a message, and
 * failures only raise a toast.
 */
package com.cyvefen.android.activity.order;

import android.os.Bundle;
import android.text.TextUtils;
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
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.OrderDetailItem;
import com.cyvefen.android.data.OrderItem;
import com.cyvefen.android.data.OrderItemItem;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderItemsActivity extends BasicActivity {

    private LoadingIndicatorHelper loadingIndicatorHelper;
    
    private ListView orderItemsListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_items);
        
        orderItemsListView = findViewById(R.id.orderItemsListView);
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.orderItemsContentContainer), getLayoutInflater());

        String path = "order/get_outstanding_orders_2";
        ServiceAdapter serviceAdapter = new ServiceAdapter(path, true, new ServiceAdapter.Listener(){
            @Override
            public void onComplete(String resultStatus, JSONObject response) {
                if (resultStatus.equals("SUCCESS")) {
                    try {
                        // The orders are nested under "return_data" → "outstanding_orders", not
                        // directly in "return_data".
                        JSONArray jsonArray = response.getJSONObject("return_data").getJSONArray("outstanding_orders");
                        
                        ArrayList<OrderItem> oList = new ArrayList<>();
                        for (int i=0; i<jsonArray.length(); i++) {
                            OrderItem o = new OrderItem(jsonArray.getJSONObject(i));
                            oList.add(o);
                        }

                        ArrayList<OrderItemItem> itemList = refreshOrderItemList(oList);
                        OrderItemListAdapter adapter = new OrderItemListAdapter(itemList);
                        orderItemsListView.setAdapter(adapter);

                        // The check uses merged rows, not orders, so orders that have no detail
                        // lines also lead to the empty message.
                        if (itemList.size() > 0) {
                            loadingIndicatorHelper.hideLoadingIndicator();
                        } else {
                            loadingIndicatorHelper.showLoadingIndicator("您没有商品需要备货", false);
                        }

                    } catch (Exception ex) {
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }                
                } else {
                    Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                }
            }
        });

        Pair[] params = {
                new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
        };

        serviceAdapter.execute(params);
    }

    /**
     * Rows are matched on an exact name and variation pair, and quantities add up per order
     * status. Example: order A (PAID) has "Tea / Large" ×2, order B (PAID) has ×3, order C
     * (UNPAID) has ×1. The result is one row with {PAID: 5, UNPAID: 1}. Rows keep the order in
     * which their first line was seen.
     */
    private ArrayList<OrderItemItem> refreshOrderItemList(ArrayList<OrderItem> orderList) {
        ArrayList<OrderItemItem> itemList = new ArrayList<>();

        for (OrderItem o : orderList) {
            for (OrderDetailItem d : o.getOrderDetails()) {
                boolean hasItem = false;

                for (OrderItemItem exist : itemList) {
                    if (exist.getItemName().equals(d.getItemName()) && exist.getItemVariation().equals(d.getItemVariation())) {
                        // The first time a status appears for a row, the quantity is stored as is.
                        // Later lines of that status add to the running total.
                        if (exist.getItemQuantity().get(o.getStatus()) == null) {
                            exist.getItemQuantity().put(o.getStatus(), d.getQuantity());
                        } else {
                            double exist_qty = (Double) exist.getItemQuantity().get(o.getStatus());
                            exist.getItemQuantity().put(o.getStatus(), exist_qty + d.getQuantity());
                        }
                        hasItem = true;
                    } 
                }

                // No existing row matched, so a new row is made. Its SKU comes from this first
                // line, and later matching lines do not change it.
                if (!hasItem) {
                    OrderItemItem itemItem = new OrderItemItem();
                    itemItem.setItemName(d.getItemName());
                    itemItem.setItemVariation(d.getItemVariation());
                    itemItem.setSku(d.getItemSKU());
                    itemItem.getItemQuantity().put(o.getStatus(), d.getQuantity());
                    itemList.add(itemItem);
                }
            }
        }

        return itemList;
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
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = getLayoutInflater().inflate(R.layout.listview_order_item_cell, parent, false); 

            TextView itemNameText, itemSKUText, itemQtyText, itemVariationText;
            itemNameText = v.findViewById(R.id.orderItemCellItemNameText);
            itemSKUText = v.findViewById(R.id.orderItemCellItemSKUText);
            itemQtyText = v.findViewById(R.id.orderItemCellItemQtyText);
            itemVariationText = v.findViewById(R.id.orderItemCellItemVariationText);
            
            OrderItemItem itemItem = (OrderItemItem) getItem(position);

            itemNameText.setText(itemItem.getItemName());
            
            // The SKU view is hidden when the SKU is empty or null and shown again otherwise, so
            // every cell sets it one way or the other.
            if (TextUtils.isEmpty(itemItem.getSku())) {
                itemSKUText.setVisibility(View.GONE);
            } else {
                itemSKUText.setVisibility(View.VISIBLE);
                itemSKUText.setText(itemItem.getSku());
            }

            itemVariationText.setText(itemItem.getItemVariation());
            itemQtyText.setText(getItemQtyDisplayText(itemItem.getItemQuantity()));

            return v;
        }

        /**
         * Adds one labelled segment for each known status in this map, always in the order PLACED,
         * UNPAID, PAID, COMPLETED, CANCELED. Any other status key is left out. Each segment starts
         * with three spaces, and trim removes the leading ones, so {PAID: 5, UNPAID: 1} shows the
         * unpaid segment first and then the paid one. An empty map gives "".
         */
        private String getItemQtyDisplayText(Map<String, Object> statusMap) {
            String r = "";

            if (statusMap.containsKey("PLACED")) {
                // The value is cast to Double because the map stores Object, and the quantities
                // stored in refreshOrderItemList are read back the same way.
                r += "   " + "已下单" + " " + AppGlobal.getLocalizedStringFromDouble((Double) statusMap.get("PLACED"), 3);
            }

            if (statusMap.containsKey("UNPAID")) {
                r += "   " + "未付款" + " " + AppGlobal.getLocalizedStringFromDouble((Double) statusMap.get("UNPAID"), 3);
            }

            if (statusMap.containsKey("PAID")) {
                r += "   " + "已付款" + " " + AppGlobal.getLocalizedStringFromDouble((Double) statusMap.get("PAID"), 3);
            }

            if (statusMap.containsKey("COMPLETED")) {
                r += "   " + "完成" + " " + AppGlobal.getLocalizedStringFromDouble((Double) statusMap.get("COMPLETED"), 3);
            }

            if (statusMap.containsKey("CANCELED")) {
                r += "   " + "取消" + " " + AppGlobal.getLocalizedStringFromDouble((Double) statusMap.get("CANCELED"), 3);
            }

            return r.trim();
        }
    }

    public void backButtonPress(View view) {
        finish();
    }
}
