/*
 * Keeps the config's JSON answer as parsed and hands out that same object.
 */
package com.obnomex.p4p;

import org.json.JSONObject;

/** The backend's config answer. */
public class ConfigData {
    private final JSONObject json;

    public ConfigData(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }
}
