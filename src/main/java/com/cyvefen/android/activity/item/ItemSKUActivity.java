/*
 * Shows an item's own SKU in a list header above its variations' SKUs and opens
 * EditItemSKUActivity to edit the item SKU, one variation or all variations. Each launch sends an
 * "update" mode code and the item. onActivityResult uses that code to decide which SKUs to copy
 * into the held itemItem, matching variations by id. The header text is refreshed only for
 * item-level edits, and the list for every accepted result. Both exits return the whole item as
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
import android.widget.TextView;

import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ItemVariationListAdapter;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.ItemVariationItem;

public class ItemSKUActivity extends BasicActivity {

    private ListView variationListView;
    private ItemVariationListAdapter variationListAdapter;
    /**
     * The item being edited. It is loaded in onCreate, mutated by onActivityResult and returned on
     * exit.
     */
    private ItemItem itemItem;

    /**
     * The text view inside the list header that shows the item-level SKU. It is set in onCreate
     * and after an item-level edit.
     */
    private TextView itemSKUText;

    private LoadingIndicatorHelper loadingIndicatorHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_sku);

        Bundle bundle = getIntent().getExtras();

        // The launching intent must provide an ItemItem under "itemItem".
        itemItem = (ItemItem) bundle.getSerializable("itemItem");

        variationListView = (ListView) findViewById(R.id.itemSKUListView);

        // A null parent inflates the header without attaching it. addHeaderView attaches it to the
        // list.
        View header = getLayoutInflater().inflate(R.layout.listview_item_sku_header, null);
        // The header is added before setAdapter, which older platform versions require. It is not
        // a variation, so it is not selectable as a row.
        variationListView.addHeaderView(header, null, false);

        // The header is searched for this view, not the activity layout.
        itemSKUText = header.findViewById(R.id.itemSKUHeaderValueText);

        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.itemSKUContentContainer), getLayoutInflater());

        // The adapter shares the item's variation list. SKU changes to its elements appear after
        // notifyDataSetChanged.
        variationListAdapter = new ItemVariationListAdapter(this, itemItem.getItemVariations(), ItemVariationListAdapter.VALUE_SKU);
        variationListView.setAdapter(variationListAdapter);
        variationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i counts the header row, but getItemAtPosition resolves through the
                // list's wrapped adapter, so i = 1 gives the first variation.
                ItemVariationItem variationItem = (ItemVariationItem) adapterView.getItemAtPosition(i);
                Intent intent = new Intent(ItemSKUActivity.this, EditItemSKUActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("update", EditItemSKUActivity.UPDATE_VARIATION);
                bundle.putSerializable("itemItem", itemItem);
                bundle.putSerializable("variationItem", variationItem);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        });

        // With no variations the fixed message replaces the list, though the header still receives
        // the item SKU below.
        if (itemItem.getItemVariations().size() == 0) {
            loadingIndicatorHelper.showLoadingIndicator("\u65e0\u89c4\u683c\u9009\u9879", false);
        } else {
            loadingIndicatorHelper.hideLoadingIndicator();
        }

        // The item SKU is filled in after the list is set up.
        itemSKUText.setText(itemItem.getSku());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK are ignored, and requestCode is not checked.
        if (resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            int update = bundle.getInt("update");

            // 18: bulk update, 861: main item, 583: single variation
            if (update == EditItemSKUActivity.UPDATE_BULK) {
                // Every local variation is compared with every returned one by id. A match copies
                // the SKU, and a variation with no match keeps its own.
                ItemItem bundledItem = (ItemItem)bundle.getSerializable("itemItem");
                for (ItemVariationItem variationItem: itemItem.getItemVariations()) {
                    for (ItemVariationItem item : bundledItem.getItemVariations()) {
                        if (variationItem.getItemVariationId().equals(item.getItemVariationId())) {
                            variationItem.setSku(item.getSku());
                        }
                    }
                }
            } else if (update == EditItemSKUActivity.UPDATE_ITEM) {
                // The stored SKU and the header text are both updated. The header is not an
                // adapter row, so notifyDataSetChanged would not refresh it.
                ItemItem bundledItem = (ItemItem)bundle.getSerializable("itemItem");
                itemItem.setSku(bundledItem.getSku());
                itemSKUText.setText(bundledItem.getSku());
            } else if (update == EditItemSKUActivity.UPDATE_VARIATION) {
                // Copies the SKU to each local variation whose id equals the returned one.
                ItemVariationItem bundledVariationItem = (ItemVariationItem) bundle.getSerializable("variationItem");
                for (ItemVariationItem variationItem: itemItem.getItemVariations()) {
                    if (variationItem.getItemVariationId().equals(bundledVariationItem.getItemVariationId())) {
                        variationItem.setSku(bundledVariationItem.getSku());
                    }
                }
            }

            // Redraws the variation rows after any accepted result.
            variationListAdapter.notifyDataSetChanged();
            loadingIndicatorHelper.hideLoadingIndicator();
        }
    }

    @Override
    public void onBackPressed() {
        // Sends back RESULT_OK with the item even if nothing was edited.
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemItem", itemItem);

        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);

        finish();
    }

    /**
     * Same result as onBackPressed. Its View parameter fits a layout onClick handler.
     */
    public void backButtonPress(View view) {

        Bundle bundle = new Bundle();
        bundle.putSerializable("itemItem", itemItem);

        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);

        finish();
    }

    /**
     * Starts an item-level edit. The reply updates both itemItem and the header text.
     */
    public void itemSkuMainPress(View view) {
        Intent intent = new Intent(this, EditItemSKUActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("update", EditItemSKUActivity.UPDATE_ITEM);
        bundle.putSerializable("itemItem", itemItem);
        intent.putExtras(bundle);
        startActivityForResult(intent,0);
    }

    /**
     * Bulk mode sends the whole item. The reply is merged by variation id.
     */
    public void bulkUpdateButtonPress(View view) {
        Intent intent = new Intent(this, EditItemSKUActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("update", EditItemSKUActivity.UPDATE_BULK);
        bundle.putSerializable("itemItem", itemItem);
        intent.putExtras(bundle);
        startActivityForResult(intent,0);
    }
}
