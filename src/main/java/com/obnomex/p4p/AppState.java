/*
 * Holds the load flag and the last-load time that other code reads, for example GlobalAppMonitor
 * before it starts an issue check.
 */
package com.obnomex.p4p;

/** Whether the app is loading its session, and when it last loaded one (-1 = never). */
public class AppState {

    /**
     * Volatile so that reads on any thread see the latest write without locking.
     */
    protected volatile boolean loading;
    protected volatile long lastUpdate = -1;

    public boolean isLoading() {
        return loading;
    }

    /** The app's config (with the backend's params once loaded). */
    public AppConfig getConfig() {
        return AppConfig.instance;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }
}
