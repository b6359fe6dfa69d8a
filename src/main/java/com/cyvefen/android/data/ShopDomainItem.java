/*
 * Holds a shop domain record parsed from JSON, where only the id key is required.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class ShopDomainItem implements Serializable {
	private String shopDomainId;
	private String domain;
	
	public ShopDomainItem(JSONObject jsonData) {
		try {
			setShopDomainId(jsonData.getString("shop_domain_id"));
			
			// domain stays null when the key is absent; a JSON null value is stored as the string
			// "null".
			if (jsonData.has("domain")) {
				setDomain(jsonData.getString("domain"));
			}
		} catch (Exception e) {
			Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonData + "\"");
		}
	}

	public String getDomain() {
		return domain;
	}
	
	public String getShopDomainId() {
		return(shopDomainId);
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}
	
	public void setShopDomainId(String shopDomainId) {
		this.shopDomainId = shopDomainId;
	}
}
