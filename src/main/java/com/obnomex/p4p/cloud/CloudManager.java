/*
 * Keeps the account's cloud reading state in memory, guarded by the instance lock, and mirrors it
 * with the backend over HTTP. Articles take two paths: the mediaUrl overloads post first and keep
 * the change only if the post worked, while the publication overloads keep it at once and queue
 * the post on one thread. Page bookmarks enter only after upload succeeds. refresh replaces
 * everything with the backend's copy, but unsent pages and unsent article changes survive it.
 */
package com.obnomex.p4p.cloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Backend;
import com.obnomex.p4p.ConnectivityChecker;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The account's reading state in the backend's cloud: the last page read per issue, the
 * bookmarked pages and the saved (bookmarked) articles. Pages are saved locally and sent by flush(); refresh() reads both back.
 * "evBookmarksUpdated" is posted when the bookmarks change.
 */
public class CloudManager {

    /** Makes upload requests from a page picture. */
    public static class RequestBuilder {
        /**
         * The PNG bytes are made on the caller's thread, so the request holds plain bytes and
         * upload needs no Bitmap.
         */
        public CloudRequest createUpload(Bitmap page, int issueId, String editionId, String authToken, int pageId) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            page.compress(Bitmap.CompressFormat.PNG, 100, png);
            return new CloudRequest(issueId, editionId, authToken, pageId, png.toByteArray());
        }
    }

    private static CloudManager instance;
    private static final RequestBuilder requestBuilder = new RequestBuilder();

    /**
     * Last page per issue id, saved here or read by refresh; unsentPages holds those saved since
     * the last flush, which refresh will not overwrite.
     */
    protected final Map<Integer, Integer> lastPages = new HashMap<>();
    protected final Map<Integer, Integer> unsentPages = new HashMap<>();
    /** "issueId/articleId" -> removed, for the saves not yet sent (a refresh keeps them). */
    protected final Map<String, Boolean> unsentArticles = new HashMap<>();
    /**
     * Page bookmarks as "issueId:pageId", e.g. issue 12 page 4 is "12:4"; filled by upload and
     * replaced by refresh.
     */
    protected final Set<String> bookmarks = new HashSet<>();
    /** Saved articles as "issue/articleId". */
    protected final Set<String> articleBookmarks = new HashSet<>();
    /**
     * A single thread runs the queued article posts, so they reach the backend in the order of the
     * taps.
     */
    private final Executor articleSends = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "CloudManager");
        t.setDaemon(true);
        return t;
    });

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new CloudManager();
        }
    }

    public static synchronized CloudManager getInstance() {
        // Creates the instance on first use, so getInstance never returns null.
        init(App.get());
        return instance;
    }

    public static RequestBuilder getRequestBuilder() {
        return requestBuilder;
    }

    private static String account() {
        // The account id is read anew for each request and passed through Backend.query like the
        // other query values.
        return Backend.query(ConnectivityChecker.getInstance().getAccountId());
    }

    public synchronized void savePage(int issueId, int page) {
        // lastPages answers getLastReadPage at once, unsentPages marks the page for the next
        // flush; a second save before flush just replaces the value.
        lastPages.put(issueId, page);
        unsentPages.put(issueId, page);
    }

    /** Last page read in the issue; -1 when none is known. */
    public synchronized int getLastReadPage(int issueId) {
        Integer page = lastPages.get(issueId);
        return page == null ? -1 : page;
    }

    public synchronized boolean isBookmarked(int issueId, int pageId) {
        return bookmarks.contains(issueId + ":" + pageId);
    }

    /** Whether the article of the issue is saved; mediaUrl (the issue's media) is not part of the key. */
    public synchronized boolean isBookmarked(int issueId, String mediaUrl, String articleId) {
        return articleBookmarks.contains(issueId + "/" + articleId);
    }

    /** Saves the article in the cloud; call it off the main thread. Throws when the backend did not take it. */
    public void addBookmark(int issueId, String mediaUrl, String articleId) {
        sendArticle(issueId, articleId, false);
    }

    public void removeBookmark(int issueId, String mediaUrl, String articleId) {
        sendArticle(issueId, articleId, true);
    }

    public boolean isBookmarked(String publication, int issueId, String articleId) {
        // The issue and article id alone form the key, e.g. issue 12 article a7 is "12/a7".
        return isBookmarked(issueId, null, articleId);
    }

    /** Saves the article at once here and sends it in the background. */
    public void addBookmark(String publication, int issueId, String articleId) {
        // publication is not used. The local set changes first, so isBookmarked and listeners see
        // the tap before the backend does.
        keepArticle(issueId, articleId, false);
        sendLater(issueId, articleId, false);
    }

    public void removeBookmark(String publication, int issueId, String articleId) {
        keepArticle(issueId, articleId, true);
        sendLater(issueId, articleId, true);
    }

    /** Sends in the order of the taps, and keeps no answer: the article is already kept here. */
    private void sendLater(int issueId, String articleId, boolean remove) {
        final String key = issueId + "/" + articleId;
        synchronized (this) {
            // Recording the change before queuing lets a refresh that runs before the post reapply
            // it over the backend's older list.
            unsentArticles.put(key, remove);
        }
        articleSends.execute(() -> {
            try {
                postArticle(issueId, articleId, remove);
                synchronized (CloudManager.this) {
                    // Removes only if the value is still this tap's, so an opposite tap queued
                    // meanwhile stays recorded; e.g. add then remove leaves the key mapped to true
                    // after the add's post.
                    unsentArticles.remove(key, remove);
                }
            } catch (IllegalStateException e) {
                Log.w("CloudManager", "article of issue " + issueId + " not sent", e);
            }
        });
    }

    /** The saved articles as "issueId/articleId". */
    public synchronized Set<String> getArticleBookmarks() {
        return new HashSet<>(articleBookmarks);
    }

    private void sendArticle(int issueId, String articleId, boolean remove) {
        // Post first: if it throws, keepArticle is skipped and neither the set nor the listeners
        // change.
        postArticle(issueId, articleId, remove);
        keepArticle(issueId, articleId, remove);
    }

    private static void postArticle(int issueId, String articleId, boolean remove) {
        try {
            Backend.post(Backend.url("cloud/articles?account=" + account() + "&issue=" + issueId + "&article=" + Backend.query(articleId)
                    + (remove ? "&remove=1" : "")), new byte[0], "text/plain");
        } catch (IOException e) {
            throw new IllegalStateException("article not saved", e);
        }
    }

    private void keepArticle(int issueId, String articleId, boolean remove) {
        synchronized (this) {
            if (remove) {
                articleBookmarks.remove(issueId + "/" + articleId);
            } else {
                articleBookmarks.add(issueId + "/" + articleId);
            }
        }
        // Posted after the lock is released and with no payload, so listeners must query the sets
        // again.
        EventBus.post("evBookmarksUpdated", null);
    }

    /** Sends the pages saved since the last flush, in the background. */
    public void flush() {
        final Map<Integer, Integer> pages;
        synchronized (this) {
            pages = new HashMap<>(unsentPages);
            // Snapshot and clear under the lock, so a page saved while the send runs goes to the
            // next flush.
            unsentPages.clear();
        }
        if (pages.isEmpty()) {
            return;
        }
        App.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<Integer, Integer> e : pages.entrySet()) {
                    try {
                        Backend.post(Backend.url("cloud/pages?account=" + account() + "&issue=" + e.getKey() + "&page=" + e.getValue()),
                                new byte[0], "text/plain");
                    } catch (Exception x) {
                        Log.w("CloudManager", "page of issue " + e.getKey() + " not sent", x);
                    }
                }
            }
        });
    }

    /** Sends a bookmark; call it off the main thread. True when the backend took it. */
    public Boolean upload(CloudRequest request) {
        try {
            Backend.post(Backend.url("cloud/bookmarks?account=" + account() + "&issue=" + request.issueId
                    + "&page=" + request.pageId + "&edition=" + Backend.query(request.editionId)
                    + "&token=" + Backend.query(request.authToken)), request.png, "image/png");
        } catch (Exception e) {
            Log.w("CloudManager", "bookmark not sent", e);
            // Any failure returns false and leaves the bookmarks as they were.
            return false;
        }
        synchronized (this) {
            bookmarks.add(request.issueId + ":" + request.pageId);
        }
        EventBus.post("evBookmarksUpdated", null);
        return true;
    }

    /** Reads the last pages and bookmarks from the backend, in the background. */
    public void refresh() {
        App.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // All three reads finish before the lock is taken, so a failing read changes
                    // nothing and a slow network never holds the lock.
                    JSONObject pages = Backend.getJson(Backend.url("cloud/pages?account=" + account()));
                    JSONArray marks = Backend.getJson(Backend.url("cloud/bookmarks?account=" + account())).getJSONArray("bookmarks");
                    JSONArray articles = Backend.getJson(Backend.url("cloud/articles?account=" + account())).getJSONArray("articles");
                    synchronized (CloudManager.this) {
                        for (Iterator<String> it = pages.keys(); it.hasNext(); ) {
                            String issue = it.next();
                            // An issue with an unflushed local page keeps it; e.g. unsent page 7
                            // for issue 12 wins over the backend's 3.
                            if (!unsentPages.containsKey(Integer.parseInt(issue))) {
                                lastPages.put(Integer.parseInt(issue), pages.getInt(issue));
                            }
                        }
                        // Bookmarks and articles are replaced, not merged: an entry the backend
                        // lacks is dropped.
                        bookmarks.clear();
                        for (int i = 0; i < marks.length(); i++) {
                            bookmarks.add(marks.getJSONObject(i).getInt("issue") + ":" + marks.getJSONObject(i).getInt("page"));
                        }
                        articleBookmarks.clear();
                        for (int i = 0; i < articles.length(); i++) {
                            articleBookmarks.add(articles.getJSONObject(i).getInt("issue") + "/" + articles.getJSONObject(i).getString("article"));
                        }
                        // Reapplies article changes still in flight or failed, so a refresh does
                        // not undo a tap whose post has not landed; true removes, false adds.
                        for (Map.Entry<String, Boolean> unsent : unsentArticles.entrySet()) {
                            if (unsent.getValue()) {
                                articleBookmarks.remove(unsent.getKey());
                            } else {
                                articleBookmarks.add(unsent.getKey());
                            }
                        }
                    }
                    EventBus.post("evBookmarksUpdated", null);
                } catch (Exception e) {
                    Log.w("CloudManager", "cloud state not read", e);
                }
            }
        });
    }
}
