/*
 * Holds one variation of an item (price, point-of-sale pricing, sale dates, postage, weight, stock
 * and SKU) as a serializable value object. It can be built empty or from a JSON object. The JSON
 * constructor reads the keys one after another through the setters and skips any whose value reads
 * back as the text "null", so those fields keep their defaults. Any org.json exception ends the
 * parse early and is only logged, so a caller can get a partly filled instance with no signal
 * other than the log line.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class ItemVariationItem implements Serializable {
    private String itemVariationId;
    private String itemId;
    private String variationValue;
    private String imageName;
    private double price;
    private String sku;
    /**
     * Boxed so that null can mean no point-of-sale price was given, whereas the plain double price
     * falls back to 0.0 when absent.
     */
    private Double posPrice = null;
    private double onSalePrice;
    /**
     * Stays null unless the JSON gives a non-null pos_on_sale_price, unlike onSalePrice, which
     * falls back to 0.0.
     */
    private Double posOnSalePrice = null;
    private String onSaleExpiryDate;
    private String posOnSaleExpiryDate = null;
    private String postage;
    private String postageTemplateId;
    private double weight;
    private double stock;
    private String lowStockThreshold;
    private double purchasePrice;

    /**
     * Starts with the variation id "0" rather than null; every other reference field stays null
     * and every primitive stays 0.0 until set.
     */
    public ItemVariationItem() {
        setItemVariationId("0");
    }

    /**
     * Fields are read in a fixed order, and org.json's getString throws when a key is missing, so
     * a gap stops the rest. For example, with no "postage" key the item keeps its ids, prices and
     * sale dates, but postage, template id, weight, stock, threshold, sku and purchase price stay
     * at their defaults.
     */
    public ItemVariationItem(JSONObject jsonObject) {
        try {
            // getString returns a JSON null as the text "null", so this test skips both a JSON
            // null and a real string "null", leaving the field unset.
            if (!jsonObject.getString("item_variation_id").equals("null")) {
                setItemVariationId(jsonObject.getString("item_variation_id"));
            }
            if (!jsonObject.getString("item_id").equals("null")) {
                setItemId(jsonObject.getString("item_id"));
            }
            if (!jsonObject.getString("variation_value").equals("null")) {
                setVariationValue(jsonObject.getString("variation_value"));
            }
            if (!jsonObject.getString("image_name").equals("null")) {
                setImageName(jsonObject.getString("image_name"));
            }
            // getDouble also accepts a numeric string, so "12.50" becomes 12.5; any other text
            // throws and jumps to the catch.
            if (!jsonObject.getString("price").equals("null")) {
                setPrice(jsonObject.getDouble("price"));
            }
            if (!jsonObject.getString("pos_price").equals("null")) {
                setPosPrice(jsonObject.getDouble("pos_price"));
            }
            if (!jsonObject.getString("on_sale_price").equals("null")) {
                setOnSalePrice(jsonObject.getDouble("on_sale_price"));
            }
            if (!jsonObject.getString("pos_on_sale_price").equals("null")) {
                setPosOnSalePrice(jsonObject.getDouble("pos_on_sale_price"));
            }
            if (!jsonObject.getString("on_sale_expiry_date").equals("null")) {
                setOnSaleExpiryDate(jsonObject.getString("on_sale_expiry_date"));
            }
            if (!jsonObject.getString("pos_on_sale_expiry_date").equals("null")) {
                setPosOnSaleExpiryDate(jsonObject.getString("pos_on_sale_expiry_date"));
            }
            if (!jsonObject.getString("postage").equals("null")) {
                setPostage(jsonObject.getString("postage"));
            }
            if (!jsonObject.getString("postage_template_id").equals("null")) {
                setPostageTemplateId(jsonObject.getString("postage_template_id"));
            }
            if (!jsonObject.getString("weight").equals("null")) {
                setWeight(jsonObject.getDouble("weight"));
            }
            if (!jsonObject.getString("stock").equals("null")) {
                setStock(jsonObject.getDouble("stock"));
            }
            if (!jsonObject.getString("low_stock_threshold").equals("null")) {
                setLowStockThreshold(jsonObject.getString("low_stock_threshold"));
            }
            if (!jsonObject.getString("sku").equals("null")) {
                setSku(jsonObject.getString("sku"));
            }
            // Unlike the keys above, purchase_price may be missing and then stays 0.0, because
            // only the key's presence is checked here.
            if (jsonObject.has("purchase_price")) {
                setPurchasePrice(jsonObject.getDouble("purchase_price"));
            }
        } catch (Exception ex) {
            // The whole object is written to the log on failure. The exception itself is dropped,
            // and the constructor still returns normally.
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
        }
    }

    public String getImageName() {
        return imageName;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemVariationId() {
        return itemVariationId;
    }

    public String getLowStockThreshold() {
        return lowStockThreshold;
    }

    public String getOnSaleExpiryDate() {
        return onSaleExpiryDate;
    }

    public double getOnSalePrice() {
        return onSalePrice;
    }

    public String getPosOnSaleExpiryDate() {
        return posOnSaleExpiryDate;
    }

    /**
     * May return null, so unboxing the result into a double without a check throws
     * NullPointerException.
     */
    public Double getPosOnSalePrice() {
        return posOnSalePrice;
    }

    public Double getPosPrice() {
        return posPrice;
    }

    public String getPostage() {
        return postage;
    }

    public String getPostageTemplateId() {
        return postageTemplateId;
    }

    public double getPrice() {
        return price;
    }

    public double getPurchasePrice() {
        return purchasePrice;
    }

    public String getSku() {
        return sku;
    }

    public double getStock() {
        return stock;
    }

    public String getVariationValue() {
        return variationValue;
    }

    public double getWeight() {
        return weight;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setItemVariationId(String itemVariationId) {
        this.itemVariationId = itemVariationId;
    }

    public void setLowStockThreshold(String lowStockThreshold) {
        this.lowStockThreshold = lowStockThreshold;
    }

    public void setOnSaleExpiryDate(String onSaleExpiryDate) {
        this.onSaleExpiryDate = onSaleExpiryDate;
    }

    public void setOnSalePrice(double onSalePrice) {
        this.onSalePrice = onSalePrice;
    }

    public void setPosOnSaleExpiryDate(String posOnSaleExpiryDate) {
        this.posOnSaleExpiryDate = posOnSaleExpiryDate;
    }

    public void setPosOnSalePrice(Double posOnSalePrice) {
        this.posOnSalePrice = posOnSalePrice;
    }

    public void setPosPrice(Double posPrice) {
        this.posPrice = posPrice;
    }

    public void setPostage(String postage) {
        this.postage = postage;
    }

    public void setPostageTemplateId(String postageTemplateId) {
        this.postageTemplateId = postageTemplateId;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setPurchasePrice(double purchasePrice) {
        this.purchasePrice = purchasePrice;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setStock(double stock) {
        this.stock = stock;
    }

    public void setVariationValue(String variationValue) {
        this.variationValue = variationValue;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

}
