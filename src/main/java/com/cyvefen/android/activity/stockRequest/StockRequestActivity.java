/*
 * Shows the current shop's stock requests as a list that grows page by page. Each load asks the
 * service for REQUEST_PER_PAGE rows, starting at the number of rows already held. Scrolling to the
 * end of the list starts the next load, unless one is in flight or the server total has been
 * reached. A tapped row opens the process screen, and the add button opens the create screen.
 * Their results either insert a new row at the top or replace the row with the same id. The
 * adapter reads the same requestList, so changing that list and calling notifyDataSetChanged
 * updates the screen.
 */
package com.cyvefen.android.activity.stockRequest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.StockRequestItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StockRequestActivity extends AppCompatActivity {
    /**
     * Page size. Each page starts at the number of rows already held, so after 40 rows the next
     * page asks for rows 40 to 59.
     */
    private static final int REQUEST_PER_PAGE = 20;
    /**
     * These request codes let onActivityResult tell the create screen's reply from the process
     * screen's reply.
     */
    private static final int ACTIVITY_ADD_REQUEST = 338;
    private static final int ACTIVITY_PROCESS_REQUEST = 767;

    /**
     * The adapter is given this same list reference, so rows added or replaced here appear after
     * notifyDataSetChanged without copying.
     */
    private ArrayList<StockRequestItem> requestList = new ArrayList<>();

    private ListView requestListView;
    private View loadingListViewFooter;
    private StockRequestListAdapter  requestListAdapter;
    private LoadingIndicatorHelper loadingIndicatorHelper;

    /**
     * pageNo is raised on each load started by scrolling and lowered again, never below zero, when
     * that load fails; the request itself is built from requestList.size().
     */
    private int pageNo = 0;
    /**
     * Holds the total from request_count and is overwritten by every successful page.
     */
    private int itemCount = 0;
    /**
     * Stays true from the start of a request until the end of its callback, which clears it on
     * success, on a parse error and on a failed status.
     */
    private boolean loadingMore = false;
    private boolean hasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_request);

        requestListView = findViewById(R.id.stockRequestListView);

        // The footer is inflated once without a parent, because addFooterView attaches it later;
        // it is added and removed as pages report whether more rows remain.
        loadingListViewFooter = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.stockRequestContentContainer), getLayoutInflater());

        requestListAdapter = new StockRequestListAdapter(requestList);
        requestListView.setAdapter(requestListAdapter);
        requestListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                StockRequestItem pressedItem = (StockRequestItem)adapterView.getItemAtPosition(i);
                Intent it = new Intent(StockRequestActivity.this, ProcessStockRequestActivity.class);
                Bundle bundle = new Bundle();
                // The row goes to the process screen under "requestItem", and onActivityResult
                // reads the updated row back under the same key.
                bundle.putSerializable("requestItem", pressedItem);
                it.putExtras(bundle);
                startActivityForResult(it, ACTIVITY_PROCESS_REQUEST);
            }
        });

        loadData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case (ACTIVITY_ADD_REQUEST) : {
                if (resultCode == Activity.RESULT_OK) {
                    StockRequestItem stockRequestItem = (StockRequestItem)data.getExtras().getSerializable("requestItem");

                    // Index 0 puts the new request first; hiding the indicator clears the
                    // empty-list message that is shown when the server total was zero.
                    requestList.add(0, stockRequestItem);
                    requestListAdapter.notifyDataSetChanged();
                    loadingIndicatorHelper.hideLoadingIndicator();
                }
                break;
            }
            case (ACTIVITY_PROCESS_REQUEST) : {
                if (resultCode == Activity.RESULT_OK) {
                    StockRequestItem stockRequestItem = (StockRequestItem)data.getExtras().getSerializable("requestItem");

                    // A match is replaced in place with set, so the list size does not change
                    // while it is being iterated.
                    for (StockRequestItem item : requestList) {
                        if (stockRequestItem.getStockRequestId().equals(item.getStockRequestId())) {
                            requestList.set(requestList.indexOf(item), stockRequestItem);
                        }
                    }

                    requestListAdapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }

    /**
     * The early return stops a second request from overlapping one in flight. The callback appends
     * the returned rows, recomputes hasMore, shows or removes the footer, installs the scroll
     * trigger and clears loadingMore on every path.
     */
    private void loadData() {
        if (loadingMore) {
            return;
        }

        loadingMore = true;

        new ServiceAdapter("stock_request/get_requests", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject responseData) {
                if (status.equals("SUCCESS")) {
                    try {
                        JSONObject returnData = responseData.getJSONObject("return_data");
                        itemCount = returnData.getInt("request_count");

                        JSONArray itemList = returnData.getJSONArray("requests");
                        for (int i = 0; i < itemList.length(); i++) {
                            StockRequestItem requestItem = new StockRequestItem(itemList.getJSONObject(i));
                            requestList.add(requestItem);
                        }

                        // More pages are assumed only after a full page that still leaves rows
                        // unloaded. With a total of 45, the pages return 20, 20 and 5 rows; after
                        // the third page 5 < 20 gives false and the footer is removed.
                        hasMore = itemList.length() >= REQUEST_PER_PAGE && requestList.size() < itemCount;
                        if (hasMore) {
                            // Checking the count first keeps a second page from adding the same
                            // footer twice.
                            if (requestListView.getFooterViewsCount() == 0) {
                                requestListView.addFooterView(loadingListViewFooter);
                            }
                        } else {
                            requestListView.removeFooterView(loadingListViewFooter);
                        }

                        // The scroll trigger is set only when the server reports rows; each
                        // successful page replaces it with a new listener.
                        if (itemCount > 0) {
                            requestListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                @Override
                                public void onScrollStateChanged(AbsListView absListView, int i) {

                                }

                                @Override
                                public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                                    // The arguments are first visible position, visible count and
                                    // total count, footer included. With first 12, visible 8 and
                                    // total 20, 12 + 8 == 20, so the last entry is on screen.
                                    if (i + i1 == i2) {
                                        if (!loadingMore && hasMore) {
                                            pageNo++;

                                            // The next offset is the number of rows held. With a
                                            // total of 40 and 40 rows held, no request is made.
                                            if (requestList.size() < itemCount) {
                                                loadData();
                                            }
                                        }
                                    }
                                }
                            });
                            loadingIndicatorHelper.hideLoadingIndicator();
                        } else {
                            loadingIndicatorHelper.showLoadingIndicator("暂时没有库存调配请求", false);
                        }

                        requestListAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        // A failed page rolls pageNo back, keeps the rows already held, and leaves
                        // the next scroll free to try again.
                        if (pageNo > 0) pageNo--;
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (pageNo > 0) pageNo--;
                    Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                }
                // This runs after both the success and the failure paths, so a failed load never
                // blocks later scroll-triggered loads.
                loadingMore = false;
            }
        }).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair("offset", requestList.size()),
                new Pair("count", REQUEST_PER_PAGE));
    }

    public void backButtonPress(View view) {
        finish();
    }

    /**
     * A RESULT_OK reply from this screen carries the created request, which onActivityResult
     * inserts at the top.
     */
    public void addButtonPress(View view) {
        Intent it = new Intent(this, CreateStockRequestActivity.class);
        startActivityForResult(it, ACTIVITY_ADD_REQUEST);
    }

    /**
     * getItemId returns the row position, since rows have no numeric id of their own.
     */
    public class StockRequestListAdapter extends BaseAdapter {

        private ArrayList<StockRequestItem> mList;

        public StockRequestListAdapter(ArrayList<StockRequestItem> mList) {
            this.mList = mList;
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
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            LayoutInflater inflater = getLayoutInflater();
            View cellView = inflater.inflate(R.layout.listview_stock_request_cell, viewGroup, false);

            TextView idLabel = cellView.findViewById(R.id.stockRequestCellIDText);
            TextView statusLabel = cellView.findViewById(R.id.stockRequestCellStatusText);
            TextView shopLabel = cellView.findViewById(R.id.stockRequestCellShopText);
            StockRequestItem requestItem = (StockRequestItem)getItem(i);

            idLabel.setText("编号# " + requestItem.getStockRequestId());
            // The four known status codes each map to their own label; any other value falls
            // through to the last label.
            statusLabel.setText(requestItem.getStatus().equals("PENDING") ? "待处理" : requestItem.getStatus().equals("REJECTED") ? "拒绝" : requestItem.getStatus().equals("COMPLETED") ? "完成" : requestItem.getStatus().equals("CANCELED") ? "取消" : "未知");
            // The direction label compares the current shop id with the from-shop first and then
            // with the to-shop; a row matching neither shop gets the fallback text.
            shopLabel.setText(requestItem.getFromShopId().equals(AppGlobal.getInstance().getShop().getShopId()) ? "收到来自 " + requestItem.getToShopName() + " 的库存调配请求" :
                    requestItem.getToShopId().equals(AppGlobal.getInstance().getShop().getShopId()) ? "发送至店铺 " + requestItem.getFromShopName() + " 的库存调配请求" : "未知");

            return cellView;
        }
    }
}
