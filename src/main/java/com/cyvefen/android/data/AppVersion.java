/*
 * Holds one app version record parsed from a JSON object, with a getter and setter for each string
 * field. The constructor fills the fields from JSON, and setters can overwrite them later.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class AppVersion implements Serializable {

	private String appVersionId;
	private String platform;
	private String versionValue;
	private String whatsNew;
	private String releaseDate;
	private String extra1;

	public AppVersion(JSONObject jsonData) {
		
		// Keys are read in order, and getString throws on a missing key, so parsing stops at the
		// first one that is absent. For example, with no "whats_new", the id, platform and version
		// value are set, while what's new, release date and extra stay null.
		try {
			this.setAppVersionId(jsonData.getString("app_version_id"));
			this.setPlatform(jsonData.getString("platform"));
			this.setVersionValue(jsonData.getString("version_value"));
			this.setWhatsNew(jsonData.getString("whats_new"));
			this.setReleaseDate(jsonData.getString("release_date"));
			this.setExtra1(jsonData.getString("extra_1"));
		} catch (final Exception e) {
			// The error is logged, not rethrown, so the caller still gets an object and must check
			// its fields for null.
			Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonData + "\"");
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

	public String getExtra1() {
		return extra1;
	}

	public void setExtra1(String extra1) {
		this.extra1 = extra1;
	}

	
}
