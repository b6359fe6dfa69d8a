/*
 * Plain data record built either from a server JSON object or field by field through the setters.
 * All three values are kept as text, the dialling number included.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A country as the phone form lists it: its code, name and dialling number.
 */
public class CountryNumberItem implements Serializable {

    private String countryCode;
    private String countryName;
    private String countryNumber;

    /**
     * Leaves every field null for callers that fill it in through the setters.
     */
    public CountryNumberItem() {

    }

    public CountryNumberItem(JSONObject jsonObject) {
        // A missing key stops parsing there, so later fields keep their defaults and no
        // exception reaches the caller.
        try {
            // getString turns numeric JSON values into text, so a dialling number sent as a number
            // still loads.
            setCountryCode(jsonObject.getString("country_code"));
            setCountryName(jsonObject.getString("country_name"));
            setCountryNumber(jsonObject.getString("country_number"));
        } catch(Exception e) {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
        }
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getCountryNumber() {
        return countryNumber;
    }

    public void setCountryNumber(String countryNumber) {
        this.countryNumber = countryNumber;
    }
}
