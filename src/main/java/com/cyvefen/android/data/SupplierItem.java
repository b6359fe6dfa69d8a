/*
 * Carries one supplier's details: id, business and contact names, contact number, email, website,
 * address and notes. The JSONObject constructor reads them from a server reply in that order, and
 * the no-argument constructor with the setters builds one by hand. Every value, including the
 * contact number, is kept as a string.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class SupplierItem implements Serializable {
    
    /**
     * Read first from "supplier_id", so a reply without it leaves every field null.
     */
    private String supplierId;
    private String businessName;
    private String contactName;
    private String contactNumber;
    private String email;
    private String website;
    private String address;
    private String notes;
    
    /**
     * Leaves every field null for callers that fill it in through the setters.
     */
    public SupplierItem() {
        
    }
    
    /**
     * All eight keys are required and read in order, and the first missing one ends parsing. A
     * reply without "website" keeps the id, names, number and email but leaves website, address
     * and notes null. The failure is logged, not thrown.
     */
    public SupplierItem(JSONObject jsonObject) {
        try {
            setSupplierId(jsonObject.getString("supplier_id"));
            setBusinessName(jsonObject.getString("business_name"));
            setContactName(jsonObject.getString("contact_name"));
            setContactNumber(jsonObject.getString("contact_number"));
            setEmail(jsonObject.getString("email"));
            setWebsite(jsonObject.getString("website"));
            setAddress(jsonObject.getString("address"));
            setNotes(jsonObject.getString("notes"));
        } catch(Exception e) {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
        }
    }

    public String getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(String supplierId) {
        this.supplierId = supplierId;
    }

    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }
}
