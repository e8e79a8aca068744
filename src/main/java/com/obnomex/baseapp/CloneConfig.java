/*
 * Loads the app's settings from a bundled JSON resource into one shared instance that other code
 * reads through current. load() first puts the two server values in place of their placeholders in
 * the raw text and only then parses it. It then copies every public String field from the JSON key
 * of the same name by reflection and keeps the connector object as it is.
 */
package com.obnomex.baseapp;

import com.obnomex.p4p.App;

import de.tortano.epaper.android.uni.R;

import org.json.JSONObject;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

/**
 * The app's settings, read by load() from the data file shipped with it (res/raw/clone_config.json).
 * "{server}" there is the P4P backend ("server", or the system property p4p.server) and
 * "{c1server}" the C1 connector backend ("c1Server", or the system property c1.server).
 */
public class CloneConfig {

    /**
     * Null until load() succeeds; load() assigns it only after every field has been filled.
     */
    public static CloneConfig current;

    public String serverUrl, appId, appGroupId, productIds, subscriptionIds, shopUrl, registerUrl, loginUrl,
            privacyUrl, imprintUrl, termsUrl, helpUrl, mediaInfoKey, appName, appKey, sharedPrefsName, articlesPath,
            themesPath, downloadPath, userAgent, trackingId, feedUrl, licenseKey, analyticsSiteId, analyticsUrl,
            analyticsAppId, analyticsChannel, c1ServiceId, googleClientId;
    /** The C1 connector's settings (C1ConnectorSettings.fromJson). */
    public JSONObject connector;

    public static void load() {
        try (InputStream in = App.get().getResources().openRawResource(R.raw.clone_config)) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // This first parse exists only to read the server and c1Server defaults for the
            // placeholders.
            JSONObject raw = new JSONObject(text);
            // The replacement works on the raw text, so a placeholder anywhere in a string value
            // is expanded; for example, "{server}/login" becomes the server value followed by
            // /login. A system property takes precedence over the file's value.
            JSONObject json = new JSONObject(text.replace("{server}", System.getProperty("p4p.server", raw.getString("server")))
                    .replace("{c1server}", System.getProperty("c1.server", raw.getString("c1Server"))));
            CloneConfig config = new CloneConfig();
            // getFields returns public fields only, so any new public String field makes load()
            // read the key of that name; connector is skipped here because it is not a String.
            for (Field f : CloneConfig.class.getFields()) {
                if (f.getType() == String.class) {
                    // isNull is true both for an absent key and for JSON null, and both give null.
                    f.set(config, json.isNull(f.getName()) ? null : json.getString(f.getName()));
                }
            }
            // Throws when connector is missing, which leads to the IllegalStateException below.
            config.connector = json.getJSONObject("connector");
            current = config;
        } catch (Exception e) {
            // Any failure, such as bad JSON or a missing server key, leaves current as it was.
            throw new IllegalStateException("res/raw/clone_config.json not readable", e);
        }
    }
}
