/*
 * Immutable payload holding the URL to hand to something outside the app.
 */
package com.obnomex.baseapp.events;

/** A page asks to open a URL outside the app. */
public class OpenUrlEvent {
    public static final String EVENT_NAME = "evOpenUrl";

    private final String url;

    public OpenUrlEvent(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
