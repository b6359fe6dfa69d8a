/*
 * Carries one order's value for a custom field as four strings. OrderItem's JSON constructor
 * builds one for each element of "custom_fields", or callers fill one through the setters. Nothing
 * is converted or checked.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The value an order holds for one custom field.
 */
public class OrderCustomFieldItem implements Serializable {

    private String fieldId;
    private String orderId;
    private String label;
    /**
     * Held as text whatever the field holds; a JSON number or boolean comes through getString in
     * its text form.
     */
    private String value;

    /**
     * Leaves every field null for callers that fill it in through the setters.
     */
    public OrderCustomFieldItem() {

    }

    public OrderCustomFieldItem(JSONObject jsonObject) {
        // A missing key stops parsing there, so later fields keep their defaults and no
        // exception reaches the caller.
        try {
            setFieldId(jsonObject.getString("field_id"));
            setOrderId(jsonObject.getString("order_id"));
            setLabel(jsonObject.getString("label"));
            setValue(jsonObject.getString("value"));
        } catch(Exception e) {
            // The log shows the whole object, so it reveals which of the four keys was missing.
            // The item is still added by OrderItem.
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
        }
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
