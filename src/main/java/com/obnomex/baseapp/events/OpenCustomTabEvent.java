/*
 * Immutable payload holding the URL a page wants opened in a Custom Tab.
 */
package com.obnomex.baseapp.events;

/** A page asks to open a URL in a Custom Tab. */
public class OpenCustomTabEvent {
    public static final String EVENT_NAME = "evOpenCustomTab";

    private final String url;

    public OpenCustomTabEvent(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
