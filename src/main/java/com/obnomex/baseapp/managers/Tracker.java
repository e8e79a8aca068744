/*
 * Every public track method builds a JSON object with the event name and the current subscriber
 * flag, adds at most one extra key, and passes it to AnalyticsManager.track. Any exception on that
 * path, from JSON or from the analytics call, is swallowed and the event dropped.
 */
package com.obnomex.baseapp.managers;

import android.content.Context;

import com.obnomex.baseapp.analytics.AnalyticsManager;

import org.json.JSONObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/** The app's event tracking: each event, with the subscriber flag, goes to AnalyticsManager. */
public class Tracker {
    public static final Tracker INSTANCE = new Tracker();

    /** Dates in event names. */
    public static final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);

    /**
     * Read at each track call, so events carry the flag as it is at that moment.
     */
    private boolean subscriber;

    public void init(Context context) {
    }

    public void setSubscriber(boolean subscriber) {
        this.subscriber = subscriber;
    }

    public void trackEvent(String name) {
        track(name, null, null);
    }

    public void trackEventWithLabel(String name, String label) {
        track(name, "label", label);
    }

    public void trackEventWithValue(String name, String value) {
        track(name, "value", value);
    }

    public void trackEventWithData(String name, String data) {
        track(name, "data", data);
    }

    private void track(String name, String key, String value) {
        try {
            JSONObject event = new JSONObject().put("event", name).put("subscriber", subscriber);
            // trackEvent passes a null key, so its events carry only the name and the flag.
            if (key != null) {
                event.put(key, value);
            }
            AnalyticsManager.track(event);
        } catch (Exception ignored) {
        }
    }
}
