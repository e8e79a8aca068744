/*
 * runningSince is -1 while the clock is stopped, and otherwise the start of the current stretch;
 * pause folds that stretch into readMillis. All methods share the monitor, so calls from different
 * threads see one consistent state.
 */
package com.obnomex.baseapp.managers;

import android.app.Activity;

/**
 * Time spent reading articles: from startReading to stopReading, without the time the article
 * view was paused. stopReading reports the seconds to the Tracker.
 */
public final class ReadingTracker {
    public static final ReadingTracker INSTANCE = new ReadingTracker();

    private boolean reading;
    private long runningSince = -1;
    private long readMillis;

    private ReadingTracker() {
    }

    public synchronized void startReading() {
        reading = true;
        // A new start discards any time collected since the previous start.
        readMillis = 0;
        runningSince = System.currentTimeMillis();
    }

    public synchronized void pause() {
        if (runningSince >= 0) {
            readMillis += System.currentTimeMillis() - runningSince;
            runningSince = -1;
        }
    }

    public synchronized void resume(Activity activity) {
        // Resuming before startReading, or after stopReading, leaves the clock stopped.
        if (reading && runningSince < 0) {
            runningSince = System.currentTimeMillis();
        }
    }

    public synchronized void stopReading() {
        if (!reading) {
            return;
        }
        pause();
        reading = false;
        // Whole seconds, truncated: 59999 ms reports 59.
        Tracker.INSTANCE.trackEventWithValue("epaper_article_reading_time", String.valueOf(readMillis / 1000));
    }
}
