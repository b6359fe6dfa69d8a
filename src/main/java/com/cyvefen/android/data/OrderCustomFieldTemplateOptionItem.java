/*
 * Holds one option of an order custom field template, as an id and its value, built empty or from
 * a JSON object.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class OrderCustomFieldTemplateOptionItem implements Serializable {
    private String templateOptionId;
    private String optionValue;

    /**
     * Leaves both fields null, so they must be filled through the setters.
     */
    public OrderCustomFieldTemplateOptionItem() {
    }

    /**
     * Reads the id from "order_custom_field_template_option_id"; if that key is missing,
     * optionValue is never read and both fields stay null.
     */
    public OrderCustomFieldTemplateOptionItem(JSONObject jsonObject) {
        try {
            setTemplateOptionId(jsonObject.getString("order_custom_field_template_option_id"));
            setOptionValue(jsonObject.getString("option_value"));
        } catch (Exception ex) {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
        }
    }

    public String getOptionValue() {
        return optionValue;
    }

    public String getTemplateOptionId() {
        return templateOptionId;
    }

    public void setOptionValue(String optionValue) {
        this.optionValue = optionValue;
    }

    public void setTemplateOptionId(String templateOptionId) {
        this.templateOptionId = templateOptionId;
    }

}
