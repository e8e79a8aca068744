/*
 * Reads the page map once in open, building one PdfPage, file name and readiness flag per entry.
 * Each page's own PDFCore is then opened lazily the first time that page is rendered or selected.
 * Readiness starts from whether each file exists, and setPagesReady can later overwrite it. The
 * methods that touch this state are synchronized on the document, so rendering, readiness updates
 * and closing do not interleave. Each core is given the document itself, and onPageSelected
 * records the index it receives.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;

import com.obnomex.pdf.engine.search.SearchCallback;
import com.obnomex.pdf.engine.search.SearchTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A page-per-download issue: a directory whose PagesMap.json lists the pages
 * ({"pages":[{"file":"p1.pdf","width":595,"height":842},...]}). Each page is a one-page PDF in
 * the directory, fetched by PdfPPDService; a page not yet there renders nothing.
 */
public class ArchiveDocument implements PdfDocument, DocumentOwner {
    private final File dir;
    private PdfPage[] pages;
    private String[] files;
    private boolean[] ready;
    private PDFCore[] cores;
    private int selectedPage = -1;

    public ArchiveDocument(File dir) {
        this.dir = dir;
    }

    public synchronized boolean open() {
        try {
            // Any failure here, such as a missing map file, bad JSON or an entry without a file,
            // width or height, makes open return false.
            JSONArray list = new JSONObject(new String(Files.readAllBytes(new File(dir, "PagesMap.json").toPath()),
                    StandardCharsets.UTF_8)).getJSONArray("pages");
            int count = list.length();
            pages = new PdfPage[count];
            files = new String[count];
            ready = new boolean[count];
            cores = new PDFCore[count];
            for (int i = 0; i < count; i++) {
                JSONObject page = list.getJSONObject(i);
                files[i] = page.getString("file");
                pages[i] = new PdfPage(this, i, page.getInt("width"), page.getInt("height"));
                // Readiness starts from whether the page file already exists in the directory.
                ready[i] = getPageFile(i).isFile();
            }
            // An empty page list also counts as a failed open.
            return count > 0;
        } catch (Exception e) {
            return false;
        }
    }

    public File getPageFile(int pageIndex) {
        return new File(dir, files[pageIndex]);
    }

    /** Index of a raw pager page in the map, -1 past its end. */
    public int toPageIndex(int rawIdx) {
        // Raw pager indices equal map indices; anything negative or past the end gives -1, so 12
        // in a 10-page map gives -1.
        return rawIdx >= 0 && rawIdx < getPageCount() ? rawIdx : -1;
    }

    public boolean isHidden(int pageIndex) {
        return pageIndex < 0 || pageIndex >= getPageCount();
    }

    public synchronized void setPagesReady(boolean[] loaded) {
        // Ignored before a successful open, when the arrays do not exist yet.
        if (ready == null) return;
        // Copies only as many flags as both arrays hold; if either array is shorter, the remaining
        // flags keep their old values.
        for (int i = 0; i < ready.length && i < loaded.length; i++) {
            ready[i] = loaded[i];
        }
    }

    public synchronized boolean isPageReady(int pageIndex) {
        return ready != null && pageIndex >= 0 && pageIndex < ready.length && ready[pageIndex];
    }

    /** The page's own document, opened on first use once its file is there. */
    private PDFCore core(int pageIndex) {
        // The file is checked again even when its flag is false, so a page fetched after open is
        // picked up without a call to setPagesReady.
        if (cores[pageIndex] == null && (ready[pageIndex] || getPageFile(pageIndex).isFile())) {
            try {
                PDFCore core = new PDFCore(this, getPageFile(pageIndex), 1);
                // A core that fails to open is not kept, so the next call tries again.
                if (core.open()) cores[pageIndex] = core;
            } catch (Exception ignored) {
            }
        }
        return cores[pageIndex];
    }

    @Override
    public synchronized void goToPage(int pageIndex) {
        // Indices out of range and pages whose core cannot be opened do nothing.
        PDFCore core = pageIndex >= 0 && pageIndex < getPageCount() ? core(pageIndex) : null;
        if (core != null) core.goToPage(pageIndex);
    }

    @Override
    public void onPageSelected(int pageIndex) {
        selectedPage = pageIndex;
    }

    public int getSelectedPage() {
        return selectedPage;
    }

    @Override
    public PdfPage[] getPages() {
        return pages;
    }

    @Override
    public SearchTask search(String filterText, SearchCallback callback) {
        return null;
    }

    @Override
    public void cancel() {
    }

    @Override
    public boolean supportsSearch() {
        return false;
    }

    @Override
    public synchronized boolean renderPageTo(int pageIndex, Bitmap b, int srcX, int srcY, int trgW, int trgH, int offX, int offY) {
        PDFCore core = pageIndex >= 0 && pageIndex < getPageCount() ? core(pageIndex) : null;
        // Each core holds a single page, so it is always rendered as its page 0; the result is
        // false when that page cannot be opened yet.
        return core != null && core.renderPageTo(0, b, srcX, srcY, trgW, trgH, offX, offY);
    }

    @Override
    public synchronized void close(boolean unloadDocument) {
        // There is nothing to close when open never built the arrays.
        if (cores == null) return;
        for (PDFCore core : cores) {
            // Only the cores opened so far are closed; the array keeps its entries.
            if (core != null) core.close(unloadDocument);
        }
    }

    @Override
    public String getPath() {
        return dir.getAbsolutePath();
    }

    @Override
    public int getPageCount() {
        // Zero before a successful open.
        return pages == null ? 0 : pages.length;
    }

    @Override
    public File getDirectory() {
        return dir;
    }

    @Override
    public PdfPage getPage(int pageIndex) {
        return pages == null ? null : pages[pageIndex];
    }
}
