/*
 * Pages through an item's stock change log from the "item_stock_log/get_stock_log" service, 20
 * entries at a time, and appends each page to one list that the inner adapter draws. loadStockLog
 * sends shop id, item id, offset and count. Its callback parses the entries, decides whether more
 * remain, shows or removes the loading footer, and installs a scroll listener that asks for the
 * next page when the last row comes into view. The loadingMore flag allows one request in flight
 * at a time, and pageNo is rolled back when a request fails. Each cell turns an entry's type and
 * signed stock change into a description line.
 */
package com.cyvefen.android.activity;

import android.os.Bundle;
import android.util.Pair;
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
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.ItemStockLogItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemStockLogActivity extends BasicActivity {
	
	/**
	 * Page size, used both as the request count and to compute offsets.
	 */
	private final static int ITEMS_PER_PAGE = 20;
	
	private ItemItem itemItem;
	private ListView listView;
	private View listViewFooter;
	/**
	 * Shared with the adapter by reference; each page is appended and the list is never cleared.
	 */
	private ArrayList<ItemStockLogItem> stockLogList = new ArrayList<ItemStockLogItem>();
	private ItemStockLogListAdapter listAdapter;
	private LoadingIndicatorHelper loadingIndicatorHelper;
	/**
	 * Current page index; the request offset is pageNo * ITEMS_PER_PAGE, so page 2 asks from
	 * offset 40.
	 */
	private int pageNo = 0;
	/**
	 * Total entry count from the most recent successful response, overwritten on every page.
	 */
	private int itemCount = 0;
	/**
	 * True while a request is outstanding. It is set before the call and cleared at the end of the
	 * callback on success and failure alike.
	 */
	private boolean loadingMore = false;
	private boolean hasMore = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_item_stock_log);
		
		itemItem = (ItemItem)getIntent().getExtras().getSerializable("itemItem");
		
		listView = (ListView)findViewById(R.id.itemStockLogListView);
		listViewFooter = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);
		loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.itemStockLogContentContainer), getLayoutInflater());
		
		listAdapter = new ItemStockLogListAdapter(stockLogList);
		listView.setAdapter(listAdapter);
		
		loadStockLog();
	}
	
	private void loadStockLog() {
		
		// Calls made while a request is outstanding are dropped, because onScroll can fire many
		// times while the bottom stays visible.
		if (!loadingMore) {
			loadingMore = true;

			ServiceAdapter adapter = new ServiceAdapter("item_stock_log/get_stock_log", true, new ServiceAdapter.Listener() {
				
				@Override
				public void onComplete(String status, JSONObject response) {
						
					if (status.equals("SUCCESS")) {
						
						try {
							
							JSONObject returnData = response.getJSONObject("return_data");
							itemCount = returnData.getInt("stock_log_count");
							JSONArray stockLogListArray = returnData.getJSONArray("stock_log");
							for (int i = 0; i < stockLogListArray.length(); i++) {
								ItemStockLogItem stockLogItem = new ItemStockLogItem(stockLogListArray.getJSONObject(i));
								stockLogList.add(stockLogItem);
							}
							
							// update footer
							hasMore = stockLogListArray.length() >= ITEMS_PER_PAGE && stockLogList.size() < itemCount;
							
							if (hasMore) {
								// Checking the footer count stops the footer from being added a
								// second time on later pages.
								if (listView.getFooterViewsCount() == 0) {
									listView.addFooterView(listViewFooter);
								}
							}
							else {
								listView.removeFooterView(listViewFooter);
							}
							
							// The empty-state message stays up, because the indicator is hidden
							// further down only when there are rows.
							if (itemCount == 0) {
								loadingIndicatorHelper.showLoadingIndicator("暂时没有库存记录", false);
							}
							
							if (itemCount > 0) {
								// Set after every successful non-empty response; each call
								// replaces the previous listener.
								listView.setOnScrollListener(new AbsListView.OnScrollListener() {
									
									@Override
									public void onScrollStateChanged(AbsListView view, int scrollState) {
										
									}
									
									@Override
									public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
										// True when the last visible row is the list's last row,
										// footer included.
										if (firstVisibleItem + visibleItemCount == totalItemCount) {
											if (!loadingMore) {
												if (hasMore) {
													// pageNo is advanced before the request so
													// loadStockLog reads the new offset. Going from page
													// 1 to 2 requests offset 40, but only while 40 <
													// itemCount.
													pageNo++;
													if (pageNo * ITEMS_PER_PAGE < itemCount) {
														loadStockLog();
													}
												}
											}
										}
									}
								});
							}
							
							listAdapter.notifyDataSetChanged();
		    				if (itemCount > 0) {
		    					loadingIndicatorHelper.hideLoadingIndicator();
		    				}
						}
						catch (Exception e) {
							// Steps pageNo back so the next scroll asks for the same offset again;
							// page 0 has nothing to roll back.
							if (pageNo > 0) {
								pageNo--;
							}
							Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
						}
					}
					else {
						if (pageNo > 0) {
							pageNo--;
						}
						Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
					}
					
					// Cleared in every branch so a later scroll can start the next request.
					loadingMore = false;
				}
			});
			// Offset and count tell the service which slice to return; the offset comes from the
			// pageNo value current when this call is made.
			adapter.execute(new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
					new Pair<String, Object>("item_id", itemItem.getItemId()),
					new Pair<String, Object>("offset", pageNo * ITEMS_PER_PAGE),
					new Pair<String, Object>("count", ITEMS_PER_PAGE));
		}
	}
	
	public void backButtonPress(View view) {
		finish();
	}
	
	/**
	 * Inner (non-static) so getView can use the activity's getLayoutInflater. It reads the list it
	 * was given, which is the activity's stockLogList.
	 */
	public class ItemStockLogListAdapter extends BaseAdapter {	
		
		private ArrayList<ItemStockLogItem> mList;
		
		public ItemStockLogListAdapter(ArrayList<ItemStockLogItem> list) {
			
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
			
			// The row id is just the position, since entries carry no id used here.
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View view;
				
			// A new cell is inflated on every call and filled from the entry at position.
			view = getLayoutInflater().inflate(R.layout.listview_item_stock_log_cell, parent, false);
			
			TextView dateTimeText = (TextView)view.findViewById(R.id.itemStockLogCellDateTimeText);
			TextView stockText = (TextView)view.findViewById(R.id.itemStockLogCellStockText);
			TextView textText = (TextView)view.findViewById(R.id.itemStockLogCellTextText);
			TextView orderText = (TextView)view.findViewById(R.id.itemStockLogCellOrderText);
			
			ItemStockLogItem item = (ItemStockLogItem)getItem(position);
			
			dateTimeText.setText(item.getLogTime());
			// Both lines are blanked first, so a branch that sets nothing shows them empty, for
			// example PLACE_ORDER with a non-negative change.
			textText.setText("");
			orderText.setText("");
			// The sign of the change picks the wording and its magnitude is shown. For example, -3
			// on PLACE_ORDER shows the variation, the fixed label and 3.
			int stockChange = Integer.valueOf(item.getStockChange());
			if (item.getType().equals("PLACE_ORDER")) {
				if (stockChange < 0) {
					textText.setText(item.getItemVariation() + "下单减库存 " + Math.abs(stockChange));
				}
				orderText.setText("订单#" + item.getAssociateId());
			}
			else if (item.getType().equals("RESTORE_ORDER")) {
				// RESTORE_ORDER is shown as a decrease only when the change is negative; zero or a
				// positive change gets the fixed anomaly text.
				if (stockChange < 0) {
					textText.setText(item.getItemVariation() + "恢复订单减库存 " + Math.abs(stockChange));
				}
				else {
					textText.setText("数据异常");
				}
				orderText.setText("订单#" + item.getAssociateId());
			}
			else if (item.getType().equals("CANCEL_ORDER")) {
				// CANCEL_ORDER expects an increase; zero or a negative change gets the anomaly
				// text.
				if (stockChange > 0) {
					textText.setText(item.getItemVariation() + "取消订单加库存 " + Math.abs(stockChange));
				}
				else {
					textText.setText("数据异常");
				}
				orderText.setText("订单#" + item.getAssociateId());
			}
			else {
				// Any other type is shown as a manual adjustment. A zero change falls into the
				// increase wording.
				if (Integer.valueOf(item.getStockChange()) < 0) {
					textText.setText(item.getItemVariation() + "手动减库存 " + Math.abs(stockChange));
				}
				else {
					textText.setText(item.getItemVariation() + "手动加库存 " + Math.abs(stockChange));
				}
			}
			// The entry's stock value is shown as given.
			stockText.setText(item.getStock());
			
			return view;
		}
	}
}
