/*
 * Loads the shop's voucher usage log from the service one page at a time and shows it in a list,
 * fetching the next page when the user scrolls to the end. loadVoucherLog is the single request
 * path, guarded by the loadingMore flag. Its callback appends parsed items to voucherLogList,
 * which the adapter reads directly, updates itemCount and hasMore, shows or removes the loading
 * footer and installs the scroll listener. That listener advances pageNo and calls loadVoucherLog
 * again, which turns pageNo into an offset.
 */
package com.cyvefen.android.activity.marketing;

import android.os.Bundle;
import android.text.TextUtils;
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
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.VoucherLogItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoucherLogActivity extends BasicActivity {


    /**
     * Page size sent as "count"; together with pageNo it sets the offset, so page 2 requests
     * offset 40.
     */
    private static final int VOUCHER_LOG_PER_PAGE = 20;

    /**
     * The adapter holds this same list instance, so appending here and then calling
     * notifyDataSetChanged is how new rows appear; items are only ever appended.
     */
    private ArrayList<VoucherLogItem> voucherLogList = new ArrayList<VoucherLogItem>();
    private VoucherLogListAdapter voucherLogListAdapter;
    private ListView voucherLogListView;
    /**
     * Inflated once so the same instance can be added and later removed by reference.
     */
    private View loadingListViewFooter;
    private LoadingIndicatorHelper loadingIndicatorHelper;
    /**
     * Zero-based page index; it advances only from the scroll listener, before the next request is
     * built, and steps back if that request does not succeed.
     */
    private int pageNo = 0;
    /**
     * Total reported by the server on each successful page; it decides whether more pages exist
     * and whether the empty-state message is shown.
     */
    private int itemCount = 0;
    /**
     * Set before a request starts and cleared at the end of its callback on every path, so only
     * one request runs at a time.
     */
    private boolean loadingMore = false;
    /**
     * Starts true so the first page is always requested; the scroll listener stops loading once a
     * page clears it.
     */
    private boolean hasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_voucher_log);

        voucherLogListView = (ListView)findViewById(R.id.voucherLogListView);
        loadingListViewFooter = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.voucherLogContentContainer), getLayoutInflater());

        voucherLogListAdapter = new VoucherLogListAdapter(voucherLogList);
        voucherLogListView.setAdapter(voucherLogListAdapter);

        loadVoucherLog();

    }

    /**
     * Requests the page at pageNo unless a request is already running. The offset is computed when
     * the call is made, so pageNo must already hold the wanted page.
     */
    private void loadVoucherLog()
    {
        if ( !loadingMore )
        {
            loadingMore = true;
            new ServiceAdapter("voucher_log/get_voucher_log", true,
                    new ServiceAdapter.Listener() {
                        public void onComplete(String result, JSONObject json) {
                            if ( result.equals("SUCCESS") )
                            {
                                try {
                                    JSONObject returnDataJSON = json.getJSONObject("return_data");
                                    itemCount = returnDataJSON.getInt("voucher_log_count");
                                    JSONArray voucherLogArray = returnDataJSON.getJSONArray("voucher_log");
                                    VoucherLogItem voucherLogItem;
                                    for ( int i = 0; i < voucherLogArray.length(); i++ )
                                    {
                                        voucherLogItem = new VoucherLogItem(voucherLogArray.getJSONObject(i));
                                        voucherLogList.add(voucherLogItem);
                                    }
                                    // More pages exist only if this page was full and not all items are loaded yet
                                    hasMore = (voucherLogArray.length() >= VOUCHER_LOG_PER_PAGE && voucherLogList.size() < itemCount);
                                    if ( hasMore )
                                    {
                                        // The count check keeps the footer from being added a
                                        // second time when later pages also report more.
                                        if ( voucherLogListView.getFooterViewsCount() == 0 )
                                        {
                                            voucherLogListView.addFooterView(loadingListViewFooter);
                                        }
                                    }
                                    else
                                    {
                                        voucherLogListView.removeFooterView(loadingListViewFooter);
                                    }
                                    // With a total of zero the helper shows the empty-state
                                    // message, and no scroll listener is installed.
                                    if ( itemCount > 0 )
                                    {
                                        // Each successful load with items installs a new listener
                                        // that replaces the previous one; every listener reads the
                                        // activity's fields, so they all behave the same.
                                        voucherLogListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                            @Override
                                            public void onScrollStateChanged(AbsListView absListView, int i) {}

                                            @Override
                                            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                                // Fires only when the last row is on screen, no
                                                // request is running and the last page said more
                                                // remain.
                                                if ( firstVisibleItem+visibleItemCount == totalItemCount && !loadingMore && hasMore )
                                                {
                                                    // Example with itemCount 45: page 0 returns 20 items
                                                    // and hasMore is true. A scroll sets pageNo to 1
                                                    // and, since 20 < 45, loads offset 20. That page
                                                    // brings the total to 40, so pageNo becomes 2 and,
                                                    // since 40 < 45, offset 40 is loaded. It returns 5
                                                    // items, and 5 < 20 clears hasMore.
                                                    pageNo ++;
                                                    if (pageNo * VOUCHER_LOG_PER_PAGE < itemCount) {
                                                        loadVoucherLog();
                                                    }
                                                }
                                            }
                                        });
                                        loadingIndicatorHelper.hideLoadingIndicator();
                                    }
                                    else
                                    {
                                        loadingIndicatorHelper.showLoadingIndicator("暂时没有优惠券消费记录", false);
                                    }
                                    voucherLogListAdapter.notifyDataSetChanged();
                                } catch (Exception e) {
                                    // Items added before a parse error stay in the list, so the
                                    // adapter is notified on this path too.
                                    voucherLogListAdapter.notifyDataSetChanged();
                                    Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                                }

                            }
                            else
                            {
                                Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                                // Stepping back lets the next scroll retry the same offset; the
                                // first page stays at zero.
                                if ( pageNo > 0 )
                                {
                                    pageNo --;
                                }
                            }
                            // Runs after both the success and failure branches, since the parse
                            // error is caught above.
                            loadingMore = false;
                        }
                    }).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair("offset", pageNo * VOUCHER_LOG_PER_PAGE),
                    new Pair("count", VOUCHER_LOG_PER_PAGE));
        }
    }

    public void backButtonPress(View v) {
        finish();
    }

    /**
     * Adapter over the shared voucher list; each row's position doubles as its id.
     */
    public class VoucherLogListAdapter extends BaseAdapter {

        private ArrayList<VoucherLogItem> mList;

        public VoucherLogListAdapter (ArrayList<VoucherLogItem> list) {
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

            // A fresh cell is inflated on every call and convertView is ignored.
            View voucherLogCellView = getLayoutInflater().inflate(R.layout.listview_voucher_log_cell, parent, false);

            TextView discountAmountText = (TextView)voucherLogCellView.findViewById(R.id.voucherLogCellDiscountAmountText);
            TextView logTimeText = (TextView)voucherLogCellView.findViewById(R.id.voucherLogCellLogTimeText);
            TextView codeText = (TextView)voucherLogCellView.findViewById(R.id.voucherLogCellCodeText);

            VoucherLogItem voucherLogItem = (VoucherLogItem)getItem(position);
            // The amount-only text is the default. Type POS_SALE prefixes the sale number and
            // ONLINE_ORDER prefixes the order id. Any other type keeps the default, and a missing
            // type falls back to the order id when one is present.
            discountAmountText.setText("折扣 " + AppGlobal.getLocalizedPriceWithCurrencySymbol(voucherLogItem.getCurrency(), voucherLogItem.getDiscountAmount()));
            if(!TextUtils.isEmpty(voucherLogItem.getType())){
                if(voucherLogItem.getType().equals("POS_SALE")) {
                    discountAmountText.setText("收银销售单#" + voucherLogItem.getSaleNumber() + " 折扣 " + AppGlobal.getLocalizedPriceWithCurrencySymbol(voucherLogItem.getCurrency(), voucherLogItem.getDiscountAmount()));
                }else if(voucherLogItem.getType().equals("ONLINE_ORDER")){
                    discountAmountText.setText("订单#" + voucherLogItem.getOrderId() + " 折扣 " + AppGlobal.getLocalizedPriceWithCurrencySymbol(voucherLogItem.getCurrency(), voucherLogItem.getDiscountAmount()));
                }
            }else{
                if(!TextUtils.isEmpty(voucherLogItem.getOrderId())){
                    discountAmountText.setText("订单#" + voucherLogItem.getOrderId() + " 折扣 " + AppGlobal.getLocalizedPriceWithCurrencySymbol(voucherLogItem.getCurrency(), voucherLogItem.getDiscountAmount()));
                }
            }

            logTimeText.setText(voucherLogItem.getLogTime());
            // The voucher code is shown with a fixed label prefix.
            codeText.setText("优惠码 " + voucherLogItem.getVoucherCode());

            return voucherLogCellView;
        }
    }
}
