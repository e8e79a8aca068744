/*
 * Carries the new main-screen mode as an int, fixed at construction and read through getAppState.
 */
package com.obnomex.baseapp.events;

/** The main screen switched mode: 1 e-paper, 2 online. */
public class AppStateChangedEvent {
    public static final String EVENT_NAME = "evAppStateChanged";

    private final int appState;

    public AppStateChangedEvent(int appState) {
        this.appState = appState;
    }

    public int getAppState() {
        return appState;
    }
}
