/*
 * Shows the paged stock-change history of one item passed in through the intent extras. onCreate
 * binds a ListView to an adapter over stockLogList and starts the first load. loadStockLog asks
 * the item_stock_log/get_stock_log service for ITEMS_PER_PAGE entries at a time and appends each
 * response to that shared list. After each response it recomputes hasMore, adds or removes the
 * loading footer, and installs a scroll listener that asks for the next page once the last row is
 * visible. loadingMore keeps requests from overlapping, and pageNo is rolled back when a load
 * fails.
 */
package com.cyvefen.android.activity.item;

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
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.ItemStockLogItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemStockLogActivity extends BasicActivity {
	
	private ItemItem itemItem;
	/**
	 * The adapter holds this same list, so appending here and calling notifyDataSetChanged is
	 * enough to show new rows.
	 */
	private ArrayList<ItemStockLogItem> stockLogList = new ArrayList<ItemStockLogItem>();
	
	private ListView listView;
	private ItemStockLogListAdapter listAdapter;
	private View listViewFooter;
	private LoadingIndicatorHelper loadingIndicatorHelper;
	
	private static final int ITEMS_PER_PAGE = 20;
	
	/**
	 * Zero-based page index; the request offset is pageNo * ITEMS_PER_PAGE, so page 2 asks from
	 * offset 40.
	 */
	private int pageNo = 0;
	/**
	 * Total entry count reported by the server in stock_log_count, used to decide when paging
	 * stops.
	 */
	private int itemCount = 0;	

	/**
	 * True while a request is in flight; both loadStockLog and the scroll listener check it so
	 * only one page loads at a time.
	 */
	private boolean loadingMore = false;
	private boolean hasMore = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_item_stock_log);	
		Bundle extrasBundle = getIntent().getExtras();
		
		itemItem = (ItemItem) extrasBundle.getSerializable("itemItem");

		listView = (ListView) findViewById(R.id.itemStockLogListView);
		// Inflated once so the same footer instance can be added and removed as hasMore changes.
		listViewFooter = (View) getLayoutInflater().inflate(R.layout.listview_loading_footer, null);

		loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.itemStockLogContentContainer), getLayoutInflater());

		listAdapter = new ItemStockLogListAdapter(stockLogList);
		listView.setAdapter(listAdapter);
		
		loadStockLog();
	}
	
	/**
	 * Returns at once if a request is already running. The listener clears loadingMore as its last
	 * step on every outcome, which is what lets the next page load.
	 */
	private void loadStockLog() {
		if (!loadingMore) {	
			loadingMore = true;
			ServiceAdapter service = new ServiceAdapter("item_stock_log/get_stock_log", true, new ServiceAdapter.Listener() {
				@Override
			    public void onComplete(String result, JSONObject jsonObject) {
			        if (result.equals("SUCCESS")) {
			        	try {
			        		JSONObject returnData = jsonObject.getJSONObject("return_data");
			        		itemCount = returnData.getInt("stock_log_count");

			        		JSONArray orderLogArray = returnData.getJSONArray("stock_log");			        		
			        		
							for (int i = 0; i < orderLogArray.length(); i++){
								
								ItemStockLogItem stockLogItem = new ItemStockLogItem(orderLogArray.getJSONObject(i));
								stockLogList.add(stockLogItem);
							}

							// More pages are expected only if this page came back full and fewer
							// rows than the total are held. With a total of 45, after two pages 40
							// < 45 gives true; the third page returns 5 rows, so it gives false.
							hasMore = orderLogArray.length() >= ITEMS_PER_PAGE && stockLogList.size() < itemCount;
							if(hasMore){
								// Guards against attaching the footer a second time when several
								// pages in a row have more data.
								if(listView.getFooterViewsCount() == 0) {
									listView.addFooterView(listViewFooter);
								}
							} else {
								listView.removeFooterView(listViewFooter);
							}
							
							// With no entries at all, the indicator area shows a message in place
							// of the list.
							if(itemCount == 0) {
								loadingIndicatorHelper.showLoadingIndicator("暂时没有库存记录", false);
							}

							if(itemCount > 0) {
								// Installed again after every successful non-empty load, replacing
								// the previous listener.
								listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				                    @Override
				                    public void onScrollStateChanged(AbsListView absListView, int i) {
				                    	
				                    }

				                    @Override
				                    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				                    	// The last row is visible when firstVisibleItem +
				                    	// visibleItemCount reaches totalItemCount, and
				                    	// totalItemCount includes the footer while it is attached.
				                    	if (firstVisibleItem + visibleItemCount == totalItemCount && !loadingMore && hasMore) {
				                    		pageNo++;
				                    		// With itemCount 45, pageNo becoming 2 gives 40 < 45,
				                    		// so offset 40 is requested.
				                    		if(pageNo * ITEMS_PER_PAGE < itemCount) {
				                    			loadStockLog();
				                    		}
		                    		    }
				                    }
				                });
							}
							listAdapter.notifyDataSetChanged();
							if(itemCount > 0) {
								loadingIndicatorHelper.hideLoadingIndicator();
							}
			        	} catch(Exception e) {
			        		// Undoes the scroll listener's increment so the same page is requested
			        		// again on the next scroll; page 0 is never decremented.
			        		if (pageNo > 0) {
			        			pageNo--;
			        		}
							Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
			        	}
			        } else {
			        	if (pageNo > 0) {
			        		pageNo--;
			        	}
						Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
			        }
					loadingMore = false;
			    }
			});

			// Sends shop, item, offset and count as request parameters; the offset is computed
			// from pageNo at the moment of the call.
			service.execute(
				new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
	        	new Pair<String, Object>("item_id", itemItem.getItemId()),
	        	new Pair<String, Object>("offset", pageNo * ITEMS_PER_PAGE),
	        	new Pair<String, Object>("count", ITEMS_PER_PAGE)
	        );			
		}	
	}
	
	public void backButtonPress(View v) {
		finish();
	}

	/**
	 * Renders stockLogList. getItemId returns the position itself.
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
	    public Object getItem(int i) {
	    	return mList.get(i);
	    }

	    @Override
	    public long getItemId(int i) {
	    	return i;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	// A new row is inflated on every call; convertView is not reused.
	    	View row = getLayoutInflater().inflate(R.layout.listview_item_stock_log_cell, parent, false);

	    	TextView dateTimeText = (TextView) row.findViewById(R.id.itemStockLogCellDateTimeText);
	    	TextView stockText = (TextView) row.findViewById(R.id.itemStockLogCellStockText);
	    	TextView textText = (TextView) row.findViewById(R.id.itemStockLogCellTextText);
	    	TextView associateText = (TextView) row.findViewById(R.id.itemStockLogCellAssociateText);
	    	
	    	ItemStockLogItem itemStockLogItem = (ItemStockLogItem) getItem(position);
	    	dateTimeText.setText(itemStockLogItem.getLogTime());

	    	// Cleared first so that AUTO_UPDATE, MANUAL_UPDATE and unknown types, which set no
	    	// associated id, show empty text there.
	    	textText.setText("");
	    	associateText.setText("");
	    	
	    	double stockChange = itemStockLogItem.getStockChange();
	    	
	    	// PLACE_ORDER, RESTORE_ORDER and POS_SALE expect a negative change, and CANCEL_ORDER
	    	// and PURCHASE_ORDER a positive one. A wrong sign shows an error text in place of the
	    	// amount. STOCK_REQUEST, AUTO_UPDATE, MANUAL_UPDATE and unknown types accept either
	    	// sign and choose increase or decrease wording. The amount is shown as an absolute
	    	// value, so PLACE_ORDER with -2.5 shows the variation, the text and 2.5.
	    	if(itemStockLogItem.getType().equals("PLACE_ORDER")) {
		    	if(stockChange < 0) {
		    		textText.setText(itemStockLogItem.getItemVariation() + "下单减库存 " + AppGlobal.getLocalizedStringFromDouble(Math.abs(stockChange), 3));
		    	} else {
	    			textText.setText("数据异常");
		    	}
		    	associateText.setText("#" + itemStockLogItem.getAssociateId());		    	
	    	} else if(itemStockLogItem.getType().equals("RESTORE_ORDER")) {
		    	if(stockChange < 0) {
		    		textText.setText(itemStockLogItem.getItemVariation() + "恢复订单减库存 " + AppGlobal.getLocalizedStringFromDouble(Math.abs(stockChange), 3));
		    	} else {		    		
	    			textText.setText("数据异常");
		    	}
		    	associateText.setText("#" + itemStockLogItem.getAssociateId());		    	
	    	} else if(itemStockLogItem.getType().equals("CANCEL_ORDER")) {
		    	if(stockChange > 0) {
		    		textText.setText(itemStockLogItem.getItemVariation() + "取消订单加库存 " + AppGlobal.getLocalizedStringFromDouble(Math.abs(stockChange), 3));
		    	} else {		    		
	    			textText.setText("数据异常");		    		
		    	}
		    	associateText.setText("#" + itemStockLogItem.getAssociateId());		    	
	    	} else if(itemStockLogItem.getType().equals("STOCK_REQUEST")) {
		    	if(stockChange < 0) {
		    		textText.setText(itemStockLogItem.getItemVariation() + "库存调配减库存 " + AppGlobal.getLocalizedStringFromDouble(Math.abs(stockChange), 3));
		    	} else {
		    		textText.setText(itemStockLogItem.getItemVariation() + "库存调配加库存 " + AppGlobal.getLocalizedStringFromDouble(Math.abs(stockChange), 3));
		    	}
		    	associateText.setText("#" + itemStockLogItem.getAssociateId());		    	
	    	} else if(itemStockLogItem.getType().equals("PURCHASE_ORDER")) {
	    		if(stockChange > 0) {
	    			textText.setText(itemStockLogItem.getItemVariation() + "采购订单入库 " + AppGlobal.getLocalizedStringFromDouble(Math.abs(stockChange), 3));
	    		} else {		    		
	    			textText.setText("数据异常");
	    		}
		    	associateText.setText("#" + itemStockLogItem.getAssociateId());
	    	} else if(itemStockLogItem.getType().equals("AUTO_UPDATE")) {
	    		// A change of exactly zero falls into the decrease wording here, while
	    		// MANUAL_UPDATE and the fallback branch treat zero as an increase.
	    		if(stockChange > 0) {
	    			textText.setText(itemStockLogItem.getItemVariation() + "自动加库存 " + AppGlobal.getLocalizedStringFromDouble(Math.abs(stockChange), 3));
	    		} else {
	    			textText.setText(itemStockLogItem.getItemVariation() + "自动减库存 " + AppGlobal.getLocalizedStringFromDouble(Math.abs(stockChange), 3));
	    		}
	    	} else if(itemStockLogItem.getType().equals("POS_SALE")) {
	    		if(stockChange < 0) {
	    			textText.setText(itemStockLogItem.getItemVariation() + "收银销售减库存 " + AppGlobal.getLocalizedStringFromDouble(Math.abs(stockChange), 3));
	    		} else {
	    			textText.setText("数据异常");
	    		}
		    	associateText.setText("#" + itemStockLogItem.getAssociateId());
	    	} else if(itemStockLogItem.getType().equals("MANUAL_UPDATE")) {
	    		if(stockChange < 0) {
	    			textText.setText(itemStockLogItem.getItemVariation() + "手动减库存 " + AppGlobal.getLocalizedStringFromDouble(Math.abs(stockChange), 3));
	    		} else {
	    			textText.setText(itemStockLogItem.getItemVariation() + "手动加库存 " + AppGlobal.getLocalizedStringFromDouble(Math.abs(stockChange), 3));
	    		}
	    	} else {
		    	if(stockChange < 0) {
		    		textText.setText(itemStockLogItem.getItemVariation() + "减少库存 " + AppGlobal.getLocalizedStringFromDouble(Math.abs(stockChange), 3));
		    	} else {
		    		textText.setText(itemStockLogItem.getItemVariation() + "增加库存 " + AppGlobal.getLocalizedStringFromDouble(Math.abs(stockChange), 3));
		    	}
	    	}
	    	
	    	// The stock column shows the entry's stock value with its sign kept, unlike the change
	    	// text.
	    	stockText.setText(AppGlobal.getLocalizedStringFromDouble(itemStockLogItem.getStock(), 3));	    	
	        return row;
	    }
	}
}
