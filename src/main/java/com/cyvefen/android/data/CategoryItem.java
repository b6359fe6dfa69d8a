/*
 * Holds one category read from a server JSON object, with the parent id and position kept as text.
 * The JSON constructor fills only the four plain fields. Subcategories starts as an empty list
 * that whoever builds the tree fills, so a category read from JSON has no children by itself. A
 * missing key stops parsing at that point, leaves the remaining fields null and logs the object
 * instead of throwing.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryItem implements Serializable {
    
    private String categoryId;
    private String categoryName;
    private String parentCategoryId;
    private String position;
    /**
     * Starts empty, so loops over a leaf's children just run zero times.
     */
    private ArrayList<CategoryItem> subcategories = new ArrayList<>();
    
    public CategoryItem() {
        
    }
    
    public CategoryItem(JSONObject jsonObject) {
        try {
            // getString also turns numeric values into text, so ids sent as numbers still load.
            setCategoryId(jsonObject.getString("category_id"));
            setCategoryName(jsonObject.getString("category_name"));
            setParentCategoryId(jsonObject.getString("parent_category_id"));
            setPosition(jsonObject.getString("position"));
        } catch(Exception e) {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
        }
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getParentCategoryId() {
        return parentCategoryId;
    }

    public void setParentCategoryId(String parentCategoryId) {
        this.parentCategoryId = parentCategoryId;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public ArrayList<CategoryItem> getSubcategories() {
        return subcategories;
    }

    public void setSubcategories(ArrayList<CategoryItem> subcategories) {
        this.subcategories = subcategories;
    }
}
