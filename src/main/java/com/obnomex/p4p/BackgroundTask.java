/*
 * Adapts AsyncTask so that subclasses override a no-argument runInBackground instead of
 * doInBackground, with no params and no progress updates.
 */
package com.obnomex.p4p;

import android.os.AsyncTask;

/**
 * A task whose work runs off the main thread in runInBackground(); its result goes to
 * onPostExecute on the main thread.
 */
public class BackgroundTask extends AsyncTask<Void, Void, Object> {

    protected Object runInBackground() {
        return null;
    }

    /**
     * Final, so runInBackground stays the single place for background work. The default returns
     * null.
     */
    @Override
    protected final Object doInBackground(Void... params) {
        return runInBackground();
    }
}
