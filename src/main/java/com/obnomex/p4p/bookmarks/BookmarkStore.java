/*
 * Contract shared by the directory-backed store and the empty store: test a page, look up its
 * entry, or save a page image as a new bookmark.
 */
package com.obnomex.p4p.bookmarks;

import android.graphics.Bitmap;

/**
 * The bookmarked pages of one document, by logical page index.
 */
public interface BookmarkStore {
    boolean contains(int page);

    /** The page's bookmark; documentKey null is this store's document. */
    BookmarkEntry find(String documentKey, int page);

    /** Bookmarks the page with its image; null when it could not be kept. */
    BookmarkEntry save(Bitmap image, int page);
}
