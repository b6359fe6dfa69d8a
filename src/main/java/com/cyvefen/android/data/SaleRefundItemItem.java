/*
 * Holds one returned item of a refund, parsed from JSON; unlike PosShortlistItemItem, the item id
 * is read and stored as an int.
 */
package com.cyvefen.android.data;

import android.util.Log;

import com.cyvefen.android.AppGlobal;

import java.io.Serializable;

import org.json.JSONObject;

public class SaleRefundItemItem implements Serializable {
	private int itemId;
	private String itemName;
	private String itemVariation;
	private double quantity;
	
	public SaleRefundItemItem(JSONObject jsonData) {
		try {
			setItemId(jsonData.getInt("item_id"));
			setItemName(jsonData.getString("item_name"));
			setItemVariation(jsonData.getString("item_variation"));
			// Quantity is passed through AppGlobal.roundDoubleValue with argument 3, as
			// PosSaleItemItem does, so sold and returned quantities are handled alike.
			setQuantity(AppGlobal.roundDoubleValue(jsonData.getDouble("quantity"), 3));
		} catch (Exception e) {
			Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonData + "\"");
		}
	}

	public int getItemId() {
		return itemId;
	}

	public String getItemName() {
		return(itemName);
	}
	
	public String getItemVariation() {
		return(itemVariation);
	}
	
	public double getQuantity() {
		return(quantity);
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}
	
	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public void setItemVariation(String itemVariation) {
		this.itemVariation = itemVariation;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}
}
