/*
 * Holds one user's access to a shop as read from a JSON object: the access, user and shop ids,
 * three role values kept as strings, and an optional nested UserItem built from the "user" object.
 * The constructor reads the flat fields first and the nested user last, so a bad user object loses
 * only the user.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class UserShopAccessItem implements Serializable
{
    private String salesRole;
    private String shopId;
    private String stockManagerRole;
    private String storeManagerRole;
    /**
     * Stays null when the JSON has no usable "user" object.
     */
    private UserItem user;
    private String userId;
    private String userShopAccessId;

    public UserShopAccessItem(JSONObject object)
    {
        try
        {
            setUserShopAccessId(object.getString("user_shop_access_id"));
            setUserId(object.getString("user_id"));
            setShopId(object.getString("shop_id"));
            setStoreManagerRole(object.getString("store_manager_role"));
            setStockManagerRole(object.getString("stock_manager_role"));
            setSalesRole(object.getString("sales_role"));
            // getString on a nested object returns its JSON text, so this comparison only filters
            // out a JSON null or the literal text "null". A "user" value that is present but is
            // not an object makes getJSONObject throw. That exception is caught below, by which
            // point every other field is already set.
            if (object.has("user") && !object.getString("user").equals("null"))
            {
                JSONObject jsonObject = object.getJSONObject("user");
                setUser(new UserItem(jsonObject));
            }
        }
        catch (Exception ex)
        {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + object + "\"");
        }
    }

    public String getSalesRole()
    {
        return salesRole;
    }

    public String getShopId()
    {
        return shopId;
    }

    public String getStockManagerRole()
    {
        return stockManagerRole;
    }

    public String getStoreManagerRole()
    {
        return storeManagerRole;
    }

    public UserItem getUser()
    {
        return user;
    }

    public String getUserId()
    {
        return userId;
    }

    public String getUserShopAccessId()
    {
        return userShopAccessId;
    }

    public void setSalesRole(String salesRole)
    {
        this.salesRole = salesRole;
    }

    public void setShopId(String shopId)
    {
        this.shopId = shopId;
    }

    public void setStockManagerRole(String stockManagerRole)
    {
        this.stockManagerRole = stockManagerRole;
    }

    public void setStoreManagerRole(String storeManagerRole)
    {
        this.storeManagerRole = storeManagerRole;
    }

    public void setUser(UserItem user)
    {
        this.user = user;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    public void setUserShopAccessId(String userShopAccessId)
    {
        this.userShopAccessId = userShopAccessId;
    }
}
