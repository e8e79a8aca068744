/*
 * Marker payload without fields; only its event name carries meaning.
 */
package com.obnomex.baseapp.events;

/** A page asks for the blocking progress. */
public class BlockingProgressEvent {
    public static final String EVENT_NAME = "evBlockingProgress";
}
