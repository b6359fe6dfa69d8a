/*
 * Records one use of a voucher code as read from a JSON object. It holds the ids, the voucher
 * code, a discount amount with its currency, an optional type, sale number and order id, and the
 * log time. Only the discount is numeric; every other field is kept as text.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class VoucherLogItem implements Serializable
{
    private String currency;
    /**
     * Left at 0.0 when parsing fails at or before discount_amount, so a zero here does not prove
     * that the JSON held zero.
     */
    private double discountAmount;
    private String logTime;
    private String orderId;
    private String saleNumber;
    private String shopId;
    private String type;
    private String voucherCode;
    private String voucherLogId;

    public VoucherLogItem(JSONObject object)
    {
        try
        {
            setVoucherLogId(object.getString("voucher_log_id"));
            setShopId(object.getString("shop_id"));
            setVoucherCode(object.getString("voucher_code"));
            // getDouble accepts a number or a numeric string such as "2.5". Any other value
            // throws, leaving this field and every later field unset.
            setDiscountAmount(object.getDouble("discount_amount"));
            setCurrency(object.getString("currency"));
            // The three optional keys stay null when absent. The check is has(), not a null test,
            // so a key that is present with JSON null gives the text "null".
            if (object.has("type"))
            {
                setType(object.getString("type"));
            }
            if (object.has("sale_number"))
            {
                setSaleNumber(object.getString("sale_number"));
            }
            if (object.has("order_id"))
            {
                setOrderId(object.getString("order_id"));
            }
            // log_time is read after the optional keys, so a failure in any of them also leaves
            // logTime null.
            setLogTime(object.getString("log_time"));
        }
        catch (Exception ex)
        {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + object + "\"");
        }
    }

    public String getCurrency()
    {
        return currency;
    }

    public double getDiscountAmount()
    {
        return discountAmount;
    }

    public String getLogTime()
    {
        return logTime;
    }

    public String getOrderId()
    {
        return orderId;
    }

    public String getSaleNumber()
    {
        return saleNumber;
    }

    public String getShopId()
    {
        return shopId;
    }

    public String getType()
    {
        return type;
    }

    public String getVoucherCode()
    {
        return voucherCode;
    }

    public String getVoucherLogId()
    {
        return voucherLogId;
    }

    public void setCurrency(String currency)
    {
        this.currency = currency;
    }

    public void setDiscountAmount(double discountAmount)
    {
        this.discountAmount = discountAmount;
    }

    public void setLogTime(String logTime)
    {
        this.logTime = logTime;
    }

    public void setOrderId(String orderId)
    {
        this.orderId = orderId;
    }

    public void setSaleNumber(String saleNumber)
    {
        this.saleNumber = saleNumber;
    }

    public void setShopId(String shopId)
    {
        this.shopId = shopId;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public void setVoucherCode(String voucherCode)
    {
        this.voucherCode = voucherCode;
    }

    public void setVoucherLogId(String voucherLogId)
    {
        this.voucherLogId = voucherLogId;
    }
}
