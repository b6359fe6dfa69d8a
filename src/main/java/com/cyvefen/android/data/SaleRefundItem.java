/*
 * Holds one refund on a sale, parsed from JSON, with its returned items as a list of
 * SaleRefundItemItem; PosSaleItem builds one per element of its refunds array.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SaleRefundItem implements Serializable {
	private String refundTime;
	private double refundAmount;
	private String notes;
	
	private ArrayList <SaleRefundItemItem> returnItems = new ArrayList<SaleRefundItemItem>();
	
	public SaleRefundItem(JSONObject jsonData) {
		try {
			// Return items are parsed before the other fields, so a failure on refund_time,
			// refund_amount or notes still keeps each item already added; without the key the list
			// stays empty.
			if (jsonData.has("return_items")) {
				JSONArray itemData = jsonData.getJSONArray("return_items");
				for (int i=0; i<itemData.length(); i++) {
					JSONObject itemObject = itemData.getJSONObject(i);
					SaleRefundItemItem item = new SaleRefundItemItem(itemObject);
					returnItems.add(item);
				}
			}
			setRefundTime(jsonData.getString("refund_time"));
			setRefundAmount(jsonData.getDouble("refund_amount"));
			setNotes(jsonData.getString("notes"));
		} catch (Exception e) {
			Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonData + "\"");
		}
	}

	public String getNotes() {
		return notes;
	}

	public double getRefundAmount() {
		return refundAmount;
	}

	public String getRefundTime() {
		return(refundTime);
	}

	public ArrayList<SaleRefundItemItem> getReturnItems() {
		return(returnItems);
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public void setRefundAmount(double amount) {
		refundAmount = amount;
	}

	public void setRefundTime(String refundTime) {
		this.refundTime = refundTime;
	}

	public void setReturnItems(ArrayList<SaleRefundItemItem> returnItems) {
		this.returnItems = returnItems;
	}
}
