/*
 * Lists an item's variations with their low-stock thresholds, and opens the edit screen for one
 * variation or for all of them at once. Both launches use startActivityForResult with request code
 * 0. onActivityResult reads the returned "update" code, copies the new thresholds into this
 * screen's itemItem by matching variation ids, and refreshes the list. The updated itemItem is
 * handed back to this screen's caller through setResult when the user leaves by back press or by
 * the back button.
 */
package com.cyvefen.android.activity.lowStock;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.cyvefen.android.ItemVariationListAdapter;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.ItemVariationItem;

public class ItemLowStockThresholdActivity extends BasicActivity {
    private ListView variationListView;
    /**
     * Built over itemItem's variation list; onActivityResult edits objects in that list and then
     * calls notifyDataSetChanged so the rows redraw.
     */
    private ItemVariationListAdapter variationListAdapter;
    private LoadingIndicatorHelper loadingIndicatorHelper;

    /**
     * Working copy that is updated in place from each edit result and returned on exit.
     */
    private ItemItem itemItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_low_stock_threshold);

        //Get bundle
        Bundle bundle = getIntent().getExtras();

        //Get data
        itemItem = (ItemItem) bundle.getSerializable("itemItem");

        //UI references
        variationListView = (ListView) findViewById(R.id.itemLowStockThresholdListView);
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.itemLowStockThresholdContentContainer), getLayoutInflater());

        //Create list adapter and bind it to list
        variationListAdapter = new ItemVariationListAdapter(
                ItemLowStockThresholdActivity.this,
                itemItem.getItemVariations(),
                ItemVariationListAdapter.VALUE_LOW_STOCK_THRESHOLD
        );
        variationListView.setAdapter(variationListAdapter);

        //Listener
        variationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //Get item
                ItemVariationItem clickItem = (ItemVariationItem) parent.getItemAtPosition(position);
                //Go to edit threshold
                Intent intent = new Intent(ItemLowStockThresholdActivity.this, EditItemLowStockThresholdActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("update", EditItemLowStockThresholdActivity.UPDATE_VARIATION);
                // The edit screen also needs itemItem for the item id it sends.
                bundle.putSerializable("itemItem", itemItem);
                bundle.putSerializable("variationItem", clickItem);
                intent.putExtras(bundle);
                // Request code 0 is shared with the bulk launch; onActivityResult tells them apart
                // by the returned "update" code instead.
                startActivityForResult(intent, 0);
            }
        });

        //Show default text if variation is empty
        if(itemItem.getItemVariations().size()==0)
            loadingIndicatorHelper.showLoadingIndicator("无规格选项", false);
        else loadingIndicatorHelper.hideLoadingIndicator();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Leaving the edit screen through its back button returns no data, so only RESULT_OK
        // results are read.
        if (resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            int updateMethod = bundle.getInt("update");

            //Bulk update
            if(updateMethod == EditItemLowStockThresholdActivity.UPDATE_BULK){
                ItemItem returnItem = (ItemItem) bundle.getSerializable("itemItem");

                //Update all
                for(ItemVariationItem variationItem : itemItem.getItemVariations()){
                    // Nested loops match variations by id, so each returned threshold lands on the
                    // variation with the same id; n variations take n×n comparisons.
                    for(ItemVariationItem returnVariationItem : returnItem.getItemVariations()){
                        if(variationItem.getItemVariationId().equals(returnVariationItem.getItemVariationId())){
                            variationItem.setLowStockThreshold(returnVariationItem.getLowStockThreshold());
                        }
                    }
                }
            } else if(updateMethod == EditItemLowStockThresholdActivity.UPDATE_ITEM){
                // Only the item-level threshold is taken from the returned object.
                ItemItem returnItem = (ItemItem) bundle.getSerializable("itemItem");

                //Update
                itemItem.setLowStockThreshold(returnItem.getLowStockThreshold());
            } else if(updateMethod == EditItemLowStockThresholdActivity.UPDATE_VARIATION) {
                ItemVariationItem returnItem = (ItemVariationItem) bundle.getSerializable("variationItem");

                //Update
                for(ItemVariationItem variationItem : itemItem.getItemVariations()){
                    // The returned object arrives through the result intent, not as a reference
                    // into this list, so it is matched by id.
                    if(variationItem.getItemVariationId().equals(returnItem.getItemVariationId())){
                        variationItem.setLowStockThreshold(returnItem.getLowStockThreshold());
                    }
                }
            }

            //Refresh list
            variationListAdapter.notifyDataSetChanged();

            //Hide loading indicator
            loadingIndicatorHelper.hideLoadingIndicator();
        }
    }


    /**
     * Back press returns RESULT_OK with itemItem so the caller receives the edited thresholds;
     * backButtonPress does the same.
     */
    @Override
    public void onBackPressed() {
        //Return
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemItem", itemItem);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }


    public void backButtonPress(View v) {
        //Return
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemItem", itemItem);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }


    /**
     * Bulk mode passes no variationItem, so the edit screen's variationItem stays null.
     */
    public void bulkUpdateButtonPress(View v){
        //Go to edit threshold
        Intent intent = new Intent(ItemLowStockThresholdActivity.this, EditItemLowStockThresholdActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("update", EditItemLowStockThresholdActivity.UPDATE_BULK);
        bundle.putSerializable("itemItem", itemItem);
        intent.putExtras(bundle);
        startActivityForResult(intent, 0);
    }
}
