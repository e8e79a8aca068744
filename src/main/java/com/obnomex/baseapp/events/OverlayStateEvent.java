/*
 * Immutable payload with two independent flags: whether the overlay is hidden, and whether an
 * article is showing. Any of the four combinations can be posted.
 */
package com.obnomex.baseapp.events;

/** The online page hid or showed its overlay (an article is shown full screen). */
public class OverlayStateEvent {
    public static final String EVENT_NAME = "evOverlayState";

    private final boolean hidden;
    private final boolean articleShown;

    public OverlayStateEvent(boolean hidden, boolean articleShown) {
        this.hidden = hidden;
        this.articleShown = articleShown;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isArticleShown() {
        return articleShown;
    }
}
