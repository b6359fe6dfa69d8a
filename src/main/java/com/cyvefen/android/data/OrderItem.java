/*
 * Holds one order as its JSON gives it, with line items, specials, custom field values and
 * attachments parsed by their own constructors, and recomputes tax and total from those parts.
 * getTaxes groups each line's subtotal by that line's tax name and rate. It taxes the order-level
 * adjustments once, at the order's own name and rate. Both go through addTax and getTax, which
 * follow taxRule. updateOrderAmount sums the same parts and adds the taxes only when prices
 * exclude tax. It then stores the result through AppGlobal.getShopMoneyDecimalValue for the order
 * currency.
 */
package com.cyvefen.android.data;

import android.util.Log;

import com.cyvefen.android.AppGlobal;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderItem implements Serializable {
    
    private String orderId;
    private String orderTime;
    private String status;
    private String source;
    private String customerId;
    private String customerName;
    private String phone;
    private String address;
    private String orderComment;
    private String sellerComment;
    private String courierName;
    private String courierWebsite;
    private String trackingId;
    private String pickUp;
    private String pickupLocationName;
    private String deliveryRegionName;
    private String orderCurrency;
    private String exchangeCurrency;
    /**
     * Kept as the string the JSON gave; nothing in this class converts it or uses it in the
     * totals.
     */
    private String exchangeRate;
    /**
     * getTax and updateOrderAmount compare this with "ITEM_PRICE_INCLUDE_TAX" and
     * "ITEM_PRICE_EXCLUDE_TAX". With any other value getTax gives 0, and no tax is added to the
     * amount.
     */
    private String taxRule;
    private String taxName;
    /**
     * Rate for the order-level adjustments only; each order line carries its own name and rate.
     */
    private double taxRate;
    /**
     * Added, not subtracted, in getTaxes and updateOrderAmount, so it lowers the total only when
     * stored as a negative number. The same holds for each special's discount.
     */
    private double discount;
    private double postage;
    private double additionalCharge;
    /**
     * Holds the JSON value until updateOrderAmount overwrites it. Editing lines or charges does
     * not change it by itself.
     */
    private double amount;
    /**
     * The lists start empty, and the getters return these same objects, so callers edit them in
     * place and then call updateOrderAmount.
     */
    private ArrayList<OrderDetailItem> orderDetails = new ArrayList<>();
    private ArrayList<OrderSpecialItem> orderSpecials = new ArrayList<>();
    private ArrayList<OrderCustomFieldItem> customFields = new ArrayList<>();
    private ArrayList<OrderAttachmentItem> attachments = new ArrayList<>();
    
    public OrderItem() {
        
    }
    
    public OrderItem(JSONObject jsonObject) {
        // Keys are read in the order written, and the first missing or mistyped one ends parsing.
        // Later fields stay null or 0, and the lists hold only what was added so far.
        try {
            setOrderId(jsonObject.getString("order_id"));
            setOrderTime(jsonObject.getString("order_time"));
            setStatus(jsonObject.getString("status"));
            setSource(jsonObject.getString("source"));
            setCustomerId(jsonObject.getString("customer_id"));
            setCustomerName(jsonObject.getString("customer_name"));
            setPhone(jsonObject.getString("phone"));
            setAddress(jsonObject.getString("address"));
            setOrderComment(jsonObject.getString("order_comment"));
            setSellerComment(jsonObject.getString("seller_comment"));
            setCourierName(jsonObject.getString("courier_name"));
            setCourierWebsite(jsonObject.getString("courier_website"));
            setTrackingId(jsonObject.getString("tracking_id"));
            setPickUp(jsonObject.getString("pick_up"));
            setPickupLocationName(jsonObject.getString("pickup_location_name"));
            setDeliveryRegionName(jsonObject.getString("delivery_region_name"));
            setOrderCurrency(jsonObject.getString("order_currency"));
            setExchangeCurrency(jsonObject.getString("exchange_currency"));
            setExchangeRate(jsonObject.getString("exchange_rate"));
            setTaxRule(jsonObject.getString("tax_rule"));
            setTaxName(jsonObject.getString("tax_name"));
            setTaxRate(jsonObject.getDouble("tax_rate"));
            setDiscount(jsonObject.getDouble("discount"));
            setPostage(jsonObject.getDouble("postage"));
            setAdditionalCharge(jsonObject.getDouble("additional_charge"));
            setAmount(jsonObject.getDouble("amount"));
            JSONArray jsonOrderDetails = jsonObject.getJSONArray("order_details");
            for (int i = 0; i < jsonOrderDetails.length(); i++) {
                orderDetails.add(new OrderDetailItem(jsonOrderDetails.getJSONObject(i)));
            }
            JSONArray jsonOrderSpecials = jsonObject.getJSONArray("order_specials");
            for (int i = 0; i < jsonOrderSpecials.length(); i++) {
                orderSpecials.add(new OrderSpecialItem(jsonOrderSpecials.getJSONObject(i)));
            }
            // A missing array key, or an element that is not an object, stops the parse.
            // OrderCustomFieldItem catches its own errors, so a part-filled custom field is still
            // added.
            JSONArray jsonCustomFields = jsonObject.getJSONArray("custom_fields");
            for (int i = 0; i < jsonCustomFields.length(); i++) {
                customFields.add(new OrderCustomFieldItem(jsonCustomFields.getJSONObject(i)));
            }
            JSONArray jsonAttachments = jsonObject.getJSONArray("attachments");
            for (int i = 0; i < jsonAttachments.length(); i++) {
                attachments.add(new OrderAttachmentItem(jsonAttachments.getJSONObject(i)));
            }
        } catch(Exception e) {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
        }
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderTime() {
        return orderTime;
    }

    public void setOrderTime(String orderTime) {
        this.orderTime = orderTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getOrderComment() {
        return orderComment;
    }

    public void setOrderComment(String orderComment) {
        this.orderComment = orderComment;
    }

    public String getSellerComment() {
        return sellerComment;
    }

    public void setSellerComment(String sellerComment) {
        this.sellerComment = sellerComment;
    }

    public String getCourierName() {
        return courierName;
    }

    public void setCourierName(String courierName) {
        this.courierName = courierName;
    }

    public String getCourierWebsite() {
        return courierWebsite;
    }

    public void setCourierWebsite(String courierWebsite) {
        this.courierWebsite = courierWebsite;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public void setTrackingId(String trackingId) {
        this.trackingId = trackingId;
    }

    public String getPickUp() {
        return pickUp;
    }

    public void setPickUp(String pickUp) {
        this.pickUp = pickUp;
    }

    public String getPickupLocationName() {
        return pickupLocationName;
    }

    public void setPickupLocationName(String pickupLocationName) {
        this.pickupLocationName = pickupLocationName;
    }

    public String getDeliveryRegionName() {
        return deliveryRegionName;
    }

    public void setDeliveryRegionName(String deliveryRegionName) {
        this.deliveryRegionName = deliveryRegionName;
    }

    public String getOrderCurrency() {
        return orderCurrency;
    }

    public void setOrderCurrency(String orderCurrency) {
        this.orderCurrency = orderCurrency;
    }

    public String getExchangeCurrency() {
        return exchangeCurrency;
    }

    public void setExchangeCurrency(String exchangeCurrency) {
        this.exchangeCurrency = exchangeCurrency;
    }

    public String getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(String exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public String getTaxRule() {
        return taxRule;
    }

    public void setTaxRule(String taxRule) {
        this.taxRule = taxRule;
    }

    public String getTaxName() {
        return taxName;
    }

    public void setTaxName(String taxName) {
        this.taxName = taxName;
    }

    public double getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(double taxRate) {
        this.taxRate = taxRate;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public double getPostage() {
        return postage;
    }

    public void setPostage(double postage) {
        this.postage = postage;
    }

    public double getAdditionalCharge() {
        return additionalCharge;
    }

    public void setAdditionalCharge(double additionalCharge) {
        this.additionalCharge = additionalCharge;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public ArrayList<OrderDetailItem> getOrderDetails() {
        return orderDetails;
    }

    public void setOrderDetails(ArrayList<OrderDetailItem> orderDetails) {
        this.orderDetails = orderDetails;
    }

    public ArrayList<OrderSpecialItem> getOrderSpecials() {
        return orderSpecials;
    }

    public void setOrderSpecials(ArrayList<OrderSpecialItem> orderSpecials) {
        this.orderSpecials = orderSpecials;
    }

    public ArrayList<OrderCustomFieldItem> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(ArrayList<OrderCustomFieldItem> customFields) {
        this.customFields = customFields;
    }

    public ArrayList<OrderAttachmentItem> getAttachments() {
        return attachments;
    }

    public void setAttachments(ArrayList<OrderAttachmentItem> attachments) {
        this.attachments = attachments;
    }

    /**
     * Taxes worked out from the order lines, each at its own tax name and rate, and from the
     * specials, discount, postage and additional charge, taxed together at the order's tax name
     * and rate. One entry per distinct tax name and rate; entries that end at zero or below are
     * dropped.
     */
    public ArrayList<OrderTaxItem> getTaxes() {
        // A fresh list on every call, so entries can be changed or removed without touching the
        // order.
        ArrayList<OrderTaxItem> taxes = new ArrayList<>();
        for (OrderDetailItem orderDetailItem : orderDetails) {
            // Example: lines of 50 x 2 and 10 x 1, both under "VAT" at 0.1 with tax excluded, give
            // 10 and 1. addTax merges them into one VAT entry of 11.
            addTax(taxes, orderDetailItem.getTaxName(), orderDetailItem.getTaxRate(), orderDetailItem.getPrice() * orderDetailItem.getQuantity());
        }
        // The specials, discount, postage and additional charge are summed first and taxed once as
        // one subtotal. Example: a discount of -20 with no other charges, at 0.1 with tax
        // excluded, gives -2. Under the same name and rate as the lines above, the VAT entry
        // becomes 9.
        double adjustments = getDiscount() + getPostage() + getAdditionalCharge();
        for (OrderSpecialItem orderSpecialItem : orderSpecials) {
            adjustments += orderSpecialItem.getDiscount();
        }
        addTax(taxes, getTaxName(), getTaxRate(), adjustments);
        // Walks backwards so removing index i shifts no entry that is still to be checked. An
        // order-level entry that came out negative, such as -2 under a name no line uses, is
        // dropped here, as is one at exactly 0.
        for (int i = taxes.size() - 1; i >= 0; i--) {
            if (taxes.get(i).getTax() <= 0) {
                taxes.remove(i);
            }
        }
        return taxes;
    }

    /**
     * Sets the amount again from the lines, specials, discount, postage and additional charge,
     * adding the taxes when prices exclude tax.
     */
    public void updateOrderAmount() {
        // Example with tax excluded: one line of 100 x 1 at 0.1 and postage of 10 at an order rate
        // of 0.1 sum to 110. Adding the taxes of 10 and 1 gives 121 before
        // getShopMoneyDecimalValue. With tax included, line prices already hold their tax and
        // nothing is added.
        double amount = getDiscount() + getPostage() + getAdditionalCharge();
        for (OrderDetailItem orderDetailItem : orderDetails) {
            amount += orderDetailItem.getPrice() * orderDetailItem.getQuantity();
        }
        for (OrderSpecialItem orderSpecialItem : orderSpecials) {
            amount += orderSpecialItem.getDiscount();
        }
        if (getTaxRule().equals("ITEM_PRICE_EXCLUDE_TAX")) {
            // getTaxes has already dropped entries at zero or below. A negative tax on the
            // adjustments lowers the amount only when it shares a name and rate with a line entry.
            for (OrderTaxItem orderTaxItem : getTaxes()) {
                amount += orderTaxItem.getTax();
            }
        }
        setAmount(AppGlobal.getShopMoneyDecimalValue(getOrderCurrency(), amount));
    }

    private void addTax(ArrayList<OrderTaxItem> taxes, String taxName, double taxRate, double subtotal) {
        // A zero or negative rate adds no entry at all, not even one holding 0, so an untaxed line
        // leaves no trace in getTaxes.
        if (taxRate <= 0) {
            return;
        }
        // Each subtotal goes through getShopMoneyDecimalValue on its own before merging, so an
        // entry is the sum of those values.
        double tax = AppGlobal.getShopMoneyDecimalValue(getOrderCurrency(), getTax(subtotal, taxRate));
        for (OrderTaxItem orderTaxItem : taxes) {
            // An entry matches only when both name and rate are equal: the same name at 0.1 and
            // 0.2 gives two entries. Rates are compared with ==, so they must be the exact same
            // double.
            if (orderTaxItem.getTaxName().equals(taxName) && orderTaxItem.getTaxRate() == taxRate) {
                orderTaxItem.setTax(orderTaxItem.getTax() + tax);
                return;
            }
        }
        OrderTaxItem orderTaxItem = new OrderTaxItem();
        orderTaxItem.setTaxName(taxName);
        orderTaxItem.setTaxRate(taxRate);
        orderTaxItem.setTax(tax);
        taxes.add(orderTaxItem);
    }

    /**
     * The rate is a fraction, as in PosSaleItem: with tax included, 110 at 0.1 gives 10; with tax
     * excluded, 100 at 0.1 gives 10; any other rule gives 0.
     */
    private double getTax(double subtotal, double taxRate) {
        if (getTaxRule().equals("ITEM_PRICE_INCLUDE_TAX")) {
            // subtotal / (1 + rate) is the price before tax, so the difference is the tax already
            // inside the subtotal.
            return subtotal - (subtotal / (1 + taxRate));
        } else if (getTaxRule().equals("ITEM_PRICE_EXCLUDE_TAX")) {
            return subtotal * taxRate;
        } else {
            return 0;
        }
    }
}
