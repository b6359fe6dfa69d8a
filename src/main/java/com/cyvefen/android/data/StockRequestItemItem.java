/*
 * Holds one line of a stock request as read from a JSON object: the request and line ids, the
 * source and target item ids and names, a variation and a requested stock amount, all kept as
 * strings. The JSON constructor fills the fields through the setters in a fixed order. The empty
 * constructor leaves every field null for callers to fill through the setters.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class StockRequestItemItem implements Serializable
{
    private String fromItemId;
    private String fromItemName;
    private String itemVariation;
    private String requestStock;
    private String stockRequestId;
    private String stockRequestItemId;
    private String toItemId;
    private String toItemName;

    public StockRequestItemItem()
    {

    }

    /**
     * Reads the keys in order and stops at the first one that is missing or fails to parse. Fields
     * set before it keep their values, the rest stay null, and only a log line records the
     * failure. For example, if "to_item_id" is absent, both request ids, fromItemId and
     * fromItemName are set, but toItemName, itemVariation and requestStock stay null.
     */
    public StockRequestItemItem(JSONObject object)
    {
        try
        {
            setStockRequestItemId(object.getString("stock_request_item_id"));
            setStockRequestId(object.getString("stock_request_id"));
            setFromItemId(object.getString("from_item_id"));
            // A JSON null comes back from getString as the text "null". This check, together with
            // has(), therefore turns both an absent name and a null name into an empty string. The
            // id keys have no such guard and throw when absent.
            if (object.has("from_item_name") && !object.getString("from_item_name").equals("null"))
            {
                setFromItemName(object.getString("from_item_name"));
            }
            else
            {
                setFromItemName("");
            }
            setToItemId(object.getString("to_item_id"));
            if (object.has("to_item_name") && !object.getString("to_item_name").equals("null"))
            {
                setToItemName(object.getString("to_item_name"));
            }
            else
            {
                setToItemName("");
            }
            setItemVariation(object.getString("item_variation"));
            setRequestStock(object.getString("request_stock"));
        }
        catch (Exception ex)
        {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + object + "\"");
        }
    }

    public String getFromItemId()
    {
        return fromItemId;
    }

    public String getFromItemName()
    {
        return fromItemName;
    }

    public String getItemVariation()
    {
        return itemVariation;
    }

    public String getRequestStock()
    {
        return requestStock;
    }

    public String getStockRequestId()
    {
        return stockRequestId;
    }

    public String getStockRequestItemId()
    {
        return stockRequestItemId;
    }

    public String getToItemId()
    {
        return toItemId;
    }

    public String getToItemName()
    {
        return toItemName;
    }

    public void setFromItemId(String fromItemId)
    {
        this.fromItemId = fromItemId;
    }

    public void setFromItemName(String fromItemName)
    {
        this.fromItemName = fromItemName;
    }

    public void setItemVariation(String itemVariation)
    {
        this.itemVariation = itemVariation;
    }

    public void setRequestStock(String requestStock)
    {
        this.requestStock = requestStock;
    }

    public void setStockRequestId(String stockRequestId)
    {
        this.stockRequestId = stockRequestId;
    }

    public void setStockRequestItemId(String stockRequestItemId)
    {
        this.stockRequestItemId = stockRequestItemId;
    }

    public void setToItemId(String toItemId)
    {
        this.toItemId = toItemId;
    }

    public void setToItemName(String toItemName)
    {
        this.toItemName = toItemName;
    }
}
