/*
 * Lists a shop's couriers and keeps that list in step with the create and edit screens. On
 * creation it asks the service for the shop's couriers, fills courierList and binds it through
 * CourierListAdapter, which reads the same list object, so later changes only need
 * notifyDataSetChanged. Tapping a row opens the edit screen and the add button opens the create
 * screen, both for a result. onActivityResult then inserts, replaces or removes the returned
 * courier by id, and refreshUI switches between the list and an empty-list message.
 */
package com.cyvefen.android.activity.courier;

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
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.CourierItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CourierActivity extends BasicActivity
{
	/**
	 * Request codes that let onActivityResult tell which child screen returned; any two distinct
	 * values work.
	 */
	private static final int ACTIVITY_CREATE_COURIER = 338;
	private static final int ACTIVITY_EDIT_COURIER = 767;
	
	// views
	private ListView courierListView;
	/**
	 * Stays null until the first load succeeds, or until a courier is created after a failed load.
	 */
	private CourierListAdapter courierListAdapter;
	
	// data
	private ArrayList<CourierItem> courierList = new ArrayList<CourierItem>();

	// util
	private LoadingIndicatorHelper loadingIndicatorHelper;		
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_courier);

		courierListView = (ListView)findViewById(R.id.courierListView);
        
		// The helper overlays the content container, so it must exist before loadData shows the
		// loading message.
		loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.courierContentContainer), getLayoutInflater());
		
		loadData();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		
		if (requestCode == ACTIVITY_CREATE_COURIER)
		{
			if (resultCode == RESULT_OK)
			{
				Bundle bundle = intent.getExtras();
				CourierItem newCourierItem = (CourierItem)bundle.getSerializable("courierItem");
				// Inserted at index 0 so the new courier appears at the top of the list.
				courierList.add(0, newCourierItem);
				// A failed load leaves the adapter unset, so the list gets one here.
				if (courierListAdapter == null)
				{
					courierListAdapter = new CourierListAdapter(courierList);
					courierListView.setAdapter(courierListAdapter);
				}
				courierListAdapter.notifyDataSetChanged();
				refreshUI();
			}
		}
		else if (requestCode == ACTIVITY_EDIT_COURIER)
		{
			if (resultCode == RESULT_OK)
			{
				Bundle bundle = intent.getExtras();
				CourierItem returnedCourier = (CourierItem)bundle.getSerializable("courierItem");
				
				// Entries are matched by courier id rather than by object reference.
				for (CourierItem existingCourier : courierList)
				{
					if (returnedCourier.getCourierId().equals(existingCourier.getCourierId()))
					{
						// An update replaces the entry in place and keeps looping. A delete
						// removes the entry and must break at once, because continuing the
						// for-each loop after a remove can throw ConcurrentModificationException.
						if (bundle.getString("action").equals("update"))
						{
							courierList.set(courierList.indexOf(existingCourier), returnedCourier);
						}
						else if (bundle.getString("action").equals("delete"))
						{
							courierList.remove(existingCourier);
							break;
						}
					}
				}
				
				// Edit results only come from row taps, and their listener is set only after a
				// successful load, so the adapter is already non-null here.
				courierListAdapter.notifyDataSetChanged();
				refreshUI();
			}
		}
	}
	
	private void refreshUI()
	{
		// With at least one courier the overlay is hidden; an empty list shows a no-couriers
		// message instead of a blank screen.
		if (courierList.size() > 0)
		{
			loadingIndicatorHelper.hideLoadingIndicator();
		}
		else
		{
			loadingIndicatorHelper.showLoadingIndicator("您没有添加任何快递信息", false);
		}
	}
	
	private void loadData()
	{
		// Items are appended to courierList without clearing it first, which works because
		// loadData runs only once, from onCreate.
		loadingIndicatorHelper.showLoadingIndicator("加载中 ...", true);
		
		ServiceAdapter serviceAdapter = new ServiceAdapter("courier/get_couriers", true, new ServiceAdapter.Listener() {
			@Override
			public void onComplete(String status, JSONObject data)
			{
				// A non-SUCCESS status, or any exception while parsing return_data, leaves the
				// adapter unset and shows a load-failed message.
				if (status.equals("SUCCESS"))
				{
					try
					{
						
						JSONArray couriers = data.getJSONArray("return_data");
						for (int i = 0; i < couriers.length(); i++)
						{
							CourierItem courier = new CourierItem(couriers.getJSONObject(i));
							courierList.add(courier);
						}
						
						// The adapter gets the same list object, not a copy, so later changes to
						// courierList reach it after notifyDataSetChanged.
						courierListAdapter = new CourierListAdapter(courierList);
						courierListView.setAdapter(courierListAdapter);
						courierListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
						{
							@Override
							public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
							{
								// Positions at or past the end of courierList are ignored; a valid
								// position passes that courier to the edit screen.
								if (position < courierList.size())
								{
									CourierItem courier = (CourierItem)parent.getItemAtPosition(position);
									
									Intent intent = new Intent(CourierActivity.this, EditCourierActivity.class);
									
									Bundle bundle = new Bundle();
									bundle.putSerializable("courierItem", courier);
									intent.putExtras(bundle);
									
									startActivityForResult(intent, ACTIVITY_EDIT_COURIER);
								}
							}
						});
						
						refreshUI();
					}
					catch (Exception e)
					{
						loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
					}
				}
				else
				{
					loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
				}
			}
		});
		// The only parameter sent is the current shop's id, taken from the app-wide singleton.
		serviceAdapter.execute
		(
			new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId())
		);
	}

	/* click */
    public void backButtonPress(View v)
    {
    	finish();
    }
    
    public void addButtonPress(View v)
    {
		Intent intent = new Intent(CourierActivity.this, CreateCourierActivity.class);
		startActivityForResult(intent, ACTIVITY_CREATE_COURIER);
    }
    
    //********************//
    // courier list adapter
    public class CourierListAdapter extends BaseAdapter
	{
    	private ArrayList<CourierItem> mList = null;
    	
    	public CourierListAdapter(ArrayList<CourierItem> list)
    	{
    		this.mList = list;
    	}
    	
		@Override
		public int getCount()
		{
			return mList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return this.mList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The row position doubles as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new cell is inflated on every call instead of reusing convertView, then filled
			// with the courier's name and website.
			convertView = getLayoutInflater().inflate(R.layout.listview_courier_cell, parent, false);
			
			TextView courierCellNameText = (TextView)convertView.findViewById(R.id.courierCellNameText);
			TextView courierCellWebsiteText = (TextView)convertView.findViewById(R.id.courierCellWebsiteText);
			
			CourierItem courierItem = (CourierItem)this.getItem(position);
			
			courierCellNameText.setText(courierItem.getCourierName());
			courierCellWebsiteText.setText(courierItem.getCourierWebsite());
			
			return convertView;
		}
	}
}
