/*
 * Shows the current shop's couriers and keeps the list in step with the create and edit screens it
 * starts for a result. loadData fetches couriers for the shop id in AppGlobal, appends them to
 * courierList, then installs the adapter and a row click listener that opens the editor with the
 * tapped CourierItem. onActivityResult merges the returned CourierItem into courierList according
 * to the request code: it prepends on create, and on edit it replaces or removes the entry with
 * the same courier id. It then notifies the adapter and calls refreshUI, which either hides the
 * indicator or shows an empty-list message.
 */
package com.cyvefen.android.activity;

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
import com.cyvefen.android.data.CourierItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CourierActivity extends BasicActivity {
	private LoadingIndicatorHelper loadingIndicatorHelper;
	
	private ListView courierListView;
	private CourierListAdapter courierListAdapter;
	
	/**
	 * Shared with CourierListAdapter, which keeps this same reference, so edits here appear after
	 * notifyDataSetChanged.
	 */
	private ArrayList<CourierItem> courierList = new ArrayList<>();
	
	/**
	 * Request codes that tell onActivityResult which child screen returned.
	 */
	private static final int ACTIVITY_CREATE_COURIER = 338;
	private static final int ACTIVITY_EDIT_COURIER = 767;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_courier);
		
		courierListView = (ListView) this.findViewById(R.id.courierListView);
		loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.courierContentContainer), getLayoutInflater());
		
		loadData();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {  
        super.onActivityResult(requestCode, resultCode, intent);
        
        if (requestCode == ACTIVITY_CREATE_COURIER) {
        	if (resultCode == RESULT_OK) {
        		Bundle bundle = intent.getExtras();
	        	CourierItem item = (CourierItem) bundle.getSerializable("courierItem");
	        	
	        	// A new courier goes to index 0 so it appears at the top of the list.
	        	courierList.add(0, item);
	        	// A failed load leaves the adapter unset, so the list gets one here.
	        	if (courierListAdapter == null) {
	        		courierListAdapter = new CourierListAdapter(courierList);
	        		courierListView.setAdapter(courierListAdapter);
	        	}
	        	courierListAdapter.notifyDataSetChanged();
	        	
	        	refreshUI();
	        }
        }
        else if (requestCode == ACTIVITY_EDIT_COURIER) {
        	if (resultCode == RESULT_OK) {
        		Bundle bundle = intent.getExtras();
        		CourierItem item = (CourierItem) bundle.getSerializable("courierItem");
        		
        		// Entries are matched by courier id. An update replaces the entry at the same
        		// index, keeping its place in the list. A delete removes it and breaks at once,
        		// because continuing a for-each over a list that was just shortened can throw
        		// ConcurrentModificationException.
        		for (CourierItem existingCourier : courierList) {
        			if (item.getCourierId().equals(existingCourier.getCourierId())) {
        				if (bundle.getString("action").equals("update")) {
        					courierList.set(courierList.indexOf(existingCourier), item);
        				}
        				else if (bundle.getString("action").equals("delete")) {
        					courierList.remove(existingCourier);
        					break;
        				}
        			}
        		}
        		
        		courierListAdapter.notifyDataSetChanged();
        		refreshUI();
        	}
        }
	}
	
	/**
	 * With no couriers the indicator shows the no-couriers message without a spinner; with one or
	 * more it is hidden.
	 */
	private void refreshUI() {
		if (courierList.size() > 0) {
			loadingIndicatorHelper.hideLoadingIndicator();
    	} else {
    		loadingIndicatorHelper.showLoadingIndicator("您没有添加任何快递信息", false);
    	}
	}
	
	private void loadData() {
		loadingIndicatorHelper.showLoadingIndicator("加载中 ...", true);
		
		new ServiceAdapter("courier/get_couriers", true, new ServiceAdapter.Listener() {
			@Override
			public void onComplete(String status, JSONObject json) {
				if (status.equals("SUCCESS")) {
					try {
						JSONArray dataArray = json.getJSONArray("return_data");
						
						for (int i = 0; i < dataArray.length(); i++) {
							CourierItem item = new CourierItem(dataArray.getJSONObject(i));
							courierList.add(item);
						}
						
						courierListAdapter = new CourierListAdapter(courierList);
						courierListView.setAdapter(courierListAdapter);
						courierListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
								// Only positions inside courierList open the editor, which gets
								// the item through the bundle.
								if (position < courierList.size()) {
									CourierItem item = (CourierItem) parent.getItemAtPosition(position);
									
									Intent intent = new Intent(CourierActivity.this, EditCourierActivity.class);
									Bundle bundle = new Bundle();
									bundle.putSerializable("courierItem", item);
									intent.putExtras(bundle);
									startActivityForResult(intent, ACTIVITY_EDIT_COURIER);
								}
							}
						});
						
						refreshUI();
					} catch (Exception e) {
						loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
					}
				}
				else {
					loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
				}
			}
		}).execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()));
	}
	
	public void backButtonPress(View v) {
		finish();
	}
	
	public void addButtonPress(View v) {
		Intent intent = new Intent(this, CreateCourierActivity.class);
		startActivityForResult(intent, ACTIVITY_CREATE_COURIER);
	}
	
	public class CourierListAdapter extends BaseAdapter {
		private ArrayList<CourierItem> mList;
		   
		public CourierListAdapter(ArrayList<CourierItem> list) {
		   mList = list;
		}

		public int getCount() {
		   return mList.size();
		}
		
		public Object getItem(int position) {
		   return mList.get(position);
		}

		public long getItemId(int position) {
		   return position;
		}
		
		/**
		 * A new cell is inflated on every call, and convertView is never reused.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
		   View view = getLayoutInflater().inflate(R.layout.listview_courier_cell, parent, false);
		   
		   TextView nameText = (TextView) view.findViewById(R.id.courierCellNameText);
		   TextView websiteText = (TextView) view.findViewById(R.id.courierCellWebsiteText);
		   
		   CourierItem item = (CourierItem) getItem(position);
		   nameText.setText(item.getCourierName());
		   websiteText.setText(item.getCourierWebsite());
		   
		   return view;
		}
	}
}
