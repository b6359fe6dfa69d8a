/*
 * Lets the user pick a shop item to build a special offer from. It loads the shop's categories,
 * then pages through items that match the keywords and category, or looks items up by a scanned
 * SKU. Tapping a row opens EditSpecialOfferActivity; when that returns an update or delete action,
 * the action and its payload are passed on to this activity's caller and this activity finishes.
 * The paging state (pageNo, itemCount, hasMore, loadingMore) is shared by searchItems, its scroll
 * listener and the resets in searchButtonPress and the scan result, and each reset clears the list
 * and footer before a new first-page request.
 */
package com.cyvefen.android.activity.marketing;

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
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.activity.ScannerActivity;
import com.cyvefen.android.activity.category.SelectItemCategoryActivity;
import com.cyvefen.android.adapter.ImageManager;
import com.cyvefen.android.adapter.ItemListAdapter;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.CategoryItem;
import com.cyvefen.android.data.ItemItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpecialOfferSelectItemActivity extends BasicActivity {
	
	/**
	 * Request codes that tell onActivityResult which child activity is answering.
	 */
	private final static int ACTIVITY_SCAN = 872;
	private final static int ACTIVITY_SELECT_CATEGORY = 873;
	private final static int ACTIVITY_EDIT_SPECIAL_OFFER = 876;
	/**
	 * Page size, used as the request count, as the offset stride, and to judge whether a full page
	 * means more may follow.
	 */
	private final static int ITEMS_PER_PAGE = 20;
	private ArrayList<ItemItem> itemList = new ArrayList<ItemItem>();
	private ItemListAdapter itemListAdapter;
	private ListView itemListView;
	private View loadingListViewFooter;
	private EditText keywordEdit;
	private TextView categoryText;
	/**
	 * Stays null until loadData succeeds, and categoryPress does nothing while it is null; after
	 * loading, index 0 is the synthetic entry with id "-1".
	 */
	private ArrayList<CategoryItem> categories = null;
	private String keywords = "";
	/**
	 * "-1" means no category filter and matches the synthetic first entry built in loadData.
	 */
	private String categoryId = "-1";
	/**
	 * Zero-based page index; the offset sent is pageNo * ITEMS_PER_PAGE, so page 2 requests offset
	 * 40.
	 */
	private int pageNo = 0;
	/**
	 * Total the server reports for the current keyword and category query, set on each successful
	 * page.
	 */
	private int itemCount = 0;
	/**
	 * Set before a searchItems request and cleared in its callback, so scroll events cannot start
	 * overlapping page requests.
	 */
	private boolean loadingMore = false;
	private boolean hasMore = true;
	private LoadingIndicatorHelper loadingIndicatorHelper;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_special_offer_select_item);
        categoryText = (TextView) findViewById(R.id.specialOfferSelectItemCategoryText);
        itemListView = (ListView) findViewById(R.id.specialOfferSelectItemListView);
        // Inflated once and added or removed as hasMore changes; removeFooterView works by
        // reference, so the same instance must be reused.
        loadingListViewFooter = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.specialOfferSelectItemContentContainer), getLayoutInflater());
        keywordEdit = (EditText) findViewById(R.id.specialOfferSelectItemKeywordEdit);
        // The adapter wraps itemList itself, so each list change is followed by
        // notifyDataSetChanged to refresh the rows.
        itemListAdapter = new ItemListAdapter(this, itemList, ItemListAdapter.LAYOUT_DEFAULT, AppGlobal.getInstance().getShop().getSaleCurrency());
        itemListView.setAdapter(itemListAdapter);
        itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		// A tap on the loading footer gives position == itemList.size(), and this check
        		// ignores it.
        		if (position < itemList.size()) {
        			ItemItem itemItem = (ItemItem)parent.getItemAtPosition(position);
        			Intent intent = new Intent(SpecialOfferSelectItemActivity.this, EditSpecialOfferActivity.class);
        			Bundle bundle = new Bundle();
        			bundle.putSerializable("itemItem", itemItem);
        			intent.putExtras(bundle);
        			startActivityForResult(intent, ACTIVITY_EDIT_SPECIAL_OFFER);
        		}
        	}
        });
        loadingIndicatorHelper.hideLoadingIndicator();
        
        keywordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        	@Override
        	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
        			// The keyboard search key runs the same path as the search button; the view
        			// argument is unused there.
        			searchButtonPress(null);
        			return true;
        		} else {
        			return false;
        		}
        	}
        });
        
        // Categories must load first; loadData starts the first item search only after they
        // arrive.
        loadData();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case ACTIVITY_SCAN:
                if (resultCode == RESULT_OK) {
                    // The scanner returns the code under "scan_result".
                    String sku = intent.getStringExtra("scan_result");
                    // Only the text box shows the SKU; the keywords field keeps its old value
                    // until searchButtonPress reads the box again.
                    keywordEdit.setText("[编号] " + sku);
                    // Same reset as in searchButtonPress: empty list, no footer, page 0, paging
                    // flags restored.
                    itemList.clear();
                    itemListView.removeFooterView(loadingListViewFooter);
                    pageNo = 0;
                    itemCount = 0;
                    loadingMore = false;
                    hasMore = true;
                    itemListAdapter.notifyDataSetChanged();
                    loadingIndicatorHelper.showLoadingIndicator("搜索中...", true);
                    AppGlobal.dismissKeyboard(this, keywordEdit);
                    // SKU search returns every match in one response, so no paging state is used
                    // afterwards.
                    searchItemsBySKU(sku);
                }
            break;
            case ACTIVITY_SELECT_CATEGORY:
                if (resultCode == RESULT_OK) {
                    Bundle bundle = intent.getExtras();
                    // The selection screen returns the whole category list, which replaces the
                    // local one.
                    categories = (ArrayList<CategoryItem>)bundle.getSerializable("categoryItems");
                    // With no category chosen, the current filter is kept only if its id is still
                    // in the returned list; otherwise it falls back to the "-1" filter. Changing
                    // the category does not start a new search by itself.
                    if (bundle.getSerializable("categoryItem") == null) {
                        boolean isFound = false;
                        for (CategoryItem categoryItem : categories) {
                            if (categoryId.equals(categoryItem.getCategoryId())) {
                                isFound = true;
                                break;
                            }
                        }
                        
                        if (!isFound) {
                            categoryId = "-1";
                            categoryText.setText("全部种类");
                        }
                    } else {
                        CategoryItem categoryItem = (CategoryItem)bundle.getSerializable("categoryItem");
                        categoryId = categoryItem.getCategoryId();
                        categoryText.setText(categoryItem.getCategoryName());
                    }
                }
            break;
            case ACTIVITY_EDIT_SPECIAL_OFFER:
            	if (resultCode == RESULT_OK) {
            		Bundle bundle = intent.getExtras();
            		// "update" passes the edited offer up and "delete" passes the item id; any
            		// other action leaves this activity open.
            		if (bundle.getString("action").equals("update")) {
            			Bundle returnBundle = new Bundle();
            			returnBundle.putString("action", "update");
            			returnBundle.putSerializable("specialOfferItem", bundle.getSerializable("specialOfferItem"));
            			Intent returnIntent = new Intent();
            			returnIntent.putExtras(returnBundle);
            			setResult(RESULT_OK, returnIntent);
            			finish();
            		} else if (bundle.getString("action").equals("delete")) {
            			Bundle returnBundle = new Bundle();
            			returnBundle.putString("action", "delete");
            			returnBundle.putSerializable("itemId", bundle.getString("itemId"));
            			Intent returnIntent = new Intent();
            			returnIntent.putExtras(returnBundle);
            			setResult(RESULT_OK, returnIntent);
            			finish();
            		}
            		
            	}
            break;
        }
    }
    
    /**
     * No result is set here, so the caller receives RESULT_CANCELED; the image cache is cleared
     * before leaving, as in backButtonPress.
     */
    public void onBackPressed() {
    	ImageManager.getInstance().clearImageCache();
    	finish();
    }
    
    private void loadData() {
    	loadingIndicatorHelper.showLoadingIndicator("加载中...", true);
    	ServiceAdapter serviceAdapter = new ServiceAdapter("special_offer_select_item/load",
			true,
			new ServiceAdapter.Listener() {
				public void onComplete(String status, JSONObject response) {
    				if (status.equals("SUCCESS")) {
    					try {
    						JSONObject returnData = response.getJSONObject("return_data");
    						JSONArray categoryArray = returnData.getJSONArray("categories");
    						// The list is rebuilt with the synthetic entry first, followed by the
    						// server categories in response order.
    						categories = new ArrayList<CategoryItem>();
    						CategoryItem categoryAll = new CategoryItem();
    						categoryAll.setCategoryId("-1");
    						categoryAll.setCategoryName("全部种类");
    						categoryAll.setParentCategoryId("0");
    						categoryAll.setPosition("0");
    						categories.add(categoryAll);
    						for (int i = 0; i < categoryArray.length(); i++) {
    							CategoryItem categoryItem = new CategoryItem(categoryArray.getJSONObject(i));
    							categories.add(categoryItem);
    						}
    						// The first page is requested only after the categories have been
    						// parsed.
    						searchItems();
    					} catch (Exception e) {
    						Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
    					}
    				} else {
    					Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
    				}
				}
			});
	    serviceAdapter.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()));
    }
    
    private void searchItemsBySKU(String sku) {
    	ServiceAdapter serviceAdapter = new ServiceAdapter("special_offer_select_item/search_items_by_sku",
			true,
			new ServiceAdapter.Listener() {
				public void onComplete(String status, JSONObject response) {
    				if (status.equals("SUCCESS")) {
    					try {
    						JSONObject returnData = response.getJSONObject("return_data");
    						JSONArray itemArray = returnData.getJSONArray("items");
    						for (int i = 0; i < itemArray.length(); i++) {
    							ItemItem itemItem = new ItemItem(itemArray.getJSONObject(i));
    							itemList.add(itemItem);
    						}
    						// Turning paging off and removing the scroll listener keeps later
    						// scrolling from calling searchItems over SKU results.
    						hasMore = false;
    						itemListView.removeFooterView(loadingListViewFooter);
    						itemListView.setOnScrollListener(null);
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
    				// Cleared even though this path never sets it, so a following keyword search
    				// is not blocked.
    				loadingMore = false;
				}
			});
	    serviceAdapter.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
	    	new Pair("sku", sku));
    }
    
    private void searchItems() {
    	// Calls made while a request is in flight are dropped, not queued.
    	if (!loadingMore) {
    		loadingMore = true;
    		ServiceAdapter serviceAdapter = new ServiceAdapter("special_offer_select_item/search_items",
    			true,
    			new ServiceAdapter.Listener() {
    				public void onComplete(String status, JSONObject response) {
	    				if (status.equals("SUCCESS")) {
	    					try {
	    						JSONObject returnData = response.getJSONObject("return_data");
	    						itemCount = returnData.getInt("item_count");
	    						JSONArray itemArray = returnData.getJSONArray("items");
	    						for (int i = 0; i < itemArray.length(); i++) {
	    							ItemItem itemItem = new ItemItem(itemArray.getJSONObject(i));
	    							itemList.add(itemItem);
	    						}
	    						// More pages exist only if this page was full and fewer items are
	    						// loaded than the total; with itemCount 45, pages give 20, 40,
	    						// then 5 items, and the third sets hasMore to false.
	    						hasMore = itemArray.length() >= ITEMS_PER_PAGE && itemList.size() < itemCount;
	    						if (hasMore) {
	    							// Keeps the footer from being added twice on consecutive full
	    							// pages; this assumes it is the list's only footer.
	    							if (itemListView.getFooterViewsCount() == 0) {
	    								itemListView.addFooterView(loadingListViewFooter);
	    							}
								} else {
									itemListView.removeFooterView(loadingListViewFooter);
								}
								if (itemCount > 0) {
									// The listener is replaced after each successful page and
									// fires once the last row, including the footer, is visible.
									itemListView.setOnScrollListener(new AbsListView.OnScrollListener() {
										public void onScrollStateChanged(AbsListView view, int scrollState) {}
										public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
											if (firstVisibleItem + visibleItemCount == totalItemCount) {
												if (!loadingMore && hasMore) {
													pageNo++;
													// The next offset must also be below the total; with
													// itemCount 40, pageNo 2 gives offset 40, so no
													// request is made.
													if (pageNo * ITEMS_PER_PAGE < itemCount) {
														searchItems();
													}
												}
										     }
										}
									});
									loadingIndicatorHelper.hideLoadingIndicator();
								} else {
									// For an empty result the message depends on whether the
									// keyword box is empty and whether the "-1" filter is active.
									if (TextUtils.isEmpty(keywordEdit.getText().toString())) {
										if (categoryId.equals("-1")) {
											loadingIndicatorHelper.showLoadingIndicator("您还没有创建任何商品", false);
										} else {
											loadingIndicatorHelper.showLoadingIndicator("没有找到任何商品", false);
										}
									} else {
										loadingIndicatorHelper.showLoadingIndicator("没有找到含有“" + keywordEdit.getText().toString() + "”的商品", false);
									}
								}
	    						itemListAdapter.notifyDataSetChanged();
	    					} catch (Exception e) {
	    						// A failed page steps pageNo back, so the next scroll retries the
	    						// same offset.
	    						if (pageNo > 0) pageNo--;
	    						Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
	    					}
	    				} else {
	    					if (pageNo > 0) pageNo--;
	    					Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
	    				}
	    				// Cleared on every outcome so later scrolls can request pages again.
	    				loadingMore = false;
    				}
    			});
    	    // The offset is derived from pageNo, so page 1 sends offset 20 with count 20.
    	    serviceAdapter.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
    	    	new Pair("keywords", keywords),
    	    	new Pair("category_id", categoryId),
    	    	new Pair("offset", pageNo * ITEMS_PER_PAGE),
    	    	new Pair("count", ITEMS_PER_PAGE));
    	}
    }
    
    public void categoryPress(View v) {
    	// Does nothing until loadData has filled the category list.
    	if (categories != null) {
	    	Intent intent = new Intent(this, SelectItemCategoryActivity.class);
	    	Bundle bundle = new Bundle();
	    	bundle.putSerializable("categoryItems", categories);
	    	intent.putExtras(bundle);
	    	startActivityForResult(intent, ACTIVITY_SELECT_CATEGORY);
    	}
    }
    
    public void backButtonPress(View v) {
    	ImageManager.getInstance().clearImageCache();
    	finish();
    }
    
    public void searchButtonPress(View v) {
    	// The keywords are captured here, so paging keeps using them even if the box is edited
    	// before the next search.
    	keywords = keywordEdit.getText().toString();
		itemList.clear();
		// The footer is removed before the reset so an old "more" footer does not show over an
		// empty list.
		itemListView.removeFooterView(loadingListViewFooter);
		pageNo = 0;
		itemCount = 0;
		loadingMore = false;
		hasMore = true;
		itemListAdapter.notifyDataSetChanged();
		loadingIndicatorHelper.showLoadingIndicator("搜索中...", true);
    	AppGlobal.dismissKeyboard(this, keywordEdit);
		searchItems();
    }
    
    public void scanButtonPress(View v) {
    	Intent intent = new Intent(this, ScannerActivity.class);
    	startActivityForResult(intent, ACTIVITY_SCAN);
    }
}
