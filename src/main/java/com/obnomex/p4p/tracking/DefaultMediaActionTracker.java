/*
 * Implements MediaActionTracker by writing one info log line per opened item, and offers page and
 * category lookups for PDF articles.
 */
package com.obnomex.p4p.tracking;

import android.content.Context;
import android.util.Log;

import com.obnomex.p4p.media.ArticleRepository;

/**
 * Logs each opened media item, with the page and category of articles.
 */
public class DefaultMediaActionTracker implements MediaActionTracker {
    private final Context context;

    public DefaultMediaActionTracker(Context context) {
        this.context = context;
    }

    @Override
    public void onItemOpened(ArticleRepository.MediaEntry item, boolean inApp) {
        // The line names the package, the item type and the page; with inApp false it ends with
        // "on page 3 outside" for page 3.
        Log.i("MediaAction", context.getPackageName() + " opened " + item.getType() + " on page " + item.getPageNumber()
                + (inApp ? " in the app" : " outside"));
    }

    public int getPageNumber(ArticleRepository.PdfArticle article) {
        return article.getPageNumber();
    }

    public String getCategory(ArticleRepository.PdfArticle article) {
        // Read as the article's "category" property.
        return article.getProperty("category");
    }
}
