/*
 * Holds one entry of a customer's point log, parsed from JSON. Every field, including the point
 * value and the balance, is kept as a string. Unlike most of the data items here, it does not
 * implement Serializable, and it can only be built from JSON.
 */
package com.cyvefen.android.data;

import android.util.Log;

import org.json.JSONObject;

public class CustomerPointLogItem {
    
    private String customerPointLogId;
    private String shopCustomerId;
    private String pointValue;
    private String balance;
    private String notes;
    private String type;
    private String associateId;
    private String logTime;
    
    /**
     * Parsing stops at the first missing key. For example, without "notes", the id, customer id,
     * point value and balance are set, while notes, type, associateId and logTime stay null. A
     * JSON number such as 120 is stored as "120", so any arithmetic on pointValue or balance needs
     * the caller to parse the text.
     */
    public CustomerPointLogItem(JSONObject jsonObject) {
        try {
            setCustomerPointLogId(jsonObject.getString("customer_point_log_id"));
            setShopCustomerId(jsonObject.getString("shop_customer_id"));
            setPointValue(jsonObject.getString("point_value"));
            setBalance(jsonObject.getString("balance"));
            setNotes(jsonObject.getString("notes"));
            setType(jsonObject.getString("type"));
            setAssociateId(jsonObject.getString("associate_id"));
            setLogTime(jsonObject.getString("log_time"));
        } catch(Exception e) {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
        }
    }

    public String getCustomerPointLogId() {
        return customerPointLogId;
    }

    public void setCustomerPointLogId(String customerPointLogId) {
        this.customerPointLogId = customerPointLogId;
    }

    public String getShopCustomerId() {
        return shopCustomerId;
    }

    public void setShopCustomerId(String shopCustomerId) {
        this.shopCustomerId = shopCustomerId;
    }

    public String getPointValue() {
        return pointValue;
    }

    public void setPointValue(String pointValue) {
        this.pointValue = pointValue;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAssociateId() {
        return associateId;
    }

    public void setAssociateId(String associateId) {
        this.associateId = associateId;
    }

    public String getLogTime() {
        return logTime;
    }

    public void setLogTime(String logTime) {
        this.logTime = logTime;
    }
}
