/*
 * Holds one user's account fields as strings. They are filled either from a JSON reply by the JSON
 * constructor or one by one through the setters. The JSON constructor reads twelve keys in a fixed
 * order, and the token is not among them, so it is present only after setToken is called. Because
 * the class is Serializable, every field, the token included, is written when an instance is
 * serialized.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class UserItem implements Serializable {
    
    private String userId;
    private String userName;
    private String email;
    /**
     * Kept as the raw string from the reply; nothing in this class turns it into a boolean.
     */
    private String emailVerified;
    private String countryCode;
    private String countryNumber;
    private String mobileNumber;
    private String timezone;
    private String defaultShopId;
    private String referralUsername;
    private String referralBenefitShopId;
    /**
     * Stored as received; nothing in this class parses it or compares it as a date.
     */
    private String passwordExpiryDate;
    private String token;
    
    /**
     * Leaves every field null, for callers that fill it in through the setters.
     */
    public UserItem() {
        
    }
    
    /**
     * Each getString throws when its key is missing, and the catch ends parsing at the first such
     * key. For example, a reply without "email" keeps userId and userName but leaves email and
     * every field after it null. The failure is only logged, so the caller gets a half-filled
     * object rather than an exception.
     */
    public UserItem(JSONObject jsonObject) {
        try {
            setUserId(jsonObject.getString("user_id"));
            setUserName(jsonObject.getString("user_name"));
            setEmail(jsonObject.getString("email"));
            setEmailVerified(jsonObject.getString("email_verified"));
            setCountryCode(jsonObject.getString("country_code"));
            setCountryNumber(jsonObject.getString("country_number"));
            setMobileNumber(jsonObject.getString("mobile_number"));
            setTimezone(jsonObject.getString("timezone"));
            setDefaultShopId(jsonObject.getString("default_shop_id"));
            setReferralUsername(jsonObject.getString("referral_username"));
            setReferralBenefitShopId(jsonObject.getString("referral_benefit_shop_id"));
            setPasswordExpiryDate(jsonObject.getString("password_expiry_date"));
        } catch(Exception e) {
            // Logging is the only sign of failure; a caller can tell a partial object from a full
            // one only by its null fields.
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
        }
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmailVerified() {
        return emailVerified;
    }

    public void setEmailVerified(String emailVerified) {
        this.emailVerified = emailVerified;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryNumber() {
        return countryNumber;
    }

    public void setCountryNumber(String countryNumber) {
        this.countryNumber = countryNumber;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getDefaultShopId() {
        return defaultShopId;
    }

    public void setDefaultShopId(String defaultShopId) {
        this.defaultShopId = defaultShopId;
    }

    public String getReferralUsername() {
        return referralUsername;
    }

    public void setReferralUsername(String referralUsername) {
        this.referralUsername = referralUsername;
    }

    public String getReferralBenefitShopId() {
        return referralBenefitShopId;
    }

    public void setReferralBenefitShopId(String referralBenefitShopId) {
        this.referralBenefitShopId = referralBenefitShopId;
    }

    public String getPasswordExpiryDate() {
        return passwordExpiryDate;
    }

    public void setPasswordExpiryDate(String passwordExpiryDate) {
        this.passwordExpiryDate = passwordExpiryDate;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
