/*
 * Lists an item's variations with their sale values, hands edits to EditItemOnSaleActivity and
 * merges the results into the item it received. onCreate reads the item from the intent and binds
 * an adapter directly to the item's own variation list. Tapping a row or the bulk button starts
 * the editor with an "update" mode; onActivityResult uses the returned mode to copy sale price and
 * expiry date onto the matching objects, then refreshes the list. Both back paths return the
 * possibly modified item to the caller with RESULT_OK.
 */
package com.cyvefen.android.activity.item;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ItemVariationListAdapter;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.ItemVariationItem;

public class ItemOnSaleActivity extends BasicActivity {
    private ListView variationListView;
    private ItemVariationListAdapter variationListAdapter;
    private LoadingIndicatorHelper loadingIndicatorHelper;
    private ItemItem itemItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_item_on_sale);

        Bundle extras = getIntent().getExtras();
        // Assumes extras with a serialized item under "itemItem"; a launch without them throws
        // here.
        itemItem = (ItemItem)extras.getSerializable("itemItem");

        variationListView = findViewById(R.id.itemOnSaleListView);

        loadingIndicatorHelper = new LoadingIndicatorHelper(findViewById(R.id.itemOnSaleContentContainer), getLayoutInflater());

        // The adapter shares the item's variation list, so fields changed on those objects in
        // onActivityResult appear after notifyDataSetChanged.
        variationListAdapter = new ItemVariationListAdapter(this, itemItem.getItemVariations(), ItemVariationListAdapter.VALUE_ON_SALE);
        variationListView.setAdapter(variationListAdapter);
        variationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ItemVariationItem variation = (ItemVariationItem)parent.getItemAtPosition(position);

                Intent intent = new Intent(ItemOnSaleActivity.this, EditItemOnSaleActivity.class);
                Bundle bundle = new Bundle();
                // A row tap sends the whole item plus the tapped variation in UPDATE_VARIATION
                // mode.
                bundle.putInt("update", EditItemOnSaleActivity.UPDATE_VARIATION);
                bundle.putSerializable("itemItem", itemItem);
                bundle.putSerializable("variationItem", variation);
                intent.putExtras(bundle);
                // Both launches use request code 0; onActivityResult tells them apart by the
                // returned "update" value, not by this code.
                startActivityForResult(intent, 0);
            }
        });

        // With no variations the helper shows a placeholder message in place of the list.
        if(itemItem.getItemVariations().size() == 0) {
            loadingIndicatorHelper.showLoadingIndicator("无规格选项", false);
        } else {
            loadingIndicatorHelper.hideLoadingIndicator();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is handled, and the returned intent is then assumed to carry extras.
        if(resultCode == Activity.RESULT_OK) {
            Bundle extras = data.getExtras();
            int update = extras.getInt("update");
            // Bulk results are merged by variation id in a nested loop; returned variations with
            // no matching id are ignored, and local ones with no match keep their values.
            if(update == EditItemOnSaleActivity.UPDATE_BULK) {
                ItemItem item = (ItemItem)extras.getSerializable("itemItem");
                for(ItemVariationItem itemVariation : itemItem.getItemVariations()) {
                    for(ItemVariationItem updateVariation : item.getItemVariations()) {
                        if(itemVariation.getItemVariationId().equals(updateVariation.getItemVariationId())) {
                            itemVariation.setOnSaleExpiryDate(updateVariation.getOnSaleExpiryDate());
                            itemVariation.setOnSalePrice(updateVariation.getOnSalePrice());
                        }
                    }
                }
            } else if(update == EditItemOnSaleActivity.UPDATE_ITEM) {
                ItemItem item = (ItemItem)extras.getSerializable("itemItem");
                itemItem.setOnSaleExpiryDate(item.getOnSaleExpiryDate());
                itemItem.setOnSalePrice(item.getOnSalePrice());
            } else if(update == EditItemOnSaleActivity.UPDATE_VARIATION) {
                ItemVariationItem variation = (ItemVariationItem)extras.getSerializable("variationItem");
                for(ItemVariationItem itemVariation : itemItem.getItemVariations()) {
                    // Matching is by id with equals, so the local variation's id must be non-null.
                    if(itemVariation.getItemVariationId().equals(variation.getItemVariationId())) {
                        itemVariation.setOnSaleExpiryDate(variation.getOnSaleExpiryDate());
                        itemVariation.setOnSalePrice(variation.getOnSalePrice());
                    }
                }
            }

            // Refreshes the rows from the updated objects and clears the indicator after any
            // successful return.
            variationListAdapter.notifyDataSetChanged();

            loadingIndicatorHelper.hideLoadingIndicator();
        }
    }

    @Override
    public void onBackPressed() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemItem", itemItem);

        Intent data = new Intent();
        data.putExtras(bundle);

        setResult(Activity.RESULT_OK, data);
        finish();
    }

    public void backButtonPress(View v) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemItem", itemItem);

        Intent data = new Intent();
        data.putExtras(bundle);

        setResult(Activity.RESULT_OK, data);
        finish();
    }

    public void bulkUpdateButtonPress(View v) {
        Intent intent = new Intent(this, EditItemOnSaleActivity.class);
        Bundle bundle = new Bundle();
        // Bulk mode sends only the item; the editor's answer comes back through the UPDATE_BULK
        // branch above.
        bundle.putInt("update", EditItemOnSaleActivity.UPDATE_BULK);
        bundle.putSerializable("itemItem", itemItem);
        intent.putExtras(bundle);
        startActivityForResult(intent, 0);
    }
}
