/*
 * Single-flag payload: false only ends the progress, true also asks the page to close.
 */
package com.obnomex.baseapp.events;

/** A page ends its blocking progress, and closes when asked. */
public class DismissEvent {
    public static final String EVENT_NAME = "evDismiss";

    private final boolean close;

    public DismissEvent(boolean close) {
        this.close = close;
    }

    public boolean shouldClose() {
        return close;
    }
}
