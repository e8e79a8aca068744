/*
 * Payload with a single public final url field, set at construction.
 */
package com.obnomex.baseapp.events;

/** Asks for a URL in the app's online web view over the main screen. */
public class InAppWebViewRequestEvent {
    public static final String EVENT_NAME = "evInAppWebViewRequest";

    public final String url;

    public InAppWebViewRequestEvent(String url) {
        this.url = url;
    }
}
