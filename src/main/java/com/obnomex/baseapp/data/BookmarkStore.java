/*
 * Keeps a local copy of the user's bookmarks, refreshed from the connector's web service and
 * announced on the event bus. The constructor subscribes sync to two bus events, so the singleton
 * starts syncing as soon as it exists. sync swaps in a whole new list from its callback, while
 * deleteBookmarks blocks until every delete call has answered and then drops the entries locally.
 * The list field is guarded by the store's own monitor.
 */
package com.obnomex.baseapp.data;

import android.text.TextUtils;
import android.util.Log;

import com.obnomex.baseapp.connector.AdViewCache;
import com.obnomex.baseapp.model.Bookmark;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.prirovan.connector.sdk.C1Connector;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.datamodel.responses.C1GetBookmarksResponse;
import com.prirovan.connector.sdk.model.UserModel;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The user's online bookmarks, kept by the connector backend (its user bookmarks). sync() reads
 * them (nothing without a user) and posts "evBookmarksLoaded" with a BookmarksEvent.
 */
public class BookmarkStore {

    /**
     * Created when the class loads, which is also when the two event subscriptions are made.
     */
    public static final BookmarkStore INSTANCE = new BookmarkStore();

    public static class BookmarksEvent {
        public final List<Bookmark> bookmarks;

        public BookmarksEvent(List<Bookmark> bookmarks) {
            this.bookmarks = bookmarks;
        }
    }

    /**
     * Replaced wholesale by sync and shrunk by deleteBookmarks; in this class it is only touched
     * while holding the store's lock.
     */
    protected List<Bookmark> bookmarks = new ArrayList<>();

    /** Reads them once the app is loaded and after each login. */
    protected BookmarkStore() {
        // The listener ignores which event fired and what it carries, and returns true.
        EventListener syncer = (name, payload) -> {
            sync(true);
            return true;
        };
        EventBus.subscribe("evAppInitDone", syncer);
        EventBus.subscribe("evSSOTaskFinished", syncer);
    }

    public synchronized List<Bookmark> getBookmarks() {
        // A copy, so callers can iterate or change it while a sync swaps the field.
        return new ArrayList<>(bookmarks);
    }

    private static C1Connector connector() {
        return AdViewCache.getInstance().getConnector();
    }

    /** The user's global session, else the app's service session. */
    private static String session(UserModel user) {
        // TextUtils.isEmpty covers both null and "", so either one falls back to the service id.
        return TextUtils.isEmpty(user.getSessionId()) ? user.getSessionServiceId() : user.getSessionId();
    }

    /** Reads the bookmarks from the backend; the event comes on the main thread. */
    public void sync(boolean force) {
        UserModel user = connector().getModelContext().getUserModel();
        // With no user id nothing is requested, no event is posted and the stored list stays as it
        // was.
        if (user.getUserId() == null) {
            return;
        }
        connector().getWebService().getUserBookmarks(session(user), user.getUserId(), null, new WebServiceCallback<C1GetBookmarksResponse[]>() {
            @Override
            public void onSuccess(ApiResponseStatus status, C1GetBookmarksResponse[] data) {
                List<Bookmark> list = new ArrayList<>();
                // A null array yields an empty list, which still replaces the stored one and is
                // posted.
                for (int i = 0; data != null && i < data.length; i++) {
                    list.add(new Bookmark(data[i].getBookmark_id(), data[i].getContent()));
                }
                synchronized (BookmarkStore.this) {
                    // Only the field swap is locked; the event is posted after the lock is
                    // released and carries the same list instance the store now holds.
                    bookmarks = list;
                }
                EventBus.post("evBookmarksLoaded", new BookmarksEvent(list));
            }

            @Override
            public void onFailure(Exception e) {
                // On failure or cancel, the stored list is left untouched and no event is posted.
                Log.w("BookmarkStore", "bookmarks not read", e);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /** Deletes the bookmarks in the backend and waits for the answers: call it off the main thread. */
    public void deleteBookmarks(List<Bookmark> list) throws InterruptedException {
        // One count per bookmark. Every callback path counts down (success, failure and cancel),
        // so await returns once each call has answered, whatever its outcome. An empty list lets
        // await return at once.
        final CountDownLatch answers = new CountDownLatch(list.size());
        UserModel user = connector().getModelContext().getUserModel();
        for (Bookmark b : list) {
            connector().getWebService().deleteUserBookmark(session(user), user.getUserId(), b.getId(), b.getContent(), new WebServiceCallback<Void>() {
                @Override
                public void onSuccess(ApiResponseStatus status, Void data) {
                    answers.countDown();
                }

                @Override
                public void onFailure(Exception e) {
                    Log.w("BookmarkStore", "bookmark not deleted", e);
                    answers.countDown();
                }

                @Override
                public void onCancel() {
                    answers.countDown();
                }
            });
        }
        answers.await();
        synchronized (this) {
            // Removes all given bookmarks locally whatever each call answered; the next sync
            // brings back the backend's view.
            bookmarks.removeAll(list);
        }
    }
}
