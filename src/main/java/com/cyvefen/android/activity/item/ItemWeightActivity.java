/*
 * Lists an item's variations with their weights and sends edits to EditItemWeightActivity, either
 * one variation at a time or in bulk for the whole item. Each edit result names its mode in the
 * update extra, and onActivityResult copies only the weight values back into the local itemItem,
 * matching variations by id. Leaving the screen by either back path returns the whole edited item
 * with RESULT_OK, so the caller gets the changes as one object.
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

public class ItemWeightActivity extends BasicActivity {
    /**
     * The working copy of the item; onActivityResult edits it in place, and it is returned whole
     * when the screen closes.
     */
    private ItemItem itemItem;

    ///////////////////////////////////////////////////////////////////
    private ListView variationListView;
    private ItemVariationListAdapter variationListAdapter;
    private LoadingIndicatorHelper loadingIndicatorHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_weight);

        ///////////////////////////////////////////////////////////////////
        Bundle extras = getIntent().getExtras();
        this.itemItem = (ItemItem)extras.getSerializable("itemItem");
        ///////////////////////////////////////////////////////////////////
        // 界面UI控件
        this.variationListView = this.findViewById(R.id.itemWeightListView);
        this.loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)this.findViewById(R.id.itemWeightContentContainer), ItemWeightActivity.this.getLayoutInflater());
        // The adapter receives the item's variation list and is told to show weight values.
        this.variationListAdapter = new ItemVariationListAdapter(ItemWeightActivity.this, this.itemItem.getItemVariations(), ItemVariationListAdapter.VALUE_WEIGHT);
        this.variationListView.setAdapter(this.variationListAdapter);

        ///////////////////////////////////////////////////////////////////
        // Click Handler: Item Variation List View Item
        this.variationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parrent, View v, int position, long id) {
                // The tapped variation is sent in UPDATE_VARIATION mode. Request code 0 is shared
                // with the bulk editor, so onActivityResult tells the two apart by the update
                // extra that comes back.
                final ItemVariationItem itemVariationItem = (ItemVariationItem)parrent.getItemAtPosition(position);

                Intent intent = new Intent(ItemWeightActivity.this, EditItemWeightActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("update", EditItemWeightActivity.UPDATE_VARIATION);
                bundle.putSerializable("itemItem", ItemWeightActivity.this.itemItem);
                bundle.putSerializable("variationItem", itemVariationItem);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        });

        // An item without variations shows the no-options message in place of the list.
        if (this.itemItem.getItemVariations().size() == 0) {
            this.loadingIndicatorHelper.showLoadingIndicator("无规格选项", false);
        } else {
            this.loadingIndicatorHelper.hideLoadingIndicator();
        }
    }

    ///////////////////////////////////////////////////////////////////
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only RESULT_OK is handled, and its intent must carry extras. An update code matching
        // none of the three modes changes no weight but still refreshes the list.
        if (resultCode == RESULT_OK) {
            Bundle extras = intent.getExtras();
            int update = extras.getInt("update");
            if (update == EditItemWeightActivity.UPDATE_BULK) {

                // Bulk mode compares every local variation with every returned one by id and
                // copies the weight on a match. There is no break, so every matching pair is
                // applied, and local variations missing from the result keep their weight. For
                // example, local id "12" takes the weight of returned id "12".
                ItemItem resultItem = (ItemItem)extras.getSerializable("itemItem");
                for (ItemVariationItem itemVariationItem : this.itemItem.getItemVariations()) {
                    for (ItemVariationItem resultVariationItem : resultItem.getItemVariations()) {
                        if (itemVariationItem.getItemVariationId().equals(resultVariationItem.getItemVariationId())) {
                            itemVariationItem.setWeight(resultVariationItem.getWeight());
                        }
                    }
                }
            } else if (update == EditItemWeightActivity.UPDATE_ITEM) {
                // Item mode copies only the item-level weight and leaves the variations unchanged.
                ItemItem resultItem = (ItemItem)extras.getSerializable("itemItem");
                this.itemItem.setWeight(resultItem.getWeight());

            } else if (update == EditItemWeightActivity.UPDATE_VARIATION) {
                // Single-variation mode updates each local variation whose id equals the returned
                // variation's id.
                ItemVariationItem resultItem = (ItemVariationItem)extras.getSerializable("variationItem");
                for (ItemVariationItem itemVariationItem1 : this.itemItem.getItemVariations()) {
                    if (itemVariationItem1.getItemVariationId().equals(resultItem.getItemVariationId())) {
                        itemVariationItem1.setWeight(resultItem.getWeight());
                    }
                }
            }
            this.variationListAdapter.notifyDataSetChanged();
            this.loadingIndicatorHelper.hideLoadingIndicator();
        }
    }

    @Override
    public void onBackPressed() {
        // Back always reports RESULT_OK with the item, whether or not anything was edited.
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemItem", this.itemItem);

        Intent resultIntent = new Intent();
        resultIntent.putExtras(bundle);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    ///////////////////////////////////////////////////////////////////
    // Click Handler: Back Button
    public void backButtonPress(View view) {
        // Returns the same result as onBackPressed, for the on-screen back button.
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemItem", this.itemItem);

        Intent resultIntent = new Intent();
        resultIntent.putExtras(bundle);

        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    // Click Handler: Bulk Update Button
    public void bulkUpdateButtonPress(View view) {
        // The whole item goes to the editor in bulk mode, and its returned copy is merged in
        // onActivityResult.
        Intent intent = new Intent(ItemWeightActivity.this, EditItemWeightActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("update", EditItemWeightActivity.UPDATE_BULK);
        bundle.putSerializable("itemItem", this.itemItem);
        intent.putExtras(bundle);
        startActivityForResult(intent, 0);
    }
}
