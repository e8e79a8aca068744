/*
 * Keeps a process-wide list of bookmarked articles, which reload() rebuilds from the cloud's
 * bookmark keys. The list is built on the executor and then swapped in whole under the instance
 * lock in onPostExecute. getBookmarks hands out copies, so readers never see a list that is still
 * being filled. loaded becomes true after the first finished reload and is never reset here.
 */
package com.obnomex.baseapp.bookmarks;

import com.obnomex.baseapp.model.IssueModel;
import com.obnomex.baseapp.xmlfeatures.Article;
import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;
import com.obnomex.p4p.BackgroundTask;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.model.Issue;
import com.obnomex.util.storage.content.ContentStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The e-paper article bookmarks: the cloud's article bookmarks (CloudManager) with their articles
 * from the downloaded issues. reload() posts "evModelLoadingStarted" and "evModelLoadingFinished"
 * with itself.
 */
public class BookmarksManager {

    /** One bookmarked article; its article is null when its issue is not downloaded. */
    public static class BookmarkItem {
        protected final Issue issue;
        protected final String articleId;
        protected final Article article;

        public BookmarkItem(Issue issue, String articleId, Article article) {
            this.issue = issue;
            this.articleId = articleId;
            this.article = article;
        }

        public Article getArticle() {
            return article;
        }

        /** The issue's downloaded copy. */
        public ContentStore getDocument() {
            return App.get().getContentStore(issue);
        }

        /** Removes the bookmark from the cloud. */
        public void delete() {
            // Only the cloud is changed; the item stays in the loaded list until the next reload.
            CloudManager.getInstance().removeBookmark(issue.getGroupId(), issue.getId(), articleId);
        }
    }

    private static final BookmarksManager instance = new BookmarksManager();

    /**
     * reload replaces this list whole under the instance lock.
     */
    protected List<BookmarkItem> bookmarks = new ArrayList<>();
    /**
     * volatile so that a thread checking isLoaded sees the value set after the swap.
     */
    protected volatile boolean loaded;

    public static BookmarksManager getInstance() {
        return instance;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public synchronized List<BookmarkItem> getBookmarks() {
        // A copy, so callers may change it, and a later reload does not change what they hold.
        return new ArrayList<>(bookmarks);
    }

    /** Reads the bookmarks in the background; those of issues no longer listed are left out. */
    public void reload(boolean force) {
        EventBus.post("evModelLoadingStarted", this);
        new BackgroundTask() {
            @Override
            protected Object runInBackground() {
                List<BookmarkItem> items = new ArrayList<>();
                // Each key is expected to have the form "issueId/articleId"; for example,
                // "1234/a7" gives issue 1234 and article "a7". A key without '/' or with a
                // non-numeric issue id throws here.
                for (String key : CloudManager.getInstance().getArticleBookmarks()) {
                    Issue issue = IssueModel.getInstance().findIssue(Integer.parseInt(key.substring(0, key.indexOf('/'))));
                    if (issue == null) {
                        continue;
                    }
                    String articleId = key.substring(key.indexOf('/') + 1);
                    Article article = null;
                    // There is no break, so when article ids repeat, the last match is kept; with
                    // no match, article stays null.
                    for (Article a : Article.fromIssue(issue)) {
                        if (articleId.equals(a.getArticleId())) {
                            article = a;
                        }
                    }
                    items.add(new BookmarkItem(issue, articleId, article));
                }
                return items;
            }

            @Override
            protected void onPostExecute(Object result) {
                // The same lock as getBookmarks, so a reader gets either the whole old list or the
                // whole new one.
                synchronized (BookmarksManager.this) {
                    bookmarks = (List<BookmarkItem>) result;
                }
                // Set after the swap, so once isLoaded is true the new list is already in place.
                loaded = true;
                EventBus.post("evModelLoadingFinished", BookmarksManager.this);
            }
        }.executeOnExecutor(App.getExecutor());
    }
}
