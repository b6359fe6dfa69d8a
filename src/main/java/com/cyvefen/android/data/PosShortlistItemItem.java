/*
 * Holds one entry of a point-of-sale shortlist parsed from JSON, with every value, position
 * included, kept as a string.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class PosShortlistItemItem implements Serializable {
	private String posItemName;
	private String itemId;
	private String itemName;
	private String posShortlistItemId;
	private String position;
	
	/**
	 * The ids and position are required keys; the two names are optional and become "" when
	 * missing or JSON null, so their getters return non-null once parsing has reached them. A
	 * failure on position, read last, leaves only position null.
	 */
	public PosShortlistItemItem(JSONObject jsonData) {
		try {
			setPosShortlistItemId(jsonData.getString("pos_shortlist_item_id"));
			setItemId(jsonData.getString("item_id"));
			
			if(jsonData.has("item_name") && !jsonData.getString("item_name").equals("null")) {
				setItemName(jsonData.getString("item_name"));
			} else {
				setItemName("");
			}

			if(jsonData.has("pos_item_name") && !jsonData.getString("pos_item_name").equals("null")) {
				setPosItemName(jsonData.getString("pos_item_name"));
			} else {
				setPosItemName("");
			}
			
			setPosition(jsonData.getString("position"));
		} catch (Exception e) {
			Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonData + "\"");
		}
	}

	public String getItemId() {
		return itemId;
	}
	
	public String getItemName() {
		return itemName;
	}
	
	public String getPosItemName() {
		return(posItemName);
	}

	public String getPosShortlistItemId() {
		return posShortlistItemId;
	}

	public String getPosition() {
		return position;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}
	
	public void setItemName(String itemName) {
		this.itemName = itemName;
	}
	
	public void setPosItemName(String posItemName) {
		this.posItemName = posItemName;
	}

	public void setPosShortlistItemId(String posShortlistItemId) {
		this.posShortlistItemId = posShortlistItemId;
	}

	public void setPosition(String position) {
		this.position = position;
	}
}
