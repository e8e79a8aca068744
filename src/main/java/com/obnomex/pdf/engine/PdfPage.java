/*
 * Describes one page by its index and point size, and derives its printed numbering from the pages
 * before it: getIndices walks the document's earlier pages, counting two logical pages for each
 * double-width one, and getPageNumbers and getLabel build on that result.
 */
package com.obnomex.pdf.engine;

/**
 * One page of a PdfDocument, with its size in PDF points. A page wider than high is a double-width
 * page (a printed spread) and holds two logical pages.
 */
public class PdfPage {
    private final PdfDocument document;
    private final int index;
    private final int width;
    private final int height;

    public PdfPage(PdfDocument document, int index, int width, int height) {
        this.document = document;
        this.index = index;
        this.width = width;
        this.height = height;
    }

    /** Index of the page in its document. */
    public int getIndex() {
        return index;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Double-width and portrait are exact opposites; a square page counts as a single portrait
     * page.
     */
    public boolean isDoubleWidth() {
        return width > height;
    }

    public boolean isPortrait() {
        return height >= width;
    }

    /** Page id used by the cloud and interactive stores. */
    public int getId() {
        return index;
    }

    /** The document index; render results carry the same number. */
    public int getPageNumber() {
        return index;
    }

    /** Logical (printed) page indices, 0-based: one, or two for a double-width page. */
    public int[] getIndices() {
        // Sums the logical pages of all earlier pages, so each call costs one getPage per
        // preceding page. Example: pages 0 single, 1 double, 2 single give page 1 {1, 2} and page
        // 2 {3}.
        int first = 0;
        for (int i = 0; i < index; i++) {
            first += document.getPage(i).isDoubleWidth() ? 2 : 1;
        }
        return isDoubleWidth() ? new int[]{first, first + 1} : new int[]{first};
    }

    /** The printed page number, or both numbers of a double-width page ("4-5"). */
    public String getLabel() {
        int[] numbers = getPageNumbers();
        return numbers.length == 1 ? String.valueOf(numbers[0]) : numbers[0] + "-" + numbers[1];
    }

    /** Printed page numbers, 1-based, for labels. */
    public int[] getPageNumbers() {
        int[] numbers = getIndices();
        // Shifts the fresh array from getIndices in place, so page 1 above becomes {2, 3} and its
        // label "2-3".
        for (int i = 0; i < numbers.length; i++) numbers[i]++;
        return numbers;
    }
}
