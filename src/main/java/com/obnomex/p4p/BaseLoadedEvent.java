/*
 * An immutable carrier of one load's state code, config and session, built once and read through
 * getters.
 */
package com.obnomex.p4p;

/**
 * The app has loaded its config and session: state 1 the first load of the process, 2 a load that
 * changed the offered issues, 3 one that did not.
 */
public class BaseLoadedEvent {
    private final int state;
    private final AppConfig config;
    private final Session data;

    public BaseLoadedEvent(int state, AppConfig config, Session data) {
        this.state = state;
        this.config = config;
        this.data = data;
    }

    public int getState() {
        return state;
    }

    public AppConfig getConfig() {
        return config;
    }

    /** The loaded session. */
    public Session getData() {
        return data;
    }
}
