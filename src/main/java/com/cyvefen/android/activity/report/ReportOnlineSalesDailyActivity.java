/*
 * Shows daily online sales for one month, picked from the current month and the eleven before it.
 * onCreate builds the list and header, then initMonthValues fills monthList and selects the
 * current month. Only after that does searchItems run, because the request reads selectedMonth's
 * date strings. Picking a month from the context menu that monthPress opens only updates
 * selectedMonth and its text; a new request is sent only by searchButtonPress. Each searchItems
 * call clears the rows and shows the loading indicator, and on success it refills itemList from
 * the daily_sales objects.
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

public class ReportOnlineSalesDailyActivity extends AppCompatActivity {

    private ArrayList<ReportLabelValueItemListAdapter.LabelValueItem> itemList = new ArrayList<>();
    /**
     * Twelve options: index 0 is the current month and index 11 is eleven months earlier. Filled
     * once by initMonthValues.
     */
    private ArrayList<MonthOptionItem> monthList = new ArrayList<>();
    private ReportLabelValueItemListAdapter itemListAdapter;
    private ListView itemListView;
    private TextView selectMonthTextView;
    private TextView headerLabelText;
    private LoadingIndicatorHelper loadingIndicatorHelper;

    /**
     * Set to monthList.get(0) by initMonthValues and read by searchItems at request time, so it
     * must be set before the first search.
     */
    private MonthOptionItem selectedMonth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_online_sales_daily);

        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.reportOnlineSalesDailyContentContainer), getLayoutInflater());
        selectMonthTextView = (TextView)findViewById(R.id.reportOnlineSalesDailyMonthText);

        itemListView = (ListView)findViewById(R.id.reportOnlineSalesDailyListView);
        View topView = getLayoutInflater().inflate(R.layout.listview_text_header, null);
        headerLabelText = (TextView)topView.findViewById(R.id.listTextHeaderLabel);
        itemListView.addHeaderView(topView);
        itemListAdapter = new ReportLabelValueItemListAdapter(this, itemList);
        itemListView.setAdapter(itemListAdapter);

        initMonthValues();
        searchItems();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Every entry gets the anchor view's id as its item id, so a selection is recognised by
        // its title text, not by its id.
        for (MonthOptionItem monthOption : monthList) {
            menu.add(0, v.getId(), 0, monthOption.label);
        }
        menu.add(0, v.getId(), 0, "取消");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        // Picking a month returns true after storing the option but does not reload data; the
        // cancel entry returns false.
        if (!item.getTitle().equals("取消")) {
            for (MonthOptionItem monthOption : monthList) {
                // Labels are unique per month, so at most one option matches and the loop stops
                // there.
                if (item.getTitle().equals(monthOption.label)) {
                    selectedMonth = monthOption;
                    selectMonthTextView.setText(item.getTitle());
                    break;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    private void initMonthValues() {
        Calendar calMonthFirstDay = Calendar.getInstance();
        // Starting from day 1 means adding months never has to clamp the day, so each shifted
        // calendar lands on the first of its month. The time of day is the current time.
        calMonthFirstDay.set(Calendar.DAY_OF_MONTH, 1);
        Date monthFirstDay = calMonthFirstDay.getTime();
        Calendar calMonthLastDay = Calendar.getInstance();
        calMonthLastDay.set(Calendar.DAY_OF_MONTH, calMonthLastDay.getActualMaximum(Calendar.DAY_OF_MONTH));
        Date monthLastDay = calMonthLastDay.getTime();

        SimpleDateFormat monthLabelFormat = new SimpleDateFormat("yyyy年MM月");
        SimpleDateFormat apiDateFormat = new SimpleDateFormat("yyyyMMdd");
        int i = 0;
        // i runs 0, -1, ..., -11, which produces exactly twelve options.
        while (i > -12) {
            MonthOptionItem item = new MonthOptionItem();
            Calendar cal1 = Calendar.getInstance();
            cal1.setTime(monthFirstDay);
            // Each option is built from the current month's first day, shifted by i months, and
            // the last day of that shifted month.
            cal1.add(Calendar.MONTH, i);
            item.label = monthLabelFormat.format(cal1.getTime());
            // yyyyMMdd of the shifted first day, so its day part is always 01.
            item.firstDateStr = apiDateFormat.format(cal1.getTime());
            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(monthFirstDay);
            cal2.add(Calendar.MONTH, i);
            // getActualMaximum is read after the shift, so the end date follows that month's
            // length, e.g. a February in a non-leap year ends on day 28.
            cal2.set(Calendar.DAY_OF_MONTH, cal2.getActualMaximum(Calendar.DAY_OF_MONTH));
            item.lastDateStr = apiDateFormat.format(cal2.getTime());
            monthList.add(item);
            i--;
        }
        selectedMonth = monthList.get(0);
        selectMonthTextView.setText(selectedMonth.label);
    }

    private void searchItems() {
        // Old rows are cleared and the adapter notified before the request, so a previous month's
        // data is not shown while the new one loads.
        itemList.clear();
        itemListAdapter.notifyDataSetChanged();
        loadingIndicatorHelper.showLoadingIndicator("加载中 ...", true);
        itemListView.setVisibility(View.INVISIBLE);

        ServiceAdapter serviceAdapter = new ServiceAdapter("report_online_sales_daily/load_data", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result, JSONObject responseJson) {
                if (result.equals("SUCCESS")) {
                    try {
                        JSONObject dataJson = responseJson.getJSONObject("return_data");
                        headerLabelText.setText("网络日销售额 (" + dataJson.getString("currency") + ")");
                        JSONArray dailySales = dataJson.getJSONArray("daily_sales");
                        boolean hasSalesData = false;
                        // Each element must be an object with a date_label in yyyy-MM-dd form and
                        // a sales_value. A missing sales_value throws into the outer catch instead
                        // of giving a zero row.
                        for (int i = 0; i < dailySales.length(); i++) {
                            ReportLabelValueItemListAdapter.LabelValueItem item = new ReportLabelValueItemListAdapter.LabelValueItem();
                            item.label = "未知";
                            DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
                            try {
                                Date labelDate = inputFormat.parse(dailySales.getJSONObject(i).getString("date_label"));
                                // A parsable date_label becomes year, month and day with 年, 月 and
                                // 日 between them, with month and day as two digits each.
                                item.label = new SimpleDateFormat("yyyy").format(labelDate) + "年" + new SimpleDateFormat("MM").format(labelDate) + "月" + new SimpleDateFormat("dd").format(labelDate) + "日";
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            item.value = dailySales.getJSONObject(i).getDouble("sales_value");
                            // A single non-zero day counts as sales; an empty array or all zeros
                            // shows the no-data message instead.
                            if (item.value != 0) {
                                hasSalesData = true;
                            }
                            itemList.add(item);
                        }
                        if (hasSalesData) {
                            itemListAdapter.notifyDataSetChanged();
                            loadingIndicatorHelper.hideLoadingIndicator();
                            itemListView.setVisibility(View.VISIBLE);
                        } else {
                            loadingIndicatorHelper.showLoadingIndicator("没有销售数据", false);
                            itemListView.setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception e) {
                        // Rows added before the failure are dropped, so a partly read response is
                        // not left in the adapter.
                        itemList.clear();
                        itemListAdapter.notifyDataSetChanged();
                        loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }
                } else {
                    loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                    Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                }
            }
        });
        // The date range is read from selectedMonth at the moment of the call, and both ends are
        // formatted yyyyMMdd.
        serviceAdapter.execute(
                new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<String, String>("begin_date", selectedMonth.firstDateStr),
                new Pair<String, String>("end_date", selectedMonth.lastDateStr)
        );
    }

    /* Event Handlers */

    public void backButtonPress(View view) {
        finish();
    }

    public void monthPress(View view) {
        // Registering, opening and unregistering in one press makes the view a menu anchor for
        // this tap only, so a later long-press on it does not open the menu.
        registerForContextMenu(view);
        openContextMenu(view);
        unregisterForContextMenu(view);
    }

    public void downloadButtonPress(View view) {
        new AlertDialog.Builder(this)
                .setTitle("导出数据")
                .setMessage("电脑端后台管理支持导出此数据，请登录电脑网页版后台管理，选择菜单中的‘统计分析’。\n\n使用电脑网页后台管理，请登录官网:\nadmin-portal.example")
                .setNegativeButton("好的", null)
                .show();
    }

    public void searchButtonPress(View view) {
        // Reloads for whichever month is selected. Each press clears the current rows and sends a
        // new request.
        searchItems();
    }

    /**
     * label is shown in the menu and the text view and is also the key used to find the picked
     * option; the two date strings are sent as begin_date and end_date.
     */
    private class MonthOptionItem {
        public String label;
        public String firstDateStr;
        public String lastDateStr;
    }
}
