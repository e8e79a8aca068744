/*
 * Delivers the text rects a search found, as one list per call.
 */
package com.obnomex.pdf.engine.search;

import com.obnomex.pdf.engine.PdfTextRect;

import java.util.List;

/**
 * Receives the hits of a SearchTask.
 */
public interface SearchCallback {
    void onSearchResult(List<PdfTextRect> hits);
}
