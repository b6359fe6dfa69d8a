/*
 * Lists the postage rules of a shipping template, one row per rule, and each row shows a delivery
 * region name and a line of text describing the charge. The caller builds the adapter with the
 * full region list, then calls one of the init methods to choose the rule kind. getCount, getItem
 * and getView all read the first non-null list in the same fixed order: item, weight, flat, then
 * free shipping. Setting more than one list therefore hides the later ones. Each row's region name
 * is found by matching the rule's delivery region id against the region list.
 */
package com.cyvefen.android;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvefen.android.data.DeliveryRegionItem;
import com.cyvefen.android.data.FlatRatePostageItem;
import com.cyvefen.android.data.FreeShippingItem;
import com.cyvefen.android.data.ItemPostageTemplateItemItem;
import com.cyvefen.android.data.WeightPostageItem;

import java.util.ArrayList;

public class PostageTemplateItemListAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Lookup table used only to turn each rule's delivery region id into a display name; it is
	 * never counted or shown as rows itself.
	 */
	private ArrayList<DeliveryRegionItem> regionList = null;
	private ArrayList<ItemPostageTemplateItemItem> itemList = null;
	private ArrayList<WeightPostageItem> weightList = null;
	private ArrayList<FlatRatePostageItem> flatList = null;
	private ArrayList<FreeShippingItem> freeShippingList = null;
	
	public PostageTemplateItemListAdapter(Context c, ArrayList<DeliveryRegionItem> l) {
		context = c;
		regionList = l;
	}
	
	/**
	 * Each init method only stores the list, so a list view already attached needs
	 * notifyDataSetChanged before it shows the new rows.
	 */
	public void initWithItemTemplateData(ArrayList<ItemPostageTemplateItemItem> l) {
		itemList = l;
	}
		
	public void initWithWeightData(ArrayList<WeightPostageItem> l) {
		weightList = l;
	}
	
	public void initWithFlatData(ArrayList<FlatRatePostageItem> l) {
		flatList = l;
	}
		
	public void initWithFreeShippingData(ArrayList<FreeShippingItem> l) {
		freeShippingList = l;
	}

	@Override
	public int getCount() {
		// Example: with a 3-entry item list and a 5-entry weight list both set, the count is 3 and
		// rows come only from the item list. With no list set, the count is 0 and no rows are
		// shown.
		if (itemList != null) {
			return itemList.size();
		}
		
		if (weightList != null) {
			return weightList.size();
		}
		
		if (flatList != null) {
			return flatList.size();
		}

		if (freeShippingList != null) {
			return freeShippingList.size();
		}
		
		return 0;
	}

	@Override
	public Object getItem(int position) {
		if (itemList != null) {
			return itemList.get(position);
		}
		
		if (weightList != null) {
			return weightList.get(position);
		}
		
		if (flatList != null) {
			return flatList.get(position);
		}

		if (freeShippingList != null) {
			return freeShippingList.get(position);
		}
		
		// Reached only when no rule list is set, which is also the case where getCount reports 0
		// rows.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is ignored, so nothing from a
		// previous row needs resetting. The context must be an Activity, or this cast fails.
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View v = inflater.inflate(R.layout.listview_postage_template_item_cell, parent, false);
        
        TextView regionTextView = (TextView) v.findViewById(R.id.postageTemplateItemCellRegionText);
        TextView postageTextView = (TextView) v.findViewById(R.id.postageTemplateItemCellPostageText);
        
        if (itemList != null) {
        	ItemPostageTemplateItemItem item = (ItemPostageTemplateItemItem) getItem(position);
        	
        	// Fallback label, kept when no region matches. The loop does not stop at a match, so
        	// if ids repeat in the region list, the last matching entry's name is shown.
        	String regionName = "未知";
        	for (DeliveryRegionItem drItem : regionList) {
        		if (drItem.getDeliveryRegionId().equals(item.getDeliveryRegionId())) {
        			regionName = drItem.getRegionName();
        		}
        	}
        	regionTextView.setText(regionName);
        	// Per-piece rule: the base count and its postage, then the step size and the extra
        	// postage per step. The values are concatenated as stored, with no number formatting.
        	postageTextView.setText(item.getBase() + "件内运费" + item.getBasePostage() + "，每增加" + item.getAdditional() + "件，运费增加" + item.getAdditionalPostage() + "。");
        } else if (weightList != null) {
        	WeightPostageItem item = (WeightPostageItem) getItem(position);
        	
        	String regionName = "未知";
        	for (DeliveryRegionItem drItem : regionList) {
        		if (drItem.getDeliveryRegionId().equals(item.getDeliveryRegionId())) {
        			regionName = drItem.getRegionName();
        		}
        	}
        	regionTextView.setText(regionName);
        	postageTextView.setText(item.getBase() + "Kg内运费" + item.getBasePostage() + "，每增加" + item.getAdditional() + "Kg，运费增加" + item.getAdditionalPostage() + "。");
        } else if (flatList != null) {
        	FlatRatePostageItem item = (FlatRatePostageItem) getItem(position);
        	
        	String regionName = "未知";
        	for (DeliveryRegionItem drItem : regionList) {
        		if (drItem.getDeliveryRegionId().equals(item.getDeliveryRegionId())) {
        			regionName = drItem.getRegionName();
        		}
        	}
        	regionTextView.setText(regionName);
        	postageTextView.setText("固定运费" + item.getPostage());
        } else if (freeShippingList != null) {
        	FreeShippingItem item = (FreeShippingItem) getItem(position);
        	
        	String regionName = "未知";
        	for (DeliveryRegionItem drItem : regionList) {
        		if (drItem.getDeliveryRegionId().equals(item.getDeliveryRegionId())) {
        			regionName = drItem.getRegionName();
        		}
        	}
        	regionTextView.setText(regionName);
        	
        	// Which minimum is shown depends on the shop's global free-shipping mode, not on the
        	// row. For any other mode, the postage text keeps whatever the layout gives it.
        	if (AppGlobal.getInstance().getShop().getFreeShipping().equals("AMOUNT")) {
        		postageTextView.setText("最低金额" + AppGlobal.moneyFormatString(item.getMinimumAmount()));
        	} else if (AppGlobal.getInstance().getShop().getFreeShipping().equals("ITEMS")) {
        		postageTextView.setText("最少商品数量" + item.getMinimumItems());
        	} else if (AppGlobal.getInstance().getShop().getFreeShipping().equals("WEIGHT")) {
        		postageTextView.setText("最低重量" + item.getMinimumWeight());
        	}
        }
        
        return v;
	}

}
