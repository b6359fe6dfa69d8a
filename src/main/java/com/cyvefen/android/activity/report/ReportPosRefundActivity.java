/*
 * Shows the shop's refund total per month as label and value rows under a currency header, fetched
 * once from a remote report service when the activity starts. onCreate sets up the header and the
 * adapter over itemList, then loadData sends the shop id. Each month_labels string is reformatted
 * into a year-and-month label and paired with the value at the same index of month_refunds. If
 * every value is zero, the list is hidden behind an empty-state message.
 */
package com.cyvefen.android.activity.report;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Pair;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportPosRefundActivity extends AppCompatActivity {

    /**
     * Header text view; receives the currency name after a successful load.
     */
    private TextView headerLabelText;
    private ReportLabelValueItemListAdapter itemListAdapter;
    private ListView itemListView;
    private ArrayList<ReportLabelValueItemListAdapter.LabelValueItem> itemList = new ArrayList<>();
    private LoadingIndicatorHelper loadingIndicatorHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_pos_refund);

        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.reportPosRefundContentContainer), getLayoutInflater());

        itemListView = (ListView)findViewById(R.id.reportPosRefundListView);

        // Create the headerView for the listView
        View headerView = this.getLayoutInflater().inflate(R.layout.listview_text_header, null);
        headerLabelText = (TextView)headerView.findViewById(R.id.listTextHeaderLabel);
        // Attached before setAdapter, the order older platform versions require for header views.
        itemListView.addHeaderView(headerView);

        itemListAdapter = new ReportLabelValueItemListAdapter(this, itemList);
        itemListView.setAdapter(itemListAdapter);

        // Only loaded here; itemList is not cleared first, so loading again would duplicate the
        // rows.
        loadData();
    }

    private void loadData() {
        ServiceAdapter refundsLoader = new ServiceAdapter("report_pos_refund/load_data", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result, JSONObject returnData) {
                if (result.equals("SUCCESS")) {
                    try {
                        boolean refundDataFound = false;

                        JSONObject contentData = returnData.getJSONObject("return_data");
                        // The currency, month_labels and month_refunds keys are all required; any
                        // missing one lands in the outer catch and shows a failure toast.
                        headerLabelText.setText("收银销售退款额 (" + contentData.getString("currency") + ")");

                        // Read the month labels
                        JSONArray monthLabels = contentData.getJSONArray("month_labels");
                        JSONArray monthRefunds = contentData.getJSONArray("month_refunds");
                        for (int i = 0; i < monthLabels.length(); i++) {
                            ReportLabelValueItemListAdapter.LabelValueItem item = new ReportLabelValueItemListAdapter.LabelValueItem();
                            item.label = "未知";
                            // If parsing fails the row keeps its placeholder label but is still
                            // added, and later months are unaffected.
                            SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM");
                            try {
                                String monthValue = monthLabels.getString(i);
                                Date monthDate = dbDateFormat.parse(monthValue);
                                SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
                                SimpleDateFormat monthFormat = new SimpleDateFormat("MM");
                                item.label = yearFormat.format(monthDate) + "年" + monthFormat.format(monthDate) + "月";
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Months beyond the end of month_refunds get 0.0; for example 12
                            // labels and 11 refunds leave the last row at zero.
                            if (i >= monthRefunds.length()) {
                                item.value = 0.0;
                            } else {
                                item.value = monthRefunds.getDouble(i);
                            }
                            // Any nonzero value, negative included, marks the report as having
                            // data.
                            if (item.value != 0.0) {
                                refundDataFound = true;
                            }
                            itemList.add(item);
                        }

                        // With all zeros the rows are still handed to the adapter, but the list
                        // becomes invisible and the no-refund message takes its place.
                        if (refundDataFound) {
                            itemListAdapter.notifyDataSetChanged();
                            loadingIndicatorHelper.hideLoadingIndicator();
                            itemListView.setVisibility(View.VISIBLE);
                        } else {
                            itemListAdapter.notifyDataSetChanged();
                            loadingIndicatorHelper.showLoadingIndicator("没有退款数据", false);
                            itemListView.setVisibility(View.INVISIBLE);
                        }

                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                }
            }
        });
        // Sends just the shop id from AppGlobal; the reply determines the months listed.
        refundsLoader.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()));
    }

    /**
     * Opens a fixed message dialog with one dismiss button; nothing is exported here.
     */
    public void downloadButtonPress(View v) {
        new AlertDialog.Builder(this).setTitle("导出数据")
                .setMessage("电脑端后台管理支持导出此数据，请登录电脑网页版后台管理，选择菜单中的‘统计分析’。\n\n使用电脑网页后台管理，请登录官网:\nwebadmin.example")
                .setNegativeButton("好的", null)
                .show();
    }

    public void backButtonPress(View v) {
        finish();
    }

}
