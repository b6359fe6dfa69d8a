/*
 * Carries one support thread's summary: its id, category, creation time, last message, unread
 * value and the time of the last update. The JSONObject constructor reads these from a server
 * reply in that order, and the setters build one by hand. All are kept as the strings the server
 * sent.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A support conversation with its latest message.
 */
public class SupportThreadItem implements Serializable {

    private String supportThreadId;
    private String category;
    private String createTime;
    private String lastMessage;
    /**
     * Text, not a number or boolean: getString turns a JSON true or 3 into "true" or "3". Callers
     * compare the text rather than test it as a flag.
     */
    private String unread;
    /**
     * Null whenever any key of the reply is missing, since it is read last.
     */
    private String lastUpdateTime;

    /**
     * Leaves every field null for callers that fill it in through the setters.
     */
    public SupportThreadItem() {

    }

    /**
     * Keys are read in order and the first missing one stops parsing, so a reply that holds
     * only "support_thread_id" still gives the id.
     */
    public SupportThreadItem(JSONObject jsonObject) {
        try {
            setSupportThreadId(jsonObject.getString("support_thread_id"));
            setCategory(jsonObject.getString("category"));
            setCreateTime(jsonObject.getString("create_time"));
            setLastMessage(jsonObject.getString("last_message"));
            setUnread(jsonObject.getString("unread"));
            setLastUpdateTime(jsonObject.getString("last_update_time"));
        } catch(Exception e) {
            // Only logged, and the thread is still returned with the fields read before the
            // missing key.
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
        }
    }

    public String getSupportThreadId() {
        return supportThreadId;
    }

    public void setSupportThreadId(String supportThreadId) {
        this.supportThreadId = supportThreadId;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getUnread() {
        return unread;
    }

    public void setUnread(String unread) {
        this.unread = unread;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }
}
