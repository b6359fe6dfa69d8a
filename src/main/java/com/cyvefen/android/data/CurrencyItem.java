/*
 * A currency record read from a server JSON object. AppGlobal searches these records by code for
 * display names and symbols. Parsing stops at the first missing key, logs the object, and leaves
 * that field and the ones after it null.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class CurrencyItem implements Serializable {
    
    private String currencyCode;
    private String currencyName;
    private String country;
    private String currencySymbol;
    
    public CurrencyItem() {
        
    }
    
    public CurrencyItem(JSONObject jsonObject) {
        try {
            // The code is read first, so any record that parses at all has one; getCurrencyByCode
            // matches this value exactly and case-sensitively.
            setCurrencyCode(jsonObject.getString("currency_code"));
            setCurrencyName(jsonObject.getString("currency_name"));
            setCountry(jsonObject.getString("country"));
            // Read last, so a missing symbol leaves only this field null, and prices in this
            // currency are then shown without a symbol.
            setCurrencySymbol(jsonObject.getString("currency_symbol"));
        } catch(Exception e) {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
        }
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }
}
