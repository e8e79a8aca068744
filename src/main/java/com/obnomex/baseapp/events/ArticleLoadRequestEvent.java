/*
 * Immutable payload holding the article to show; subscribers match on EVENT_NAME and read it
 * through getArticle.
 */
package com.obnomex.baseapp.events;

import com.obnomex.baseapp.content.Article;

/** Asks the online home to show an article. */
public class ArticleLoadRequestEvent {
    public static final String EVENT_NAME = "evEventOnlineArticleLoadRequest";

    private final Article article;

    public ArticleLoadRequestEvent(Article article) {
        this.article = article;
    }

    public Article getArticle() {
        return article;
    }
}
