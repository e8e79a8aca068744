/*
 * Holds, in one process-wide instance, the interactive elements of the current issue keyed by page
 * id; every access is synchronized on that instance.
 */
package com.obnomex.pdf.interactive.store;

import com.obnomex.pdf.interactive.InteractiveElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * The interactive elements of the open issue, by page id; loaded by reset with the issue's pages.
 */
public class InteractiveStore {
    public static class PageElements {
        public final Collection<InteractiveElement> elements = new ArrayList<>();
    }

    private static final InteractiveStore instance = new InteractiveStore();
    private Map<Integer, PageElements> pages;
    private int issueId;

    public static InteractiveStore getInstance() {
        return instance;
    }

    public synchronized PageElements getPageElements(int pageId) {
        // Null both before loading and for a page without elements.
        return pages == null ? null : pages.get(pageId);
    }

    public synchronized boolean isLoaded() {
        return pages != null;
    }

    /** Holds the elements of an issue's pages; null empties the store. */
    public synchronized void reset(Map<Integer, PageElements> pages, int issueId) {
        // Keeps the caller's map itself, so later changes the caller makes to it show through.
        this.pages = pages;
        this.issueId = issueId;
    }
}
