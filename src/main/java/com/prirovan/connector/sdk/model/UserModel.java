/*
 * Stores the user's ids, session and ticket ids, web token and sign-in tokens as strings in one
 * private preferences file, one fixed key each. Every setter writes a single key and commits
 * synchronously, so the value is on disk when it returns, but the calling thread waits; a null
 * value removes the key. Getters answer null for a missing key, except the two name getters.
 * Grouped removal goes through delete and deleteExceptTrackingId, each with a single commit.
 */
package com.prirovan.connector.sdk.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * The stored user: ids, sessions, tickets and sign-in tokens, each under its key in the private
 * preferences "com.prirovan.connector.sdk.user". Writes are committed at once.
 */
@SuppressLint("ApplySharedPref")
public class UserModel {
    private static final String PREFERENCES = "com.prirovan.connector.sdk.user";
    /**
     * Must equal the literal key of the tracking-id accessors, because deleteExceptTrackingId
     * spares only the key equal to this constant.
     */
    private static final String TRACKING_ID = "tracking_id";

    private final SharedPreferences preferences;

    /**
     * Package-private and created by ModelContext; instances opened on the same file name share
     * the stored values.
     */
    UserModel(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public String getUserId() {
        return preferences.getString("user_id", null);
    }

    public void setUserId(String value) {
        preferences.edit().putString("user_id", value).commit();
    }

    public String getSessionId() {
        return preferences.getString("session_id", null);
    }

    public void setSessionId(String value) {
        preferences.edit().putString("session_id", value).commit();
    }

    public String getSessionServiceId() {
        return preferences.getString("session_service_id", null);
    }

    public void setSessionServiceId(String value) {
        preferences.edit().putString("session_service_id", value).commit();
    }

    public String getJwt() {
        return preferences.getString("jwt", null);
    }

    public void setJwt(String value) {
        preferences.edit().putString("jwt", value).commit();
    }

    public String getTrackingId() {
        return preferences.getString("tracking_id", null);
    }

    public void setTrackingId(String value) {
        preferences.edit().putString("tracking_id", value).commit();
    }

    public String getLoginTicket() {
        return preferences.getString("login_ticket", null);
    }

    public void setLoginTicket(String value) {
        preferences.edit().putString("login_ticket", value).commit();
    }

    public String getServiceTicket() {
        return preferences.getString("service_ticket", null);
    }

    public void setServiceTicket(String value) {
        preferences.edit().putString("service_ticket", value).commit();
    }

    public String getServiceId() {
        return preferences.getString("service_id", null);
    }

    public void setServiceId(String value) {
        preferences.edit().putString("service_id", value).commit();
    }

    public String getGoogleClientId() {
        return preferences.getString("google_client_id", null);
    }

    public void setGoogleClientId(String value) {
        preferences.edit().putString("google_client_id", value).commit();
    }

    public String getAppleAccessToken() {
        return preferences.getString("apple_access_token", null);
    }

    public void setAppleAccessToken(String value) {
        preferences.edit().putString("apple_access_token", value).commit();
    }

    public String getAppleIdToken() {
        return preferences.getString("apple_id_token", null);
    }

    public void setAppleIdToken(String value) {
        preferences.edit().putString("apple_id_token", value).commit();
    }

    public String getAppleRefreshToken() {
        return preferences.getString("apple_refresh_token", null);
    }

    public void setAppleRefreshToken(String value) {
        preferences.edit().putString("apple_refresh_token", value).commit();
    }

    public String getAppleUserFirstName() {
        // Unlike the other getters, a missing name reads as an empty string, not null; the last
        // name getter behaves the same.
        return preferences.getString("apple_user_first_name", "");
    }

    public void setAppleUserFirstName(String value) {
        preferences.edit().putString("apple_user_first_name", value).commit();
    }

    public String getAppleUserLastName() {
        return preferences.getString("apple_user_last_name", "");
    }

    public void setAppleUserLastName(String value) {
        preferences.edit().putString("apple_user_last_name", value).commit();
    }

    /**
     * Takes raw key strings such as "jwt"; unknown keys are ignored, and all removals land in one
     * commit, even when no key is given.
     */
    public void delete(String... keys) {
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.commit();
    }

    /**
     * Forgets the user and every session and ticket; the device keeps its tracking id.
     */
    public void deleteExceptTrackingId() {
        SharedPreferences.Editor editor = preferences.edit();
        // Walks every stored entry, so keys without accessors are removed too; removal goes
        // through the editor, never through the map that getAll returns.
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (!TRACKING_ID.equals(entry.getKey())) {
                editor.remove(entry.getKey());
            }
        }
        editor.commit();
    }
}
