/*
 * Lists an item's variations with their prices and lets the user edit them in
 * EditItemPriceActivity, either one variation, all of them, or all of them by rate. Each launch
 * carries an "update" mode code and the item. onActivityResult reads the same code back and copies
 * the returned prices into the held itemItem by matching variation ids, then redraws the list.
 * Both exits return the whole item as RESULT_OK.
 */
package com.cyvefen.android.activity.item;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ItemVariationListAdapter;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.ItemVariationItem;

public class ItemPriceActivity extends BasicActivity {

    private ListView variationListView;
    private ItemVariationListAdapter variationListAdapter;
    /**
     * Read once from the launching intent, changed in place by onActivityResult and sent back to
     * the caller on exit.
     */
    private ItemItem itemItem;

    private LoadingIndicatorHelper loadingIndicatorHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_price);

        Bundle bundle = getIntent().getExtras();

        // The launching intent must carry extras with an ItemItem under "itemItem".
        itemItem = (ItemItem) bundle.getSerializable("itemItem");

        variationListView = findViewById(R.id.itemPriceListView);

        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.itemPriceContentContainer), getLayoutInflater());

        // The adapter gets the item's own variation list. onActivityResult changes elements of
        // that list and then calls notifyDataSetChanged instead of supplying new data.
        variationListAdapter = new ItemVariationListAdapter(this, itemItem.getItemVariations(), ItemVariationListAdapter.VALUE_PRICE);
        variationListView.setAdapter(variationListAdapter);
        variationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Every launch uses request code 0, so a result is identified only by the "update"
                // mode it returns.
                ItemVariationItem variationItem = (ItemVariationItem) adapterView.getItemAtPosition(i);
                Intent intent = new Intent(ItemPriceActivity.this, EditItemPriceActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("update", EditItemPriceActivity.UPDATE_VARIATION);
                bundle.putSerializable("itemItem", itemItem);
                bundle.putSerializable("variationItem", variationItem);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        });

        // An item with no variations shows the fixed message in place of the list. Otherwise the
        // overlay is removed.
        if (itemItem.getItemVariations().size() == 0) {
            loadingIndicatorHelper.showLoadingIndicator("\u65e0\u89c4\u683c\u9009\u9879", false);
        } else {
            loadingIndicatorHelper.hideLoadingIndicator();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result code leaves the item unchanged.
        if (resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            int update = bundle.getInt("update");

            // 18: bulk update, 167: bulk update by rate, 583: single variation, 861: main item
            if (update == EditItemPriceActivity.UPDATE_BULK || update == EditItemPriceActivity.UPDATE_BULK_BY_RATE) {
                // Bulk and by-rate edits both return a full item. Each local variation takes the
                // price of the returned variation with the same id, which costs local × returned
                // comparisons (4 × 4 = 16). A local variation with no match keeps its price.
                ItemItem bundledItem = (ItemItem)bundle.getSerializable("itemItem");
                for (ItemVariationItem variationItem: itemItem.getItemVariations()) {
                    for (ItemVariationItem item : bundledItem.getItemVariations()) {
                        if (variationItem.getItemVariationId().equals(item.getItemVariationId())) {
                            variationItem.setPrice(item.getPrice());
                        }
                    }
                }
            } else if (update == EditItemPriceActivity.UPDATE_VARIATION) {
                // Every local variation whose id equals the returned one is updated. If none
                // match, nothing changes.
                ItemVariationItem bundledVariationItem = (ItemVariationItem) bundle.getSerializable("variationItem");
                for (ItemVariationItem variationItem: itemItem.getItemVariations()) {
                    if (variationItem.getItemVariationId().equals(bundledVariationItem.getItemVariationId())) {
                        variationItem.setPrice(bundledVariationItem.getPrice());
                    }
                }
            } else if (update == EditItemPriceActivity.UPDATE_ITEM) {
                // Only the item-level price is copied. Variation prices are left as they were.
                ItemItem bundledItem = (ItemItem)bundle.getSerializable("itemItem");
                itemItem.setPrice(bundledItem.getPrice());
            }

            variationListAdapter.notifyDataSetChanged();
            loadingIndicatorHelper.hideLoadingIndicator();
        }
    }

    @Override
    public void onBackPressed() {
        // Returns RESULT_OK even if nothing was edited. backButtonPress gives the caller the same
        // result.
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemItem", itemItem);

        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);

        finish();
    }


    /**
     * The single View parameter matches the signature of a layout onClick handler.
     */
    public void backButtonPress(View view) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemItem", itemItem);

        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);

        finish();
    }

    public void bulkUpdateButtonPress(View view) {
        Intent intent = new Intent(this, EditItemPriceActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("update", EditItemPriceActivity.UPDATE_BULK);
        bundle.putSerializable("itemItem", itemItem);
        intent.putExtras(bundle);
        startActivityForResult(intent,0);
    }

    /**
     * Differs from bulkUpdateButtonPress only in the mode code. onActivityResult merges it the
     * same way.
     */
    public void bulkUpdateByRateButtonPress(View view) {
        Intent intent = new Intent(this, EditItemPriceActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("update", EditItemPriceActivity.UPDATE_BULK_BY_RATE);
        bundle.putSerializable("itemItem", itemItem);
        intent.putExtras(bundle);
        startActivityForResult(intent,0);
    }
}
