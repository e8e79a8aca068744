/*
 * Polls the app state every 100 ms, for at most 100 rounds, until its last update is no longer
 * negative. It then hands control to the main thread, where the activity handles its deep link and
 * hides its progress view.
 */
package com.obnomex.baseapp;

import android.os.SystemClock;
import android.view.View;

import com.obnomex.p4p.App;

/**
 * Waits (up to 10 s) until the app has loaded, then lets the main screen handle its link and hides
 * the progress shown while the link was pending.
 */
public class DeepLinkRunnable implements Runnable {
    private final MainActivity activity;

    public DeepLinkRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // 100 rounds of 100 ms give the 10 s cap; once the cap is reached, the link is handled
        // even if the app has not finished loading.
        for (int i = 0; i < 100 && App.get().getAppState().getLastUpdate() < 0; i++) {
            SystemClock.sleep(100);
        }
        // The link handling and the view change must run on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The activity may have closed during the wait, and nothing is done on it then.
                if (activity.isFinishing()) {
                    return;
                }
                activity.handleDeepLink();
                if (activity.progressView != null) {
                    activity.progressView.setVisibility(View.GONE);
                }
            }
        });
    }
}
