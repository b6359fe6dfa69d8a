/*
 * Holds one shop voucher as a Serializable object, filled from a JSON reply by the JSON
 * constructor or through the setters. The two numeric fields are doubles read with getDouble.
 * Every other field, stock and expiry date included, stays a string exactly as received.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A voucher of the shop. voucherValue is an amount for CASH and a discount for DISCOUNT.
 */
public class VoucherItem implements Serializable {

    private String voucherId;
    private String voucherType;
    private String voucherCode;
    private double voucherValue;
    private String currency;
    /**
     * Only stored; nothing in this class compares it with an order total.
     */
    private double minimumPurchase;
    /**
     * Kept as a string, so a numeric stock is neither parsed nor checked here.
     */
    private String stock;
    private String expiredDate;

    /**
     * A new cash voucher (the oldest version's forms start from it and read its type); every other
     * field is left at its default for callers that fill it in through the setters.
     */
    public VoucherItem() {
        setVoucherType("CASH");
    }

    /**
     * Keys are read in order and the first missing one stops parsing, so a reply that holds
     * only "voucher_id" still gives the id.
     */
    public VoucherItem(JSONObject jsonObject) {
        // This constructor does not call the no-argument one, so voucherType stays null, not CASH,
        // when "voucher_type" is missing. getDouble also throws on a value it cannot read as a
        // number, which ends parsing just as a missing key does. Later fields then keep their
        // defaults: null for strings and 0.0 for doubles.
        try {
            setVoucherId(jsonObject.getString("voucher_id"));
            setVoucherType(jsonObject.getString("voucher_type"));
            setVoucherCode(jsonObject.getString("voucher_code"));
            setVoucherValue(jsonObject.getDouble("voucher_value"));
            setCurrency(jsonObject.getString("currency"));
            setMinimumPurchase(jsonObject.getDouble("minimum_purchase"));
            setStock(jsonObject.getString("stock"));
            setExpiredDate(jsonObject.getString("expired_date"));
        } catch(Exception e) {
            // Only logged; the caller still receives the partly filled object.
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
        }
    }

    public String getVoucherId() {
        return voucherId;
    }

    public void setVoucherId(String voucherId) {
        this.voucherId = voucherId;
    }

    public String getVoucherType() {
        return voucherType;
    }

    public void setVoucherType(String voucherType) {
        this.voucherType = voucherType;
    }

    public String getVoucherCode() {
        return voucherCode;
    }

    public void setVoucherCode(String voucherCode) {
        this.voucherCode = voucherCode;
    }

    public double getVoucherValue() {
        return voucherValue;
    }

    public void setVoucherValue(double voucherValue) {
        this.voucherValue = voucherValue;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public double getMinimumPurchase() {
        return minimumPurchase;
    }

    public void setMinimumPurchase(double minimumPurchase) {
        this.minimumPurchase = minimumPurchase;
    }

    public String getStock() {
        return stock;
    }

    public void setStock(String stock) {
        this.stock = stock;
    }

    public String getExpiredDate() {
        return expiredDate;
    }

    public void setExpiredDate(String expiredDate) {
        this.expiredDate = expiredDate;
    }
}
