/*
 * Holds one app version record parsed from a JSON object. Every field, including the force-update
 * flag and the release date, is kept as the string form of its JSON value. Parsing happens only in
 * the constructor, and the setters allow later changes. The class is Serializable, so instances
 * can be written with Java serialization.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class AppVersionItem implements Serializable {
    
    private String appVersionId;
    private String platform;
    private String versionValue;
    private String whatsNew;
    private String releaseDate;
    private String forceUpdate;
    private String extra1;
    
    /**
     * Keys are read in order, and getString throws on the first missing one. The catch then only
     * logs, so earlier fields keep their values and that field and all later ones stay null. For
     * example, if "whats_new" is absent, appVersionId, platform and versionValue are set and the
     * other four are null. getString turns non-string values into text, so a JSON true for
     * force_update becomes "true".
     */
    public AppVersionItem(JSONObject jsonObject) {
        try {
            setAppVersionId(jsonObject.getString("app_version_id"));
            setPlatform(jsonObject.getString("platform"));
            setVersionValue(jsonObject.getString("version_value"));
            setWhatsNew(jsonObject.getString("whats_new"));
            setReleaseDate(jsonObject.getString("release_date"));
            setForceUpdate(jsonObject.getString("force_update"));
            setExtra1(jsonObject.getString("extra_1"));
        } catch(Exception e) {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
        }
    }

    public String getAppVersionId() {
        return appVersionId;
    }

    public void setAppVersionId(String appVersionId) {
        this.appVersionId = appVersionId;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getVersionValue() {
        return versionValue;
    }

    public void setVersionValue(String versionValue) {
        this.versionValue = versionValue;
    }

    public String getWhatsNew() {
        return whatsNew;
    }

    public void setWhatsNew(String whatsNew) {
        this.whatsNew = whatsNew;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public String getForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(String forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public String getExtra1() {
        return extra1;
    }

    public void setExtra1(String extra1) {
        this.extra1 = extra1;
    }
}
