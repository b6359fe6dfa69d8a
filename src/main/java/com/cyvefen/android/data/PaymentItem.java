/*
 * Carries the payment record of an order: its id, the method and the status, each kept as the text
 * the server sent. The JSONObject constructor reads a reply into it, while the no-argument
 * constructor and the setters build one by hand.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The payment recorded for an order.
 */
public class PaymentItem implements Serializable {

    private String paymentId;
    private String paymentMethod;
    /**
     * Held as free text; nothing here checks it against a fixed set of values.
     */
    private String status;

    /**
     * Leaves every field null for callers that fill it in through the setters.
     */
    public PaymentItem() {

    }

    public PaymentItem(JSONObject jsonObject) {
        // A missing key stops parsing there, so later fields keep their defaults and no
        // exception reaches the caller.
        try {
            // Read first, so a reply without "payment_id" leaves all three fields null. A reply
            // without "status" still gives the id and method.
            setPaymentId(jsonObject.getString("payment_id"));
            setPaymentMethod(jsonObject.getString("payment_method"));
            setStatus(jsonObject.getString("status"));
        } catch(Exception e) {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
        }
    }

    public String getPaymentId() {
        return paymentId;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
