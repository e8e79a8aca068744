/*
 * Marker payload without fields; the event name alone triggers the reaction.
 */
package com.obnomex.baseapp.events;

/** A page asks for the logout reaction. */
public class LogoutRequestEvent {
    public static final String EVENT_NAME = "evLogoutRequest";
}
