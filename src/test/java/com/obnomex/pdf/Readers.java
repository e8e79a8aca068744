/*
 * Builds test PDFs, starts the reader and sends it taps for the reader tests. pdf and color wrap
 * host.TestPdfs, so tests can write files of plain pages or spreads and know each page's fill
 * colour. reader and open go through ActivityRouter and Robolectric to a running
 * PdfReaderActivity. await and tap drive the main looper so that asynchronous work and delayed
 * gesture callbacks have run before a test checks anything.
 */
package com.obnomex.pdf;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import host.Launcher;
import host.TestPdfs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/** Helpers of the reader's tests: PDFs (host.TestPdfs), the reader started and its pages tapped. */
public class Readers {
    /** A PDF of pages of TestPdfs.PAGE size (the page at doubleIndex, if above 0, a spread). */
    public static File pdf(File file, int pages, int doubleIndex) throws IOException {
        // Every page gets the normal size. For example, pdf(f, 6, 2) gives PAGE, PAGE, SPREAD,
        // PAGE, PAGE, PAGE.
        float[][] sizes = new float[pages][];
        Arrays.fill(sizes, TestPdfs.PAGE);
        // Since 0 means no spread, the first page can never be made one.
        if (doubleIndex > 0) sizes[doubleIndex] = TestPdfs.SPREAD;
        return TestPdfs.write(file, sizes);
    }

    public static File pdf(File file, int pages) throws IOException {
        return pdf(file, pages, 0);
    }

    /** The colour page i is filled with. */
    public static int color(int pageIndex) {
        // Only the red part changes from page to page; the tests compare rendered pixels with this
        // value.
        return Color.rgb(TestPdfs.red(pageIndex), 80, 160);
    }

    public static void write(File file, String text) throws IOException {
        // Creating the parent directories lets callers write nested paths such as h5/index.html in
        // one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The reader's intent for a file, as ActivityRouter builds it. */
    public static Intent reader(File file) {
        return ActivityRouter.forFile(RuntimeEnvironment.getApplication(), file).getIntent();
    }

    public static void await(java.util.function.BooleanSupplier condition) {
        try {
            // Interruption turns into an AssertionError, so tests calling await need no throws
            // clause for it.
            Launcher.idleUntil(condition);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the reader on the intent and waits until it shows its first page (or gives up). */
    public static PdfReaderActivity open(Intent intent) {
        PdfReaderActivity reader = Robolectric.buildActivity(PdfReaderActivity.class, intent).setup().get();
        // Returns both when a page is shown and when the reader refuses the intent, so tests of
        // refused files can check isFinishing.
        await(() -> reader.isFinishing() || reader.getCurrentPage() != null);
        return reader;
    }

    /** A tap at (x, y) of the view, confirmed as a single tap. */
    public static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Advancing the main looper's clock by 400 ms passes the double-tap timeout, so the
        // delayed single-tap callback runs before this returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }
}
