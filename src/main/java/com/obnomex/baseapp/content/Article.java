/*
 * A value holder for one site article, known only by its URL, which is fixed at construction.
 */
package com.obnomex.baseapp.content;

/** An article of the online site, by its URL. */
public class Article {
    private final String url;

    public Article(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
