/*
 * Holds a postage rule tied to a shop and a delivery region, read from JSON as two pairs of
 * numbers: base with basePostage, and additional with additionalPostage. The empty constructor
 * builds a placeholder rule. The JSON constructor fills all seven fields from required keys.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class WeightPostageItem implements Serializable
{
    private double additional;
    private double additionalPostage;
    private double base;
    private double basePostage;
    private String deliveryRegionId;
    private String shopId;
    private String weightPostageId;

    /**
     * Builds a default rule with both ids set to "0", base and additional set to 1, and both
     * postage values set to 0. shopId is left null.
     */
    public WeightPostageItem()
    {
        setWeightPostageId("0");
        setDeliveryRegionId("0");
        setBase(1);
        setBasePostage(0);
        setAdditional(1);
        setAdditionalPostage(0);
    }

    /**
     * Every key is required, and a failure stops parsing. Numeric fields not yet read stay at 0.0,
     * not the 1 that the empty constructor uses, and string fields not yet read stay null.
     * getDouble also accepts numeric strings.
     */
    public WeightPostageItem(JSONObject object)
    {
        try
        {
            setWeightPostageId(object.getString("weight_postage_id"));
            setShopId(object.getString("shop_id"));
            setDeliveryRegionId(object.getString("delivery_region_id"));
            setBase(object.getDouble("base"));
            setBasePostage(object.getDouble("base_postage"));
            setAdditional(object.getDouble("additional"));
            setAdditionalPostage(object.getDouble("additional_postage"));
        }
        catch (Exception ex)
        {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + object + "\"");
        }
    }

    public double getAdditional()
    {
        return additional;
    }

    public double getAdditionalPostage()
    {
        return additionalPostage;
    }

    public double getBase()
    {
        return base;
    }

    public double getBasePostage()
    {
        return basePostage;
    }

    public String getDeliveryRegionId()
    {
        return deliveryRegionId;
    }

    public String getShopId()
    {
        return shopId;
    }

    public String getWeightPostageId()
    {
        return weightPostageId;
    }

    public void setAdditional(double additional)
    {
        this.additional = additional;
    }

    public void setAdditionalPostage(double additionalPostage)
    {
        this.additionalPostage = additionalPostage;
    }

    public void setBase(double base)
    {
        this.base = base;
    }

    public void setBasePostage(double basePostage)
    {
        this.basePostage = basePostage;
    }

    public void setDeliveryRegionId(String deliveryRegionId)
    {
        this.deliveryRegionId = deliveryRegionId;
    }

    public void setShopId(String shopId)
    {
        this.shopId = shopId;
    }

    public void setWeightPostageId(String weightPostageId)
    {
        this.weightPostageId = weightPostageId;
    }
}
