/*
 * Shows an item's variations with their prices, sends every price edit to EditItemPriceActivity,
 * and merges each result back into the one ItemItem it holds. The item arrives as the "itemItem"
 * extra. A row tap starts a single-variation edit, and the two bulk buttons start whole-item
 * edits. onActivityResult picks the merge by the "update" code the edit screen returns, copies
 * prices onto variations with matching ids, then refreshes the adapter that reads the same
 * variation list. onBackPressed hands the updated item back with RESULT_OK so the caller can pick
 * up the changes.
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

public class ItemPriceActivity extends BasicActivity {

	private ItemItem itemItem;
	private ListView variationListView;
	private ItemVariationListAdapter variationListAdapter;
	private LoadingIndicatorHelper loadingIndicatorHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_item_price);
		
		// getExtras() must be non-null and hold "itemItem"; a launch without that extra fails
		// here.
		itemItem = (ItemItem)getIntent().getExtras().getSerializable("itemItem");
		
		variationListView = (ListView)findViewById(R.id.itemPriceListView);
		loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.itemPriceContentContainer), getLayoutInflater());
		
		// The adapter gets the item's own variation list, so changing prices on those objects and
		// calling notifyDataSetChanged is enough to redraw the rows.
		variationListAdapter = new ItemVariationListAdapter(this, itemItem.getItemVariations(), ItemVariationListAdapter.VALUE_PRICE);
		variationListView.setAdapter(variationListAdapter);
		variationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ItemVariationItem variationItem = (ItemVariationItem)parent.getItemAtPosition(position);
				
				Intent intent = new Intent(ItemPriceActivity.this, EditItemPriceActivity.class);
				Bundle bundle = new Bundle();
				// The request code is always 0, so the edit screen must echo this "update" code in
				// its result; onActivityResult dispatches on that extra, not on the request code.
				bundle.putInt("update", EditItemPriceActivity.UPDATE_VARIATION);
				bundle.putSerializable("itemItem", itemItem);
				bundle.putSerializable("variationItem", variationItem);
				intent.putExtras(bundle);
				startActivityForResult(intent, 0);
			}
		});
		
		// With no variations the indicator stays up as a fixed empty-state message (second
		// argument false); otherwise it is hidden to reveal the list.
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
	    
	    // Only RESULT_OK results are merged, so a cancelled edit leaves the item untouched; the
	    // result intent is read without a null check.
	    if (resultCode == Activity.RESULT_OK) {
	    	Bundle bundle = intent.getExtras();
				int updateCode = bundle.getInt("update");
				if (updateCode == EditItemPriceActivity.UPDATE_BULK 
						|| updateCode == EditItemPriceActivity.UPDATE_BULK_BY_RATE) {
					
					// refresh all items from response
					ItemItem modifiedItemItem = (ItemItem)bundle.getSerializable("itemItem");
					// Matches by variation id, not by position, so the order of the returned list
					// does not matter. For example, if the local ids are A and B and the response
					// holds only B, only B's price changes and A keeps its old one.
					for (ItemVariationItem variationItem : itemItem.getItemVariations()) {
						for (ItemVariationItem modifiedVariationItem : modifiedItemItem.getItemVariations()) {
							if (variationItem.getItemVariationId().equals(modifiedVariationItem.getItemVariationId())) {
								variationItem.setPrice(modifiedVariationItem.getPrice());
							}
						}
					}
				}
				else if (updateCode == EditItemPriceActivity.UPDATE_VARIATION) {
					
					// update one item from response
					ItemVariationItem modifiedVariationItem = (ItemVariationItem)bundle.getSerializable("variationItem");
					for (ItemVariationItem variationItem : itemItem.getItemVariations()) {
						if (variationItem.getItemVariationId().equals(modifiedVariationItem.getItemVariationId())) {
							variationItem.setPrice(modifiedVariationItem.getPrice());
						}
					}
				}
				else if (updateCode == EditItemPriceActivity.UPDATE_ITEM) {
					ItemItem modifiedItemItem = (ItemItem)bundle.getSerializable("itemItem");
					// Only the item-level price changes here; variation prices are left as they
					// were.
					itemItem.setPrice(modifiedItemItem.getPrice());
				}
				
				// Runs for every OK result, including an unrecognised update code, and the
				// indicator is hidden whichever branch ran.
				variationListAdapter.notifyDataSetChanged();
				
	    		loadingIndicatorHelper.hideLoadingIndicator();
	    }
	}
	
	@Override
	public void onBackPressed() {

		// super.onBackPressed is not called; finish() closes the screen after the result is set.
		Bundle bundle = new Bundle();
		bundle.putSerializable("itemItem", itemItem);
		Intent intent = new Intent();
	    intent.putExtras(bundle);
	    setResult(Activity.RESULT_OK, intent);
	    
		finish();
	}
	
	/**
	 * Target of a layout click handler; it goes through onBackPressed so the result is set the
	 * same way as with the system back key.
	 */
	public void backButtonPress(View view) {
		
		onBackPressed();
	}
	
	public void bulkUpdateButtonPress(View view) {
		
		Intent intent = new Intent(ItemPriceActivity.this, EditItemPriceActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("update", EditItemPriceActivity.UPDATE_BULK);
		bundle.putSerializable("itemItem", itemItem);
		intent.putExtras(bundle);
		startActivityForResult(intent, 0);
	}
	
	public void bulkUpdateByRateButtonPress(View view) {
		
		// Differs from bulkUpdateButtonPress only in the update code, which picks the by-rate bulk
		// edit and the matching merge branch on return.
		Intent intent = new Intent(ItemPriceActivity.this, EditItemPriceActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("update", EditItemPriceActivity.UPDATE_BULK_BY_RATE);
		bundle.putSerializable("itemItem", itemItem);
		intent.putExtras(bundle);
		startActivityForResult(intent, 0);
	}
}
