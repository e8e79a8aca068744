/*
 * Store that never holds a bookmark: every lookup misses and every save returns null, which
 * callers take as the image not being kept.
 */
package com.obnomex.p4p.bookmarks;

import android.graphics.Bitmap;

/**
 * The store of a document whose bookmarks are not kept.
 */
public class EmptyBookmarkStore implements BookmarkStore {
    @Override
    public boolean contains(int page) {
        return false;
    }

    @Override
    public BookmarkEntry find(String documentKey, int page) {
        return null;
    }

    @Override
    public BookmarkEntry save(Bitmap image, int page) {
        return null;
    }
}
