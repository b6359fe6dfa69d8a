/*
 * Holds the name of a postage template owned by a shop. It is built either from JSON or as a blank
 * template for the shop currently held by AppGlobal.
 */
package com.cyvefen.android.data;

import android.util.Log;

import com.cyvefen.android.AppGlobal;

import java.io.Serializable;

import org.json.JSONObject;

public class ItemPostageTemplateItem implements Serializable {
    
    private String itemPostageTemplateId;
    private String shopId;
    private String templateName;
    
    /**
     * Requires AppGlobal.getInstance().getShop() to be non-null; otherwise this throws
     * NullPointerException. The blank template gets id "0" and an empty name, not null.
     */
    public ItemPostageTemplateItem() {
        setItemPostageTemplateId("0");
        setShopId(AppGlobal.getInstance().getShop().getShopId());
        setTemplateName("");
    }
    
    public ItemPostageTemplateItem(JSONObject jsonObject) {
        try {
            setItemPostageTemplateId(jsonObject.getString("item_postage_template_id"));
            setShopId(jsonObject.getString("shop_id"));
            setTemplateName(jsonObject.getString("template_name"));
        } catch(Exception e) {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
        }
    }

    public String getItemPostageTemplateId() {
        return itemPostageTemplateId;
    }

    public void setItemPostageTemplateId(String itemPostageTemplateId) {
        this.itemPostageTemplateId = itemPostageTemplateId;
    }

    public String getShopId() {
        return shopId;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }
}
