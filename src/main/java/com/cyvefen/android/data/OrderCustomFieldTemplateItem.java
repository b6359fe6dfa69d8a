/*
 * Describes one custom field that orders can fill in: an id, a label and three "1"/"0" flags,
 * built either from server JSON or as a blank new template. Neither constructor reads options, so
 * callers attach them through getOptions or setOptions. The shop id is read last and optionally:
 * it stays null for new templates or when parsing stops early, and is "" when the JSON has no such
 * key.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A custom field that the order page asks for. The flags required, hideDelivery and hidePickup
 * hold "1" or "0".
 */
public class OrderCustomFieldTemplateItem implements Serializable {
    private String shopId;
    /**
     * Starts empty, and getOptions returns this same list, so callers add options in place;
     * setOptions swaps in another list.
     */
    private ArrayList<OrderCustomFieldTemplateOptionItem> options = new ArrayList<>();

    private String templateId;
    private String label;
    /**
     * Kept as text to be compared with "1". The JSON constructor copies whatever the server sends
     * without checking it.
     */
    private String required;
    private String hideDelivery;
    private String hidePickup;

    /**
     * A template not yet saved: id "0", an empty label and every flag "0". The option screens
     * read id "0" as not saved yet.
     */
    public OrderCustomFieldTemplateItem() {
        setTemplateId("0");
        setLabel("");
        setRequired("0");
        setHideDelivery("0");
        setHidePickup("0");
    }

    /**
     * Keys are read in order and the first missing one stops parsing, so a reply that holds
     * only "template_id" still gives the id.
     */
    public OrderCustomFieldTemplateItem(JSONObject jsonObject) {
        try {
            setTemplateId(jsonObject.getString("template_id"));
            setLabel(jsonObject.getString("label"));
            setRequired(jsonObject.getString("required"));
            setHideDelivery(jsonObject.getString("hide_delivery"));
            setHidePickup(jsonObject.getString("hide_pickup"));
            // optString gives "" for an absent key instead of throwing, so JSON without "shop_id"
            // still parses completely.
            setShopId(jsonObject.optString("shop_id"));
        } catch(Exception e) {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
        }
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getRequired() {
        return required;
    }

    public void setRequired(String required) {
        this.required = required;
    }

    public String getHideDelivery() {
        return hideDelivery;
    }

    public void setHideDelivery(String hideDelivery) {
        this.hideDelivery = hideDelivery;
    }

    public String getHidePickup() {
        return hidePickup;
    }

    public void setHidePickup(String hidePickup) {
        this.hidePickup = hidePickup;
    }

    public String getShopId() {
        return shopId;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public ArrayList<OrderCustomFieldTemplateOptionItem> getOptions() {
        return options;
    }

    public void setOptions(ArrayList<OrderCustomFieldTemplateOptionItem> options) {
        this.options = options;
    }
}
