/*
 * Shows a shop's outstanding orders in one scrolling list and lets the user filter them by
 * keyword, open an order's details, or leave for the order history screen. loadOrders sends an
 * asynchronous request through ServiceAdapter, and the reply arrives in mhandler. The handler
 * stores the orders, rebuilds a per-product quantity summary (refreshOrderItemList) and then a
 * flat row list (refreshOrderAdapterData), and gives those rows to OrderListAdapter. An order
 * edited on the details screen comes back through onActivityResult, which swaps it into place and
 * rebuilds both derived lists in that same order.
 */
package com.cyvefen.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.order.OrderDetailsActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.CurrentOrderAdapterItem;
import com.cyvefen.android.data.OrderDetailItem;
import com.cyvefen.android.data.OrderItem;
import com.cyvefen.android.data.OrderItemItem;

import java.util.ArrayList;
import java.util.Map;

public class CurrentOrdersActivity extends AppCompatActivity {

    /**
     * Search term that is currently applied; the empty string means no filter, which selects the
     * unfiltered request and the "no pending orders" message.
     */
    private String keywords = "";
    // 以下三个为同屏联动更新的数据字段
    private ArrayList<OrderItem> orderList = null;
    /**
     * One entry per distinct item name and variation across all orders, with quantities summed per
     * order status display name.
     */
    private ArrayList<OrderItemItem> orderItemList = new ArrayList<>();
    /**
     * Flattened rows for the list. The adapter keeps this exact list object, so clearing and
     * refilling it, followed by notifyDataSetChanged, updates the rows already on screen.
     */
    private ArrayList<CurrentOrderAdapterItem> orderAdapterDataList = new ArrayList<>();

