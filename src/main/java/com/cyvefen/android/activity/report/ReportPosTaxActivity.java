/*
 * Shows monthly cash-register tax totals for one tax at a time. A picker lists the shop's own tax
 * followed by the taxes returned by the service. onCreate sets up the views and calls loadData,
 * which fetches the tax list, fills shopTaxes and selects the first entry. Only then does it show
 * the top panel and chain into searchItems. searchItems sends the shop id and the selected tax id,
 * then fills the shared itemList with one row per month. getTaxLabel builds the text used both as
 * menu titles and to match a chosen title back to its ShopTaxItem.
 */
package com.cyvefen.android.activity.report;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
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
import com.cyvefen.android.data.ShopTaxItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportPosTaxActivity extends AppCompatActivity {

    private LoadingIndicatorHelper loadingIndicatorHelper;
    private LinearLayout topPanel;
    private TextView headerLabelText;
    private TextView selectTaxTextView;
    private ListView itemListView;

    private ArrayList<ReportLabelValueItemListAdapter.LabelValueItem> itemList = new ArrayList<>();
    private ReportLabelValueItemListAdapter itemListAdapter;

    /**
     * Filled by loadData. Index 0 is the entry built for the shop's own tax; the rest follow in
     * the order the service returns them.
     */
    private ArrayList<ShopTaxItem> shopTaxes = new ArrayList<>();
    /**
     * Null until the tax list has loaded. searchItems and the header text both read it, so the top
     * panel stays hidden until it is set.
     */
    private ShopTaxItem selectedTaxItem;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
        super.onCreateContextMenu(menu, v, menuInfo);
        for(ShopTaxItem option : shopTaxes){
            // Titles come from getTaxLabel, so a chosen item can only be matched back through the
            // same function.
            menu.add(Menu.NONE, v.getId(), 0, getTaxLabel(option));
        }
        menu.add(Menu.NONE, v.getId(), 0, "取消");
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem){
        super.onContextItemSelected(menuItem);

        // Choosing cancel returns false and keeps the current tax.
        if(menuItem.getTitle().equals("取消")){
            return false;
        }
        else{
            // The first tax whose label equals the title wins; two taxes with the same name and
            // rate would both resolve to the first. The report is not reloaded until
            // searchButtonPress.
            for(ShopTaxItem taxOption : shopTaxes){
                if(menuItem.getTitle().equals(getTaxLabel(taxOption))){
                    selectedTaxItem = taxOption;
                    selectTaxTextView.setText(menuItem.getTitle());
                    break;
                }
            }
            return true;
        }
    }

    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_pos_tax);

        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.reportPosTaxContentContainer), getLayoutInflater());

        topPanel = (LinearLayout)findViewById(R.id.reportPosTaxTopPanel);
        selectTaxTextView = (TextView)findViewById(R.id.reportPosTaxNameText);

        itemListView = (ListView)findViewById(R.id.reportPosTaxListView);

        View headerView = getLayoutInflater().inflate(R.layout.listview_text_header, null);
        headerLabelText = (TextView)headerView.findViewById(R.id.listTextHeaderLabel);
        itemListView.addHeaderView(headerView);
        itemListAdapter = new ReportLabelValueItemListAdapter(this, itemList);
        itemListView.setAdapter(itemListAdapter);

        // Only the tax list is requested here; the report follows once the list arrives.
        loadData();
    }

    private void loadData(){
        loadingIndicatorHelper.showLoadingIndicator("加载中...", true);
        // Hiding the panel keeps its controls out of reach while selectedTaxItem is still null.
        topPanel.setVisibility(View.INVISIBLE);

        (new ServiceAdapter("report_pos_tax/get_shop_taxes", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result, JSONObject jsonData) {
                if (result.equals("SUCCESS")) {
                    try {
                        JSONArray jsonTaxes = jsonData.getJSONArray("return_data");

                        // The shop's own tax is listed first, with id "0"
                        ShopTaxItem allTaxItem = new ShopTaxItem();
                        allTaxItem.setShopTaxId("0");
                        allTaxItem.setShopId(AppGlobal.getInstance().getShop().getShopId());
                        allTaxItem.setTaxName(AppGlobal.getInstance().getShop().getTaxName());
                        allTaxItem.setTaxRate(AppGlobal.getInstance().getShop().getTaxRate());

                        shopTaxes.add(allTaxItem);

                        // The shop's own tax is the default, so the first report is requested with
                        // tax id "0".
                        selectedTaxItem = allTaxItem;

                        for(int i=0; i<jsonTaxes.length(); i++){
                            // Each service entry goes through the ShopTaxItem JSON constructor.
                            // Any exception here skips the search and shows the failure text in
                            // the indicator.
                            ShopTaxItem item = new ShopTaxItem(jsonTaxes.getJSONObject(i));
                            shopTaxes.add(item);
                        }
                        selectTaxTextView.setText(getTaxLabel(selectedTaxItem));

                        topPanel.setVisibility(View.VISIBLE);
                        // The report request is chained here so it never starts before
                        // selectedTaxItem is set.
                        searchItems();
                    }
                    catch(Exception ex) {
                        // A failed tax-list load is shown in the indicator, with false passed, not
                        // as a toast like report failures.
                        loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                    }
                }
                else{
                    loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                }
            }
        })).execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()));
    }

    private void searchItems(){
        loadingIndicatorHelper.showLoadingIndicator("加载中...", true);
        // itemList is emptied but the adapter is only notified once the response arrives. Setting
        // the list to GONE first keeps the old rows from being drawn.
        itemList.clear();
        itemListView.setVisibility(View.GONE);

        (new ServiceAdapter("report_pos_tax/load_data", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result, JSONObject jsonData) {
                if (result.equals("SUCCESS")) {
                    try {
                        JSONObject returnData = jsonData.getJSONObject("return_data");
                        String currency = returnData.getString("currency");
                        // The header uses the label of whichever tax is selected when the response
                        // arrives.
                        headerLabelText.setText("收银销售税额 " + getTaxLabel(selectedTaxItem) + " (" + currency + ")");

                        // Same pairing as the monthly sales report: month_labels sets the rows,
                        // month_taxes is read by index, and missing entries count as 0.
                        JSONArray jsonLabels = returnData.getJSONArray("month_labels");
                        JSONArray jsonTaxes = returnData.getJSONArray("month_taxes");
                        boolean hasValue = false;
                        for(int i=0; i<jsonLabels.length(); i++){
                            ReportLabelValueItemListAdapter.LabelValueItem item = new ReportLabelValueItemListAdapter.LabelValueItem();

                            item.label = "未知";
                            DateFormat labelFormat = new SimpleDateFormat("yyyy-MM");
                            try {
                                // A year-month label becomes year and month text with Chinese
                                // suffixes; if parsing fails, the unknown placeholder stays.
                                Date date = labelFormat.parse(jsonLabels.getString(i));
                                item.label = new SimpleDateFormat("yyyy").format(date) + "年" + new SimpleDateFormat("MM").format(date) + "月";

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            if(i < jsonTaxes.length()){
                                item.value = jsonTaxes.getDouble(i);
                            }
                            else{
                                item.value = 0;
                            }

                            if(item.value != 0.0){
                                hasValue = true;
                            }

                            itemList.add(item);
                        }
                        // hasValue is false when every month's tax is 0 or there are no labels;
                        // the no-tax-data message then replaces the list.
                        if(hasValue){
                            itemListAdapter.notifyDataSetChanged();

                            loadingIndicatorHelper.hideLoadingIndicator();
                            itemListView.setVisibility(View.VISIBLE);
                        }
                        else{
                            itemListAdapter.notifyDataSetChanged();
                            loadingIndicatorHelper.showLoadingIndicator("没有销售税额数据", false);
                            itemListView.setVisibility(View.INVISIBLE);
                        }
                    }
                    catch(Exception ex) {
                        Toast.makeText(ReportPosTaxActivity.this.getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }
                }
                else{
                    Toast.makeText(ReportPosTaxActivity.this.getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                }
            }
        })).execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair<>("tax_id", selectedTaxItem.getShopTaxId()));
    }

    private String getTaxLabel(ShopTaxItem taxItem){
        // The rate is multiplied by 100, formatted with 2 as the second argument, and followed by
        // a percent sign. For example, a rate of 0.06 is formatted from 6.0. Name and rate are
        // joined by a space.
        return taxItem.getTaxName() + " " + AppGlobal.getLocalizedStringFromDouble(taxItem.getTaxRate() * 100, 2) + "%";
    }

    public void backButtonPress(View view){
        finish();
    }

    public void taxPress(View view){
        // Registered only for the press, so a tap opens the tax menu and no long-press menu stays
        // attached.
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
