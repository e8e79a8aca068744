/*
 * Sends usage events and does not wait for the result. init stores the target URL and ids, and
 * trackEvent wraps a name and value into JSON. track adds the ids on the app's executor and posts
 * the body. Until init has set a URL, every event is dropped without notice.
 */
package com.obnomex.baseapp.analytics;

import android.util.Log;

import com.obnomex.p4p.App;
import com.obnomex.p4p.Backend;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The app's usage analytics: each event goes as one JSON object (site, app, channel, event and
 * its value) to the analytics URL in the background; a failed send is dropped.
 */
public class AnalyticsManager {

    private static String siteId, url, appId, channel;

    public static void init(String siteId, String url, String appId, String channel) {
        AnalyticsManager.siteId = siteId;
        AnalyticsManager.url = url;
        AnalyticsManager.appId = appId;
        AnalyticsManager.channel = channel;
    }

    /** The reader's usage: a session starts. */
    public static void startSession() {
        trackEvent("session_start", null);
    }

    public static void trackEvent(String name, String value) {
        try {
            // A null value leaves out the "value" key, because org.json's put with null removes
            // the name; any JSON error drops the event.
            track(new JSONObject().put("event", name).put("value", value));
        } catch (Exception ignored) {
        }
    }

    public static void track(final JSONObject event) {
        // With no URL, either init has not run or it was given none; the event goes nowhere.
        if (url == null) {
            return;
        }
        App.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The ids are added when the event is sent, not when it is tracked.
                    event.put("site", siteId).put("app", appId).put("channel", channel);
                    Backend.post(url, event.toString().getBytes(StandardCharsets.UTF_8), "application/json");
                } catch (Exception e) {
                    // A failure is only logged and the event is not retried, so it is lost.
                    Log.w("AnalyticsManager", "event not sent: " + event, e);
                }
            }
        });
    }
}
