/*
 * Shows a customer's point history as a paged list and opens screens that change the points or
 * exchange them for a voucher. loadLog sends one page request at a time, appends the entries to
 * pointLogList (which the adapter reads), advances pageNo and sets a new scroll listener that asks
 * for the next page at the end of the list. Any child screen that returns RESULT_OK hands back an
 * updated customer item. That item replaces the held one, and reloadLog clears the list and starts
 * again from the first page. Leaving the screen returns the latest item to the caller.
 */
package com.cyvefen.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.MenuItem;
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
import com.cyvefen.android.data.CustomerPointLogItem;
import com.cyvefen.android.data.ShopCustomerItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerPointDetailsActivity extends BasicActivity {
    /**
     * Page size, sent as the request count and also used to detect a short final page.
     */
    private static final int POINT_LOG_PER_PAGE = 20;
    /**
     * Shared with the adapter by reference, so appending and then notifying is how rows appear.
     */
    private ArrayList<CustomerPointLogItem> pointLogList = new ArrayList<CustomerPointLogItem>();
    private PointLogListAdapter pointLogListAdapter;
    private ListView pointLogListView;
    private View loadingListViewFooter;
    private LoadingIndicatorHelper loadingIndicatorHelper;

    /**
     * Latest copy of the customer. Its id selects whose log is loaded, and it is replaced by
     * results from child screens.
     */
    private ShopCustomerItem customerItem;

    /**
     * Index of the next page to request; it goes up only after a page loads successfully.
     */
    private int pageNo = 0;
    private int itemCount = 0;
    /**
     * Set while a request is pending; loadLog does nothing while it is true.
     */
    private boolean loadingMore = false;
    /**
     * Cleared once a short page arrives or all reported entries are loaded.
     */
    private boolean hasMore = true;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_customer_point_details);

        Bundle bundle = getIntent().getExtras();
        customerItem = (ShopCustomerItem) bundle.getSerializable("customerItem");

        pointLogListView = (ListView) findViewById(R.id.customerPointDetailsListView);
        loadingListViewFooter = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);
        RelativeLayout containerLayout = (RelativeLayout) findViewById(R.id.customerPointDetailsContentContainer);

        loadingIndicatorHelper = new LoadingIndicatorHelper(containerLayout, getLayoutInflater());

        pointLogListAdapter = new PointLogListAdapter(pointLogList);
        pointLogListView.setAdapter(pointLogListAdapter);

        loadLog();
    }

    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Menu for choosing a voucher type: cash or discount, plus a back entry.
        menu.setHeaderTitle("选择优惠券类型");
        // All entries share the view's id, so onContextItemSelected tells them apart by title.
        menu.add(0, view.getId(), 0, "兑换代金券");
        menu.add(0, view.getId(), 0, "兑换打折券");
        menu.add(0, view.getId(), 0, "返回");
    }

    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);

        // The chosen type is passed as the "type" extra together with the item. The back entry
        // matches neither branch and only closes the menu.
        if (item.getTitle().equals("兑换代金券")) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("customerItem", customerItem);

            Intent intent = new Intent(CustomerPointDetailsActivity.this, CreateCustomerVoucherActivity.class);
            intent.putExtra("type", "CASH");
            intent.putExtras(bundle);
            // Request code 0, the same as the point-change screens, so onActivityResult handles
            // every child screen alike.
            startActivityForResult(intent, 0);
        } else if (item.getTitle().equals("兑换打折券")) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("customerItem", customerItem);

            Intent intent = new Intent(CustomerPointDetailsActivity.this, CreateCustomerVoucherActivity.class);
            intent.putExtra("type", "DISCOUNT");
            intent.putExtras(bundle);
            startActivityForResult(intent, 0);
        }

        // Returns true for every entry, including the back entry.
        return true;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each child screen must return the updated item under "customerItem". The log is then
        // reloaded from the first page so it reflects the change.
        if (resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            customerItem = (ShopCustomerItem) (bundle.getSerializable("customerItem"));
            reloadLog();
        }
    }

    /**
     * Returns the latest item to the details screen, which keeps only its points.
     */
    public void onBackPressed() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("customerItem", customerItem);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Resets paging and empties the list before asking for the first page. loadingMore is cleared
     * so loadLog sends a request even if an earlier one is still pending.
     */
    private void reloadLog() {
        pageNo = 0;
        itemCount = 0;
        loadingMore = false;
        hasMore = true;
        pointLogList.clear();
        // Notifying here blanks the list at once instead of keeping the old rows until the reply
        // arrives.
        pointLogListAdapter.notifyDataSetChanged();
        loadLog();
    }

    private void loadLog() {
        if (!loadingMore) {
            loadingMore = true;
            ServiceAdapter serviceAdapter = new ServiceAdapter("customer_point_details/get_point_log", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String result, JSONObject response) {
                    if (result.equals("SUCCESS")) {
                        try {
                            JSONObject returnData = response.getJSONObject("return_data");

                            itemCount = returnData.getInt("point_log_count");

                            JSONArray logArray = returnData.getJSONArray("point_log");
                            for (int i = 0; i < logArray.length(); i++) {
                                CustomerPointLogItem item = new CustomerPointLogItem(logArray.getJSONObject(i));
                                pointLogList.add(item);
                            }
                            // The next request uses the following offset; for example, after two
                            // pages pageNo is 2 and the offset is 40.
                            pageNo++;

                            // Example with 25 entries in total: the first page brings 20 of 25, so
                            // more remains. The second page brings 5, which ends paging and
                            // removes the footer.
                            hasMore = logArray.length() >= POINT_LOG_PER_PAGE
                                    && pointLogList.size() < itemCount;
                            if (hasMore) {
                                // This check keeps the footer from being added twice.
                                if (pointLogListView.getFooterViewsCount() == 0) {
                                    pointLogListView.addFooterView(loadingListViewFooter);
                                }
                            } else {
                                pointLogListView.removeFooterView(loadingListViewFooter);
                            }

                            if (itemCount > 0) {
                                // Set again after each reply that reports entries. It triggers
                                // when the last visible position reaches the total count, and that
                                // count includes the footer.
                                pointLogListView.setOnScrollListener(new AbsListView.OnScrollListener() {

                                    public void onScrollStateChanged(AbsListView view, int scrollState) {

                                    }

                                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                        if(firstVisibleItem + visibleItemCount == totalItemCount && !loadingMore && hasMore) {
                                            // pageNo is the next page and advances only when a
                                            // page loads. The request is sent only if its offset
                                            // is still below the server total.
                                            if(pageNo * POINT_LOG_PER_PAGE < itemCount) {
                                                loadLog();
                                            }
                                        }
                                    }
                                });

                                loadingIndicatorHelper.hideLoadingIndicator();
                            } else {
                                // With zero entries, the list area is replaced by an empty-history
                                // message.
                                loadingIndicatorHelper.showLoadingIndicator("顾客暂时还没有积分记录", false);
                            }

                            pointLogListAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            // A parse failure shows a load error. Entries added before the failure
                            // stay in the list, and pageNo is not advanced.
                            Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }

                    // Cleared in every outcome so that scrolling or a reload can send another
                    // request.
                    loadingMore = false;
                }
            });

            // The offset is pageNo times the page size, and the customer is selected by its shop
            // customer id.
            serviceAdapter.execute(new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<String, Object>("shop_customer_id", customerItem.getShopCustomerId()),
                    new Pair<String, Object>("offset", pageNo * POINT_LOG_PER_PAGE),
                    new Pair<String, Object>("count", POINT_LOG_PER_PAGE));
        }
    }

    public void backButtonPress(View view) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("customerItem", customerItem);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Opens the point change screen in increase mode; the decrease handler differs only in the
     * "mode" value.
     */
    public void increaseButtonPress(View view) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("customerItem", customerItem);
        bundle.putString("mode", "increase");

        Intent intent = new Intent(CustomerPointDetailsActivity.this, ChangeCustomerPointActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 0);
    }

    public void decreaseButtonPress(View view) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("customerItem", customerItem);
        bundle.putString("mode", "decrease");

        Intent intent = new Intent(CustomerPointDetailsActivity.this, ChangeCustomerPointActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 0);
    }

    public void voucherButtonPress(View view) {
        // The view is registered only for this call, so it is not left with a long-press menu.
        registerForContextMenu(view);
        openContextMenu(view);
        unregisterForContextMenu(view);
    }

    /**
     * Adapter over the point log list. Item ids are list positions, and a new row is inflated on
     * every call.
     */
    public class PointLogListAdapter extends BaseAdapter {
        private ArrayList<CustomerPointLogItem> mList;

        public PointLogListAdapter(ArrayList<CustomerPointLogItem> list) {
            mList = list;
        }

        public int getCount() {
            return mList.size();
        }

        public Object getItem(int i) {
            return mList.get(i);
        }

        public long getItemId(int i) {
            return i;
        }

        public View getView(int i, View view, ViewGroup viewGroup) {
            View rowView = getLayoutInflater().inflate(R.layout.listview_customer_point_log_cell, viewGroup, false);

            TextView dateText = (TextView) rowView.findViewById(R.id.customerPointLogCellDateText);
            TextView notesText = (TextView) rowView.findViewById(R.id.customerPointLogCellNotesText);
            TextView pointsText = (TextView) rowView.findViewById(R.id.customerPointLogCellPointsText);
            TextView balanceText = (TextView) rowView.findViewById(R.id.customerPointLogCellBalanceText);

            CustomerPointLogItem item = (CustomerPointLogItem) (getItem(i));

            // Each row shows the log item's time, notes, point value and balance exactly as the
            // item gives them.
            dateText.setText(item.getLogTime());
            notesText.setText(item.getNotes());
            pointsText.setText(item.getPointValue());
            balanceText.setText(item.getBalance());

            return rowView;
        }
    }
}
