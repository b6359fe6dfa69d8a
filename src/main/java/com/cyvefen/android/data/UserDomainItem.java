/*
 * Holds a user's domain record read from a JSON object, with its id, domain name and expiry as
 * strings. There is no empty constructor, so every instance is built from JSON.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class UserDomainItem implements Serializable
{
    private String domain;
    private String domainExpiry;
    private String userDomainId;

    /**
     * Only user_domain_id is required. domain and domain_expiry stay null when absent, but a key
     * that is present with JSON null is stored as the text "null".
     */
    public UserDomainItem(JSONObject object)
    {
        try
        {
            setUserDomainId(object.getString("user_domain_id"));
            if (object.has("domain"))
            {
                setDomain(object.getString("domain"));
            }
            if (object.has("domain_expiry"))
            {
                setDomainExpiry(object.getString("domain_expiry"));
            }
        }
        catch (Exception ex)
        {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + object + "\"");
        }
    }

    public String getDomain()
    {
        return domain;
    }

    public String getDomainExpiry()
    {
        return domainExpiry;
    }

    public String getUserDomainId()
    {
        return userDomainId;
    }

    public void setDomain(String domain)
    {
        this.domain = domain;
    }

    public void setDomainExpiry(String domainExpiry)
    {
        this.domainExpiry = domainExpiry;
    }

    public void setUserDomainId(String userDomainId)
    {
        this.userDomainId = userDomainId;
    }
}
