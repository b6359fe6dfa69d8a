/*
 * Holds one line of an order (item name, SKU, variation, thumbnail, quantity, price and tax) as a
 * serializable value read from a JSON object. Each key is read through its setter and skipped when
 * getString gives the text "null", so JSON nulls leave strings null and numbers 0.0. Any org.json
 * exception stops the parse and is only logged, so an instance may be partly filled.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class OrderDetailItem implements Serializable {

    private String orderDetailId;
    private String orderId;
    private String orderTime;
    private String shopId;
    /**
     * Stored as the raw text from the JSON, not parsed into a boolean or number.
     */
    private String sellByWeight;
    private String itemName;
    private String itemSKU;
    private String itemVariation;
    private String itemThumbnail;
    /**
     * A double, so fractional quantities such as 0.75 survive parsing instead of being truncated.
     */
    private double quantity;
    private double price;
    private double taxRate;
    private String taxName;

    /**
     * Keys are read in a different order from the field declarations. For example, if "item_sku"
     * is absent, getString throws there, so item name, thumbnail, quantity, sell_by_weight and
     * variation are set, but price, tax name and tax rate stay null or 0.0. There is no JSON-free
     * constructor, so every instance comes from this parse.
     */
    public OrderDetailItem(JSONObject jsonObject) {
        try {
            if (!jsonObject.getString("order_detail_id").equals("null")) {
                setOrderDetailId(jsonObject.getString("order_detail_id"));
            }
            if (!jsonObject.getString("order_id").equals("null")) {
                setOrderId(jsonObject.getString("order_id"));
            }
            if (!jsonObject.getString("order_time").equals("null")) {
                setOrderTime(jsonObject.getString("order_time"));
            }
            if (!jsonObject.getString("shop_id").equals("null")) {
                setShopId(jsonObject.getString("shop_id"));
            }
            if (!jsonObject.getString("item_name").equals("null")) {
                setItemName(jsonObject.getString("item_name"));
            }
            if (!jsonObject.getString("item_thumbnail").equals("null")) {
                setItemThumbnail(jsonObject.getString("item_thumbnail"));
            }
            // The "null" test uses getString, but the value is then read with getDouble, which
            // takes a number or a numeric string such as "2" and throws on other text, ending the
            // parse.
            if (!jsonObject.getString("quantity").equals("null")) {
                setQuantity(jsonObject.getDouble("quantity"));
            }
            if (!jsonObject.getString("sell_by_weight").equals("null")) {
                setSellByWeight(jsonObject.getString("sell_by_weight"));
            }
            if (!jsonObject.getString("item_variation").equals("null")) {
                setItemVariation(jsonObject.getString("item_variation"));
            }
            if (!jsonObject.getString("item_sku").equals("null")) {
                setItemSKU(jsonObject.getString("item_sku"));
            }
            if (!jsonObject.getString("price").equals("null")) {
                setPrice(jsonObject.getDouble("price"));
            }
            if (!jsonObject.getString("tax_name").equals("null")) {
                setTaxName(jsonObject.getString("tax_name"));
            }
            // Read last, so any earlier failure leaves taxRate at 0.0; the value is kept as given,
            // with no check on its range.
            if (!jsonObject.getString("tax_rate").equals("null")) {
                setTaxRate(jsonObject.getDouble("tax_rate"));
            }
        } catch (Exception ex) {
            // Only the JSON text is logged. The exception is discarded, and the constructor
            // returns normally.
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
        }
    }

    public String getItemName() {
        return itemName;
    }

    public String getItemSKU() {
        return itemSKU;
    }

    public String getItemThumbnail() {
        return itemThumbnail;
    }

    public String getItemVariation() {
        return itemVariation;
    }

    public String getOrderDetailId() {
        return orderDetailId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOrderTime() {
        return orderTime;
    }

    public double getPrice() {
        return price;
    }

    public double getQuantity() {
        return quantity;
    }

    public String getSellByWeight() {
        return sellByWeight;
    }

    public String getShopId() {
        return shopId;
    }

    public String getTaxName() {
        return taxName;
    }

    public double getTaxRate() {
        return taxRate;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public void setItemSKU(String itemSKU) {
        this.itemSKU = itemSKU;
    }

    public void setItemThumbnail(String itemThumbnail) {
        this.itemThumbnail = itemThumbnail;
    }

    public void setItemVariation(String itemVariation) {
        this.itemVariation = itemVariation;
    }

    public void setOrderDetailId(String orderDetailId) {
        this.orderDetailId = orderDetailId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setOrderTime(String orderTime) {
        this.orderTime = orderTime;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public void setSellByWeight(String sellByWeight) {
        this.sellByWeight = sellByWeight;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public void setTaxName(String taxName) {
        this.taxName = taxName;
    }

    public void setTaxRate(double taxRate) {
        this.taxRate = taxRate;
    }
}
