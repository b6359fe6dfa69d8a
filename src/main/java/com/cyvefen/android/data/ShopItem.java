/*
 * Holds one shop's settings as they arrive in a JSON object, mostly as raw strings, and exposes
 * each one through a plain getter and setter. The JSON constructor copies known keys in a fixed
 * order. It reads shop_id unconditionally and every other key only when present, then sets the
 * loaded flag, and only after that reads the three postage keys with defaults. Any exception
 * during parsing is logged and swallowed, so a caller can get a partly filled object. The loaded
 * flag, read through isLoaded, is the only sign that every read before it succeeded, and no setter
 * changes that flag.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Every field is a String, a double or a boolean, so the whole object can be serialized as it
 * stands.
 */
public class ShopItem implements Serializable {
    /**
     * The three postage fields are the only ones read with optString. After a parse that reaches
     * them, they hold an empty string for an absent key instead of null. If parsing fails earlier,
     * they stay null.
     */
    private String postageRule;
    private String postageFlatRate;
    private String postagePerKGRate;
    // Local object
    private boolean loaded;

    // Database fields
    private String shopId;
    /**
     * Apart from shopId, each field below stays null when its key is missing from the JSON,
     * because the constructor guards each read with has().
     */
    private String userId;
    private String shopCode;
    private String shopName;
    private String shopLogo;
    private String shopLayout;
    private String shopLanguage;
    private String shopDescription;
    private String contactDetails;
    /**
     * Both currency values are kept exactly as the server sent them; nothing in this class
     * converts or checks them.
     */
    private String saleCurrency;
    private String exchangeCurrency;
    private String stockMode;
    private String taxRule;

    /**
     * Flag-like settings in this group are stored as strings, not booleans, so any comparison
     * against them has to match the exact text the server sends.
     */
    private String enablePickUp;
    private String freeShipping;
    private String freeShippingRule;
    /**
     * The free shipping minimums are strings too, so arithmetic on them needs parsing first, and
     * that parsing can fail on empty or non-numeric text.
     */
    private String freeShippingMinimumOrderAmount;
    private String freeShippingMinimumOrderItems;
    private String freeShippingMinimumOrderWeight;
    private String disableCustomerOrder;
    private String disableCustomerOrderNotes;
    private String enableGuestCheckout;

    private String bankAccount;
    private String paypalAccount;
    private String enablePaypal;

    private String siteThemeId;
    private String siteDomain;
    private String siteAnnouncement;
    private String enableSiteDesktopSlider;
    private String enableSiteMobileSlider;

    /**
     * This is a primitive double, so it reads 0.0 when the JSON has no tax_rate key or when
     * parsing stopped before reaching it. That 0.0 cannot be told apart from an explicit zero
     * rate.
     */
    private double taxRate;
    private String taxName;

    /**
     * QR code and auto-exchange values for each payment channel are copied verbatim from their
     * matching keys.
     */
    private String wxPaymentQRCode;
    private String wxPaymentAutoExchange;
    private String alipayPaymentQRCode;
    private String alipayPaymentAutoExchange;
    private String otherPaymentQRCode;
    private String otherPaymentQRCodeTitle;

    private String defaultShop;

    private String shoppingCartNotes;

    /**
     * closed and closeNotes are read independently, so either one can be set without the other.
     */
    private String closed;
    private String closeNotes;

    private String passcode;


    /**
     * Builds an empty shop with every string field null and taxRate at 0.0. loaded is set false
     * explicitly, and filling fields later through setters leaves it false.
     */
    public ShopItem() {
        loaded = false;
    }

