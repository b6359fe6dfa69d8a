/*
 * Shows the current shop's custom exchange rates in a list and lets the user add new rates or edit
 * existing ones in child screens. onCreate calls loadRates, which posts shop_id to the
 * "exchange_rate/get_rates" service. On success it fills exchangeRateList and attaches the adapter
 * and the row click handler. The create and edit screens are started for a result under two
 * request codes. onActivityResult merges the returned item into exchangeRateList, which the
 * adapter wraps directly, then notifies the adapter and calls refreshUI to switch between the list
 * and the empty message. Items pass between screens as Serializable under the "exchangeRateItem"
 * extra, and edit results also carry an "action" of "update" or "delete".
 */
package com.cyvefen.android.activity.exchangeRate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ShopExchangeRateItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExchangeRateActivity extends BasicActivity {

    /**
     * Request codes for startActivityForResult, matched in onActivityResult; the values only need
     * to differ from each other.
     */
    private static final int ACTIVITY_CREATE_EXCHANGE_RATE = 338;
    private static final int ACTIVITY_EDIT_EXCHANGE_RATE = 727;

    /** Variables **/
    private ArrayList<ShopExchangeRateItem> exchangeRateList = new ArrayList<ShopExchangeRateItem>();

    /** Controls **/
    private ListView exchangeRateListView;
    /**
     * Created by the first successful load, or by an added rate before one. It wraps
     * exchangeRateList itself, so list changes show up after notifyDataSetChanged.
     */
    private ExchangeRateListAdapter exchangeRateListAdapter;
    private LoadingIndicatorHelper loadingIndicatorHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_exchange_rate);

        exchangeRateListView = (ListView) findViewById(R.id.exchangeRateListView);
        // The helper overlays the content container with either a loading message or a status
        // message; loadRates and refreshUI both drive it.
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.exchangeRateContentContainer), getLayoutInflater());

        // The fetch is asynchronous, so the list stays empty until the service callback fills it.
        loadRates();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case (ACTIVITY_CREATE_EXCHANGE_RATE):
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = intent.getExtras();
                    // Get returned exchange rate item
                    ShopExchangeRateItem returnedItem = (ShopExchangeRateItem) extras.getSerializable("exchangeRateItem");
                    // New rates go to index 0, so the latest addition appears at the top of the
                    // list.
                    exchangeRateList.add(0, returnedItem);
                    // Refresh list
                    if (exchangeRateListAdapter == null) {
                        exchangeRateListAdapter = new ExchangeRateListAdapter(exchangeRateList);
                        exchangeRateListView.setAdapter(exchangeRateListAdapter);
                    }
                    exchangeRateListAdapter.notifyDataSetChanged();
                    refreshUI();
                }
                break;
            case (ACTIVITY_EDIT_EXCHANGE_RATE):
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = intent.getExtras();
                    // Get returned exchage rate item
                    ShopExchangeRateItem returnedItem = (ShopExchangeRateItem) extras.getSerializable("exchangeRateItem");
                    // Find local item
                    for (ShopExchangeRateItem exchangeRateItem : exchangeRateList) {
                        // Items are matched by shop exchange rate id rather than by reference.
                        if (returnedItem.getShopExchangeRateId().equals(exchangeRateItem.getShopExchangeRateId())) {
                            if (extras.getString("action").equals("update")) {
                                // ArrayList.set does not count as a structural change, so the
                                // for-each loop may go on after an update without throwing.
                                exchangeRateList.set(exchangeRateList.indexOf(exchangeRateItem), returnedItem);
                            } else if (extras.getString("action").equals("delete")) {
                                // remove is a structural change, and the loop's iterator would
                                // throw ConcurrentModificationException on its next step, hence
                                // the break below.
                                exchangeRateList.remove(exchangeRateItem);
                                // Stop iterating once the list has been modified
                                break;
                            }
                        }
                    }
                    // Refresh list
                    exchangeRateListAdapter.notifyDataSetChanged();
                    // After a delete empties the list, this puts the empty message back over the
                    // list.
                    refreshUI();
                }
                break;
        }
    }

    /**
     * With at least one rate the indicator is hidden; with zero rates a message is shown with
     * false as its second argument, as for the failure text.
     */
    private void refreshUI() {
        if (exchangeRateList.size() > 0) {
            loadingIndicatorHelper.hideLoadingIndicator();
        } else {
            loadingIndicatorHelper.showLoadingIndicator("您还没有添加任何自定义汇率\n(系统将使用实时汇率)", false);
        }
    }

    /**
     * Fetched items are appended rather than replacing the list, so this relies on
     * exchangeRateList being empty when it runs; onCreate calls it.
     */
    private void loadRates() {
        loadingIndicatorHelper.showLoadingIndicator("加载中 ...", true);
        ServiceAdapter serviceAdapter = new ServiceAdapter("exchange_rate/get_rates", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject data) {
                // Any status other than "SUCCESS", or any exception while parsing, shows the
                // failure message in place of the list.
                if (status.equals("SUCCESS")) {
                    try {
                        // If parsing fails partway, the items already parsed stay in
                        // exchangeRateList even though the failure message is shown.
                        JSONArray returnData = data.getJSONArray("return_data");
                        for (int i = 0; i < returnData.length(); i++) {
                            // Create item
                            ShopExchangeRateItem exchangeRateItem = new ShopExchangeRateItem(returnData.getJSONObject(i));
                            exchangeRateList.add(exchangeRateItem);
                        }
                        // The adapter and click listener are attached only on success. After a
                        // failure the list view has no adapter until a rate is added.
                        exchangeRateListAdapter = new ExchangeRateListAdapter(exchangeRateList);
                        exchangeRateListView.setAdapter(exchangeRateListAdapter);
                        exchangeRateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                                // Positions at or past the list size are ignored, so only rows
                                // backed by an item open the editor.
                                if (position < exchangeRateList.size()) {
                                    // getItemAtPosition reads through the adapter and yields the
                                    // same element as exchangeRateList.get(position).
                                    ShopExchangeRateItem item = (ShopExchangeRateItem) parent.getItemAtPosition(position);
                                    Intent intent = new Intent(ExchangeRateActivity.this, EditExchangeRateActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("exchangeRateItem", item);
                                    intent.putExtras(bundle);
                                    // The edit screen's result comes back to onActivityResult
                                    // under ACTIVITY_EDIT_EXCHANGE_RATE.
                                    startActivityForResult(intent, ACTIVITY_EDIT_EXCHANGE_RATE);
                                }
                            }
                        });
                        refreshUI();
                    } catch (Exception e) {
                        loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                    }
                } else {
                    loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                }
            }
        });
        // The shop id comes from the global current shop, and the response is delivered to
        // onComplete above.
        serviceAdapter.execute(
                new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId())
        );
    }

    public void backButtonPress(View view) {
        finish();
    }

    /**
     * The new rate returns through onActivityResult under ACTIVITY_CREATE_EXCHANGE_RATE.
     */
    public void addButtonPress(View view) {
        Intent newIntent = new Intent(this, CreateExchangeRateActivity.class);
        startActivityForResult(newIntent, ACTIVITY_CREATE_EXCHANGE_RATE);
    }

    /**
     * Reads mList on every call, so changes made to the activity's list become visible once
     * notifyDataSetChanged is called.
     */
    public class ExchangeRateListAdapter extends BaseAdapter {

        private ArrayList<ShopExchangeRateItem> mList;

        public ExchangeRateListAdapter(ArrayList<ShopExchangeRateItem> list) {
            mList = list;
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
            // Ids are list positions, so an item's id shifts by one whenever a rate is inserted at
            // index 0.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = getLayoutInflater().inflate(R.layout.listview_exchange_rate_cell, parent, false);
            TextView currencyText = (TextView) rowView.findViewById(R.id.exchangeRateCellCurrencyText);
            TextView valueText = (TextView) rowView.findViewById(R.id.exchangeRateCellValueText);

            ShopExchangeRateItem item = (ShopExchangeRateItem) getItem(position);

            // Row text has the form "fromName(FROM) - toName(TO)", with each name looked up by its
            // currency code through AppGlobal.
            currencyText.setText(AppGlobal.getInstance().getCurrencyByCode(item.getFromCurrency()).getCurrencyName() + "(" + item.getFromCurrency() + ") - "
                    + AppGlobal.getInstance().getCurrencyByCode(item.getToCurrency()).getCurrencyName() + "(" + item.getToCurrency() + ")");
            valueText.setText(AppGlobal.getLocalizedStringFromDouble(item.getRate(), 8));

            return rowView;
        }

    }

}
