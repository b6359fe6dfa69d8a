/*
 * Carries the details of a PayPal payment for an order: the payer's name and email, the currency
 * and amount, the time it completed and the PayPal payment id. The JSONObject constructor reads
 * them from a server reply and takes the id last, as an optional key. The setters build one by
 * hand.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The PayPal record of an order's payment, with the payer's details.
 */
public class PaypalPaymentItem implements Serializable {
    /**
     * Read last with optString. It is an empty string, not null, when the key is absent but every
     * earlier key was present.
     */
    private String paypalPaymentId;

    private String firstName;
    private String lastName;
    private String payerEmail;
    private String currency;
    /**
     * Stays 0 when parsing stopped before "amount" or when "amount" was not a number.
     */
    private double amount;
    private String completeTime;

    /**
     * Leaves every field at its default for callers that fill it in through the setters.
     */
    public PaypalPaymentItem() {

    }

    public PaypalPaymentItem(JSONObject jsonObject) {
        // A missing key stops parsing there, so later fields keep their defaults and no
        // exception reaches the caller.
        try {
            // Parsing starts with the payer's name, so a reply missing "first_name" leaves every
            // field at its default, including the id that is read last.
            setFirstName(jsonObject.getString("first_name"));
            setLastName(jsonObject.getString("last_name"));
            setPayerEmail(jsonObject.getString("payer_email"));
            setCurrency(jsonObject.getString("currency"));
            setAmount(jsonObject.getDouble("amount"));
            setCompleteTime(jsonObject.getString("complete_time"));
            // Unlike the keys above, a missing id does not throw. This line is only reached when
            // all six earlier keys were present, so a failure above leaves the id null instead of
            // empty.
            setPaypalPaymentId(jsonObject.optString("paypal_payment_id"));
        } catch(Exception e) {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
        }
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPayerEmail() {
        return payerEmail;
    }

    public void setPayerEmail(String payerEmail) {
        this.payerEmail = payerEmail;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getCompleteTime() {
        return completeTime;
    }

    public void setCompleteTime(String completeTime) {
        this.completeTime = completeTime;
    }

    public String getPaypalPaymentId() {
        return paypalPaymentId;
    }

    public void setPaypalPaymentId(String paypalPaymentId) {
        this.paypalPaymentId = paypalPaymentId;
    }
}
