/*
 * Holds one special offer applied to a sale, parsed from JSON; PosSaleItem.getTaxes taxes its
 * discount by this object's own tax name and rate.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class PosSaleSpecialItem implements Serializable {
	private String offerType;
	private String itemName;
	private double discount;
	
	private String taxName;
	private double taxRate;
	
	/**
	 * Every key must be present, since getString throws on a missing one and stops parsing there.
	 * A value that is JSON null reads as the string "null" and is skipped, leaving that field null
	 * or 0. A tax_rate left at 0 means getTaxes ignores this special.
	 */
	public PosSaleSpecialItem(JSONObject jsonData) {
		try {
			if (!jsonData.getString("item_name").equals("null")) {
				setItemName(jsonData.getString("item_name"));
			}
			if (!jsonData.getString("offer_type").equals("null")) {
				setOfferType(jsonData.getString("offer_type"));
			}
			if (!jsonData.getString("discount").equals("null")) {
				setDiscount(jsonData.getDouble("discount"));
			}
			if (!jsonData.getString("tax_name").equals("null")) {
				setTaxName(jsonData.getString("tax_name"));
			}
			if (!jsonData.getString("tax_rate").equals("null")) {
				setTaxRate(jsonData.getDouble("tax_rate"));
			}
		} catch (Exception e) {
			Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonData + "\"");
		}
	}

	public double getDiscount() {
		return(discount);
	}
	
	public String getItemName() {
		return itemName;
	}

	public String getOfferType() {
		return(offerType);
	}

	public String getTaxName() {
		return(taxName);
	}

	public double getTaxRate() {
		return(taxRate);
	}

	public void setDiscount(double discount) {
		this.discount = discount;
	}
	
	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public void setOfferType(String offerType) {
		this.offerType = offerType;
	}

	public void setTaxName(String taxName) {
		this.taxName = taxName;
	}

	public void setTaxRate(double taxRate) {
		this.taxRate = taxRate;
	}
}
