/*
 * Turns an intent's data URI into an issue id and opens that issue once the app and its issue
 * lists are ready. handleIntent either schedules the open at once or parks the id and waits for an
 * event; onEvent takes the parked id and schedules it, and open either requests the issue or parks
 * it again. Only one id is parked, so a newer link replaces an older one still waiting.
 */
package com.obnomex.p4p.deeplink;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.Issue;

import java.util.List;

/**
 * Opens the issue that a link names: any scheme, ".../issue/<id>" (host or path). A link that
 * arrives before the app has loaded starts the loading and waits for "evAppInitDone"; an issue
 * that the session does not hold yet waits for the issue lists ("evIssueListLoaded").
 */
public class DeepLinkHandler implements EventListener {

    private static DeepLinkHandler instance;

    protected int pendingIssueId = -1;

    public static synchronized DeepLinkHandler getInstance() {
        if (instance == null) {
            instance = new DeepLinkHandler();
        }
        return instance;
    }

    /** Intents without such a link are ignored. */
    public void handleIntent(Intent intent) {
        final int id = intent == null ? -1 : issueId(intent.getData());
        if (id < 0) {
            return;
        }
        App app = App.get();
        // The app counts as loaded when an update time is set and no load is running.
        if (app.getAppState().getLastUpdate() >= 0 && !app.getAppState().isLoading()) {
            // After the current onCreate, so the activity is the app's current one.
            openLater(id);
        } else {
            pendingIssueId = id;
            EventBus.subscribe("evAppInitDone", this);
            // A load already running is not started a second time.
            if (!app.getAppState().isLoading()) {
                app.load();
            }
        }
    }

    /**
     * Either the host is "issue" with exactly one path segment, or the id is the segment after the
     * first "issue" in the path; e.g. segments [news, issue, 42] give 42. A missing or non-numeric
     * id gives -1.
     */
    static int issueId(Uri uri) {
        if (uri == null) {
            return -1;
        }
        List<String> segments = uri.getPathSegments();
        try {
            if ("issue".equals(uri.getHost()) && segments.size() == 1) {
                return Integer.parseInt(segments.get(0));
            }
            int i = segments.indexOf("issue");
            if (i >= 0 && i + 1 < segments.size()) {
                return Integer.parseInt(segments.get(i + 1));
            }
        } catch (NumberFormatException ignored) {
        }
        return -1;
    }

    @Override
    public boolean onEvent(String name, Object payload) {
        int id = pendingIssueId;
        // Cleared before use so a later event with nothing parked does nothing; the same handler
        // serves both events.
        pendingIssueId = -1;
        if (id >= 0) {
            // After the app's other reactions to its load (e.g. its messages).
            openLater(id);
        }
        return false;
    }

    private void openLater(final int id) {
        // Posting to the main looper runs open on the main thread, after the message being handled
        // now has finished.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                open(id);
            }
        });
    }

    protected void open(int id) {
        Issue issue = App.get().getSessionInfo().findIssue(id);
        if (issue != null) {
            App.get().requestIssue(issue);
        } else {
            // An issue still unknown after the lists load is parked again and waits for the next
            // list load.
            pendingIssueId = id;
            EventBus.subscribe("evIssueListLoaded", this);
        }
    }
}
