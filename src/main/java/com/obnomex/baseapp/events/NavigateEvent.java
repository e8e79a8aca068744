/*
 * Each constructor sets exactly one target and leaves the other null. A subscriber tells the two
 * kinds apart by which getter returns non-null.
 */
package com.obnomex.baseapp.events;

import com.obnomex.baseapp.view.Section;

/** Asks the main screen for a section, or (from a page) for a URL. */
public class NavigateEvent {
    public static final String EVENT_NAME = "evNavigate";

    private final Section section;
    private final String url;

    public NavigateEvent(Section section) {
        this.section = section;
        this.url = null;
    }

    public NavigateEvent(String url) {
        this.section = null;
        this.url = url;
    }

    /** Null when a URL is asked for. */
    public Section getSection() {
        return section;
    }

    /**
     * Null when built with a section.
     */
    public String getUrl() {
        return url;
    }
}
