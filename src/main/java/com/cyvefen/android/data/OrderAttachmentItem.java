/*
 * Holds one file attached to an order, read from a JSON object into a serializable value; it can
 * only be made from JSON.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class OrderAttachmentItem implements Serializable {

    private String orderAttachmentId;
    private String orderId;
    private String filename;

    /**
     * The JSON key is "file_name" while the field is filename. A JSON null value is stored as the
     * text "null", and a missing key stops the parse, leaving that field and every one after it
     * null.
     */
    public OrderAttachmentItem(JSONObject jsonObject) {
        try {
            setOrderAttachmentId(jsonObject.getString("order_attachment_id"));
            setOrderId(jsonObject.getString("order_id"));
            setFilename(jsonObject.getString("file_name"));
        } catch (Exception ex) {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
        }
    }

    public String getFilename() {
        return filename;
    }

    public String getOrderAttachmentId() {
        return orderAttachmentId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setOrderAttachmentId(String orderAttachmentId) {
        this.orderAttachmentId = orderAttachmentId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

}
