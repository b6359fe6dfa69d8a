/*
 * Carries one stock request between two shops and its item lines. It is built by hand while a
 * request is being made, or from a server reply. The JSONObject constructor fills the line list
 * first, turning each element of "items" into a StockRequestItemItem, then reads the header keys
 * in order. The line list is created with the object and handed out by getItems, so changes made
 * through it change the request's own lines.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A request for stock from one shop to another, with its item lines. status is PENDING,
 * REJECTED, COMPLETED or CANCELED.
 */
public class StockRequestItem implements Serializable {

    /**
     * Null on a request built with the no-argument constructor until it is set.
     */
    private String stockRequestId;
    private String fromShopId;
    private String fromShopName;
    private String toShopId;
    private String toShopName;
    private String status;
    /**
     * Starts empty, not null, so a request being made has no notes until they are set.
     */
    private String notes = "";
    private String createTime;

    /**
     * Never null, because it is created with the object and never replaced. getItems therefore
     * always returns a list, which is empty when the reply had no "items".
     */
    private ArrayList<StockRequestItemItem> items = new ArrayList<StockRequestItemItem>();

    /**
     * A request being made: no lines, empty notes and every other field null.
     */
    public StockRequestItem() {

    }

    /**
     * The item lines are parsed first, from "items" when present, so a reply that holds only the
     * lines still gives them. The other keys are read in order and the first missing one stops
     * parsing, so a reply that holds only "stock_request_id" still gives the id.
     */
    public StockRequestItem(JSONObject jsonObject) {
        try {
            if (jsonObject.has("items")) {
                // getJSONArray throws when "items" is present but not an array. That also skips
                // the header keys and leaves them null.
                JSONArray itemData = jsonObject.getJSONArray("items");
                for (int i=0; i<itemData.length(); i++) {
                    // getJSONObject throws when an element is not an object. The lines before it
                    // stay in the list, while later lines and every header key are lost.
                    items.add(new StockRequestItemItem(itemData.getJSONObject(i)));
                }
            }
            setStockRequestId(jsonObject.getString("stock_request_id"));
            setFromShopId(jsonObject.getString("from_shop_id"));
            setFromShopName(jsonObject.getString("from_shop_name"));
            setToShopId(jsonObject.getString("to_shop_id"));
            setToShopName(jsonObject.getString("to_shop_name"));
            setStatus(jsonObject.getString("status"));
            // Replaces the empty default only when parsing reaches this line. A reply missing
            // "notes" keeps the notes empty and leaves createTime null.
            setNotes(jsonObject.getString("notes"));
            setCreateTime(jsonObject.getString("create_time"));
        } catch(Exception e) {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
        }
    }

    public String getStockRequestId() {
        return stockRequestId;
    }

    public void setStockRequestId(String stockRequestId) {
        this.stockRequestId = stockRequestId;
    }

    public String getFromShopId() {
        return fromShopId;
    }

    public void setFromShopId(String fromShopId) {
        this.fromShopId = fromShopId;
    }

    public String getFromShopName() {
        return fromShopName;
    }

    public void setFromShopName(String fromShopName) {
        this.fromShopName = fromShopName;
    }

    public String getToShopId() {
        return toShopId;
    }

    public void setToShopId(String toShopId) {
        this.toShopId = toShopId;
    }

    public String getToShopName() {
        return toShopName;
    }

    public void setToShopName(String toShopName) {
        this.toShopName = toShopName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    /**
     * The list itself, so callers add, replace and remove lines in place.
     */
    public ArrayList<StockRequestItemItem> getItems() {
        return items;
    }
}
