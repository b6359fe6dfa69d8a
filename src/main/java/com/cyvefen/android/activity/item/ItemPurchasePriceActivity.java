/*
 * Lists an item's variations with their purchase prices and opens EditItemPurchasePriceActivity to
 * change one variation or all of them. Each launch passes an "update" mode code with the item.
 * onActivityResult uses the returned code to choose which purchase prices to copy into the held
 * itemItem, matching variations by id, then refreshes the list. Leaving the screen always hands
 * the whole, possibly edited item back as RESULT_OK.
 */
package com.cyvefen.android.activity.item;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ItemVariationListAdapter;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.ItemVariationItem;

public class ItemPurchasePriceActivity extends AppCompatActivity {

    private ListView variationListView;
    private ItemVariationListAdapter variationListAdapter;
    /**
     * The single item being edited. It is set in onCreate, mutated by onActivityResult and
     * returned on exit.
     */
    private ItemItem itemItem;

    private LoadingIndicatorHelper loadingIndicatorHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_purchase_price);

        Bundle bundle = getIntent().getExtras();

        // A missing "itemItem" extra would leave this null, and the next uses of itemItem would
        // fail.
        itemItem = (ItemItem) bundle.getSerializable("itemItem");

        variationListView = (ListView) findViewById(R.id.itemPurchasePriceListView);

        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.itemPurchasePriceContentContainer), getLayoutInflater());

        // The adapter is built on the item's variation list. Results are applied to that list's
        // elements, so notifyDataSetChanged is enough to redraw.
        variationListAdapter = new ItemVariationListAdapter(this, itemItem.getItemVariations(), ItemVariationListAdapter.VALUE_PURCHASE_PRICE);
        variationListView.setAdapter(variationListAdapter);
        variationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The editor receives both the tapped variation and the whole item. Request code 0
                // is shared by every launch.
                ItemVariationItem variationItem = (ItemVariationItem) adapterView.getItemAtPosition(i);
                Intent intent = new Intent(ItemPurchasePriceActivity.this, EditItemPurchasePriceActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("update", EditItemPurchasePriceActivity.UPDATE_VARIATION);
                bundle.putSerializable("itemItem", itemItem);
                bundle.putSerializable("variationItem", variationItem);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        });

        // With zero variations the fixed message covers the list. Otherwise the indicator is
        // hidden.
        if (itemItem.getItemVariations().size() == 0) {
            loadingIndicatorHelper.showLoadingIndicator("\u65e0\u89c4\u683c\u9009\u9879", false);
        } else {
            loadingIndicatorHelper.hideLoadingIndicator();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK triggers a merge, and requestCode is not checked.
        if (resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            int update = bundle.getInt("update");

            // 18: bulk update, 861: main item, 583: single variation
            if (update == EditItemPurchasePriceActivity.UPDATE_BULK) {
                // Each local variation is compared with each returned one. Equal ids copy the
                // purchase price, so 3 local and 3 returned variations make 9 comparisons. Local
                // variations without a match keep their value.
                ItemItem bundledItem = (ItemItem)bundle.getSerializable("itemItem");
                for (ItemVariationItem variationItem: itemItem.getItemVariations()) {
                    for (ItemVariationItem item : bundledItem.getItemVariations()) {
                        if (variationItem.getItemVariationId().equals(item.getItemVariationId())) {
                            variationItem.setPurchasePrice(item.getPurchasePrice());
                        }
                    }
                }
            } else if (update == EditItemPurchasePriceActivity.UPDATE_ITEM) {
                // Sets the item-level purchase price only. The list rows are untouched.
                ItemItem bundledItem = (ItemItem)bundle.getSerializable("itemItem");
                itemItem.setPurchasePrice(bundledItem.getPurchasePrice());
            } else if (update == EditItemPurchasePriceActivity.UPDATE_VARIATION) {
                // Copies the purchase price to every local variation whose id equals the returned
                // variation's id. If no id matches, there is no change.
                ItemVariationItem bundledVariationItem = (ItemVariationItem) bundle.getSerializable("variationItem");
                for (ItemVariationItem variationItem: itemItem.getItemVariations()) {
                    if (variationItem.getItemVariationId().equals(bundledVariationItem.getItemVariationId())) {
                        variationItem.setPurchasePrice(bundledVariationItem.getPurchasePrice());
                    }
                }
            }

            // Runs for every accepted result, whichever branch ran.
            variationListAdapter.notifyDataSetChanged();
            loadingIndicatorHelper.hideLoadingIndicator();
        }
    }

    @Override
    public void onBackPressed() {
        // Returns RESULT_OK with the item whether or not anything changed.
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

    public void bulkUpdateButtonPress(View view) {

        // Bulk mode sends the whole item. The reply is merged by variation id.
        Intent intent = new Intent(this, EditItemPurchasePriceActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("update", EditItemPurchasePriceActivity.UPDATE_BULK);
        bundle.putSerializable("itemItem", itemItem);
        intent.putExtras(bundle);
        startActivityForResult(intent,0);
    }
}
