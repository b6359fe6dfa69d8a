/*
 * Lists the shop's order custom field templates and keeps that list in step with the create and
 * edit screens it opens. onCreate calls loadData, which fetches the templates for the current shop
 * and fills templateList. Only after that does it build the adapter and the row click handler, so
 * neither exists before the first successful load. The adapter holds the same ArrayList as
 * templateList, so onActivityResult edits that list in place and calls notifyDataSetChanged.
 * refreshUI then switches between the list and an empty-list message.
 */
package com.cyvefen.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.data.OrderCustomFieldTemplateItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderCustomFieldTemplateActivity extends BasicActivity {

	/**
	 * Shared with the adapter by reference, so every change made here reaches the screen only
	 * after notifyDataSetChanged.
	 */
	private ArrayList<OrderCustomFieldTemplateItem> templateList = new ArrayList<OrderCustomFieldTemplateItem>();
	
	private ListView templateListView;
	/**
	 * Null until loadData succeeds; onActivityResult checks it before adding a newly created
	 * template.
	 */
	private OrderCustomFieldTemplateListAdapter templateListAdapter;
	
	private LoadingIndicatorHelper loadingIndicatorHelper;

	
	/**
	 * The two request codes only need to differ from each other, so onActivityResult can tell
	 * which child screen returned.
	 */
	private static final int ACTIVITY_CREATE_TEMPLATE = 338;
	private static final int ACTIVITY_EDIT_TEMPLATE = 747;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_custom_field_template);
		
		templateListView = (ListView) findViewById(R.id.orderCustomFieldTemplateListView);
		loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.orderCustomFieldTemplateContentContainer), getLayoutInflater());
	
		loadData();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		if (requestCode == ACTIVITY_CREATE_TEMPLATE) {
			if (resultCode == Activity.RESULT_OK) {
				Bundle extras = intent.getExtras();
				OrderCustomFieldTemplateItem aTemplateItem = (OrderCustomFieldTemplateItem) extras.getSerializable("templateItem");
				
				// Until the list has loaded there is no adapter, and the load brings the new template.
				if (templateListAdapter != null) {
					// Inserted at index 0 so a newly created template shows at the top of the
					// list.
					templateList.add(0, aTemplateItem);
					
					templateListAdapter.notifyDataSetChanged();
					refreshUI();
				}
			}
		} else if (requestCode == ACTIVITY_EDIT_TEMPLATE) {
			if (resultCode == Activity.RESULT_OK) {
				Bundle extras = intent.getExtras();
				OrderCustomFieldTemplateItem aTemplateItem = (OrderCustomFieldTemplateItem) extras.getSerializable("templateItem");
				// Matches on template id rather than object identity, because the edited item
				// comes back through the Intent extras.
				for (OrderCustomFieldTemplateItem item : templateList) {
					if (aTemplateItem.getTemplateId().equals(item.getTemplateId())) {
						if (extras.getString("action").equals("update")) {
							// set replaces the element without changing the list's size, so the
							// for-each loop can keep going without a
							// ConcurrentModificationException.
							templateList.set(templateList.indexOf(item), aTemplateItem);
						} else if (extras.getString("action").equals("delete")) {
							templateList.remove(item);
							// The break is required: continuing the for-each loop after remove
							// would throw ConcurrentModificationException on its next step.
							break;
						}
					}
				}

				// The adapter is non-null here because the edit screen is only opened from the row
				// click listener, which loadData installs together with the adapter.
				templateListAdapter.notifyDataSetChanged();
				refreshUI();				
			}
		}
	}
	
	/************************************************* Helper Functions *************************************************/

	private void refreshUI() {
		// 检查模板数量
		if (templateList.size() > 0) {
			// A non-empty list hides the indicator. An empty one, for example after the last
			// template is deleted, shows the no-templates message over the content.
			loadingIndicatorHelper.hideLoadingIndicator();
		} else {
			loadingIndicatorHelper.showLoadingIndicator("您没有创建任何自定义栏目", false);
		}
	}
	
	
	/************************************************* Data Loading *************************************************/
	
	private void loadData() {
		// The indicator covers the content until the request finishes; each outcome below either
		// replaces it with a message or hides it.
		loadingIndicatorHelper.showLoadingIndicator("加载中 ...", true);
		
		// The listener gets a result string and the parsed JSON. Only "SUCCESS" with a readable
		// return_data array fills the list.
		ServiceAdapter serviceAdapter = new ServiceAdapter("order_custom_field_template/get_templates", true, new ServiceAdapter.Listener() {
			public void onComplete(java.lang.String result, org.json.JSONObject data) {
				if (result.equals("SUCCESS")) {
					
					try {
						JSONArray retData = data.getJSONArray("return_data");
						// Each element of return_data becomes one template, appended in the order
						// the server sent them.
						for (int i=0;i<retData.length();i++) {
							OrderCustomFieldTemplateItem aTemplateItem = new OrderCustomFieldTemplateItem(retData.getJSONObject(i));
							templateList.add(aTemplateItem);
						}
						
						// Created only after the list is filled, and given templateList itself so
						// later in-place edits show up.
						templateListAdapter = new OrderCustomFieldTemplateListAdapter(templateList);
						templateListView.setAdapter(templateListAdapter);
						templateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> l, View v, int position, long id) {
								// The clicked item goes to the edit screen, which must send it
								// back under "templateItem" with an "action" of "update" or
								// "delete".
								OrderCustomFieldTemplateItem selectedItem = (OrderCustomFieldTemplateItem) l.getItemAtPosition(position);
								Intent myIntent = new Intent(OrderCustomFieldTemplateActivity.this, EditOrderCustomFieldTemplateActivity.class);
								Bundle bundle = new Bundle();
								bundle.putSerializable("templateItem", selectedItem);
								myIntent.putExtras(bundle);
								startActivityForResult(myIntent, ACTIVITY_EDIT_TEMPLATE);
							}
						});
						
						refreshUI();
					} catch (Exception e) {
						// Any JSON failure, such as a missing return_data key, ends in the same
						// failure message as a non-SUCCESS result.
						loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
					}
				} else {
					loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
				}
			}
		});
		// The request is keyed by the current shop's id.
		serviceAdapter.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()));
	}
	
	
	/************************************************* Custom Classes *************************************************/
	
	public class OrderCustomFieldTemplateListAdapter extends BaseAdapter {

		/**
		 * The activity's templateList, not a copy of it.
		 */
		private ArrayList<OrderCustomFieldTemplateItem> mList;
		
	    public OrderCustomFieldTemplateListAdapter(ArrayList<OrderCustomFieldTemplateItem> list) {
	        super();
	        mList = list;
	    }
	    
	    @Override
	    public int getCount() {
	    	return mList.size();
	    }
	 
	    @Override
	    public Object getItem(int position) {
	        return mList.get(position);
	    }
	 
	    @Override
	    public long getItemId(int position) {
	        return position;
	    }
	 
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        // Inflates a new row on every call and ignores convertView, so nothing from a recycled
	        // row can carry over.
	        convertView = getLayoutInflater().inflate(R.layout.listview_order_custom_field_template_cell, parent, false);
	 
	    	TextView labelText = (TextView) convertView.findViewById(R.id.orderCustomFieldTemplateCellLabelText);
	    	TextView requiredText = (TextView) convertView.findViewById(R.id.orderCustomFieldTemplateCellRequiredText);

	        OrderCustomFieldTemplateItem selectedItem = (OrderCustomFieldTemplateItem) getItem(position);
	        
	        labelText.setText(selectedItem.getLabel());
	        
	        // Only a required value of "1" shows the required label; any other value shows the
	        // optional label.
	        if (selectedItem.getRequired().equals("1")) {
	        	requiredText.setText("必填");
	        } else {
	        	requiredText.setText("选填");
	        }
	        
	        return convertView;
	    }
	 
	}
	
	
	/************************************************* UIActions *************************************************/
	
	public void backButtonPress(View view) {
		finish();
	}
	
	public void addButtonPress(View view) {
		// The result of the create screen is handled under ACTIVITY_CREATE_TEMPLATE in
		// onActivityResult.
		Intent myIntent = new Intent(this, CreateOrderCustomFieldTemplateActivity.class);
		startActivityForResult(myIntent, ACTIVITY_CREATE_TEMPLATE);
	}
	
}
