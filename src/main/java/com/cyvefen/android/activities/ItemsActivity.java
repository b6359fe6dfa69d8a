/*
 * Shows a shop's items as a paged list that can be searched and filtered, lets the user open,
 * create and delete items, and can switch prices between the sale and exchange currency. Every
 * service call posts its reply to mhandler, which acts on the reply's "func" name. Start-up runs
 * as a chain: the exchange-rate reply calls loadItems, which resets paging and requests the item
 * count and the category list; the count reply requests the first page, and scrolling to the end
 * requests each later page. Results from the detail, create and filter screens return through
 * onActivityResult, which edits the list in place or reloads it.
 */
package com.cyvefen.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.Endpoints;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.item.CreateItemActivity;
import com.cyvefen.android.activity.item.ItemDetailsActivity;
import com.cyvefen.android.RemoteDrawableManager;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.CategoryItem;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.ItemVariationItem;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ItemsActivity extends AppCompatActivity {

	private ListView itemListView;
	private View itemListViewHeader;
	private View itemListViewFooter;
	private ItemListAdapter itemListAdapter;
	private ArrayList<ItemItem> itemList = null;
	private ArrayList<CategoryItem> cateList = null;
	private EditText searchEdit;
	private ImageButton searchCancelButton;
	private ImageButton addButton;
	private ImageButton settingButton;
	/**
	 * Set while a delete request is pending; long presses are ignored until the reply or an error
	 * clears it.
	 */
	private boolean processing = false;
	private RemoteDrawableManager remoteDrawableManager;
	/**
	 * Chooses which context menu onCreateContextMenu builds and how onContextItemSelected reads
	 * the chosen title, since both menus share item ids.
	 */
	private int showingMenu = 0;
	/**
	 * Remembered on long press so the delete request and its reply know which item to remove.
	 */
	private ItemItem longPressedItem;
	Handler mhandler;
	private LoadingIndicatorHelper loadingIndicatorHelper;
	private String keywords = "";
	/**
	 * "-1" and an empty state are the no-filter defaults; with empty keywords they choose the
	 * no-items message over the not-found message.
	 */
	private String selectedCategory = "-1";
	private String selectedState = "";
	/**
	 * Index of the last page appended; the next request starts at (pageNo + 1) * ITEMS_PER_PAGE.
	 */
	private int pageNo = 0;
	/**
	 * Advanced by loadItems, so replies to page requests of an earlier query can be told apart.
	 */
	private int queryGeneration = 0;
	private static final int ITEMS_PER_PAGE = 20;
	/**
	 * Total matches reported by the count request, used to stop paging.
	 */
	private int itemCount = 0;
	/**
	 * Blocks a second page request while one is outstanding; cleared by a page reply or an error.
	 */
	private boolean loadingMore = false;
	private boolean hasMore = true;
	private String displayCurrency;
	/**
	 * Stays 0 until the rate reply parses; itemsFilterButtonPress treats 0 as no usable rate.
	 */
	private double exchangeRate = 0;
	private static final int ITEM_ACTIVITY = 90;
	private static final int FILTER_ACTIVITY = 91;
	private static final int DELETE_MENU = 660;
	private static final int SETTINGS_MENU = 661;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_items);

		// Created on the UI thread in onCreate, so replies are handled there and may touch views
		// directly; each reply carries "func" and usually "retData".
		mhandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle bundle = msg.getData();
				String func = bundle.getString("func");
				if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
					String statusError = bundle.getString("statusError");
					if (statusError == null)
						Toast.makeText(ItemsActivity.this,
								"对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG)
								.show();
					else {
						AppGlobal.showServiceStatusError(ItemsActivity.this,
								statusError);
					}
					// An error ends any pending delete or page load so the user can retry, and
					// shows the failure text only when no items are on screen.
					processing = false;
					loadingMore = false;
					refreshLoadingIndicatorHelper("加载失败");
				} else if (func.equals(ServiceAdapter.RPC_SEARCH_ITEMS)) {
					loadingMore = false;
					ArrayList<ItemItem> newItemList = (ArrayList<ItemItem>) bundle
							.getSerializable("retData");
					// loadItems sets itemList to null, so a null list marks the first page of a
					// new query: the adapter and listeners are rebuilt around it, while later
					// pages take the else branch and append.
					if (itemList == null) {
						itemList = newItemList;
						itemListAdapter = new ItemListAdapter(itemList);
						itemListView.setAdapter(itemListAdapter);
						itemListView
								.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(
											AdapterView<?> parent, View view,
											int position, long id) {
										ItemItem item = (ItemItem) parent
												.getItemAtPosition(position);
										Intent intent = new Intent(
												ItemsActivity.this,
												ItemDetailsActivity.class);
										Bundle bundle = new Bundle();
										bundle.putString("displayCurrency",
												displayCurrency);
										bundle.putDouble("exchangeRate",
												exchangeRate);
										bundle.putSerializable("itemItem", item);
										intent.putExtras(bundle);
										startActivityForResult(intent,
												ITEM_ACTIVITY);
									}
								});
						itemListView
								.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
									@Override
									public boolean onItemLongClick(
											AdapterView<?> parent, View view,
											int position, long id) {
										if (!processing) {
											longPressedItem = (ItemItem) parent
													.getItemAtPosition(position);
											showingMenu = DELETE_MENU;
											registerForContextMenu(parent);
											openContextMenu(parent);
										}
										return true;
									}
								});
						// Load the next page once the list is scrolled to its end
						itemListView.setOnScrollListener(new AbsListView.OnScrollListener() {
							public void onScroll(AbsListView view,
									int firstVisibleItem, int visibleItemCount,
									int totalItemCount) {
								// Example: 5 rows visible from index 15 of 20 gives 20 == 20, so
								// the end is reached.
								int lastInScreen = firstVisibleItem
										+ visibleItemCount;
								if ((lastInScreen == totalItemCount)
										&& !loadingMore && hasMore) {
									loadingMore = true;
									// Example: pageNo 0 and itemCount 45 request offset 20; after
									// that page pageNo is 1 and 40 < 45 requests offset 40.
									if ((pageNo + 1) * ITEMS_PER_PAGE < itemCount) {
										// Captured now so the reply can be compared with the
										// generation current when it arrives.
										final int requestGeneration = queryGeneration;
										ServiceAdapter
												.searchItems(
														AppGlobal.getInstance()
																.getShopInfo()
																.getShopId(),
														keywords,
														selectedCategory,
														selectedState, (pageNo + 1)
																* ITEMS_PER_PAGE,
														ITEMS_PER_PAGE,
														"popularity", new Handler() {
															@Override
															public void handleMessage(Message msg) {
																// Replies for an earlier query are dropped
																if (requestGeneration == queryGeneration)
																	mhandler.handleMessage(msg);
															}
														});
									}
								}
							}

							public void onScrollStateChanged(
									AbsListView view, int scrollState) {}
						});
					} else {
						pageNo++;
						itemList.addAll(newItemList);
						itemListAdapter.notifyDataSetChanged();
					}
					settingButton.setVisibility(View.VISIBLE);
					addButton.setVisibility(View.VISIBLE);
					// Paging stops on a short page or once all counted items are held. Example:
					// itemCount 45, third page returns 5 items, 5 < 20, so hasMore is false and
					// the footer is removed.
					hasMore = !(newItemList.size() < ITEMS_PER_PAGE || itemList.size() >= itemCount);
					if (hasMore) {
						// The footer count check avoids adding the same footer view twice across
						// pages.
						if (itemListView.getFooterViewsCount() == 0)
							itemListView.addFooterView(itemListViewFooter);
					} else {
						itemListView.removeFooterView(itemListViewFooter);
					}
					// The indicator is updated only once both the items and the categories have
					// arrived, whichever reply comes last.
					if (itemList != null && cateList != null) {
						if (keywords.equals("") && selectedCategory.equals("-1") && selectedState.equals("")) {
							refreshLoadingIndicatorHelper("目前没有商品");
						} else {
							refreshLoadingIndicatorHelper("没有找到商品");
						}
					}
				}
				else if (func.equals(ServiceAdapter.RPC_SEARCH_ITEM_COUNT)) {
					// The count only arrives as text; the first page is requested afterwards so
					// the scroll check against itemCount has a real total.
					itemCount = Integer.valueOf(bundle.getString("retData"));
					ServiceAdapter.searchItems(AppGlobal.getInstance()
							.getShopInfo().getShopId(), keywords,
							selectedCategory, selectedState, pageNo
									* ITEMS_PER_PAGE, ITEMS_PER_PAGE,
							"popularity", mhandler);
				} else if (func.equals(ServiceAdapter.RPC_GET_CATEGORY_LIST)) {
					cateList = (ArrayList<CategoryItem>) bundle
							.getSerializable("retData");
					if (itemListAdapter != null) itemListAdapter
							.notifyDataSetChanged();
					if (itemList != null) {
						if (keywords.equals("") && selectedCategory.equals("-1") && selectedState.equals("")) {
							refreshLoadingIndicatorHelper("目前没有商品");
						} else {
							refreshLoadingIndicatorHelper("没有找到商品");
						}
					}
				} else if (func.equals(ServiceAdapter.RPC_DELETE_ITEM)) {
					// The server answers with "SUCCESS" on success; anything else keeps the item
					// and shows a toast.
					if (bundle.getString("retData").equals("SUCCESS")) {
						itemList.remove(longPressedItem);
						itemListAdapter.notifyDataSetChanged();
					} else {
						Toast.makeText(getApplicationContext(), "删除失败",
								Toast.LENGTH_LONG).show();
					}
					processing = false;
					if (itemList != null && cateList != null)
						refreshLoadingIndicatorHelper("没有商品");
				} else if (func.equals(ServiceAdapter.RPC_GET_SHOP_CURRENCIES_EXCHANGE_RATE)) {
					// Without a parseable rate the chain stops here and loadItems is not called
					// from this reply.
					if (AppGlobal.isDouble(bundle.getString("retData"))) {
						exchangeRate = Double.valueOf(bundle.getString("retData"));
						loadItems();
					}
				}
			}
		};

		itemListView = (ListView) findViewById(R.id.itemsListView);
		itemListViewHeader = getLayoutInflater().inflate(
				R.layout.listview_items_header, null);
		// The header holds the search box, so it scrolls with the list and counts as position 0 of
		// the list view.
		itemListView.addHeaderView(itemListViewHeader);
		itemListViewFooter = getLayoutInflater().inflate(
				R.layout.listview_items_footer, null);
		searchEdit = (EditText) itemListViewHeader
				.findViewById(R.id.itemsSearchText);
		searchEdit.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean ret = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// Searching the same text again does nothing; new text also clears the
					// category and state filters.
					if (!searchEdit.getText().toString().equals(keywords)) {
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								searchEdit.getWindowToken(), 0);
						keywords = searchEdit.getText().toString();
						selectedCategory = "-1";
						selectedState = "";
						loadingIndicatorHelper.startLoading();
						loadItems();
					}
					if (!keywords.equals("")) searchCancelButton.setVisibility(View.VISIBLE);
					// Returning true consumes the search action so the editor does not handle it
					// further.
					ret = true;
				}
				return ret;
			}
		});
		searchCancelButton = (ImageButton) itemListViewHeader
				.findViewById(R.id.itemsSearchCancelButton);
		searchCancelButton.setVisibility(View.GONE);
		settingButton = (ImageButton) findViewById(R.id.itemsSettingsButton);
		settingButton.setVisibility(View.INVISIBLE);
		addButton = (ImageButton) findViewById(R.id.itemsAddButton);
		addButton.setVisibility(View.INVISIBLE);
		// The settings button is registered once here; the list view is registered only when a
		// long press opens the delete menu.
		showingMenu = SETTINGS_MENU;
		registerForContextMenu(settingButton);
		remoteDrawableManager = new RemoteDrawableManager(this, RemoteDrawableManager.ITEM_IMAGE_DRAWABLE, null);
		loadingIndicatorHelper = new LoadingIndicatorHelper(
				(RelativeLayout) findViewById(R.id.itemsContentContainer),
				getLayoutInflater());

		displayCurrency = AppGlobal.getInstance().getShopInfo().getSaleCurrency();
		// Starts the load chain; the list stays empty until this reply arrives with a parseable
		// rate.
		ServiceAdapter.getShopCurrenciesExchangeRate(AppGlobal.getInstance().getShopInfo().getShopId(),
				AppGlobal.getInstance().getShopInfo().getSaleCurrency(),
				AppGlobal.getInstance().getShopInfo().getExchangeCurrency(), mhandler);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The settings button can open its menu after a long press left showingMenu at
		// DELETE_MENU, so it is reset here.
		if (v == settingButton) showingMenu = SETTINGS_MENU;
		if (showingMenu == DELETE_MENU) {
			menu.setHeaderTitle(longPressedItem.getItemName().toString());
			menu.add(0, v.getId(), 0, "删除");
			menu.add(0, v.getId(), 0, "取消");
		} else if (showingMenu == SETTINGS_MENU) {
			menu.setHeaderTitle("选项");
			menu.add(0, v.getId(), 0, "筛选商品");
			menu.add(0, v.getId(), 0, "切换货币");
			menu.add(0, v.getId(), 0, "返回");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (showingMenu == DELETE_MENU) {
			// Only the delete title sends a request; the cancel title falls through and returns
			// false.
			if (item.getTitle().toString().equals("删除")) {
				processing = true;
				ServiceAdapter.deleteItem(AppGlobal.getInstance().getShopInfo()
						.getShopId(), longPressedItem.getItemId(), mhandler);
				return true;
			}
		} else if (showingMenu == SETTINGS_MENU) {
			if (item.getTitle().toString().equals("筛选商品")) {
				Intent intent = new Intent(ItemsActivity.this, FilterItemsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("categories", cateList);
				bundle.putString("selectedCategory", selectedCategory);
				bundle.putString("selectedState", selectedState);
				intent.putExtras(bundle);
				startActivityForResult(intent, FILTER_ACTIVITY);
				return true;
			} else if (item.getTitle().toString().equals("切换货币")) {
				// Toggles between the two shop currencies; getView converts prices with
				// exchangeRate whenever the sale currency is not shown.
				if (displayCurrency.equals(AppGlobal.getInstance().getShopInfo().getSaleCurrency())) {
					displayCurrency = AppGlobal.getInstance().getShopInfo().getExchangeCurrency();
				} else {
					displayCurrency = AppGlobal.getInstance().getShopInfo().getSaleCurrency();
				}
				itemListAdapter.notifyDataSetChanged();
			}
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ITEM_ACTIVITY && resultCode == RESULT_OK) {
			Bundle res = data.getExtras();
			// The built create screen hands back no action; the details screen names its action
			// in lower case.
			String action = res.getString("action", "ADD");
			// The replacement is inserted at the old entry's index and the old entry then removed;
			// break ends the for-each right after the list changes, before the iterator could
			// throw a ConcurrentModificationException.
			if (action.equalsIgnoreCase("UPDATE")) {
				ItemItem item = (ItemItem) res.getSerializable("itemItem");
				for (ItemItem iItem : itemList) {
					if (item.getItemId().equals(iItem.getItemId())) {
						itemList.add(itemList.indexOf(iItem), item);
						itemList.remove(iItem);
						itemListAdapter.notifyDataSetChanged();
						break;
					}
				}
				// Categories are requested again after an edit.
				ServiceAdapter.getCategoryList(AppGlobal.getInstance().getShopInfo().getShopId(), true, false, mhandler);
			} else if (action.equalsIgnoreCase("DELETE")) {
				ItemItem item = (ItemItem) res.getSerializable("itemItem");
				for (ItemItem iItem : itemList) {
					if (item.getItemId().equals(iItem.getItemId())) {
						itemList.remove(iItem);
						itemListAdapter.notifyDataSetChanged();
						break;
					}
				}
				if (itemList != null && cateList != null)
					refreshLoadingIndicatorHelper("没有商品");
			} else if (action.equals("ADD")) {
				ItemItem item = (ItemItem) res.getSerializable("itemItem");
				// When the list exists the new item is put at the top without a reload, so paging
				// offsets are not recomputed.
				if (itemList == null) {
					// The list never loaded, so it is requested again; it holds the new item.
					loadItems();
				} else {
					itemList.add(0, item);
					itemListAdapter.notifyDataSetChanged();
				}
				if (itemList != null && cateList != null)
					refreshLoadingIndicatorHelper("没有商品");
				ServiceAdapter.getCategoryList(AppGlobal.getInstance().getShopInfo().getShopId(), true, false, mhandler);
			}
		} else if (requestCode == FILTER_ACTIVITY && resultCode == RESULT_OK) {
			Bundle res = data.getExtras();
			String resultCategory = res.getString("selectedCategory");
			String resultState = res.getString("selectedState");
			// The list is reloaded only when the filter screen returns a different category or
			// state.
			if (!resultCategory.equals(selectedCategory) || !resultState.equals(selectedState)) {
				selectedCategory = resultCategory;
				selectedState = resultState;
				loadingIndicatorHelper.startLoading();
				loadItems();
			}
		}
	}

	/**
	 * Linear search of the loaded categories; returns an empty string when the list is absent or
	 * holds no matching id.
	 */
	private String findCategoryDisplayNameById(String cateId) {
		if (cateList != null) {
			for (CategoryItem cItem : cateList) {
				if (cItem.getCategoryId().equals(cateId))
					return cItem.getCategoryName();
			}
			return "";
		} else
			return "";
	}

	/**
	 * Hides the indicator whenever at least one item is held, otherwise shows the given text in
	 * its place.
	 */
	private void refreshLoadingIndicatorHelper(String textIfShow) {
		if (itemList != null && itemList.size() > 0) {
			loadingIndicatorHelper.hideLoadingIndicator();
		} else {
			loadingIndicatorHelper.showStaticMessage(textIfShow);
		}
	}
	
	/**
	 * Advancing queryGeneration first makes the page listener drop replies from the previous
	 * query; the list, adapter, footer and scroll listener are cleared so the next page reply is
	 * treated as a first page.
	 */
	private void loadItems() {
		queryGeneration++;
		pageNo = 0;
		itemCount = 0;
		loadingMore = false;
		hasMore = true;
		itemList = null;
		itemListView.setAdapter(null);
		itemListView.removeFooterView(itemListViewFooter);
		itemListView.setOnScrollListener(null);
		ServiceAdapter.searchItemCount(AppGlobal.getInstance().getShopInfo()
				.getShopId(), keywords, selectedCategory, selectedState,
				mhandler);
		ServiceAdapter.getCategoryList(AppGlobal.getInstance().getShopInfo()
				.getShopId(), true, false, mhandler);
	}

	public void itemsBackButtonPress(View view) {
		finish();
	}

	public void itemsAddButtonPress(View view) {
		Intent intent = new Intent(this, CreateItemActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("displayCurrency", displayCurrency);
		bundle.putDouble("exchangeRate", exchangeRate);
		intent.putExtras(bundle);
		startActivityForResult(intent, ITEM_ACTIVITY);
	}

	public void itemsFilterButtonPress(View view) {
		// With a usable rate and two different currencies the settings menu offers filtering and
		// currency switching; otherwise the button opens the filter screen directly.
		if (exchangeRate != 0 && !AppGlobal.getInstance().getShopInfo().getExchangeCurrency().equals(AppGlobal.getInstance().getShopInfo().getSaleCurrency())) {
			showingMenu = SETTINGS_MENU;
			openContextMenu(view);
		} else {
			Intent intent = new Intent(ItemsActivity.this, FilterItemsActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("categories", cateList);
			bundle.putString("selectedCategory", selectedCategory);
			bundle.putString("selectedState", selectedState);
			intent.putExtras(bundle);
			startActivityForResult(intent, FILTER_ACTIVITY);
		}
	}

	/**
	 * Unlike a search, this always reloads, even when the keywords and filters were already empty.
	 */
	public void itemsSearchCancelButtonPress(View view) {
		searchCancelButton.setVisibility(View.GONE);
		searchEdit.setText("");
		keywords = searchEdit.getText().toString();
		selectedCategory = "-1";
		selectedState = "";
		loadingIndicatorHelper.startLoading();
		loadItems();
	}

	public class ItemListAdapter extends BaseAdapter {

		/**
		 * Shares the activity's itemList, so appends and removals there show after
		 * notifyDataSetChanged.
		 */
		private ArrayList<ItemItem> mList;

		public ItemListAdapter(ArrayList<ItemItem> itemList) {
			mList = itemList;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int pos) {
			return mList.get(pos);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as its id.
			return position;
		}

		public class ItemListItemHolder {
			public TextView itemNameLbl;
			public TextView subtitleLbl;
			public TextView priceLbl;
			public TextView currencyLbl;
			public ImageView itemThumbnailImageView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ItemListItemHolder holder = null;
			// Recycled rows reuse the holder stored in their tag instead of looking the views up
			// again.
			if (convertView == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.listview_item_cell, parent, false);
				holder = new ItemListItemHolder();
				holder.itemNameLbl = (TextView) row
						.findViewById(R.id.itemCellNameText);
				holder.subtitleLbl = (TextView) row
						.findViewById(R.id.itemCellSubtitleText);
				holder.priceLbl = (TextView) row
						.findViewById(R.id.itemCellPriceText);
				holder.currencyLbl = (TextView) row
						.findViewById(R.id.itemCellCurrencyText);
				holder.itemThumbnailImageView = (ImageView) row
						.findViewById(R.id.itemCellThumbnailImageView);
				row.setTag(holder);
			} else {
				holder = (ItemListItemHolder) convertView.getTag();
			}
			ItemItem item = (ItemItem) getItem(position);
			boolean showOnSalePrice = false;
			// The expiry date parses to midnight at the start of that day, so an expiry of today
			// is already before the current time; the sale price shows only for an expiry date
			// after today, and a parse failure keeps the regular price.
			DateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd");
			try {
				Date expiredDateValue = dfDate.parse(item.getOnSaleExpiryDate());
				Date todayDate = new Date();
				if (!expiredDateValue.before(todayDate)) showOnSalePrice = true;
			} catch (ParseException e) {
				e.printStackTrace();
			}
			holder.itemNameLbl.setText(item.getItemName());
			if (AppGlobal.getInstance().getShopInfo().getStockMode().equals("DISABLED")) {
				holder.subtitleLbl.setText(item.getItemState());
			} else {
				if (item.getItemVariations().size() > 0) {
					boolean initStock = false;
					int maxStock = 0;
					int minStock = 0;
					// The first variation seeds both bounds. Example: stocks 3, 8 and 5 give the
					// range 3-8; the casts drop any fraction.
					for (ItemVariationItem itemVar : item.getItemVariations()) {
						if (!initStock) {
							maxStock = (int) itemVar.getStock();
							minStock = (int) itemVar.getStock();
							initStock = true;
						}
						maxStock = Math.max((int) itemVar.getStock(), maxStock);
						minStock = Math.min((int) itemVar.getStock(), minStock);
					}
					holder.subtitleLbl.setText(item.getItemState() + " 库存"
							+ minStock + "-" + maxStock);
				} else {
					holder.subtitleLbl.setText(item.getItemState() + " 库存"
							+ item.getStock());
				}
			}
			if (showOnSalePrice) {
				if (displayCurrency.equals(AppGlobal.getInstance().getShopInfo().getSaleCurrency())) {
					holder.priceLbl.setText(AppGlobal.moneyFormatString(item.getOnSalePrice()));
				} else {
					// Converted prices multiply the parsed price by the rate. Example: price "10"
					// at rate 7.2 shows 72 formatted as money.
					holder.priceLbl.setText(AppGlobal.moneyFormatString(Double.valueOf(item.getOnSalePrice()) * exchangeRate));
				}
			} else {
				if (displayCurrency.equals(AppGlobal.getInstance().getShopInfo().getSaleCurrency())) {
					holder.priceLbl.setText(AppGlobal.moneyFormatString(item.getPrice()));
				} else {
					holder.priceLbl.setText(AppGlobal.moneyFormatString(Double.valueOf(item.getPrice()) * exchangeRate));
				}
			}
			holder.currencyLbl.setText(AppGlobal.getInstance().getCurrencyDisplayName(displayCurrency));
			// The default thumbnail is set first so a recycled row does not keep the previous
			// item's picture while the fetch runs.
			holder.itemThumbnailImageView.setImageDrawable(ContextCompat.getDrawable(ItemsActivity.this, R.drawable.item_thumbnail_default));
			if (item.getThumbnail() != null && !item.getThumbnail().equals("")) {
				remoteDrawableManager.fetchDrawableOnThread(Endpoints.getInstance().getItemResURL()
						+ item.getThumbnail(),
						holder.itemThumbnailImageView, item.getThumbnail(),
						true, true);
			}
			// Off-shelf items are greyed out, ahead of the sale colour, which only applies to
			// other items.
			if (item.getItemState().equals("已下架")) {
				holder.itemNameLbl.setTextColor(ContextCompat.getColor(ItemsActivity.this, R.color.grey_1));
				holder.subtitleLbl.setTextColor(ContextCompat.getColor(ItemsActivity.this, R.color.grey_1));
				holder.priceLbl.setTextColor(ContextCompat.getColor(ItemsActivity.this, R.color.grey_1));
				holder.currencyLbl.setTextColor(ContextCompat.getColor(ItemsActivity.this, R.color.grey_1));
			} else {
				if (showOnSalePrice) {
					holder.itemNameLbl.setTextColor(ContextCompat.getColor(ItemsActivity.this,
							R.color.sys_color_3));
					holder.subtitleLbl.setTextColor(ContextCompat.getColor(ItemsActivity.this,
							R.color.sys_color_3));
					holder.priceLbl.setTextColor(ContextCompat.getColor(ItemsActivity.this,
							R.color.sys_color_3));
					holder.currencyLbl.setTextColor(ContextCompat.getColor(ItemsActivity.this,
							R.color.sys_color_3));
				} else {
					holder.itemNameLbl.setTextColor(ContextCompat.getColor(ItemsActivity.this,
							R.color.text_grey));
					holder.subtitleLbl.setTextColor(ContextCompat.getColor(ItemsActivity.this,
							R.color.text_grey));
					holder.priceLbl.setTextColor(ContextCompat.getColor(ItemsActivity.this,
							R.color.text_grey));
					holder.currencyLbl.setTextColor(ContextCompat.getColor(ItemsActivity.this,
							R.color.text_grey));
				}
			}
			return row;
		}
	}

}
