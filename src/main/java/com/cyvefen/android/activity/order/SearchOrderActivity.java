/*
 * Searches the shop's orders by keyword and shows the results in a list, loaded 20 orders per
 * page. onCreate sets up the list, item clicks and the keyboard search action, then loads the
 * first page with empty keywords. searchOrders requests one page by offset and count, appends the
 * orders, and decides whether more pages exist. When there are results it installs a scroll
 * listener that calls searchOrders again when the end of the list is reached. searchButtonPress
 * resets all paging state and bumps searchGeneration so that replies to older searches are
 * dropped, and onActivityResult swaps in orders edited on the details screen.
 */
package com.cyvefen.android.activity.order;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ImageManager;
import com.cyvefen.android.adapter.OrderListAdapter;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.OrderItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchOrderActivity extends BasicActivity {
    /**
     * Holds the orders from every page loaded for the current search, in arrival order; the
     * adapter reads this same list, so each change is followed by notifyDataSetChanged.
     */
    private ArrayList<OrderItem> orderList = new ArrayList<>();
    private OrderListAdapter orderListAdapter;
    private LoadingIndicatorHelper loadingIndicatorHelper;
    private View loadingListViewFooter;
    private ListView orderListView;
    private EditText keywordEdit;
    /**
     * Sent with every page request but only set in searchButtonPress, so pages loaded by scrolling
     * use the last searched text, not whatever is typed now.
     */
    private String keywords = "";
    /**
     * Zero-based page index; the request offset is pageNo * ORDERS_PER_PAGE, so page 2 asks from
     * offset 40.
     */
    private int pageNo = 0;
    /**
     * Total number of matching orders as reported in order_count; compared with the loaded count
     * to decide hasMore.
     */
    private int itemCount = 0;
    private boolean loadingMore = false;
    private boolean hasMore = true;
    /**
     * Raised by each new search; a request remembers the value it started with, and its reply is
     * ignored if the value has changed since.
     */
    private int searchGeneration = 0;
    private static final int ORDERS_PER_PAGE = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_order);

        orderListView = findViewById(R.id.searchOrderListView);
        // Inflated once and added or removed as hasMore changes, so the same view instance can be
        // found by removeFooterView.
        loadingListViewFooter = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);

        //Setup loading indicator helper
        RelativeLayout containerLayout = findViewById(R.id.searchOrderContentContainer);
        loadingIndicatorHelper = new LoadingIndicatorHelper(containerLayout, getLayoutInflater());

        //Find views
        keywordEdit = findViewById(R.id.searchOrderKeywordEdit);

        //Set adapters
        orderListAdapter = new OrderListAdapter(SearchOrderActivity.this, orderList);
        orderListView.setAdapter(orderListAdapter);

        orderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The footer takes the position after the last order, so positions at or past
                // orderList.size() are footer clicks and are ignored.
                if (position < orderList.size()) {
                    OrderItem orderItem = (OrderItem) adapterView.getItemAtPosition(position);

                    Intent intent = new Intent(SearchOrderActivity.this, OrderDetailsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("orderItem", orderItem);
                    intent.putExtras(bundle);
                    // The request code is not checked in onActivityResult; any RESULT_OK reply
                    // from a started screen is handled there.
                    startActivityForResult(intent, 90);
                }
            }
        });

        loadingIndicatorHelper.hideLoadingIndicator();

        keywordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search; returning false for other
                // actions leaves them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchButtonPress(null);
                    return true;
                } else {
                    return false;
                }
            }
        });

        loadingIndicatorHelper.showLoadingIndicator("加载中...", true);
        // First load: empty keywords, page 0.
        searchOrders();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            // A RESULT_OK reply must carry an "orderItem" extra.
            Bundle bundle = data.getExtras();

            OrderItem modifiedOrderItem = (OrderItem) bundle.getSerializable("orderItem");
            // Orders are matched by orderId and every match is replaced in place; set does not
            // change the list size, so it is allowed during the for-each loop.
            for (OrderItem orderItem : orderList) {
                if (modifiedOrderItem.getOrderId().equals(orderItem.getOrderId())) {
                    //This is the item to be modified
                    orderList.set(orderList.indexOf(orderItem), modifiedOrderItem);
                }
            }

            orderListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        // Clears the shared image cache before closing, as backButtonPress does.
        ImageManager.getInstance().clearImageCache();
        finish();
    }

    /**
     * Only one request runs at a time: repeated onScroll callbacks would otherwise start
     * overlapping page loads. The callback of the current search clears loadingMore on every outcome.
     */
    private void searchOrders() {
        if (!loadingMore) {
            loadingMore = true;
            // Captured so the callback can tell whether a newer search has begun meanwhile.
            final int generation = searchGeneration;

            new ServiceAdapter("search_order/search_orders_2", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String responseType, JSONObject responseData) {
                    // A stale reply returns before loadingMore is cleared; searchButtonPress has
                    // already reset that flag for the new search.
                    if (generation != searchGeneration) {
                        return;
                    }
                    if (responseType.equals("SUCCESS")) {
                        try {
                            JSONObject returnData = responseData.getJSONObject("return_data");
                            itemCount = returnData.getInt("order_count");
                            JSONArray jsonItemList = returnData.getJSONArray("orders");
                            for (int index = 0; index < jsonItemList.length(); index++) {
                                OrderItem orderItem = new OrderItem(jsonItemList.getJSONObject(index));
                                orderList.add(orderItem);
                            }

                            // More pages are expected only if this page was full and fewer orders
                            // than the total are loaded. With 45 orders, page 0 gives 20 of 45, so
                            // true; page 2 gives 5, so false. With exactly 40, page 1 is full but
                            // 40 is not below 40, so false.
                            hasMore = (jsonItemList.length() >= ORDERS_PER_PAGE) && (orderList.size() < itemCount);

                            //Show/hide loading footer
                            if (hasMore) {
                                // Added only when no footer is present, so repeated pages never
                                // stack a second footer.
                                if (orderListView.getFooterViewsCount() == 0) {
                                    orderListView.addFooterView(loadingListViewFooter);
                                }
                            } else {
                                orderListView.removeFooterView(loadingListViewFooter);
                            }

                            //Show/hide loading indicator
                            if (itemCount > 0) {
                                // Set again after each successful page that has results; each call
                                // replaces the previous listener.
                                orderListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(AbsListView absListView, int i) {

                                    }

                                    @Override
                                    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                        // True when the last row, the footer included, is on
                                        // screen.
                                        if (firstVisibleItem + visibleItemCount == totalItemCount) {
                                            if (!loadingMore && hasMore) {
                                                // The page is advanced before the request so the
                                                // offset points at the next page. With itemCount 45,
                                                // pageNo becomes 2 and 40 < 45, so offset 40 is
                                                // requested.
                                                pageNo++;
                                                if ((pageNo * ORDERS_PER_PAGE) < itemCount) {
                                                    searchOrders();
                                                }
                                            }
                                        }
                                    }
                                });

                                loadingIndicatorHelper.hideLoadingIndicator();
                            } else {
                                // With no results, the message depends on whether the search box
                                // is empty now, and quotes its current text.
                                if (TextUtils.isEmpty(keywordEdit.getText().toString())) {
                                    loadingIndicatorHelper.showLoadingIndicator("近期没有任何订单\n\n" +
                                            "此处仅包含18个月以内的订单信息，如需搜索更早的订单，请使用电脑网页后台管理中的订单档案功能。", false);
                                } else {
                                    loadingIndicatorHelper.showLoadingIndicator("没有找到含有“" + keywordEdit.getText().toString() + "”的订单\n\n" +
                                            "此处仅包含18个月以内的订单信息，如需搜索更早的订单，请使用电脑网页后台管理中的订单档案功能。", false);
                                }
                            }

                            orderListAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            // Steps back to the page that failed so the next scroll asks for it
                            // again; page 0 stays at 0.
                            if (pageNo > 0) pageNo--;
                            Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                            loadingIndicatorHelper.hideLoadingIndicator();
                        }
                    } else {
                        if (pageNo > 0) pageNo--;
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                        loadingIndicatorHelper.hideLoadingIndicator();
                    }

                    // Cleared after both success and failure so the next scroll or search can send
                    // a request.
                    loadingMore = false;
                }
            }).execute(
                    new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<>("keywords", keywords),
                    new Pair<>("offset", pageNo * ORDERS_PER_PAGE),
                    new Pair<>("count", ORDERS_PER_PAGE)
            );
        }
    }

    public void backButtonPress(View view) {
        ImageManager.getInstance().clearImageCache();
        finish();
    }

    public void searchButtonPress(View view) {
        // Taken once here; later pages of this search reuse it.
        keywords = keywordEdit.getText().toString();

        orderList.clear();
        orderListView.removeFooterView(loadingListViewFooter);
        pageNo = 0;
        itemCount = 0;
        // Raising the generation before clearing loadingMore lets a new request start at once
        // while the reply to any request still running is dropped.
        searchGeneration++;
        loadingMore = false;
        hasMore = true;
        // Empties the visible list before the first page of the new search arrives.
        orderListAdapter.notifyDataSetChanged();

        loadingIndicatorHelper.showLoadingIndicator("搜索中...", true);

        AppGlobal.dismissKeyboard(SearchOrderActivity.this, keywordEdit);

        // Page 0 with the new keywords.
        searchOrders();
    }
}
