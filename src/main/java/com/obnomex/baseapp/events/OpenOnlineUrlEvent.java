/*
 * Immutable payload pairing a URL with the online Section that should load it; both are stored as
 * given.
 */
package com.obnomex.baseapp.events;

import com.obnomex.baseapp.view.Section;

/** The online section given is to load the URL. */
public class OpenOnlineUrlEvent {
    public static final String EVENT_NAME = "evOpenOnlineUrl";

    private final String url;
    private final Section section;

    public OpenOnlineUrlEvent(String url, Section section) {
        this.url = url;
        this.section = section;
    }

    public String getUrl() {
        return url;
    }

    public Section getSection() {
        return section;
    }
}
