/*
 * Shows the current shop's visitors and page views for the last seven days, today included, as two
 * bar charts. onCreate computes the seven day keys and then calls loadData, which sends the first
 * and last key to the service. The service callback fills visitData in date order and shows either
 * the chart sections or an empty-state message. It then calls both setup methods, which build bars
 * from visitData and label the x axis by indexing into that same list.
 */
package com.cyvefen.android.activity.report;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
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
import com.cyvefen.android.adapter.ServiceAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportSiteVisitsActivity extends AppCompatActivity {

    /**
     * Outer container of the visitor chart; the callback hides it when no day has both counts
     * above zero, so the chart stays hidden even though setupVisitorChart makes the chart view
     * itself visible.
     */
    private LinearLayout visitorChartSection;
    private BarChart visitorChart;

    private LinearLayout pageViewChartSection;
    private BarChart pageViewChart;

    /**
     * Shared by the service callback, which appends to it, and both charts' axis formatters, which
     * read it by index; nothing here clears it.
     */
    private ArrayList<SiteVisitItem> visitData = new ArrayList<>();

    /**
     * Seven yyyyMMdd day keys, oldest first; the default empty array is replaced in onCreate
     * before loadData reads it.
     */
    private int[] dateValues = new int[7];

    private LoadingIndicatorHelper loadingIndicatorHelper;

    /**
     * One day's counts; dateValue is the same yyyyMMdd integer used in dateValues, so the two can
     * be compared with ==.
     */
    public class SiteVisitItem {

        public int dateValue;
        public int pageViews;
        public int visitors;

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_site_visits);

        visitorChartSection = findViewById(R.id.reportSiteVisitsVisitorsChartSection);
        visitorChart = findViewById(R.id.reportSiteVisitsVisitorsChart);
        visitorChart.setVisibility(View.GONE);

        pageViewChartSection = findViewById(R.id.reportSiteVisitsPageViewsChartSection);
        pageViewChart = findViewById(R.id.reportSiteVisitsPageViewsChart);
        pageViewChart.setVisibility(View.GONE);

        // The loading helper wraps the content container; loadData later uses it to hide the
        // indicator or to show the empty-state message.
        loadingIndicatorHelper = new LoadingIndicatorHelper(findViewById(R.id.reportSiteVisitsVisitorsContentContainer), getLayoutInflater());

        // An eight-digit yyyyMMdd string always fits in an int, so each day can be kept and
        // compared as a plain number.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");

        dateValues = new int[] {
                Integer.valueOf(simpleDateFormat.format(getDateFromToday(-6))),
                Integer.valueOf(simpleDateFormat.format(getDateFromToday(-5))),
                Integer.valueOf(simpleDateFormat.format(getDateFromToday(-4))),
                Integer.valueOf(simpleDateFormat.format(getDateFromToday(-3))),
                Integer.valueOf(simpleDateFormat.format(getDateFromToday(-2))),
                Integer.valueOf(simpleDateFormat.format(getDateFromToday(-1))),
                Integer.valueOf(simpleDateFormat.format(getDateFromToday(0)))
        };

        // Must run after dateValues is built, because the request range and the per-day matching
        // both read it.
        loadData();
    }

    private Date getDateFromToday(int offset) {

        Calendar calendar = Calendar.getInstance();
        // Calendar.add with DATE rolls across month and year ends, so an offset of -6 on the 3rd
        // of a month lands in the previous month.
        calendar.add(Calendar.DATE, offset);

        return calendar.getTime();
    }

    /**
     * Styles the visitor chart, then fills it from visitData; touch, zoom, grid lines, both y axes
     * and the legend are all turned off, leaving only bars, values and date labels.
     */
    private void setupVisitorChart() {

        visitorChart.setVisibility(View.VISIBLE);

        visitorChart.getDescription().setEnabled(false);
        visitorChart.setPinchZoom(false);

        visitorChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        visitorChart.setNoDataText("暂时没有访客数据");
        visitorChart.setNoDataTextColor(getColor(R.color.colorAppLightText));

        visitorChart.setTouchEnabled(false);

        visitorChart.getXAxis().setDrawGridLines(false);

        visitorChart.getAxisLeft().setDrawGridLines(false);
        visitorChart.getAxisLeft().setEnabled(false);

        visitorChart.getAxisRight().setDrawGridLines(false);
        visitorChart.getAxisRight().setEnabled(false);

        // Forces eight evenly spaced x labels with labels centered between grid positions; the
        // formatter below decides what each label says.
        visitorChart.getXAxis().setLabelCount(8, true);
        visitorChart.getXAxis().setCenterAxisLabels(true);
        visitorChart.getXAxis().setValueFormatter(new ValueFormatter() {

            @Override
            public String getFormattedValue(float value) {

                // The axis value is truncated to an int and used directly as an index into
                // visitData. Any position at or past the list size gets an empty label, so extra
                // label slots print nothing.
                int arrayPosition = (int)value;

                if (arrayPosition < visitData.size()) {

                    String date =  String.valueOf(visitData.get(arrayPosition).dateValue);

                    // Characters 4–5 of the key are the month and 6–7 the day; Integer.valueOf
                    // drops leading zeros, so a month of "03" prints as 3.
                    return (Integer.valueOf(date.substring(4, 6)) + "月" + Integer.valueOf(date.substring(6, 8)) + "日");

                } else {

                    return "";

                }

            }

        });

        visitorChart.setDrawGridBackground(false);

        visitorChart.getLegend().setEnabled(false);

        // With an empty list no data is set, so the chart falls back to the no-data text
        // configured above.
        if (visitData.size() > 0) {

            ArrayList<BarEntry> entries = new ArrayList<>();

            // Bars are placed at x = 1 through n while visitData is indexed from 0, hence the i -
            // 1.
            for (int i = 1; i < visitData.size() + 1; i++) {
                entries.add(new BarEntry(i, visitData.get(i - 1).visitors));
            }

            // If the chart already holds a data set, its values are replaced and the chart is told
            // to recompute, instead of building a new BarData.
            if (visitorChart.getData() != null && visitorChart.getData().getDataSetCount() > 0) {

                BarDataSet dataSet = (BarDataSet) visitorChart.getData().getDataSetByIndex(0);

                dataSet.setValues(entries);

                visitorChart.getData().notifyDataChanged();
                visitorChart.notifyDataSetChanged();

            } else {

                BarDataSet dataSet = new BarDataSet(entries, "");
                dataSet.setColor(getColor(R.color.colorAppBlue));

                ArrayList<IBarDataSet> dataSets = new ArrayList<>();
                dataSets.add(dataSet);

                BarData data = new BarData(dataSets);
                data.setValueFormatter(new ValueFormatter() {

                    @Override
                    public String getFormattedValue(float value) {

                        // Counts are whole numbers, so the bar labels print without decimals.
                        return String.valueOf((int)value);

                    }

                });
                data.setValueTextSize(10f);
                // A bar width below 1.0 in x units leaves a gap between neighboring days.
                data.setBarWidth(0.6f);

                visitorChart.setData(data);

            }

        }

    }

    /**
     * Same setup as the visitor chart, but the bars come from each item's pageViews and the chart
     * shows its own no-data text.
     */
    private void setupPageViewChart() {

        pageViewChart.setVisibility(View.VISIBLE);

        pageViewChart.getDescription().setEnabled(false);
        pageViewChart.setPinchZoom(false);

        pageViewChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        pageViewChart.setNoDataText("暂时没有访问量数据");
        pageViewChart.setNoDataTextColor(getColor(R.color.colorAppLightText));

        pageViewChart.setTouchEnabled(false);

        pageViewChart.getXAxis().setDrawGridLines(false);

        pageViewChart.getAxisLeft().setDrawGridLines(false);
        pageViewChart.getAxisLeft().setEnabled(false);

        pageViewChart.getAxisRight().setDrawGridLines(false);
        pageViewChart.getAxisRight().setEnabled(false);

        pageViewChart.getXAxis().setLabelCount(8, true);
        pageViewChart.getXAxis().setCenterAxisLabels(true);
        pageViewChart.getXAxis().setValueFormatter(new ValueFormatter() {

            @Override
            public String getFormattedValue(float value) {

                int arrayPosition = (int)value;

                // Same index-based date label as the visitor chart: the truncated axis value picks
                // the visitData item, and out-of-range positions stay blank.
                if (arrayPosition < visitData.size()) {

                    String date =  String.valueOf(visitData.get(arrayPosition).dateValue);

                    return (Integer.valueOf(date.substring(4, 6)) + "月" + Integer.valueOf(date.substring(6, 8)) + "日");

                } else {

                    return "";

                }

            }

        });

        pageViewChart.setDrawGridBackground(false);

        pageViewChart.getLegend().setEnabled(false);

        if (visitData.size() > 0) {

            ArrayList<BarEntry> entries = new ArrayList<>();

            // Bars at x = 1 through n, each taking the page-view count of item i - 1.
            for (int i = 1; i < visitData.size() + 1; i++) {
                entries.add(new BarEntry(i, visitData.get(i - 1).pageViews));
            }

            if (pageViewChart.getData() != null && pageViewChart.getData().getDataSetCount() > 0) {

                BarDataSet dataSet = (BarDataSet) pageViewChart.getData().getDataSetByIndex(0);

                dataSet.setValues(entries);

                pageViewChart.getData().notifyDataChanged();
                pageViewChart.notifyDataSetChanged();

            } else {

                BarDataSet dataSet = new BarDataSet(entries, "");
                dataSet.setColor(getColor(R.color.colorAppBlue));

                ArrayList<IBarDataSet> dataSets = new ArrayList<>();
                dataSets.add(dataSet);

                BarData data = new BarData(dataSets);
                data.setValueFormatter(new ValueFormatter() {

                    @Override
                    public String getFormattedValue(float value) {

                        return String.valueOf((int)value);

                    }

                });
                data.setValueTextSize(10f);
                data.setBarWidth(0.6f);

                pageViewChart.setData(data);

            }

        }

    }

    /**
     * Requests the seven-day range and, in the callback, turns the response into visitData before
     * drawing both charts.
     */
    private void loadData() {

        ServiceAdapter serviceAdapter =
                new ServiceAdapter("report_site_visits/load_data", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String serviceResultType, JSONObject jsonObject) {

                        // Any result type other than SUCCESS only shows the failure toast;
                        // visitData stays as it was and neither chart is set up.
                        if (serviceResultType.equals("SUCCESS")) {

                            try {

                                JSONArray returnArray = jsonObject.getJSONArray("return_data");

                                // Set only when a matched response entry has both page views and
                                // visitors above zero; a day with visitors but zero page views
                                // does not count.
                                boolean hasData = false;

                                // One item per requested day; days missing from the response get zero counts
                                for (int i = 0; i < dateValues.length; i++) {

                                    int dateValue = dateValues[i];
                                    boolean gotData = false;

                                    // The whole response array is scanned again for each requested
                                    // day, so response order does not matter. Every entry whose
                                    // date_value equals the day is appended.
                                    for (int j = 0; j < returnArray.length(); j++) {

                                        JSONObject eachObject = returnArray.getJSONObject(j);

                                        SiteVisitItem entry = new SiteVisitItem();

                                        // getJSONArray and getInt throw when a key is missing or
                                        // has the wrong type; that ends parsing in the catch below
                                        // and may leave visitData partly filled.
                                        entry.dateValue = eachObject.getInt("date_value");
                                        entry.pageViews = eachObject.getInt("page_views");
                                        entry.visitors = eachObject.getInt("visitors");

                                        if (entry.dateValue == dateValue) {

                                            if (entry.pageViews > 0 && entry.visitors > 0) {
                                                hasData = true;
                                            }

                                            visitData.add(entry);

                                            gotData = true;

                                        }

                                    }

                                    // A day with no matching entry gets a zero-count item, so
                                    // visitData keeps one slot per requested day in date order.
                                    if (!gotData) {

                                        SiteVisitItem entry = new SiteVisitItem();

                                        entry.dateValue = dateValue;
                                        entry.pageViews = 0;
                                        entry.visitors = 0;

                                        visitData.add(entry);
                                    }

                                }


                                // Either the chart sections are shown and the loading indicator is
                                // hidden, or both sections are hidden and the indicator area shows
                                // the empty-state message.
                                if (hasData) {

                                    loadingIndicatorHelper.hideLoadingIndicator();

                                    pageViewChartSection.setVisibility(View.VISIBLE);
                                    visitorChartSection.setVisibility(View.VISIBLE);

                                } else {

                                    loadingIndicatorHelper.showLoadingIndicator("没有访客和浏览量数据", false);

                                    pageViewChartSection.setVisibility(View.GONE);
                                    visitorChartSection.setVisibility(View.GONE);

                                }

                                // Both charts are built even when hasData is false; their sections
                                // stay hidden in that case.
                                setupVisitorChart();

                                setupPageViewChart();

                            } catch (Exception e) {

                                // Reached when the response is missing fields or has values of the
                                // wrong type; the user only sees the generic failure toast.
                                Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();

                            }

                        } else {

                            Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();

                        }


                    }
                });

        // The range runs from the oldest key at index 0 to today's key at index 6, sent as strings
        // together with the current shop's id.
        serviceAdapter.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair("from_date", String.valueOf(dateValues[0])),
                new Pair("to_date", String.valueOf(dateValues[6])));

    }

    /**
     * Takes a View so it can serve as a click handler; it closes this screen.
     */
    public void backButtonPress(View view) {

        finish();

    }


}
