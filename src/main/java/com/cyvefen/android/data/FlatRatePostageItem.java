/*
 * Holds a flat postage charge for one shop and delivery region, with the amount as a double. The
 * no-argument constructor creates a blank entry, and the JSON constructor reads one from a JSON
 * object.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class FlatRatePostageItem implements Serializable {
    
    private String flatRatePostageId;
    private String shopId;
    private String deliveryRegionId;
    private double postage;
    
    /**
     * The id and region start as "0", while shopId stays null and postage stays 0.0 until set.
     */
    public FlatRatePostageItem() {
        setFlatRatePostageId("0");
        setDeliveryRegionId("0");
    }
    
    public FlatRatePostageItem(JSONObject jsonObject) {
        try {
            setFlatRatePostageId(jsonObject.getString("flat_rate_postage_id"));
            setShopId(jsonObject.getString("shop_id"));
            setDeliveryRegionId(jsonObject.getString("delivery_region_id"));
            // getDouble accepts a number or a numeric string, so "4.50" gives 4.5. A non-numeric
            // value throws, is logged, and leaves postage at 0.0.
            setPostage(jsonObject.getDouble("postage"));
        } catch(Exception e) {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
        }
    }

    public String getFlatRatePostageId() {
        return flatRatePostageId;
    }

    public void setFlatRatePostageId(String flatRatePostageId) {
        this.flatRatePostageId = flatRatePostageId;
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

    public double getPostage() {
        return postage;
    }

    public void setPostage(double postage) {
        this.postage = postage;
    }
}
