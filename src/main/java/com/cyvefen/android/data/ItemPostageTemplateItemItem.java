/*
 * Holds one per-region line of a postage template: the template and delivery region it belongs to,
 * plus two pairs of values. The pairs are base with basePostage and additional with
 * additionalPostage. base and additional are strings and both postages are doubles. No postage is
 * computed here; the class only stores the values.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class ItemPostageTemplateItemItem implements Serializable {
    
    private String itemPostageTemplateItemId;
    private String itemPostageTemplateId;
    private String deliveryRegionId;
    private String base;
    private double basePostage;
    private String additional;
    private double additionalPostage;
    
    /**
     * Only deliveryRegionId is preset, to "0". Both ids and the base and additional strings stay
     * null and both postages stay 0.0, so code building a new line must set them.
     */
    public ItemPostageTemplateItemItem() {
        setDeliveryRegionId("0");
    }
    
    /**
     * Keys are read in order. For example, if "base_postage" is missing or not numeric, the four
     * fields before it are set, basePostage and additionalPostage stay 0.0, and additional stays
     * null. getDouble also accepts numeric strings, so "2" gives 2.0.
     */
    public ItemPostageTemplateItemItem(JSONObject jsonObject) {
        try {
            setItemPostageTemplateItemId(jsonObject.getString("item_postage_template_item_id"));
            setItemPostageTemplateId(jsonObject.getString("item_postage_template_id"));
            setDeliveryRegionId(jsonObject.getString("delivery_region_id"));
            setBase(jsonObject.getString("base"));
            setBasePostage(jsonObject.getDouble("base_postage"));
            setAdditional(jsonObject.getString("additional"));
            setAdditionalPostage(jsonObject.getDouble("additional_postage"));
        } catch(Exception e) {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
        }
    }

    public String getItemPostageTemplateItemId() {
        return itemPostageTemplateItemId;
    }

    public void setItemPostageTemplateItemId(String itemPostageTemplateItemId) {
        this.itemPostageTemplateItemId = itemPostageTemplateItemId;
    }

    public String getItemPostageTemplateId() {
        return itemPostageTemplateId;
    }

    public void setItemPostageTemplateId(String itemPostageTemplateId) {
        this.itemPostageTemplateId = itemPostageTemplateId;
    }

    public String getDeliveryRegionId() {
        return deliveryRegionId;
    }

    public void setDeliveryRegionId(String deliveryRegionId) {
        this.deliveryRegionId = deliveryRegionId;
    }

    public String getBase() {
        return base;
    }

    public void setBase(String base) {
        this.base = base;
    }

    public double getBasePostage() {
        return basePostage;
    }

    public void setBasePostage(double basePostage) {
        this.basePostage = basePostage;
    }

    public String getAdditional() {
        return additional;
    }

    public void setAdditional(String additional) {
        this.additional = additional;
    }

    public double getAdditionalPostage() {
        return additionalPostage;
    }

    public void setAdditionalPostage(double additionalPostage) {
        this.additionalPostage = additionalPostage;
    }
}
