/*
 * Shows the shop's profit per month as label and value rows under a currency header, loaded once
 * from a remote report service when the activity is created. onCreate attaches a header view and
 * the adapter over itemList, then loadData sends the shop id. The listener turns each month_labels
 * entry into a year-and-month label paired with the same index of month_profits. The list is shown
 * only if some month has a nonzero value; otherwise it is hidden and an empty-state message
 * appears.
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

public class ReportPosProfitsActivity extends AppCompatActivity {

    /**
     * Text view inside the list header; filled with the currency once data arrives.
     */
    private TextView headerLabelText;
    private ReportLabelValueItemListAdapter itemListAdapter;
    private ListView itemListView;
    private ArrayList<ReportLabelValueItemListAdapter.LabelValueItem> itemList = new ArrayList<>();
    private LoadingIndicatorHelper loadingIndicatorHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_pos_profits);

        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.reportPosProfitsContentContainer), getLayoutInflater());

        itemListView = (ListView)findViewById(R.id.reportPosProfitsListView);

        // Create the headerView for the listView
        View headerView = this.getLayoutInflater().inflate(R.layout.listview_text_header, null);
        headerLabelText = (TextView)headerView.findViewById(R.id.listTextHeaderLabel);
        // The header is added before setAdapter, which older platform versions require.
        itemListView.addHeaderView(headerView);

        itemListAdapter = new ReportLabelValueItemListAdapter(this, itemList);
        itemListView.setAdapter(itemListAdapter);

        // Call once per creation: itemList is never cleared, so a second call would append another
        // full set of rows.
        loadData();
    }

    private void loadData() {
        ServiceAdapter popularItemsLoader = new ServiceAdapter("report_pos_profits/load_data", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result, JSONObject returnData) {
                if (result.equals("SUCCESS")) {
                    try {
                        boolean profitsDataFound = false;

                        JSONObject contentData = returnData.getJSONObject("return_data");
                        // A missing currency, month_labels or month_profits key throws to the
                        // outer catch, which shows a failure toast.
                        headerLabelText.setText("收银销售利润 (" + contentData.getString("currency") + ")");

                        // Read the month labels
                        JSONArray monthLabels = contentData.getJSONArray("month_labels");
                        JSONArray monthProfits = contentData.getJSONArray("month_profits");
                        for (int i = 0; i < monthLabels.length(); i++) {
                            ReportLabelValueItemListAdapter.LabelValueItem item = new ReportLabelValueItemListAdapter.LabelValueItem();
                            item.label = "未知";
                            // A label that fails to parse keeps the placeholder text and its row
                            // is still added, so one bad month does not drop the rest.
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
                            // When month_profits is shorter than month_labels the extra months get
                            // 0.0; for example 12 labels and 10 profits give two trailing zero
                            // rows.
                            if (i >= monthProfits.length()) {
                                item.value = 0.0;
                            } else {
                                item.value = monthProfits.getDouble(i);
                            }
                            // Negative profits count as data; only an exact 0.0 is treated as
                            // empty.
                            if (item.value != 0.0) {
                                profitsDataFound = true;
                            }
                            itemList.add(item);
                        }

                        // When every value is zero the rows stay in the adapter, but the list is
                        // made invisible and the no-profit message is shown in its place.
                        if (profitsDataFound) {
                            itemListAdapter.notifyDataSetChanged();
                            loadingIndicatorHelper.hideLoadingIndicator();
                            itemListView.setVisibility(View.VISIBLE);
                        } else {
                            itemListAdapter.notifyDataSetChanged();
                            loadingIndicatorHelper.showLoadingIndicator("没有销售利润数据", false);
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
        // Only the shop id from AppGlobal is sent; the reply decides which months appear.
        popularItemsLoader.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()));
    }

    /**
     * Shows a fixed message dialog with a single dismiss button; no data is exported from the
     * device.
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
