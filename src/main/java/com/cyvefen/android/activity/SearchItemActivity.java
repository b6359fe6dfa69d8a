/*
 * Lets the user find the shop's items by keyword and optional category, or by a scanned code, and
 * shows them in a paged list. onCreate wires the list and the keyboard search action, then fetches
 * the categories that fill the category context menu. A keyword search resets paging state and
 * advances searchId, then searchItems fetches pages of ITEMS_PER_PAGE, and a scroll listener asks
 * for the next page once the last row is on screen. A scanned code runs one unpaged lookup
 * instead, and rows edited or deleted in the details screen are updated in place.
 */
package com.cyvefen.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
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
import com.cyvefen.android.data.CategoryItem;
import com.cyvefen.android.data.ItemItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchItemActivity extends BasicActivity {
	// Activities
    private static final int ACTIVITY_EDIT_ITEM = 871;
    /**
     * Request codes passed to startActivityForResult; onActivityResult branches on them to tell a
     * details-screen return from a scanner return.
     */
    private static final int ACTIVITY_SCAN = 872;

	// Const
	private static final int ITEMS_PER_PAGE = 20;

	// Widgets
	private ListView itemListView;
	private EditText keywordEdit;
	private TextView categoryText;
	/**
	 * Sits under the list only while more pages remain; it is added or removed each time hasMore
	 * is recomputed.
	 */
	private View loadingListViewFooter;
	private LoadingIndicatorHelper loadingIndicatorHelper;

	// Data
	private ArrayList<ItemItem> itemList = new ArrayList<ItemItem>();
	/**
	 * Wraps itemList directly, so every change to itemList must be followed by
	 * notifyDataSetChanged for the list to show it.
	 */
	private ItemListAdapter itemListAdapter;

	// Category
	private ArrayList<CategoryItem> categories = null;

	// Data
	private String keywords = "";
	/**
	 * "-1" means no category filter; it is sent as category_id and also picks which empty-result
	 * message is shown.
	 */
	private String categoryId = "-1";
	/**
	 * pageNo counts pages already loaded, so the offset sent is pageNo * ITEMS_PER_PAGE (page 2
	 * gives offset 40). itemCount is the total number of matches the server reports.
	 */
	private int pageNo = 0, itemCount = 0;
	/**
	 * loadingMore is true while a request is pending and stops the scroll listener from sending
	 * another; hasMore turns false once a short or final page arrives.
	 */
	private boolean loadingMore = false, hasMore = true;
	/**
	 * Advanced on every new search. A response whose request was sent under an older value is
	 * ignored.
	 */
	private int searchId = 0;

	// ============
	// Events
	// ============

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_item);

		// Get widget references
		categoryText = (TextView) findViewById(R.id.searchItemCategoryText);
		itemListView = (ListView) findViewById(R.id.searchItemListView);
		// Inflated without a parent because it is attached to the list only when more pages
		// remain.
		loadingListViewFooter = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);
		loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.searchItemContentContainer), getLayoutInflater());
		keywordEdit = (EditText) findViewById(R.id.searchItemKeywordEdit);

		// List Item Adapter
		itemListAdapter = new ItemListAdapter(this, itemList, 0);
		itemListView.setAdapter(itemListAdapter);
		itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The footer row sits after the data rows, so a tap on it gives a position equal
				// to itemList.size() and must not open the details screen.
				if (arg2 < itemList.size()) {
					ItemItem itemItem = (ItemItem)arg0.getItemAtPosition(arg2);
	        		Intent intent = new Intent(SearchItemActivity.this, ItemDetailsActivity.class);
	        		Bundle bundle = new Bundle();
	        		bundle.putSerializable("itemItem", itemItem);
	        		intent.putExtras(bundle);
	    			// The details screen answers through onActivityResult with the item and an
	    			// "action" extra.
	    			startActivityForResult(intent, ACTIVITY_EDIT_ITEM);
				}
			}
		});

        // Disable loading indicator
        loadingIndicatorHelper.hideLoadingIndicator();

        // Keywords edit events
        keywordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search key takes the same path as the search button; returning
                // true consumes the event.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                	searchButtonPress(null);
                    return true;
                }
                return false;
            }
        });

        // Set keyword edit focus
        keywordEdit.requestFocus();

		// Load data
		loadData();
	}

    // Create context menu
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Every entry carries the view's id, so onContextItemSelected tells entries apart by
		// title: the first clears the filter and the last cancels.
		menu.add(0, v.getId(), 0, "全部种类");
		// categories is non-null here because categoryPress opens this menu only after loadData
		// has filled it.
		for (CategoryItem categoryItem : categories) {
			menu.add(0, v.getId(), 0, categoryItem.getCategoryName());
		}
		menu.add(0, v.getId(), 0, "取消");
	}

	// Context menu item selected
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		// Selecting cancel or an unmatched title leaves the filter unchanged; the new filter takes
		// effect on the next search, not at once.
		if (item.getTitle().equals("取消")) {
			return false;
		} else if (item.getTitle().equals("全部种类")) {
			categoryId = "-1";
			categoryText.setText("全部种类");
			return true;
		} else {
			for (CategoryItem categoryItem : categories) {
				// Matching is by name, so if two categories share a name the first one in the list
				// is chosen.
				if (item.getTitle().equals(categoryItem.getCategoryName())) {
					categoryId = categoryItem.getCategoryId();
					categoryText.setText(categoryItem.getCategoryName());
					return true;
				}
			}
		}
		return false;
	}

	// Activity result
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == ACTIVITY_EDIT_ITEM) {
        	Bundle bundle = intent.getExtras();
        	ItemItem item = (ItemItem)bundle.getSerializable("itemItem");
        	// Each row with the returned item's id is replaced for "update"; for "delete" the loop
        	// breaks right after remove, since continuing a for-each over a list just changed in
        	// size throws ConcurrentModificationException.
        	for (ItemItem i : itemList) {
        		if (item.getItemId().equals(i.getItemId())) {
        			if (bundle.getString("action").equals("update")) {
        				itemList.set(itemList.indexOf(i), item);
        			} else if (bundle.getString("action").equals("delete")) {
        				itemList.remove(i);
        				break;
        			}
        		}
        	}
        	itemListAdapter.notifyDataSetChanged();
        } else if (requestCode == ACTIVITY_SCAN) {
            if (resultCode == Activity.RESULT_OK) {
                // The scanner returns the code under "scan_result".
                String contents = intent.getStringExtra("scan_result");
                // The field shows the code with a prefix for the user, but the lookup below sends
                // only the raw code.
                keywordEdit.setText("[编号] " + contents);

				// Advancing searchId first makes any reply still pending from a keyword search be
				// dropped; the rest mirrors the reset in searchButtonPress.
				searchId++;
				itemList.clear();
				itemListAdapter.notifyDataSetChanged();
				pageNo = 0;
				itemCount = 0;
				loadingMore = false;
				hasMore = true;
		        loadingIndicatorHelper.showLoadingIndicator("搜索中...", true);
		        AppGlobal.dismissKeyboard(SearchItemActivity.this, keywordEdit);
		        searchItemsBySKU(contents);
            }
        }
	}

	// Load initial data
	private void loadData() {
		// Create service adapter for connection
    	new ServiceAdapter("search_item/load", true, new ServiceAdapter.Listener() {
    		@Override
    		public void onComplete(String status, JSONObject rootObject) {
    	   	 	// Process the result
    	   	 	if (status.equals("SUCCESS")) {
    	   	 		// Get data from the result
    	   	 		try {
    	   	 			// On any failure categories stays null, which leaves the category button
    	   	 			// inert.
    	   	 			JSONObject dataObject = rootObject.getJSONObject("return_data");
    	   	 			JSONArray categoriesObject = dataObject.getJSONArray("categories");
                		ArrayList<CategoryItem> categoryList = new ArrayList<CategoryItem>();
                		for (int i = 0; i < categoriesObject.length(); i++) {
                			categoryList.add(new CategoryItem(categoriesObject.getJSONObject(i)));
                		}
                		// Assigned only after the whole array parsed, so a parse error part way
                		// keeps the earlier value.
                		categories = categoryList;
    	   	 		} catch (Exception e) {
    					Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
    	   	 		}
    	   	 	} else {
				Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
    	   	 	}
    		}
    	}).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()));
	}

	// Search items by sku
	private void searchItemsBySKU(String sku) {
		// Marks a request pending so a scroll listener left from an earlier keyword search cannot
		// start a page request meanwhile.
		loadingMore = true;
		// Captured so the callback can tell whether a newer search began while this request was
		// out.
		final int requestSearchId = searchId;

		// Create service adapter for connection
    	new ServiceAdapter("search_item/search_items_by_sku", true, new ServiceAdapter.Listener() {
    		@Override
    		public void onComplete(String status, JSONObject rootObject) {
    	   	 	// A stale reply returns before loadingMore is cleared, because that flag now
    	   	 	// belongs to the newer search.
    	   	 	if (requestSearchId != searchId) return;
    	   	 	// Process the result
    	   	 	if (status.equals("SUCCESS")) {
    	   	 		// Get data from the result
    	   	 		try {
    	   	 			JSONObject dataObject = rootObject.getJSONObject("return_data");
    	    			JSONArray itemsObject = dataObject.getJSONArray("items");
        	        	for (int i = 0; i < itemsObject.length(); i++) {
        	        		ItemItem item = new ItemItem(itemsObject.getJSONObject(i));
        	        		itemList.add(item);
        	        	}

        	        	// Has more
        	        	hasMore = false;

        	        	// Remove loading footer
        	        	itemListView.removeFooterView(loadingListViewFooter);
        	        	// Removes any listener from an earlier keyword search so scrolling cannot
        	        	// append keyword pages to these results.
        	        	itemListView.setOnScrollListener(null);

        	        	// Show empty message or hide loading indicator
        	        	if (itemList.size() == 0) {
        	        		loadingIndicatorHelper.showLoadingIndicator("没有找到含有该编号的商品", false);
        	        	} else {
        	        		loadingIndicatorHelper.hideLoadingIndicator();
        	        	}

                		itemListAdapter.notifyDataSetChanged();
    	   	 		} catch (Exception e) {
    					Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
    	   	 		}
    	   	 	} else {
				Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
    	   	 	}
    	   	 	// Reached on success and on failure, so the next request can start either way.
    	   	 	loadingMore = false;
    		}
    	}).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair("sku", sku));
	}

	// Search items
	private void searchItems() {
		// Drops the call while a page is pending, which keeps repeated scroll events from sending
		// duplicate offsets.
		if (!loadingMore) {
			loadingMore = true;
			final int requestSearchId = searchId;

			// Create service adapter for connection
	    	new ServiceAdapter("search_item/search_items", true, new ServiceAdapter.Listener() {
	    		@Override
	    		public void onComplete(String status, JSONObject rootObject) {
	    	   	 	if (requestSearchId != searchId) return;
	    	   	 	// Process the result
	    	   	 	if (status.equals("SUCCESS")) {
	    	   	 		// Get data from the result
	    	   	 		try {
	    	   	 			JSONObject dataObject = rootObject.getJSONObject("return_data");
	    	   	 			itemCount = dataObject.getInt("item_count");
	    	    			JSONArray itemsObject = dataObject.getJSONArray("items");
	        	        	for (int i = 0; i < itemsObject.length(); i++) {
	        	        		ItemItem item = new ItemItem(itemsObject.getJSONObject(i));
	        	        		itemList.add(item);
	        	        	}
	        	        	// Advanced only after a page parsed, so a failed request leaves pageNo
	        	        	// as it was and the next scroll asks for the same offset again.
	        	        	pageNo ++;

	        	        	// Has more
	        	        	hasMore = itemsObject.length() >= ITEMS_PER_PAGE && itemList.size() < itemCount;

	        	        	// Add loading footer
	        	        	if (hasMore) {
		        	        	// Added only when absent, since a page after the first would
		        	        	// otherwise stack a second footer.
		        	        	if (itemListView.getFooterViewsCount() == 0) {
		        	        		itemListView.addFooterView(loadingListViewFooter);
		        	        	}
	        	        	} else {
		        	        	itemListView.removeFooterView(loadingListViewFooter);
	        	        	}

	        	        	// Set scroll listener
	        	        	if (itemCount > 0) {
		        	        	itemListView.setOnScrollListener(new AbsListView.OnScrollListener() {
		        	        	    public void onScrollStateChanged(AbsListView view, int scrollState) {
		        	        	        // Don't take any action on changed
		        	        	    }
		        	        	    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		        	        	        // The sum equals totalItemCount, which includes the footer
		        	        	        // row, exactly when the last row is on screen.
		        	        	        if (firstVisibleItem + visibleItemCount == totalItemCount && !loadingMore && hasMore) {
		        	        	        	// pageNo was advanced by the last page loaded. With
		        	        	        	// itemCount 40 and pageNo 2, 2 * 20 = 40 is not below
		        	        	        	// 40, so no request is sent.
		        	        	        	if (pageNo * ITEMS_PER_PAGE < itemCount)
		        	        	        		searchItems();
		        	        	        }
		        	        	    }
		        	        	});

		            	        // Disable loading indicator
		        	        	loadingIndicatorHelper.hideLoadingIndicator();
	        	        	} else {
		        	        	// An empty keyword with no category filter means the shop has no
		        	        	// items at all; any filter or keyword gets a no-match message
		        	        	// instead.
		        	        	if (TextUtils.isEmpty(keywordEdit.getText().toString())) {
		        	        		if (categoryId.equals("-1"))
		        	        			loadingIndicatorHelper.showLoadingIndicator("您还没有创建任何商品", false);
		        	        		else
		        	        			loadingIndicatorHelper.showLoadingIndicator("没有找到任何商品", false);
		        	        	} else 
		        	        		loadingIndicatorHelper.showLoadingIndicator("没有找到含有“" + keywordEdit.getText().toString() + "”的商品", false);
	        	        	}

	                		itemListAdapter.notifyDataSetChanged();
	    	   	 		} catch (Exception e) {
	    					Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
	    	   	 		}
	    	   	 	} else {
					Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
	    	   	 	}
	    	   	 	// Cleared after success or failure, but a stale reply returns before this
	    	   	 	// line.
	    	   	 	loadingMore = false;
	    		}
	    	}).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair("keywords", keywords), new Pair("category_id", categoryId), new Pair("offset", pageNo * ITEMS_PER_PAGE), new Pair("count", ITEMS_PER_PAGE));
		}
	}

	// ===========
	// Button Events
	// ===========

    public void categoryPress(View target) {
        // categories stays null until loadData succeeds; until then the button does nothing.
        if (categories != null) {
	        // Registering only around openContextMenu means a long press on the button does not
	        // open the menu at other times.
	        registerForContextMenu(target);
	        openContextMenu(target);
	        unregisterForContextMenu(target);
        }
    }
    public void backButtonPress(View target) {
    	finish();
    }
    public void searchButtonPress(View target) {
		// Set keywords
		keywords = keywordEdit.getText().toString();
		// The order matters: searchId is advanced before searchItems runs, and loadingMore is
		// cleared so a new search starts even while an older request is still pending.
		itemList.clear();
		// searchItems adds the footer back when the first page shows more remain.
		itemListView.removeFooterView(loadingListViewFooter);
		pageNo = 0;
		itemCount = 0;
		searchId++;
		loadingMore = false;
		hasMore = true;
        loadingIndicatorHelper.showLoadingIndicator("搜索中...", true);
        AppGlobal.dismissKeyboard(SearchItemActivity.this, keywordEdit);
        searchItems();
    }
    public void scanButtonPress(View target) {
        Intent intent = new Intent(this, ScannerActivity.class);
        // The scanner's result arrives in onActivityResult under ACTIVITY_SCAN.
        startActivityForResult(intent, ACTIVITY_SCAN);
	}
}
