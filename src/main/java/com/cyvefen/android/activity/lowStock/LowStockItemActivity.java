/*
 * Shows the current shop's low-stock items in a paged list, fetched 20 at a time from the
 * "low_stock_item/get_low_stock_items" service. onCreate sets up the adapter and row-click
 * handler, then calls loadItems; each successful response appends to itemList, recomputes hasMore,
 * shows or hides the loading footer and installs a scroll listener that calls loadItems again once
 * the last row is visible. The loadingMore flag keeps requests from overlapping and is cleared
 * when a response arrives. Tapping a row opens item details, and an OK result updates or removes
 * the matching row in place.
 */
package com.cyvefen.android.activity.lowStock;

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
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.activity.item.ItemDetailsActivity;
import com.cyvefen.android.data.ItemItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LowStockItemActivity extends BasicActivity {

	private static final int ACTIVITY_LOW_STOCK_SETTINGS = 338;
	/**
	 * Request code for the item details screen; onActivityResult only acts on results that come
	 * back with this code.
	 */
	private static final int ACTIVITY_EDIT_ITEM = 727;
	/**
	 * Page size, sent as "count" and used to derive the offset, e.g. page 2 asks for offset 40.
	 */
	private static final int ITEMS_PER_PAGE = 20;

	private ListView itemListView;
	private View itemListViewFooter;
	private ItemListAdapter itemListAdapter;
	private LoadingIndicatorHelper loadingIndicatorHelper;

	/**
	 * Shared with the adapter, so changing this list and then calling notifyDataSetChanged redraws
	 * the rows.
	 */
	private ArrayList<ItemItem> itemList = new ArrayList<ItemItem>();
	/**
	 * Zero-based page index; the request offset is pageNo * ITEMS_PER_PAGE.
	 */
	private int pageNo = 0;
	private int itemCount = 0;
	/**
	 * True while a request is in flight; loadItems and the scroll listener both check it before
	 * starting another.
	 */
	private boolean loadingMore = false;
	private boolean hasMore = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_low_stock_item);

		itemListView = (ListView) findViewById(R.id.lowStockItemListView);
		// Inflated once and then added or removed as hasMore changes.
		itemListViewFooter = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);
		loadingIndicatorHelper = new LoadingIndicatorHelper(
				(RelativeLayout) findViewById(R.id.lowStockItemContentContainer), getLayoutInflater());

		itemListAdapter = new ItemListAdapter(this, itemList, ItemListAdapter.LAYOUT_DEFAULT, AppGlobal.getInstance().getCurrencyByCode(
				AppGlobal.getInstance().getShop().getSaleCurrency()).getCurrencySymbol());
		itemListView.setAdapter(itemListAdapter);

		itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
				// A tap on the footer row has an index equal to itemList.size(), so this check
				// ignores it.
				if (index < itemList.size()) {
					ItemItem itemItem = (ItemItem) adapterView.getItemAtPosition(index);
					Intent intent = new Intent(LowStockItemActivity.this, ItemDetailsActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("itemItem", itemItem);
					intent.putExtras(bundle);
					// The details screen gets the item under "itemItem" and returns the same key
					// plus an "action" string.
					startActivityForResult(intent, ACTIVITY_EDIT_ITEM);
				}
			}
		});

		loadItems();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == ACTIVITY_EDIT_ITEM) {
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				ItemItem returnedItemItem = (ItemItem) bundle.getSerializable("itemItem");
				for (ItemItem itemItem : itemList) {
					// Rows are matched by item id, not by object reference.
					if (returnedItemItem.getItemId().equals(itemItem.getItemId())) {
						// Replacing with set keeps the list size unchanged, so the for-each can go
						// on; the delete branch breaks right after remove because iterating
						// further would throw ConcurrentModificationException.
						if (bundle.getString("action").equals("update")) {
							itemList.set(itemList.indexOf(itemItem), returnedItemItem);
						} else if (bundle.getString("action").equals("delete")) {
							itemList.remove(itemItem);
							break;
						}
					}
				}
				itemListAdapter.notifyDataSetChanged();
				// If a delete emptied the list, this brings up the empty-list message.
				refreshUI();
			}
		}
	}

	/**
	 * Hides the indicator when there are rows, otherwise shows a message with the spinner turned
	 * off (second argument false).
	 */
	private void refreshUI() {
		if (itemList.size() > 0) {
			loadingIndicatorHelper.hideLoadingIndicator();
		} else {
			loadingIndicatorHelper.showLoadingIndicator("暂时没有低库存商品", false);
		}
	}

	private void loadItems() {
		// Only load items if not currently loading;
		if (!loadingMore) {
			loadingMore = true;

			ServiceAdapter serviceAdapter = new ServiceAdapter("low_stock_item/get_low_stock_items", true,
					new ServiceAdapter.Listener() {
						@Override
						public void onComplete(String returnCode, JSONObject responseJson) {
							if (returnCode.equals("SUCCESS")) {
								try {
									JSONObject returnDataJson = responseJson.getJSONObject("return_data");

									itemCount = returnDataJson.getInt("item_count");
									JSONArray itemArray = returnDataJson.getJSONArray("items");
									for (int i = 0; i < itemArray.length(); i++) {
										ItemItem item = new ItemItem(itemArray.getJSONObject(i));
										itemList.add(item);
									}

									// Example: item_count 45 gives pages of 20 and 20 (40 < 45,
									// more), then a third page of 5, which is under 20, so hasMore
									// turns false and the footer is removed.
									hasMore = itemArray.length() >= ITEMS_PER_PAGE
											&& itemList.size() < itemCount;
									if (hasMore) {
										// Checking the footer count stops the same footer from
										// being added twice.
										if (itemListView.getFooterViewsCount() == 0) {
											itemListView.addFooterView(itemListViewFooter);
										}
									} else {
										itemListView.removeFooterView(itemListViewFooter);
									}

									if (itemCount > 0) {
										// Replaced after every successful load; onScroll fires
										// often, so it acts only when the last row is visible and
										// no request is running.
										itemListView.setOnScrollListener(new AbsListView.OnScrollListener() {
											public void onScrollStateChanged(AbsListView absListView, int i) {
											}

											public void onScroll(AbsListView absListView, int firstVisibleItem,
													int visibleItemCount, int totalItemCount) {
												if (((firstVisibleItem + visibleItemCount) == totalItemCount)
														&& !loadingMore && hasMore) {
													pageNo++;
													// Example: with 45 items and pageNo now 2, offset 40
													// < 45, so the third page is requested.
													if (pageNo * ITEMS_PER_PAGE < itemCount) {
														loadItems();
													}
												}
											}
										});
									}

									itemListAdapter.notifyDataSetChanged();
									refreshUI();
								} catch (Exception e) {
									Toast.makeText(getApplicationContext(), "加载失败",
											Toast.LENGTH_LONG).show();
								}
							} else {
								// Undoes the scroll listener's increment, so the next scroll asks
								// for the same offset again.
								if (pageNo > 0) {
									pageNo--;
								}
								Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
							}
							// Reached on success, on a parse failure caught above and on an error
							// code alike, so scrolling can start the next load.
							loadingMore = false;
						}
					});

			serviceAdapter.execute(new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop()
					.getShopId()), new Pair<String, Object>("keywords", ""), new Pair<String, Object>("offset",
					pageNo * ITEMS_PER_PAGE), new Pair<String, Object>("count", ITEMS_PER_PAGE));
		}
	}

	/* Button Functions */

	public void backButtonPress(View view) {
		finish();
	}

	public void settingButtonPress(View view) {
		Intent intent = new Intent(this, LowStockItemSettingActivity.class);
		// The result of this request code is not handled in onActivityResult.
		startActivityForResult(intent, ACTIVITY_LOW_STOCK_SETTINGS);
	}

}
