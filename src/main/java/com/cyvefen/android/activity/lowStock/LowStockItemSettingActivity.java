/*
 * Lets the user search the shop's items and open the low-stock threshold editor for one, listing
 * results 20 per page from "low_stock_item_setting/search_items". searchButtonPress resets paging,
 * bumps searchGeneration and calls searchItems; each response appends to itemList and installs a
 * scroll listener that fetches later pages. A response that carries an older generation is
 * dropped, so a slow reply from an earlier search cannot mix into the new results. Tapping a row
 * opens ItemLowStockThresholdActivity when the item has variations, otherwise
 * EditItemLowStockThresholdActivity, and an OK result replaces the matching row.
 */
package com.cyvefen.android.activity.lowStock;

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
import com.cyvefen.android.ItemListAdapter;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.data.ItemItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LowStockItemSettingActivity extends BasicActivity {

	private static final int ITEMS_PER_PAGE = 20;

	private EditText keywordEdit;
	private ListView itemListView;
	private View loadingListViewFooter;
	private ItemListAdapter itemListAdapter;
	private LoadingIndicatorHelper loadingIndicatorHelper;

	private ArrayList<ItemItem> itemList = new ArrayList<ItemItem>();
	/**
	 * Snapshot of the search box taken when a search starts; every later page is fetched with it,
	 * even if the box has since been edited.
	 */
	private String keywords = "";
	private int pageNo = 0;
	private int itemCount = 0;
	private boolean loadingMore = false;
	private boolean hasMore = true;
	/**
	 * Bumped on each new search; each request captures the value it started with.
	 */
	private int searchGeneration = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_low_stock_item_setting);

		itemListView = (ListView) findViewById(R.id.lowStockItemSettingListView);
		loadingListViewFooter = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);
		loadingIndicatorHelper = new LoadingIndicatorHelper(
				(RelativeLayout) findViewById(R.id.lowStockItemSettingContentContainer), getLayoutInflater());
		keywordEdit = (EditText) findViewById(R.id.lowStockItemSettingKeywordEdit);

		itemListAdapter = new ItemListAdapter(this, itemList, ItemListAdapter.LAYOUT_LOW_STOCK_THRESHOLD, AppGlobal.getInstance().getCurrencyByCode(
				AppGlobal.getInstance().getShop().getSaleCurrency()).getCurrencySymbol());
		itemListView.setAdapter(itemListAdapter);

		itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
				if (index < itemList.size()) {
					ItemItem itemItem = (ItemItem) adapterView.getItemAtPosition(index);
					Bundle bundle = new Bundle();
					bundle.putSerializable("itemItem", itemItem);

					// Items with variations go to a per-variation screen; plain items go straight
					// to the editor with the UPDATE_ITEM flag.
					if (itemItem.getItemVariations().size() > 0) {
						Intent intent = new Intent(LowStockItemSettingActivity.this,
								ItemLowStockThresholdActivity.class);
						intent.putExtras(bundle);
						// Both branches use request code 90, and onActivityResult does not check
						// the code, so any OK result is applied.
						startActivityForResult(intent, 90);
					} else {
						Intent intent = new Intent(LowStockItemSettingActivity.this,
								EditItemLowStockThresholdActivity.class);
						bundle.putInt("update", EditItemLowStockThresholdActivity.UPDATE_ITEM);
						intent.putExtras(bundle);
						startActivityForResult(intent, 90);
					}
				}
			}
		});

		keywordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's search action runs the same reset-and-search as the button;
				// returning true marks the event as handled.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchButtonPress(null);
					return true;
				} else {
					return false;
				}
			}
		});

		// The first page is fetched with the initial keywords while the indicator shows a spinner.
		loadingIndicatorHelper.showLoadingIndicator("加载中...", true);
		searchItems();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			Bundle bundle = data.getExtras();
			ItemItem returnedItemItem = (ItemItem) bundle.getSerializable("itemItem");
			for (ItemItem itemItem : itemList) {
				if (returnedItemItem.getItemId().equals(itemItem.getItemId())) {
					// No break here: set does not change the list size, so every row with that id
					// is replaced.
					itemList.set(itemList.indexOf(itemItem), returnedItemItem);
				}
			}
			itemListAdapter.notifyDataSetChanged();
		}
	}

	private void searchItems() {
		// Only load items if not currently loading.
		if (!loadingMore) {
			loadingMore = true;
			// Captured so the callback can tell whether a newer search has started since this
			// request went out.
			final int generation = searchGeneration;

			ServiceAdapter serviceAdapter = new ServiceAdapter("low_stock_item_setting/search_items", true,
					new ServiceAdapter.Listener() {
						@Override
						public void onComplete(String returnCode, JSONObject responseJson) {
							if (generation != searchGeneration) {
								// Returns before clearing loadingMore, because that flag now
								// belongs to the newer search's request.
								return;
							}
							if (returnCode.equals("SUCCESS")) {
								try {
									JSONObject returnDataJson = responseJson.getJSONObject("return_data");

									itemCount = returnDataJson.getInt("item_count");
									JSONArray itemArray = returnDataJson.getJSONArray("items");
									for (int i = 0; i < itemArray.length(); i++) {
										ItemItem item = new ItemItem(itemArray.getJSONObject(i));
										itemList.add(item);
									}

									hasMore = itemArray.length() >= ITEMS_PER_PAGE
											&& itemList.size() < itemCount;
									if (hasMore) {
										if (itemListView.getFooterViewsCount() == 0) {
											itemListView.addFooterView(loadingListViewFooter);
										}
									} else {
										itemListView.removeFooterView(loadingListViewFooter);
									}

									if (itemCount > 0) {
										itemListView.setOnScrollListener(new AbsListView.OnScrollListener() {
											public void onScrollStateChanged(AbsListView absListView, int i) {
											}

											public void onScroll(AbsListView absListView, int firstVisibleItem,
													int visibleItemCount, int totalItemCount) {
												if (((firstVisibleItem + visibleItemCount) == totalItemCount)
														&& !loadingMore && hasMore) {
													// The page number is derived from the rows already
													// loaded, e.g. 40 rows gives page 2 and offset 40,
													// so a failed request leaves it consistent with no
													// rollback needed.
													pageNo = itemList.size() / ITEMS_PER_PAGE;
													if (pageNo * ITEMS_PER_PAGE < itemCount) {
														searchItems();
													}
												}
											}
										});

										loadingIndicatorHelper.hideLoadingIndicator();
									} else {
										// The empty-result message is chosen from the box's
										// current text, not from the keywords field sent in the
										// request.
										if (TextUtils.isEmpty(keywordEdit.getText())) {
											loadingIndicatorHelper.showLoadingIndicator("您还没有创建任何商品",
													false);
										} else {
											loadingIndicatorHelper.showLoadingIndicator("没有找到含有“"
													+ keywordEdit.getText().toString() + "”的商品", false);
										}
									}

									// Called in both branches so the list redraws after new rows
									// are appended.
									itemListAdapter.notifyDataSetChanged();
								} catch (Exception e) {
									Toast.makeText(getApplicationContext(), "加载失败",
											Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(getApplicationContext(), "加载失败",
										Toast.LENGTH_LONG).show();
							}
							loadingMore = false;
						}
					});

			// Sends the keywords snapshot with offset pageNo * ITEMS_PER_PAGE, e.g. offset 0 for a
			// fresh search.
			serviceAdapter.execute(new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop()
					.getShopId()), new Pair<String, Object>("keywords", keywords), new Pair<String, Object>(
					"offset", pageNo * ITEMS_PER_PAGE), new Pair<String, Object>("count", ITEMS_PER_PAGE));
		}
	}

	/* Button Functions */

	public void backButtonPress(View view) {
		finish();
	}

	public void searchButtonPress(View view) {
		keywords = keywordEdit.getText().toString();
		searchGeneration++;

		// Old results are dropped before the first page of the new search is appended.
		itemList.clear();

		// The footer is re-added only if the new search's first page reports more results.
		itemListView.removeFooterView(loadingListViewFooter);

		pageNo = 0;
		itemCount = 0;
		// Cleared so this search can start even while an earlier request is pending; the
		// generation check discards that request's reply.
		loadingMore = false;
		hasMore = true;

		loadingIndicatorHelper.showLoadingIndicator("搜索中...", true);
		// Hides the soft keyboard so the results are not covered.
		AppGlobal.dismissKeyboard(this, keywordEdit);

		searchItems();
	}

}
