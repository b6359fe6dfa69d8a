/*
 * Shows one month of cash-register sales per day, with a month picker covering the current month
 * and the eleven before it. onCreate sets up the list and header, then initMonthValues builds
 * monthList and sets selectedMonth, and then searchItems runs. searchItems clears the list and
 * requests the selected month's date range from the service. Picking a month in the context menu
 * only changes selectedMonth and its text; a new request is sent when searchButtonPress calls
 * searchItems again.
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ReportLabelValueItemListAdapter;
import com.cyvefen.android.adapter.ServiceAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportPosSalesDailyActivity extends AppCompatActivity {

    private LoadingIndicatorHelper loadingIndicatorHelper;
    private TextView headerLabelText;
    private TextView selectMonthTextView;
    private ListView itemListView;

    private ArrayList<ReportLabelValueItemListAdapter.LabelValueItem> itemList = new ArrayList<>();
    private ReportLabelValueItemListAdapter itemListAdapter;

    /**
     * One picker entry: the label shown in the menu and text view, and the first and last days of
     * that month as yyyyMMdd strings. These are sent as begin_date and end_date.
     */
    private class MonthOptionItem{
        public String label;
        public String firstDateStr;
        public String lastDateStr;
    }

    /**
     * Filled once by initMonthValues, newest month first; selectedMonth is only ever set to one of
     * its entries.
     */
    private ArrayList<MonthOptionItem> monthList = new ArrayList<>();
    private MonthOptionItem selectedMonth;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
        super.onCreateContextMenu(menu, v, menuInfo);
        // All entries share the view's id, so the chosen one is found later by its title; the
        // cancel entry is added last.
        for(MonthOptionItem option : monthList){
            menu.add(Menu.NONE, v.getId(), 0, option.label);
        }
        menu.add(Menu.NONE, v.getId(), 0, "取消");
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem){
        // super's return value is ignored; this method decides the result itself.
        super.onContextItemSelected(menuItem);

        // Choosing cancel returns false and leaves the selection unchanged.
        if(menuItem.getTitle().equals("取消")){
            return false;
        }
        else{
            // Entries are matched by title, which works because each label is a different
            // year-month. A match changes selectedMonth and the shown text but does not reload
            // data.
            for(MonthOptionItem monthOption : monthList){
                if(menuItem.getTitle().equals(monthOption.label)){
                    selectedMonth = monthOption;
                    selectMonthTextView.setText(menuItem.getTitle());
                    break;
                }
            }
            return true;
        }
    }

    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_pos_sales_daily);

        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.reportPosSalesDailyContentContainer), getLayoutInflater());

        selectMonthTextView = (TextView)findViewById(R.id.reportPosSalesDailyMonthText);
        itemListView = (ListView)findViewById(R.id.reportPosSalesDailyListView);

        View headerView = getLayoutInflater().inflate(R.layout.listview_text_header, null);
        headerLabelText = (TextView)headerView.findViewById(R.id.listTextHeaderLabel);
        itemListView.addHeaderView(headerView);
        itemListAdapter = new ReportLabelValueItemListAdapter(this, itemList);
        itemListView.setAdapter(itemListAdapter);

        // Must run after selectMonthTextView is found, since it sets that view's text. It must
        // also run before searchItems, which reads selectedMonth's date strings.
        initMonthValues();

        searchItems();
    }

    // Builds the current month and the 11 months before it
    private void initMonthValues(){
        Calendar firstCal = Calendar.getInstance();
        // Pinning the day to 1 before shifting months keeps every shifted date on the 1st. So
        // firstDateStr is always the first of its month, and the day count is taken from the
        // target month.
        firstCal.set(Calendar.DAY_OF_MONTH, 1);
        Date firstDate = firstCal.getTime();

        Calendar lastCal = Calendar.getInstance();
        lastCal.set(Calendar.DAY_OF_MONTH, lastCal.getActualMaximum(Calendar.DAY_OF_MONTH));
        Date lastDate = lastCal.getTime();

        SimpleDateFormat labelFormat = new SimpleDateFormat("yyyy年MM月");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        // i goes 0, -1, …, -11, giving 12 entries; index 0 is the current month.
        for(int i=0; i>-12; i--){
            MonthOptionItem newMonth = new MonthOptionItem();

            Calendar firstCal2 = Calendar.getInstance();
            firstCal2.setTime(firstDate);
            firstCal2.add(Calendar.MONTH, i);
            newMonth.label = labelFormat.format(firstCal2.getTime());
            newMonth.firstDateStr = dateFormat.format(firstCal2.getTime());

            Calendar lastCal2 = Calendar.getInstance();
            lastCal2.setTime(firstDate);
            lastCal2.add(Calendar.MONTH, i);
            // The last day is the target month's real length: a 30-day month ends on 30, and
            // February ends on 28 or 29 depending on the year.
            lastCal2.set(Calendar.DAY_OF_MONTH, lastCal2.getActualMaximum(Calendar.DAY_OF_MONTH));
            newMonth.lastDateStr = dateFormat.format(lastCal2.getTime());

            monthList.add(newMonth);
        }

        // The current month is the default.
        selectedMonth = monthList.get(0);
        selectMonthTextView.setText(selectedMonth.label);
    }

    private void searchItems(){
        // Clearing and notifying first empties the visible list while the request is in flight.
        itemList.clear();
        itemListAdapter.notifyDataSetChanged();

        loadingIndicatorHelper.showLoadingIndicator("加载中 ...", true);
        itemListView.setVisibility(View.INVISIBLE);

        (new ServiceAdapter("report_pos_sales_daily/load_data", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result, JSONObject jsonData) {
                if (result.equals("SUCCESS")) {
                    try {
                        JSONObject returnData = jsonData.getJSONObject("return_data");
                        String currency = returnData.getString("currency");
                        headerLabelText.setText("收银日销售额 (" + currency + ")");

                        JSONArray dailySalesArray = returnData.getJSONArray("daily_sales");
                        boolean hasValue = false;
                        // Here each entry is an object holding both its date label and its value,
                        // so labels and values cannot get out of step.
                        for(int i=0; i<dailySalesArray.length(); i++){
                            ReportLabelValueItemListAdapter.LabelValueItem item = new ReportLabelValueItemListAdapter.LabelValueItem();

                            item.label = "未知";
                            // date_label is parsed as year-month-day and shown with year, month
                            // and day suffixes; if parsing fails, the unknown placeholder stays.
                            DateFormat labelFormat = new SimpleDateFormat("yyyy-MM-dd");
                            try {
                                Date date = labelFormat.parse(dailySalesArray.getJSONObject(i).getString("date_label"));
                                item.label = new SimpleDateFormat("yyyy").format(date) + "年" + new SimpleDateFormat("MM").format(date) + "月" + new SimpleDateFormat("dd").format(date) + "日";

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            // A missing or non-numeric sales_value throws into the outer catch,
                            // which shows the failure toast.
                            item.value = dailySalesArray.getJSONObject(i).getDouble("sales_value");

                            if(item.value != 0.0){
                                hasValue = true;
                            }

                            itemList.add(item);
                        }
                        // hasValue is false when every day is 0 or the array is empty; the
                        // no-sales message then replaces the list.
                        if(hasValue){
                            itemListAdapter.notifyDataSetChanged();

                            loadingIndicatorHelper.hideLoadingIndicator();
                            itemListView.setVisibility(View.VISIBLE);
                        }
                        else{
                            loadingIndicatorHelper.showLoadingIndicator("没有销售数据", false);
                            itemListView.setVisibility(View.INVISIBLE);
                        }
                    }
                    catch(Exception ex) {
                        Toast.makeText(ReportPosSalesDailyActivity.this.getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }
                }
                else{
                    Toast.makeText(ReportPosSalesDailyActivity.this.getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                }
            }
        })).execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair<>("begin_date", selectedMonth.firstDateStr), new Pair<>("end_date", selectedMonth.lastDateStr));
    }

    public void backButtonPress(View view){
        finish();
    }

    public void monthPress(View view){
        // The view is registered only for the length of the press, so a tap opens the menu and no
        // long-press menu stays attached afterwards.
        registerForContextMenu(view);
        openContextMenu(view);
        unregisterForContextMenu(view);
    }

    public void downloadButtonPress(View view){
        new AlertDialog.Builder(this)
                .setTitle("导出数据")
                .setMessage("电脑端后台管理支持导出此数据，请登录电脑网页版后台管理，选择菜单中的‘统计分析’。\n\n使用电脑网页后台管理，请登录官网:\nshopadmin.example")
                .setNegativeButton("好的", null)
                .show();
    }

    public void searchButtonPress(View view){
        searchItems();
    }
}
