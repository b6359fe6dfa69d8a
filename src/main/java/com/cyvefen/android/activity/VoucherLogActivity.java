/*
 * Shows the current shop's voucher usage log as a list that loads one page of 20 entries at a time
 * as the user scrolls. onCreate binds an adapter to the shared voucherLogList and requests the
 * first page. Each response appends its entries, updates the server's total count, shows or hides
 * the loading footer, and installs a scroll listener that advances pageNo and requests the next
 * page. The loadingMore flag keeps to one request at a time, and hasMore with itemCount stops
 * paging once everything has arrived.
 */
package com.cyvefen.android.activity;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.data.VoucherLogItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoucherLogActivity extends BasicActivity {
    /**
     * Page size, used for the request's offset and count and to judge whether a short page was the
     * last one.
     */
    private static final int VOUCHER_LOG_PER_PAGE = 20;

    /**
     * The adapter is given this same list object, so entries appended here appear once
     * notifyDataSetChanged is called.
     */
    private ArrayList<VoucherLogItem> voucherLogList = new ArrayList<>();
    private VoucherLogListAdapter voucherLogListAdapter;
    private View loadingListViewFooter;
    private ListView voucherLogListView;
    private LoadingIndicatorHelper loadingIndicatorHelper;

    /**
     * Zero-based page index; the request offset is pageNo * 20, so page 2 asks for entries 40 to
     * 59.
     */
    private int pageNo = 0;
    /**
     * Total number of log entries reported by the server, refreshed on every successful response.
     */
    private int itemCount = 0;
    /**
     * True while a request is in flight; set before sending and cleared in every branch of the
     * callback.
     */
    private boolean loadingMore = false;
    private boolean hasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voucher_log);

        voucherLogListView = findViewById(R.id.voucherLogListView);
        // Inflated once with no parent so the same view can be added and removed as the list
        // footer.
        loadingListViewFooter = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.voucherLogContentContainer), getLayoutInflater());
        voucherLogListAdapter = new VoucherLogListAdapter(voucherLogList);
        voucherLogListView.setAdapter(voucherLogListAdapter);

        loadVoucherLog();
    }

    private void loadVoucherLog() {
        // A second call made while a page is still loading is ignored, so scroll events cannot
        // fire duplicate requests.
        if (!loadingMore) {
            loadingMore = true;

            // The offset is computed from pageNo when execute is called, so pageNo must already be
            // advanced before this method runs.
            new ServiceAdapter("voucher_log/get_voucher_log", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String responseStatusString, JSONObject responseObject) {
                    if (responseStatusString.equals("SUCCESS")) {
                        try {
                            JSONObject resultObject = responseObject.getJSONObject("return_data");

                            itemCount = resultObject.getInt("voucher_log_count");

                            JSONArray voucherLogArray = resultObject.getJSONArray("voucher_log");

                            for (int i = 0; i < voucherLogArray.length(); i++) {
                                VoucherLogItem item = new VoucherLogItem(voucherLogArray.getJSONObject(i));
                                voucherLogList.add(item);
                            }

                            // A full page plus fewer items than the total means more remain; with
                            // 45 entries, the second page gives 20 items and 40 < 45, while the
                            // third gives only 5, so paging stops.
                            hasMore = voucherLogArray.length() >= VOUCHER_LOG_PER_PAGE && voucherLogList.size() < itemCount;

                            if (hasMore) {
                                // Adding the footer only when none exists keeps it from being
                                // added again on later pages.
                                if (voucherLogListView.getFooterViewsCount() == 0) {
                                    voucherLogListView.addFooterView(loadingListViewFooter);
                                }
                            } else {
                                voucherLogListView.removeFooterView(loadingListViewFooter);
                            }

                            if (itemCount > 0) {
                                // The listener is replaced after each successful page, and its
                                // checks read the current pageNo, hasMore and loadingMore.
                                voucherLogListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(AbsListView view, int scrollState) {

                                    }

                                    @Override
                                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                        // The end of the list is reached when the last visible row
                                        // is the last row, footer included.
                                        if (firstVisibleItem + visibleItemCount == totalItemCount && !loadingMore && hasMore) {
                                            pageNo++;

                                            // Guards against asking past the total; for example,
                                            // with pageNo now 2 and 45 entries, 40 < 45, so the
                                            // third page is requested.
                                            if (pageNo * VOUCHER_LOG_PER_PAGE < itemCount) {
                                                loadVoucherLog();
                                            }
                                        }
                                    }
                                });

                                loadingIndicatorHelper.hideLoadingIndicator();
                            } else {
                                // A zero total shows the empty-log message in place of the list.
                                loadingIndicatorHelper.showLoadingIndicator("暂时没有优惠券消费记录", false);
                            }

                            voucherLogListAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            // Steps back the page advanced by the scroll listener, so the next
                            // scroll to the end asks for the same offset again; page 0 stays at 0.
                            if (pageNo > 0) pageNo--;
                            Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (pageNo > 0) pageNo--;
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }

                    loadingMore = false;
                }
            }).execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                       new Pair<>("offset", pageNo * VOUCHER_LOG_PER_PAGE),
                       new Pair<>("count", VOUCHER_LOG_PER_PAGE));
        }
    }

    public void backButtonPress(View view) {
        finish();
    }

    public class VoucherLogListAdapter extends BaseAdapter {
        private ArrayList<VoucherLogItem> mList;

        public VoucherLogListAdapter(ArrayList<VoucherLogItem> list) {
            mList = list;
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
            View listCell = getLayoutInflater().inflate(R.layout.listview_voucher_log_cell, viewGroup, false);

            TextView discountAmountText = listCell.findViewById(R.id.voucherLogCellDiscountAmountText);
            TextView logTimeText = listCell.findViewById(R.id.voucherLogCellLogTimeText);
            TextView voucherCodeText = listCell.findViewById(R.id.voucherLogCellCodeText);

            VoucherLogItem item = (VoucherLogItem) getItem(i);

            // Shows the order number, the currency symbol looked up from the item's currency code
            // and the discount amount passed through AppGlobal.trimFloatZero.
            discountAmountText.setText("订单#" + item.getOrderId() + " 折扣 " + AppGlobal.getInstance().getCurrencyByCode(item.getCurrency()).getCurrencySymbol() + AppGlobal.trimFloatZero(item.getDiscountAmount()));
            logTimeText.setText(item.getLogTime());
            voucherCodeText.setText("优惠码 " + item.getVoucherCode());

            return listCell;
        }
    }
}
