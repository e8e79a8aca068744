/*
 * Holds a lazily created singleton. init creates it and initializes CloudManager once; update,
 * with cloud sync enabled, has CloudManager flush and then refresh.
 */
package com.obnomex.p4p.sync;

import android.content.Context;

import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.cloud.CloudManager;

/** Brings the account's cloud state (last pages, bookmarks) up to date when the session changes. */
public class SyncManager {

    private static SyncManager instance;

    public static synchronized void init(Context context) {
        // Repeated calls do nothing, so CloudManager.init runs once per process.
        if (instance == null) {
            instance = new SyncManager();
            CloudManager.init(context);
        }
    }

    /** Null before init. */
    public static synchronized SyncManager getInstance() {
        return instance;
    }

    /** With cloud sync on: reads the cloud state and sends the pages saved since. */
    public void update() {
        if (AppConfig.cloudEnabled) {
            CloudManager.getInstance().flush();
            CloudManager.getInstance().refresh();
        }
    }
}
