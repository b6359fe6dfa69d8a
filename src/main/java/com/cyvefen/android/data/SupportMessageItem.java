/*
 * Holds one support message read from a JSON object: its message and thread ids, creation time,
 * content and sender user id, all as strings. The JSON constructor fills them through the setters,
 * and the empty constructor leaves them null for the setters to fill.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class SupportMessageItem implements Serializable
{
    private String createTime;
    private String messageContent;
    private String supportMessageId;
    private String supportThreadId;
    private String userId;

    public SupportMessageItem()
    {

    }

    /**
     * All five keys are required, and the first missing one ends parsing, so later fields stay
     * null and only a log entry records it. Non-string values such as numeric ids are turned into
     * their text form by getString.
     */
    public SupportMessageItem(JSONObject object)
    {
        try
        {
            setSupportMessageId(object.getString("support_message_id"));
            setSupportThreadId(object.getString("support_thread_id"));
            setCreateTime(object.getString("create_time"));
            setMessageContent(object.getString("message_content"));
            setUserId(object.getString("user_id"));
        }
        catch (Exception ex)
        {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + object + "\"");
        }
    }

    public String getCreateTime()
    {
        return createTime;
    }

    public String getMessageContent()
    {
        return messageContent;
    }

    public String getSupportMessageId()
    {
        return supportMessageId;
    }

    public String getSupportThreadId()
    {
        return supportThreadId;
    }

    public String getUserId()
    {
        return userId;
    }

    public void setCreateTime(String createTime)
    {
        this.createTime = createTime;
    }

    public void setMessageContent(String messageContent)
    {
        this.messageContent = messageContent;
    }

    public void setSupportMessageId(String supportMessageId)
    {
        this.supportMessageId = supportMessageId;
    }

    public void setSupportThreadId(String supportThreadId)
    {
        this.supportThreadId = supportThreadId;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }
}
