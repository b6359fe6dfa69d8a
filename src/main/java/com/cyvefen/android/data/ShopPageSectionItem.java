/*
 * Turns one page-section JSON object into a typed record. It reads the shared styles first, then
 * the content, whose shape depends on the section type. Every field starts as an empty string, so
 * getters return an empty string rather than null for anything the JSON did not supply, unless a
 * setter was given null. Parsing failures are logged and swallowed, leaving whatever was read
 * before the failure.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class ShopPageSectionItem implements Serializable {
    // Database fields
    private String sectionId = "";
    private String type = "";

    private String marginTop = "";
    private String marginBottom = "";
    private String fontWeight = "";

    private String textContent = "";

    private String imageFileName = "";

    private String linkURL = "";
    private String linkText = "";
    private String linkTarget = "";

    private String htmlContent = "";


    /**
     * Creates a section with only its type set; all other fields keep their empty-string defaults.
     */
    public ShopPageSectionItem(String sectionType) {
        this.setType(sectionType);
    }

    /**
     * section_id and type are required and read first. A missing one throws and leaves every field
     * at its default, apart from any already set.
     */
    public ShopPageSectionItem(JSONObject jsonShopPageSection) {
        try {
            this.setSectionId(jsonShopPageSection.getString("section_id"));
            this.setType(jsonShopPageSection.getString("type"));


            // When styles is present, all three style keys must exist. A missing one throws, which
            // also skips the content step below.
            if (jsonShopPageSection.has("styles")) {
                JSONObject jsonStyles = jsonShopPageSection.getJSONObject("styles");

                this.setMarginTop(jsonStyles.getString("margin_top"));
                this.setMarginBottom(jsonStyles.getString("margin_bottom"));
                this.setFontWeight(jsonStyles.getString("font_weight"));

            }

            // The type is compared in lower case, so "Image" and "IMAGE" both take the image
            // branch. text and html read content as a plain string, while image and link read it
            // as an object. Any other type reads no content at all.
            if (this.getType().toLowerCase().equals("text")) {
                //Text section
                this.setTextContent(jsonShopPageSection.getString("content"));
            } else if (this.getType().toLowerCase().equals("image")) {
                //Image section
                JSONObject jsonContent = jsonShopPageSection.getJSONObject("content");

                // file_name is optional inside content. If the content value is not an object,
                // getJSONObject throws before this check.
                if (jsonContent.has("file_name")) {
                    this.setImageFileName(jsonContent.getString("file_name"));
                }
            } else if (this.getType().toLowerCase().equals("link")) {
                //Link section
                JSONObject jsonContent = jsonShopPageSection.getJSONObject("content");

                // Each link key is optional and independent, so a link section can carry a URL
                // without text or a target.
                if (jsonContent.has("link_url")) this.setLinkURL(jsonContent.getString("link_url"));
                if (jsonContent.has("link_text")) this.setLinkText(jsonContent.getString("link_text"));
                if (jsonContent.has("target")) this.setLinkTarget(jsonContent.getString("target"));
            } else if (this.getType().toLowerCase().equals("html")) {
                //HTML section
                this.setHtmlContent(jsonShopPageSection.getString("content"));
            }

        } catch (Exception e) {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonShopPageSection + "\"");
        }
    }

    public String getFontWeight() {
        return fontWeight;
    }

    public String getHtmlContent() {
        return htmlContent;
    }

    public String getImageFileName() {
        return imageFileName;
    }

    public String getLinkTarget() {
        return linkTarget;
    }

    public String getLinkText() {
        return linkText;
    }

    public String getLinkURL() {
        return linkURL;
    }

    public String getMarginBottom() {
        return marginBottom;
    }

    public String getMarginTop() {
        return marginTop;
    }

    public String getSectionId() {
        return sectionId;
    }

    public String getTextContent() {
        return textContent;
    }

    public String getType() {
        return type;
    }

    public void setFontWeight(String fontWeight) {
        this.fontWeight = fontWeight;
    }

    public void setHtmlContent(String htmlContent) {
        this.htmlContent = htmlContent;
    }

    public void setImageFileName(String imageFileName) {
        this.imageFileName = imageFileName;
    }

    public void setLinkTarget(String linkTarget) {
        this.linkTarget = linkTarget;
    }

    public void setLinkText(String linkText) {
        this.linkText = linkText;
    }

    public void setLinkURL(String linkURL) {
        this.linkURL = linkURL;
    }

    public void setMarginBottom(String marginBottom) {
        this.marginBottom = marginBottom;
    }

    public void setMarginTop(String marginTop) {
        this.marginTop = marginTop;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

    public void setTextContent(String textContent) {
        this.textContent = textContent;
    }

    /**
     * Changing the type afterwards does not clear content fields that belong to another type.
     */
    public void setType(String type) {
        this.type = type;
    }
}
