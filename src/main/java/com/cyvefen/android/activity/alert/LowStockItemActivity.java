/*
 * Lists the shop's low-stock items from the low_stock_item/get_low_stock_items service, fetched
 * ITEMS_PER_PAGE at a time and appended to itemList, which backs the ItemListAdapter. loadItems is
 * started from onCreate, from the refresh button, and from a scroll listener when the list reaches
 * its end. The loadingMore flag keeps one request in flight, and pageNo sets the offset. Tapping
 * an item opens ItemDetailsActivity, and its result either replaces or removes the matching entry.
 * refreshUI swaps in an empty-state message whenever the list is empty.
 */
package com.cyvefen.android.activity.alert;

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
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.activity.item.ItemDetailsActivity;
import com.cyvefen.android.adapter.ImageManager;
import com.cyvefen.android.adapter.ItemListAdapter;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ItemItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LowStockItemActivity extends BasicActivity {
	
	private static final int ACTIVITY_EDIT_ITEM = 0x2d7;
	private static final int ITEMS_PER_PAGE = 20;
	private static final int ACTIVITY_LOW_STOCK_SETTINGS = 0x152;
	
	private ListView itemListView;
	private View itemListViewFooter;
	private ItemListAdapter itemListAdapter;
	private LoadingIndicatorHelper loadingIndicatorHelper;
	private ArrayList<ItemItem> itemList;
	/**
	 * Zero-based page index; the request offset is pageNo*ITEMS_PER_PAGE, so page 2 asks for
	 * offset 40.
	 */
	private int pageNo;
	/**
	 * Total matching items reported by the server, used to decide when paging stops.
	 */
	private int itemCount;
	/**
	 * True while a request is in flight; set at the start of loadItems and cleared in its
	 * callback.
	 */
	private boolean loadingMore;
	/**
	 * Whether another page may exist; drives both the footer and the scroll trigger.
	 */
	private boolean hasMore;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_low_stock_item);
		
		itemList = new ArrayList<ItemItem>();
		pageNo = 0;
		itemCount = 0;
		loadingMore = false;
		hasMore = true;
		itemListView = (ListView) findViewById(R.id.lowStockItemListView);
		// Inflated once, then added or removed as hasMore changes.
		itemListViewFooter = this.getLayoutInflater().inflate(R.layout.listview_loading_footer, null);
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.lowStockItemContentContainer);
		loadingIndicatorHelper = new LoadingIndicatorHelper(relativeLayout,	getLayoutInflater());
		
		itemListAdapter = new ItemListAdapter(this, itemList, ItemListAdapter.LAYOUT_DEFAULT, AppGlobal.getInstance().getShop().getSaleCurrency());
		itemListView.setAdapter(itemListAdapter);
		itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions at or beyond itemList.size() belong to the footer, so taps on it are
				// ignored.
				if (position < itemList.size()) {
					ItemItem itemItem = (ItemItem) parent.getItemAtPosition(position);
					Intent newIntent = new Intent(LowStockItemActivity.this, ItemDetailsActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("itemItem", itemItem);
					newIntent.putExtras(bundle);
					startActivityForResult(newIntent, ACTIVITY_EDIT_ITEM);
				}
			}
		});

		loadItems();
	}
	
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// See which child activity is calling us back.
    	switch (requestCode) {
    	case ACTIVITY_EDIT_ITEM:
    		if (resultCode == RESULT_OK) {
    			Bundle bundle = data.getExtras();
    			ItemItem itemItem = (ItemItem)bundle.getSerializable("itemItem");
    			// Entries are matched by item id. An update replaces the entry in place, while a
    			// delete removes it and breaks out at once, because continuing a for-each after
    			// remove could throw ConcurrentModificationException.
    			for (ItemItem eachItemItem : itemList) {
    				if (itemItem.getItemId().equals(eachItemItem.getItemId())) {
    					//判断action
    					if (bundle.getString("action").equals("update")) {
    						itemList.set(itemList.indexOf(eachItemItem), itemItem);
						}
						else if (bundle.getString("action").equals("delete")) {
							itemList.remove(eachItemItem);
							break;
						}
    				}
    			}
    			itemListAdapter.notifyDataSetChanged();
    			
    			refreshUI();
    			
    		}
    		break;
    	}
    }
	
	@Override
	public void onBackPressed() {
		// Clears cached images on leaving; backButtonPress does the same.
		ImageManager.getInstance().clearImageCache();
		this.finish();
	}
	
    private void refreshUI() {
    	if (itemList.size() > 0) {
    		loadingIndicatorHelper.hideLoadingIndicator();
    	}
    	else {
        	loadingIndicatorHelper.showLoadingIndicator("暂时没有低库存商品", false);
    	}
    }
	
	private void loadItems() {
		// Returns without a request while a page is loading, so scroll events during a request do
		// not fire duplicates.
		if (!loadingMore) {
			loadingMore = true;
			//发送查询请求
			new ServiceAdapter("low_stock_item/get_low_stock_items", true, 
					new ServiceAdapter.Listener() {
						public void onComplete(String status, JSONObject responseJsonObject) {
							if (status.equals("SUCCESS")) {
								try {
									JSONObject jsonContent = responseJsonObject.getJSONObject("return_data");
									itemCount = jsonContent.getInt("item_count");
									JSONArray array = jsonContent.getJSONArray("items");
									for (int i=0; i<array.length(); i++) {
										ItemItem item = new ItemItem(array.getJSONObject(i));
										itemList.add(item);
									}
									// More pages exist only if this page came back full and fewer
									// items are held than the server total. For example, 20
									// returned with 40 held out of 45 keeps paging, while 12
									// returned stops it.
									hasMore = ( (array.length() >= ITEMS_PER_PAGE) && (itemList.size() < itemCount) );
									if (hasMore) {
										// Checked before adding so that successive full pages do
										// not attach the footer twice.
										if (itemListView.getFooterViewsCount() == 0) {
											itemListView.addFooterView(itemListViewFooter);
										}
									} else {
										itemListView.removeFooterView(itemListViewFooter);
									}
									
									if (itemCount > 0) {
										// Each successful load with a nonzero total replaces the
										// previous scroll listener with a new one.
										itemListView.setOnScrollListener(new AbsListView.OnScrollListener() {
											@Override
											public void onScrollStateChanged(AbsListView view, int scrollState) {
											}
											@Override
											public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
												// Fires once the last row, footer included, is
												// visible; pageNo is advanced before the call so
												// loadItems uses the next offset.
												if (firstVisibleItem+visibleItemCount == totalItemCount) {
													if (!loadingMore && hasMore) {
														pageNo ++;
														// With itemCount 45, page 2 (offset 40) is requested
														// but page 3 (offset 60) is not.
														if (pageNo*ITEMS_PER_PAGE < itemCount) {
															loadItems();
														}
													}
												}
											}
										});
									}
									
									itemListAdapter.notifyDataSetChanged();
									refreshUI();
								} catch (Exception e) {
									// Any parse error shows the load-failure toast, and items
									// already appended from this page stay in the list.
									Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
								}
							}
							else {
								// The page was not loaded, so the same offset is requested on retry.
								if (pageNo > 0) {
									pageNo --;
								}
								Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
							}
							// Cleared on every completion so the next scroll or refresh can issue
							// a request.
							loadingMore = false;
						}
					}).execute(//设置请求参数
							new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()), 
							new Pair<String, Object>("keywords", ""),
							new Pair<String, Object>("offset", pageNo*ITEMS_PER_PAGE), 
							new Pair<String, Object>("count", ITEMS_PER_PAGE));
		}
	}
	
    public void backButtonPress(View view) {
		ImageManager.getInstance().clearImageCache();
    	this.finish();
    }
    
    public void settingButtonPress(View view) {
		Intent newIntent = new Intent(this, LowStockItemSettingActivity.class);
		startActivityForResult(newIntent, ACTIVITY_LOW_STOCK_SETTINGS);
    }
	
    public void refreshButtonPress(View view) {

		// Resets the list and paging state to their onCreate values before reloading page 0;
		// forcing loadingMore false lets the reload start even if an earlier request has not yet
		// returned.
		itemList.clear();
		itemListView.removeFooterView(itemListViewFooter);
		itemListAdapter.notifyDataSetChanged();
		
		pageNo = 0;
		itemCount = 0;
		loadingMore = false;
		hasMore = true;
		
		// refreshUI, called after a successful response, hides this indicator or replaces it with
		// the empty-list message.
		loadingIndicatorHelper.showLoadingIndicator("加载中...", true);
		loadItems();
    }
	
}
