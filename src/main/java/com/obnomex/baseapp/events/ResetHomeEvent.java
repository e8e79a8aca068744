/*
 * Immutable payload holding one URL, stored as given, null included.
 */
package com.obnomex.baseapp.events;

/** The online home is to load this URL (its home when null). */
public class ResetHomeEvent {
    public static final String EVENT_NAME = "evResetHome";

    private final String url;

    public ResetHomeEvent(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
