/*
 * Shows a ranked list of customers by online sales for one chosen month, loaded from the server.
 * onCreate builds two option lists, the last twelve months and five customer counts, picks
 * defaults and runs the first search. Tapping the month or count text opens a context menu built
 * from those lists, and picking an item only updates the selection and its label. The list reloads
 * only on the first load and when the search button is pressed. searchItems sends the shop id,
 * month value and count to a service and fills the list shared with the adapter.
 */
package com.cyvefen.android.activity.report;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.CustomerSalesItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportOnlineCustomerSalesActivity extends AppCompatActivity {
    private ReportOnlineCustomerSalesListAdapter itemListAdapter;
    private ListView itemListView;
    private LoadingIndicatorHelper loadingIndicatorHelper;
    private TextView selectMonthTextView;
    private TextView selectCountTextView;

    /**
     * The same list object is passed to the adapter, so searchItems edits it in place and then
     * calls notifyDataSetChanged instead of replacing it.
     */
    private ArrayList<CustomerSalesItem> itemList = new ArrayList<>();
    private ArrayList<SelectionOptionItem> monthList = new ArrayList<>();
    private ArrayList<SelectionOptionItem> countList = new ArrayList<>();
    /**
     * Current choices; their int values are what searchItems sends as month_value and
     * customer_count.
     */
    private SelectionOptionItem selectedMonth;
    private SelectionOptionItem selectedCount;

    /**
     * Tag values telling the context-menu callbacks which option list to use; 0 means neither, in
     * which case onCreateContextMenu adds no items.
     */
    private static final int MENU_MONTH = 770;
    private static final int MENU_COUNT = 771;
    private int showingMenu = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_online_customer_sales);

        itemListView = findViewById(R.id.reportOnlineCustomerSalesListView);
        selectMonthTextView = findViewById(R.id.reportOnlineCustomerSalesMonthText);
        selectCountTextView = findViewById(R.id.reportOnlineCustomerSalesItemCountText);
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.reportOnlineCustomerSalesContentContainer), getLayoutInflater());

        itemListAdapter = new ReportOnlineCustomerSalesListAdapter(itemList);
        itemListView.setAdapter(itemListAdapter);

        // Anchors the calendar to the first day of the current month; each option is derived from
        // this date by adding a negative month offset.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DATE, 1);
        Date monthStart = cal.getTime();
        SimpleDateFormat labelFormatter = new SimpleDateFormat("yyyy年MM月");
        SimpleDateFormat valueFormatter = new SimpleDateFormat("yyyyMM");
        // Offsets 0 through -11 give twelve entries, newest first, so index 0 is the current
        // month; Calendar.add moves the year back when the offset crosses January.
        for (int monthInterval = 0; monthInterval > -12; monthInterval-- ) {
            SelectionOptionItem optionItem = new SelectionOptionItem();
            cal = Calendar.getInstance();
            cal.setTime(monthStart);
            cal.add(Calendar.MONTH, monthInterval);
            optionItem.label = labelFormatter.format(cal.getTime());
            // The value is the yyyyMM text parsed as an int, so it equals year times 100 plus
            // month, e.g. month 3 of a year y gives y*100+3.
            optionItem.value = Integer.valueOf(valueFormatter.format(cal.getTime()));
            monthList.add(optionItem);
        }
        selectedMonth = monthList.get(0);
        selectMonthTextView.setText(selectedMonth.label);

        // Count options are 10, 20, 30, 50 and 100; index 1 makes 20 customers the default.
        int countOptions[] = new int[] {10, 20, 30, 50, 100};
        for (int option : countOptions) {
            SelectionOptionItem optionItem = new SelectionOptionItem();
            optionItem.label = "前" + option + "名客户";
            optionItem.value = option;
            countList.add(optionItem);
        }
        selectedCount = countList.get(1);
        selectCountTextView.setText(selectedCount.label);

        // Runs the first load with the default month and count.
        searchItems();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Every menu item shares the clicked view's id as its item id, so the selection handler
        // has to identify the chosen item by its title.
        if (showingMenu == MENU_MONTH) {
            for (SelectionOptionItem optionItem : monthList) {
                menu.add(Menu.NONE, view.getId(), Menu.NONE, optionItem.label);
            }
            // A closing cancel item is appended to both menus; its title is tested first in
            // onContextItemSelected.
            menu.add(Menu.NONE, view.getId(), Menu.NONE, "取消");
        } else if (showingMenu == MENU_COUNT) {
            for (SelectionOptionItem optionItem : countList) {
                menu.add(Menu.NONE, view.getId(), Menu.NONE, optionItem.label);
            }
            menu.add(Menu.NONE, view.getId(), Menu.NONE, "取消");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);

        // The cancel title returns false and leaves both selections unchanged.
        if (item.getTitle().equals("取消")) {
            return false;
        }

        // Titles are matched against labels, which works because each label in a list is distinct:
        // the months differ, and so do the counts.
        if (showingMenu == MENU_MONTH) {
            for (SelectionOptionItem optionItem : monthList) {
                if (item.getTitle().equals(optionItem.label)) {
                    selectedMonth = optionItem;
                    selectMonthTextView.setText(item.getTitle());
                    break;
                }
            }
        } else if (showingMenu == MENU_COUNT) {
            for (SelectionOptionItem optionItem : countList) {
                if (item.getTitle().equals(optionItem.label)) {
                    selectedCount = optionItem;
                    selectCountTextView.setText(item.getTitle());
                    break;
                }
            }
        }

        // Selecting an option does not reload; the new month or count takes effect at the next
        // searchButtonPress.
        return true;
    }

    private void searchItems() {
        // Empties the visible list before the request so old results are not shown under the
        // loading indicator.
        this.itemList.clear();
        this.itemListAdapter.notifyDataSetChanged();
        loadingIndicatorHelper.showLoadingIndicator("加载中 ...", true);

        // The request sends the shop id and the current month and count values; the callback below
        // handles both success and failure.
        new ServiceAdapter(
                "report_online_customer_sales/load_data", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(final String status, JSONObject result) {
                        // Only the status SUCCESS is parsed; any other status shows the
                        // load-failure message.
                        if (status.equals("SUCCESS")) {
                            try {
                                JSONArray returnData = result.getJSONArray("return_data");
                                for (int i = 0; i < returnData.length(); i++) {
                                    JSONObject object = returnData.getJSONObject(i);
                                    CustomerSalesItem item = new CustomerSalesItem(object);
                                    itemList.add(item);
                                }
                                itemListAdapter.notifyDataSetChanged();
                                // An empty return_data array leaves the indicator shown with the
                                // no-data message instead of hiding it.
                                if (itemList.size() > 0) {
                                    loadingIndicatorHelper.hideLoadingIndicator();
                                } else {
                                    loadingIndicatorHelper.showLoadingIndicator("没有客户在线销售数据", false);
                                }
                            } catch (Exception ignore) {
                                // Any parse error, such as a missing return_data array, shows the
                                // same failure message as a failed status.
                                loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                            }
                        } else {
                            loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                        }
                    }
                }
        ).execute(
                new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<>("month_value", selectedMonth.value),
                new Pair<>("customer_count", selectedCount.value)
        );
    }

    public void backButtonPress(View view) { this.finish(); }

    /**
     * Registers the view only while opening the menu and unregisters it right away, so a later
     * long press on the view does not open a stale menu; showingMenu must be set first because
     * onCreateContextMenu reads it.
     */
    public void itemCountPress(View view) {
        showingMenu = MENU_COUNT;
        registerForContextMenu(view);
        openContextMenu(view);
        unregisterForContextMenu(view);
    }

    public void monthPress(View view) {
        showingMenu = MENU_MONTH;
        registerForContextMenu(view);
        openContextMenu(view);
        unregisterForContextMenu(view);
    }

    /**
     * Only shows a dialog telling the user that export is done from the web admin; nothing is
     * exported here.
     */
    public void downloadButtonPress(View view) {
        new AlertDialog.Builder(this)
                .setTitle("导出数据")
                .setMessage("电脑端后台管理支持导出此数据，请登录电脑网页版后台管理，选择菜单中的‘统计分析’。\n\n" +
                        "使用电脑网页后台管理，请登录官网:\nshop-admin.example")
                .setNegativeButton("好的", null)
                .show();
    }

    /**
     * Re-runs the query with whatever month and count are currently selected.
     */
    public void searchButtonPress(View view) {
        searchItems();
    }

    /**
     * One menu option: label is shown in the menu and in the text view, value is sent to the
     * server.
     */
    private class SelectionOptionItem {
        public String label;
        public int value;
    }

    /**
     * Adapter over the activity's shared item list; the count and rows reflect that list whenever
     * notifyDataSetChanged is called.
     */
    private class ReportOnlineCustomerSalesListAdapter extends BaseAdapter {
        private ArrayList<CustomerSalesItem> mList;
        public ReportOnlineCustomerSalesListAdapter(ArrayList<CustomerSalesItem> mList) {
            this.mList = mList;
        }
        @Override
        public int getCount() {
            return mList.size();
        }
        @Override
        public Object getItem(int position) { return mList.get(position); }
        @Override
        public long getItemId(int position) { return position; }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row for each call and does not reuse convertView.
            convertView = getLayoutInflater().inflate(R.layout.listview_report_customer_sales_cell, parent, false);
            TextView nameText = convertView.findViewById(R.id.reportCustomerSalesCellNameText);
            TextView emailText = convertView.findViewById(R.id.reportCustomerSalesCellEmailText);
            TextView amountText = convertView.findViewById(R.id.reportCustomerSalesCellAmountText);

            CustomerSalesItem item = (CustomerSalesItem) getItem(position);
            nameText.setText(item.getCustomerName());
            emailText.setText(item.getCustomerEmail());
            // Amount is shown as a localized string with 2 decimal places.
            amountText.setText(AppGlobal.getLocalizedStringFromDouble(item.getAmount(), 2));
            return convertView;
        }
    }
}
