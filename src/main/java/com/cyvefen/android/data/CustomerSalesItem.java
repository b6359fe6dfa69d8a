/*
 * Holds one customer's name, email and sales total, either copied from one JSON object of a report
 * or filled in by callers through the setters. The two strings are kept exactly as sent, and the
 * total is read with getDouble.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One customer's total online sales in a report.
 */
public class CustomerSalesItem implements Serializable {

    private String customerName;
    private String customerEmail;
    /**
     * Stays 0.0 when parsing stops before "amount", so a zero total can also come from an entry
     * that was missing a key.
     */
    private double amount;

    /**
     * Leaves every field at its default for callers that fill it in through the setters.
     */
    public CustomerSalesItem() {

    }

    public CustomerSalesItem(JSONObject jsonObject) {
        // A missing key stops parsing there, so later fields keep their defaults and no
        // exception reaches the caller.
        try {
            setCustomerName(jsonObject.getString("customer_name"));
            setCustomerEmail(jsonObject.getString("customer_email"));
            setAmount(jsonObject.getDouble("amount"));
        } catch(Exception e) {
            // The log line holds the whole JSON text, so it shows which of the three keys was
            // absent.
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
        }
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerEmail() {
        return customerEmail;
    }

    public void setCustomerEmail(String customerEmail) {
        this.customerEmail = customerEmail;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }
}
