/*
 * Holds a delivery region: its id, the id of the shop it belongs to, and its name. All three are
 * strings parsed from JSON, and the class is Serializable.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class DeliveryRegionItem implements Serializable {
    
    private String deliveryRegionId;
    private String shopId;
    private String regionName;
    
    /**
     * This is the only constructor, so every instance comes from JSON. If a key is missing, the
     * fields after it stay null and the error is only logged.
     */
    public DeliveryRegionItem(JSONObject jsonObject) {
        try {
            setDeliveryRegionId(jsonObject.getString("delivery_region_id"));
            setShopId(jsonObject.getString("shop_id"));
            setRegionName(jsonObject.getString("region_name"));
        } catch(Exception e) {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
        }
    }

    public String getDeliveryRegionId() {
        return deliveryRegionId;
    }

    public void setDeliveryRegionId(String deliveryRegionId) {
        this.deliveryRegionId = deliveryRegionId;
    }

    public String getShopId() {
        return shopId;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public String getRegionName() {
        return regionName;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }
}
