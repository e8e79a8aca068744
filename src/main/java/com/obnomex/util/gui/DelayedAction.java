/*
 * A Runnable whose run just calls execute; setActivity stores the activity for the subclass to
 * use.
 */
package com.obnomex.util.gui;

import android.app.Activity;

/** An action run later on the UI thread of the activity that schedules it. */
public abstract class DelayedAction implements Runnable {

    protected Activity activity;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        execute();
    }

    protected abstract void execute();
}
