/*
 * Holds a shop's minimum order amount for one delivery region as a serializable value, built empty
 * or from a JSON object.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class MinimumOrderAmountItem implements Serializable {
    private String minimumOrderAmountId;
    private String shopId;
    private String deliveryRegionId;
    private double minimumAmount;

    /**
     * Both ids begin as "0"; shopId stays null and minimumAmount stays 0.0 until set.
     */
    public MinimumOrderAmountItem() {
        setMinimumOrderAmountId("0");
        setDeliveryRegionId("0");
    }

    /**
     * There are no null checks here, so a JSON null id is stored as the text "null", while a null
     * or missing minimum_amount throws and stays 0.0 after logging. A missing key ends the parse.
     * Because this constructor does not call the empty one, any id not reached stays null, not
     * "0".
     */
    public MinimumOrderAmountItem(JSONObject jsonObject) {
        try {
            setMinimumOrderAmountId(jsonObject.getString("minimum_order_amount_id"));
            setShopId(jsonObject.getString("shop_id"));
            setDeliveryRegionId(jsonObject.getString("delivery_region_id"));
            setMinimumAmount(jsonObject.getDouble("minimum_amount"));
        } catch (Exception ex) {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
        }
    }

    public String getDeliveryRegionId() {
        return deliveryRegionId;
    }

    public double getMinimumAmount() {
        return minimumAmount;
    }

    public String getMinimumOrderAmountId() {
        return minimumOrderAmountId;
    }

    public String getShopId() {
        return shopId;
    }

    public void setDeliveryRegionId(String deliveryRegionId) {
        this.deliveryRegionId = deliveryRegionId;
    }

    public void setMinimumAmount(double minimumAmount) {
        this.minimumAmount = minimumAmount;
    }

    public void setMinimumOrderAmountId(String minimumOrderAmountId) {
        this.minimumOrderAmountId = minimumOrderAmountId;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

}
