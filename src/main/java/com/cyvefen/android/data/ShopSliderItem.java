/*
 * Copies one slider entry from JSON into six string fields, each read with getString in
 * declaration order.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class ShopSliderItem implements Serializable {
    // Database fields
    private String shopSliderId;
    private String shopId;
    private String sliderKey;
    private String imageName;
    private String sliderLink;
    private String position;


    /**
     * Leaves every field null.
     */
    public ShopSliderItem() {

    }

    /**
     * All six keys are required, and reads stop at the first missing key. Earlier fields keep
     * their values and later ones stay null. For example, without slider_link, the id, shop id,
     * key and image name are set, while link and position stay null. The exception is logged, not
     * rethrown.
     */
    public ShopSliderItem(JSONObject jsonShopSlider) {
        try {
            this.setShopSliderId(jsonShopSlider.getString("shop_slider_id"));
            this.setShopId(jsonShopSlider.getString("shop_id"));
            this.setSliderKey(jsonShopSlider.getString("slider_key"));
            this.setImageName(jsonShopSlider.getString("image_name"));
            this.setSliderLink(jsonShopSlider.getString("slider_link"));
            // position is kept as a string, unparsed.
            this.setPosition(jsonShopSlider.getString("position"));
        } catch (Exception e) {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonShopSlider + "\"");
        }
    }

    public String getImageName() {
        return imageName;
    }

    public String getPosition() {
        return position;
    }

    public String getShopId() {
        return shopId;
    }

    public String getShopSliderId() {
        return shopSliderId;
    }

    public String getSliderKey() {
        return sliderKey;
    }

    public String getSliderLink() {
        return sliderLink;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public void setShopSliderId(String shopSliderId) {
        this.shopSliderId = shopSliderId;
    }

    public void setSliderKey(String sliderKey) {
        this.sliderKey = sliderKey;
    }

    public void setSliderLink(String sliderLink) {
        this.sliderLink = sliderLink;
    }
}
