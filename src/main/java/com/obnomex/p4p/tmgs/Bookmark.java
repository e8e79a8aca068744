package com.obnomex.p4p.tmgs;

/** One hit of a search or topic: the article's headline and its text. */
public class Bookmark {
    public final String headline;
    public final String text;

    public Bookmark(String headline, String text) {
        this.headline = headline;
        this.text = text;
    }
}
