/*
 * Implements PdfDocument by delegating opening, page sizes, page selection, rendering and release
 * to one NativePdf instance. open builds a PdfPage for each page the native side reports, and
 * close(true) releases the file and resets pages and counts, so getPage then returns null. When
 * constructed with a DocumentOwner, page requests are mapped to page 0 and goToPage also reports
 * the requested index to the owner. The methods that open, select, render, limit or close are
 * synchronized on this object.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;

import java.io.File;

/**
 * Document on the "pdf" library (here its stand-in NativePdf, on pdfbox-android).
 */
public class PDFCore implements com.obnomex.pdf.engine.PdfDocument {

    private final NativePdf pdf = new NativePdf();

    private long nativeHandle;
    private String path;
    private File file;
    private File parentDir;
    private String fileName;

    /**
     * -1 means no page is selected, so the first goToPage always calls selectPage.
     */
    private int currentPage = -1;
    private int pageCount;
    private int pageCacheSize = 16;
    private PdfPage[] pages;

    private DocumentOwner owner = null;

    /**
     * With an owner, the requested index goes to onPageSelected and page 0 is selected instead;
     * selectPage runs only when the index differs from the selected one.
     */
    @Override
    public synchronized void goToPage(int pageIndex) {
        if (owner != null) {
            owner.onPageSelected(pageIndex);
            pageIndex = 0;
        }
        if(currentPage==pageIndex)return;
        selectPage(pageIndex);
        currentPage = pageIndex;
    }

    /**
     * The name is the parent directory's name cut at its first dot, unless that dot is at position
     * 0, plus .pdf: a directory named 1234.tmp gives 1234.pdf.
     */
    public PDFCore(String path, int pageCacheSize) throws Exception {
        this.path = path;
        file = new File(this.path);
        parentDir = file.getParentFile();
        fileName = parentDir.getName();
        if(fileName.indexOf('.')>0)fileName = fileName.substring(0, fileName.indexOf('.'));
        try {
            Integer.parseInt(fileName);
        } catch (Throwable t) {
        }
        fileName += ".pdf";
        this.pageCacheSize = pageCacheSize;
    }


    @Override
    public PdfPage[] getPages() {
        return pages;
    }

    @Override
    public com.obnomex.pdf.engine.search.SearchTask search(String filterText, com.obnomex.pdf.engine.search.SearchCallback callback) {
        return null;
    }

    @Override
    public void cancel() {

    }

    @Override
    public boolean supportsSearch() {
        return false;
    }

    /**
     * The selected page is rendered through renderSelectedPage and any other page through
     * renderPage; with an owner both paths use page 0.
     */
    @Override
    public synchronized boolean renderPageTo(int pageIndex, Bitmap b, int srcX, int srcY, int trgW, int trgH, int offX, int offY) {
        if (owner != null) {
            pageIndex = 0;
        }

        boolean ret;
        if (pageIndex == currentPage) {
            ret = renderSelectedPage(b, srcX, srcY, trgW, trgH, offX, offY);
        } else {
            ret = renderPage(pageIndex, b, srcX, srcY, trgW, trgH, offX, offY);
        }
        return ret;
    }

    /**
     * Native resources are released only when unloadDocument is true; passing false does nothing.
     */
    @Override
    public synchronized void close(boolean unloadDocument) {
        if (!unloadDocument)
            return;
        releaseFile();
        pages = null;
        pageCount = -1;
        currentPage = -1;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public int getPageCount() {
        return pageCount;
    }

    @Override
    public File getDirectory() {
        return parentDir;
    }

    /**
     * Returns null before a successful open or after close; an index outside the pages array
     * throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public PdfPage getPage(int pageIndex) {
        if (pages == null) return null;
        return pages[pageIndex];
    }

    /**
     * Returns true only when the native side reports at least one page; a Throwable while opening
     * or sizing pages returns false, and pageCount keeps whatever openFile returned.
     */
    public synchronized boolean open() {

        boolean ret = false;

        try {
            pageCount = openFile(path, pageCacheSize);
            if (pageCount > 0) {
            pages = new PdfPage[pageCount];
            for (int i = 0; i < pageCount; i++) {
                pages[i] = new PdfPage(this, i, getPageWidth(i), getPageHeight(i));
            }
            ret = true;
            }
        } catch (Throwable t) {
        }
        return ret;
    }


    /**
     * Keeps only the first count pages, the offline reading limit; count of 0 or less keeps all.
     */
    public synchronized void limitPages(int count) {
        if (count > 0 && count < pageCount) {
            pageCount = count;
            // Example: 20 pages and count 5 keep pages 0 to 4 and set pageCount to 5.
            pages = java.util.Arrays.copyOf(pages, count);
        }
    }

    /**
     * Here the name is the parent directory name plus .pdf with no dot stripping, and the owner
     * switches the document into page-0 mode.
     */
    public PDFCore(DocumentOwner owner, File dir, int pageCacheSize) throws Exception {


        this.file = dir;
        path = file.getAbsolutePath();
        parentDir = file.getParentFile();
        fileName = parentDir.getName() + ".pdf";
        this.pageCacheSize = pageCacheSize;
        this.owner = owner;
    }


    private int openFile(String path, int pageCacheSize) throws java.io.IOException {
        return pdf.openFile(path, pageCacheSize);
    }

    private boolean renderPage(int pageIdx, Bitmap b, int srcX,
                                      int srcY, int trgW, int trgH, int screenOfsX, int screenOfsY) {
        return pdf.renderPage(pageIdx, b, srcX, srcY, trgW, trgH, screenOfsX, screenOfsY);
    }

    private boolean renderSelectedPage(Bitmap b, int srcX, int srcY,
                                              int trgW, int trgH, int screenOfsX, int screenOfsY) {
        return pdf.renderSelectedPage(b, srcX, srcY, trgW, trgH, screenOfsX, screenOfsY);
    }

    private int getPageWidth(int pageIndex) {
        return pdf.getPageWidth(pageIndex);
    }

    private int getPageHeight(int pageIndex) {
        return pdf.getPageHeight(pageIndex);
    }

    private void releaseFile() {
        pdf.releaseFile();
    }

    private void selectPage(int selectedPage) {
        pdf.selectPage(selectedPage);
    }

}
