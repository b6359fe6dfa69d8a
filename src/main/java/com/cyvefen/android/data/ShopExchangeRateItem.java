/*
 * Holds one exchange rate from one currency to another for a shop, either parsed from JSON or
 * built empty and filled through the setters.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class ShopExchangeRateItem implements Serializable {
    private double rate;
    private String fromCurrency;
    private String shopExchangeRateId;
    private String shopId;
    private String toCurrency;

    /**
     * Leaves every string null and the rate at 0.0 until the setters are called.
     */
    public ShopExchangeRateItem() {}

    /**
     * Keys are read in order with the rate last, so a failure anywhere leaves the rate at 0.0; the
     * whole object is logged and no exception reaches the caller.
     */
    public ShopExchangeRateItem(JSONObject jsonData) {
        try {
            setShopExchangeRateId(jsonData.getString("shop_exchange_rate_id"));
            setShopId(jsonData.getString("shop_id"));
            setFromCurrency(jsonData.getString("from_currency"));
            setToCurrency(jsonData.getString("to_currency"));
            setRate(jsonData.getDouble("rate"));
        } catch (Exception e) {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonData + "\"");
        }
    }

    public double getRate() {
        return rate;
    }

    public String getFromCurrency() {
        return fromCurrency;
    }

    public String getShopExchangeRateId() {
        return shopExchangeRateId;
    }

    public String getShopId() {
        return shopId;
    }

    public String getToCurrency() {
        return toCurrency;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public void setFromCurrency(String fromCurrency) {
        this.fromCurrency = fromCurrency;
    }

    public void setShopExchangeRateId(String shopExchangeRateId) {
        this.shopExchangeRateId = shopExchangeRateId;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public void setToCurrency(String toCurrency) {
        this.toCurrency = toCurrency;
    }
}
