/*
 * Shows a shop's site traffic for the seven days ending today as two bar charts, one for visitor
 * counts and one for page views. onCreate finds the views, hides both charts, builds the seven
 * yyyyMMdd integers oldest first and then calls loadData, which reads the first and last of them
 * as the request range. On a SUCCESS answer the response rows are matched to those dates into
 * visitData, days without a row get zero counts, and only then are setupVisitorChart and
 * setupPageViewChart called, both reading that shared list. A failed status or a parse exception
 * shows a long toast instead.
 */
package com.cyvefen.android.activity;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportSiteVisitsActivity extends AppCompatActivity {

    // 最近7天日期，格式为yyyyMMdd
    private int[] dateValues = new int[7];

    /**
     * Filled by the load callback in the order of dateValues, oldest day first, and read by both
     * charts for their bar entries and X axis labels; it is only appended to, never cleared.
     */
    private ArrayList<SiteVisitItem> visitData = new ArrayList<>();

    /**
     * One day of traffic; dateValue uses the same yyyyMMdd integer form as dateValues, so the two
     * can be compared with ==.
     */
    public class SiteVisitItem {
        public int dateValue;
        public int pageViews;
        public int visitors;
    }

    private BarChart visitorChart;
    private BarChart pageViewChart;

    /**
     * Built over the relative layout that holds the chart content; the load callback hides its
     * indicator only after a successful parse.
     */
    private LoadingIndicatorHelper loadingIndicatorHelper;

    private LinearLayout visitorChartSection;
    private LinearLayout pageViewChartSection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_site_visits);

        // 初始化界面元素
        visitorChartSection = (LinearLayout) findViewById(R.id.reportSiteVisitsVisitorsChartSection);
        visitorChart = (BarChart) findViewById(R.id.reportSiteVisitsVisitorsChart);
        // Both charts start hidden and are made visible by their setup methods once data has been
        // parsed.
        visitorChart.setVisibility(View.GONE);
        pageViewChartSection = (LinearLayout) findViewById(R.id.reportSiteVisitsPageViewsChartSection);
        pageViewChart = (BarChart) findViewById(R.id.reportSiteVisitsPageViewsChart);
        pageViewChart.setVisibility(View.GONE);
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.reportSiteVisitsVisitorsContentContainer), getLayoutInflater());

        // The pattern yields an eight-digit string, so Integer.valueOf gives a number whose digits
        // are year, month and day, and these numbers sort in date order.
        SimpleDateFormat ft = new SimpleDateFormat("yyyyMMdd");
        // Index 0 is six days ago and index 6 is today, so the range covers seven calendar days
        // including today.
        dateValues = new int[]{
            Integer.valueOf(ft.format(getDateFromToday(-6))),
            Integer.valueOf(ft.format(getDateFromToday(-5))),
            Integer.valueOf(ft.format(getDateFromToday(-4))),
            Integer.valueOf(ft.format(getDateFromToday(-3))),
            Integer.valueOf(ft.format(getDateFromToday(-2))),
            Integer.valueOf(ft.format(getDateFromToday(-1))),
            Integer.valueOf(ft.format(getDateFromToday(0)))
        };

        // Called last because the request reads dateValues[0] and dateValues[6], which are only
        // set just above.
        loadData();
    }

    /**
     * Calendar.add shifts from the current time in the default time zone by whole days and carries
     * across month and year boundaries, so a negative offset early in a month lands in the
     * previous month.
     */
    private Date getDateFromToday(int daysTillToday) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, daysTillToday);
        return cal.getTime();
    }

    /**
     * Configures the visitor chart's appearance and, when visitData is not empty, gives it one bar
     * per item from its visitors count; with an empty list no data is set and the chart shows its
     * no-data text.
     */
    private void setupVisitorChart() {
        // Initialize chart
        visitorChart.setVisibility(View.VISIBLE);
        visitorChart.getDescription().setEnabled(false);
        visitorChart.setPinchZoom(false);
        visitorChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        visitorChart.setNoDataText("暂时没有访客数据");
        visitorChart.setNoDataTextColor(getColor(R.color.colorAppLightText));
        visitorChart.setTouchEnabled(false);

        // Hide unused graphic elements
        visitorChart.getXAxis().setDrawGridLines(false);
        visitorChart.getAxisLeft().setDrawGridLines(false);
        visitorChart.getAxisLeft().setEnabled(false);
        visitorChart.getAxisRight().setDrawGridLines(false);
        visitorChart.getAxisRight().setEnabled(false);

        // Configure X axis value and label rendering
        visitorChart.getXAxis().setLabelCount(8, true);
        visitorChart.getXAxis().setCenterAxisLabels(true);
        visitorChart.getXAxis().setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // The axis value is truncated to an int and used directly as an index into
                // visitData; values at or past the list size get an empty label.
                int dataIndex = (int) value;
                if (dataIndex < visitData.size()) {
                    String dateValueText = String.valueOf(visitData.get(dataIndex).dateValue);
                    // Characters 4-5 of the yyyyMMdd text are the month and 6-7 the day; parsing
                    // them as Integer drops a leading zero, so a month part 03 and day part 07
                    // render as 3月7日.
                    Integer monthValue = Integer.valueOf(dateValueText.substring(4, 6));
                    Integer dateValue = Integer.valueOf(dateValueText.substring(6, 8));
                    return monthValue + "月" + dateValue + "日";
                } else {
                    return "";
                }
            }
        });

        // Disable grid background
        visitorChart.setDrawGridBackground(false);

        // Hide legend
        visitorChart.getLegend().setEnabled(false);

        if (visitData.size() > 0) {
            // Create an array list to store data records
            ArrayList<BarEntry> entries = new ArrayList<>();

            // Fill in data records
            for (int index = 1; index < visitData.size() + 1; index++) {
                // Bars sit at x = 1 to n while the list index runs 0 to n-1, so the first day is
                // drawn at x = 1.
                entries.add(new BarEntry(index, visitData.get(index - 1).visitors));
            }

            // Process data rendering
            if (visitorChart.getData() != null && ((BarData) visitorChart.getData()).getDataSetCount() > 0) {
                // Process the case if the chart already has data set
                BarDataSet dataSet = (BarDataSet) ((BarData) visitorChart.getData()).getDataSetByIndex(0);
                // Taken when the chart already holds a data set: its values are replaced in place,
                // and both the BarData and the chart are notified so the value bounds and axes are
                // recomputed for the new entries.
                dataSet.setValues(entries);
                ((BarData) visitorChart.getData()).notifyDataChanged();
                visitorChart.notifyDataSetChanged();
            } else {
                // Process the case if no data set is available
                BarDataSet dataSet = new BarDataSet(entries, "");
                dataSet.setColor(getColor(R.color.colorAppBlue));
                ArrayList<IBarDataSet> barDataSet = new ArrayList<>();
                barDataSet.add(dataSet);
                BarData data = new BarData(barDataSet);
                data.setValueFormatter(new ValueFormatter() {
                    @Override
                    public String getFormattedValue(float value) {
                        // Counts are whole numbers, so the value drawn above each bar is truncated
                        // to an int, showing 12.0 as 12.
                        return String.valueOf((int) value);
                    }
                });
                data.setValueTextSize(10f);
                // Bars are one x unit apart, so a width of 0.8 leaves a 0.2 gap between
                // neighbours.
                data.setBarWidth(0.8f);
                visitorChart.setData(data);
            }
        }
    }

    /**
     * Same steps as setupVisitorChart, with bars taken from each item's pageViews and its own
     * no-data text; both read the same visitData, so the two charts show the same days in the same
     * positions.
     */
    private void setupPageViewChart() {
        // Initialize chart
        pageViewChart.setVisibility(View.VISIBLE);
        pageViewChart.getDescription().setEnabled(false);
        pageViewChart.setPinchZoom(false);
        pageViewChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        pageViewChart.setNoDataText("暂时没有访问量数据");
        pageViewChart.setNoDataTextColor(getColor(R.color.colorAppLightText));
        pageViewChart.setTouchEnabled(false);

        // Hide unused graphic elements
        pageViewChart.getXAxis().setDrawGridLines(false);
        pageViewChart.getAxisLeft().setDrawGridLines(false);
        pageViewChart.getAxisLeft().setEnabled(false);
        pageViewChart.getAxisRight().setDrawGridLines(false);
        pageViewChart.getAxisRight().setEnabled(false);

        // Configure X axis value and label rendering
        pageViewChart.getXAxis().setLabelCount(8, true);
        pageViewChart.getXAxis().setCenterAxisLabels(true);
        pageViewChart.getXAxis().setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                int dataIndex = (int) value;
                if (dataIndex < visitData.size()) {
                    String dateValueText = String.valueOf(visitData.get(dataIndex).dateValue);
                    Integer monthValue = Integer.valueOf(dateValueText.substring(4, 6));
                    Integer dateValue = Integer.valueOf(dateValueText.substring(6, 8));
                    return monthValue + "月" + dateValue + "日";
                } else {
                    return "";
                }
            }
        });

        // Disable grid background
        pageViewChart.setDrawGridBackground(false);

        // Hide legend
        pageViewChart.getLegend().setEnabled(false);

        if (visitData.size() > 0) {
            // Create an array list to store data records
            ArrayList<BarEntry> entries = new ArrayList<>();

            // Fill in data records
            for (int index = 1; index < visitData.size() + 1; index++) {
                // Same mapping as the visitor chart: item index - 1 is drawn at x = index.
                entries.add(new BarEntry(index, visitData.get(index - 1).pageViews));
            }

            // Process data rendering
            if (pageViewChart.getData() != null && ((BarData) pageViewChart.getData()).getDataSetCount() > 0) {
                // Process the case if the chart already has data set
                BarDataSet dataSet = (BarDataSet) ((BarData) pageViewChart.getData()).getDataSetByIndex(0);
                dataSet.setValues(entries);
                ((BarData) pageViewChart.getData()).notifyDataChanged();
                pageViewChart.notifyDataSetChanged();
            } else {
                // Process the case if no data set is available
                BarDataSet dataSet = new BarDataSet(entries, "");
                dataSet.setColor(getColor(R.color.colorAppBlue));
                ArrayList<IBarDataSet> barDataSet = new ArrayList<>();
                barDataSet.add(dataSet);
                BarData data = new BarData(barDataSet);
                data.setValueFormatter(new ValueFormatter() {
                    @Override
                    public String getFormattedValue(float value) {
                        return String.valueOf((int) value);
                    }
                });
                data.setValueTextSize(10f);
                data.setBarWidth(0.8f);
                pageViewChart.setData(data);
            }
        }
    }

    /**
     * Sends the report request through ServiceAdapter with the shop id and date range, and handles
     * the answer in the listener's onComplete, which builds visitData and then reveals and fills
     * both charts.
     */
    private void loadData() {
        // Load site visit data
        ServiceAdapter loadDataAdapter = new ServiceAdapter("report_site_visits/load_data", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject returnData) {
                // Any status other than SUCCESS shows the failure toast without touching visitData
                // or the views.
                if (status.equals("SUCCESS")) {
                    try {
                        // getJSONArray throws if return_data is missing or not an array; the catch
                        // below turns that into the failure toast.
                        JSONArray itemDataList = returnData.getJSONArray("return_data");

                        for (int index = 0; index < dateValues.length; index++) {
                            int dateValue = dateValues[index];

                            boolean dataItemCreated = false;
                            // For each of the seven dates every row is parsed again, so the work
                            // is seven times the row count; each row whose date_value equals the
                            // day is appended, so a day with two matching rows contributes two
                            // items.
                            for (int rowIndex = 0; rowIndex < itemDataList.length(); rowIndex++) {
                                JSONObject siteVisitObject = itemDataList.getJSONObject(rowIndex);
                                SiteVisitItem visitItem = new SiteVisitItem();
                                // getInt throws if a key is missing or cannot be read as a number,
                                // which ends the whole parse through the catch.
                                visitItem.dateValue = siteVisitObject.getInt("date_value");
                                visitItem.pageViews = siteVisitObject.getInt("page_views");
                                visitItem.visitors = siteVisitObject.getInt("visitors");

                                if (visitItem.dateValue == dateValue) {
                                    visitData.add(visitItem);
                                    dataItemCreated = true;
                                }
                            }

                            // A day with no matching row gets a zero item so every one of the
                            // seven days keeps its place in the list and on the charts.
                            if (dataItemCreated == false) {
                                SiteVisitItem emptyVisitItem = new SiteVisitItem();
                                emptyVisitItem.dateValue = dateValue;
                                emptyVisitItem.pageViews = 0;
                                emptyVisitItem.visitors = 0;
                                visitData.add(emptyVisitItem);
                            }
                        }

                        // Reached only after all rows were parsed; a parse exception skips this,
                        // so the loading indicator stays and the chart sections keep their
                        // previous visibility.
                        loadingIndicatorHelper.hideLoadingIndicator();
                        pageViewChartSection.setVisibility(View.VISIBLE);
                        visitorChartSection.setVisibility(View.VISIBLE);

                        // Initialize chart data
                        setupVisitorChart();
                        // Both setups run after visitData is complete because their entries and X
                        // axis formatters read it.
                        setupPageViewChart();
                    } catch (Exception e) {
                        // An exception thrown part way through the date loop can leave the items
                        // appended before it in visitData.
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                }
            }
        });
        // from_date and to_date are sent as the oldest and newest yyyyMMdd values, and the shop id
        // comes from the shop held by AppGlobal.
        loadDataAdapter.execute(
                new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<String, String>("from_date", String.valueOf(dateValues[0])),
                new Pair<String, String>("to_date", String.valueOf(dateValues[6]))
        );
    }


    /**
     * Takes a View so it matches the click handler signature; it only finishes this activity.
     */
    public void backButtonPress(View view) {
        finish();
    }
}
