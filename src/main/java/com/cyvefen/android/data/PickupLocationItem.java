/*
 * Carries one pickup location: its id, name and details text. The JSONObject constructor reads it
 * from a server reply, and the setters build one by hand. All three values stay strings as the
 * server sent them.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A place where customers can pick up their orders.
 */
public class PickupLocationItem implements Serializable {

    private String pickupLocationId;
    private String locationName;
    /**
     * Free text; null when the reply stopped before "location_details".
     */
    private String locationDetails;

    /**
     * Leaves every field null for callers that fill it in through the setters.
     */
    public PickupLocationItem() {

    }

    /**
     * Keys are read in order and the first missing one stops parsing, so a reply that holds
     * only "pickup_location_id" still gives the id.
     */
    public PickupLocationItem(JSONObject jsonObject) {
        try {
            setPickupLocationId(jsonObject.getString("pickup_location_id"));
            setLocationName(jsonObject.getString("location_name"));
            setLocationDetails(jsonObject.getString("location_details"));
        } catch(Exception e) {
            // The failure is only logged, so the caller gets the partly filled object. Callers
            // must check the fields they need, for example for a null name.
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
        }
    }

    public String getPickupLocationId() {
        return pickupLocationId;
    }

    public void setPickupLocationId(String pickupLocationId) {
        this.pickupLocationId = pickupLocationId;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getLocationDetails() {
        return locationDetails;
    }

    public void setLocationDetails(String locationDetails) {
        this.locationDetails = locationDetails;
    }
}
