/*
 * Holds one section of an item's description as six plain strings. ItemItem builds one for each
 * element of "item_description_items". It then reads getContentType and getTextContent to take its
 * single description text from the first section whose type is "text". Nothing in this class
 * interprets or checks the fields.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class ItemDescriptionItem implements Serializable {
    
    private String sectionId;
    private String contentType;
    private String textContent;
    private String imageName;
    private String videoProvider;
    private String videoUrl;
    
    public ItemDescriptionItem() {
        
    }
    
    public ItemDescriptionItem(JSONObject jsonObject) {
        // All six keys are required and are read in order, and the first missing one stops
        // parsing. A section that lacks only the image or video keys still has the id, type and
        // text that ItemItem reads.
        try {
            setSectionId(jsonObject.getString("section_id"));
            setContentType(jsonObject.getString("content_type"));
            // getString turns a JSON null into the text "null", so a section without text holds
            // that string rather than a Java null.
            setTextContent(jsonObject.getString("text_content"));
            setImageName(jsonObject.getString("image_name"));
            setVideoProvider(jsonObject.getString("video_provider"));
            setVideoUrl(jsonObject.getString("video_url"));
        } catch(Exception e) {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
        }
    }

    public String getSectionId() {
        return sectionId;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getTextContent() {
        return textContent;
    }

    public void setTextContent(String textContent) {
        this.textContent = textContent;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getVideoProvider() {
        return videoProvider;
    }

    public void setVideoProvider(String videoProvider) {
        this.videoProvider = videoProvider;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }
}
