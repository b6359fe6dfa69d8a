/*
 * Shows an item's price converted from the shop's sale currency into its exchange currency. On
 * start it hides both price areas, shows a loading indicator and requests the rate for the two
 * currencies. When the reply succeeds, the rate is stored in a field and either the single item
 * price or an adapter listing each variation's price is shown, each value multiplied by that rate.
 * A failed request only shows a toast.
 */
package com.cyvefen.android.activity;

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
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.ItemVariationItem;

import java.util.ArrayList;

import org.json.JSONObject;

public class ItemDetailsExchangePriceActivity extends BasicActivity {
    /**
     * The item read from the intent extras; only its price and variations are read here.
     */
    private ItemItem itemItem;
    private LoadingIndicatorHelper loadingIndicatorHelper;
    private TextView currencyText;
    private LinearLayout itemPriceSection;
    private TextView itemPriceText;
    private ListView variationListView;
    /**
     * The rate stays 1 if the request returns a non-number. In that case prices are shown
     * at their sale value, labelled with the exchange currency's symbol.
     */
    private double rate = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_details_exchange_price);

        itemItem = (ItemItem)this.getIntent().getExtras().getSerializable("itemItem");
        // The header and footer are added to the list before any adapter is set on it.
        View headerView = this.getLayoutInflater().inflate(R.layout.listview_item_details_exchange_price_header, null);
        View footerView = this.getLayoutInflater().inflate(R.layout.listview_space_footer, null);
        currencyText = (TextView)findViewById(R.id.itemDetailsExchangePriceCurrencyText);
        itemPriceSection = (LinearLayout)findViewById(R.id.itemDetailsExchangePriceItemSection);
        itemPriceText = (TextView)findViewById(R.id.itemDetailsExchangePriceItemPriceText);
        variationListView = (ListView)findViewById(R.id.itemDetailsExchangePriceListView);
        variationListView.addHeaderView(headerView);
        variationListView.addFooterView(footerView);

        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.itemDetailsExchangePriceContentContainer), getLayoutInflater());

        // The label shows the exchange currency code, the same value used later to look up the
        // currency symbol.
        currencyText.setText(AppGlobal.getInstance().getShop().getExchangeCurrency());
        // Both price areas stay hidden until the rate request completes, so no price computed with
        // the default rate shows before then.
        itemPriceSection.setVisibility(View.GONE);
        variationListView.setVisibility(View.GONE);
        loadingIndicatorHelper.showLoadingIndicator("加载中...", true);

        ServiceAdapter serviceAdapter;
        serviceAdapter = new ServiceAdapter("item_details_exchange_price/get_exchange_rate",
                true,
                new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String status, JSONObject object) {
                        // The indicator is hidden first, so it goes away on every outcome,
                        // including failures.
                        loadingIndicatorHelper.hideLoadingIndicator();
                        if(status.equals("SUCCESS")) {
                            try {
                                // A reply without "return_data" throws inside the try, which shows
                                // the failure toast and returns before any price is shown.
                                String rateString = object.getString("return_data");
                                if(AppGlobal.isDouble(rateString)) {
                                    rate = Double.valueOf(rateString);
                                }
                            }
                            catch(Exception e) {
                                Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        else {
                            Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Reached only when the request succeeded; a failed one shows no prices.
                        // Items with variations list each variation's price. Only items without
                        // variations show the single item price.
                        if(itemItem.getItemVariations().size() > 0) {
                            variationListView.setVisibility(View.VISIBLE);
                            ArrayList<ItemVariationItem> mList = itemItem.getItemVariations();
                            // The adapter is created only after rate is set, so every row reads
                            // the fetched rate from the field.
                            ItemVariationPriceListAdapter adapter = new ItemVariationPriceListAdapter(ItemDetailsExchangePriceActivity.this, mList);
                            variationListView.setAdapter(adapter);
                        }
                        else {
                            itemPriceSection.setVisibility(View.VISIBLE);
                            // For example, a price of 10 with a rate of 0.5 passes 5.0 to
                            // moneyFormatString, prefixed with the exchange currency's symbol.
                            itemPriceText.setText(AppGlobal.getInstance().getCurrencyByCode(AppGlobal.getInstance().getShop().getExchangeCurrency()).getCurrencySymbol() + AppGlobal.moneyFormatString(Double.valueOf(itemItem.getPrice()) * rate));
                        }
                    }
                });
        // The request sends the shop id and the two currency codes, sale currency as from and
        // exchange currency as to.
        serviceAdapter.execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair<>("from_currency", AppGlobal.getInstance().getShop().getSaleCurrency()), new Pair<>("to_currency", AppGlobal.getInstance().getShop().getExchangeCurrency()));
    }

    /**
     * Closes the screen without setting a result, since nothing here changes the item.
     */
    public void backButtonPress(View view) {
        finish();
    }

    /**
     * Row adapter over the variations; position doubles as the row id.
     */
    public class ItemVariationPriceListAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<ItemVariationItem> mList;

        public ItemVariationPriceListAdapter(Context context, ArrayList<ItemVariationItem> mList) {
            super();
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
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The context must be an Activity for this cast; the only caller passes this activity.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            View view = inflater.inflate(R.layout.listview_item_variation_cell, parent, false);

            TextView variationValueText = (TextView)view.findViewById(R.id.itemVariationCellValueText);
            TextView variationDataText = (TextView)view.findViewById(R.id.itemVariationCellDataText);

            ItemVariationItem variationItem = (ItemVariationItem)getItem(position);

            variationValueText.setText(variationItem.getVariationValue());
            // Each variation price is converted the same way as the single item price, using the
            // outer activity's rate field.
            variationDataText.setText(AppGlobal.getInstance().getCurrencyByCode(AppGlobal.getInstance().getShop().getExchangeCurrency()).getCurrencySymbol() + AppGlobal.moneyFormatString(Double.valueOf(variationItem.getPrice()) * rate));

            return view;
        }
    }
}
