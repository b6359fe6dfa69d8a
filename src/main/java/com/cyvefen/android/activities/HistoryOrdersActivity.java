/*
 * Shows the shop's past orders as a paged list, with a keyword search field and a cancel button in
 * the list header. Each load first asks ServiceAdapter for a total count and then for pages of 20
 * orders. All replies come back as messages to mhandler, keyed by "func". The first page installs
 * the adapter and the click and scroll listeners, and later pages are appended. Scrolling to the
 * bottom requests the next page. Tapping a row opens the order details screen, and an edited order
 * coming back replaces its entry in place. loadOrders resets all paging state, so each new search
 * starts from page zero.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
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
import com.cyvefen.android.data.OrderItem;

import java.util.ArrayList;

public class HistoryOrdersActivity extends AppCompatActivity {

    /**
     * Null until the first page of the current load arrives. mhandler uses null to decide whether
     * to install a new adapter and listeners or to append.
     */
    private ArrayList<OrderItem> itemList = null;

    private ListView orderListView;

    private OrderListAdapter orderListAdapter;

    private View orderListViewFooter;
    private View orderListViewHeader;

    /**
     * The active search term. The empty string means an unfiltered history load, and it also
     * selects which empty-list message is shown.
     */
    private String keywords = "";

    /**
     * Zero-based page index. The request offset is pageNo * ORDERS_PER_PAGE, so page 2 starts at
     * order 40.
     */
    private int pageNo = 0;
    /**
     * Total number of matching orders, filled in by the count reply before any page is requested.
     */
    private int itemCount = 0;
    private static final int ORDERS_PER_PAGE = 20;
    /**
     * Set while a next-page request is pending, so repeated scroll callbacks at the bottom do not
     * send more requests.
     */
    private boolean loadingMore = false;
    private boolean hasMore = true;

    private EditText searchEdit;
    private ImageButton searchCancelButton;

    private LoadingIndicatorHelper loadingIndicatorHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_orders);

        orderListView = (ListView) findViewById(R.id.historyOrderListView);
        orderListViewFooter = getLayoutInflater().inflate(R.layout.listview_history_orders_footer, null);
        orderListViewHeader = getLayoutInflater().inflate(R.layout.listview_history_orders_header, null);

        // The header is added before any adapter is set, which puts it at list position 0. The
        // item click handlers rely on that offset.
        orderListView.addHeaderView(orderListViewHeader);

        searchEdit = (EditText) orderListViewHeader.findViewById(R.id.historyOrderSearchText);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // A search action with the same text as the current keywords does not reload.
                    // It only updates the cancel button and consumes the action.
                    if (!searchEdit.getText().toString().equals(keywords)) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                        keywords = searchEdit.getText().toString();
                        loadOrders();
                    }
                    // The cancel button field is assigned further down in onCreate, but this
                    // callback only runs on a later editor action, so the field is set by then.
                    if (!keywords.equals("")) {
                        searchCancelButton.setVisibility(View.VISIBLE);
                    }
                    handled = true;
                }
                return handled;
            }
        });

        searchCancelButton = (ImageButton) orderListViewHeader.findViewById(R.id.historyOrderSearchCancelButton);
        searchCancelButton.setVisibility(View.GONE);

        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.historyOrderContentContainer), getLayoutInflater());

        loadOrders();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 90 matches the one passed to startActivityForResult by both item click
        // listeners.
        switch (requestCode) {
            case 90:
                if (resultCode == RESULT_OK) {
                    Bundle res = data.getExtras();
                    // The order details screen hands back the order as edited there, with no action.
                    String action = res.getString("action", "UPDATE");
                    // Only the UPDATE and MARK actions replace a row, and a null list means there
                    // is nothing loaded to update.
                    if (itemList != null && (action.equals("UPDATE") || action.equals("MARK"))) {
                        OrderItem item = (OrderItem) res.getSerializable("orderItem");
                        for (OrderItem oItem : itemList) {
                            if (item.getOrderId().equals(oItem.getOrderId())) {
                                // The returned item is inserted at the old item's index, which
                                // pushes the old item one place down before it is removed. The
                                // break is required because the list has just been changed while
                                // the for-each loop is iterating over it.
                                itemList.add(itemList.indexOf(oItem), item);
                                itemList.remove(oItem);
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
     * Receives every ServiceAdapter reply for this screen. The "func" string says which call
     * answered, and "retData" carries the result.
     */
    Handler mhandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();

            String func = bundle.getString("func");

            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError =  bundle.getString("statusError");
                if (statusError == null) {
                    Toast.makeText(HistoryOrdersActivity.this, "对不起, 网络服务发生错误。" + "(错误代码_01)", Toast.LENGTH_LONG).show();
                }
                else {
                    AppGlobal.showServiceStatusError(HistoryOrdersActivity.this, statusError);
                }
                // A failed next-page request rolls pageNo back so that the same page is requested
                // again on the next scroll to the bottom. A failed first load leaves it at zero.
                if (loadingMore) {
                    pageNo -= 1;
                }
                loadingMore = false;
                refreshLoadingIndicatorHelper();
            }
            else if (func.equals(ServiceAdapter.RPC_GET_USER_HISTORY_ORDERS)) {
                loadingMore = false;

                // This branch handles a page of the unfiltered history. On the first page of a
                // load, it also wires the adapter, row clicks and paging.
                ArrayList<OrderItem> newItemList = (ArrayList<OrderItem>) bundle.getSerializable("retData");

                if (itemList == null) {
                    itemList = newItemList;
                    orderListAdapter = new OrderListAdapter(itemList);
                    orderListView.setAdapter(orderListAdapter);

                    orderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {

                            // Position 0 is the search header and position size + 1 is the loading
                            // footer, so only 1 through size map to orders. getItemAtPosition
                            // already accounts for the header offset.
                            if (position <= 0 || position > itemList.size()) {
                                return;
                            }

                            OrderItem item = (OrderItem) parent.getItemAtPosition(position);
                            Intent intent = new Intent(HistoryOrdersActivity.this, OrderDetailsActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("orderItem", item);
                            intent.putExtras(bundle);
                            startActivityForResult(intent, 90);
                        }
                    });

                    orderListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                        }

                        @Override
                        public void onScroll(AbsListView view,
                                             int firstVisibleItem,
                                             int visibleItemCount,
                                             int totalItemCount) {
                            // totalItemCount includes the header and the footer, so this matches
                            // only when the last visible row is the list's final row.
                            final int lastItem = firstVisibleItem + visibleItemCount;
                            if (lastItem == totalItemCount) {
                                if (!loadingMore && hasMore) {
                                    loadingMore = true;
                                    pageNo += 1;
                                    // The page is requested only while its start offset is below
                                    // the known total. For example, with 45 orders, page 2 starts
                                    // at 40 and is fetched, while page 3 would start at 60 and is
                                    // not.
                                    if (pageNo * ORDERS_PER_PAGE < itemCount) {
                                        ServiceAdapter.getUserHistoryOrders(AppGlobal.getInstance().getShopInfo().getShopId(),
                                                AppGlobal.getInstance().getUserInfo().getTimezone(),
                                                pageNo * ORDERS_PER_PAGE, ORDERS_PER_PAGE, mhandler);
                                    }
                                }
                            }
                        }
                    });
                } else {
                    itemList.addAll(newItemList);
                    orderListAdapter.notifyDataSetChanged();
                }

                // Paging stops when a page comes back short or the list has reached the count. For
                // example, with 45 orders, pages of 20 and 20 keep hasMore true, and a final page
                // of 5 sets it false.
                hasMore = !(newItemList.size() < ORDERS_PER_PAGE || itemList.size() >= itemCount);
                if (hasMore) {
                    // The footer is added only if absent, so each later page with more remaining
                    // does not stack another footer.
                    if (orderListView.getFooterViewsCount() == 0) {
                        orderListView.addFooterView(orderListViewFooter);
                    }
                } else {
                    orderListView.removeFooterView(orderListViewFooter);
                }

                refreshLoadingIndicatorHelper();
            }
            else if (func.equals(ServiceAdapter.RPC_GET_USER_HISTORY_ORDER_COUNT)) {
                // The count reply carries the total as a string. Receiving it triggers the first
                // page request, which makes the count known before any paging decision.
                itemCount = Integer.valueOf(bundle.getString("retData"));
                ServiceAdapter.getUserHistoryOrders(AppGlobal.getInstance().getShopInfo().getShopId(),
                        AppGlobal.getInstance().getUserInfo().getTimezone(),
                        pageNo * ORDERS_PER_PAGE, ORDERS_PER_PAGE, mhandler);
            }
            else if (func.equals(ServiceAdapter.RPC_SEARCH_USER_HISTORY_ORDERS)) {
                // Mirrors the unfiltered branch above, except that the scroll listener's follow-up
                // requests pass the current keywords to the search call.
                loadingMore = false;

                ArrayList<OrderItem> newItemList = (ArrayList<OrderItem>) bundle.getSerializable("retData");

                if (itemList == null) {
                    itemList = newItemList;
                    orderListAdapter = new OrderListAdapter(itemList);
                    orderListView.setAdapter(orderListAdapter);

                    orderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {
                            if (position <= 0 || position > itemList.size()) {
                                return;
                            }

                            OrderItem item = (OrderItem) parent.getItemAtPosition(position);
                            Intent intent = new Intent(HistoryOrdersActivity.this, OrderDetailsActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("orderItem", item);
                            intent.putExtras(bundle);
                            startActivityForResult(intent, 90);
                        }
                    });

                    orderListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                        }

                        @Override
                        public void onScroll(AbsListView view,
                                             int firstVisibleItem,
                                             int visibleItemCount,
                                             int totalItemCount) {
                            final int lastItem = firstVisibleItem + visibleItemCount;
                            if (lastItem == totalItemCount) {
                                if (!loadingMore && hasMore) {
                                    loadingMore = true;
                                    pageNo += 1;
                                    // The same offset check as in the unfiltered listener applies,
                                    // with itemCount here being the search result count.
                                    if (pageNo * ORDERS_PER_PAGE < itemCount) {
                                        ServiceAdapter.searchUserHistoryOrders(AppGlobal.getInstance().getShopInfo().getShopId(),
                                                keywords, AppGlobal.getInstance().getUserInfo().getTimezone(),
                                                pageNo * ORDERS_PER_PAGE, ORDERS_PER_PAGE, mhandler);
                                    }
                                }
                            }
                        }
                    });
                } else {
                    itemList.addAll(newItemList);
                    orderListAdapter.notifyDataSetChanged();
                }

                hasMore = !(newItemList.size() < ORDERS_PER_PAGE || itemList.size() >= itemCount);
                if (hasMore) {
                    if (orderListView.getFooterViewsCount() == 0) {
                        orderListView.addFooterView(orderListViewFooter);
                    }
                } else {
                    orderListView.removeFooterView(orderListViewFooter);
                }

                refreshLoadingIndicatorHelper();
            }
            else if (func.equals(ServiceAdapter.RPC_SEARCH_USER_HISTORY_ORDER_COUNT)) {
                // The search count reply starts the first search page. pageNo is zero here because
                // loadOrders has just reset it.
                itemCount = Integer.valueOf(bundle.getString("retData"));
                ServiceAdapter.searchUserHistoryOrders(AppGlobal.getInstance().getShopInfo().getShopId(),
                        keywords, AppGlobal.getInstance().getUserInfo().getTimezone(),
                        pageNo * ORDERS_PER_PAGE, ORDERS_PER_PAGE, mhandler);
            }
        }

    };

    /**
     * Called after every reply and result. It hides the indicator whenever orders are shown, and
     * otherwise shows a static message that names the search term when one is active.
     */
    private void refreshLoadingIndicatorHelper() {
        if (itemList != null && itemList.size() > 0) {
            loadingIndicatorHelper.hideLoadingIndicator();
        }
        else {
            if (keywords.equals("")) {
                loadingIndicatorHelper.showStaticMessage("您没有历史订单");
            }
            else {
                loadingIndicatorHelper.showStaticMessage("没有找到包含 '" + keywords + "' 信息的订单");
            }
        }
    }

    /**
     * Every piece of paging state is cleared, and the adapter, footer and scroll listener are
     * detached. That way, late scroll events cannot page the previous result set, and the next
     * page reply takes the first-page branch.
     */
    private void loadOrders() {
        pageNo = 0;
        itemCount = 0;
        loadingMore = false;
        hasMore = true;
        itemList = null;
        orderListView.setAdapter(null);
        orderListView.removeFooterView(orderListViewFooter);
        orderListView.setOnScrollListener(null);

        loadingIndicatorHelper.startLoading();

        // An empty keyword requests the full history count, and anything else requests the search
        // count. Each reply then chains into its matching page request in mhandler.
        if (keywords.equals("")) {
            ServiceAdapter.getUserHistoryOrderCount(AppGlobal.getInstance().getShopInfo().getShopId(), mhandler);
        } else {
            ServiceAdapter.searchUserHistoryOrderCount(AppGlobal.getInstance().getShopInfo().getShopId(), keywords, mhandler);
        }
    }

    /**
     * Clears the search field and keywords, then reloads the unfiltered history from page zero.
     */
    public void historyOrderCancelButtonPress(View view) {
        searchCancelButton.setVisibility(View.GONE);
        searchEdit.setText("");
        keywords = searchEdit.getText().toString();

        loadingIndicatorHelper.startLoading();
        loadOrders();
    }

    public void historyOrdersBackButtonPress(View view) {
        finish();
    }

    /**
     * A thin adapter over the same list object that mhandler appends to. notifyDataSetChanged
     * after addAll is enough to show new pages.
     */
    public class OrderListAdapter extends BaseAdapter {

        private ArrayList<OrderItem> mList;

        public OrderListAdapter(ArrayList<OrderItem> orderList) {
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
        public long getItemId(int pos) {
            // The row's position doubles as its id, so ids are not stable across reloads.
            return pos;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View row = getLayoutInflater().inflate(R.layout.listview_order_cell, parent, false);

            TextView statusText = (TextView) row.findViewById(R.id.orderCellStatusView);
            TextView customerNameText = (TextView) row.findViewById(R.id.orderCellCustomerNameText);
            TextView dateText = (TextView) row.findViewById(R.id.orderCellDateText);
            TextView amountText = (TextView) row.findViewById(R.id.orderCellAmountText);
            TextView idText = (TextView) row.findViewById(R.id.orderCellIDText);

            OrderItem item = (OrderItem) getItem(position);

            // The background colour is chosen by comparing the status display name against four
            // fixed labels. Any other status gets sys_color_1.
            statusText.setText(AppGlobal.getOrderStatusDisplayName(item.getStatus()));
            if (AppGlobal.getOrderStatusDisplayName(item.getStatus()).equals("已付款")) {
                statusText.setBackgroundColor(ContextCompat.getColor(HistoryOrdersActivity.this, R.color.sys_color_3));
            }
            else if (AppGlobal.getOrderStatusDisplayName(item.getStatus()).equals("未付款")) {
                statusText.setBackgroundColor(ContextCompat.getColor(HistoryOrdersActivity.this, R.color.sys_color_2));
            }
            else if (AppGlobal.getOrderStatusDisplayName(item.getStatus()).equals("取消")) {
                statusText.setBackgroundColor(ContextCompat.getColor(HistoryOrdersActivity.this, R.color.grey));
            }
            else if (AppGlobal.getOrderStatusDisplayName(item.getStatus()).equals("完成")) {
                statusText.setBackgroundColor(ContextCompat.getColor(HistoryOrdersActivity.this, R.color.sys_color_4));
            }
            else {
                statusText.setBackgroundColor(ContextCompat.getColor(HistoryOrdersActivity.this, R.color.sys_color_1));
            }

            customerNameText.setText(item.getCustomerName());
            dateText.setText(item.getOrderTime());

            // The amount is shown followed by the currency display name that AppGlobal resolves
            // from the order's currency.
            amountText.setText(item.getAmount() + " " + AppGlobal.getInstance().getCurrencyDisplayName(item.getOrderCurrency()));
            idText.setText("#编号 " + item.getOrderId());

            return row;
        }
    }
}
