/*
 * Shows a customer's point history as a paged list and offers point changes and voucher
 * redemption. loadLog requests one page of 20 entries from offset pageNo times 20, appends the
 * parsed entries to pointLogList, and installs a scroll listener that calls loadLog again once the
 * last row is on screen. The point change and voucher screens are opened with request code 0. Any
 * RESULT_OK reply replaces the held customer item and has reloadLog start again from the first
 * page. Leaving the screen returns the current item to the caller with RESULT_OK.
 */
package com.cyvefen.android.activity.customer;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.LayoutInflater;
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
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.CustomerPointLogItem;
import com.cyvefen.android.data.ShopCustomerItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerPointDetailsActivity extends BasicActivity {

    // Constants
    // ********************
    private static final int POINT_LOG_PER_PAGE = 20;

    // Variables
    // ********************
    private ShopCustomerItem customerItem;

    /**
     * This list is owned by the activity and handed by reference to the adapter, so entries added
     * here appear once notifyDataSetChanged is called. reloadLog clears it in place rather than
     * replacing it, which keeps the adapter on the same list.
     */
    private ArrayList<CustomerPointLogItem> pointLogList = new ArrayList<>();
    /**
     * pageNo is the zero-based page to request next and itemCount is the server's total.
     * loadingMore blocks a second request while one is pending, and hasMore says whether further
     * pages may exist.
     */
    private int pageNo = 0;
    private int itemCount = 0;
    private boolean loadingMore = false;
    private boolean hasMore = true;

    private LoadingIndicatorHelper loadingIndicatorHelper;

    // Controls
    // ********************
    private ListView pointLogListView;
    private PointLogListAdapter pointLogListAdapter;
    /**
     * The footer is inflated once and reused. It is attached only while hasMore is true, and the
     * footer count check keeps it from being added twice.
     */
    private View loadingListViewFooter;

    //***********************************************************
    // Life Cycle
    //***********************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Launch Boilerplate
        // ********************
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_point_details);

        // Variables
        // ********************
        customerItem = (ShopCustomerItem) getIntent().getExtras().getSerializable("customerItem");

        // Controls
        // ********************
        pointLogListView = findViewById(R.id.customerPointDetailsListView);
        loadingListViewFooter = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);

        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.customerPointDetailsContentContainer), getLayoutInflater());

        // Control Events + Properties
        // ********************
        pointLogListAdapter = new PointLogListAdapter(pointLogList);
        pointLogListView.setAdapter(pointLogListAdapter);

        // Load Point Log
        // ********************
        loadLog();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The item titles also serve as identifiers, because onContextItemSelected compares
        // titles, so these strings and the ones checked there must stay identical. All three items
        // share the id of the pressed view.
        menu.setHeaderTitle("选择优惠券类型");
        menu.add(0, v.getId(), 0, "兑换代金券");
        menu.add(0, v.getId(), 0, "兑换打折券");
        menu.add(0, v.getId(), 0, "返回");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        // Only the first two titles open a screen; the third matches neither branch and just
        // closes the menu. Both open the voucher creator with request code 0 and differ only in
        // the type extra, CASH or DISCOUNT.
        if (item.getTitle().equals("兑换代金券")) {
            // redeem cash voucher
            // Append the Customer Item
            Bundle b = new Bundle();
            b.putSerializable("customerItem", customerItem);

            // Prepare Intent
            Intent intent = new Intent(this, CreateCustomerVoucherActivity.class);
            intent.putExtra("type", "CASH");
            intent.putExtras(b);

            // Open the Activity for Result
            startActivityForResult(intent, 0);
        }
        if (item.getTitle().equals("兑换打折券")) {
            // redeem discount voucher
            // Append the Customer Item
            Bundle b = new Bundle();
            b.putSerializable("customerItem", customerItem);

            // Prepare Intent
            Intent intent = new Intent(this, CreateCustomerVoucherActivity.class);
            intent.putExtra("type", "DISCOUNT");
            intent.putExtras(b);

            // Open the Activity for Result
            startActivityForResult(intent, 0);
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is not checked, because the point change screens and the voucher creator all
        // use 0. Any RESULT_OK reply is taken to carry the updated customer item, which replaces
        // the held one, and then the log is fetched again from the start.
        if (resultCode == RESULT_OK) {
            ShopCustomerItem result = (ShopCustomerItem) data.getExtras().getSerializable("customerItem");
            customerItem = result;

            // Reload the Log
            reloadLog();
        }
    }

    /**
     * Same result as backButtonPress. CustomerDetailsActivity copies the points from this item in
     * its ACTIVITY_CUSTOMER_POINT_DETAILS branch.
     */
    @Override
    public void onBackPressed() {
        // Append the ShopCustomerItem
        Bundle b = new Bundle();
        b.putSerializable("customerItem", customerItem);

        // Prepare the Return Intent
        Intent intent = new Intent();
        intent.putExtras(b);

        // Return
        setResult(RESULT_OK, intent);

        // Finish the Activity
        finish();
    }

    //***********************************************************
    // Methods
    //***********************************************************
    private void reloadLog() {
        // Reload Log
        pageNo = 0;
        // The paging state goes back to its starting values so the next request asks for offset 0.
        // loadingMore must be cleared, because loadLog does nothing while it is true.
        itemCount = 0;
        loadingMore = false;
        hasMore = true;
        // The list is cleared and the adapter notified before the request, so old rows disappear
        // at once instead of staying until the first page arrives.
        pointLogList.clear();
        pointLogListAdapter.notifyDataSetChanged();

        // Now Load the Log
        loadLog();
    }

    /**
     * loadingMore keeps one page request pending at a time, so a call made during a pending
     * request, such as one from a scroll event, is ignored. The completion callback resets the
     * flag whatever the outcome. The offset is computed when execute is called, so it uses pageNo
     * as it stands before this page arrives.
     */
    private void loadLog() {
        if (!loadingMore) {
            loadingMore = true;
            new ServiceAdapter("customer_point_details/get_point_log", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String result, JSONObject returnData) {
                    if (result.equals("SUCCESS")) {
                        try {
                            // Parse JSON to List
                            JSONObject data = returnData.getJSONObject("return_data");
                            itemCount = data.getInt("point_log_count");

                            JSONArray log = data.getJSONArray("point_log");
                            for (int i = 0; i < log.length(); i++) {
                                CustomerPointLogItem item = new CustomerPointLogItem(log.getJSONObject(i));
                                pointLogList.add(item);
                            }
                            // pageNo advances only after a page is parsed without error. A failed
                            // request leaves it unchanged, so the next attempt asks for the same
                            // offset.
                            pageNo++;

                            // Update Has More
                            hasMore = log.length() >= POINT_LOG_PER_PAGE && pointLogList.size() < itemCount;
                            // Paging stops on a short page or on reaching the total. With a total
                            // of 40, the second page brings the list to 40 entries: that page has
                            // 20 rows, but 40 is not below 40, so hasMore is false and the footer
                            // is removed.
                            if (hasMore) {
                                if (pointLogListView.getFooterViewsCount() == 0) {
                                    pointLogListView.addFooterView(loadingListViewFooter);
                                }
                            } else {
                                pointLogListView.removeFooterView(loadingListViewFooter);
                            }

                            // Process ListView Scroll Listener
                            if (itemCount > 0) {

                                // A new scroll listener replaces the old one after each successful
                                // page. When the total is zero, no new listener is set and the
                                // indicator shows the no-history message instead of being hidden.
                                pointLogListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                                    }

                                    @Override
                                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                        // Check Bottom of List View
                                        if (firstVisibleItem + visibleItemCount == totalItemCount) {
                                            // Hit Bottom of the List View

                                            // Load More Log
                                            if (!loadingMore && hasMore) {

                                                // Check
                                                if (pageNo * POINT_LOG_PER_PAGE < itemCount) {
                                                    // pageNo advances only when a page loads. With a
                                                    // total of 45 and two pages loaded, pageNo is 2
                                                    // and offset 40 < 45, so a third page is fetched.
                                                    loadLog();
                                                }
                                            }
                                        }
                                    }
                                });

                                loadingIndicatorHelper.hideLoadingIndicator();
                            } else {
                                loadingIndicatorHelper.showLoadingIndicator("顾客暂时还没有积分记录", false);
                            }

                            // Notify Adapter
                            pointLogListAdapter.notifyDataSetChanged();

                        } catch (Exception e) {
                            // A JSON error and a non-SUCCESS result show the same toast, and in
                            // both cases pageNo keeps its earlier value.
                            Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }

                    // Reset Loading Flag
                    loadingMore = false;
                }
            }).execute(
                new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<>("shop_customer_id", customerItem.getShopCustomerId()),
                new Pair<>("offset", pageNo * POINT_LOG_PER_PAGE),
                new Pair<>("count", POINT_LOG_PER_PAGE)
            );
        }
    }

    /**
     * The adapter reads the activity's list by reference, so its count follows pointLogList after
     * each notifyDataSetChanged. Item ids are the positions. Each getView call inflates a new cell
     * and fills date, notes, points and balance from the entry at that position.
     */
    public class PointLogListAdapter extends BaseAdapter {
        private ArrayList<CustomerPointLogItem> mList;

        public PointLogListAdapter(ArrayList<CustomerPointLogItem> list) {
            mList = list;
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
            LayoutInflater inflater = getLayoutInflater();
            convertView = inflater.inflate(R.layout.listview_customer_point_log_cell, parent, false);
            TextView logTimeText = convertView.findViewById(R.id.customerPointLogCellDateText);
            TextView notesText = convertView.findViewById(R.id.customerPointLogCellNotesText);
            TextView pointText = convertView.findViewById(R.id.customerPointLogCellPointsText);
            TextView balanceText = convertView.findViewById(R.id.customerPointLogCellBalanceText);

            CustomerPointLogItem item = (CustomerPointLogItem) getItem(position);

            // Date
            logTimeText.setText(item.getLogTime());

            // Notes
            notesText.setText(item.getNotes());

            // Point
            pointText.setText(item.getPointValue());

            // Balance
            balanceText.setText(item.getBalance());

            return convertView;
        }
    }

    //***********************************************************
    // Event
    //***********************************************************
    public void backButtonPress(View view) {
        // Append the ShopCustomerItem
        Bundle b = new Bundle();
        b.putSerializable("customerItem", customerItem);

        // Prepare the Return Intent
        Intent intent = new Intent();
        intent.putExtras(b);

        // Return
        setResult(RESULT_OK, intent);

        // Finish the Activity
        finish();
    }

    /**
     * Opens ChangeCustomerPointActivity with the item and mode increase; decreaseButtonPress
     * differs only in its mode. Both use request code 0, so their RESULT_OK replies go through the
     * same reload path in onActivityResult.
     */
    public void increaseButtonPress(View view) {
        // Append the Customer Item
        Bundle b = new Bundle();
        b.putSerializable("customerItem", customerItem);
        b.putString("mode", "increase");

        // Prepare Intent
        Intent intent = new Intent(this, ChangeCustomerPointActivity.class);
        intent.putExtras(b);

        // Open the Activity for Result
        startActivityForResult(intent, 0);
    }

    public void decreaseButtonPress(View view) {
        // Append the Customer Item
        Bundle b = new Bundle();
        b.putSerializable("customerItem", customerItem);
        b.putString("mode", "decrease");

        // Prepare Intent
        Intent intent = new Intent(this, ChangeCustomerPointActivity.class);
        intent.putExtras(b);

        // Open the Activity for Result
        startActivityForResult(intent, 0);
    }

    /**
     * Registering, opening and unregistering in one call shows the voucher menu on a normal tap.
     * Afterwards the button has no long-press menu.
     */
    public void voucherButtonPress(View view) {
        registerForContextMenu(view);
        openContextMenu(view);
        unregisterForContextMenu(view);
    }
}
