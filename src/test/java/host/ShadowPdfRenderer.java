/*
 * Replaces PdfRenderer's constructor with a pdfbox-android load that keeps only the page count,
 * which getPageCount then returns.
 */
package host;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.tom_roush.pdfbox.pdmodel.PDDocument;

import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: Android's PdfRenderer is native code on a device and does nothing under
 * Robolectric, so this shadow (robolectric.properties) reads the page count with pdfbox-android.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    private int pageCount;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // The document is closed again before the constructor returns; a file pdfbox cannot parse
        // throws IOException out of the constructor, as the real renderer does for an unreadable
        // file.
        try (PDDocument document = PDDocument.load(new FileInputStream(input.getFileDescriptor()))) {
            pageCount = document.getNumberOfPages();
        }
    }

    @Implementation
    protected int getPageCount() {
        return pageCount;
    }

    @Implementation
    protected void close() {
    }
}
