/*
 * Lets a single PDF and a page-per-download directory be used the same way by the reader;
 * renderPageTo draws into a bitmap the caller supplies.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;

import com.obnomex.pdf.engine.search.SearchCallback;
import com.obnomex.pdf.engine.search.SearchTask;

import java.io.File;

/**
 * An open PDF document of the reader: its pages, and rendering of a page window into a bitmap.
 */
public interface PdfDocument {

    void goToPage(int pageIndex);

    PdfPage[] getPages();

    /**
     * May return null when search is not supported, as ArchiveDocument always does.
     */
    SearchTask search(String filterText, SearchCallback callback);

    void cancel();

    boolean supportsSearch();

    /**
     * Renders page pageIndex scaled to trgW x trgH; the window of that scaled page that starts at
     * (srcX, srcY) goes into b at (offX, offY).
     */
    boolean renderPageTo(int pageIndex, Bitmap b, int srcX, int srcY, int trgW, int trgH, int offX, int offY);

    void close(boolean unloadDocument);

    String getPath();

    int getPageCount();

    File getDirectory();

    PdfPage getPage(int pageIndex);

    /**
     * Text layers are off unless an implementation overrides this.
     */
    default boolean hasTextLayer() {
        return false;
    }
}
