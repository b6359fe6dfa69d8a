/*
 * Holds one line of the list of items to prepare: the item's name, variation and SKU, plus a map
 * from order status to the quantity ordered under that status. It has no parser, so callers build
 * it empty and fill it through the setters and the map that getItemQuantity returns.
 */
package com.cyvefen.android.data;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One item to prepare for outstanding orders, by item name and variation. itemQuantity maps an
 * order status to the quantity (a Double) ordered in orders of that status.
 */
public class OrderItemItem implements Serializable {

    private String itemName;
    private String itemVariation;
    private String sku;

    /**
     * Created with the object and never replaced, because there is no setter. Any value put in it
     * must be Serializable, or serializing the object fails.
     */
    private HashMap<String, Object> itemQuantity = new HashMap<String, Object>();

    /**
     * Leaves the texts null and the quantity map empty until they are filled in.
     */
    public OrderItemItem() {

    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getItemVariation() {
        return itemVariation;
    }

    public void setItemVariation(String itemVariation) {
        this.itemVariation = itemVariation;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    /**
     * The map itself, so callers add to the quantities in place.
     */
    public HashMap<String, Object> getItemQuantity() {
        return itemQuantity;
    }
}
