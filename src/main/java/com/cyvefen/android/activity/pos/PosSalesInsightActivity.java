/*
 * Shows a shop's sales for today and a bar chart of the preceding days. onCreate builds seven
 * yyyy-MM-dd strings, running from six days back through today, and loadData sends them with the
 * shop id to the pos_sales_insight/load service. In the reply, the entry for today fills the today
 * text. Every other entry is reformatted to MM-dd and appended to salesData, which
 * setupVisitorChart turns into bars and axis labels. A failed status or any parsing error leaves
 * the content hidden and shows a failure message through the loading indicator.
 */
package com.cyvefen.android.activity.pos;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public class PosSalesInsightActivity extends AppCompatActivity {

    private LoadingIndicatorHelper loadingIndicatorHelper;
    private LinearLayout contentView;

    private TextView todayDateText;
    private TextView todaySalesText;
    private BarChart salesChart;
    /**
     * Chart rows in reply order, without today's entry, each with dateValue already rewritten to
     * MM-dd; emptied before charting when no past day had positive sales.
     */
    private ArrayList<SalesItem> salesData = new ArrayList<SalesItem>();
    private String todayDate;
    private String[] dateValues;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pos_sales_insights);
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.posSalesInsightContentContainer), getLayoutInflater());
        contentView = findViewById(R.id.posSalesInsightContentView);
        todayDateText = findViewById(R.id.posSalesInsightTodayDateText);
        todaySalesText = findViewById(R.id.posSalesInsightTodaySalesText);
        salesChart = findViewById(R.id.posSalesInsightSalesChart);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Ordered oldest first: index 0 is six days back and index 6 is today. Reply dates are
        // compared against and parsed with this same pattern.
        dateValues = new String[]{dateFormat.format(getDateFromToday(-6)), dateFormat.format(getDateFromToday(-5)), dateFormat.format(getDateFromToday(-4)), dateFormat.format(getDateFromToday(-3)), dateFormat.format(getDateFromToday(-2)), dateFormat.format(getDateFromToday(-1)), dateFormat.format(getDateFromToday(0))};
        // Matched by plain string equality against each reply date, so today's figure is only
        // picked up if the reply uses this exact yyyy-MM-dd form.
        todayDate = dateFormat.format(getDateFromToday(0));
        loadData();
    }

    /**
     * Returns the current moment shifted by whole days; negative values go back, and Calendar
     * rolls over month and year boundaries, so -6 on the 3rd of a month lands in the previous
     * month.
     */
    private Date getDateFromToday(int numberDays) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, numberDays);
        return calendar.getTime();
    }

    private void loadData() {
        // Stays hidden until a successful reply has been parsed; on any failure it remains hidden
        // behind the failure message.
        contentView.setVisibility(View.GONE);
        new ServiceAdapter("pos_sales_insight/load", true, new ServiceAdapter.Listener() {
            public void onComplete(String resultStatus, JSONObject resultJsonObject) {
                if (resultStatus.equals("SUCCESS")) {
                    try {
                        JSONArray salesJSONArray = resultJsonObject.getJSONArray("return_data");

                        // Placeholder shown when no reply entry carries today's date.
                        String todaySales = "未知";
                        // Only past days count here: if every non-today entry has sales of zero or
                        // less, the chart data is emptied below so the chart shows its no-data
                        // text instead of flat bars.
                        boolean noData = true;
                        for (int i = 0; i <= salesJSONArray.length() - 1; i++) {
                            JSONObject salesJSONObject = salesJSONArray.getJSONObject(i);
                            SalesItem salesItem = new SalesItem();
                            salesItem.dateValue = salesJSONObject.getString("date");
                            salesItem.sales = salesJSONObject.getDouble("sales");
                            if (salesItem.dateValue.equals(todayDate)) {
                                todaySales = AppGlobal.getLocalizedStringFromDouble(salesItem.sales, 2);
                            } else {
                                if (salesItem.sales > 0) {
                                    noData = false;
                                }
                                // An unexpected date string makes parse throw; the catch then
                                // shows the failure message even though earlier rows were already
                                // added to salesData.
                                Date date = new SimpleDateFormat("yyyy-MM-dd").parse(salesItem.dateValue);
                                salesItem.dateValue = new SimpleDateFormat("MM-dd").format(date);
                                salesData.add(salesItem);
                            }
                        }
                        contentView.setVisibility(View.VISIBLE);
                        loadingIndicatorHelper.hideLoadingIndicator();
                        todayDateText.setText(todayDate);
                        todaySalesText.setText(todaySales);
                        if (noData) {
                            salesData.clear();
                        }
                        // Runs only after salesData is final; when the list is empty the chart
                        // gets no data at all.
                        setupVisitorChart();
                    } catch (Exception e) {
                        loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                    }
                } else {
                    loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                }
            }
        }).execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<>("dates", dateValues));
    }

    /**
     * Configures a bar chart that ignores touch and has no grid, legend or y axes, then fills it
     * from salesData. Bars sit at x = 1..n, one per item, so six past days give bars at x 1
     * through 6 with the values of salesData[0] through salesData[5].
     */
    private void setupVisitorChart() {
        salesChart.setVisibility(View.VISIBLE);
        salesChart.getDescription().setEnabled(false);
        salesChart.setPinchZoom(false);
        salesChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        salesChart.setNoDataText("暂时没有更多销售数据");
        salesChart.setNoDataTextColor(getColor(R.color.colorAppLightText));
        salesChart.setTouchEnabled(false);

        salesChart.getXAxis().setDrawGridLines(false);
        salesChart.getAxisLeft().setDrawGridLines(false);
        salesChart.getAxisLeft().setEnabled(false);
        salesChart.getAxisRight().setDrawGridLines(false);
        salesChart.getAxisRight().setEnabled(false);
        salesChart.getXAxis().setLabelCount(8, true);
        salesChart.getXAxis().setCenterAxisLabels(true);
        // A label reads the item whose index equals the truncated x value, and any value past the
        // end of the list yields an empty label instead of an out-of-bounds error.
        salesChart.getXAxis().setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                int index = (int) value;
                if (index < salesData.size())
                    return salesData.get(index).dateValue;
                else
                    return "";
            }
        });

        salesChart.setDrawGridBackground(false);
        salesChart.getLegend().setEnabled(false);
        // With no items setData is never called, so the chart keeps drawing the no-data text set
        // above.
        if (salesData.size() > 0) {
            ArrayList<BarEntry> values = new ArrayList<>();
            for (int i = 1; i < salesData.size() + 1; i++) {
                values.add(new BarEntry(i, (float) salesData.get(i - 1).sales));
            }
            // If the chart already holds a data set, its bar values are replaced in place and both
            // the data and the chart are told to recompute; otherwise a new single blue data set
            // is built.
            if (salesChart.getData() != null && salesChart.getData().getDataSetCount() > 0) {
                ((BarDataSet) salesChart.getData().getDataSetByIndex(0)).setValues(values);
                salesChart.getData().notifyDataChanged();
                salesChart.notifyDataSetChanged();
            } else {
                BarDataSet dataSet = new BarDataSet(values, "");
                dataSet.setColor(getColor(R.color.colorAppBlue));
                ArrayList<IBarDataSet> dataSets = new ArrayList<>();
                dataSets.add(dataSet);
                BarData barData = new BarData(dataSets);
                // Labels above each bar use the app's localized two-decimal number format, the
                // same one used for today's figure.
                barData.setValueFormatter(new ValueFormatter() {
                    @Override
                    public String getFormattedValue(float value) {
                        return AppGlobal.getLocalizedStringFromDouble(value, 2);
                    }
                });
                barData.setValueTextSize(10f);
                barData.setBarWidth(0.6f);
                salesChart.setData(barData);
            }
        }
    }

    public void backButtonPress(View view) {
        finish();
    }

    /**
     * Inner class holding one reply row; dateValue holds the raw reply date until it is rewritten
     * to MM-dd for chart rows.
     */
    public class SalesItem {
        public String dateValue;
        public double sales;
    }
}
