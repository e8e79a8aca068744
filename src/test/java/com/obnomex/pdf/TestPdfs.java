package com.obnomex.pdf;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Input for the reader's tests: PDFs made with pdfbox, issue directories with media and page maps. */
public class TestPdfs {
    /** Page colours, one per page in turn: red, green, blue, orange. */
    public static final int[] COLORS = {0xFFCC3333, 0xFF33993A, 0xFF3355CC, 0xFFCC9922};

    /** A PDF of portrait A4 pages; each has a block of its colour over the top half and "Page n". */
    public static File pdf(File file, int pages) throws IOException {
        return pdf(file, pages, 0);
    }

    /** As pdf(file, pages), the page at doubleIndex (if any) twice as wide. */
    public static File pdf(File file, int pages, int doubleIndex) throws IOException {
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
        file.getParentFile().mkdirs();
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                float width = i == doubleIndex && doubleIndex > 0 ? 2 * 595 : 595;
                PDPage page = new PDPage(new PDRectangle(width, 842));
                doc.addPage(page);
                int color = COLORS[i % COLORS.length];
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    content.setNonStrokingColor(((color >> 16) & 255) / 255f, ((color >> 8) & 255) / 255f, (color & 255) / 255f);
                    content.addRect(0, 421, width, 421);
                    content.fill();
                    content.setNonStrokingColor(0f, 0f, 0f);
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA_BOLD, 60);
                    content.newLineAtOffset(60, 300);
                    content.showText("Page " + (i + 1));
                    content.endText();
                }
            }
            doc.save(file);
        }
        return file;
    }

    public static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The reader's intent for a file, as ActivityRouter builds it. */
    public static Intent reader(File file) {
        return ActivityRouter.forFile(RuntimeEnvironment.getApplication(), file).getIntent();
    }

    /** Runs the main looper until the condition holds (background work posts to it), at most 20 s. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            SystemClock.sleep(20);
        }
    }

    /** Starts the reader on the intent and waits until its first page is shown. */
    public static PdfReaderActivity open(Intent intent) {
        PdfReaderActivity reader = Robolectric.buildActivity(PdfReaderActivity.class, intent).setup().get();
        await(() -> reader.isFinishing() || reader.getCurrentPage() != null);
        return reader;
    }

    /** A tap at (x, y) of the view, confirmed as a single tap. */
    public static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }
}
