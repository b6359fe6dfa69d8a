/*
 * Parses a theme id and name from JSON; unlike the other records in this package, it is not
 * Serializable.
 */
package com.cyvefen.android.data;

import android.util.Log;

import org.json.JSONObject;

public class SiteThemeItem {
    // Database fields
    private String siteThemeId;
    private String themeName;

    /**
     * Both keys are required. If site_theme_id is missing, neither field is set, and the failure
     * is only logged.
     */
    public SiteThemeItem(JSONObject jsonSiteTheme) {
        try {
            this.setSiteThemeId(jsonSiteTheme.getString("site_theme_id"));
            this.setThemeName(jsonSiteTheme.getString("theme_name"));
        } catch (Exception e) {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonSiteTheme + "\"");
        }
    }

    public String getSiteThemeId() {
        return siteThemeId;
    }

    public String getThemeName() {
        return themeName;
    }

    public void setSiteThemeId(String siteThemeId) {
        this.siteThemeId = siteThemeId;
    }

    public void setThemeName(String themeName) {
        this.themeName = themeName;
    }
}
