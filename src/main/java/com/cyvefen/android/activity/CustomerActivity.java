/*
 * Shows a shop's customers as a paged list that can be searched by keyword, and opens a details
 * screen when a row is tapped. searchCustomers sends one page request at a time and appends the
 * results to customerList, which the adapter reads directly. After each reply it sets a new scroll
 * listener that asks for the next page once the last row comes into view. searchButtonPress resets
 * all paging state and bumps searchGeneration, so replies from an earlier search are thrown away.
 * When the details screen returns, the matching row is replaced with the edited customer.
 */
package com.cyvefen.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.data.ShopCustomerItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerActivity extends BasicActivity {
    /**
     * Page size, sent as the request count and also used to decide whether a short page ended the
     * list.
     */
    private static final int SHOP_CUSTOMERS_PER_PAGE = 20;
    /**
     * Shared with the adapter by reference, so appending here and calling notifyDataSetChanged is
     * how new rows appear.
     */
    private ArrayList<ShopCustomerItem> customerList = new ArrayList<ShopCustomerItem>();
    private CustomerListAdapter customerListAdapter;
    private ListView customerListView;
    private View loadingListViewFooter;
    /**
     * Keyword sent with every page request. It changes only when a search is submitted, so later
     * pages use the same keyword as the first page even if the box has been edited since.
     */
    private String keywords = "";
    private LoadingIndicatorHelper loadingIndicatorHelper;
    private EditText keywordEdit;
    /**
     * Index of the page to request next; the offset sent is pageNo times the page size.
     */
    private int pageNo = 0;
    /**
     * Total number of matching customers as reported by the server, refreshed on every successful
     * reply.
     */
    private int itemCount = 0;
    private boolean loadingMore = false;
    /**
     * Becomes false once a short page arrives or all reported customers are loaded, which stops
     * the scroll listener from asking for more.
     */
    private boolean hasMore = true;
    /**
     * Incremented by each new search; a reply created under an older value is ignored.
     */
    private int searchGeneration = 0;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_customer);

        keywordEdit = (EditText) findViewById(R.id.customerKeywordEdit);

        customerListView = (ListView) findViewById(R.id.customerListView);
        // Footer is inflated once and then added or removed as the paging state changes.
        loadingListViewFooter = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);
        RelativeLayout containerLayout = (RelativeLayout) findViewById(R.id.customerContentContainer);

        loadingIndicatorHelper = new LoadingIndicatorHelper(containerLayout, getLayoutInflater());

        customerListAdapter = new CustomerListAdapter(customerList);
        customerListView.setAdapter(customerListAdapter);
        customerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer row sits at position customerList.size(), so this check keeps a tap
                // on it from being cast to a customer.
                if (position < customerList.size()) {
                    ShopCustomerItem item = (ShopCustomerItem) (parent.getItemAtPosition(position));

                    Intent intent = new Intent(CustomerActivity.this, CustomerDetailsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("customerItem", item);
                    intent.putExtras(bundle);
                    // Request code is 0; onActivityResult checks only the result code.
                    startActivityForResult(intent, 0);
                }
            }
        });

        keywordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The keyboard's search action runs the same reset-and-search path as the search
                // button.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchButtonPress(null);
                    return true;
                }
                return false;
            }
        });

        // The indicator stays up until the first reply either hides it or replaces it with an
        // empty-result message.
        loadingIndicatorHelper.showLoadingIndicator("加载中...", true);

        searchCustomers();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The details screen always finishes with RESULT_OK and the possibly edited item, so any
        // edits are copied back into the list here.
        if (resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            ShopCustomerItem result = (ShopCustomerItem) (bundle.getSerializable("customerItem"));
            for (ShopCustomerItem item : customerList) {
                // Matches on shop customer id and swaps the stored entry in place. set does not
                // change the list size, so the for-each loop can go on.
                if (result.getShopCustomerId().equals(item.getShopCustomerId())) {
                    customerList.set(customerList.indexOf(item), result);
                }
            }
            customerListAdapter.notifyDataSetChanged();
        }
    }

    private void searchCustomers() {
        // Only one request runs at a time. Calls made while one is in flight are dropped, and the
        // flag is cleared in onComplete of the current search whatever the outcome.
        if (!loadingMore) {
            loadingMore = true;
            final int generation = searchGeneration;
            ServiceAdapter serviceAdapter = new ServiceAdapter("customer/search_customers", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String result, JSONObject response) {
                    // A reply from before the latest search press returns here without touching
                    // loadingMore, because the press already reset it for the newer request.
                    if (generation != searchGeneration) {
                        return;
                    }
                    if (result.equals("SUCCESS")) {
                        try {
                            JSONObject returnData = response.getJSONObject("return_data");

                            itemCount = returnData.getInt("shop_customer_count");

                            JSONArray customerArray = returnData.getJSONArray("shop_customers");
                            for (int i = 0; i < customerArray.length(); i++) {
                                ShopCustomerItem item = new ShopCustomerItem(customerArray.getJSONObject(i));
                                customerList.add(item);
                            }

                            // Example with a server total of 45 and pages of 20: after two pages
                            // the list holds 40 and the last page was full, so more remains. The
                            // third page holds 5, which ends paging and removes the footer.
                            hasMore = customerArray.length() >= SHOP_CUSTOMERS_PER_PAGE
                                    && customerList.size() < itemCount;
                            if (hasMore) {
                                // Adding the footer only when none is present keeps it from
                                // appearing twice across pages.
                                if (customerListView.getFooterViewsCount() == 0) {
                                    customerListView.addFooterView(loadingListViewFooter);
                                }
                            } else {
                                customerListView.removeFooterView(loadingListViewFooter);
                            }

                            if (itemCount > 0) {
                                // The listener is replaced after each reply that reports any
                                // customers. It fires when the last visible position reaches the
                                // total item count, and that count includes the footer.
                                customerListView.setOnScrollListener(new AbsListView.OnScrollListener() {

                                    public void onScrollStateChanged(AbsListView view, int scrollState) {

                                    }

                                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                        if(firstVisibleItem + visibleItemCount == totalItemCount && !loadingMore && hasMore) {
                                            // The next page is derived from how many rows are
                                            // loaded; for example, 40 loaded rows give page 2 and
                                            // offset 40.
                                            pageNo = customerList.size() / SHOP_CUSTOMERS_PER_PAGE;
                                            // Extra check that the computed offset is still below
                                            // the server total.
                                            if(pageNo * SHOP_CUSTOMERS_PER_PAGE < itemCount) {
                                                searchCustomers();
                                            }
                                        }
                                    }
                                });

                                loadingIndicatorHelper.hideLoadingIndicator();
                            } else {
                                // The empty message depends on the box's text at reply time. An
                                // empty box means the shop has no customers; otherwise the message
                                // names the typed keyword.
                                if (TextUtils.isEmpty(keywordEdit.getText().toString())) {
                                    loadingIndicatorHelper.showLoadingIndicator("您暂时还没有任何客户\n（注册买家账号的顾客下单后会自动成为客户）", false);
                                } else {
                                    loadingIndicatorHelper.showLoadingIndicator("没有找到含有“" + keywordEdit.getText().toString() + "”信息的客户", false);
                                }
                            }

                            customerListAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            // Any failure while parsing the reply shows a load error, and rows
                            // added before the failure stay in the list.
                            Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }
                    // Cleared after success or failure so the next scroll or search can send a
                    // request.
                    loadingMore = false;
                }
            });

            // The shop id comes from the app-wide shop, and the offset is the page index times the
            // page size.
            serviceAdapter.execute(new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<String, Object>("keyword", keywords),
                    new Pair<String, Object>("offset", pageNo * SHOP_CUSTOMERS_PER_PAGE),
                    new Pair<String, Object>("count", SHOP_CUSTOMERS_PER_PAGE));
        }
    }

    public void backButtonPress(View view) {
        finish();
    }

    public void searchButtonPress(View view) {
        // Resets everything before the new first page: the list is emptied, the footer removed,
        // the generation bumped and the paging counters zeroed. loadingMore is cleared so
        // searchCustomers sends a request even if an older one is still pending.
        keywords = keywordEdit.getText().toString();
        customerList.clear();
        customerListView.removeFooterView(loadingListViewFooter);
        searchGeneration++;
        pageNo = 0;
        itemCount = 0;
        loadingMore = false;
        hasMore = true;
        loadingIndicatorHelper.showLoadingIndicator("搜索中...", true);
        AppGlobal.dismissKeyboard(CustomerActivity.this, keywordEdit);
        searchCustomers();
    }

    /**
     * Adapter that reads the activity's customer list directly; item ids are list positions.
     */
    public class CustomerListAdapter extends BaseAdapter {
        private ArrayList<ShopCustomerItem> mList;

        public CustomerListAdapter(ArrayList<ShopCustomerItem> list) {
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
            // A new row is inflated on every call.
            View rowView = getLayoutInflater().inflate(R.layout.listview_customer_cell, viewGroup, false);

            TextView nameText = (TextView) rowView.findViewById(R.id.customerCellNameText);
            TextView emailText = (TextView) rowView.findViewById(R.id.customerCellEmailText);
            TextView pointText = (TextView) rowView.findViewById(R.id.customerCellPointsText);

            ShopCustomerItem shopCustomerItem = (ShopCustomerItem) getItem(i);

            // A row with no name shows only the phone; otherwise it shows the name and phone
            // separated by a space.
            if (TextUtils.isEmpty(shopCustomerItem.getCustomerName())) {
                nameText.setText(shopCustomerItem.getCustomerPhone());
            } else {
                nameText.setText(shopCustomerItem.getCustomerName() + " " + shopCustomerItem.getCustomerPhone());
            }
            emailText.setText(shopCustomerItem.getCustomerEmail());
            pointText.setText(shopCustomerItem.getPoints());

            return rowView;
        }
    }
}
