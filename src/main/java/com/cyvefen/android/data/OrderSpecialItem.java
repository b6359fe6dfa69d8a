/*
 * Carries the name of a special applied to an order and the discount it gave. The JSONObject
 * constructor builds it from a server reply, or the setters build it by hand.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A special offer applied to an order, with the discount it gave.
 */
public class OrderSpecialItem implements Serializable {

    private String itemName;
    /**
     * Stays 0 when "discount" is missing or is not a number, so a failed parse looks like a
     * special that gave no discount.
     */
    private double discount;

    /**
     * Leaves every field at its default for callers that fill it in through the setters.
     */
    public OrderSpecialItem() {

    }

    public OrderSpecialItem(JSONObject jsonObject) {
        // A missing key stops parsing there, so later fields keep their defaults and no
        // exception reaches the caller.
        try {
            setItemName(jsonObject.getString("item_name"));
            setDiscount(jsonObject.getDouble("discount"));
        } catch(Exception e) {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
        }
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }
}
