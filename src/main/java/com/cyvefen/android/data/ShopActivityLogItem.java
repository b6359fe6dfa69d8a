/*
 * Carries one entry of the shop's activity log: the user who acted, the log time and the entry
 * text. The JSONObject constructor reads it from a server reply, while the no-argument constructor
 * and the setters build one by hand.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One entry of the shop's activity log.
 */
public class ShopActivityLogItem implements Serializable {

    private String username;
    /**
     * Kept as the text the server sent; nothing here parses or checks it as a date.
     */
    private String logTime;
    private String logContent;

    /**
     * Leaves every field null for callers that fill it in through the setters.
     */
    public ShopActivityLogItem() {

    }

    public ShopActivityLogItem(JSONObject jsonObject) {
        // A missing key stops parsing there, so later fields keep their defaults and no
        // exception reaches the caller.
        try {
            // Read first, so a reply without "username" leaves the time and text null as well.
            setUsername(jsonObject.getString("username"));
            setLogTime(jsonObject.getString("log_time"));
            setLogContent(jsonObject.getString("log_content"));
        } catch(Exception e) {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
        }
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getLogTime() {
        return logTime;
    }

    public void setLogTime(String logTime) {
        this.logTime = logTime;
    }

    public String getLogContent() {
        return logContent;
    }

    public void setLogContent(String logContent) {
        this.logContent = logContent;
    }
}
