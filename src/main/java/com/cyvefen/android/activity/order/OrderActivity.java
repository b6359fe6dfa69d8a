/*
 * Lists a shop's outstanding orders page by page. It fetches ORDERS_PER_PAGE orders at a time from
 * the server and appends them to orderList, which backs the list adapter. onCreate starts
 * loadOrders, and a scroll listener calls it again when the list end is reached; loadingMore keeps
 * one request in flight, and hasMore decides whether another page is wanted. Tapping an order
 * opens its details for result, and onActivityResult swaps the returned order into the list by
 * order id.
 */
package com.cyvefen.android.activity.order;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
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

public class OrderActivity extends BasicActivity {
    private static final int ORDERS_PER_PAGE = 20;

    private ArrayList<OrderItem> orderList = new ArrayList<>();
    private OrderListAdapter orderListAdapter;
    private ListView orderListView;
    private LoadingIndicatorHelper loadingIndicatorHelper;
    /**
     * Zero-based page index. The request offset is pageNo * ORDERS_PER_PAGE, so page 2 asks from
     * offset 40.
     */
    private int pageNo = 0;
    /**
     * Total of outstanding orders reported in the latest response, used to tell whether more pages
     * remain.
     */
    private int itemCount = 0;
    /**
     * True while a request is pending. loadOrders checks it, as does the scroll listener, so a
     * page is never requested twice at once.
     */
    private boolean loadingMore = false;
    private boolean hasMore = true;
    private View loadingListViewFooter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);

        orderListView = (ListView) findViewById(R.id.orderListView);
        loadingListViewFooter = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.orderContentContainer), getLayoutInflater());
        orderListAdapter = new OrderListAdapter(this, orderList);
        orderListView.setAdapter(orderListAdapter);
        orderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // Positions past the last order belong to a footer view, so taps there are
                // ignored.
                if (position < orderList.size()) {
                    OrderItem orderItem = (OrderItem) a.getItemAtPosition(position);
                    Intent intent = new Intent(OrderActivity.this, OrderDetailsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("orderItem", orderItem);
                    intent.putExtras(bundle);
                    // onActivityResult does not check request code 90; it acts on any RESULT_OK
                    // result carrying an "orderItem" extra.
                    startActivityForResult(intent, 90);
                }
            }
        });

        loadOrders();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            OrderItem editedOrderItem = (OrderItem) extras.getSerializable("orderItem");

            // Matches entries by order id and replaces each match in place. set leaves the list's
            // size unchanged, so the loop runs over the same entries.
            for (OrderItem orderItem : orderList) {
                if (editedOrderItem.getOrderId().equals(orderItem.getOrderId())) {
                    orderList.set(orderList.indexOf(orderItem), editedOrderItem);
                }
            }
            orderListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        // The image cache is cleared before leaving, here and in backButtonPress.
        ImageManager.getInstance().clearImageCache();
        finish();
    }

    private void loadOrders() {
        if (!loadingMore) {
            loadingMore = true;

            // Get orders
            new ServiceAdapter("order/get_outstanding_orders_2", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String resultCode, JSONObject resultData) {
                    if (resultCode.equals("SUCCESS")) {
                        try {
                            JSONObject responseData = resultData.getJSONObject("return_data");
                            itemCount = responseData.getInt("outstanding_order_count");

                            JSONArray orderJSONArray = responseData.getJSONArray("outstanding_orders");
                            for (int i = 0; i < orderJSONArray.length(); i++) {
                                OrderItem orderItem = new OrderItem(orderJSONArray.getJSONObject(i));
                                orderList.add(orderItem);
                            }

                            // More pages are assumed only when this page was full and the list is
                            // still short of the total. With itemCount 45, offsets 0 and 20 each
                            // return 20, so hasMore stays true and the loading footer is shown.
                            // Offset 40 returns 5, so hasMore turns false and the footer is
                            // removed.
                            hasMore = orderJSONArray.length() >= ORDERS_PER_PAGE && orderList.size() < itemCount;
                            if (hasMore) {
                                // Checking the footer count keeps the same loading footer from
                                // being added twice across pages.
                                if (orderListView.getFooterViewsCount() == 0) {
                                    orderListView.addFooterView(loadingListViewFooter);
                                }
                            } else {
                                orderListView.removeFooterView(loadingListViewFooter);
                            }

                            if (itemCount > 0) {
                                orderListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                                    }

                                    @Override
                                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                        // totalItemCount includes footer rows, so this fires once
                                        // the loading footer scrolls into view at the bottom.
                                        if (firstVisibleItem + visibleItemCount == totalItemCount) {
                                            if (!loadingMore && hasMore) {
                                                pageNo++;
                                                // Skips offsets at or past the server total; for
                                                // example, pageNo 3 with itemCount 45 gives offset
                                                // 60, so no request is made.
                                                if (pageNo * ORDERS_PER_PAGE < itemCount) {
                                                    loadOrders();
                                                }
                                            }
                                        }
                                    }
                                });
                            }

                            orderListAdapter.notifyDataSetChanged();
                            refreshUI();
                        } catch (Exception e) {
                            // On failure the page index steps back, so the next scroll retries the
                            // same offset instead of skipping a page.
                            if (pageNo > 0) pageNo--;
                            Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (pageNo > 0) pageNo--;
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }
                    // Cleared after every reply, success or failure, so later scrolls can load
                    // again.
                    loadingMore = false;
                }
            }).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair("offset", pageNo * ORDERS_PER_PAGE),
                    new Pair("count", ORDERS_PER_PAGE));
        }
    }

    private void refreshUI() {
        // The end-of-list footer is added only when no more pages remain and no footer is present.
        // By then the loading footer has already been removed. An empty list instead shows a
        // message through the loading indicator helper.
        if (orderList.size() > 0) {
            loadingIndicatorHelper.hideLoadingIndicator();

            if (!hasMore && orderListView.getFooterViewsCount() == 0) {
                View listViewFooter = getLayoutInflater().inflate(R.layout.listview_order_footer, null);
                orderListView.addFooterView(listViewFooter);
            }
        } else {
            loadingIndicatorHelper.showLoadingIndicator("您没有待处理订单", false);
        }
    }

    public void backButtonPress(View v) {
        ImageManager.getInstance().clearImageCache();
        finish();
    }

    public void viewOrderItemsButtonPress(View v) {
        Intent intent = new Intent(this, OrderItemsActivity.class);
        startActivity(intent);
    }

    public void searchButtonPress(View v) {
        Intent intent = new Intent(this, SearchOrderActivity.class);
        startActivity(intent);
    }

    public void bulkButtonPress(View v) {
        new AlertDialog.Builder(this)
                .setTitle("电脑端订单批量处理")
                .setMessage("电脑端后台管理支持订单批量处理和打印，请登录电脑网页版后台管理，选择订单菜单中的‘待处理订单’。\n\n使用电脑网页后台管理，请登录官网:\nshopadmin.example")
                .setNegativeButton("好的", null)
                .show();
    }
}
