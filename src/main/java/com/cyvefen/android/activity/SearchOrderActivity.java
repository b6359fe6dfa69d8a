/*
 * Searches the shop's orders by keyword and lists them in pages of ORDERS_PER_PAGE, loading the
 * first page with an empty keyword when the screen opens. searchButtonPress resets paging state
 * and advances searchSerial; searchOrders sends one page request at a time, guarded by
 * loadingMore, then appends the parsed orders, recomputes hasMore and the footer, and sets a
 * scroll listener. The listener advances pageNo and asks for the next page once the last row is on
 * screen, and a failed page steps pageNo back. Replies sent under an older serial are ignored.
 */
package com.cyvefen.android.activity;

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
import com.cyvefen.android.OrderListAdapter;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.data.OrderItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchOrderActivity extends BasicActivity {
	// Const
	private static final int ORDERS_PER_PAGE = 20;

	// Widgets
	private ListView orderListView;
	private EditText keywordEdit;
	private View loadingListViewFooter;
	private LoadingIndicatorHelper loadingIndicatorHelper;

	// Data
	private ArrayList<OrderItem> orderList = new ArrayList<OrderItem>();
	private OrderListAdapter orderListAdapter;

	// Data
	private String keywords = "";
	/**
	 * pageNo is the page being requested, advanced before the request is sent, so the offset is
	 * pageNo * ORDERS_PER_PAGE; itemCount is the order total the server reports.
	 */
	private int pageNo = 0, itemCount = 0;
	private boolean loadingMore = false, hasMore = true;
	/**
	 * Advanced by every new search, so replies to requests from an earlier search are ignored.
	 */
	private int searchSerial = 0;

	// ============
	// Events
	// ============

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_order);

		// Get widget references
		orderListView = (ListView) findViewById(R.id.searchOrderListView);
		loadingListViewFooter = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);
		loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.searchOrderContentContainer), getLayoutInflater());
		keywordEdit = (EditText) findViewById(R.id.searchOrderKeywordEdit);

		// List Item Adapter
		orderListAdapter = new OrderListAdapter(this, orderList);
		orderListView.setAdapter(orderListAdapter);
		orderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// A tap on the footer row gives a position equal to orderList.size() and is
				// skipped.
				if (arg2 < orderList.size()) {
					OrderItem orderItem = (OrderItem)arg0.getItemAtPosition(arg2);
	        		Intent intent = new Intent(SearchOrderActivity.this, OrderDetailsActivity.class);
	        		Bundle bundle = new Bundle();
	        		bundle.putSerializable("orderItem", orderItem);
	        		intent.putExtras(bundle);
	        		startActivityForResult(intent, 90);
				}
			}
		});

        // Disable loading indicator
        loadingIndicatorHelper.hideLoadingIndicator();

        // Keywords edit events
        keywordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                	searchButtonPress(null);
                    return true;
                }
                return false;
            }
        });

		// Load data
        loadingIndicatorHelper.showLoadingIndicator("加载中...", true);
		// keywords is still empty here, so the first page lists orders with no keyword filter.
		searchOrders();
	}

	// Search orders
	private void searchOrders() {
		// Drops the call while a page is pending, so repeated scroll events send at most one
		// request.
		if (!loadingMore) {
			loadingMore = true;
			final int requestSerial = searchSerial;

			// Create service adapter for connection
	    	new ServiceAdapter("search_order/search_orders", true, new ServiceAdapter.Listener() {
	    		@Override
	    		public void onComplete(String status, JSONObject rootObject) {
	    	   	 	// A reply to a request sent before the last search is dropped without touching
	    	   	 	// shared state, loadingMore included.
	    	   	 	if (requestSerial != searchSerial)
	    	   	 		return;
	    	   	 	// Process the result
	    	   	 	if (status.equals("SUCCESS")) {
	    	   	 		// Get data from the result
	    	   	 		try {
	    	   	 			JSONObject dataObject = rootObject.getJSONObject("return_data");
	    	   	 			// The total count drives both hasMore and the scroll check against
	    	   	 			// pageNo * ORDERS_PER_PAGE.
	    	   	 			itemCount = dataObject.getInt("order_count");
	    	    			JSONArray ordersObject = dataObject.getJSONArray("orders");
	        	        	for (int i = 0; i < ordersObject.length(); i++) {
	        	        		OrderItem order = new OrderItem(ordersObject.getJSONObject(i));
	        	        		orderList.add(order);
	        	        	}

	        	        	// Has more
	        	        	hasMore = ordersObject.length() >= ORDERS_PER_PAGE && orderList.size() < itemCount;

	        	        	// Add loading footer
	        	        	if (hasMore) {
		        	        	// Added only when absent, so later pages do not stack a second
		        	        	// footer.
		        	        	if (orderListView.getFooterViewsCount() == 0) {
		        	        		orderListView.addFooterView(loadingListViewFooter);
		        	        	}
	        	        	} else {
	        	        		orderListView.removeFooterView(loadingListViewFooter);
	        	        	}

		        	    	// Set scroll listener
	        	        	orderListView.setOnScrollListener(new AbsListView.OnScrollListener() {
	        	        	    public void onScrollStateChanged(AbsListView view, int scrollState) {
	        	        	        // Don't take any action on changed
	        	        	    }
	        	        	    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	        	        	        if (firstVisibleItem + visibleItemCount == totalItemCount && !loadingMore && hasMore) {
	        	        	        	// Advancing first makes the request use the next offset:
	        	        	        	// with 45 orders, pageNo 1 becomes 2 and 40 < 45 sends
	        	        	        	// offset 40; with exactly 40 orders, 40 is not below 40
	        	        	        	// and nothing is sent.
	        	        	        	pageNo ++;
	        	        	        	if (pageNo * ORDERS_PER_PAGE < itemCount)
	        	        	        		searchOrders();
	        	        	        }
	        	        	    }
	        	        	});

	        	        	// Set scroll listener
	        	        	if (itemCount > 0) {
	        	        		orderListView.setOnScrollListener(new AbsListView.OnScrollListener() {
	        	        	    public void onScrollStateChanged(AbsListView view, int scrollState) {
	        	        	        // Don't take any action on changed
	        	        	    }
	        	        	    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	        	        	        if (firstVisibleItem + visibleItemCount == totalItemCount && !loadingMore && hasMore) {
	        	        	        	pageNo ++;
	        	        	        	if (pageNo * ORDERS_PER_PAGE < itemCount)
	        	        	        		searchOrders();
	        	        	        }
	        	        	    }
	        	        	});

		            	        // Disable loading indicator
		        	        	loadingIndicatorHelper.hideLoadingIndicator();
	        	        	} else {
		        	        	// With zero orders, an empty keyword field shows the no-orders-yet
		        	        	// message, otherwise a no-match message naming the keyword.
		        	        	if (TextUtils.isEmpty(keywordEdit.getText().toString()))
		        	        		loadingIndicatorHelper.showLoadingIndicator("目前没有任何订单", false);
		        	        	else
		        	        		loadingIndicatorHelper.showLoadingIndicator("没有找到含有“" + keywordEdit.getText().toString() + "”的订单", false);
	        	        	}

	                		orderListAdapter.notifyDataSetChanged();
	    	   	 		} catch (Exception e) {
	    					Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
	    					loadingIndicatorHelper.hideLoadingIndicator();
	    					// Undoes the advance the scroll listener made, so the next scroll asks
	    					// for the same offset again; at 0 the first page is simply retried.
	    					if (pageNo > 0)
	    						pageNo --;
	    	   	 		}
	    	   	 	} else {
					Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
					loadingIndicatorHelper.hideLoadingIndicator();
					if (pageNo > 0)
						pageNo --;
	    	   	 	}
	    	   	 	// Cleared after success or failure so the next scroll can request again.
	    	   	 	loadingMore = false;
	    		}
	    	}).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair("keywords", keywords), new Pair("offset", pageNo * ORDERS_PER_PAGE), new Pair("count", ORDERS_PER_PAGE));
		}
	}

	// ===========
	// Button Events
	// ===========

    public void backButtonPress(View target) {
    	finish();
    }
    public void searchButtonPress(View target) {
		// Set keywords
		keywords = keywordEdit.getText().toString();
		orderList.clear();
		// searchOrders adds the footer back when the first page shows more remain.
		orderListView.removeFooterView(loadingListViewFooter);
		pageNo = 0;
		itemCount = 0;
		// Advancing the serial before searchOrders makes replies still pending from the earlier
		// search be ignored, and clearing loadingMore lets the new request start at once.
		searchSerial ++;
		loadingMore = false;
		hasMore = true;
        loadingIndicatorHelper.showLoadingIndicator("搜索中...", true);
        AppGlobal.dismissKeyboard(SearchOrderActivity.this, keywordEdit);
        searchOrders();
    }
}
