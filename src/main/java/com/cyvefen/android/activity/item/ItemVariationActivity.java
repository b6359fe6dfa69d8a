/*
 * Lists the variations of an item passed in through the extras and returns the possibly modified
 * item to the caller when leaving. Tapping a row opens EditItemVariationActivity and the add
 * button opens CreateItemVariationActivity; both receive the item and the postage templates.
 * onActivityResult applies each returned variation to the item's own variation list by appending,
 * replacing or removing it, then refreshes the adapter. While the list is empty, a guidance text
 * is shown in the loading-indicator area.
 */
package com.cyvefen.android.activity.item;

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
import com.cyvefen.android.data.ItemPostageTemplateItem;
import com.cyvefen.android.data.ItemVariationItem;

import java.util.ArrayList;

public class ItemVariationActivity extends BasicActivity {
	
	/**
	 * Request codes that tell onActivityResult which child screen returned; they only need to
	 * differ from each other.
	 */
	private static final int ACTIVITY_CREATE_ITEM_VARIATION = 338;
	private static final int ACTIVITY_EDIT_ITEM_VARIATION = 767;
	
	private ItemItem itemItem;
	private ArrayList<ItemPostageTemplateItem> postageTemplates = null;

	private ListView variationListView;
	private ItemVariationListAdapter variationListAdapter;
	private LoadingIndicatorHelper loadingIndicatorHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_item_variation);

		Bundle extrasBundle = getIntent().getExtras();
		// Unchecked cast; the list is not changed here, only passed on to the child screens.
		postageTemplates = (ArrayList<ItemPostageTemplateItem>) extrasBundle.getSerializable("postageTemplates");
		itemItem = (ItemItem) extrasBundle.getSerializable("itemItem");

		variationListView = (ListView) findViewById(R.id.itemVariationListView);

		loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.itemVariationContentContainer), getLayoutInflater());

    	// The adapter is built over the item's own variation list, so the in-place edits in
    	// onActivityResult appear after notifyDataSetChanged.
    	variationListAdapter = new ItemVariationListAdapter(this, itemItem.getItemVariations(), ItemVariationListAdapter.VALUE_NONE);
    	variationListView.setAdapter(variationListAdapter);
    	variationListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
    		@Override
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			ItemVariationItem itemVariationItem = (ItemVariationItem) parent.getItemAtPosition(position);
    			Intent intent = new Intent(ItemVariationActivity.this, EditItemVariationActivity.class);
    			Bundle bundle = new Bundle();
    	        bundle.putSerializable("itemItem", itemItem);
    	        bundle.putSerializable("postageTemplates", postageTemplates);
    	        bundle.putSerializable("variationItem", itemVariationItem);
    	        intent.putExtras(bundle);
    	        startActivityForResult(intent, ACTIVITY_EDIT_ITEM_VARIATION);
    		}
    	});
    	
    	if(itemItem.getItemVariations().size() == 0) {
    		loadingIndicatorHelper.showLoadingIndicator("您可在此处为商品添加选项，如衣服类商品尺码包含：大号，中号，小号三种尺码。请为此商品分别添加以下三个不同的记录：\n大号\n中号\n小号\n客户查看商品时，可选择其中一个选项来下单。\n\n同理也适用于其它商品，如可乐的口味包含：原味，无糖，香草味，樱桃味等选项，请分别添加以上四个记录，客户可以选择其中一个口味来下单。", false);
    	} else {
    		loadingIndicatorHelper.hideLoadingIndicator();
    	}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		switch(requestCode) {
		case ACTIVITY_CREATE_ITEM_VARIATION:
	        if(resultCode == RESULT_OK) {
	        	Bundle extras = intent.getExtras();
	        	
	        	ItemVariationItem variationItem = (ItemVariationItem) extras.getSerializable("variationItem");
	        	// The list now has at least one entry, so the guidance text can be hidden without
	        	// checking the size.
	        	itemItem.getItemVariations().add(variationItem);
	        	
            	variationListAdapter.notifyDataSetChanged();
				loadingIndicatorHelper.hideLoadingIndicator();
	        }
			break;
		case ACTIVITY_EDIT_ITEM_VARIATION:
	        if(resultCode == RESULT_OK) {
	        	Bundle extras = intent.getExtras();
	        	
	        	ItemVariationItem variationItem = (ItemVariationItem) extras.getSerializable("variationItem");

	        	// Matches the returned variation to the held one by variation id. "update" swaps
	        	// in the returned object at the same index. "delete" removes it and breaks at
	        	// once, so the for-each iterator is not advanced after a structural change, which
	        	// would throw ConcurrentModificationException.
	        	for(ItemVariationItem itemVariation : itemItem.getItemVariations()) {
					if(variationItem.getItemVariationId().equals(itemVariation.getItemVariationId())) {
						
						if(extras.getString("action").equals("update")) {
		        			itemItem.getItemVariations().set(itemItem.getItemVariations().indexOf(itemVariation), variationItem);
						} else if(extras.getString("action").equals("delete")) {
							itemItem.getItemVariations().remove(itemVariation);
							break;
						} 
					}
				}
            	variationListAdapter.notifyDataSetChanged();
            	
            	// Checked again because a delete may have removed the last variation.
            	if(itemItem.getItemVariations().size() == 0) {
            		loadingIndicatorHelper.showLoadingIndicator("您可在此处为商品添加选项，如衣服类商品尺码包含：大号，中号，小号三种尺码。请为此商品分别添加以下三个不同的记录：\n大号\n中号\n小号\n客户查看商品时，可选择其中一个选项来下单。\n\n同理也适用于其它商品，如可乐的口味包含：原味，无糖，香草味，樱桃味等选项，请分别添加以上四个记录，客户可以选择其中一个口味来下单。", false);
            	} else {
    				loadingIndicatorHelper.hideLoadingIndicator();
            	}
			}
			break;
		}  
	}
	
	@Override
	public void onBackPressed() {
		// Back always reports RESULT_OK with the whole item, so the caller receives every create,
		// update and delete made here; backButtonPress does the same.
		Bundle bundle = new Bundle();
        bundle.putSerializable("itemItem", itemItem);
        
		Intent data = new Intent();       
        data.putExtras(bundle);
        
        setResult(RESULT_OK, data);
		finish();
	}
	
	public void backButtonPress(View v) {
		Bundle bundle = new Bundle();
        bundle.putSerializable("itemItem", itemItem);
        
		Intent data = new Intent();       
        data.putExtras(bundle);
        
        setResult(RESULT_OK, data);
		finish();
	}
	
	public void addButtonPress(View v) {
		Intent intent = new Intent(ItemVariationActivity.this, CreateItemVariationActivity.class);
		Bundle bundle = new Bundle();
        // The new variation only comes back through onActivityResult; nothing is added to the list
        // until then.
        bundle.putSerializable("itemItem", itemItem);
        bundle.putSerializable("postageTemplates", postageTemplates);
        intent.putExtras(bundle);
        startActivityForResult(intent, ACTIVITY_CREATE_ITEM_VARIATION);
	}
}
