/*
 * A callback that takes a rendered page's file together with its width and height.
 */
package com.obnomex.pdf;

import java.io.File;

/**
 * Told when a page written by PdfPageStore.renderToFile is done; a null file means it failed.
 */
public interface PdfExportCallback {
    void onPageExported(File file, int width, int height);
}
