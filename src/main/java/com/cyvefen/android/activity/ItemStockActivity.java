/*
 * Lists an item's variations with their stock and lets the user edit stock through
 * EditItemStockActivity, one variation at a time or all at once. The single ItemItem received at
 * start-up holds the current values. Each result is merged by the "update" code it carries: stock
 * values are copied onto local variations with the same id, or onto the item itself. The adapter
 * holds the item's own variation list, so a notifyDataSetChanged after the merge shows the new
 * numbers. onBackPressed returns the item with RESULT_OK for the caller to use.
 */
package com.cyvefen.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.cyvefen.android.ItemVariationListAdapter;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.ItemVariationItem;

public class ItemStockActivity extends BasicActivity {

	private ItemItem itemItem;
	private ListView variationListView;
	private ItemVariationListAdapter variationListAdapter;
	private LoadingIndicatorHelper loadingIndicatorHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_item_stock);
		
		itemItem = (ItemItem)getIntent().getExtras().getSerializable("itemItem");
		
		variationListView = (ListView)findViewById(R.id.itemStockListView);
		loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.itemStockContentContainer), getLayoutInflater());
		
		// VALUE_STOCK selects which variation field the shared adapter shows; the price and SKU
		// screens pass their own constants to the same adapter class.
		variationListAdapter = new ItemVariationListAdapter(this, itemItem.getItemVariations(), ItemVariationListAdapter.VALUE_STOCK);
		variationListView.setAdapter(variationListAdapter);
		variationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ItemVariationItem variationItem = (ItemVariationItem)parent.getItemAtPosition(position);
				
				Intent intent = new Intent(ItemStockActivity.this, EditItemStockActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("update", EditItemStockActivity.UPDATE_VARIATION);
				bundle.putSerializable("itemItem", itemItem);
				// Both the whole item and the tapped variation are sent. The result must carry the
				// modified variation back under "variationItem" for the merge below.
				bundle.putSerializable("variationItem", variationItem);
				intent.putExtras(bundle);
				startActivityForResult(intent, 0);
			}
		});
		
		// No variations: a fixed empty-state message stays in place of the list.
		if (itemItem.getItemVariations().size() == 0) {
			loadingIndicatorHelper.showLoadingIndicator("无规格选项", false);
		}
		else {
			loadingIndicatorHelper.hideLoadingIndicator();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    super.onActivityResult(requestCode, resultCode, intent);
	    
	    if (resultCode == Activity.RESULT_OK) {
	    	Bundle bundle = intent.getExtras();
			int updateCode = bundle.getInt("update");
			// Only RESULT_OK results reach this point; an unrecognised update code changes no data
			// but still refreshes.
			if (updateCode == EditItemStockActivity.UPDATE_BULK) {
				
				// refresh all items from response
				ItemItem modifiedItemItem = (ItemItem)bundle.getSerializable("itemItem");
				// Nested id match: with local ids A, B, C and returned ids B, C, only B and C take
				// new stock and A keeps its value.
				for (ItemVariationItem variationItem : itemItem.getItemVariations()) {
					for (ItemVariationItem modifiedVariationItem : modifiedItemItem.getItemVariations()) {
						if (variationItem.getItemVariationId().equals(modifiedVariationItem.getItemVariationId())) {
							variationItem.setStock(modifiedVariationItem.getStock());
						}
					}
				}
			}
			else if (updateCode == EditItemStockActivity.UPDATE_ITEM) {
				ItemItem modifiedItemItem = (ItemItem)bundle.getSerializable("itemItem");
				// Only the item-level stock changes; variation stock is left as it was.
				itemItem.setStock(modifiedItemItem.getStock());
			}
			else if (updateCode == EditItemStockActivity.UPDATE_VARIATION) {
				
				// update one item from response
				ItemVariationItem modifiedVariationItem = (ItemVariationItem)bundle.getSerializable("variationItem");
				for (ItemVariationItem variationItem : itemItem.getItemVariations()) {
					if (variationItem.getItemVariationId().equals(modifiedVariationItem.getItemVariationId())) {
						variationItem.setStock(modifiedVariationItem.getStock());
					}
				}
			}
			
			// Hides the indicator after every OK result, whichever branch ran.
			variationListAdapter.notifyDataSetChanged();
			
    		loadingIndicatorHelper.hideLoadingIndicator();
	    }
	}
	
	@Override
	public void onBackPressed() {

		// The result is always RESULT_OK, whether or not anything was edited.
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
	
	public void bulkUpdateButtonPress(View view) {
		
		Intent intent = new Intent(ItemStockActivity.this, EditItemStockActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("update", EditItemStockActivity.UPDATE_BULK);
		// The bulk result must return the full item under "itemItem" with its variations so the
		// ids can be matched.
		bundle.putSerializable("itemItem", itemItem);
		intent.putExtras(bundle);
		startActivityForResult(intent, 0);
	}
}
