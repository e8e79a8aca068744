/*
 * Groups lifecycle helpers. Its tracker's start() sets active, a public field that callers read
 * and write directly.
 */
package com.obnomex.p4p;

import android.app.Activity;

public final class LifecycleSupport {

    private LifecycleSupport() {
    }

    /** Whether its activity is in the foreground: active from onStart until onStop. */
    public static class AppStateTracker {
        protected final Activity activity;
        public boolean active;

        public AppStateTracker(Activity activity) {
            this.activity = activity;
        }

        public void start() {
            active = true;
        }
    }
}
