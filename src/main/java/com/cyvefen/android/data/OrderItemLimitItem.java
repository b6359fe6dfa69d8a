/*
 * Carries one quantity limit for an item or an item variation. The JSONObject constructor reads it
 * from a server reply, and the setters build one by hand. Every value, the limit included, is kept
 * as a string, so callers that compare quantities must parse quantityLimit themselves.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The most of one item, or one of its variations, that an order may hold.
 */
public class OrderItemLimitItem implements Serializable {

    private String orderItemLimitId;
    private String itemVariation;
    /**
     * Kept as text, because getString turns a numeric JSON value such as 5 into "5". Callers parse
     * it before comparing.
     */
    private String quantityLimit;
    private String itemName;

    /**
     * Leaves every field null for callers that fill it in through the setters.
     */
    public OrderItemLimitItem() {

    }

    /**
     * Keys are read in order and the first missing one stops parsing, so a reply that holds
     * only "order_item_limit_id" still gives the id. "item_name" comes last.
     */
    public OrderItemLimitItem(JSONObject jsonObject) {
        try {
            setOrderItemLimitId(jsonObject.getString("order_item_limit_id"));
            setItemVariation(jsonObject.getString("item_variation"));
            setQuantityLimit(jsonObject.getString("quantity_limit"));
            setItemName(jsonObject.getString("item_name"));
        } catch(Exception e) {
            // Only logged, and the half-filled object is still returned. A non-null id therefore
            // does not show that the later fields were read.
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
        }
    }

    public String getOrderItemLimitId() {
        return orderItemLimitId;
    }

    public void setOrderItemLimitId(String orderItemLimitId) {
        this.orderItemLimitId = orderItemLimitId;
    }

    public String getItemVariation() {
        return itemVariation;
    }

    public void setItemVariation(String itemVariation) {
        this.itemVariation = itemVariation;
    }

    public String getQuantityLimit() {
        return quantityLimit;
    }

    public void setQuantityLimit(String quantityLimit) {
        this.quantityLimit = quantityLimit;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }
}
