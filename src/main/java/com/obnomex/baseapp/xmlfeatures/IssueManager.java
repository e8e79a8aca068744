/*
 * Holds one shared instance over the "issue_manager" preferences, plus a ready flag that lives
 * only in memory. init must run first, or getInstance returns null.
 */
package com.obnomex.baseapp.xmlfeatures;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored state about issues (preferences "issue_manager"); after an app update BaseApp
 * clears it (clear: the stored values, reset: this session's copy).
 */
public class IssueManager {

    private static IssueManager instance;

    protected final SharedPreferences prefs;
    protected boolean ready;

    protected IssueManager(Context context) {
        prefs = context.getSharedPreferences("issue_manager", Context.MODE_PRIVATE);
    }

    /**
     * Only the first call builds the instance; contexts passed to later calls are ignored.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new IssueManager(context);
        }
    }

    public static IssueManager getInstance() {
        return instance;
    }

    public void clear() {
        // The clear is applied asynchronously; the ready flag is not touched.
        prefs.edit().clear().apply();
    }

    public void reset() {
        ready = false;
    }
}
