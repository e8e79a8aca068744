/*
 * Immutable payload holding the new page index; its constant is named EVENT.
 */
package com.obnomex.baseapp.events;

/** The reader's page changed (zero-based). */
public class PageChangedEvent {
    public static final String EVENT = "evPageChanged";

    private final int page;

    public PageChangedEvent(int page) {
        this.page = page;
    }

    public int getPage() {
        return page;
    }
}
