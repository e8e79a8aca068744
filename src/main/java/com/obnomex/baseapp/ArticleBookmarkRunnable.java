/*
 * Runs one bookmark action for an article and reports the outcome on the event bus. The base class
 * holds the article and a three-way flag, and each subclass only fixes that flag: null reads, true
 * adds, false removes. After any change the state is read back from the cloud, so the posted event
 * shows what the cloud holds rather than what was asked for.
 */
package com.obnomex.baseapp;

import com.obnomex.baseapp.events.BookmarkChangedEvent;
import com.obnomex.baseapp.managers.UserAccount;
import com.obnomex.events.EventBus;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.media.ArticleRepository;
import com.obnomex.pdf.PdfReaderActivity;

/**
 * Reads (add is null), adds or removes the cloud bookmark of an article of the open issue, then posts
 * its state as a BookmarkChangedEvent. Logged out, the article counts as not saved.
 */
class ArticleBookmarkRunnable implements Runnable {
    private final ArticleRepository.PdfArticle article;
    /**
     * A Boolean rather than a boolean, so that null can mean "read only".
     */
    private final Boolean add;

    ArticleBookmarkRunnable(ArticleRepository.PdfArticle article, Boolean add) {
        this.article = article;
        this.add = add;
    }

    @Override
    public void run() {
        // Stays false when the user is logged out or when any call below throws, so a failure is
        // reported as "not bookmarked".
        boolean bookmarked = false;
        try {
            if (UserAccount.INSTANCE.isLoggedIn()) {
                int issueId = PdfReaderActivity.getInstance().getIssueId();
                if (add != null) {
                    if (add) {
                        CloudManager.getInstance().addBookmark(issueId, null, article.getArticleId());
                    } else {
                        CloudManager.getInstance().removeBookmark(issueId, null, article.getArticleId());
                    }
                }
                // Read back after an add or remove, so the event carries the cloud's actual state;
                // for example, an add followed by a true result posts true.
                bookmarked = CloudManager.getInstance().isBookmarked(issueId, null, article.getArticleId());
            }
        } catch (Throwable ignored) {
        }
        // Posted after the try block in every case, errors included, so a listener waiting for the
        // state gets an answer.
        EventBus.post(BookmarkChangedEvent.EVENT, new BookmarkChangedEvent(article, bookmarked));
    }
}

/** Reads the article's bookmark state. */
class LoadBookmarkRunnable extends ArticleBookmarkRunnable {
    LoadBookmarkRunnable(PdfActivity.SideMenuFragment fragment, ArticleRepository.PdfArticle article) {
        super(article, null);
    }
}

class AddBookmarkRunnable extends ArticleBookmarkRunnable {
    AddBookmarkRunnable(PdfActivity.SideMenuFragment fragment, ArticleRepository.PdfArticle article) {
        super(article, true);
    }
}

class RemoveBookmarkRunnable extends ArticleBookmarkRunnable {
    RemoveBookmarkRunnable(PdfActivity.SideMenuFragment fragment, ArticleRepository.PdfArticle article) {
        super(article, false);
    }
}
