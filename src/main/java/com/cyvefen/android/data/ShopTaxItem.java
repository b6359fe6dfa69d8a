/*
 * Parses one tax entry (an id, a shop id, a name and a numeric rate) from JSON. All four keys are
 * required and read in that order.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class ShopTaxItem implements Serializable {
    // Database fields
    private String shopTaxId;
    private String shopId;
    private String taxName;
    /**
     * This is a primitive, so it stays 0.0 if parsing stops before tax_rate.
     */
    private double taxRate;

    public ShopTaxItem() {

    }

    public ShopTaxItem(JSONObject jsonShopTax) {
        try {
            this.setShopTaxId(jsonShopTax.getString("shop_tax_id"));
            this.setShopId(jsonShopTax.getString("shop_id"));
            this.setTaxName(jsonShopTax.getString("tax_name"));
            // getDouble accepts a number or a numeric string. Otherwise it throws, and the
            // exception is logged with the other three fields already set.
            this.setTaxRate(jsonShopTax.getDouble("tax_rate"));
        } catch (Exception e) {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonShopTax + "\"");
        }
    }

    public String getShopId() {
        return shopId;
    }

    public String getShopTaxId() {
        return shopTaxId;
    }

    public String getTaxName() {
        return taxName;
    }

    public double getTaxRate() {
        return taxRate;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public void setShopTaxId(String shopTaxId) {
        this.shopTaxId = shopTaxId;
    }

    public void setTaxName(String taxName) {
        this.taxName = taxName;
    }

    public void setTaxRate(double taxRate) {
        this.taxRate = taxRate;
    }
}
