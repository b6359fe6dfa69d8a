/*
 * Holds one courier's id, name and website as strings. Instances are either parsed from a JSON
 * object or created empty and filled with the setters.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class CourierItem implements Serializable {
    
    private String courierId;
    private String courierName;
    private String courierWebsite;
    
    /**
     * All three fields stay null until a setter is called.
     */
    public CourierItem() {
        
    }
    
    /**
     * On a missing key, the remaining fields stay null and only a log line records it. No
     * exception reaches the caller.
     */
    public CourierItem(JSONObject jsonObject) {
        try {
            setCourierId(jsonObject.getString("courier_id"));
            setCourierName(jsonObject.getString("courier_name"));
            setCourierWebsite(jsonObject.getString("courier_website"));
        } catch(Exception e) {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
        }
    }

    public String getCourierId() {
        return courierId;
    }

    public void setCourierId(String courierId) {
        this.courierId = courierId;
    }

    public String getCourierName() {
        return courierName;
    }

    public void setCourierName(String courierName) {
        this.courierName = courierName;
    }

    public String getCourierWebsite() {
        return courierWebsite;
    }

    public void setCourierWebsite(String courierWebsite) {
        this.courierWebsite = courierWebsite;
    }
}
