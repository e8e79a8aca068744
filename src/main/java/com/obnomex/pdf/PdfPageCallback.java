/*
 * Callback handed to the page renderer; each render arrives with a flag telling whether it was
 * cached.
 */
package com.obnomex.pdf;

import com.obnomex.pdf.engine.PdfPageStore;

/**
 * Told on the main thread when a render asked of the PdfPageStore is ready.
 */
public interface PdfPageCallback {
    void onPageRendered(PdfPageStore.PageRender render, boolean cached);
}
