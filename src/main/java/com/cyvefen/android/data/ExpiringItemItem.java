/*
 * Holds an item that has an expiry date and an alert date in a shop, with notes. It is parsed from
 * JSON together with the nested "item" object, which is built into its own ItemItem. The dates are
 * kept as the raw strings from the JSON.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class ExpiringItemItem implements Serializable {
    
    private String expiringItemId;
    private String itemId;
    private String shopId;
    private String expiryDate;
    private String alertDate;
    private String notes;
    
    /**
     * Stays null when the JSON lacked a usable "item" object, so callers must check it before use.
     */
    private ItemItem itemItem;
    
    /**
     * The nested "item" is read last. A missing or non-object "item", including JSON null, makes
     * getJSONObject throw after the six flat fields are already set. An exception thrown while
     * building the ItemItem lands in this same catch.
     */
    public ExpiringItemItem(JSONObject jsonObject) {
        try {
            setExpiringItemId(jsonObject.getString("expiring_item_id"));
            setItemId(jsonObject.getString("item_id"));
            setShopId(jsonObject.getString("shop_id"));
            setExpiryDate(jsonObject.getString("expiry_date"));
            setAlertDate(jsonObject.getString("alert_date"));
            setNotes(jsonObject.getString("notes"));
            setItemItem(new ItemItem(jsonObject.getJSONObject("item")));
        } catch(Exception e) {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
        }
    }

    public String getExpiringItemId() {
        return expiringItemId;
    }

    public void setExpiringItemId(String expiringItemId) {
        this.expiringItemId = expiringItemId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getShopId() {
        return shopId;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getAlertDate() {
        return alertDate;
    }

    public void setAlertDate(String alertDate) {
        this.alertDate = alertDate;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public ItemItem getItemItem() {
        return itemItem;
    }

    public void setItemItem(ItemItem itemItem) {
        this.itemItem = itemItem;
    }
}
