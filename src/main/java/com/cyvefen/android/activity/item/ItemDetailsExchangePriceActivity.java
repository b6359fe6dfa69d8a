/*
 * Shows an item's price converted into the shop's exchange currency. onCreate reads the ItemItem
 * from the launching intent, hides both price views behind a loading indicator, and requests a
 * rate for the shop's sale-to-exchange currency pair. When the reply arrives, the listener stores
 * the rate in the shared field. It then either binds the variations to the list, whose inner
 * adapter multiplies each variation price by that rate, or fills the single price line for an item
 * without variations. The adapter reads the rate when it draws each row, so it is created inside
 * the listener, after the rate is set.
 */
package com.cyvefen.android.activity.item;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.ItemVariationItem;

import java.util.ArrayList;

import org.json.JSONObject;

public class ItemDetailsExchangePriceActivity extends BasicActivity {

    //UI references
    private TextView currencyText;
    /**
     * Shown only for an item with no variations; itemPriceText inside it holds the converted item
     * price.
     */
    private LinearLayout itemPriceSection;
    private TextView itemPriceText;
    /**
     * Shown only for an item with variations; header and footer are added here, before onComplete
     * sets the adapter.
     */
    private ListView variationListView;
    private LoadingIndicatorHelper loadingIndicatorHelper;

    /**
     * Read once from the "itemItem" extra; whether its variation list is empty decides which of
     * the two views is shown.
     */
    private ItemItem itemItem;
    /**
     * Starts at 1.0, so if the request returns a non-numeric value, prices are shown
     * unconverted but still with the exchange currency symbol.
     */
    private double rate = 1.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_details_exchange_price);

        // Get bundle
        Bundle bundle = getIntent().getExtras();

        // Get data
        itemItem = (ItemItem) bundle.getSerializable("itemItem");

        //Headers and footers
        View headerView = getLayoutInflater().inflate(R.layout.listview_item_details_exchange_price_header,null);
        View footerView = getLayoutInflater().inflate(R.layout.listview_space_footer,null);

        // UI references
        currencyText = (TextView) findViewById(R.id.itemDetailsExchangePriceCurrencyText);
        itemPriceSection = (LinearLayout) findViewById(R.id.itemDetailsExchangePriceItemSection);
        itemPriceText = (TextView) findViewById(R.id.itemDetailsExchangePriceItemPriceText);
        variationListView = (ListView) findViewById(R.id.itemDetailsExchangePriceListView);
        // Header and footer are attached before any adapter is set, which older ListView
        // implementations require.
        variationListView.addHeaderView(headerView);
        variationListView.addFooterView(footerView);
        // The indicator covers the content container until onComplete hides it, whatever the
        // outcome of the request.
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.itemDetailsExchangePriceContentContainer), getLayoutInflater());

        //initialize
        currencyText.setText(AppGlobal.getInstance().getShop().getExchangeCurrency());
        // Both views stay hidden until the rate request completes; onComplete then shows at most
        // one of them.
        itemPriceSection.setVisibility(View.GONE);
        variationListView.setVisibility(View.GONE);

        //show loading indicator
        loadingIndicatorHelper.showLoadingIndicator("加载中...", true);

        // Get exchange rate
        ServiceAdapter serviceAdapter = new ServiceAdapter("item_details_exchange_price/get_exchange_rate", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result, JSONObject return_json) {
                //hide indicator
                loadingIndicatorHelper.hideLoadingIndicator();

                // A failed request shows a toast and no prices.
                if (result.equals("SUCCESS")) {
                    try {
                        String return_data = return_json.getString("return_data");
                        // A non-numeric return_data leaves rate at 1.0 and still goes on to show
                        // prices; only an exception such as a missing "return_data" key aborts.
                        if (AppGlobal.isDouble(return_data)) {
                            rate = Double.valueOf(return_data);
                        }
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                        // Returning here leaves both price views hidden, so the screen shows only
                        // the toast.
                        return;
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    return;
                }

                // With variations, only per-variation prices are listed and the item-level price
                // is not shown.
                if (itemItem.getItemVariations().size() > 0) {
                    variationListView.setVisibility(View.VISIBLE);
                    ArrayList<ItemVariationItem> variationList = itemItem.getItemVariations();

                    // Create list adapter
                    ItemVariationPriceListAdapter itemVariationPriceListAdapter = new ItemVariationPriceListAdapter(
                            ItemDetailsExchangePriceActivity.this,
                            variationList
                    );

                    // Bind adapter to list
                    variationListView.setAdapter(itemVariationPriceListAdapter);
                } else  {
                    itemPriceSection.setVisibility(View.VISIBLE);
                    // Exchange currency symbol plus the converted price, e.g. price "10" at rate
                    // 6.5 gives 65.0 before moneyFormatString formats it.
                    itemPriceText.setText(AppGlobal.getInstance().getCurrencyByCode(AppGlobal.getInstance().getShop().getExchangeCurrency()).getCurrencySymbol() + AppGlobal.moneyFormatString(Double.valueOf((itemItem.getPrice())) * rate));
                }
            }
        });
        // from_currency is the shop's sale currency and to_currency its exchange currency, so the
        // rate converts sale prices into exchange prices.
        serviceAdapter.execute(
                new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<>("from_currency", AppGlobal.getInstance().getShop().getSaleCurrency()),
                new Pair<>("to_currency", AppGlobal.getInstance().getShop().getExchangeCurrency())
        );
    }


    /**
     * Closes the screen without setting any result.
     */
    public void backButtonPress(View v) {
        finish();
    }


    /**
     * A non-static inner class, so getView can read the activity's current rate field.
     */
    public class ItemVariationPriceListAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<ItemVariationItem> mList;

        public ItemVariationPriceListAdapter(Context context, ArrayList<ItemVariationItem> mList) {
            this.context = context;
            this.mList = mList;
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
            // The position doubles as the id; rows have no stable ids of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Context is cast to Activity to get its inflater, so the adapter must be built with
            // an Activity, as onComplete does.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            View view = inflater.inflate(R.layout.listview_item_variation_cell, parent, false);
            TextView valueText = (TextView) view.findViewById(R.id.itemVariationCellValueText);
            TextView dataText = (TextView) view.findViewById(R.id.itemVariationCellDataText);

            ItemVariationItem value = (ItemVariationItem) getItem(position);

            valueText.setText(value.getVariationValue());
            // Same formula as the single-price line, e.g. variation price 20 at rate 0.14 gives
            // 2.8 before formatting.
            dataText.setText(AppGlobal.getInstance().getCurrencyByCode(AppGlobal.getInstance().getShop().getExchangeCurrency()).getCurrencySymbol() + AppGlobal.moneyFormatString(Double.valueOf(value.getPrice()) * rate));
            return view;
        }
    }
}
