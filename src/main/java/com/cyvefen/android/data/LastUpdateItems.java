/*
 * Holds two time strings read from a JSON object, the last order time and the last support update
 * time, and can be serialized.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class LastUpdateItems implements Serializable{

    private String lastOrderTime;
    private String lastSupportMessageItem;

    /**
     * getString throws if a key is missing, and returns the text "null" for a JSON null, which
     * leaves that field null.
     */
    public LastUpdateItems(JSONObject object) {
        try {
            if (!object.getString("LAST_ORDER_TIME").equals("null")) {
                this.setLastOrderTime(object.getString("LAST_ORDER_TIME"));
            }

            // Only reached if the first key was read, so a missing first key leaves both fields
            // null.
            if (!object.getString("LAST_SUPPORT_UPDATE_TIME").equals("null")) {
                this.setLastSupportMessageItem(object.getString("LAST_SUPPORT_UPDATE_TIME"));
            }

        } catch (Exception e) {
            // Errors are logged, not rethrown, so construction still succeeds with whatever was
            // set before the failure.
            Log.e("Data Error", "Could not parse malformed JSON: \"" + object + "\"");
        }
    }


    public String getLastOrderTime() {
        return lastOrderTime;
    }

    public void setLastOrderTime(String lastOrderTime) {
        this.lastOrderTime = lastOrderTime;
    }

    public String getLastSupportMessageItem() {
        return lastSupportMessageItem;
    }

    public void setLastSupportMessageItem(String lastSupportMessageItem) {
        this.lastSupportMessageItem = lastSupportMessageItem;
    }
}
