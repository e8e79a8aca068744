/* Stand-in for the native "pdf" library (libpdf.so, loaded by PDFCore through JNI; it cannot be had here):
   the seven calls PDFCore makes, handed on to pdfbox-android, which parses and renders. */
package com.obnomex.pdf.engine;

import android.app.ActivityThread;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;

final class NativePdf {
    private PDDocument document;
    private PDFRenderer renderer;
    private int selectedPage = -1;

    /** Returns the page count; the page cache size is the native library's concern only. */
    int openFile(String path, int pageCacheSize) throws IOException {
        if (!PDFBoxResourceLoader.isReady()) PDFBoxResourceLoader.init(ActivityThread.currentApplication());
        document = PDDocument.load(new File(path));
        renderer = new PDFRenderer(document);
        return document.getNumberOfPages();
    }

    /** Width in points as shown, i.e. after the page's rotation. */
    int getPageWidth(int pageIndex) {
        PDPage page = document.getPage(pageIndex);
        PDRectangle box = page.getCropBox();
        return Math.round(page.getRotation() % 180 == 0 ? box.getWidth() : box.getHeight());
    }

    int getPageHeight(int pageIndex) {
        PDPage page = document.getPage(pageIndex);
        PDRectangle box = page.getCropBox();
        return Math.round(page.getRotation() % 180 == 0 ? box.getHeight() : box.getWidth());
    }

    boolean renderPage(int pageIndex, Bitmap b, int srcX, int srcY, int trgW, int trgH, int ofsX, int ofsY) {
        try {
            Canvas canvas = new Canvas(b);
            canvas.clipRect(ofsX, ofsY, b.getWidth(), b.getHeight());
            canvas.translate(ofsX - srcX, ofsY - srcY);
            canvas.clipRect(0, 0, trgW, trgH);
            Paint background = new Paint();
            background.setColor(Color.WHITE);
            renderer.renderPageToGraphics(pageIndex, background, canvas,
                    trgW / (float) getPageWidth(pageIndex), trgH / (float) getPageHeight(pageIndex));
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    boolean renderSelectedPage(Bitmap b, int srcX, int srcY, int trgW, int trgH, int ofsX, int ofsY) {
        return selectedPage >= 0 && renderPage(selectedPage, b, srcX, srcY, trgW, trgH, ofsX, ofsY);
    }

    void selectPage(int pageIndex) {
        selectedPage = pageIndex;
    }

    void releaseFile() {
        try {
            if (document != null) document.close();
        } catch (IOException ignored) {
        }
        document = null;
        renderer = null;
        selectedPage = -1;
    }
}
