/*
 * Shows a month's best-selling items as label and quantity rows, fetched from a remote report
 * service. onCreate builds two option lists, the last twelve months and five top-N counts, picks
 * defaults and runs the first search. Tapping the month or count view opens a context menu built
 * from whichever list showingMenu names. A pick only updates the selection, and the search button
 * reloads. Each search clears the rows, bumps searchRequestId and ignores any reply whose captured
 * id is no longer current, so only the latest request fills itemList.
 */
package com.cyvefen.android.activity.report;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Menu;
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
import com.cyvefen.android.adapter.ServiceAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportPosPopularItemsActivity extends AppCompatActivity {

    /**
     * These values only tell onCreateContextMenu and onContextItemSelected which option list is
     * open; they are not used as menu item ids.
     */
    private static final int MENU_MONTH = 770;
    private static final int MENU_COUNT = 771;
    /**
     * Backing list shared with itemListAdapter; searchItems clears it and the reply listener
     * refills it, and each change is followed by notifyDataSetChanged.
     */
    private ArrayList<ReportLabelValueItemListAdapter.LabelValueItem> itemList = new ArrayList<>();
    private ReportLabelValueItemListAdapter itemListAdapter;
    private LoadingIndicatorHelper loadingIndicatorHelper;
    private ListView itemListView;

    private TextView selectMonthTextView;
    private TextView selectCountTextView;

    /**
     * Current picks; their values are sent as month_value and item_count on the next search.
     */
    private SelectionOptionItem selectedMonth;
    private SelectionOptionItem selectedCount;
    private ArrayList<SelectionOptionItem> monthList = new ArrayList<>();
    private ArrayList<SelectionOptionItem> countList = new ArrayList<>();

    /**
     * Holds MENU_MONTH or MENU_COUNT once a selector has been tapped; while it is 0 the context
     * menu gets no entries.
     */
    private int showingMenu = 0;
    /**
     * Increases by one per search; a reply is applied only while its captured id still equals this
     * field.
     */
    private int searchRequestId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_pos_popular_items);

        itemListView = (ListView)findViewById(R.id.reportPosPopularItemListView);
        selectMonthTextView = (TextView)findViewById(R.id.reportPosPopularMonthText);
        selectCountTextView = (TextView)findViewById(R.id.reportPosPopularItemCountText);

        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.reportPosPopularItemContentContainer), getLayoutInflater());

        itemListAdapter = new ReportLabelValueItemListAdapter(this, itemList);
        itemListView.setAdapter(itemListAdapter);

        // Create the month list
        Calendar calendarNow = Calendar.getInstance();
        // The loop counts back from the first day of the current month with i running 0, -1, ...,
        // -11, so the list holds 12 months, newest first. Example: in March the entries run March,
        // February, January, then December back to April of the year before.
        calendarNow.set(Calendar.DAY_OF_MONTH, 1);
        Date currentStartDate = calendarNow.getTime();
        SimpleDateFormat formatLabel = new SimpleDateFormat("yyyy年MM月");
        SimpleDateFormat formatValue = new SimpleDateFormat("yyyyMM");
        int monthCount = 12;
        for (int i = 0; i > -1 * monthCount; i--) {
            SelectionOptionItem item = new SelectionOptionItem();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(currentStartDate);
            calendar.add(Calendar.MONTH, i);
            item.label = formatLabel.format(calendar.getTime());
            // The yyyyMM text becomes an int with the year in the high digits and the two-digit
            // month in the last two; this is the month_value the server receives.
            item.value = Integer.valueOf(formatValue.format(calendar.getTime()));
            monthList.add(item);
        }
        // Index 0 is the current month, so the report opens on it.
        selectedMonth = monthList.get(0);
        selectMonthTextView.setText(selectedMonth.label);

        // Create the item count list
        int[] itemCountOptions = new int[] {10, 20, 30, 50, 100};
        for (int countValue : itemCountOptions) {
            SelectionOptionItem item = new SelectionOptionItem();
            item.label = "前" + countValue + "名商品";
            item.value = countValue;
            countList.add(item);
        }
        // Index 1 of {10, 20, 30, 50, 100} makes 20 items the default.
        selectedCount = countList.get(1);
        selectCountTextView.setText(selectedCount.label);

        // First load, using the defaults just chosen.
        searchItems();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Every entry shares the anchor view's id, so onContextItemSelected tells picks apart by
        // title; a trailing cancel entry is added to either list.
        if (showingMenu == MENU_MONTH) {
            for (SelectionOptionItem item : monthList) {
                menu.add(Menu.NONE, v.getId(), Menu.NONE, item.label);
            }
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "取消");
        } else if (showingMenu == MENU_COUNT) {
            for (SelectionOptionItem item : countList) {
                menu.add(Menu.NONE, v.getId(), Menu.NONE, item.label);
            }
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "取消");
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);

        // The cancel entry returns false and leaves both selections unchanged.
        if (item.getTitle().equals("取消")) {
            return false;
        }

        // Picks are matched by label text, and a title that matches no label changes nothing.
        // Choosing an option does not reload; searchButtonPress does.
        if (showingMenu == MENU_MONTH) {
            for (SelectionOptionItem monthItem : monthList) {
                if (item.getTitle().equals(monthItem.label)) {
                    this.selectedMonth = monthItem;
                    selectMonthTextView.setText(item.getTitle());
                    break;
                }
            }
            return true;

        } else if (showingMenu == MENU_COUNT) {
            for (SelectionOptionItem countItem : countList) {
                if (item.getTitle().equals(countItem.label)) {
                    this.selectedCount = countItem;
                    selectCountTextView.setText(item.getTitle());
                    break;
                }
            }
        }

        return true;
    }

    private void searchItems() {
        // The listener compares this captured id; a newer search raises searchRequestId, so an
        // older reply arriving later is dropped instead of adding its rows.
        final int requestId = ++searchRequestId;
        // Old rows are removed before the request so they are not shown under the new month or
        // count while loading.
        itemList.clear();
        itemListAdapter.notifyDataSetChanged();

        // Load the data from the network
        loadingIndicatorHelper.showLoadingIndicator("加载中 ...", true);
        ServiceAdapter popularItemsLoader = new ServiceAdapter("report_pos_popular_items/load_data", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result, JSONObject returnData) {
                // A reply to an earlier search is dropped.
                if (requestId != searchRequestId) {
                    return;
                }
                // Each return_data element must carry item_name and quantity; a missing key or a
                // non-array value jumps to the catch and shows the failure message.
                if (result.equals("SUCCESS")) {
                    try {
                        JSONArray popularItemsArray = returnData.getJSONArray("return_data");
                        for (int i = 0; i < popularItemsArray.length(); i++) {
                            JSONObject item = popularItemsArray.getJSONObject(i);
                            ReportLabelValueItemListAdapter.LabelValueItem newItem = new ReportLabelValueItemListAdapter.LabelValueItem();
                            newItem.label = item.getString("item_name");
                            newItem.value = item.getDouble("quantity");
                            itemList.add(newItem);
                        }
                        itemListAdapter.notifyDataSetChanged();
                        // An empty array is still a success, but the list is replaced by the
                        // no-data message.
                        if (itemList.size() > 0) {
                            loadingIndicatorHelper.hideLoadingIndicator();
                        } else {
                            loadingIndicatorHelper.showLoadingIndicator("没有商品销售数据", false);
                        }
                    } catch (Exception e) {
                        loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                    }
                } else {
                    loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                }
            }
        });
        // Sends the shop id from AppGlobal with the selected month's yyyyMM int and the chosen
        // item count.
        popularItemsLoader.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair("month_value", selectedMonth.value),
                new Pair("item_count", selectedCount.value));
    }

    public void backButtonPress(View v) {
        finish();
    }

    /**
     * showingMenu is set first because onCreateContextMenu reads it to pick the list; the view
     * stays registered only while openContextMenu runs.
     */
    public void itemCountPress(View v) {
        showingMenu = MENU_COUNT;
        this.registerForContextMenu(v);
        this.openContextMenu(v);
        this.unregisterForContextMenu(v);
    }

    /**
     * Same register, open and unregister sequence as itemCountPress, with the month list selected.
     */
    public void monthPress(View v) {
        showingMenu = MENU_MONTH;
        this.registerForContextMenu(v);
        this.openContextMenu(v);
        this.unregisterForContextMenu(v);
    }

    /**
     * Shows a fixed message dialog with one dismiss button; nothing is exported from the device.
     */
    public void downloadButtonPress(View v) {
        new AlertDialog.Builder(this).setTitle("导出数据")
                .setMessage("电脑端后台管理支持导出此数据，请登录电脑网页版后台管理，选择菜单中的‘统计分析’。\n\n使用电脑网页后台管理，请登录官网:\nwebadmin.example")
                .setNegativeButton("好的", null)
                .show();
    }

    /**
     * Reloads with the month and count currently selected.
     */
    public void searchButtonPress(View v) {
        searchItems();
    }

    /**
     * label is both the shown text and the key matched against context menu titles, so labels
     * within one list must be unique; value is what the server receives.
     */
    private class SelectionOptionItem {
        public String label;
        public int value;
    }

}
