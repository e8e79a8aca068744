package com.obnomex.p4p;

/** Whether the app is loading its session, and when it last loaded one (-1 = never). */
public class AppState {

    protected volatile boolean loading;
    protected volatile long lastUpdate = -1;

    public boolean isLoading() {
        return loading;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }
}
