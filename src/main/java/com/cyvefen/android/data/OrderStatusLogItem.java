/*
 * Carries one status change of an order, with the time and message logged for it. It has only the
 * JSONObject constructor, so every instance starts from a server reply.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One change of an order's status, as the oldest version's order log (activities/OrderLogActivity)
 * lists it.
 */
public class OrderStatusLogItem implements Serializable {

    private String orderStatus;
    private String logTime;
    private String message;

    /**
     * Each key is read in order and a missing one ends parsing. A reply with only "order_status"
     * therefore gives a status with a null time and message. The failure is logged, not thrown.
     */
    public OrderStatusLogItem(JSONObject jsonObject) {
        try {
            setOrderStatus(jsonObject.getString("order_status"));
            setLogTime(jsonObject.getString("log_time"));
            setMessage(jsonObject.getString("message"));
        } catch(Exception e) {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
        }
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(String orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getLogTime() {
        return logTime;
    }

    public void setLogTime(String logTime) {
        this.logTime = logTime;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
