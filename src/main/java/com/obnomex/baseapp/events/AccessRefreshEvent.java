/*
 * Marker payload with no data; listeners react to the event name alone.
 */
package com.obnomex.baseapp.events;

/** Asks for the account's access to be read again. */
public class AccessRefreshEvent {
    public static final String EVENT_NAME = "evAccessRefresh";
}
