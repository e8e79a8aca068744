/*
 * Activities report their start and stop here. The counter going from 0 to 1 marks a return to the
 * foreground.
 */
package com.obnomex.p4p;

import android.app.Activity;

/**
 * Counts the app's started activities. When the app comes back to the foreground with a loaded
 * session, it checks for new issues.
 */
public final class GlobalAppMonitor {

    private static int started;

    private GlobalAppMonitor() {
    }

    public static synchronized void onActivityStarted(Activity activity) {
        started++;
        App app = App.get();
        // Skips the check before the first load (lastUpdate is still -1) and while a load is
        // running.
        if (started == 1 && app.getAppState().getLastUpdate() >= 0 && !app.getAppState().isLoading()) {
            app.startIssueCheck("foreground");
        }
    }

    public static synchronized void onActivityStopped(Activity activity) {
        // Clamped at 0 so that an unmatched stop cannot make a later start miss the step from 0 to
        // 1.
        started = Math.max(0, started - 1);
    }
}
