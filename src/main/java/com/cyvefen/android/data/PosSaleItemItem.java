/*
 * Holds one sold line of a sale, parsed from a JSON object by the constructor, which reads every
 * key in order and logs instead of throwing, leaving later fields at null or 0 after a failure.
 * getLineTotal gives the price times quantity that PosSaleItem.getTaxes uses as the taxed amount,
 * paired with this line's tax name and rate.
 */
package com.cyvefen.android.data;

import android.util.Log;

import com.cyvefen.android.AppGlobal;

import java.io.Serializable;

import org.json.JSONObject;

public class PosSaleItemItem implements Serializable {
	private String itemName;
	private String itemVariation;
	private String sku;
	private double price;
	private double quantity;
	private int sellByWeight;

	private String taxName;
	private double taxRate;
	
	public PosSaleItemItem(JSONObject jsonData) {
		try {
			setItemName(jsonData.getString("item_name"));
			setItemVariation(jsonData.getString("item_variation"));
			setSku(jsonData.getString("sku"));
			setPrice(jsonData.getDouble("price"));
			// Quantity goes through AppGlobal.roundDoubleValue with argument 3 before it is
			// stored, the same as for refund return items.
			setQuantity(AppGlobal.roundDoubleValue(jsonData.getDouble("quantity"), 3));
			setSellByWeight(jsonData.getInt("sell_by_weight"));
			
			setTaxName(jsonData.getString("tax_name"));
			setTaxRate(jsonData.getDouble("tax_rate"));
		} catch (Exception e) {
			Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonData + "\"");
		}
	}

	public String getItemName() {
		return(itemName);
	}

	public String getItemVariation() {
		return(itemVariation);
	}

	/**
	 * Computed on each call from the stored fields with no rounding here: price 2.5 and quantity
	 * 1.25 give 3.125.
	 */
	public double getLineTotal(){
		return price * quantity;
	}

	public double getPrice() {
		return(price);
	}

	public double getQuantity() {
		return quantity;
	}

	public int getSellByWeight() {
		return(sellByWeight);
	}

	public String getSku() {
		return(sku);
	}

	public String getTaxName() {
		return(taxName);
	}

	public double getTaxRate() {
		return(taxRate);
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public void setItemVariation(String itemVariation) {
		this.itemVariation = itemVariation;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

	public void setSellByWeight(int sellByWeight) {
		this.sellByWeight = sellByWeight;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public void setTaxName(String taxName) {
		this.taxName = taxName;
	}

	public void setTaxRate(double taxRate) {
		this.taxRate = taxRate;
	}
}
