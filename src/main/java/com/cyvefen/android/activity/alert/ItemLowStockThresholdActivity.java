/*
 * Shows an item's variations with their low-stock thresholds and lets the user edit one variation
 * or all of them in EditItemLowStockThresholdActivity. Both edits are launched with request code 0
 * and an "update" action code in the extras. When the editor returns RESULT_OK, onActivityResult
 * copies the returned thresholds onto the held itemItem's variations, matched by variation id, and
 * redraws the list. The back button and system back both hand the same itemItem, with those edits
 * applied, back to the caller as RESULT_OK.
 */
package com.cyvefen.android.activity.alert;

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

public class ItemLowStockThresholdActivity extends BasicActivity {

	private ListView variationListView;
	private ItemVariationListAdapter variationListAdapter;
	private LoadingIndicatorHelper loadingIndicatorHelper;
	/**
	 * Item received under "itemItem"; the adapter is given its variation list, and returned
	 * thresholds are written onto the objects in that list before notifyDataSetChanged.
	 */
	private ItemItem itemItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_item_low_stock_threshold);
		
		Intent sIntent = getIntent();
		Bundle bundle = sIntent.getExtras();
		// The extras must carry a serialized ItemItem, otherwise the getItemVariations call below
		// fails on null.
		itemItem = (ItemItem) bundle.getSerializable("itemItem");
		
		variationListView = (ListView) findViewById(R.id.itemLowStockThresholdListView);
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.itemLowStockThresholdContentContainer);
		loadingIndicatorHelper = new LoadingIndicatorHelper(relativeLayout,	getLayoutInflater());
		
		variationListAdapter = new ItemVariationListAdapter(this, itemItem.getItemVariations(), 0x104);
		variationListView.setAdapter(variationListAdapter);
		variationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tapped variation is sent along with the whole item so the editor can change
				// just that variation's threshold.
				ItemVariationItem variationItem = (ItemVariationItem) parent.getItemAtPosition(position);
				Intent newIntent = new Intent(ItemLowStockThresholdActivity.this, EditItemLowStockThresholdActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("update", 0x247); // Single variation
				bundle.putSerializable("itemItem", itemItem);
				bundle.putSerializable("variationItem", variationItem);
				newIntent.putExtras(bundle);
				startActivityForResult(newIntent, 0);
			}
		});
		
		// An item without variations shows a text message over the empty list instead of hiding
		// the indicator.
		if (itemItem.getItemVariations().size() == 0) {
			loadingIndicatorHelper.showLoadingIndicator("无规格选项", false);
		} else {
			loadingIndicatorHelper.hideLoadingIndicator();
		}
	}
	
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	if (resultCode == RESULT_OK) {
    		Bundle bundle = data.getExtras();
    		// The editor echoes an action code, and each code returns a different object to merge
    		// back.
    		int action = bundle.getInt("update");
    		// Bulk result: every local variation is compared with every returned one by id, so 3
    		// local and 3 returned variations make 9 comparisons, and ids present on only one side
    		// are left unchanged.
    		if (action == 0x12) {
    			ItemItem tempItem = (ItemItem)bundle.getSerializable("itemItem");
    			for (ItemVariationItem variationItem : itemItem.getItemVariations()) {
    				for (ItemVariationItem tempVariationItem : tempItem.getItemVariations()) {
    					if (variationItem.getItemVariationId().equals(tempVariationItem.getItemVariationId())) {
    						variationItem.setLowStockThreshold(tempVariationItem.getLowStockThreshold());
    					}
    				}
    			}
    		}
    		else if (action == 0x35d) {
    			// This code returns only an item-level threshold, which is copied onto the held
    			// item without touching any variation.
    			ItemItem tempItem = (ItemItem)bundle.getSerializable("itemItem");
    			itemItem.setLowStockThreshold(tempItem.getLowStockThreshold());
    		}
    		else if (action == 0x247) {
    			// Single-variation result: only the variation whose id matches the returned one
    			// gets the new threshold.
    			ItemVariationItem tempVariationItem = (ItemVariationItem)bundle.getSerializable("variationItem");
				for (ItemVariationItem variationItem : itemItem.getItemVariations()) {
					if (variationItem.getItemVariationId().equals(tempVariationItem.getItemVariationId())) {
						variationItem.setLowStockThreshold(tempVariationItem.getLowStockThreshold());
					}
				}
    		}
    		// Runs after any RESULT_OK, including an unrecognised action code where nothing
    		// changed.
    		variationListAdapter.notifyDataSetChanged();
    		
        	//隐藏加载窗
        	loadingIndicatorHelper.hideLoadingIndicator();
    	}
    }
	
    /**
     * Hands the edited item back to the caller; onBackPressed does the same, so either exit
     * delivers the changes.
     */
    public void backButtonPress(View view) {
		//传递编辑的商品
		Bundle bundle = new Bundle();
		bundle.putSerializable("itemItem", itemItem);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
    	this.finish();
    }
    
    /**
     * Opens the editor for all variations at once; the result comes back through onActivityResult
     * carrying the same action code.
     */
    public void bulkUpdateButtonPress(View view) {
    	Intent newIntent = new Intent(ItemLowStockThresholdActivity.this, EditItemLowStockThresholdActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("update", 0x12); // Bulk
		bundle.putSerializable("itemItem", itemItem);
		newIntent.putExtras(bundle);
		startActivityForResult(newIntent, 0);
    }

    @Override
    public void onBackPressed() {	
		//传递编辑的商品
		Bundle bundle = new Bundle();
		bundle.putSerializable("itemItem", itemItem);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		
    	this.finish();
    }
}
