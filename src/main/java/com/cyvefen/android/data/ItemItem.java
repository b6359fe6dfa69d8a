/*
 * Holds one shop item with its variations, description sections and expiring entries, each built
 * from its JSON element by its own constructor. Images are attached later through setItemImages.
 * The no-argument constructor gives a blank new item whose ids and foreign keys are "0". The JSON
 * constructor copies keys in a fixed order and then derives a single description text from the
 * parsed sections. isItemOnSale checks expiry dates through AppGlobal.isDateAfterToday, using the
 * variations whenever there are any.
 */
package com.cyvefen.android.data;

import android.util.Log;

import com.cyvefen.android.AppGlobal;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemItem implements Serializable {
    /**
     * Starts as "" so that getItemState is not null for a new item or for JSON that fails before
     * this key is reached. optString also gives "" when the key is absent.
     */
    private String itemState = "";
    /**
     * Not read from a key of its own: the JSON constructor derives it from the description
     * sections. The no-argument constructor, or a parse that fails before that step, leaves it
     * null.
     */
    private String itemDescription;
    
    private String itemId;
    private String itemName;
    private String categoryId;
    private double price;
    private String posItemName;
    /**
     * Boxed, like posOnSalePrice, so that null can mean the JSON held no value. Unboxing a null
     * from getPosPrice into a double throws a NullPointerException.
     */
    private Double posPrice;
    private double onSalePrice;
    private String onSaleExpiryDate;
    private Double posOnSalePrice;
    private String posOnSaleExpiryDate;
    private String postage;
    private String postageTemplateId;
    private double weight;
    private double stock;
    private String lowStockThreshold;
    private String sku;
    private double purchasePrice;
    private String supplierId;
    private String shopTaxId;
    private String thumbnail;
    private String featured;
    private String popular;
    private String sellByWeight;
    private String suspended;
    private String freeshippingExcluded;
    private boolean itemDescriptionSupported;
    /**
     * The four lists start empty, and the getters hand out these same list objects, so changes
     * made through them change the item; the setters replace a whole list.
     */
    private ArrayList<ItemVariationItem> itemVariations = new ArrayList<>();
    private ArrayList<ItemDescriptionItem> itemDescriptionItems = new ArrayList<>();
    private ArrayList<ExpiringItemItem> expiringItems = new ArrayList<>();
    private ArrayList<ItemImageItem> itemImages = new ArrayList<>();
    
    public ItemItem() {
        // Ids and foreign keys start as "0" and the SKU, thumbnail and expiry date as "". The
        // prices, stock and weight stay 0, and itemName, postage, popular, suspended, the low
        // stock threshold and all pos fields stay null.
        setItemId("0");
        setCategoryId("0");
        setPostageTemplateId("0");
        setSku("");
        setSupplierId("0");
        setShopTaxId("0");
        setThumbnail("");
        setFeatured("0");
        setSellByWeight("0");
        setOnSaleExpiryDate("");
        // New items allow description sections. The JSON constructor allows them only when the key
        // holds exactly "1".
        setItemDescriptionSupported(true);
    }
    
    public ItemItem(JSONObject jsonObject) {
        // Keys are read in the order written, and the first missing or mistyped one jumps to the
        // catch. Fields after that point keep Java defaults, not the defaults of the no-argument
        // constructor: a reply missing "price" keeps categoryId but leaves postageTemplateId null
        // and itemDescriptionSupported false.
        try {
            setItemId(jsonObject.getString("item_id"));
            setItemName(jsonObject.getString("item_name"));
            setCategoryId(jsonObject.getString("category_id"));
            setPrice(jsonObject.getDouble("price"));
            // A JSON null reads as the text "null", so the four pos fields stay null in that case.
            // The keys themselves must still be present, or parsing stops.
            if (!jsonObject.getString("pos_item_name").equals("null")) {
                setPosItemName(jsonObject.getString("pos_item_name"));
            }
            if (!jsonObject.getString("pos_price").equals("null")) {
                setPosPrice(jsonObject.getDouble("pos_price"));
            }
            setOnSalePrice(jsonObject.getDouble("on_sale_price"));
            setOnSaleExpiryDate(jsonObject.getString("on_sale_expiry_date"));
            if (!jsonObject.getString("pos_on_sale_price").equals("null")) {
                setPosOnSalePrice(jsonObject.getDouble("pos_on_sale_price"));
            }
            if (!jsonObject.getString("pos_on_sale_expiry_date").equals("null")) {
                setPosOnSaleExpiryDate(jsonObject.getString("pos_on_sale_expiry_date"));
            }
            setPostage(jsonObject.getString("postage"));
            setPostageTemplateId(jsonObject.getString("postage_template_id"));
            setWeight(jsonObject.getDouble("weight"));
            setStock(jsonObject.getDouble("stock"));
            setLowStockThreshold(jsonObject.getString("low_stock_threshold"));
            setSku(jsonObject.getString("sku"));
            setPurchasePrice(jsonObject.getDouble("purchase_price"));
            setSupplierId(jsonObject.getString("supplier_id"));
            setShopTaxId(jsonObject.getString("shop_tax_id"));
            setThumbnail(jsonObject.getString("thumbnail"));
            setFeatured(jsonObject.getString("featured"));
            setPopular(jsonObject.getString("popular"));
            setSellByWeight(jsonObject.getString("sell_by_weight"));
            setSuspended(jsonObject.getString("suspended"));
            setFreeshippingExcluded(jsonObject.getString("freeshipping_excluded"));
            // Only the exact text "1" turns this on; "0", "true" or anything else leaves it false.
            setItemDescriptionSupported(jsonObject.getString("item_description_supported").equals("1"));
            // A missing array key, or an element that is not a JSON object, stops the whole parse.
            // The variations added before it are kept.
            JSONArray jsonItemVariations = jsonObject.getJSONArray("item_variations");
            for (int i = 0; i < jsonItemVariations.length(); i++) {
                itemVariations.add(new ItemVariationItem(jsonItemVariations.getJSONObject(i)));
            }
            JSONArray jsonItemDescriptionItems = jsonObject.getJSONArray("item_description_items");
            for (int i = 0; i < jsonItemDescriptionItems.length(); i++) {
                // ItemDescriptionItem catches its own parse errors, so a section missing keys is
                // still added, with null in the fields it did not reach.
                itemDescriptionItems.add(new ItemDescriptionItem(jsonItemDescriptionItems.getJSONObject(i)));
            }
            JSONArray jsonExpiringItems = jsonObject.getJSONArray("expiring_items");
            for (int i = 0; i < jsonExpiringItems.length(); i++) {
                expiringItems.add(new ExpiringItemItem(jsonExpiringItems.getJSONObject(i)));
            }
            // Read only after all three lists are built, so a failure in any list leaves the state
            // at its initial "".
            setItemState(jsonObject.optString("item_state"));
            // The oldest version's one description text: the current backend keeps it as the first text section.
            setItemDescription("");
            // The first section typed "text" wins, even if its text is empty; with no such section
            // the description stays "". Writing the literal first lets a section with a null
            // content type be skipped without an exception.
            for (ItemDescriptionItem section : itemDescriptionItems) {
                if ("text".equals(section.getContentType())) {
                    setItemDescription(section.getTextContent());
                    break;
                }
            }
        } catch(Exception e) {
            // The item is still handed to the caller, holding whatever was set before the failing
            // key.
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
        }
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getPosItemName() {
        return posItemName;
    }

    public void setPosItemName(String posItemName) {
        this.posItemName = posItemName;
    }

    public Double getPosPrice() {
        return posPrice;
    }

    public void setPosPrice(Double posPrice) {
        this.posPrice = posPrice;
    }

    public double getOnSalePrice() {
        return onSalePrice;
    }

    public void setOnSalePrice(double onSalePrice) {
        this.onSalePrice = onSalePrice;
    }

    public String getOnSaleExpiryDate() {
        return onSaleExpiryDate;
    }

    public void setOnSaleExpiryDate(String onSaleExpiryDate) {
        this.onSaleExpiryDate = onSaleExpiryDate;
    }

    public Double getPosOnSalePrice() {
        return posOnSalePrice;
    }

    public void setPosOnSalePrice(Double posOnSalePrice) {
        this.posOnSalePrice = posOnSalePrice;
    }

    public String getPosOnSaleExpiryDate() {
        return posOnSaleExpiryDate;
    }

    public void setPosOnSaleExpiryDate(String posOnSaleExpiryDate) {
        this.posOnSaleExpiryDate = posOnSaleExpiryDate;
    }

    public String getPostage() {
        return postage;
    }

    public void setPostage(String postage) {
        this.postage = postage;
    }

    public String getPostageTemplateId() {
        return postageTemplateId;
    }

    public void setPostageTemplateId(String postageTemplateId) {
        this.postageTemplateId = postageTemplateId;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public double getStock() {
        return stock;
    }

    public void setStock(double stock) {
        this.stock = stock;
    }

    public String getLowStockThreshold() {
        return lowStockThreshold;
    }

    public void setLowStockThreshold(String lowStockThreshold) {
        this.lowStockThreshold = lowStockThreshold;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public double getPurchasePrice() {
        return purchasePrice;
    }

    public void setPurchasePrice(double purchasePrice) {
        this.purchasePrice = purchasePrice;
    }

    public String getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(String supplierId) {
        this.supplierId = supplierId;
    }

    public String getShopTaxId() {
        return shopTaxId;
    }

    public void setShopTaxId(String shopTaxId) {
        this.shopTaxId = shopTaxId;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getFeatured() {
        return featured;
    }

    public void setFeatured(String featured) {
        this.featured = featured;
    }

    public String getPopular() {
        return popular;
    }

    public void setPopular(String popular) {
        this.popular = popular;
    }

    public String getSellByWeight() {
        return sellByWeight;
    }

    public void setSellByWeight(String sellByWeight) {
        this.sellByWeight = sellByWeight;
    }

    public String getSuspended() {
        return suspended;
    }

    public void setSuspended(String suspended) {
        this.suspended = suspended;
    }

    public String getFreeshippingExcluded() {
        return freeshippingExcluded;
    }

    public void setFreeshippingExcluded(String freeshippingExcluded) {
        this.freeshippingExcluded = freeshippingExcluded;
    }

    public boolean isItemDescriptionSupported() {
        return itemDescriptionSupported;
    }

    public void setItemDescriptionSupported(boolean itemDescriptionSupported) {
        this.itemDescriptionSupported = itemDescriptionSupported;
    }

    /**
     * Returns the live list that isItemOnSale walks, so adding or removing variations here changes
     * the on-sale result.
     */
    public ArrayList<ItemVariationItem> getItemVariations() {
        return itemVariations;
    }

    public void setItemVariations(ArrayList<ItemVariationItem> itemVariations) {
        this.itemVariations = itemVariations;
    }

    /**
     * Returns the live list. Changing sections afterwards does not update itemDescription, which
     * is derived only once, in the JSON constructor.
     */
    public ArrayList<ItemDescriptionItem> getItemDescriptionItems() {
        return itemDescriptionItems;
    }

    public void setItemDescriptionItems(ArrayList<ItemDescriptionItem> itemDescriptionItems) {
        this.itemDescriptionItems = itemDescriptionItems;
    }

    public ArrayList<ExpiringItemItem> getExpiringItems() {
        return expiringItems;
    }

    public void setExpiringItems(ArrayList<ExpiringItemItem> expiringItems) {
        this.expiringItems = expiringItems;
    }

    /**
     * The only way images enter an item, since the JSON constructor reads no image key.
     */
    public ArrayList<ItemImageItem> getItemImages() {
        return itemImages;
    }

    public void setItemImages(ArrayList<ItemImageItem> itemImages) {
        this.itemImages = itemImages;
    }

    /**
     * On sale while the on-sale expiry date is after today; with variations, while any
     * variation's is.
     */
    public boolean isItemOnSale() {
        // With at least one variation, the item's own onSaleExpiryDate is never looked at, so a
        // later date on the item alone does not make it on sale.
        if (itemVariations.size() > 0) {
            for (ItemVariationItem itemVariationItem : itemVariations) {
                if (AppGlobal.isDateAfterToday(itemVariationItem.getOnSaleExpiryDate())) {
                    return true;
                }
            }
            return false;
        }
        return AppGlobal.isDateAfterToday(onSaleExpiryDate);
    }

    public String getItemState() {
        return itemState;
    }

    public void setItemState(String itemState) {
        this.itemState = itemState;
    }

    public String getItemDescription() {
        return itemDescription;
    }

    public void setItemDescription(String itemDescription) {
        this.itemDescription = itemDescription;
    }
}
