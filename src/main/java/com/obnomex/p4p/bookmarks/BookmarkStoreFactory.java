/*
 * init fixes the bookmarks root under the app's files directory once, and create hands out a store
 * for one document key. Each store maps page n to the file n.png in that key's folder, e.g. page 3
 * to 3.png. Nothing is cached, so two stores for the same key see the same files.
 */
package com.obnomex.p4p.bookmarks;

import android.content.Context;
import android.graphics.Bitmap;

import com.obnomex.events.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Makes the bookmark store of a document: its bookmarks are PNG images "<page>.png" in
 * files/bookmarks/<document key>/.
 */
public class BookmarkStoreFactory {
    private static BookmarkStoreFactory instance;
    private final File root;

    private BookmarkStoreFactory(File root) {
        this.root = root;
    }

    public static synchronized void init(Context context) {
        // Later calls keep the first root; getInstance returns null until this has run.
        if (instance == null) instance = new BookmarkStoreFactory(new File(context.getFilesDir(), "bookmarks"));
    }

    public static BookmarkStoreFactory getInstance() {
        return instance;
    }

    public BookmarkStore create(String documentKey) {
        return new DirectoryStore(new File(root, documentKey));
    }

    private static class DirectoryStore implements BookmarkStore {
        private final File dir;

        DirectoryStore(File dir) {
            this.dir = dir;
        }

        private File file(int page) {
            return new File(dir, page + ".png");
        }

        @Override
        public boolean contains(int page) {
            return file(page).isFile();
        }

        @Override
        public BookmarkEntry find(String documentKey, int page) {
            // documentKey is not used: the store only looks in its own folder.
            return contains(page) ? new BookmarkEntry(page, file(page)) : null;
        }

        /** A kept bookmark is announced as "evBookmarksUpdated". */
        @Override
        public BookmarkEntry save(Bitmap image, int page) {
            // The folder is made only on the first save, so create and the lookups never create
            // anything on disk.
            dir.mkdirs();
            try (OutputStream out = new FileOutputStream(file(page))) {
                if (!image.compress(Bitmap.CompressFormat.PNG, 100, out)) return null;
            } catch (Exception e) {
                return null;
            }
            EventBus.post("evBookmarksUpdated", page);
            return new BookmarkEntry(page, file(page));
        }
    }
}
