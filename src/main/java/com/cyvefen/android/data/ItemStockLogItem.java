/*
 * Holds one entry of an item's stock history. The change and the resulting stock level are
 * doubles. The variation, entry type, associate id and log time are strings. The class is not
 * Serializable and can only be built from JSON.
 */
package com.cyvefen.android.data;

import android.util.Log;

import org.json.JSONObject;

public class ItemStockLogItem {
    
    private String itemStockLogId;
    private String itemId;
    private String itemVariation;
    /**
     * Holds 0.0 both when parsed as zero and when parsing stopped before this field. A zero
     * therefore does not by itself show that the record was parsed.
     */
    private double stockChange;
    private double stock;
    private String type;
    private String associateId;
    private String logTime;
    
    /**
     * getDouble takes numbers or numeric strings, so "-3" gives -3.0. For example, a missing
     * "item_variation" sets only itemStockLogId and itemId. stockChange and stock then stay 0.0
     * and the remaining strings stay null, with only a log line to show it.
     */
    public ItemStockLogItem(JSONObject jsonObject) {
        try {
            setItemStockLogId(jsonObject.getString("item_stock_log_id"));
            setItemId(jsonObject.getString("item_id"));
            setItemVariation(jsonObject.getString("item_variation"));
            setStockChange(jsonObject.getDouble("stock_change"));
            setStock(jsonObject.getDouble("stock"));
            setType(jsonObject.getString("type"));
            setAssociateId(jsonObject.getString("associate_id"));
            setLogTime(jsonObject.getString("log_time"));
        } catch(Exception e) {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
        }
    }

    public String getItemStockLogId() {
        return itemStockLogId;
    }

    public void setItemStockLogId(String itemStockLogId) {
        this.itemStockLogId = itemStockLogId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemVariation() {
        return itemVariation;
    }

    public void setItemVariation(String itemVariation) {
        this.itemVariation = itemVariation;
    }

    public double getStockChange() {
        return stockChange;
    }

    public void setStockChange(double stockChange) {
        this.stockChange = stockChange;
    }

    public double getStock() {
        return stock;
    }

    public void setStock(double stock) {
        this.stock = stock;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAssociateId() {
        return associateId;
    }

    public void setAssociateId(String associateId) {
        this.associateId = associateId;
    }

    public String getLogTime() {
        return logTime;
    }

    public void setLogTime(String logTime) {
        this.logTime = logTime;
    }
}
