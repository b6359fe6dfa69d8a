/*
 * Lets the user search the shop's items page by page and pick one to create an order item limit;
 * the created limits are passed back to the caller as this screen's result. searchItems fetches
 * one page at offset pageNo * ITEMS_PER_PAGE and appends it to itemList, and a scroll listener
 * asks for the next page when the last row becomes visible. loadingMore blocks overlapping
 * requests, while hasMore and itemCount stop the paging. searchGeneration makes replies from a
 * replaced search get ignored. searchButtonPress resets all of this paging state before it loads a
 * new first page.
 */
package com.cyvefen.android.activity.orderItemLimit;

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

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ImageManager;
import com.cyvefen.android.adapter.ItemListAdapter;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.OrderItemLimitItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderItemLimitSearchItemActivity extends AppCompatActivity {
	/**
	 * Sent as the page size; a reply shorter than this ends paging.
	 */
	private static final int ITEMS_PER_PAGE = 20;

	private ListView itemListView;
	private ItemListAdapter itemListAdapter;
	private View loadingListViewFooter;
	private EditText keywordEdit;

	private ArrayList<ItemItem> itemList = new ArrayList<ItemItem>();
	/**
	 * Captured only when a search starts, so later pages keep using the same keywords even if the
	 * field has been edited since.
	 */
	private String keywords = "";
	private int pageNo = 0;
	private int itemCount = 0;
	/**
	 * True while a request is in flight; searchItems does nothing during that time.
	 */
	private boolean loadingMore = false;
	private boolean hasMore = true;
	/**
	 * Incremented by each new search; every request keeps its own copy and drops its reply if the
	 * two differ.
	 */
	private int searchGeneration = 0;

	private LoadingIndicatorHelper loadingIndicatorHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_item_limit_search_item);

		// Get views
		itemListView = (ListView) findViewById(R.id.orderItemLimitSearchItemListView);
		// Inflated once and then added or removed as hasMore changes; the parent is null because
		// addFooterView attaches it.
		loadingListViewFooter = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);
		loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.orderItemLimitSearchItemContentContainer), getLayoutInflater());
		keywordEdit = ((EditText) findViewById(R.id.orderItemLimitSearchItemKeywordEdit));

		itemListAdapter = new ItemListAdapter(OrderItemLimitSearchItemActivity.this, itemList, ItemListAdapter.LAYOUT_INTERNAL_VIEW, AppGlobal.getInstance().getShop().getSaleCurrency());
		itemListView.setAdapter(itemListAdapter);
		itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				// The footer row sits at position itemList.size(), so this guard keeps taps on it
				// from being treated as item picks.
				if (position < itemList.size()) {
					ItemItem itemItem = (ItemItem) parent.getItemAtPosition(position);

					Bundle bundle = new Bundle();
					bundle.putSerializable("itemItem", itemItem);
					Intent intent = new Intent(OrderItemLimitSearchItemActivity.this, CreateOrderItemLimitActivity.class);
					intent.putExtras(bundle);
					// onActivityResult does not check the request code, so any RESULT_OK result is
					// treated as coming from the creation screen.
					startActivityForResult(intent, 90);
				}
			}
		});

		// Set keyword edit on editor action listener
		keywordEdit.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action starts a search; other actions return false
				// and keep their default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchButtonPress(null);
					return true;
				} else {
					return false;
				}
			}
		});

		// Show loading indicator
		loadingIndicatorHelper.showLoadingIndicator("加载中...", true);

		// Load items
		searchItems();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A non-empty list of created limits is forwarded to the caller and closes this screen; an
		// empty list keeps the search open.
		if (resultCode == RESULT_OK) {
			ArrayList<OrderItemLimitItem> orderItemLimitItems = (ArrayList<OrderItemLimitItem>) data.getExtras().getSerializable("orderItemLimitItems");
			if (orderItemLimitItems.size() > 0) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("orderItemLimitItems", orderItemLimitItems);

				Intent intent = new Intent();
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The image cache is cleared on both ways out of the screen, here and in backButtonPress.
		ImageManager.getInstance().clearImageCache();
		finish();
	}

	private void searchItems() {
		if (!loadingMore) {
			loadingMore = true;
			// The generation in force when the request was sent; it is compared with the current
			// one when the reply arrives.
			final int generation = searchGeneration;

			// Start request to server
			new ServiceAdapter("order_item_limit_search_item/search_items", true, new ServiceAdapter.Listener() {
				@Override
				public void onComplete(String result, JSONObject json) {
					// A stale reply returns without resetting loadingMore; searchButtonPress has
					// already set it to false for the new search.
					if (generation != searchGeneration) {
						return;
					}
					if (result.equals("SUCCESS")) {
						try {
							JSONObject returnData = json.getJSONObject("return_data");
							itemCount = returnData.getInt("item_count");
							JSONArray itemsJson = returnData.getJSONArray("items");

							for (int i = 0; i < itemsJson.length(); i++) {
								JSONObject itemJson = itemsJson.getJSONObject(i);
								ItemItem itemItem = new ItemItem(itemJson);
								itemList.add(itemItem);
							}

							// Paging stops on a short page or once every item is loaded. With
							// itemCount 45: 20 items keeps hasMore true, 40 keeps it true, and a
							// third page of 5 turns it false.
							hasMore = (itemsJson.length() >= ITEMS_PER_PAGE) && (itemList.size() < itemCount);

							if (hasMore) {
								// Add list view footer view
								if (itemListView.getFooterViewsCount() == 0) {
									itemListView.addFooterView(loadingListViewFooter);
								}
							} else {
								// Remove list view footer view
								itemListView.removeFooterView(loadingListViewFooter);
							}

							// A new listener is set after each successful page that has items,
							// replacing the previous one.
							if (itemCount > 0) {
								// Listen to scrolling event
								itemListView.setOnScrollListener(new AbsListView.OnScrollListener() {
									@Override
									public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
										// Fires when the last row, including the footer, is
										// visible.
										if (firstVisibleItem + visibleItemCount == totalItemCount) {
											if (!loadingMore && hasMore) {
												// pageNo advances before the offset check, which is
												// a second bound that keeps the next offset below
												// itemCount.
												pageNo++;
												if (pageNo * ITEMS_PER_PAGE < itemCount) {
													searchItems();
												}
											}
										}
									}

									@Override
									public void onScrollStateChanged(AbsListView view, int scrollState) {
									}
								});

								loadingIndicatorHelper.hideLoadingIndicator();
							} else {
								// The empty message depends on the field's current text, which may
								// differ from the keywords that were actually searched.
								if (TextUtils.isEmpty(keywordEdit.getText())) {
									loadingIndicatorHelper.showLoadingIndicator("您还没有创建任何商品", false);
								} else {
									loadingIndicatorHelper.showLoadingIndicator("没有找到含有“" + keywordEdit.getText().toString() + "”的商品", false);
								}
							}

							itemListAdapter.notifyDataSetChanged();
						} catch (Exception e) {
							// A failed page rolls pageNo back, so the next scroll retries the same
							// offset; page 0 stays at 0.
							if (pageNo > 0) pageNo--;
							Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
						}
					} else {
						if (pageNo > 0) pageNo--;
						Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
					}

					// Cleared after both success and failure so that scrolling can request the
					// next page.
					loadingMore = false;
				}
			}).execute(new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
					   new Pair<String, Object>("keywords", keywords),
					   new Pair<String, Object>("category_id", "-1"),
					   new Pair<String, Object>("offset", pageNo * ITEMS_PER_PAGE),
					   new Pair<String, Object>("count", ITEMS_PER_PAGE));
		}
	}

	public void backButtonPress(View view) {
		ImageManager.getInstance().clearImageCache();
		finish();
	}

	public void searchButtonPress(View view) {
		keywords = keywordEdit.getText().toString();

		itemList.clear();
		// The new search starts with no rows, so the footer is removed until a reply shows there
		// are more pages.
		itemListView.removeFooterView(loadingListViewFooter);

		pageNo = 0;
		itemCount = 0;
		// Resetting loadingMore stops an unfinished request from the old search from blocking the
		// searchItems call below, and the generation bump makes that old reply be ignored.
		loadingMore = false;
		searchGeneration++;
		hasMore = true;

		itemListAdapter.notifyDataSetChanged();

		// Show loading indicator
		loadingIndicatorHelper.showLoadingIndicator("搜索中...", true);

		// Dismiss keyboard
		AppGlobal.dismissKeyboard(this, keywordEdit);

		// Load items
		searchItems();
	}
}
