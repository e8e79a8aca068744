/*
 * Keeps a singleton holding the config's features object. init() creates it once under the class
 * lock, and reset() and reload() replace the whole object under the instance lock.
 */
package com.obnomex.baseapp.xmlfeatures;

import com.obnomex.p4p.App;

import org.json.JSONObject;

/**
 * The features the backend config switches on ("features" of its params: name -> on/off). Null
 * until FeatureManager.init(); reset() forgets them, reload() reads them from the config again.
 */
public class FeatureRegistry {

    private static FeatureRegistry instance;

    protected JSONObject features = new JSONObject();

    static synchronized void init() {
        if (instance == null) {
            instance = new FeatureRegistry();
        }
    }

    public static FeatureRegistry getInstance() {
        return instance;
    }

    public synchronized void reset() {
        features = new JSONObject();
    }

    public synchronized void reload() {
        // A missing param, or one that is not valid JSON, leaves an empty features object.
        String json = App.getInstance().getAppData().getConfig().getParam("features");
        try {
            features = json == null ? new JSONObject() : new JSONObject(json);
        } catch (Exception e) {
            features = new JSONObject();
        }
    }
}
