/*
 * Page lists are computed afresh on each call from the one or two pages and the starting offset.
 * Only the app-page constructor sets the marker array and the key; all other fields are fixed at
 * construction.
 */
package com.obnomex.pdf.engine;

import java.util.Arrays;

/**
 * One entry of the reader's pager: a single page, or two pages shown as a spread. Raw pages are
 * document indices; logical pages are printed page indices, counted on from the offset the
 * previous entry hands on (a double-width page counts twice).
 */
public class PageInfo {
    private final PdfPage firstPage;
    private final PdfPage secondPage;
    private final int offset;
    /**
     * For app pages, the -1000 marker followed by the given indices; null for PDF entries.
     */
    private int[] overlayPages;
    private Object key;

    public PageInfo(PdfPage page, int offset) {
        this(page, null, offset);
    }

    public PageInfo(PdfPage first, PdfPage second, int offset) {
        this.firstPage = first;
        this.secondPage = second;
        this.offset = offset;
    }

    public PdfPage getFirstPage() {
        return firstPage;
    }

    public PdfPage getSecondPage() {
        return secondPage;
    }

    /**
     * An entry of an app's own (non-PDF) page, such as an ad, at pager position; its pages read
     * -1000 followed by the indices, and key tells the app which page it is.
     */
    public PageInfo(int position, int[] indices, Object key) {
        this(null, null, position);
        this.overlayPages = new int[indices.length + 1];
        // Example: indices {3, 4} give {-1000, 3, 4}.
        this.overlayPages[0] = -1000;
        System.arraycopy(indices, 0, this.overlayPages, 1, indices.length);
        this.key = key;
    }

    /** Entries of a subclass's own (non-PDF) pages; none in the base reader. */
    public boolean isOverlay() {
        return overlayPages != null;
    }

    public Object getKey() {
        return key;
    }

    public int getNextOffset() {
        // Example: at offset 4, a single page followed by a double-width page covers logical pages
        // 4, 5 and 6, so the next entry starts at 7.
        return offset + getLogicalPages().length;
    }

    public int[] getRawPages() {
        // App pages return the marker array itself, not a copy, for both raw and logical pages.
        if (overlayPages != null) return overlayPages;
        return secondPage == null ? new int[]{firstPage.getIndex()} : new int[]{firstPage.getIndex(), secondPage.getIndex()};
    }

    public int[] getLogicalPages() {
        if (overlayPages != null) return overlayPages;
        // One logical page per normal page and two per double-width page.
        int count = (firstPage.isDoubleWidth() ? 2 : 1) + (secondPage == null ? 0 : secondPage.isDoubleWidth() ? 2 : 1);
        int[] pages = new int[count];
        for (int i = 0; i < count; i++) pages[i] = offset + i;
        return pages;
    }

    /** The first logical page of each raw page. */
    public int[] getPageOffsets() {
        if (overlayPages != null) return new int[]{offset};
        // The second page starts after the first page's logical pages: at offset 4, a double-width
        // first page gives {4, 6}.
        return secondPage == null ? new int[]{offset} : new int[]{offset, offset + (firstPage.isDoubleWidth() ? 2 : 1)};
    }

    /** True when both entries show a page in common. */
    public boolean isPairedWith(PageInfo other) {
        if (other == null) return false;
        // Compares the raw pages pairwise, so a spread counts as paired with either of its single
        // pages.
        for (int raw : other.getRawPages()) {
            for (int own : getRawPages()) {
                if (raw == own) return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "PageInfo" + Arrays.toString(getRawPages());
    }
}
