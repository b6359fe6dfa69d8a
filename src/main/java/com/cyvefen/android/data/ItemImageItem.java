/*
 * Holds one image of an item: its own id, the item id and the image name read from JSON, plus an
 * imageReloaded flag that callers set. ItemItem keeps a list of these, and only its setter fills
 * that list.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class ItemImageItem implements Serializable {
    
    private String itemImageId;
    private String itemId;
    private String imageName;
    /**
     * Starts false in both constructors and changes only through setImageReloaded, since the JSON
     * constructor never reads it.
     */
    private boolean imageReloaded;
    
    public ItemImageItem() {
        
    }
    
    public ItemImageItem(JSONObject jsonObject) {
        // Keys are read in order and the first missing one ends parsing, so a reply without
        // "item_id" keeps only the image id.
        try {
            setItemImageId(jsonObject.getString("item_image_id"));
            setItemId(jsonObject.getString("item_id"));
            setImageName(jsonObject.getString("image_name"));
        } catch(Exception e) {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
        }
    }

    public String getItemImageId() {
        return itemImageId;
    }

    public void setItemImageId(String itemImageId) {
        this.itemImageId = itemImageId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public boolean isImageReloaded() {
        return imageReloaded;
    }

    public void setImageReloaded(boolean imageReloaded) {
        this.imageReloaded = imageReloaded;
    }
}
