/*
 * Immutable payload pairing a reader article with its new bookmark state: true means just
 * bookmarked, false means unbookmarked. Its constant is named EVENT, not EVENT_NAME.
 */
package com.obnomex.baseapp.events;

import com.obnomex.p4p.media.ArticleRepository;

/** An article of the reader was bookmarked or unbookmarked. */
public class BookmarkChangedEvent {
    public static final String EVENT = "evBookmarkChanged";

    private final ArticleRepository.PdfArticle article;
    private final boolean bookmarked;

    public BookmarkChangedEvent(ArticleRepository.PdfArticle article, boolean bookmarked) {
        this.article = article;
        this.bookmarked = bookmarked;
    }

    public ArticleRepository.PdfArticle getArticle() {
        return article;
    }

    public boolean isBookmarked() {
        return bookmarked;
    }
}
