/*
 * Immutable pair of a page number and the file of its stored image, as returned by the bookmark
 * stores' find and save.
 */
package com.obnomex.p4p.bookmarks;

import java.io.File;

/**
 * A bookmarked page and the image of it that the store keeps.
 */
public class BookmarkEntry {
    private final int page;
    private final File file;

    public BookmarkEntry(int page, File file) {
        this.page = page;
        this.file = file;
    }

    public int getPage() {
        return page;
    }

    public File getFile() {
        return file;
    }
}
