/*
 * Parses a special offer for one item: an optional offer type, first-count, discount and nested
 * item. Anything absent or JSON null keeps its default of null, 0, 1 or null respectively.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class SpecialOfferItem implements Serializable {
    // Database fields
    private String itemId;
    private String offerType;
    private int includeFirst = 0;
    private double discount = 1;

    private ItemItem itemItem = null;


    public SpecialOfferItem(JSONObject jsonItem) {
        try {
            this.setItemId(jsonItem.getString("item_id"));

            // has() is also true for JSON null, and getString turns that into the text "null".
            // This check therefore skips null values as well as missing keys, and it also skips a
            // literal string "null".
            if (jsonItem.has("offer_type") && !jsonItem.getString("offer_type").equals("null")) {
                this.setOfferType(jsonItem.getString("offer_type"));
            }

            if (jsonItem.has("include_first") && !jsonItem.getString("include_first").equals("null")) {
                this.setIncludeFirst(jsonItem.getInt("include_first"));
            }

            if (jsonItem.has("discount") && !jsonItem.getString("discount").equals("null")) {
                this.setDiscount(jsonItem.getDouble("discount"));
            }

            // For an object value, getString returns its JSON text, which passes the check; a
            // non-object item value makes getJSONObject throw. Example:
            // {"item_id":"7","discount":null} keeps discount at 1 and itemItem null.
            if (jsonItem.has("item") && !jsonItem.getString("item").equals("null")) {
                this.setItemItem(new ItemItem(jsonItem.getJSONObject("item")));
            }
        } catch (Exception e) {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonItem + "\"");
        }
    }

    public double getDiscount() {
        return discount;
    }

    public int getIncludeFirst() {
        return includeFirst;
    }

    public String getItemId() {
        return itemId;
    }

    public ItemItem getItemItem() {
        return itemItem;
    }

    public String getOfferType() {
        return offerType;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public void setIncludeFirst(int includeFirst) {
        this.includeFirst = includeFirst;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setItemItem(ItemItem itemItem) {
        this.itemItem = itemItem;
    }

    public void setOfferType(String offerType) {
        this.offerType = offerType;
    }
}
