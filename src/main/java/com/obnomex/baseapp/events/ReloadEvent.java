/*
 * Marker payload without fields; the event name alone asks for the reload.
 */
package com.obnomex.baseapp.events;

/** A page asks to be reloaded. */
public class ReloadEvent {
    public static final String EVENT_NAME = "evReload";
}
