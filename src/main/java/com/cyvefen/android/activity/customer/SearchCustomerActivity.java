/*
 * Shows a shop's customers from a paged server search. The user can filter by keyword and open
 * detail or create screens, and their results are merged back into the list. searchCustomers
 * fetches one page at offset pageNo times the page size and appends it to customerList, which the
 * adapter shares. It also installs a scroll listener that requests the next page when the end of
 * the list comes into view. searchButtonPress resets the paging state and bumps searchGeneration
 * so that replies from an earlier search are ignored. hasMore and the footer view show whether
 * more pages remain.
 */
package com.cyvefen.android.activity.customer;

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
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ShopCustomerItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchCustomerActivity extends BasicActivity {
	/**
	 * The page size is used both as the request count and to compute offsets. A page shorter than
	 * this ends paging.
	 */
	private static final int SHOP_CUSTOMERS_PER_PAGE = 20;

	/**
	 * onActivityResult uses these request codes to tell the create screen's reply from the detail
	 * screen's.
	 */
	private static final int ADD_ACTIVITY = 90;
	private static final int EDIT_ACTIVITY = 91;

	private EditText keywordEdit;
	private ListView customerListView;
	private View loadingListViewFooter;

	private LoadingIndicatorHelper loadingIndicatorHelper;

	/**
	 * This list is shared by reference with customerListAdapter, so changes made here appear after
	 * notifyDataSetChanged.
	 */
	private ArrayList<ShopCustomerItem> customerList = new ArrayList<ShopCustomerItem>();

	private CustomerListAdapter customerListAdapter;

	private String keywords = "";
	/**
	 * Each new search increments this value. A callback compares it with the value captured when
	 * its request was sent and ignores stale replies.
	 */
	private int searchGeneration = 0;
	/**
	 * The page index starts at zero, and the offset is pageNo * 20, so page 2 starts at offset 40.
	 */
	private int pageNo = 0;
	/**
	 * This holds the server's shop_customer_count total and is compared with the loaded size to
	 * decide whether more pages exist.
	 */
	private int itemCount = 0;
	private boolean loadingMore = false;
	private boolean hasMore = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_customer);

		keywordEdit = (EditText) findViewById(R.id.customerKeywordEdit);
		customerListView = (ListView) findViewById(R.id.customerListView);

		loadingListViewFooter = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);

		loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.customerContentContainer), getLayoutInflater());

		customerListAdapter = new CustomerListAdapter(customerList);
		customerListView.setAdapter(customerListAdapter);
		customerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Taps on the loading footer are skipped, because the footer sits at position
				// customerList.size().
				if(position < customerList.size()) {
					ShopCustomerItem customerItem = (ShopCustomerItem)parent.getItemAtPosition(position);

					Intent intent = new Intent(SearchCustomerActivity.this, CustomerDetailsActivity.class);
					Bundle data = new Bundle();
					data.putSerializable("customerItem", customerItem);
					intent.putExtras(data);

					startActivityForResult(intent, EDIT_ACTIVITY);
				}
			}
		});
		
		keywordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchButtonPress(null);
					return true;
				}
				return false;
			}
		});

		// The first load runs with the empty initial keyword.
		loadingIndicatorHelper.showLoadingIndicator("加载中...", true);
		searchCustomers();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode){
		//Process the result if it was the add activity.
		case ADD_ACTIVITY:
			//Only do something if OK was returned.
			if(resultCode == RESULT_OK) {
				// The create screen returns its item under "shopCustomerItem", while the detail
				// screen uses "customerItem".
				ShopCustomerItem customerItem = (ShopCustomerItem) data.getExtras().getSerializable("shopCustomerItem");

				// An entry with the same id is removed so the item appears only once, at the top.
				// The break is required because removing during a for-each would otherwise throw
				// on the next iteration.
				for(ShopCustomerItem listItem: customerList) {
					if(customerItem.getShopCustomerId().equals(listItem.getShopCustomerId())) {
						customerList.remove(listItem);
						break;
					}
				}

				customerList.add(0, customerItem);

				// The indicator is hidden in case it was showing the empty-list message before
				// this first customer arrived.
				loadingIndicatorHelper.hideLoadingIndicator();
				customerListAdapter.notifyDataSetChanged();
			}
			//Otherwise do nothing.
			else {
				return;
			}
			break;
		case EDIT_ACTIVITY:
			if(resultCode == RESULT_OK) {
				ShopCustomerItem customerItem = (ShopCustomerItem) data.getExtras().getSerializable("customerItem");

				// Matching entries are replaced in place. set does not change the list's size, so
				// the for-each loop can keep going.
				for(ShopCustomerItem listItem: customerList) {
					if(customerItem.getShopCustomerId().equals(listItem.getShopCustomerId())) {
						customerList.set(customerList.indexOf(listItem), customerItem);
					}
				}

				customerListAdapter.notifyDataSetChanged();
			}
		}
	}

	private void searchCustomers() {
		// Only one page request runs at a time. The flag is cleared at the end of every callback
		// of the current search, including failures.
		if(!loadingMore){
			loadingMore = true;
			// This value is captured so the callback can tell whether a newer search started while
			// the request was pending.
			final int generation = searchGeneration;

			new ServiceAdapter("customer/search_customers", true, new ServiceAdapter.Listener() {
				@Override
				public void onComplete(String resultFlag, JSONObject jsonObject) {
					// A stale reply returns without clearing loadingMore, because the newer search
					// manages that flag itself.
					if(generation != searchGeneration) {
						return;
					}
					if(resultFlag.equals("SUCCESS")) {
						try{
							JSONObject returnData = jsonObject.getJSONObject("return_data");
							itemCount = returnData.getInt("shop_customer_count");
							JSONArray customerListJson = returnData.getJSONArray("shop_customers");

							for(int index = 0; index < customerListJson.length();  ++ index) {
								ShopCustomerItem customerItem = new ShopCustomerItem(customerListJson.getJSONObject(index));

								customerList.add(customerItem);
							}
							// More pages exist only if this page was full and fewer items are
							// loaded than the server total. With a total of 45, pages come back as
							// 20, 20 and 5, and the third page ends paging.
							hasMore = customerListJson.length() >= SHOP_CUSTOMERS_PER_PAGE
									&& customerList.size() < itemCount;

							if(hasMore) {
								// This check keeps the footer from being added a second time on
								// later pages.
								if (customerListView.getFooterViewsCount() == 0){
									customerListView.addFooterView(loadingListViewFooter);
								}
							}
							else {
								customerListView.removeFooterView(loadingListViewFooter);
							}

							if(itemCount > 0) {
								// A new listener replaces the previous one after each successful
								// page that has results.
								customerListView.setOnScrollListener(new AbsListView.OnScrollListener() {
									@Override
									public void onScrollStateChanged(AbsListView view, int scrollState) {
									}
									@Override
									public void onScroll(AbsListView view, int firstVisibleItem,
											int visibleItemCount, int totalItemCount) {
										// This fires when the last adapter row, the footer
										// included, is visible. pageNo advances before the bound
										// check: with 45 items and 40 loaded, pageNo goes from 1
										// to 2, and 40 < 45 sends the third request.
										if(firstVisibleItem + visibleItemCount == totalItemCount && !loadingMore && hasMore) {
											++pageNo;
											if(pageNo * SHOP_CUSTOMERS_PER_PAGE < itemCount) {
												searchCustomers();
											}
										}
									}
								});
								loadingIndicatorHelper.hideLoadingIndicator();
							}
							else {
								// With no matches, the message depends on the current edit box
								// text rather than the keyword that was searched.
								if(TextUtils.isEmpty(keywordEdit.getText().toString())) {
									loadingIndicatorHelper.showLoadingIndicator("您暂时还没有任何客户\n（注册买家账号的顾客下单后会自动成为客户）", false);
								}
								else {
									loadingIndicatorHelper.showLoadingIndicator("没有找到含有“" + keywordEdit.getText().toString() + "”信息的客户", false);
								}
							}
							customerListAdapter.notifyDataSetChanged();
						}
						catch(Exception e) {
							Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
					}
					// The flag is cleared after success, failure and parse errors alike, so later
					// scrolls can request pages.
					loadingMore = false;
				}
			}).execute(
					new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
					new Pair<String, Object>("keyword", keywords),
					new Pair<String, Object>("offset", pageNo * SHOP_CUSTOMERS_PER_PAGE),
					new Pair<String, Object>("count", SHOP_CUSTOMERS_PER_PAGE));
		}
	}

	public void addButtonPress(View v) {
		startActivityForResult(new Intent(SearchCustomerActivity.this, CreateCustomerActivity.class), ADD_ACTIVITY);
	}

	public void searchButtonPress(View v) {
		keywords = keywordEdit.getText().toString();
		// Bumping the generation first makes any reply still pending from the old search drop out.
		++searchGeneration;
		customerList.clear();
		customerListView.removeFooterView(loadingListViewFooter);
		pageNo = 0;
		itemCount = 0;
		// The flag is cleared so that the new search starts even if an older request has not
		// answered yet.
		loadingMore = false;
		hasMore = true;

		customerListAdapter.notifyDataSetChanged();

		loadingIndicatorHelper.showLoadingIndicator("搜索中...", true);

		AppGlobal.dismissKeyboard(this, keywordEdit);

		searchCustomers();
	}

	public void backButtonPress(View v) {
		finish();
	}

	public class CustomerListAdapter extends BaseAdapter {

		private ArrayList<ShopCustomerItem> mList;

		public CustomerListAdapter(ArrayList<ShopCustomerItem> list){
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
			// The row position doubles as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, and convertView is never reused.
			convertView = getLayoutInflater().inflate(R.layout.listview_customer_cell, parent, false);

			TextView nameText = (TextView) convertView.findViewById(R.id.customerCellNameText);
			TextView emailText = (TextView) convertView.findViewById(R.id.customerCellEmailText);
			TextView pointsText = (TextView) convertView.findViewById(R.id.customerCellPointsText);

			ShopCustomerItem customerItem = (ShopCustomerItem)getItem(position);
			// A customer without a name is shown by phone number alone.
			if(TextUtils.isEmpty(customerItem.getCustomerName())) {
				nameText.setText(customerItem.getCustomerPhone());
			}
			else {
				nameText.setText(customerItem.getCustomerName() + " " + customerItem.getCustomerPhone());
			}
			emailText.setText(customerItem.getCustomerEmail());
			pointsText.setText(customerItem.getPoints());

			return convertView;
		}
	}
}
