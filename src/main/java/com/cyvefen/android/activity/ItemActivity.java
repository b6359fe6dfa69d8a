/*
 * Shows the shop's items as a paged list fetched from item/get_items, ITEMS_PER_PAGE at a time,
 * and loads the next page when the list is scrolled to its end. pageNo, loadingMore and hasMore
 * together decide when a request is sent and at which offset. Tapping a row opens the details
 * screen and the add button opens the create screen. Their results are merged into itemList
 * without a reload. refreshUI switches between the list and an empty-list message.
 */
package com.cyvefen.android.activity;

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
import com.cyvefen.android.ItemListAdapter;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.data.ItemItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemActivity extends BasicActivity {
	/**
	 * Request codes that let onActivityResult tell results from the create screen apart from those
	 * of the details screen.
	 */
	private static final int ACTIVITY_CREATE_ITEM = 73;
	private static final int ACTIVITY_EDIT_ITEM = 351;

	private LoadingIndicatorHelper loadingIndicatorHelper;

	private View itemListViewFooter;
	private ItemListAdapter itemListAdapter;

	private ListView itemListView;
	private ArrayList<ItemItem> itemList = new ArrayList<ItemItem>();

	// paging
	private static final int ITEMS_PER_PAGE = 20;
	/**
	 * pageNo*ITEMS_PER_PAGE is the offset of the next request, and itemCount is the server's
	 * reported total.
	 */
	private int pageNo = 0;
	private int itemCount = 0;
	/**
	 * Blocks a second request until the current one's callback runs.
	 */
	private boolean loadingMore = false;
	private boolean hasMore = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_item);

		itemListView = (ListView) findViewById(R.id.itemListView);
		itemListViewFooter = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);
		loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.itemContentContainer),
				getLayoutInflater());

		itemListAdapter = new ItemListAdapter(this, itemList, 0);
		itemListView.setAdapter(itemListAdapter);
		itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View v, int pos, long id) {
				// The loading footer sits in the position after the last item, so taps on it are
				// ignored.
				if (pos < itemList.size()) {
					ItemItem itemItem = (ItemItem) adapterView.getItemAtPosition(pos);

					Intent myIntent = new Intent(ItemActivity.this, ItemDetailsActivity.class);
					Bundle b = new Bundle();
					b.putSerializable("itemItem", itemItem);
					myIntent.putExtras(b);

					startActivityForResult(myIntent, ACTIVITY_EDIT_ITEM);
				}
			}
		});

		loadItems();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK && requestCode == ACTIVITY_CREATE_ITEM) {
			// item created successfully
			ItemItem itemItem = (ItemItem) data.getExtras().getSerializable("itemItem");

			// New items go to the top of the list without a reload.
			itemList.add(0, itemItem);
			itemListAdapter.notifyDataSetChanged();

			refreshUI();
		} else if (resultCode == RESULT_OK && requestCode == ACTIVITY_EDIT_ITEM) {
			// item updated successfully or deleted
			Bundle bundle = data.getExtras();
			ItemItem itemItem = (ItemItem) bundle.getSerializable("itemItem");

			// replace the matching item in the list, or remove it if it was deleted
			for (ItemItem item : itemList) {
				// Matches by item id. An update replaces the entry in place, while a delete
				// removes it and breaks at once, because continuing a for-each over an ArrayList
				// after a removal throws ConcurrentModificationException.
				if (itemItem.getItemId().equals(item.getItemId())) {
					if (bundle.getString("action").equals("update")) {
						int index = itemList.indexOf(item);
						itemList.set(index, itemItem);
					} else if (bundle.getString("action").equals("delete")) {
						itemList.remove(item);
						break;
					}
				}
			}

			itemListAdapter.notifyDataSetChanged();

			refreshUI();
		}
	}

	private void refreshUI() {
		if (itemList.size() > 0) {
			// hide no item sign
			loadingIndicatorHelper.hideLoadingIndicator();
		} else {
			// show no item sign if item list is empty
			loadingIndicatorHelper.showLoadingIndicator("您还没有创建任何商品", false);
		}
	}

	private void loadItems() {
		if (loadingMore == false) {
			loadingMore = true;

			ServiceAdapter serviceAdapter = new ServiceAdapter("item/get_items", true, new ServiceAdapter.Listener() {
				public void onComplete(String status, JSONObject data) {
					if (status.equals("SUCCESS")) {
						// status: success
						try {
							JSONObject return_data = data.getJSONObject("return_data");

							// number of items
							itemCount = return_data.getInt("item_count");

							// items
							JSONArray items = return_data.getJSONArray("items");
							for (int i = 0; i < items.length(); i++) {
								ItemItem item = new ItemItem(items.getJSONObject(i));
								itemList.add(item);
							}
							// More pages are expected only if this page was full and the total is
							// not yet reached. With item_count 45, offsets 0 and 20 return 20
							// each, leaving 40 loaded and more to come. Offset 40 then returns 5,
							// so hasMore becomes false and the footer is removed.
							hasMore = (items.length() >= ITEMS_PER_PAGE && itemList.size() < itemCount);

							// listview footer: loading spinner
							if (hasMore) {
								// The count check keeps the footer from being added twice across
								// pages.
								if (itemListView.getFooterViewsCount() == 0) {
									itemListView.addFooterView(itemListViewFooter);
								}
							} else {
								itemListView.removeFooterView(itemListViewFooter);
							}

							// load the next page when scrolled to the bottom
							if (itemCount > 0) {
								// Installed again after each successful load, replacing the
								// previous listener.
								itemListView.setOnScrollListener(new AbsListView.OnScrollListener() {
									public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
											int totalItemCount) {
										// Fires when the last row, which is the footer while
										// hasMore is true, comes into view. The offset check keeps
										// requests within the total.
										if ((firstVisibleItem + visibleItemCount == totalItemCount) && loadingMore == false
												&& hasMore) {
											pageNo++;

											if ((pageNo * ITEMS_PER_PAGE) < itemCount) {
												loadItems();
											}
										}
									}

									public void onScrollStateChanged(AbsListView view, int scrollState) {
									}
								});
							}

							itemListAdapter.notifyDataSetChanged();

							refreshUI();
						} catch (Exception e) {
							// Undoes the page step made by the scroll, so the next scroll asks for
							// the same offset again.
							if (pageNo > 0)
								pageNo--;
							Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
						}
					} else {
						// error
						if (pageNo > 0)
							pageNo--;
						Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
					}

					// Cleared on every outcome, so a later scroll can trigger the next request.
					loadingMore = false;
				}
			});

			// The first call, from onCreate, runs with pageNo 0, so it fetches offset 0.
			serviceAdapter.execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
					new Pair<String, Integer>("offset", pageNo * ITEMS_PER_PAGE), new Pair<String, Integer>("count",
							ITEMS_PER_PAGE));
		}
	}

	public void backButtonPress(View v) {
		finish();
	}

	public void addButtonPress(View v) {
		Intent intent = new Intent(this, CreateItemActivity.class);
		startActivityForResult(intent, ACTIVITY_CREATE_ITEM);
	}

	public void categoryButtonPress(View v) {
		Intent intent = new Intent(this, CategoryActivity.class);
		startActivity(intent);
	}

	public void searchButtonPress(View v) {
		Intent intent = new Intent(this, SearchItemActivity.class);
		startActivity(intent);
	}
}
