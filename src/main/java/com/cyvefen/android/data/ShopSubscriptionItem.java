/*
 * Reads a shop's subscription record from JSON. When the id is "-1", only the id is read and every
 * other field stays null. Otherwise shop_id is required, and each of the four expiry values is
 * copied as a string when present and not JSON null.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class ShopSubscriptionItem implements Serializable {
    // Database fields
    private String shopSubscriptionId;
    private String shopId;
    /**
     * The expiry fields default to null and stay null for an absent or JSON-null key, so null is
     * the only "no value" marker for them.
     */
    private String siteExpiry = null;
    private String trialExpiry = null;
    private String enterpriseExpiry = null;
    private String enterpriseTrialExpiry = null;

    public ShopSubscriptionItem() {

    }

    public ShopSubscriptionItem(JSONObject jsonShopSubscription) {
        try {
            this.setShopSubscriptionId(jsonShopSubscription.getString("shop_subscription_id"));

            // The id is compared as text, so a numeric -1 in the JSON also matches, because
            // getString converts it to "-1". The id cannot be null here, since getString throws
            // rather than returning null.
            if (!this.getShopSubscriptionId().equals("-1")) {
                this.setShopId(jsonShopSubscription.getString("shop_id"));

                // isNull is true both for a missing key and for JSON null, so neither case reaches
                // getString.
                if (!jsonShopSubscription.isNull("site_expiry")) {
                    this.setSiteExpiry(jsonShopSubscription.getString("site_expiry"));
                }
                if (!jsonShopSubscription.isNull("trial_expiry")) {
                    this.setTrialExpiry(jsonShopSubscription.getString("trial_expiry"));
                }

                if (!jsonShopSubscription.isNull("enterprise_expiry")) {
                    this.setEnterpriseExpiry(jsonShopSubscription.getString("enterprise_expiry"));
                }
                if (!jsonShopSubscription.isNull("enterprise_trial_expiry")) {
                    this.setEnterpriseTrialExpiry(jsonShopSubscription.getString("enterprise_trial_expiry"));
                }
            }
        } catch (Exception e) {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonShopSubscription + "\"");
        }
    }

    public String getEnterpriseExpiry() {
        return enterpriseExpiry;
    }

    public String getEnterpriseTrialExpiry() {
        return enterpriseTrialExpiry;
    }

    public String getShopId() {
        return shopId;
    }

    public String getShopSubscriptionId() {
        return shopSubscriptionId;
    }

    public String getSiteExpiry() {
        return siteExpiry;
    }

    public String getTrialExpiry() {
        return trialExpiry;
    }

    public void setEnterpriseExpiry(String enterpriseExpiry) {
        this.enterpriseExpiry = enterpriseExpiry;
    }

    public void setEnterpriseTrialExpiry(String enterpriseTrialExpiry) {
        this.enterpriseTrialExpiry = enterpriseTrialExpiry;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public void setShopSubscriptionId(String shopSubscriptionId) {
        this.shopSubscriptionId = shopSubscriptionId;
    }

    public void setSiteExpiry(String siteExpiry) {
        this.siteExpiry = siteExpiry;
    }

    public void setTrialExpiry(String trialExpiry) {
        this.trialExpiry = trialExpiry;
    }
}
