/*
 * Loads the shop's popular-item report from report_popular_item/load_data once, when the screen is
 * created, and lists each item's name beside its count. The listener's onComplete parses the
 * returned array into PopularItem objects and binds them to the ListView through a new
 * PopularItemListAdapter. It then either hides the loading indicator or shows a no-data message
 * through LoadingIndicatorHelper. A failed request or a parsing error shows a toast instead.
 */
package com.cyvefen.android.activity.report;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.activity.BasicActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportPopularItemActivity extends BasicActivity {

    private ListView popularItemListView;
    private PopularItemListAdapter popularItemListAdapter;
    private LoadingIndicatorHelper loadingIndicatorHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_popular_item);

        popularItemListView = findViewById(R.id.reportPopularItemListView);
        // The helper is given the content container and the inflater; loadData's callback later
        // switches it between hidden and the no-data message.
        loadingIndicatorHelper = new LoadingIndicatorHelper(findViewById(R.id.reportPopularItemContentContainer), getLayoutInflater());

        loadData();
    }

    private void loadData() {
        // create the load_data service instance
        // overwrite the listener callback method
        ServiceAdapter.Listener loadDataCallback = new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result, JSONObject returnData) {
                // A result other than SUCCESS and any exception while reading the JSON end in the
                // same toast, and neither path hides or changes the loading indicator.
                if (result.equals("SUCCESS")) {
                    JSONArray popularItemArray = null;
                    try {
                        // return_data must be an array of objects, each with string fields
                        // item_name and item_count. A missing key throws and drops the whole list,
                        // not only that entry.
                        popularItemArray = returnData.getJSONArray("return_data");

                        ArrayList<PopularItem> popularItems = new ArrayList<>();

                        for (int i = 0; i < popularItemArray.length(); i++) {
                            JSONObject popularItem = popularItemArray.getJSONObject(i);

                            PopularItem item = new PopularItem();
                            item.itemName = popularItem.getString("item_name");
                            item.itemCount = popularItem.getString("item_count");

                            popularItems.add(item);
                        }

                        // A new adapter is built on every load rather than updating an existing
                        // one.
                        popularItemListAdapter = new PopularItemListAdapter(popularItems);
                        popularItemListView.setAdapter(popularItemListAdapter);

                        // An empty array still installs an empty adapter, and then shows the
                        // no-data message instead of hiding the indicator.
                        if (popularItems.size() > 0) {
                            loadingIndicatorHelper.hideLoadingIndicator();
                        } else {
                            loadingIndicatorHelper.showLoadingIndicator("暂时没有热销商品数据", false);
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
        ServiceAdapter loadRequest = new ServiceAdapter("report_popular_item/load_data", true, loadDataCallback);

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
     * Holds one row as received; the count stays a string and is shown as it came, without being
     * parsed as a number.
     */
    public class PopularItem {
        public String itemName;
        public String itemCount;
    }

    /**
     * Serves the list passed to its constructor without copying it, and uses each row's position
     * as its item id.
     */
    public class PopularItemListAdapter extends BaseAdapter {

        private ArrayList<PopularItem> mList;

        public PopularItemListAdapter(ArrayList<PopularItem> list) {
            super();
            this.mList = list;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is always replaced by a newly inflated cell, so recycled row views are
            // never reused and every call builds a fresh row.
            convertView = getLayoutInflater().inflate(R.layout.listview_report_popular_item_cell, parent, false);

            TextView LabelText = convertView.findViewById(R.id.reportPopularItemCellLabelText);
            TextView ValueText = convertView.findViewById(R.id.reportPopularItemCellValueText);

            PopularItem item = (PopularItem) getItem(position);

            LabelText.setText(item.itemName);
            ValueText.setText(item.itemCount);

            return convertView;
        }
    }
}
