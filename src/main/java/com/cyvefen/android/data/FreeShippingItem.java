/*
 * Holds a free-shipping rule for a shop and a delivery region. It has up to three optional
 * thresholds: amount, item count and weight. Each threshold is a boxed Double, so null means "not
 * set" as distinct from a real zero.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class FreeShippingItem implements Serializable {
    
    private String freeShippingId;
    private String shopId;
    private String deliveryRegionId;
    /**
     * Null when the key is missing or holds JSON null; 0.0 would be a genuine zero threshold.
     */
    private Double minimumAmount = null;
    private Double minimumItems = null;
    private Double minimumWeight = null;
    
    /**
     * The blank rule gets ids "0", a null shopId and all thresholds null.
     */
    public FreeShippingItem() {
        setFreeShippingId("0");
        setDeliveryRegionId("0");
    }
    
    public FreeShippingItem(JSONObject jsonObject) {
        try {
            setFreeShippingId(jsonObject.getString("free_shipping_id"));
            setShopId(jsonObject.getString("shop_id"));
            setDeliveryRegionId(jsonObject.getString("delivery_region_id"));
            // The "null" text test is needed because getString on a JSON null returns the text
            // "null". getDouble on that value would throw and abort the remaining thresholds. For
            // example, {"minimum_amount": null, "minimum_items": 3} leaves minimumAmount null and
            // sets minimumItems to 3.0. A non-numeric threshold still throws, leaving it and any
            // later thresholds null.
            if (jsonObject.has("minimum_amount") && !jsonObject.getString("minimum_amount").equals("null")) {
                setMinimumAmount(jsonObject.getDouble("minimum_amount"));
            }
            if (jsonObject.has("minimum_items") && !jsonObject.getString("minimum_items").equals("null")) {
                setMinimumItems(jsonObject.getDouble("minimum_items"));
            }
            if (jsonObject.has("minimum_weight") && !jsonObject.getString("minimum_weight").equals("null")) {
                setMinimumWeight(jsonObject.getDouble("minimum_weight"));
            }
        } catch(Exception e) {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
        }
    }

    public String getFreeShippingId() {
        return freeShippingId;
    }

    public void setFreeShippingId(String freeShippingId) {
        this.freeShippingId = freeShippingId;
    }

    public String getShopId() {
        return shopId;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public String getDeliveryRegionId() {
        return deliveryRegionId;
    }

    public void setDeliveryRegionId(String deliveryRegionId) {
        this.deliveryRegionId = deliveryRegionId;
    }

    public Double getMinimumAmount() {
        return minimumAmount;
    }

    public void setMinimumAmount(Double minimumAmount) {
        this.minimumAmount = minimumAmount;
    }

    public Double getMinimumItems() {
        return minimumItems;
    }

    public void setMinimumItems(Double minimumItems) {
        this.minimumItems = minimumItems;
    }

    public Double getMinimumWeight() {
        return minimumWeight;
    }

    public void setMinimumWeight(Double minimumWeight) {
        this.minimumWeight = minimumWeight;
    }
}