    /**
     * Reads keys in a fixed order and stops at the first exception. Fields read before a failure
     * keep their values, while later ones stay at their defaults. Example: if tax_rate holds a
     * non-numeric value, getDouble throws. Fields from shop_id through tax_name are set,
     * default_shop onward and the postage fields stay null, and loaded stays false.
     */
    public ShopItem(JSONObject jsonShop) {
        try {
            // shop_id is the only key read without a has() check. A missing key makes getString
            // throw, so nothing else is read and loaded stays false.
            this.setShopId(jsonShop.getString("shop_id"));
            // has() is also true for a key whose value is JSON null. getString on such a value
            // yields the text "null", which is stored as is.
            if (jsonShop.has("user_id")) {
                this.setUserId(jsonShop.getString("user_id"));
            }
            if (jsonShop.has("shop_code")) {
                this.setShopCode(jsonShop.getString("shop_code"));
            }
            if (jsonShop.has("shop_name")) {
                this.setShopName(jsonShop.getString("shop_name"));
            }
            if (jsonShop.has("sale_currency")) {
                this.setSaleCurrency(jsonShop.getString("sale_currency"));
            }
            if (jsonShop.has("bank_account")) {
                this.setBankAccount(jsonShop.getString("bank_account"));
            }
            if (jsonShop.has("paypal_account")) {
                this.setPaypalAccount(jsonShop.getString("paypal_account"));
            }
            if (jsonShop.has("enable_paypal")) {
                this.setEnablePaypal(jsonShop.getString("enable_paypal"));
            }
            if (jsonShop.has("shop_logo")) {
                this.setShopLogo(jsonShop.getString("shop_logo"));
            }
            if (jsonShop.has("shop_layout")) {
                this.setShopLayout(jsonShop.getString("shop_layout"));
            }
            if (jsonShop.has("shop_language")) {
                this.setShopLanguage(jsonShop.getString("shop_language"));
            }
            if (jsonShop.has("stock_mode")) {
                this.setStockMode(jsonShop.getString("stock_mode"));
            }
            if (jsonShop.has("enable_pick_up")) {
                this.setEnablePickUp(jsonShop.getString("enable_pick_up"));
            }
            if (jsonShop.has("free_shipping")) {
                this.setFreeShipping(jsonShop.getString("free_shipping"));
            }
            if (jsonShop.has("tax_rule")) {
                this.setTaxRule(jsonShop.getString("tax_rule"));
            }
            if (jsonShop.has("tax_name")) {
                this.setTaxName(jsonShop.getString("tax_name"));
            }
            // getDouble accepts a JSON number or a numeric string; anything else throws and ends
            // the parse at this point.
            if (jsonShop.has("tax_rate")) {
                this.setTaxRate(jsonShop.getDouble("tax_rate"));
            }
            if (jsonShop.has("default_shop")) {
                this.setDefaultShop(jsonShop.getString("default_shop"));
            }
            if (jsonShop.has("shopping_cart_notes")) {
                this.setShoppingCartNotes(jsonShop.getString("shopping_cart_notes"));
            }
            if (jsonShop.has("closed")) {
                this.setClosed(jsonShop.getString("closed"));
            }
            if (jsonShop.has("close_notes")) {
                this.setCloseNotes(jsonShop.getString("close_notes"));
            }
            if (jsonShop.has("disable_customer_order")) {
                this.setDisableCustomerOrder(jsonShop.getString("disable_customer_order"));
            }
            if (jsonShop.has("disable_customer_order_notes")) {
                this.setDisableCustomerOrderNotes(jsonShop.getString("disable_customer_order_notes"));
            }
            if (jsonShop.has("wx_payment_qrcode")) {
                this.setWxPaymentQRCode(jsonShop.getString("wx_payment_qrcode"));
            }
            if (jsonShop.has("wx_payment_auto_exchange")) {
                this.setWxPaymentAutoExchange(jsonShop.getString("wx_payment_auto_exchange"));
            }

            if (jsonShop.has("alipay_payment_qrcode")) {
                this.setAlipayPaymentQRCode(jsonShop.getString("alipay_payment_qrcode"));
            }
            if (jsonShop.has("alipay_payment_auto_exchange")) {
                this.setAlipayPaymentAutoExchange(jsonShop.getString("alipay_payment_auto_exchange"));
            }
            if (jsonShop.has("other_payment_qrcode")) {
                this.setOtherPaymentQRCode(jsonShop.getString("other_payment_qrcode"));
            }
            if (jsonShop.has("other_payment_qrcode_title")) {
                this.setOtherPaymentQRCodeTitle(jsonShop.getString("other_payment_qrcode_title"));
            }
            if (jsonShop.has("enable_guest_checkout")) {
                this.setEnableGuestCheckout(jsonShop.getString("enable_guest_checkout"));
            }
            if (jsonShop.has("site_domain")) {
                this.setSiteDomain(jsonShop.getString("site_domain"));
            }
            if (jsonShop.has("site_theme_id")) {
                this.setSiteThemeId(jsonShop.getString("site_theme_id"));
            }
            if (jsonShop.has("site_announcement")) {
                this.setSiteAnnouncement(jsonShop.getString("site_announcement"));
            }
            if (jsonShop.has("enable_site_desktop_slider")) {
                this.setEnableSiteDesktopSlider(jsonShop.getString("enable_site_desktop_slider"));
            }
            if (jsonShop.has("enable_site_mobile_slider")) {
                this.setEnableSiteMobileSlider(jsonShop.getString("enable_site_mobile_slider"));
            }
            if (jsonShop.has("passcode")) {
                this.setPasscode(jsonShop.getString("passcode"));
            }
            if (jsonShop.has("shop_description")) {
                this.setShopDescription(jsonShop.getString("shop_description"));
            }
            if (jsonShop.has("contact_details")) {
                this.setContactDetails(jsonShop.getString("contact_details"));
            }
            if (jsonShop.has("exchange_currency")) {
                this.setExchangeCurrency(jsonShop.getString("exchange_currency"));
            }
            if (jsonShop.has("free_shipping_rule")) {
                this.setFreeShippingRule(jsonShop.getString("free_shipping_rule"));
            }
            if (jsonShop.has("free_shipping_minimum_order_amount")) {
                this.setFreeShippingMinimumOrderAmount(jsonShop.getString("free_shipping_minimum_order_amount"));
            }
            if (jsonShop.has("free_shipping_minimum_order_items")) {
                this.setFreeShippingMinimumOrderItems(jsonShop.getString("free_shipping_minimum_order_items"));
            }
            if (jsonShop.has("free_shipping_minimum_order_weight")) {
                this.setFreeShippingMinimumOrderWeight(jsonShop.getString("free_shipping_minimum_order_weight"));
            }

            // Reached only when every read above succeeded. The postage reads after it cannot
            // throw for a missing key, so running them after the flag is set does not change what
            // loaded means.
            loaded = true;
            // optString returns an empty string for an absent key, so these fields are never null
            // once this line runs.
            setPostageRule(jsonShop.optString("postage_rule"));
            setPostageFlatRate(jsonShop.optString("postage_flat_rate"));
            setPostagePerKGRate(jsonShop.optString("postage_per_kg_rate"));
        } catch (Exception e) {
            // The log line includes the whole JSON text through the object's toString.
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonShop + "\"");
        }
    }

    /**
     * Each getter returns whatever was stored: null for an absent key, the text "null" for a JSON
     * null value, or the server's string otherwise.
     */
    public String getAlipayPaymentAutoExchange() {
        return alipayPaymentAutoExchange;
    }

    public String getAlipayPaymentQRCode() {
        return alipayPaymentQRCode;
    }

    public String getBankAccount() {
        return bankAccount;
    }

    public String getCloseNotes() {
        return closeNotes;
    }

    public String getClosed() {
        return closed;
    }

    public String getContactDetails() {
        return contactDetails;
    }

    public String getDefaultShop() {
        return defaultShop;
    }

    public String getDisableCustomerOrder() {
        return disableCustomerOrder;
    }

    public String getDisableCustomerOrderNotes() {
        return disableCustomerOrderNotes;
    }

    public String getEnableGuestCheckout() {
        return enableGuestCheckout;
    }

    public String getEnablePaypal() {
        return enablePaypal;
    }

    public String getEnablePickUp() {
        return enablePickUp;
    }

    public String getEnableSiteDesktopSlider() {
        return enableSiteDesktopSlider;
    }

    public String getEnableSiteMobileSlider() {
        return enableSiteMobileSlider;
    }

    public String getExchangeCurrency() {
        return exchangeCurrency;
    }

    public String getFreeShipping() {
        return freeShipping;
    }

    public String getFreeShippingMinimumOrderAmount() {
        return freeShippingMinimumOrderAmount;
    }

    public String getFreeShippingMinimumOrderItems() {
        return freeShippingMinimumOrderItems;
    }

    public String getFreeShippingMinimumOrderWeight() {
        return freeShippingMinimumOrderWeight;
    }

    public String getFreeShippingRule() {
        return freeShippingRule;
    }

    public String getOtherPaymentQRCode() {
        return otherPaymentQRCode;
    }

    public String getOtherPaymentQRCodeTitle() {
        return otherPaymentQRCodeTitle;
    }

    public String getPasscode() {
        return passcode;
    }

    public String getPaypalAccount() {
        return paypalAccount;
    }

    public String getSaleCurrency() {
        return saleCurrency;
    }

    public String getShopCode() {
        return shopCode;
    }

    public String getShopDescription() {
        return shopDescription;
    }

    /**
     * Null for an object from the no-arg constructor or when shop_id was missing; the text "null"
     * when shop_id was JSON null.
     */
    public String getShopId() {
        return shopId;
    }

    public String getShopLanguage() {
        return shopLanguage;
    }

    public String getShopLayout() {
        return shopLayout;
    }

    public String getShopLogo() {
        return shopLogo;
    }

    public String getShopName() {
        return shopName;
    }

    public String getShoppingCartNotes() {
        return shoppingCartNotes;
    }

    public String getSiteAnnouncement() {
        return siteAnnouncement;
    }

    public String getSiteDomain() {
        return siteDomain;
    }

    public String getSiteThemeId() {
        return siteThemeId;
    }

    public String getStockMode() {
        return stockMode;
    }

    public String getTaxName() {
        return taxName;
    }

    /**
     * Returns 0.0 when tax_rate was absent or parsing stopped before it.
     */
    public double getTaxRate() {
        return taxRate;
    }

    public String getTaxRule() {
        return taxRule;
    }

    public String getUserId() {
        return userId;
    }

    public String getWxPaymentAutoExchange() {
        return wxPaymentAutoExchange;
    }

    public String getWxPaymentQRCode() {
        return wxPaymentQRCode;
    }

    /**
     * True only when the JSON constructor got past every read before the postage fields. Objects
     * from the no-arg constructor always report false, since no setter changes the flag.
     */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Setters store the argument as given, including null, and never touch loaded.
     */
    public void setAlipayPaymentAutoExchange(String alipayPaymentAutoExchange) {
        this.alipayPaymentAutoExchange = alipayPaymentAutoExchange;
    }

    public void setAlipayPaymentQRCode(String alipayPaymentQRCode) {
        this.alipayPaymentQRCode = alipayPaymentQRCode;
    }

    public void setBankAccount(String bankAccount) {
        this.bankAccount = bankAccount;
    }

    public void setCloseNotes(String closeNotes) {
        this.closeNotes = closeNotes;
    }

    public void setClosed(String closed) {
        this.closed = closed;
    }

    public void setContactDetails(String contactDetails) {
        this.contactDetails = contactDetails;
    }

    public void setDefaultShop(String defaultShop) {
        this.defaultShop = defaultShop;
    }

    public void setDisableCustomerOrder(String disableCustomerOrder) {
        this.disableCustomerOrder = disableCustomerOrder;
    }

    public void setDisableCustomerOrderNotes(String disableCustomerOrderNotes) {
        this.disableCustomerOrderNotes = disableCustomerOrderNotes;
    }

    public void setEnableGuestCheckout(String enableGuestCheckout) {
        this.enableGuestCheckout = enableGuestCheckout;
    }

    public void setEnablePaypal(String enablePaypal) {
        this.enablePaypal = enablePaypal;
    }

    public void setEnablePickUp(String enablePickUp) {
        this.enablePickUp = enablePickUp;
    }

    public void setEnableSiteDesktopSlider(String enableSiteDesktopSlider) {
        this.enableSiteDesktopSlider = enableSiteDesktopSlider;
    }

    public void setEnableSiteMobileSlider(String enableSiteMobileSlider) {
        this.enableSiteMobileSlider = enableSiteMobileSlider;
    }

    public void setExchangeCurrency(String exchangeCurrency) {
        this.exchangeCurrency = exchangeCurrency;
    }

    public void setFreeShipping(String freeShipping) {
        this.freeShipping = freeShipping;
    }

    public void setFreeShippingMinimumOrderAmount(String freeShippingMinimumOrderAmount) {
        this.freeShippingMinimumOrderAmount = freeShippingMinimumOrderAmount;
    }

    public void setFreeShippingMinimumOrderItems(String freeShippingMinimumOrderItems) {
        this.freeShippingMinimumOrderItems = freeShippingMinimumOrderItems;
    }

    public void setFreeShippingMinimumOrderWeight(String freeShippingMinimumOrderWeight) {
        this.freeShippingMinimumOrderWeight = freeShippingMinimumOrderWeight;
    }

    public void setFreeShippingRule(String freeShippingRule) {
        this.freeShippingRule = freeShippingRule;
    }

    public void setOtherPaymentQRCode(String otherPaymentQRCode) {
        this.otherPaymentQRCode = otherPaymentQRCode;
    }

    public void setOtherPaymentQRCodeTitle(String otherPaymentQRCodeTitle) {
        this.otherPaymentQRCodeTitle = otherPaymentQRCodeTitle;
    }

    public void setPasscode(String passcode) {
        this.passcode = passcode;
    }

    public void setPaypalAccount(String paypalAccount) {
        this.paypalAccount = paypalAccount;
    }

    public void setSaleCurrency(String saleCurrency) {
        this.saleCurrency = saleCurrency;
    }

    public void setShopCode(String shopCode) {
        this.shopCode = shopCode;
    }

    public void setShopDescription(String shopDescription) {
        this.shopDescription = shopDescription;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public void setShopLanguage(String shopLanguage) {
        this.shopLanguage = shopLanguage;
    }

    public void setShopLayout(String shopLayout) {
        this.shopLayout = shopLayout;
    }

    public void setShopLogo(String shopLogo) {
        this.shopLogo = shopLogo;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public void setShoppingCartNotes(String shoppingCartNotes) {
        this.shoppingCartNotes = shoppingCartNotes;
    }

    public void setSiteAnnouncement(String siteAnnouncement) {
        this.siteAnnouncement = siteAnnouncement;
    }

    public void setSiteDomain(String siteDomain) {
        this.siteDomain = siteDomain;
    }

    public void setSiteThemeId(String siteThemeId) {
        this.siteThemeId = siteThemeId;
    }

    public void setStockMode(String stockMode) {
        this.stockMode = stockMode;
    }

    public void setTaxName(String taxName) {
        this.taxName = taxName;
    }

    /**
     * Takes any double; no range is enforced.
     */
    public void setTaxRate(double taxRate) {
        this.taxRate = taxRate;
    }

    public void setTaxRule(String taxRule) {
        this.taxRule = taxRule;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setWxPaymentAutoExchange(String wxPaymentAutoExchange) {
        this.wxPaymentAutoExchange = wxPaymentAutoExchange;
    }

    public void setWxPaymentQRCode(String wxPaymentQRCode) {
        this.wxPaymentQRCode = wxPaymentQRCode;
    }

    /**
     * An empty string rather than null when the JSON lacked postage_rule and parsing reached that
     * read.
     */
    public String getPostageRule() {
        return postageRule;
    }

    public void setPostageRule(String postageRule) {
        this.postageRule = postageRule;
    }

    public String getPostageFlatRate() {
        return postageFlatRate;
    }

    public void setPostageFlatRate(String postageFlatRate) {
        this.postageFlatRate = postageFlatRate;
    }

    public String getPostagePerKGRate() {
        return postagePerKGRate;
    }

    public void setPostagePerKGRate(String postagePerKGRate) {
        this.postagePerKGRate = postagePerKGRate;
    }
}
