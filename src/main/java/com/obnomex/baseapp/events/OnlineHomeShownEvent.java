/*
 * Marker payload without fields; listeners react to its name only.
 */
package com.obnomex.baseapp.events;

/** The online home section came on screen. */
public class OnlineHomeShownEvent {
    public static final String EVENT_NAME = "evOnlineHomeShown";
}
