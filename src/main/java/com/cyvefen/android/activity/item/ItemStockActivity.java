/*
 * Lists an item's variations with their stock values and opens EditItemStockActivity to change a
 * single variation or all of them. Each launch sends an "update" mode code and the item.
 * onActivityResult reads the returned code, copies the new stock into the held itemItem by
 * matching variation ids, then redraws the list. Both exit paths return the whole item as
 * RESULT_OK.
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

public class ItemStockActivity extends BasicActivity {

    private ListView variationListView;
    private ItemVariationListAdapter variationListAdapter;
    /**
     * The item under edit. It is set from the intent in onCreate, mutated by onActivityResult and
     * returned on exit.
     */
    private ItemItem itemItem;

    private LoadingIndicatorHelper loadingIndicatorHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_stock);

        Bundle bundle = getIntent().getExtras();

        // The caller must pass an ItemItem under "itemItem".
        itemItem = (ItemItem) bundle.getSerializable("itemItem");

        variationListView = findViewById(R.id.itemStockListView);

        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.itemStockContentContainer), getLayoutInflater());

        // The adapter works on the item's own variation list. Results change its elements, and
        // notifyDataSetChanged redraws them.
        variationListAdapter = new ItemVariationListAdapter(this, itemItem.getItemVariations(), ItemVariationListAdapter.VALUE_STOCK);
        variationListView.setAdapter(variationListAdapter);
        variationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The tapped variation and the whole item both go to the editor. All launches
                // share request code 0.
                ItemVariationItem variationItem = (ItemVariationItem) adapterView.getItemAtPosition(i);
                Intent intent = new Intent(ItemStockActivity.this, EditItemStockActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("update", EditItemStockActivity.UPDATE_VARIATION);
                bundle.putSerializable("itemItem", itemItem);
                bundle.putSerializable("variationItem", variationItem);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        });

        // An empty variation list shows the fixed message. Otherwise the indicator is removed.
        if (itemItem.getItemVariations().size() == 0) {
            loadingIndicatorHelper.showLoadingIndicator("\u65e0\u89c4\u683c\u9009\u9879", false);
        } else {
            loadingIndicatorHelper.hideLoadingIndicator();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK results are merged.
        if (resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            int update = bundle.getInt("update");

            // 18: bulk update, 861: main item, 583: single variation
            if (update == EditItemStockActivity.UPDATE_BULK) {
                // Every local variation is checked against every returned variation. Equal ids
                // copy the stock, so 5 local and 5 returned variations give 25 comparisons.
                // Unmatched variations keep their stock.
                ItemItem bundledItem = (ItemItem)bundle.getSerializable("itemItem");
                for (ItemVariationItem variationItem: itemItem.getItemVariations()) {
                    for (ItemVariationItem item : bundledItem.getItemVariations()) {
                        if (variationItem.getItemVariationId().equals(item.getItemVariationId())) {
                            variationItem.setStock(item.getStock());
                        }
                    }
                }
            } else if (update == EditItemStockActivity.UPDATE_ITEM) {
                // Only the item-level stock changes.
                ItemItem bundledItem = (ItemItem)bundle.getSerializable("itemItem");
                itemItem.setStock(bundledItem.getStock());
            } else if (update == EditItemStockActivity.UPDATE_VARIATION) {
                // Every local variation whose id equals the returned id takes its stock. If there
                // is no match, there is no change.
                ItemVariationItem bundledVariationItem = (ItemVariationItem) bundle.getSerializable("variationItem");
                for (ItemVariationItem variationItem: itemItem.getItemVariations()) {
                    if (variationItem.getItemVariationId().equals(bundledVariationItem.getItemVariationId())) {
                        variationItem.setStock(bundledVariationItem.getStock());
                    }
                }
            }

            // Refreshes rows for every accepted result.
            variationListAdapter.notifyDataSetChanged();
            loadingIndicatorHelper.hideLoadingIndicator();
        }
    }

    @Override
    public void onBackPressed() {
        // Returns RESULT_OK with the item whether or not it changed.
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemItem", itemItem);

        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);

        finish();
    }

    /**
     * Mirrors onBackPressed. Its View parameter fits a layout onClick handler.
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
        // Bulk mode sends the whole item. The reply is merged by variation id.
        Intent intent = new Intent(this, EditItemStockActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("update", EditItemStockActivity.UPDATE_BULK);
        bundle.putSerializable("itemItem", itemItem);
        intent.putExtras(bundle);
        startActivityForResult(intent,0);
    }
}
