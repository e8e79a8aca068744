/*
 * Holds one hit or bookmarked page as three final strings; TMGSManager builds them from the
 * backend's hits, and the adapters show them.
 */
package com.obnomex.p4p.tmgs;

/**
 * One hit of a search or topic, or one bookmarked page: the backend's id for it, the headline and
 * the text.
 */
public class Bookmark {
    public final String id;
    public final String headline;
    public final String text;

    public Bookmark(String id, String headline, String text) {
        this.id = id;
        this.headline = headline;
        this.text = text;
    }
}