    private ListView orderListView;
    private View orderListViewHeader;
    private EditText searchEdit;
    private ImageButton searchCancelButton;
    private LoadingIndicatorHelper loadingIndicatorHelper;
    private OrderListAdapter orderListAdapter;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_current_order);

        orderListView = (ListView) findViewById(R.id.currentOrderListView);
        // The search box and cancel button live in this header view, so they scroll with the list
        // and take list position 0.
        orderListViewHeader = getLayoutInflater().inflate(R.layout.listview_current_order_header, null);
        orderListView.addHeaderView(orderListViewHeader);

        searchEdit = (EditText) orderListViewHeader.findViewById(R.id.currentOrderSearchText);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // called when key pressed
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The list is reloaded only when the entered text differs from the applied
                    // term, so pressing search again with the same text makes no new request.
                    if (!searchEdit.getText().toString().equals(keywords)) {
                        // Hide soft keyboard
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);

                        keywords = searchEdit.getText().toString();
                        loadOrders();
                    }
                    // The cancel button is only made visible here; currentOrderCancelButtonPress
                    // hides it again.
                    if (!keywords.equals("")) {
                        searchCancelButton.setVisibility(View.VISIBLE);
                    }
                    // Returning true consumes the search action; other IME actions return false
                    // and get their default handling.
                    return true;
                }
                return false;
            }
        });

        // The editor listener above reads this field, which works because the listener only runs
        // later, after onCreate has assigned it.
        searchCancelButton = (ImageButton) orderListViewHeader.findViewById(R.id.currentOrderSearchCancelButton);
        searchCancelButton.setVisibility(View.GONE);

        // Loading, empty and result messages are drawn into this container by the helper.
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.currentOrderContentContainer), getLayoutInflater());

        loadOrders();
    }


    // Order Details Activity的返回值
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 90 matches the code passed to startActivityForResult by the list's item
        // click handlers.
        switch (requestCode) {
            case 90:
                // Order Details Activity Result
                if (resultCode == RESULT_OK) {
                    Bundle res = data.getExtras();
                    // The order details screen hands back the order as edited there, with no action.
                    String action = res.getString("action", "UPDATE");
                    // Both actions mean the same thing here: the returned order replaces the local
                    // copy that has the same order id.
                    if (action.equals("UPDATE") || action.equals("MARK")) {
                        OrderItem item = (OrderItem) res.getSerializable("orderItem");
                        // The loop breaks as soon as it has changed orderList, because a for-each
                        // loop that kept going over a list modified under it would throw
                        // ConcurrentModificationException.
                        for (OrderItem oItem : orderList) {
                            if (item.getOrderId().equals(oItem.getOrderId())) {
                                // Inserting at the old index first pushes the old entry one place
                                // down, so the new order takes its exact position before the old
                                // object is removed.
                                orderList.add(orderList.indexOf(oItem), item);
                                orderList.remove(oItem);
                                // The item summary has to be rebuilt before the rows, because the
                                // rows are built from it.
                                refreshOrderItemList();
                                refreshOrderAdapterData();
                                orderListAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                        refreshLoadingIndicatorHelper();
                    }
                }
                break;
        }
    }

    /**
     * Picks what the loading helper shows: nothing when at least one order is present, otherwise
     * an empty message. A null list, as after a failed request, counts as empty.
     */
    private void refreshLoadingIndicatorHelper(){
        if (orderList != null && orderList.size() > 0){
            loadingIndicatorHelper.hideLoadingIndicator();
        } else {
            if (keywords.equals("")){
                loadingIndicatorHelper.showStaticMessage("您暂时没有待处理订单");
            } else {
                // For example, searching "tea" with no result shows: no orders found containing
                // 'tea'.
                loadingIndicatorHelper.showStaticMessage("没有找到包含 '"+ keywords+"' 信息的订单");
            }
        }
    }

    private void loadOrders() {
        // Clearing the list and detaching the adapter means old rows vanish while the request
        // runs, and an error reply then ends in the empty message.
        orderList = null;
        orderListView.setAdapter(null);
        loadingIndicatorHelper.startLoading();
        // An empty term asks for all outstanding orders of the shop, and any other term asks for a
        // search. Both pass the user's timezone, and both reply to mhandler.
        if (keywords.equals("")) {
            ServiceAdapter.getUserOutstandingOrders(AppGlobal.getInstance().getShopInfo().getShopId(), AppGlobal.getInstance().getUserInfo().getTimezone(), mhandler);
        } else {
            ServiceAdapter.searchUserOutstandingOrders(AppGlobal.getInstance().getShopInfo().getShopId(), keywords, AppGlobal.getInstance().getUserInfo().getTimezone(), mhandler);
        }
    }

    /**
     * Replies are told apart by the "func" string in the message bundle. The two success branches
     * do the same work and differ only in which request they answer.
     */
    Handler mhandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String func = bundle.getString("func");
            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                // With no status code, a generic network error toast is shown; otherwise AppGlobal
                // turns the code into a message.
                if (statusError == null) {
                    Toast.makeText(CurrentOrdersActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(CurrentOrdersActivity.this, statusError);
                }
                refreshLoadingIndicatorHelper();
            } else if (func.equals(ServiceAdapter.RPC_GET_USER_OUTSTANDING_ORDERS)){
                // The reply's "retData" holds the whole order list, which replaces the current
                // one.
                orderList = (ArrayList<OrderItem>) bundle.getSerializable("retData");
                refreshOrderItemList();
                refreshOrderAdapterData();
                // A new adapter is made for each reply, and it shares orderAdapterDataList by
                // reference.
                orderListAdapter = new OrderListAdapter(orderAdapterDataList);
                orderListView.setAdapter(orderListAdapter);
                orderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Position 0 is the search header view and position 1 is the order section
                        // header, so orders sit at positions 2 through size+1. With 3 orders,
                        // positions 2 to 4 open details, while 5, the item header, and the item
                        // rows below it do nothing.
                        if (position > 1 && position <= orderList.size() + 1) {
                            // getItemAtPosition counts the header view, so position 2 maps to
                            // adapter index 1, the first order row.
                            CurrentOrderAdapterItem item = (CurrentOrderAdapterItem) parent.getItemAtPosition(position);
                            Intent intent = new Intent(CurrentOrdersActivity.this, OrderDetailsActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("orderItem", (OrderItem) item.getListItemData());
                            intent.putExtras(bundle);
                            // The order is sent as a Serializable extra under "orderItem", and its
                            // edited form comes back under the same key in onActivityResult.
                            startActivityForResult(intent, 90);
                        }
                    }
                });
                refreshLoadingIndicatorHelper();
            } else if (func.equals(ServiceAdapter.RPC_SEARCH_USER_OUTSTANDING_ORDERS)){
                orderList = (ArrayList<OrderItem>) bundle.getSerializable("retData");
                refreshOrderItemList();
                refreshOrderAdapterData();
                orderListAdapter = new OrderListAdapter(orderAdapterDataList);
                orderListView.setAdapter(orderListAdapter);
                orderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (position > 1 && position <= orderList.size() + 1) {
                            CurrentOrderAdapterItem item = (CurrentOrderAdapterItem) parent.getItemAtPosition(position);
                            Intent intent = new Intent(CurrentOrdersActivity.this, OrderDetailsActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("orderItem", (OrderItem) item.getListItemData());
                            intent.putExtras(bundle);
                            startActivityForResult(intent, 90);
                        }
                    }
                });
                refreshLoadingIndicatorHelper();
            }
        }
    };

    /**
     * Builds the summary again from scratch from orderList, so the order list must not be null.
     * Each (name, variation) pair gets a single entry, because a new entry is added only when no
     * match was found.
     */
    private void refreshOrderItemList(){
        orderItemList.clear();
        for (OrderItem oItem : orderList) {
            for (OrderDetailItem odItem : oItem.getOrderDetails()) {
                // 在orderItemList中查找选定的商品
                boolean exists = false;
                for (OrderItemItem oiItem : orderItemList) {
                    // Items match on both name and variation, so the same name in two variations
                    // gives two summary entries.
                    if (oiItem.getItemName().equals(odItem.getItemName()) && oiItem.getItemVariation().equals(odItem.getItemVariation())) {
                        // 找到!
                        exists = true;
                        // Quantities are keyed by the status display name, not the raw status, so
                        // statuses that share a display name add up together.
                        String itemCount = (String) oiItem.getItemQuantity().get(AppGlobal.getOrderStatusDisplayName(oItem.getStatus()));
                        if (itemCount == null) {
                            oiItem.getItemQuantity().put(AppGlobal.getOrderStatusDisplayName(oItem.getStatus()), AppGlobal.trimFloatZero(odItem.getQuantity()));
                        } else {
                            // The stored text is parsed back with Double.valueOf and added to the
                            // new quantity. For example, stored "2" plus 1.5 gives 3.5 before
                            // AppGlobal.trimFloatZero formats it.
                            String countVal = AppGlobal.trimFloatZero(odItem.getQuantity() + Double.valueOf(itemCount));
                            oiItem.getItemQuantity().put(AppGlobal.getOrderStatusDisplayName(oItem.getStatus()), countVal);
                        }
                    }
                }
                if (!exists) {
                    OrderItemItem oiItem = new OrderItemItem();
                    oiItem.setItemName(odItem.getItemName());
                    oiItem.setItemVariation(odItem.getItemVariation());
                    oiItem.getItemQuantity().put(AppGlobal.getOrderStatusDisplayName(oItem.getStatus()), AppGlobal.trimFloatZero(odItem.getQuantity()));
                    orderItemList.add(oiItem);
                }
            }
        }
    }

    /**
     * Row order is one order header, one row per order, one item header, one row per summary
     * entry, and a bottom margin. The click handler's position range depends on the order rows
     * coming right after the first header.
     */
    private void refreshOrderAdapterData(){
        orderAdapterDataList.clear();
        // With no orders, no rows at all are built, not even the headers, and the loading helper
        // shows the empty message instead.
        if (orderList.size() > 0) {

            // 数据, section, row, row, row ……

            // Order Header
            CurrentOrderAdapterItem oaItem = new CurrentOrderAdapterItem();
            oaItem.setOrderAdatperListType(CurrentOrderAdapterItem.CURRENT_ORDER_ADAPTER_TYPE_ORDER_HEADER);
            orderAdapterDataList.add(oaItem);

            // Order List
            for (OrderItem oItem : orderList) {
                CurrentOrderAdapterItem oaItem1 = new CurrentOrderAdapterItem();
                oaItem1.setOrderAdatperListType(CurrentOrderAdapterItem.CURRENT_ORDER_ADAPTER_TYPE_ORDER);
                oaItem1.setListItemData(oItem);
                orderAdapterDataList.add(oaItem1);
            }

            // ITEM Header
            CurrentOrderAdapterItem oaItem1 = new CurrentOrderAdapterItem();
            oaItem1.setOrderAdatperListType(CurrentOrderAdapterItem.CURRENT_ORDER_ADAPTER_TYPE_ITEM_HEADER);
            orderAdapterDataList.add(oaItem1);

            // ITEM List
            for (OrderItemItem oiItem : orderItemList) {
                CurrentOrderAdapterItem oaItem2 = new CurrentOrderAdapterItem();
                oaItem2.setOrderAdatperListType(CurrentOrderAdapterItem.CURRENT_ORDER_ADAPTER_TYPE_ITEM);
                oaItem2.setListItemData(oiItem);
                orderAdapterDataList.add(oaItem2);
            }

            // Margin bottom
            CurrentOrderAdapterItem oaItem2 = new CurrentOrderAdapterItem();
            oaItem2.setOrderAdatperListType(CurrentOrderAdapterItem.CURRENT_ORDER_ADAPTER_TYPE_MARGIN_BOTTOM);
            orderAdapterDataList.add(oaItem2);
        }
    }

    /**
     * The public method taking a View has the form that a layout's android:onClick attribute
     * calls. The search term is reset to empty, so loadOrders takes the unfiltered request.
     */
    public void currentOrderCancelButtonPress(View view) {
        searchCancelButton.setVisibility(View.GONE);
        searchEdit.setText("");
        keywords = searchEdit.getText().toString();
        loadingIndicatorHelper.startLoading();
        loadOrders();
    }

    public void currentOrdersHistoryButtonPress(View view) {
        Intent intent = new Intent(CurrentOrdersActivity.this, HistoryOrdersActivity.class);
        startActivity(intent);
    }

    /**
     * Finishing returns to whatever screen started this one.
     */
    public void currentOrdersBackButtonPress(View view) {
        finish();
    }

    /**
     * Adapter over the flattened rows, which picks a layout for each row by its type. Row views
     * are inflated fresh every time, and convertView is never reused.
     */
    public class OrderListAdapter extends BaseAdapter {
        private ArrayList<CurrentOrderAdapterItem> mList;

        public OrderListAdapter(ArrayList<CurrentOrderAdapterItem> orderList){
            mList = orderList;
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
            // The position doubles as the id, so ids are not stable across rebuilds of the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View row = null;

            CurrentOrderAdapterItem item = (CurrentOrderAdapterItem) getItem(position);
            if (item.getOrderAdatperListType() == CurrentOrderAdapterItem.CURRENT_ORDER_ADAPTER_TYPE_ORDER) {
                // Order Item
                row = inflater.inflate(R.layout.listview_order_cell, parent, false);
                TextView statusText = (TextView) row.findViewById(R.id.orderCellStatusView);
                TextView customerNameText = (TextView) row.findViewById(R.id.orderCellCustomerNameText);
                TextView dateText = (TextView) row.findViewById(R.id.orderCellDateText);
                TextView amountText = (TextView) row.findViewById(R.id.orderCellAmountText);
                TextView idText = (TextView) row.findViewById(R.id.orderCellIDText);
                OrderItem oItem = (OrderItem) item.getListItemData();
                statusText.setText(AppGlobal.getOrderStatusDisplayName(oItem.getStatus()));
                // The status badge color comes from the display name: paid, unpaid, cancelled and
                // completed each get their own color, and any other status gets sys_color_1.
                if (AppGlobal.getOrderStatusDisplayName(oItem.getStatus()).equals("已付款")) {
                    statusText.setBackgroundColor(ContextCompat.getColor(CurrentOrdersActivity.this, R.color.sys_color_3));
                } else if (AppGlobal.getOrderStatusDisplayName(oItem.getStatus()).equals("未付款")) {
                    statusText.setBackgroundColor(ContextCompat.getColor(CurrentOrdersActivity.this, R.color.sys_color_2));
                } else if (AppGlobal.getOrderStatusDisplayName(oItem.getStatus()).equals("取消")) {
                    statusText.setBackgroundColor(ContextCompat.getColor(CurrentOrdersActivity.this, R.color.grey));
                } else if (AppGlobal.getOrderStatusDisplayName(oItem.getStatus()).equals("完成")){
                    statusText.setBackgroundColor(ContextCompat.getColor(CurrentOrdersActivity.this, R.color.sys_color_4));
                }else {
                    statusText.setBackgroundColor(ContextCompat.getColor(CurrentOrdersActivity.this, R.color.sys_color_1));
                }
                customerNameText.setText(oItem.getCustomerName());
                dateText.setText(oItem.getOrderTime());
                // The amount is shown with the currency's display name from AppGlobal.
                amountText.setText(oItem.getAmount() + " " + AppGlobal.getInstance().getCurrencyDisplayName(oItem.getOrderCurrency()));
                idText.setText("#编号 " + oItem.getOrderId());

            }else if (item.getOrderAdatperListType() == CurrentOrderAdapterItem.CURRENT_ORDER_ADAPTER_TYPE_ITEM) {
                // Item Item
                row = inflater.inflate(R.layout.listview_order_item_cell, parent, false);
                TextView itemNameText = (TextView) row.findViewById(R.id.orderItemCellItemNameText);
                TextView qtyText = (TextView) row.findViewById(R.id.orderItemCellItemQtyText);
                TextView varText = (TextView) row.findViewById(R.id.orderItemCellItemVariationText);

                OrderItemItem oiItem = (OrderItemItem) item.getListItemData();
                itemNameText.setText(oiItem.getItemName());
                varText.setText(oiItem.getItemVariation());
                // Quantities are joined from the per-status map kept in the summary entry.
                qtyText.setText(getItemQtyDisplayText(oiItem.getItemQuantity()));

            } else if (item.getOrderAdatperListType() == CurrentOrderAdapterItem.CURRENT_ORDER_ADAPTER_TYPE_ORDER_HEADER) {
                // Orders Header
                row = inflater.inflate(R.layout.listview_order_section_header, parent, false);
                TextView headerTitleText = (TextView) row.findViewById(R.id.orderSectionHeaderTitleText);
                headerTitleText.setText("订单");

            } else if (item.getOrderAdatperListType() == CurrentOrderAdapterItem.CURRENT_ORDER_ADAPTER_TYPE_ITEM_HEADER) {
                // Items Header
                row = inflater.inflate(R.layout.listview_order_section_header, parent, false);
                TextView headerTitleText = (TextView) row.findViewById(R.id.orderSectionHeaderTitleText);
                headerTitleText.setText("备货");

            } else if (item.getOrderAdatperListType() == CurrentOrderAdapterItem.CURRENT_ORDER_ADAPTER_TYPE_MARGIN_BOTTOM) {
                // margin bottom
                row = inflater.inflate(R.layout.listview_order_section_bottom, parent, false);
            }

            return row;
        }

        /**
         * Builds one line from the per-status quantity map in a fixed order: ordered, unpaid,
         * paid, completed, cancelled. Each part is written as "name qty" with three spaces in
         * front. Keys outside these five, and null or empty values, are skipped. For example,
         * {未付款: "2", 完成: "1"} gives "未付款 2   完成 1".
         */
        private String getItemQtyDisplayText(Map<String, Object> item) {
            String result = "";
            if (item.containsKey("已下单")) {
                String qty = (String) item.get("已下单");
                if (qty != null && !qty.equals("")) {
                    result += "   " + "已下单" + " " + qty;
                }
            }
            if (item.containsKey("未付款")) {
                String qty = (String) item.get("未付款");
                if (qty != null && !qty.equals("")) {
                    result += "   " + "未付款" + " " + qty;
                }
            }
            if (item.containsKey("已付款")) {
                String qty = (String) item.get("已付款");
                if (qty != null && !qty.equals("")) {
                    result += "   " + "已付款" + " " + qty;
                }
            }

            if (item.containsKey("完成")) {
                String qty = (String) item.get("完成");
                if (qty != null && !qty.equals("")) {
                    result += "   " + "完成" + " " + qty;
                }
            }
            if (item.containsKey("取消")) {
                String qty = (String) item.get("取消");
                if (qty != null && !qty.equals("")) {
                    result += "   " + "取消" + " " + qty;
                }
            }
            // Trimming drops the leading spaces in front of the first part; an empty map gives "".
            return result.trim();
        }

    }
}
