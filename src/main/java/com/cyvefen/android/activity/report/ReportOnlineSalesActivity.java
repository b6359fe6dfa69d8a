/*
 * Loads one shop's monthly online sales once, when the screen is created, and lists them as
 * label/amount rows under a header that shows the currency. onCreate sets up the header view,
 * adapter and loading indicator before loadData sends the request, because the response callback
 * writes into all three. The callback turns the parallel month_labels and month_sales arrays into
 * rows in itemList, the list the adapter was built on. It then shows either the list or a no-data
 * message. The two button handlers only close the screen or explain where export is done.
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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportOnlineSalesActivity extends AppCompatActivity {

    /**
     * Shared with itemListAdapter, which is built over this same list, so rows added here appear
     * only after notifyDataSetChanged.
     */
    private ArrayList<ReportLabelValueItemListAdapter.LabelValueItem> itemList = new ArrayList<>();
    private ReportLabelValueItemListAdapter itemListAdapter;
    private ListView itemListView;
    private TextView headerLabelText;
    private LoadingIndicatorHelper loadingIndicatorHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_online_sales);

        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.reportOnlineSalesContentContainer), getLayoutInflater());

        itemListView = (ListView)findViewById(R.id.reportOnlineSalesListView);
        // Inflated with no parent and added before setAdapter, because older ListView versions
        // reject addHeaderView once an adapter is set.
        View topView = getLayoutInflater().inflate(R.layout.listview_text_header, null);
        headerLabelText = (TextView)topView.findViewById(R.id.listTextHeaderLabel);
        itemListView.addHeaderView(topView);
        itemListAdapter = new ReportLabelValueItemListAdapter(this, itemList);
        itemListView.setAdapter(itemListAdapter);

        loadData();
    }

    private void loadData() {
        ServiceAdapter serviceAdapter = new ServiceAdapter("report_online_sales/load_data", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result, JSONObject responseJson) {
                // Any result other than "SUCCESS" only shows a toast: the list stays empty and the
                // loading indicator is left as it was.
                if (result.equals("SUCCESS")) {
                    try {
                        JSONObject dataJson = responseJson.getJSONObject("return_data");
                        headerLabelText.setText("网络销售额 (" + dataJson.getString("currency") + ")");
                        JSONArray monthLabels = dataJson.getJSONArray("month_labels");
                        JSONArray monthSales = dataJson.getJSONArray("month_sales");
                        boolean hasSalesData = false;
                        // One row per month label. If month_sales is shorter, the extra months get
                        // 0, e.g. three labels and two amounts give a third row worth 0.
                        for (int i = 0; i < monthLabels.length(); i++) {
                            ReportLabelValueItemListAdapter.LabelValueItem item = new ReportLabelValueItemListAdapter.LabelValueItem();
                            item.label = "未知";
                            DateFormat inputFormat = new SimpleDateFormat("yyyy-MM");
                            // A label that fails to parse keeps the fallback text and the row is
                            // still added; only the stack trace is printed.
                            try {
                                Date labelDate = inputFormat.parse(monthLabels.getString(i));
                                item.label = new SimpleDateFormat("yyyy").format(labelDate) + "年" + new SimpleDateFormat("MM").format(labelDate) + "月";
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (i < monthSales.length()) {
                                item.value = monthSales.getDouble(i);
                            } else {
                                item.value = 0;
                            }
                            // An empty month_labels array or all-zero amounts leave hasSalesData
                            // false, which is treated as having no sales.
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
                            itemListAdapter.notifyDataSetChanged();
                            // The message takes the list's place; INVISIBLE keeps the list's
                            // layout space.
                            loadingIndicatorHelper.showLoadingIndicator("没有销售数据", false);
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
        // The only parameter is the current shop's id, read from the AppGlobal singleton when the
        // request is sent.
        serviceAdapter.execute(
                new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId())
        );
    }

    /* Event Handlers */

    public void backButtonPress(View view) {
        // Public with a single View parameter, which is the form Android calls for an
        // android:onClick layout attribute.
        finish();
    }

    public void downloadButtonPress(View view) {
        // Shows an explanation only and performs no export; the button with a null listener just
        // dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle("导出数据")
                .setMessage("电脑端后台管理支持导出此数据，请登录电脑网页版后台管理，选择菜单中的‘统计分析’。\n\n使用电脑网页后台管理，请登录官网:\nadmin-portal.example")
                .setNegativeButton("好的", null)
                .show();
    }
}
