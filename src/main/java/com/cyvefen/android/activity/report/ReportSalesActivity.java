/*
 * Loads the shop's sales report from report_sales/load_data and draws it as a bar chart with one
 * bar per period, using only amounts in the shop's sale currency. The load callback fills the
 * saleData field. setupSaleChart then reads saleData both to build the bar entries and, through
 * the x-axis formatter, to label the axis, so saleData must be complete before the chart is set
 * up. If no period has a positive amount, the chart section is hidden and a no-data message is
 * shown instead.
 */
package com.cyvefen.android.activity.report;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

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
import com.cyvefen.android.activity.BasicActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportSalesActivity extends BasicActivity {

    private LinearLayout chartSection;
    private BarChart saleChart;

    private LoadingIndicatorHelper loadingIndicatorHelper;

    private ArrayList<SaleItem> saleData = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_sales);

        chartSection = findViewById(R.id.reportSaleChartSection);
        saleChart = findViewById(R.id.reportSaleChart);
        // The chart stays hidden until setupSaleChart runs, which happens only when some positive
        // sale amount is found.
        saleChart.setVisibility(View.GONE);

        loadingIndicatorHelper = new LoadingIndicatorHelper(findViewById(R.id.reportSaleContentContainer), getLayoutInflater());

        loadData();
    }

    /**
     * Configures a static bar chart with no touch, zoom, description, legend, grid or y axes, then
     * loads saleData into a single dataset.
     */
    private void setupSaleChart() {
        // show chart
        saleChart.setVisibility(View.VISIBLE);

        // hide description, no pinch zoom
        saleChart.getDescription().setEnabled(false);
        saleChart.setPinchZoom(false);

        // bottom x axis
        saleChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

        // disable touch
        saleChart.setTouchEnabled(false);

        // grid lines
        saleChart.getXAxis().setDrawGridLines(false);
        saleChart.getAxisLeft().setDrawGridLines(false);
        saleChart.getAxisLeft().setEnabled(false);
        saleChart.getAxisRight().setDrawGridLines(false);
        saleChart.getAxisRight().setEnabled(false);

        // Forces exactly 13 evenly spaced x-axis labels whatever the number of bars, with each
        // label centred between its axis positions.
        saleChart.getXAxis().setLabelCount(13, true);
        saleChart.getXAxis().setCenterAxisLabels(true);
        saleChart.getXAxis().setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {

                // The axis value is truncated to an index into saleData, so 2.7 gives index 2 and
                // that period's label; an index at or past the end gives an empty label.
                int index = (int) value;
                if (index < saleData.size()) {
                    return saleData.get(index).label;
                } else {
                    return "";
                }
            }
        });

        // no grid background
        saleChart.setDrawGridBackground(false);

        // disable legend
        saleChart.getLegend().setEnabled(false);

        if (saleData.size() > 0) {
            // create a dataset with entries
            ArrayList<BarEntry> chartEntries = new ArrayList<>();

            // Bars sit at x = 1 to n, while their data comes from saleData indexes 0 to n-1. With
            // three periods, the bars at 1, 2 and 3 carry saleData[0], [1] and [2].
            for (int i = 1; i < saleData.size() + 1; i++) {
                chartEntries.add(new BarEntry(i, saleData.get(i - 1).amount));
            }

            // If the chart already holds a dataset, its entries are replaced in place and both the
            // data and the chart are told to recompute; otherwise a new single dataset is built.
            if (saleChart.getData() != null &&
                    saleChart.getData().getDataSetCount() > 0) {

                BarDataSet set1 = (BarDataSet) saleChart.getData().getDataSetByIndex(0);
                set1.setValues(chartEntries);

                saleChart.getData().notifyDataChanged();
                saleChart.notifyDataSetChanged();
            } else {
                BarDataSet set1 = new BarDataSet(chartEntries, "");
                set1.setColor(getColor(R.color.colorAppBlue));

                ArrayList<IBarDataSet> dataSets = new ArrayList<>();
                dataSets.add(set1);

                BarData data = new BarData(dataSets);
                data.setValueTextSize(10f);
                // Bars are 0.8 x-units wide, and entries are one unit apart, so neighbouring bars
                // have a 0.2 gap between them.
                data.setBarWidth(0.8f);

                saleChart.setData(data);
            }
        }
    }

    private void loadData() {
        // create the load_data service instance
        // overwrite the listener callback method
        ServiceAdapter.Listener loadDataCallback = new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result, JSONObject returnData) {
                if (result.equals("SUCCESS")) {
                    JSONArray dataJsonArray = null;
                    try {
                        dataJsonArray = returnData.getJSONArray("return_data");
                        boolean hasSaleData = false;
                        // Walks return_data from last to first, so saleData holds the periods in
                        // reverse of the server's order. Each element is itself an array: index 2
                        // is the period label and index 3 is an array of objects with currency and
                        // amount strings.
                        for (int i = dataJsonArray.length() - 1; i >= 0; i--) {
                            JSONArray saleDataJsonObject = dataJsonArray.getJSONArray(i);

                            SaleItem saleItem = new SaleItem();
                            saleItem.label = saleDataJsonObject.getString(2);
                            // A period with no entry in the shop's sale currency keeps an amount
                            // of 0; if several entries match, the last one wins.
                            saleItem.amount = 0;
                            JSONArray saleAmountArray = saleDataJsonObject.getJSONArray(3);
                            for (int j = 0; j < saleAmountArray.length(); j++) {
                                JSONObject item = saleAmountArray.getJSONObject(j);

                                if (item.getString("currency").equals(AppGlobal.getInstance().getShop().getSaleCurrency())) {
                                    // A non-numeric amount throws NumberFormatException, which the
                                    // catch below reports as a load failure; by then saleData may
                                    // already hold earlier periods.
                                    saleItem.amount = Float.valueOf(item.getString("amount"));
                                    if (saleItem.amount > 0) {
                                        // Zero and negative amounts do not count, so a report
                                        // whose amounts are all zero shows the no-data message.
                                        hasSaleData = true;
                                    }
                                }
                            }

                            saleData.add(saleItem);
                        }

                        if (hasSaleData) {
                            setupSaleChart();
                            loadingIndicatorHelper.hideLoadingIndicator();
                            chartSection.setVisibility(View.VISIBLE);
                        } else {
                            loadingIndicatorHelper.showLoadingIndicator("暂时没有销售数据", false);
                            // INVISIBLE hides the chart section but keeps its space in the layout.
                            chartSection.setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                }
            }
        };

        // create the load data service request
        ServiceAdapter loadRequest = new ServiceAdapter("report_sales/load_data", true, loadDataCallback);

        // prepare the data with key/value pairs
        Pair<String, String> LoadData[] = new Pair[1];
        LoadData[0] = new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId());

        // start the service request with data
        loadRequest.execute(LoadData);
    }

    public void backButtonPress(View v) {
        finish();
    }

    /**
     * One bar: its x-axis label and its amount in the shop's sale currency.
     */
    public class SaleItem {
        public String label;
        public float amount;
    }

}
