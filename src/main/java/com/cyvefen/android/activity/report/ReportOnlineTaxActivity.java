/*
 * Shows monthly online sales-tax amounts for one tax chosen from the shop's taxes. Loading takes
 * two requests. loadData fetches the tax list, puts the shop's own tax from AppGlobal first with
 * id "0", selects it, shows the picker panel and only then calls searchItems. searchItems requests
 * the monthly amounts for selectedTaxItem's id and fills itemList from the parallel month_labels
 * and month_taxes arrays. A tax picked from the context menu that taxPress opens only changes
 * selectedTaxItem; searchButtonPress sends the new request.
 */
package com.cyvefen.android.activity.report;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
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

public class ReportOnlineTaxActivity extends AppCompatActivity {

    private ArrayList<ReportLabelValueItemListAdapter.LabelValueItem> itemList = new ArrayList<>();
    /**
     * Index 0 is the shop-level tax built in loadData, and server taxes follow in response order.
     * Empty until loadData succeeds, so until then the menu has only the cancel entry.
     */
    private ArrayList<ShopTaxItem> shopTaxes = new ArrayList<>();
    private ReportLabelValueItemListAdapter itemListAdapter;
    private ListView itemListView;
    private TextView selectTaxTextView;
    private TextView headerLabelText;
    /**
     * Hidden until the tax list has loaded, so the tax picker is not shown while selectedTaxItem
     * is still null.
     */
    private LinearLayout topPanel;
    private LoadingIndicatorHelper loadingIndicatorHelper;

