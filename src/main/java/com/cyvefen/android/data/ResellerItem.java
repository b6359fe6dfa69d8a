/*
 * Holds a reseller record parsed from JSON, keeping commission rate and balance as the strings
 * getString returns instead of numbers.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class ResellerItem implements Serializable {
	private String resellerId;
	private String userId;
	private String commissionRate;
	private String balance;

	/**
	 * All four keys are required and read in order; the first missing one stops parsing, logs the
	 * whole object and leaves that field and every later one null.
	 */
	public ResellerItem(JSONObject jsonData) {
		try {
			setResellerId(jsonData.getString("reseller_id"));
			setUserId(jsonData.getString("user_id"));
			setCommissionRate(jsonData.getString("commission_rate"));
			setBalance(jsonData.getString("balance"));
		} catch (Exception e) {
			Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonData + "\"");
		}
	}

	public String getBalance() {
		return balance;
	}

	public String getCommissionRate() {
		return commissionRate;
	}
	
	public String getResellerId() {
		return resellerId;
	}

	public String getUserId() {
		return userId;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}
	
	public void setCommissionRate(String commissionRate) {
		this.commissionRate = commissionRate;
	}
	
	public void setResellerId(String resellerId) {
		this.resellerId = resellerId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
