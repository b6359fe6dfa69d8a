/*
 * Carries one refund on an order: its id, the order it belongs to, the amount, the time and notes.
 * The JSONObject constructor reads a server reply into it, and the setters fill it otherwise. The
 * amount is the only number and is kept as a double; the time stays as the text the server sent.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A refund on an online order.
 */
public class OrderRefundItem implements Serializable {

    private String orderRefundId;
    private String orderId;
    /**
     * Stays 0 when parsing stopped before "refund_amount", which looks the same as a refund of
     * nothing.
     */
    private double refundAmount;
    private String refundTime;
    private String notes;

    /**
     * Leaves every field at its default for callers that fill it in through the setters.
     */
    public OrderRefundItem() {

    }

    /**
     * Keys are read in order and the first missing one stops parsing, so a reply that holds
     * only "order_refund_id" still gives the id.
     */
    public OrderRefundItem(JSONObject jsonObject) {
        try {
            setOrderRefundId(jsonObject.getString("order_refund_id"));
            setOrderId(jsonObject.getString("order_id"));
            // getDouble also accepts a numeric string, so "12.50" gives 12.5. Text that is not a
            // number throws and leaves the time and notes null.
            setRefundAmount(jsonObject.getDouble("refund_amount"));
            setRefundTime(jsonObject.getString("refund_time"));
            setNotes(jsonObject.getString("notes"));
        } catch(Exception e) {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
        }
    }

    public String getOrderRefundId() {
        return orderRefundId;
    }

    public void setOrderRefundId(String orderRefundId) {
        this.orderRefundId = orderRefundId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public double getRefundAmount() {
        return refundAmount;
    }

    public void setRefundAmount(double refundAmount) {
        this.refundAmount = refundAmount;
    }

    public String getRefundTime() {
        return refundTime;
    }

    public void setRefundTime(String refundTime) {
        this.refundTime = refundTime;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }
}