    /**
     * Null until loadData succeeds; searchItems and the header text both read it.
     */
    private ShopTaxItem selectedTaxItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_online_tax);

        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.reportOnlineTaxContentContainer), getLayoutInflater());
        topPanel = (LinearLayout)findViewById(R.id.reportOnlineTaxTopPanel);
        selectTaxTextView = (TextView)findViewById(R.id.reportOnlineTaxNameText);

        itemListView = (ListView)findViewById(R.id.reportOnlineTaxListView);
        View topView = getLayoutInflater().inflate(R.layout.listview_text_header, null);
        headerLabelText = (TextView)topView.findViewById(R.id.listTextHeaderLabel);
        itemListView.addHeaderView(topView);
        itemListAdapter = new ReportLabelValueItemListAdapter(this, itemList);
        itemListView.setAdapter(itemListAdapter);

        // Only the tax list is requested here. The data search starts from loadData's callback
        // once a tax has been selected.
        loadData();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        for (ShopTaxItem taxObj : shopTaxes) {
            // Titles come from getTaxLabel and are matched back by text. Two taxes with the same
            // name and rate therefore share a title, and the earlier one in shopTaxes is the one
            // picked.
            menu.add(0, v.getId(), 0, getTaxLabel(taxObj));
        }
        menu.add(0, v.getId(), 0, "取消");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        // Choosing a tax returns true but does not reload; the cancel entry returns false.
        if (!item.getTitle().equals("取消")) {
            for (ShopTaxItem taxItem : shopTaxes) {
                if (item.getTitle().equals(getTaxLabel(taxItem))) {
                    selectedTaxItem = taxItem;
                    selectTaxTextView.setText(item.getTitle());
                    break;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    private void loadData() {
        loadingIndicatorHelper.showLoadingIndicator("加载中...", true);
        // INVISIBLE keeps the panel's layout space while the tax list loads.
        topPanel.setVisibility(View.INVISIBLE);

        ServiceAdapter serviceAdapter = new ServiceAdapter("report_online_tax/get_shop_taxes", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result, JSONObject responseJson) {
                if (result.equals("SUCCESS")) {
                    try {
                        JSONArray dataJson = responseJson.getJSONArray("return_data");
                        ShopTaxItem shopTaxItem = new ShopTaxItem();
                        // "0" is the id sent as tax_id when the shop-level tax is selected; the
                        // other fields come from the shop settings in AppGlobal.
                        shopTaxItem.setShopTaxId("0");
                        shopTaxItem.setShopId(AppGlobal.getInstance().getShop().getShopId());
                        shopTaxItem.setTaxName(AppGlobal.getInstance().getShop().getTaxName());
                        shopTaxItem.setTaxRate(AppGlobal.getInstance().getShop().getTaxRate());
                        shopTaxes.add(shopTaxItem);
                        // Selected before the loop, so a failure while reading the array still
                        // leaves it set, though the panel stays hidden and no search runs.
                        selectedTaxItem = shopTaxItem;
                        for (int i = 0; i < dataJson.length(); i++) {
                            ShopTaxItem taxItem = new ShopTaxItem(dataJson.getJSONObject(i));
                            shopTaxes.add(taxItem);
                        }
                        selectTaxTextView.setText(getTaxLabel(selectedTaxItem));
                        topPanel.setVisibility(View.VISIBLE);
                        // Called only after selectedTaxItem is set, which searchItems needs for
                        // tax_id and for the header.
                        searchItems();
                    } catch (Exception e) {
                        // On any failure the panel stays hidden and searchItems is not called, so
                        // the screen shows only the failure message.
                        loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                    }
                } else {
                    loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                }
            }
        });
        serviceAdapter.execute(
                new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId())
        );
    }

    private void searchItems() {
        loadingIndicatorHelper.showLoadingIndicator("加载中...", true);
        itemList.clear();
        // GONE hides the list and frees its layout space until the response decides whether to
        // show it.
        itemListView.setVisibility(View.GONE);

        ServiceAdapter serviceAdapter = new ServiceAdapter("report_online_tax/load_data", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result, JSONObject responseJson) {
                if (result.equals("SUCCESS")) {
                    try {
                        JSONObject dataJson = responseJson.getJSONObject("return_data");
                        // The header names the selected tax, using the same text as the menu, and
                        // the currency from the response.
                        headerLabelText.setText("网络销售税额 " + getTaxLabel(selectedTaxItem) + " (" + dataJson.getString("currency") + ")");
                        JSONArray monthLabels = dataJson.getJSONArray("month_labels");
                        JSONArray monthTaxes = dataJson.getJSONArray("month_taxes");
                        boolean hasTaxData = false;
                        // One row per month label. If month_taxes is shorter, the later months get
                        // 0, e.g. four labels and three amounts give 0 for the fourth.
                        for (int i = 0; i < monthLabels.length(); i++) {
                            ReportLabelValueItemListAdapter.LabelValueItem item = new ReportLabelValueItemListAdapter.LabelValueItem();
                            item.label = "未知";
                            DateFormat inputFormat = new SimpleDateFormat("yyyy-MM");
                            try {
                                Date labelDate = inputFormat.parse(monthLabels.getString(i));
                                item.label = new SimpleDateFormat("yyyy").format(labelDate) + "年" + new SimpleDateFormat("MM").format(labelDate) + "月";
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (i < monthTaxes.length()) {
                                item.value = monthTaxes.getDouble(i);
                            } else {
                                item.value = 0;
                            }
                            // Empty arrays or all-zero amounts show the no-data tax message and
                            // keep the list hidden.
                            if (item.value != 0) {
                                hasTaxData = true;
                            }
                            itemList.add(item);
                        }
                        if (hasTaxData) {
                            itemListAdapter.notifyDataSetChanged();
                            loadingIndicatorHelper.hideLoadingIndicator();
                            itemListView.setVisibility(View.VISIBLE);
                        } else {
                            loadingIndicatorHelper.showLoadingIndicator("没有销售税额数据", false);
                            itemListView.setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception e) {
                        // Both failure paths show a toast and put the failure message where the
                        // list would be.
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                        loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                }
            }
        });
        serviceAdapter.execute(
                new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<String, String>("tax_id", selectedTaxItem.getShopTaxId())
        );
    }

    private String getTaxLabel(ShopTaxItem taxItem) {
        // Multiplies the stored rate by 100 and passes 2 as the second argument, e.g. a rate of
        // 0.13 passes about 13, and the text ends with %. The menu matches selections by this
        // text, so changing it changes how a pick is found.
        return taxItem.getTaxName() + " " + AppGlobal.getLocalizedStringFromDouble(taxItem.getTaxRate() * 100, 2) + "%";
    }

    /* Event Handlers */

    public void backButtonPress(View view) {
        finish();
    }

    public void taxPress(View view) {
        // The same one-tap registration as a menu anchor, so a long-press on the view does not
        // open the menu later.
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
        // Reloads for the current selectedTaxItem. Each press clears the rows and sends a new
        // request.
        searchItems();
    }
}
