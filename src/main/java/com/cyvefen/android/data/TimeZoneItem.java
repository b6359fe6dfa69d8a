/*
 * Carries one timezone choice: the zone text and the name to show for it. The JSONObject
 * constructor reads it from a server reply, or the setters fill it by hand.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A timezone the user can pick, with its display name.
 */
public class TimeZoneItem implements Serializable {

    /**
     * Kept as the text the server sent; nothing here checks that it is a zone the device knows.
     */
    private String timeZone;
    private String displayName;

    /**
     * Leaves every field null for callers that fill it in through the setters.
     */
    public TimeZoneItem() {

    }

    public TimeZoneItem(JSONObject jsonObject) {
        // A missing key stops parsing there, so later fields keep their defaults and no
        // exception reaches the caller.
        try {
            // Read first, so a reply without "time_zone" leaves the display name null too.
            setTimeZone(jsonObject.getString("time_zone"));
            setDisplayName(jsonObject.getString("display_name"));
        } catch(Exception e) {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
        }
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
