/*
 * Lists the best-selling items for one chosen month, fetched from the
 * "report_online_popular_items/load_data" service with that month and an item count. onCreate
 * builds twelve month options, from the current month back eleven months, and five count options,
 * selects the current month and 20 items, then runs searchItems. The month and count pickers share
 * one context-menu path: the press handlers set showingMenu first, and both onCreateContextMenu
 * and onContextItemSelected branch on it to know which option list to show and update. Picking an
 * option only changes the shown label and selection; data reloads when searchButtonPress calls
 * searchItems.
 */
package com.cyvefen.android.activity.report;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ReportLabelValueItemListAdapter;
import com.cyvefen.android.adapter.ReportLabelValueItemListAdapter.LabelValueItem;
import com.cyvefen.android.adapter.ServiceAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportOnlinePopularItemsActivity extends AppCompatActivity {

	/**
	 * Values stored in showingMenu to tell the shared context menu which picker is open; they are
	 * only compared with each other, so any two distinct ints would do.
	 */
	private static final int MENU_MONTH = 770;
	private static final int MENU_COUNT = 771;

	private ListView itemListView;
	private TextView selectMonthTextView;
	private TextView selectCountTextView;

	private ArrayList<LabelValueItem> itemList = new ArrayList<LabelValueItem>();
	private ReportLabelValueItemListAdapter itemListAdapter;

	private ArrayList<SelectionOptionItem> monthList
		= new ArrayList<SelectionOptionItem>();
	private ArrayList<SelectionOptionItem> countList
		= new ArrayList<SelectionOptionItem>();

	private SelectionOptionItem selectedMonth;
	private SelectionOptionItem selectedCount;

	/**
	 * Stays 0 until a picker is pressed; with 0 neither branch in onCreateContextMenu matches, so
	 * no items are added.
	 */
	private int showingMenu = 0;

	private LoadingIndicatorHelper loadingIndicatorHelper;

	/**
	 * Incremented by every search; each callback keeps its own copy and drops its response when a
	 * newer search has started, so a slow older reply cannot append to a list that a newer search
	 * has cleared.
	 */
	private int searchRequestId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_online_popular_items);

		//Content View
		this.itemListView = (ListView)this.findViewById(R.id.reportOnlinePopularItemListView);

		//Loading Indicator
		this.loadingIndicatorHelper = new LoadingIndicatorHelper(
			(RelativeLayout)this.findViewById(R.id.reportOnlinePopularItemContentContainer),
			this.getLayoutInflater()
		);

		//Init List
		this.selectMonthTextView = (TextView)this.findViewById(R.id.reportOnlinePopularMonthText);
		this.selectCountTextView = (TextView)this.findViewById(R.id.reportOnlinePopularItemCountText);

		this.itemListAdapter = new ReportLabelValueItemListAdapter(
			this,
			this.itemList
		);

		this.itemListView.setAdapter(this.itemListAdapter);

		//Init Select Month
		Calendar c = Calendar.getInstance();
		// Anchors on the first of the month so each month offset below lands on day 1 of its
		// target month; only year and month are formatted from it.
		c.set(Calendar.DAY_OF_MONTH, 1);
		Date date1 = c.getTime();

		// sdf1 gives the display label and sdf2 the numeric value, both in the default locale and
		// time zone.
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy年MM月");
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMM");

		int i = 0;
		// i runs 0, -1, ..., -11, giving twelve entries, newest first, so index 0 is the current
		// month; each pass starts from a fresh Calendar set to date1, so offsets do not add up.
		for(i = 0; i > -12; i--) {
			SelectionOptionItem selectOptionItem = new SelectionOptionItem();
			c = Calendar.getInstance();
			c.setTime(date1);
			c.add(Calendar.MONTH, i);

			selectOptionItem.label = sdf1.format(c.getTime());
			// Parsing the "yyyyMM" text gives year * 100 + month as an int; this is what is sent
			// as month_value.
			selectOptionItem.value = Integer.valueOf(sdf2.format(c.getTime()));

			this.monthList.add(selectOptionItem);
		}

		this.selectedMonth = this.monthList.get(0);
		this.selectMonthTextView.setText(this.selectedMonth.label);

		//Init Select Item Count
		int[] countArray = {
			10, 20, 30, 50, 100
		};

		for(int count : countArray) {
			SelectionOptionItem selectOptionItem = new SelectionOptionItem();
			selectOptionItem.label = "前" + count + "名商品";
			selectOptionItem.value = count;

			this.countList.add(selectOptionItem);
		}

		// Index 1 of {10, 20, 30, 50, 100} makes 20 items the default.
		this.selectedCount = this.countList.get(1);
		this.selectCountTextView.setText(this.selectedCount.label);

		//Load Data According To Selection
		this.searchItems();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Every entry gets the view's id as its item id, so onContextItemSelected can tell entries
		// apart only by title; labels must stay unique within each list and must not equal "取消".
		if(this.showingMenu == MENU_MONTH) {
			for(SelectionOptionItem selectOptionItem : this.monthList) {
				menu.add(0, v.getId(), 0, selectOptionItem.label);
			}

			menu.add(0, v.getId(), 0, "取消");
		}
		else if(this.showingMenu == MENU_COUNT) {
			for(SelectionOptionItem selectOptionItem : this.countList) {
				menu.add(0, v.getId(), 0, selectOptionItem.label);
			}

			menu.add(0, v.getId(), 0, "取消");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);

		// The "取消" entry leaves the current selection unchanged and returns false.
		if(item.getTitle().equals("取消")) {
			return false;
		}

		// The first option whose label equals the title becomes the selection; the result list is
		// not reloaded here.
		if(this.showingMenu == MENU_MONTH) {
			for(SelectionOptionItem selectOptionItem : this.monthList) {
				if(item.getTitle().equals(selectOptionItem.label)) {
					this.selectedMonth = selectOptionItem;
					this.selectMonthTextView.setText(item.getTitle());
					break;
				}
			}
		}
		else if(this.showingMenu == MENU_COUNT) {
			for(SelectionOptionItem selectOptionItem : this.countList) {
				if(item.getTitle().equals(selectOptionItem.label)) {
					this.selectedCount = selectOptionItem;
					this.selectCountTextView.setText(item.getTitle());
					break;
				}
			}
		}

		// Returns true for any other title, even when no option matched.
		return true;
	}

	/**
	 * Empties the list, shows the loading indicator, then sends one request for the current month
	 * and count; only the reply to the most recent call fills itemList.
	 */
	private void searchItems() {
		//Clear Previous Data
		final int requestId = ++this.searchRequestId;
		this.itemList.clear();
		// Notifying right after clearing empties the list view at once, so old results are not
		// shown while the new ones load.
		this.itemListAdapter.notifyDataSetChanged();

		//Show Loading Indicator
		this.loadingIndicatorHelper.showLoadingIndicator("加载中 ...", true);

		//Fetch Data From Server
		ServiceAdapter serviceAdapter = new ServiceAdapter(
			"report_online_popular_items/load_data",
			true,
			new ServiceAdapter.Listener() {
				@Override
				public void onComplete(String status, JSONObject json) {
					if(requestId != searchRequestId) {
						return;
					}

					// Each element of return_data must have item_name and quantity; a missing key
					// or wrong type throws into the catch below, which shows the failure message.
					if(status.equals("SUCCESS")) {
						try {
							JSONArray itemArray = json.getJSONArray("return_data");

							for(int i = 0; i < itemArray.length(); i++) {
								JSONObject json1 = itemArray.getJSONObject(i);

								LabelValueItem item = new LabelValueItem();
								item.label = json1.getString("item_name");
								item.value = json1.getDouble("quantity");

								itemList.add(item);
							}

							itemListAdapter.notifyDataSetChanged();

							// An empty result keeps the indicator up with the no-data message
							// instead of hiding it.
							if(itemList.size() > 0) {
								loadingIndicatorHelper.hideLoadingIndicator();
							}
							else {
								loadingIndicatorHelper.showLoadingIndicator("没有商品销售数据", false);
							}
						}
						catch(Exception ex) {
							loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
						}
					}
					else {
						loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
					}
				}
			}
		);

		// The selections are read when the request is sent, so changes made while an earlier
		// request is still running affect only later searches.
		serviceAdapter.execute(
			new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
			new Pair("month_value", selectedMonth.value),
			new Pair("item_count", selectedCount.value)
		);
	}

	public void backButtonPress(View view) {
		this.finish();
	}

	/**
	 * showingMenu must be set before openContextMenu, because onCreateContextMenu reads it; the
	 * view is registered only while the menu opens, so it is not left registered for a long press.
	 */
	public void itemCountPress(View view) {
		this.showingMenu = MENU_COUNT;

		registerForContextMenu(view);
		openContextMenu(view);
		unregisterForContextMenu(view);
	}

	public void monthPress(View view) {
		this.showingMenu = MENU_MONTH;

		registerForContextMenu(view);
		openContextMenu(view);
		unregisterForContextMenu(view);
	}

	public void downloadButtonPress(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
			.setTitle("导出数据")
			.setMessage(
				"电脑端后台管理支持导出此数据，请登录电脑网页版后台管理，选择菜单中的‘统计分析’。\n\n使用电脑网页后台管理，请登录官网:\nwebadmin.example"
			)
			.setNegativeButton("好的", null)
			.show();
	}

	public void searchButtonPress(View view) {
		this.searchItems();
	}

	/**
	 * label is shown in the menu and the text view and is also the key for matching menu choices;
	 * value is the number sent to the server.
	 */
	private class SelectionOptionItem {
		public String label;
		public int value;
	}

}
