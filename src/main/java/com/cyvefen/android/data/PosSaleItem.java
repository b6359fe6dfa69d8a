/*
 * Holds one point-of-sale sale parsed from a JSON object: header values, tax settings, and lists
 * of line items, specials and refunds, each built by its own class's JSON constructor. The
 * constructor fills fields through the setters in key order and logs instead of throwing on bad
 * input, so an object is always returned. getTaxes reads the parsed items, the specials and the
 * sale-level discount, and groups their tax by name and rate into a new list on each call. getTax
 * does the per-amount arithmetic using the sale's tax rule.
 */
package com.cyvefen.android.data;

import android.util.Log;

import com.cyvefen.android.AppGlobal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class PosSaleItem implements Serializable {
	private String salePrintTime;
	private String saleNumber;
	private double discount;
	private double amount;
	private String paymentMethod;

	private String currency;
	private String taxRule;
	private String taxName;
	private double taxRate;
	
	/**
	 * Starts empty so callers and getTaxes get an empty list, not null, when parsing stops early
	 * or a key is absent; setItems and setSpecials replace these lists outright.
	 */
	private ArrayList <PosSaleItemItem> items = new ArrayList<PosSaleItemItem>();
	private ArrayList <PosSaleSpecialItem> specials = new ArrayList<PosSaleSpecialItem>();
	private ArrayList <SaleRefundItem> refunds = new ArrayList<SaleRefundItem>();
	
	/**
	 * On a parse failure, fields read before the failing key keep their values and later ones keep
	 * their defaults. If the failure comes before setItems, items stays empty.
	 */
	public PosSaleItem(JSONObject jsonData) {
		try {
			setSalePrintTime(jsonData.getString("sale_print_time"));
			setSaleNumber(jsonData.getString("sale_number"));
			setDiscount(jsonData.getDouble("discount"));
			setAmount(jsonData.getDouble("amount"));
			setPaymentMethod(jsonData.getString("payment_method"));
			
			setCurrency(jsonData.getString("currency"));
			setTaxRule(jsonData.getString("tax_rule"));
			setTaxName(jsonData.getString("tax_name"));
			setTaxRate(jsonData.getDouble("tax_rate"));
			
			ArrayList <PosSaleItemItem> itemList = new ArrayList<PosSaleItemItem>();
			// getString returns "null" for a JSON null value, so this skips both a missing key and
			// an explicit null; any other non-array value makes getJSONArray throw into the catch
			// below.
			if (jsonData.has("items") && !jsonData.getString("items").equals("null")) {
				JSONArray itemData = jsonData.getJSONArray("items");
				for (int i=0; i<itemData.length(); i++) {
					JSONObject itemObject = itemData.getJSONObject(i);
					// PosSaleItemItem catches its own errors, so a malformed element is still
					// added with whatever fields it managed to read.
					PosSaleItemItem item = new PosSaleItemItem(itemObject);
					itemList.add(item);
				}
			}
			
			// Called even when the key is absent, so items becomes a fresh empty list in that
			// case.
			setItems(itemList);
			
			// Unlike items, specials is replaced only when the key holds a value; otherwise the
			// field's initial empty list stays.
			if (jsonData.has("specials") && !jsonData.getString("specials").equals("null")) {
				ArrayList <PosSaleSpecialItem> specialList = new ArrayList<PosSaleSpecialItem>();
				JSONArray specialData = jsonData.getJSONArray("specials");
				for (int i=0; i<specialData.length(); i++) {
					JSONObject specialObject = specialData.getJSONObject(i);
					PosSaleSpecialItem special = new PosSaleSpecialItem(specialObject);
					specialList.add(special); 
				}
				setSpecials(specialList);
			}
			
			// Refunds are appended directly to the field's list; a present key must hold an array,
			// since a null or other value makes getJSONArray throw into the catch below.
			if (jsonData.has("refunds")) {
				JSONArray refundData = jsonData.getJSONArray("refunds");
				for (int i=0; i<refundData.length(); i++) {
					JSONObject refundObject = refundData.getJSONObject(i);
					SaleRefundItem refund = new SaleRefundItem(refundObject);
					refunds.add(refund);
				}
			}
		} catch (Exception e) {
			Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonData + "\"");
		}
	}
	
	/**
	 * Builds one PosSaleTaxItem per distinct pair of tax name and tax rate, summing the tax of
	 * every item line, then every special, then the sale-level discount. Rates are compared with
	 * ==, so they must parse to the same double to merge. Example with ITEM_PRICE_EXCLUDE_TAX: two
	 * "VAT" 0.2 lines with totals 10 and 5 give 2 and 1, which become one VAT 0.2 entry of 3, each
	 * part first passed through AppGlobal.getShopMoneyDecimalValue with the sale's currency.
	 */
	public ArrayList <PosSaleTaxItem> getTaxes() {
		ArrayList <PosSaleTaxItem> taxes = new ArrayList<PosSaleTaxItem>();
		
		for(PosSaleItemItem itemItem : items) {
			// Lines with a zero or negative rate contribute nothing and create no entry.
			if(itemItem.getTaxRate() > 0) {
				PosSaleTaxItem taxItem = null;
				for(PosSaleTaxItem tax : taxes) {
					if(tax.getTaxName().equals(itemItem.getTaxName()) && tax.getTaxRate() == itemItem.getTaxRate()) {
						taxItem = tax;
						
						break;
					}
				}
				
				// A new entry is added only when this line's tax is positive; if it is not, a
				// later line with the same name and rate can still create the entry.
				if(taxItem == null) {
					double tax = 0;
					
					tax += AppGlobal.getShopMoneyDecimalValue(getCurrency(), getTax(itemItem.getLineTotal(), itemItem.getTaxRate(), getTaxRule()));
					
					if(tax > 0) {
						taxItem = new PosSaleTaxItem();
						taxItem.setTaxName(itemItem.getTaxName());
						taxItem.setTaxRate(itemItem.getTaxRate());
						taxItem.setTax(tax);
						
						taxes.add(taxItem);
					}
				} else {
					// For an existing entry the line's tax is added whatever its sign, so the
					// total can fall; entries that end at zero or below are dropped at the end.
					taxItem.setTax(taxItem.getTax() + AppGlobal.getShopMoneyDecimalValue(getCurrency(), getTax(itemItem.getLineTotal(), itemItem.getTaxRate(), getTaxRule())));
				}
			}
		}
		
		for(PosSaleSpecialItem specialItem : specials) {
			if(specialItem.getTaxRate() > 0) {
				PosSaleTaxItem taxItem = null;
				for(PosSaleTaxItem tax : taxes) {
					if(tax.getTaxName().equals(specialItem.getTaxName()) && tax.getTaxRate() == specialItem.getTaxRate()){
						taxItem = tax;
						
						break;
					}
				}
				
				if(taxItem == null) {
					double tax = 0;
					
					// A special's discount is the taxed base instead of a line total; the grouping
					// and creation rules match the item loop above.
					tax += AppGlobal.getShopMoneyDecimalValue(getCurrency(), getTax(specialItem.getDiscount(), specialItem.getTaxRate(), getTaxRule()));
					
					if(tax > 0) {
						taxItem = new PosSaleTaxItem();
						taxItem.setTaxName(specialItem.getTaxName());
						taxItem.setTaxRate(specialItem.getTaxRate());
						taxItem.setTax(tax);
						
						taxes.add(taxItem);
					}
				} else {
					taxItem.setTax(taxItem.getTax() + AppGlobal.getShopMoneyDecimalValue(getCurrency(), getTax(specialItem.getDiscount(), specialItem.getTaxRate(), getTaxRule())));
				}
			}
		}
		
		// Finds the entry whose name and rate equal the sale's own tax settings, so the sale-level
		// discount tax merges into it instead of adding a second entry with the same key.
		PosSaleTaxItem overallTaxItem = null;
		for(PosSaleTaxItem tax : taxes) {
			if(tax.getTaxName().equals(getTaxName()) && tax.getTaxRate() == getTaxRate()){
				overallTaxItem = tax;
				
				break;
			}
		}
		
		double overallTax = 0;
		if(overallTaxItem != null) {
			overallTax = overallTaxItem.getTax();
		}
		
		// The sale-level discount is taxed at the sale's rate and rule and added to the matched
		// entry's total; with a rate of 0 only the matched total is carried forward.
		if(taxRate > 0) {
			overallTax += AppGlobal.getShopMoneyDecimalValue(getCurrency(), getTax(getDiscount(), getTaxRate(), getTaxRule()));
		}
		
		// A positive combined total is written back to the matched entry or appended as a new one.
		if(overallTax > 0) {
			if(overallTaxItem != null) {
				overallTaxItem.setTax(overallTax);
			} else {
				PosSaleTaxItem taxItem = new PosSaleTaxItem();
				taxItem.setTaxName(getTaxName());
				taxItem.setTaxRate(getTaxRate());
				taxItem.setTax(overallTax);
				
				taxes.add(taxItem);
			}
		}
		
		// Walks from the end so a removal does not shift entries still to be checked, dropping any
		// entry whose summed tax is zero or negative.
		for(int i=taxes.size()-1; i>=0; i--) {
			PosSaleTaxItem tax = taxes.get(i);
			
			if(tax.getTax() <= 0) {
				taxes.remove(tax);
			}
		}
		
		return(taxes);
	}
	
	/**
	 * taxRate is a fraction, as 1 + taxRate shows. The included rule extracts tax already inside
	 * subtotal: 110 at 0.10 gives 110 - 110/1.1 = 10. The excluded rule adds it on top: 100 at
	 * 0.10 gives 10. Any other rule gives 0, so such a sale reports no taxes. taxRule must not be
	 * null, since equals is called on it.
	 */
	private double getTax(double subtotal, double taxRate, String taxRule) {
		if(taxRule.equals("ITEM_PRICE_INCLUDE_TAX")) {
			return(subtotal - (subtotal / (1 + taxRate)));
		} else if(taxRule.equals("ITEM_PRICE_EXCLUDE_TAX")) {
			return(subtotal * taxRate);
		} else {
			return(0);
		}
	}

	public double getAmount() {
		return(amount);
	}

	public String getCurrency() {
		return(currency);
	}

	public double getDiscount() {
		return(discount);
	}

	public ArrayList<PosSaleItemItem> getItems() {
		return(items);
	}

	public String getPaymentMethod() {
		return(paymentMethod);
	}

	public ArrayList<SaleRefundItem> getRefunds() {
		return(refunds);
	}

	public String getSaleNumber() {
		return(saleNumber);
	}

	public String getSalePrintTime() {
		return(salePrintTime);
	}

	public ArrayList<PosSaleSpecialItem> getSpecials() {
		return(specials);
	}

	public String getTaxName() {
		return(taxName);
	}

	public double getTaxRate() {
		return(taxRate);
	}

	public String getTaxRule() {
		return taxRule;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setDiscount(double discount) {
		this.discount = discount;
	}

	public void setItems(ArrayList<PosSaleItemItem> items) {
		this.items = items;
	}

	public void setPaymentMethod(String paymentMethod) {
		this.paymentMethod = paymentMethod;
	}

	public void setRefunds(ArrayList<SaleRefundItem> refunds) {
		this.refunds = refunds;
	}

	public void setSaleNumber(String saleNumber) {
		this.saleNumber = saleNumber;
	}

	public void setSalePrintTime(String salePrintTime) {
		this.salePrintTime = salePrintTime;
	}

	public void setSpecials(ArrayList<PosSaleSpecialItem> specials) {
		this.specials = specials;
	}

	public void setTaxName(String taxName) {
		this.taxName = taxName;
	}

	public void setTaxRate(double taxRate) {
		this.taxRate = taxRate;
	}

	public void setTaxRule(String taxRule) {
		this.taxRule = taxRule;
	}
}
