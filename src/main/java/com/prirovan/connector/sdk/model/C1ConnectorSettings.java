/*
 * Parsed once by fromJson into an object that offers only getters. Two keys are required; the
 * other strings fall back to null and the flag to false, while the enum, header and log fields
 * keep their field defaults unless their keys are present. Nested objects go to the fromJson
 * methods of C1ConnectorHttpHeader and C1LogSettings.
 */
package com.prirovan.connector.sdk.model;

import com.prirovan.connector.sdk.model.product.C1ConnectorProductSyncTrigger;
import com.prirovan.connector.sdk.remoting.C1ConnectorSessionMode;
import com.prirovan.connector.sdk.util.ModelPrinter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's configuration, read from the app's JSON configuration (keys as the fields below;
 * "logSettings" holds a C1LogSettings object, "httpHeader" a C1ConnectorHttpHeader object).
 */
public class C1ConnectorSettings {
    private String apiBaseUrl;
    private String cipBaseUrl;
    private String storeId;
    private String appId;
    private String origin;
    private String ip;
    private String clientVersion;
    private String hostName;
    private String clientKey;
    private String clientSecret;
    private boolean networkSecurityHeaderEnabled;
    /**
     * This default stays when the JSON has no sessionMode key, and also for settings created
     * without fromJson, such as the initial settings held by C1ConnectorSettingsReference.
     */
    private C1ConnectorSessionMode sessionMode = C1ConnectorSessionMode.SESSION;
    private C1ConnectorProductSyncTrigger inAppOfferSyncTrigger = C1ConnectorProductSyncTrigger.MANUAL;
    /**
     * Stays null when the JSON has no ntpServers array, so callers get null rather than an empty
     * array.
     */
    private String[] ntpServers;
    /**
     * Preset so that getHttpHeader returns an object even when the JSON omits httpHeader.
     */
    private C1ConnectorHttpHeader httpHeader = new C1ConnectorHttpHeader();
    /**
     * C1Logger reads this on every message, including from the default settings held by
     * C1ConnectorSettingsReference before set is called.
     */
    private C1LogSettings c1LogSettings = new C1LogSettings();

    public static C1ConnectorSettings fromJson(JSONObject json) throws JSONException {
        C1ConnectorSettings settings = new C1ConnectorSettings();
        // apiBaseUrl and cipBaseUrl are required, because getString throws JSONException when
        // either key is missing.
        settings.apiBaseUrl = json.getString("apiBaseUrl");
        settings.cipBaseUrl = json.getString("cipBaseUrl");
        // optString with a null fallback returns null for an absent key, so an unset value can be
        // told apart from an empty string.
        settings.storeId = json.optString("storeId", null);
        settings.appId = json.optString("appId", null);
        settings.origin = json.optString("origin", null);
        settings.ip = json.optString("ip", null);
        settings.clientVersion = json.optString("clientVersion", null);
        settings.hostName = json.optString("hostName", null);
        settings.clientKey = json.optString("clientKey", null);
        settings.clientSecret = json.optString("clientSecret", null);
        // optBoolean yields false when the key is missing.
        settings.networkSecurityHeaderEnabled = json.optBoolean("networkSecurityHeaderEnabled");
        if (json.has("sessionMode")) {
            // valueOf needs the exact constant name and otherwise throws IllegalArgumentException,
            // which fromJson does not catch, so a bad value fails the whole parse.
            settings.sessionMode = C1ConnectorSessionMode.valueOf(json.getString("sessionMode"));
        }
        if (json.has("inAppOfferSyncTrigger")) {
            settings.inAppOfferSyncTrigger = C1ConnectorProductSyncTrigger.valueOf(json.getString("inAppOfferSyncTrigger"));
        }
        JSONArray servers = json.optJSONArray("ntpServers");
        if (servers != null) {
            // The array is sized from the JSON array and filled in order, so two entries give a
            // two-element array.
            settings.ntpServers = new String[servers.length()];
            for (int i = 0; i < servers.length(); i++) {
                settings.ntpServers[i] = servers.getString(i);
            }
        }
        if (json.has("httpHeader")) {
            settings.httpHeader = C1ConnectorHttpHeader.fromJson(json.getJSONObject("httpHeader"));
        }
        // The default log settings object is replaced only when the key is present.
        if (json.has("logSettings")) {
            settings.c1LogSettings = C1LogSettings.fromJson(json.getJSONObject("logSettings"));
        }
        return settings;
    }

    public String getApiBaseUrl() {
        return apiBaseUrl;
    }

    public String getCipBaseUrl() {
        return cipBaseUrl;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getAppId() {
        return appId;
    }

    public String getOrigin() {
        return origin;
    }

    public String getIp() {
        return ip;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public String getHostName() {
        return hostName;
    }

    public String getClientKey() {
        return clientKey;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public boolean isNetworkSecurityHeaderEnabled() {
        return networkSecurityHeaderEnabled;
    }

    public C1ConnectorSessionMode getSessionMode() {
        return sessionMode;
    }

    public C1ConnectorProductSyncTrigger getInAppOfferSyncTrigger() {
        return inAppOfferSyncTrigger;
    }

    public String[] getNtpServers() {
        return ntpServers;
    }

    public C1ConnectorHttpHeader getHttpHeader() {
        return httpHeader;
    }

    public C1LogSettings getC1LogSettings() {
        return c1LogSettings;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
