/*
 * Reports usage events to the backend. Each track method builds an Event, a JSON object that
 * already holds the event name, account id and creation time, adds its own fields, and passes it
 * to send, which posts it on the app's executor. init must run before getInstance returns anything
 * but null, while buildTrackingInfo needs no instance.
 */
package com.obnomex.p4p.analytics;

import android.os.Bundle;
import android.util.Log;

import com.obnomex.p4p.App;
import com.obnomex.p4p.Backend;
import com.obnomex.p4p.ConnectivityChecker;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Usage statistics, sent to the backend's "stats" in the background (one JSON object per event;
 * a failed send is dropped).
 */
public class Analytics {

    private static Analytics instance;

    /** Null until the app has created it. */
    public static synchronized Analytics getInstance() {
        return instance;
    }

    public static synchronized void init() {
        if (instance == null) {
            instance = new Analytics();
        }
    }

    /** What the reader reports with its page views. */
    public static Bundle buildTrackingInfo(String groupId, int issueId, long releaseTime) {
        Bundle info = new Bundle();
        info.putString("groupId", groupId);
        info.putInt("issueId", issueId);
        info.putLong("releaseTime", releaseTime);
        return info;
    }

    public void onIssueUpdate(int issueId) {
        send(event("issueUpdate").put("issue", issueId));
    }

    public void trackIssueOpened(int issueId, String editionId, int page, String type) {
        send(event("issueOpened").put("issue", issueId).put("edition", editionId).put("page", page).put("type", type));
    }

    private static Event event(String name) {
        return new Event(name);
    }

    private void send(final Event event) {
        App.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The JSON is serialised on the executor thread but was filled on the
                    // caller's, so "time" is when the event was made, not when it was sent.
                    Backend.post(Backend.url("stats"), event.json.toString().getBytes(StandardCharsets.UTF_8), "application/json");
                } catch (Exception e) {
                    Log.w("Analytics", "stats not sent: " + event.json, e);
                }
            }
        });
    }

    private static class Event {
        final JSONObject json = new JSONObject();

        Event(String name) {
            put("event", name).put("account", ConnectivityChecker.getInstance().getAccountId()).put("time", System.currentTimeMillis());
        }

        Event put(String key, Object value) {
            try {
                json.put(key, value);
            } catch (Exception e) {
                // JSONObject.put throws a checked exception (for example on a non-finite number);
                // wrapping it lets the put calls be chained without try blocks.
                throw new IllegalArgumentException(e);
            }
            return this;
        }
    }
}
