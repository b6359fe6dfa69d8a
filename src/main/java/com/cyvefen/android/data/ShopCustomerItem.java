/*
 * Carries a shop's record of one customer: its ids, contact details, membership number, points,
 * notes and, when the server sends it, a temporary password. The JSONObject constructor reads the
 * required keys in order, then the optional temporary password and customer id. The no-argument
 * constructor and the setters build a record by hand. Every value, points included, is kept as a
 * string.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class ShopCustomerItem implements Serializable {
    /**
     * Set last with optString. It is an empty string when "customer_id" is absent, but null when
     * parsing stopped on an earlier missing key.
     */
    private String customerId;
    
    /**
     * Read first from "shop_customer_id", so a reply without it leaves every field null.
     */
    private String shopCustomerId;
    private String customerEmail;
    private String customerName;
    private String customerPhone;
    private String membershipNumber;
    /**
     * Kept as text, because getString turns a numeric value such as 120 into "120". Callers parse
     * it before doing sums.
     */
    private String points;
    private String notes;
    /**
     * Null unless the reply carried "customer_temporary_password" and parsing reached it.
     */
    private String customerTemporaryPassword;
    
    public ShopCustomerItem() {
        
    }
    
    public ShopCustomerItem(JSONObject jsonObject) {
        try {
            setShopCustomerId(jsonObject.getString("shop_customer_id"));
            setCustomerEmail(jsonObject.getString("customer_email"));
            setCustomerName(jsonObject.getString("customer_name"));
            setCustomerPhone(jsonObject.getString("customer_phone"));
            setMembershipNumber(jsonObject.getString("membership_number"));
            setPoints(jsonObject.getString("points"));
            setNotes(jsonObject.getString("notes"));
            // The has check lets replies without a temporary password go on to the customer id
            // instead of stopping here.
            if (jsonObject.has("customer_temporary_password")) {
                setCustomerTemporaryPassword(jsonObject.getString("customer_temporary_password"));
            }
            // optString gives an empty string, not an exception, when "customer_id" is missing.
            setCustomerId(jsonObject.optString("customer_id"));
        } catch(Exception e) {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
        }
    }

    public String getShopCustomerId() {
        return shopCustomerId;
    }

    public void setShopCustomerId(String shopCustomerId) {
        this.shopCustomerId = shopCustomerId;
    }

    public String getCustomerEmail() {
        return customerEmail;
    }

    public void setCustomerEmail(String customerEmail) {
        this.customerEmail = customerEmail;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerPhone() {
        return customerPhone;
    }

    public void setCustomerPhone(String customerPhone) {
        this.customerPhone = customerPhone;
    }

    public String getMembershipNumber() {
        return membershipNumber;
    }

    public void setMembershipNumber(String membershipNumber) {
        this.membershipNumber = membershipNumber;
    }

    public String getPoints() {
        return points;
    }

    public void setPoints(String points) {
        this.points = points;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getCustomerTemporaryPassword() {
        return customerTemporaryPassword;
    }

    public void setCustomerTemporaryPassword(String customerTemporaryPassword) {
        this.customerTemporaryPassword = customerTemporaryPassword;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }
}
