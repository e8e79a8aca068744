package com.obnomex.pdf.engine;

import android.graphics.Bitmap;

import java.io.File;

/**
 * JNI-backed document. The native "pdf" library is loaded when this class is initialised.
 */
public class PDFCore implements com.obnomex.pdf.engine.PdfDocument {

    static {
        System.loadLibrary("pdf");
    }


    private long nativeHandle;
    private String path;
    private File file;
    private File parentDir;
    private String fileName;

    private int currentPage = -1;
    private int pageCount;
    private int pageCacheSize = 16;
    private PdfPage[] pages;

    private DocumentOwner owner = null;

    /**
     * With an owner, the owner gets the requested index and the document itself stays on page 0.
     * An unchanged page skips the native select.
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
     * The file name comes from the parent directory's name, cut at its first dot unless the name
     * starts with one. For example, ".../1234.x/a.pdf" gives "1234.pdf". The path must have a
     * parent, and the parse result is discarded.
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
     * With an owner every request renders page 0. The selected page uses the native selected-page
     * path.
     */
    @Override
    public synchronized boolean renderPageTo(int pageIndex, Bitmap b, int src_x, int src_y, int trg_w, int trg_h, int off_x, int off_y) {
        if (owner != null) {
            pageIndex = 0;
        }

        long t1 = System.currentTimeMillis();
        boolean ret;
        if (pageIndex == currentPage) {
            ret = renderSelectedPage(b, src_x, src_y, trg_w, trg_h, off_x, off_y);
            long t2 = System.currentTimeMillis();
            long dt = (t2 - t1);
        } else {
            ret = renderPage(pageIndex, b, src_x, src_y, trg_w, trg_h, off_x, off_y);
            long t2 = System.currentTimeMillis();
            long dt = (t2 - t1);
        }
        return ret;
    }

    /**
     * Native resources are released only when unloadDocument is false; passing true does nothing.
     */
    @Override
    public synchronized void close(boolean unloadDocument) {
        if (unloadDocument)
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
     * Returns null before open or after close. The index is not range-checked.
     */
    @Override
    public PdfPage getPage(int pageIndex) {
        if (pages == null) return null;
        return pages[pageIndex];
    }

    /**
     * Pages are built only for a positive native page count. Any Throwable yields false.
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
     * Here the name is the parent directory's name plus ".pdf", uncut.
     */
    public PDFCore(DocumentOwner owner, File dir, int pageCacheSize) throws Exception {


        this.file = dir;
        path = file.getAbsolutePath();
        parentDir = file.getParentFile();
        fileName = parentDir.getName() + ".pdf";
        this.pageCacheSize = pageCacheSize;
        this.owner = owner;
    }


    private native int openFile(String path, int pageCacheSize);

    private native boolean renderPage(int pageIdx, Bitmap b, int srcX,
                                      int srcY, int trgW, int trgH, int screenOfsX, int screenOfsY);

    private native boolean renderSelectedPage(Bitmap b, int srcX, int srcY,
                                              int trgW, int trgH, int screenOfsX, int screenOfsY);

    private native int getPageWidth(int mPageIndex);

    private native int getPageHeight(int mPageIndex);

    private native void releaseFile();

    private native void selectPage(int selectedPage);

}
