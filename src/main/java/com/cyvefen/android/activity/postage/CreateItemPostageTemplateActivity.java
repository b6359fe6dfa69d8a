/*
 * Builds a per-item postage template from two parts: a default rule typed into the list header,
 * and any number of region-specific rules shown as list rows. onCreate assembles the header,
 * footer and adapter, then loadData fetches the shop's delivery regions into regionItemList.
 * Adding or tapping a row launches a child activity with the template, rules and regions, and
 * onActivityResult applies the returned rule to templateItemList and calls notifyDataSetChanged.
 * saveButtonPress flattens the default rule and all region rules into parallel arrays and posts
 * them to create_item_postage_template/create_template, returning the created template to the
 * caller on success.
 */
package com.cyvefen.android.activity.postage;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.PostageTemplateItemListAdapter;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.DeliveryRegionItem;
import com.cyvefen.android.data.ItemPostageTemplateItem;
import com.cyvefen.android.data.ItemPostageTemplateItemItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateItemPostageTemplateActivity extends AppCompatActivity {
	private EditText templateNameEdit;
	private EditText baseEdit;
	private EditText basePostageEdit;
	private EditText additionalEdit;
	private EditText additionalPostageEdit;
	private ListView templateItemListView; 
	
	private LoadingIndicatorHelper loadingIndicatorHelper;
	private PostageTemplateItemListAdapter templateItemListAdapter;
	
	private Button saveButton;
	
	/**
	 * Region-specific rules, in display and submit order; only onActivityResult changes it.
	 */
	private ArrayList<ItemPostageTemplateItemItem> templateItemList = new ArrayList<ItemPostageTemplateItemItem>();
	/**
	 * Filled only by loadData. While it is empty, addTemplateItemButtonPress refuses to add rules.
	 */
	private ArrayList<DeliveryRegionItem> regionItemList = new ArrayList<DeliveryRegionItem>();
	/**
	 * Starts empty and is passed to child screens. saveButtonPress replaces it with whatever the
	 * create response parsed to, whether or not the save succeeded.
	 */
	private ItemPostageTemplateItem templateItem = new ItemPostageTemplateItem();
	
	/**
	 * Distinct request codes that tell onActivityResult which child screen returned.
	 */
	private final static int ACTIVITY_CREATE_ITEM = 338;
	private final static int ACTIVITY_EDIT_ITEM = 767;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_item_postage_template);
		
		templateItemListView = (ListView)findViewById(R.id.createItemPostageTemplateListView);
		// The five template fields live in a header view inflated without a parent. They scroll
		// with the rule rows and are looked up through headerView rather than the activity.
		View headerView = getLayoutInflater().inflate(R.layout.listview_item_postage_template_header, null);
		templateNameEdit = (EditText)headerView.findViewById(R.id.itemPostageTemplateNameEdit);
		baseEdit = (EditText)headerView.findViewById(R.id.itemPostageTemplateBaseEdit);
		basePostageEdit = (EditText)headerView.findViewById(R.id.itemPostageTemplateBasePostageEdit);
		additionalEdit = (EditText)headerView.findViewById(R.id.itemPostageTemplateAdditionalEdit);
		additionalPostageEdit = (EditText)headerView.findViewById(R.id.itemPostageTemplateAdditionalPostageEdit);
		templateItemListView.addHeaderView(headerView);
		
		View footerView = getLayoutInflater().inflate(R.layout.listview_postage_template_footer, null);
		saveButton = (Button)footerView.findViewById(R.id.postageTemplateSaveButton);
		// The shared footer layout also holds a delete button. It is hidden because there is no
		// saved template to delete yet.
		Button deleteButton = (Button)footerView.findViewById(R.id.postageTemplateDeleteButton);
		deleteButton.setVisibility(View.GONE);
		templateItemListView.addFooterView(footerView);
		
		// Postage fields accept only digits and the app's decimal separator, matching what
		// getDoubleFromLocalizedString receives in saveButtonPress.
		basePostageEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"+AppGlobal.getInstance().getDecimalPoint()));
		additionalPostageEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"+AppGlobal.getInstance().getDecimalPoint()));
		
		loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.createItemPostageTemplateContentContainer), getLayoutInflater());
		templateItemListAdapter = new PostageTemplateItemListAdapter(this, regionItemList);
		templateItemListAdapter.initWithItemTemplateData(templateItemList);
		templateItemListView.setAdapter(templateItemListAdapter);
		
		templateItemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItemAtPosition goes through the ListView's own adapter, which counts the
				// header row, so the position maps to the tapped rule.
				ItemPostageTemplateItemItem templateItemItem = (ItemPostageTemplateItemItem)parent.getItemAtPosition(position);
				
				// The editor gets the same bundle as the create screen plus the tapped rule. Its
				// result arrives under ACTIVITY_EDIT_ITEM.
				Intent intent = new Intent(CreateItemPostageTemplateActivity.this, EditItemPostageTemplateItemActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("templateItem", templateItem);
				bundle.putSerializable("templateItemItems", templateItemList);
				bundle.putSerializable("regions", regionItemList);
				bundle.putSerializable("templateItemItem", templateItemItem);
				intent.putExtras(bundle);
				startActivityForResult(intent, ACTIVITY_EDIT_ITEM);
			}
		});
		
		loadData();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A created rule is appended to the end. A child returning anything other than RESULT_OK
		// changes nothing.
		if (requestCode == ACTIVITY_CREATE_ITEM) {
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				
				ItemPostageTemplateItemItem templateItemItem = (ItemPostageTemplateItemItem)bundle.getSerializable("templateItemItem");
				templateItemList.add(templateItemItem);
					
				templateItemListAdapter.notifyDataSetChanged();
			}
		}
		else if (requestCode == ACTIVITY_EDIT_ITEM) {
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				
				ItemPostageTemplateItemItem templateItemItem = (ItemPostageTemplateItemItem)bundle.getSerializable("templateItemItem");
				// Rows are matched by rule id. The returned "action" extra decides what happens:
				// "update" replaces the matching entry in place, and "delete" removes it.
				for (ItemPostageTemplateItemItem item : templateItemList) {
					if (templateItemItem.getItemPostageTemplateItemId().equals(item.getItemPostageTemplateItemId())) {
						// set() does not change the list's size, so the for-each can keep
						// iterating.
						if (bundle.getString("action").equals("update"))
							templateItemList.set(templateItemList.indexOf(item), templateItemItem);
						else if (bundle.getString("action").equals("delete")) {
							// The break is required, because continuing a for-each after remove()
							// on an ArrayList can throw ConcurrentModificationException.
							templateItemList.remove(item);
							break;
						}
					}
				}
				
				templateItemListAdapter.notifyDataSetChanged();
			}
		}
	}
	
	private void loadData() {
		// The list stays hidden behind the loading indicator until the regions arrive. On failure
		// the indicator shows a load-failed message and the list stays hidden.
		templateItemListView.setVisibility(View.GONE);
		loadingIndicatorHelper.showLoadingIndicator("加载中 ...", true);
		
		ArrayList<Pair<String, Object>> params = new ArrayList<Pair<String, Object>>();
        params.add(new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()));
        
        ServiceAdapter sender = new ServiceAdapter("create_item_postage_template/load", true, new ServiceAdapter.Listener() {
			
			@Override
			public void onComplete(String status, JSONObject json) {
				if (!status.equals("SUCCESS"))
					loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
			    else {
			    	try {
			    		JSONObject json_data = json.getJSONObject("return_data");
			    		
			    		JSONArray json_temp_regions = json_data.getJSONArray("regions");
			    		// Each region object is parsed into a DeliveryRegionItem and appended. A
			    		// malformed entry throws, and the whole load is reported as failed,
			    		// possibly after earlier regions were already added.
			    		for (int i=0; i<json_temp_regions.length(); ++i) {
			    			JSONObject json_region = json_temp_regions.getJSONObject(i);
			    			DeliveryRegionItem deliveryRegionItem = new DeliveryRegionItem(json_region);
			    			regionItemList.add(deliveryRegionItem);
			    		}
			    		
			    		templateItemListView.setVisibility(View.VISIBLE);
			    		loadingIndicatorHelper.hideLoadingIndicator();
			    	}
			    	catch (Exception e) {
			    		loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
			    	}
			    }
			}
		});
		sender.execute(params.toArray(new Pair[params.size()]));
	}
	
	public void backButtonPress(View view) {
    	finish();
    }
	
	public void addTemplateItemButtonPress(View view) {
		// Without regions there is nothing to attach a rule to, so a dialog points the user to the
		// delivery-region setup instead.
		if (regionItemList.size() == 0) {
			new AlertDialog.Builder(this).setTitle("提示")
				.setMessage("目前没有任何可配送区域，请前往App首页->运费栏目中添加可配送区域。")
				.setNegativeButton("确定", null).show();
		}
		else {
			// The name field is disabled while a save is in flight, so this check stops rules from
			// being added during a save.
			if (templateNameEdit.isEnabled()) {
				Intent intent = new Intent(this, CreateItemPostageTemplateItemActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("templateItem", templateItem);
				bundle.putSerializable("templateItemItems", templateItemList);
				bundle.putSerializable("regions", regionItemList);
				intent.putExtras(bundle);
				startActivityForResult(intent, ACTIVITY_CREATE_ITEM);
			}
		}
	}
	
	public void saveButtonPress(View view) {
		if (TextUtils.isEmpty(templateNameEdit.getText()))
			Toast.makeText(getApplicationContext(), "请输入模板名称", Toast.LENGTH_LONG).show();
		else {
			templateNameEdit.setEnabled(false);
			baseEdit.setEnabled(false);
			basePostageEdit.setEnabled(false);
			additionalEdit.setEnabled(false);
			additionalPostageEdit.setEnabled(false);
			saveButton.setEnabled(false);
			saveButton.setText("保存中...");
			
			ArrayList<String> regionIds = new ArrayList<String>();
			ArrayList<String> bases = new ArrayList<String>();
	        ArrayList<Double> basePostages = new ArrayList<Double>();
	        ArrayList<String> additionals = new ArrayList<String>();
	        ArrayList<Double> additionalPostages = new ArrayList<Double>();
	        
	        // Index 0 of every parallel array is the default rule, marked with region id "0".
	        // Empty header fields fall back to base "1", base postage 0.0, additional "0" and
	        // additional postage 0.0.
	        regionIds.add("0");
	        if (TextUtils.isEmpty(baseEdit.getText().toString()))
	        	bases.add("1");
	        else
	        	bases.add(baseEdit.getText().toString());
	        
	        if (TextUtils.isEmpty(basePostageEdit.getText().toString()))
		        basePostages.add(0.0d);
	        else
	        	basePostages.add(AppGlobal.getDoubleFromLocalizedString(basePostageEdit.getText().toString(), 2));
	        
	        if (TextUtils.isEmpty(additionalEdit.getText().toString()))
	        	additionals.add("0");
	        else
	        	additionals.add(additionalEdit.getText().toString());
	        
	        if (TextUtils.isEmpty(additionalPostageEdit.getText().toString()))
	        	additionalPostages.add(0.0d);
	        else
	        	additionalPostages.add(AppGlobal.getDoubleFromLocalizedString(additionalPostageEdit.getText().toString(), 2));
	        
	        // The loop variable shadows the field templateItem and refers to each rule row. Each
	        // rule adds one element to every array. With two region rules, all five arrays have
	        // length 3, and index i in each array describes the same rule.
	        for (ItemPostageTemplateItemItem templateItem : templateItemList) {
	        	regionIds.add(templateItem.getDeliveryRegionId());
	        	bases.add(templateItem.getBase());
	        	// Rule postages are held as strings and converted with Double.valueOf, while the
	        	// header postages go through the localized parser.
	        	basePostages.add(Double.valueOf(templateItem.getBasePostage()));
	        	additionals.add(templateItem.getAdditional());
	        	additionalPostages.add(Double.valueOf(templateItem.getAdditionalPostage()));
	        }
	        
	        ArrayList<Pair<String, Object>> params = new ArrayList<Pair<String, Object>>();
	        params.add(new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()));
	        params.add(new Pair<String, Object>("template_name", templateNameEdit.getText().toString()));
	        // The five arrays are sent under separate keys, so they must keep the same length and
	        // order for index i to mean one rule.
	        params.add(new Pair<String, Object>("region_id", regionIds.toArray()));
	        params.add(new Pair<String, Object>("base", bases.toArray()));
	        params.add(new Pair<String, Object>("base_postage", basePostages.toArray()));
	        params.add(new Pair<String, Object>("additional", additionals.toArray()));
	        params.add(new Pair<String, Object>("additional_postage", additionalPostages.toArray()));
	        
	        ServiceAdapter sender = new ServiceAdapter("create_item_postage_template/create_template", true, new ServiceAdapter.Listener() {
	
				@Override
				public void onComplete(String status, JSONObject json) {
					if (!status.equals("SUCCESS"))
	        			Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
				    else {
				    	try {
							JSONObject json_return_data = json.getJSONObject("return_data");
							
							templateItem = new ItemPostageTemplateItem(json_return_data);
							// A positive id means the saved template returns to the caller as
							// "templateItem". "-2" means the template limit is reached and "0"
							// means the name already exists. Any other value, or an unparseable
							// id, is a failure.
							if (Integer.valueOf(templateItem.getItemPostageTemplateId()) > 0) {
            					Bundle bundle = new Bundle();
						        bundle.putSerializable("templateItem", templateItem);
						        
						        Intent intent = new Intent();
						        intent.putExtras(bundle);
						        setResult(RESULT_OK, intent);
								finish();
            				}
            				else if (templateItem.getItemPostageTemplateId().equals("-2"))
            					Toast.makeText(getApplicationContext(), "自定义栏目数量已达上限", Toast.LENGTH_LONG).show();
            				else if (templateItem.getItemPostageTemplateId().equals("0"))
            					Toast.makeText(getApplicationContext(), "运费模板名称已经存在", Toast.LENGTH_LONG).show();
            				else
            					Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
						}
						catch (Exception e) {
							Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
						}
				    }
					
					// Re-enabling the name field also reopens addTemplateItemButtonPress, which
					// checks templateNameEdit.isEnabled().
					templateNameEdit.setEnabled(true);
					baseEdit.setEnabled(true);
					basePostageEdit.setEnabled(true);
					additionalEdit.setEnabled(true);
					additionalPostageEdit.setEnabled(true);
					saveButton.setEnabled(true);
					saveButton.setText("保存");
				}
			});
	        sender.execute(params.toArray(new Pair[params.size()]));
		}
	}
	
}
