/*
 * Holds app, device and user details as public fields set through plain setters, which live only
 * in memory. In the private feedbackInfo preferences file it keeps two counters (issues opened and
 * sessions started) plus the last active time. The counters are read afresh from preferences on
 * every call, so they survive restarts. onBack and onPause both only stamp that last active time.
 */
package com.obnomex.baseapp.managers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.obnomex.p4p.App;

/**
 * What the feedback and rating parts know of the app, device and user (filled when the app has
 * loaded), with the rating thresholds from the config and the counts they are compared with:
 * issues opened and app sessions.
 */
public class FeedbackInfo {
    public static final FeedbackInfo INSTANCE = new FeedbackInfo();

    public String hardwareName, osVersion, appId, deviceId, c1Id, appVersion, appName, feedbackMail;
    public String userEmail, userId, aboStatus;
    /**
     * Rating thresholds are kept as strings exactly as supplied; nothing here parses or compares
     * them.
     */
    public String ratingDownload, ratingAppSession, ratingMonths, ratingOnlineDays, ratingOnlineSession;
    public Object loadedData;

    private SharedPreferences prefs() {
        // Looked up on each call through the App singleton, so App.get() must be ready before any
        // counter method runs.
        return App.get().getSharedPreferences("feedbackInfo", Context.MODE_PRIVATE);
    }

    public void onIssueOpened() {
        // Read, incremented and written back with apply; the count starts from 0 when never set,
        // so the first call stores 1.
        prefs().edit().putInt("issuesOpened", getIssuesOpened() + 1).apply();
    }

    public int getIssuesOpened() {
        return prefs().getInt("issuesOpened", 0);
    }

    /** A resumed main or reader screen counts as an app session. */
    public void onResume(Activity activity) {
        // Every call adds one to the stored count, whichever activity resumed.
        prefs().edit().putInt("sessions", prefs().getInt("sessions", 0) + 1).apply();
    }

    public void onPause() {
        prefs().edit().putLong("lastActive", System.currentTimeMillis()).apply();
    }

    /** Leaving the reader. */
    public void onBack() {
        onPause();
    }

    public void setHardwareName(String v) { hardwareName = v; }
    public void setOsVersion(String v) { osVersion = v; }
    public void setAppId(String v) { appId = v; }
    public void setDeviceId(String v) { deviceId = v; }
    public void setC1Id(String v) { c1Id = v; }
    public void setAppVersion(String v) { appVersion = v; }
    public void setAppName(String v) { appName = v; }
    public void setFeedbackMail(String v) { feedbackMail = v; }
    public void setUserEmail(String v) { userEmail = v; }
    public void setUserId(String v) { userId = v; }
    public void setAboStatus(String v) { aboStatus = v; }
    public void setRatingDownload(String v) { ratingDownload = v; }
    public void setRatingAppSession(String v) { ratingAppSession = v; }
    public void setRatingMonths(String v) { ratingMonths = v; }
    public void setRatingOnlineDays(String v) { ratingOnlineDays = v; }
    public void setRatingOnlineSession(String v) { ratingOnlineSession = v; }
    public void setLoadedData(Object v) { loadedData = v; }
}
