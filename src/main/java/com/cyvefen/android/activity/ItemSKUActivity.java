/*
 * Shows an item's own SKU in a list header and each variation's SKU in the rows, sends every SKU
 * change to EditItemSKUActivity, and merges the answer into the single ItemItem it holds. There
 * are three kinds of edit: the item-level SKU (itemSkuMainPress), one variation per row tap, and a
 * bulk edit of all variations. onActivityResult chooses the merge from the "update" code in the
 * result, then redraws the rows through the adapter backed by the item's own variation list.
 * onBackPressed returns the changed item with RESULT_OK for the caller.
 */
package com.cyvefen.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvefen.android.ItemVariationListAdapter;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.ItemVariationItem;

public class ItemSKUActivity extends BasicActivity {
	
	private ItemItem itemItem;
	private ListView variationListView;
	/**
	 * Header text for the item-level SKU. The adapter does not drive it, so it is set by hand at
	 * start-up and after an item-level edit.
	 */
	private TextView itemSKUText;
	private ItemVariationListAdapter variationListAdapter;
	private LoadingIndicatorHelper loadingIndicatorHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_item_sku);
		
		itemItem = (ItemItem)getIntent().getExtras().getSerializable("itemItem");
		
		variationListView = (ListView)findViewById(R.id.itemSKUListView);
		
		View headerView = getLayoutInflater().inflate(R.layout.listview_item_sku_header, null);
		// The header is added before setAdapter, which older platform versions require of
		// addHeaderView.
		variationListView.addHeaderView(headerView);
		itemSKUText = (TextView)headerView.findViewById(R.id.itemSKUHeaderValueText);
		
		loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.itemSKUContentContainer), getLayoutInflater());
		
		variationListAdapter = new ItemVariationListAdapter(this, itemItem.getItemVariations(), ItemVariationListAdapter.VALUE_SKU);
		variationListView.setAdapter(variationListAdapter);
		variationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {			
				
				// position also counts the header row. parent.getItemAtPosition goes through the
				// list's wrapping adapter, so position 1 yields the first variation.
				ItemVariationItem variationItem = (ItemVariationItem)parent.getItemAtPosition(position);
				
				Intent intent = new Intent(ItemSKUActivity.this, EditItemSKUActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("update", EditItemSKUActivity.UPDATE_VARIATION);
				bundle.putSerializable("itemItem", itemItem);
				bundle.putSerializable("variationItem", variationItem);
				intent.putExtras(bundle);
				startActivityForResult(intent, 0);
			}
		});
		
		// An empty variation list leaves a fixed empty-state message up; the item SKU text is
		// still filled in below.
		if (itemItem.getItemVariations().size() == 0) {
			loadingIndicatorHelper.showLoadingIndicator("无规格选项", false);
		}
		else {
			loadingIndicatorHelper.hideLoadingIndicator();
		}
		
		itemSKUText.setText(itemItem.getSku());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    super.onActivityResult(requestCode, resultCode, intent);
	    
	    if (resultCode == Activity.RESULT_OK) {
	    	Bundle bundle = intent.getExtras();
			int updateCode = bundle.getInt("update");
			// Any update code other than the three handled here skips straight to the refresh
			// without changing data.
			if (updateCode == EditItemSKUActivity.UPDATE_BULK) {
				
				// refresh all items from response
				ItemItem modifiedItemItem = (ItemItem)bundle.getSerializable("itemItem");
				for (ItemVariationItem variationItem : itemItem.getItemVariations()) {
					for (ItemVariationItem modifiedVariationItem : modifiedItemItem.getItemVariations()) {
						if (variationItem.getItemVariationId().equals(modifiedVariationItem.getItemVariationId())) {
							// A local variation takes the SKU of each returned variation with the
							// same id; a variation with no match keeps its SKU.
							variationItem.setSku(modifiedVariationItem.getSku());
						}
					}
				}
			}
			else if (updateCode == EditItemSKUActivity.UPDATE_ITEM) {
				
				ItemItem modifiedItemItem = (ItemItem)bundle.getSerializable("itemItem");
				itemItem.setSku(modifiedItemItem.getSku());
				// The header is set from the result directly, since notifyDataSetChanged only
				// redraws the rows.
				itemSKUText.setText(modifiedItemItem.getSku());
			}
			else if (updateCode == EditItemSKUActivity.UPDATE_VARIATION) {
				
				// update one item from response
				ItemVariationItem modifiedVariationItem = (ItemVariationItem)bundle.getSerializable("variationItem");
				for (ItemVariationItem variationItem : itemItem.getItemVariations()) {
					if (variationItem.getItemVariationId().equals(modifiedVariationItem.getItemVariationId())) {
						variationItem.setSku(modifiedVariationItem.getSku());
					}
				}
			}
			
			// Runs for every OK result, and the indicator is hidden whatever branch ran.
			variationListAdapter.notifyDataSetChanged();
			
    		loadingIndicatorHelper.hideLoadingIndicator();
	    }
	}
	
	@Override
	public void onBackPressed() {

		// The item is returned with RESULT_OK even when nothing was edited.
		Bundle bundle = new Bundle();
		bundle.putSerializable("itemItem", itemItem);
		Intent intent = new Intent();
	    intent.putExtras(bundle);
	    setResult(Activity.RESULT_OK, intent);
	    
		finish();
	}
	
	public void backButtonPress(View view) {
		
		onBackPressed();
	}

	/**
	 * Opens the edit screen in item-level mode; its result comes back as UPDATE_ITEM and refreshes
	 * both the model and the header text.
	 */
	public void itemSkuMainPress(View view) {
			
			Intent intent = new Intent(ItemSKUActivity.this, EditItemSKUActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("update", EditItemSKUActivity.UPDATE_ITEM);
			bundle.putSerializable("itemItem", itemItem);
			intent.putExtras(bundle);
			startActivityForResult(intent, 0);		
}
	
	public void bulkUpdateButtonPress(View view) {
		
		Intent intent = new Intent(ItemSKUActivity.this, EditItemSKUActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("update", EditItemSKUActivity.UPDATE_BULK);
		// The edit screen must send back the whole item under "itemItem", with its variations, for
		// the bulk merge to find matching ids.
		bundle.putSerializable("itemItem", itemItem);
		intent.putExtras(bundle);
		startActivityForResult(intent, 0);
	}
}
