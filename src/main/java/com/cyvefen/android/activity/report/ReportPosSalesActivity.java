/*
 * Shows a shop's monthly cash-register sales as a list of label/value rows under a header that
 * names the currency. onCreate sets up the list, its text header and an adapter over the shared
 * itemList, then calls loadData once. The service callback fills itemList and refreshes the
 * adapter. It then either shows the list or hides it and puts a no-sales message in the loading
 * indicator.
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

public class ReportPosSalesActivity extends AppCompatActivity {

    private LoadingIndicatorHelper loadingIndicatorHelper;
    private TextView headerLabelText;
    private ListView itemListView;
    /**
     * Shared with itemListAdapter: rows are appended to this same list, and the adapter shows them
     * only after notifyDataSetChanged.
     */
    private ArrayList<ReportLabelValueItemListAdapter.LabelValueItem> itemList = new ArrayList<>();
    private ReportLabelValueItemListAdapter itemListAdapter;

    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_pos_sales);

        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.reportPosSalesContentContainer), getLayoutInflater());

        itemListView = (ListView)findViewById(R.id.reportPosSalesListView);

        // The header is added before setAdapter, which older Android versions require for ListView
        // headers.
        View headerView = getLayoutInflater().inflate(R.layout.listview_text_header, null);
        headerLabelText = (TextView)headerView.findViewById(R.id.listTextHeaderLabel);
        itemListView.addHeaderView(headerView);

        itemListAdapter = new ReportLabelValueItemListAdapter(this, itemList);
        itemListView.setAdapter(itemListAdapter);

        // loadData appends to itemList without clearing it, so it relies on being called only
        // once, from here.
        loadData();
    }

    private void loadData(){
        (new ServiceAdapter("report_pos_sales/load_data", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result, JSONObject jsonData) {
                // Any other result, or any missing key or wrong type in the JSON, ends in the same
                // load-failed toast.
                if (result.equals("SUCCESS")) {
                    try {
                        JSONObject returnData = jsonData.getJSONObject("return_data");
                        String currency = returnData.getString("currency");
                        headerLabelText.setText("收银销售额 (" + currency + ")");

                        // month_labels sets the number of rows; month_sales is matched to it by
                        // index.
                        JSONArray jsonLabels = returnData.getJSONArray("month_labels");
                        JSONArray jsonSales = returnData.getJSONArray("month_sales");
                        boolean hasValue = false;
                        for(int i=0; i<jsonLabels.length(); i++){
                            ReportLabelValueItemListAdapter.LabelValueItem item = new ReportLabelValueItemListAdapter.LabelValueItem();

                            item.label = "未知";
                            // A year-month label becomes year and month text with Chinese
                            // suffixes, and MM keeps a leading zero, so month 7 shows as 07. If
                            // parsing fails, the row keeps the unknown placeholder but still gets
                            // its value.
                            DateFormat labelFormat = new SimpleDateFormat("yyyy-MM");
                            try {
                                Date date = labelFormat.parse(jsonLabels.getString(i));
                                item.label = new SimpleDateFormat("yyyy").format(date) + "年" + new SimpleDateFormat("MM").format(date) + "月";

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            // If the sales array is shorter than the labels, the missing months
                            // get 0 instead of throwing.
                            if(i < jsonSales.length()){
                                item.value = jsonSales.getDouble(i);
                            }
                            else{
                                item.value = 0;
                            }

                            // hasValue stays false only when every month is exactly 0, or when
                            // there are no labels at all.
                            if(item.value != 0.0){
                                hasValue = true;
                            }

                            itemList.add(item);
                        }
                        if(hasValue) {
                            itemListAdapter.notifyDataSetChanged();

                            loadingIndicatorHelper.hideLoadingIndicator();
                            itemListView.setVisibility(View.VISIBLE);
                        }
                        else{
                            itemListAdapter.notifyDataSetChanged();
                            // With no non-zero month, the list is hidden and the indicator shows
                            // the no-sales message instead.
                            loadingIndicatorHelper.showLoadingIndicator("没有销售数据", false);
                            itemListView.setVisibility(View.INVISIBLE);
                        }
                    }
                    catch(Exception ex) {
                        Toast.makeText(ReportPosSalesActivity.this.getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }
                }
                else{
                    Toast.makeText(ReportPosSalesActivity.this.getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                }
            }
        })).execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()));
    }

    public void backButtonPress(View view){
        finish();
    }

    public void downloadButtonPress(View view){
        // Export happens outside the app. This dialog only points the user to the web back office,
        // and its single button just closes it.
        new AlertDialog.Builder(this)
                .setTitle("导出数据")
                .setMessage("电脑端后台管理支持导出此数据，请登录电脑网页版后台管理，选择菜单中的‘统计分析’。\n\n使用电脑网页后台管理，请登录官网:\nshopadmin.example")
                .setNegativeButton("好的", null)
                .show();
    }
}
