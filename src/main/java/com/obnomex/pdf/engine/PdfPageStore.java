/*
 * Turns pages of the reader's current document, and image files, into bitmaps on one daemon worker
 * thread, and hands them to callbacks through a main-thread Handler. Thumbnails and gallery images
 * go through get, which answers from an LruCache sized in bitmap bytes, or else queues one job per
 * key and gathers every callback that asks for that key while it runs. Page-view renders and file
 * exports skip the caches. The worker is single-threaded, so jobs run one at a time in the order
 * they were queued.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.obnomex.pdf.PdfExportCallback;
import com.obnomex.pdf.PdfPageCallback;
import com.obnomex.pdf.PdfReaderActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Renders the reader's open document off the main thread: page thumbnails (kept within the cache
 * budget), page bitmaps for the page views, gallery images (kept within the render budget) and
 * pages written to files. Callbacks come on the main thread.
 */
public class PdfPageStore {

    /** A rendered page or image; pageNumber is the page's document index, -1 for an image. */
    public static class PageRender {
        public int pageNumber;
        private final Bitmap bitmap;
        private final Rect sourceRect;

        PageRender(int pageNumber, Bitmap bitmap) {
            this.pageNumber = pageNumber;
            this.bitmap = bitmap;
            this.sourceRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public Rect getSourceRect() {
            return sourceRect;
        }
    }

    private final LruCache<String, PageRender> thumbnails;
    private final LruCache<String, PageRender> images;
    /**
     * Callbacks waiting per key; a key is present exactly while its job is queued or running,
     * which is how duplicate requests are merged.
     */
    private final Map<String, List<PdfPageCallback>> pending = new HashMap<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "PdfPageStore");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Keys carry the open document's path; the reader makes a new store for each document it
     * opens.
     */
    public PdfPageStore(File documentFile, int cacheSizeBytes, int renderCacheBytes) {
        this.thumbnails = new RenderCache(cacheSizeBytes);
        this.images = new RenderCache(renderCacheBytes);
    }

    private static class RenderCache extends LruCache<String, PageRender> {
        RenderCache(int bytes) {
            // LruCache rejects a maximum size of zero or less, so a zero budget still yields a
            // one-byte cache, which in effect keeps nothing.
            super(Math.max(1, bytes));
        }

        @Override
        protected int sizeOf(String key, PageRender value) {
            // Sizes are bitmap bytes, so the budgets passed to the constructor are byte counts.
            return value.getBitmap().getByteCount();
        }
    }

    /** Asks for the thumbnail of a page ahead of its use. */
    public void requestPage(int index, PdfPageCallback callback) {
        getRender(index, callback);
    }

    /** The page's thumbnail when there is one; else null, and the callback gets it later. */
    public PageRender getRender(int index, PdfPageCallback callback) {
        PdfDocument document = PdfReaderActivity.getDocument();
        if (document == null) return null;
        // Thumbnails are keyed by document path and page index only, so one thumbnail per page is
        // kept whatever the thumbnail size.
        return get(thumbnails, document.getPath() + ":" + index, callback, () -> {
            PdfReaderActivity reader = PdfReaderActivity.getInstance();
            if (reader == null || index < 0 || index >= document.getPageCount()) return null;
            PdfPage page = document.getPage(index);
            // A double-width page gets the wider thumbnail box; both boxes share the thumb height,
            // and render keeps the page's proportions inside it.
            int width = page.isDoubleWidth() ? reader.getDoubleThumbWidth() : reader.getThumbWidth();
            return render(document, index, width, reader.getThumbHeight());
        });
    }

    /** Renders a page to fit width x height for a page view; not kept here. */
    public void renderPage(int index, int width, int height, PdfPageCallback callback) {
        // The result is handed over only when the render succeeds; on failure the callback is
        // never called.
        worker.execute(() -> {
            PageRender render = render(PdfReaderActivity.getDocument(), index, width, height);
            if (render != null && callback != null) main.post(() -> callback.onPageRendered(render, false));
        });
    }

    /** A gallery image decoded to fit width x height; null until ready, then the callback gets it. */
    public PageRender getPageRender(File imageFile, String cacheKey, int width, int height, PdfPageCallback callback) {
        // The key includes the target size, so the same file asked for at two sizes is decoded and
        // cached twice.
        return get(images, cacheKey + ":" + imageFile.getPath() + ":" + width + "x" + height, callback, () -> {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // The first pass reads only the image size; no bitmap is allocated.
            BitmapFactory.decodeFile(imageFile.getPath(), bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Doubles the sample size while the halved image still covers the target in both
            // directions. Example: a 4000x3000 file for 1000x750 gives 2, then 4 (1000x750 still
            // fits), and stops before 8, so it decodes at 1000x750, no smaller than the target
            // unless the file itself is.
            while (bounds.outWidth / (options.inSampleSize * 2) >= width && bounds.outHeight / (options.inSampleSize * 2) >= height) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath(), options);
            return bitmap == null ? null : new PageRender(-1, bitmap);
        });
    }

    /** Writes the page, fitted into width x height, to file; the callback gets null on failure. */
    public void renderToFile(int pageIndex, int width, int height, File file, Bitmap.CompressFormat format, int quality,
                             PdfExportCallback callback) {
        worker.execute(() -> {
            PageRender render = render(PdfReaderActivity.getDocument(), pageIndex, width, height);
            boolean written = false;
            if (render != null) {
                // Creates missing parent folders before opening the stream.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    written = render.getBitmap().compress(format, quality, out);
                } catch (Exception ignored) {
                }
            }
            // The callback is always called, with null when the page could not be rendered or
            // written; exceptions while writing are swallowed.
            File result = written ? file : null;
            main.post(() -> callback.onPageExported(result, width, height));
        });
    }

    private interface Job {
        PageRender run();
    }

    /**
     * Answers from the cache at once; otherwise it returns null and the callback, if any, hears
     * later. A key that is already pending only adds the callback, so one job serves all
     * requesters.
     */
    private PageRender get(LruCache<String, PageRender> cache, String key, PdfPageCallback callback, Job job) {
        PageRender cached = cache.get(key);
        if (cached != null) return cached;
        synchronized (pending) {
            List<PdfPageCallback> waiting = pending.get(key);
            if (waiting != null) {
                if (callback != null) waiting.add(callback);
                return null;
            }
            waiting = new ArrayList<>();
            if (callback != null) waiting.add(callback);
            pending.put(key, waiting);
        }
        worker.execute(() -> {
            PageRender render = null;
            try {
                // A failing job counts as no result.
                render = job.run();
            } catch (RuntimeException ignored) {
            }
            // A null result is not cached, and its waiting callbacks are dropped without a call;
            // because the key leaves pending anyway, the next request tries again.
            if (render != null) cache.put(key, render);
            List<PdfPageCallback> waiting;
            synchronized (pending) {
                // The render is cached before the key is removed, so a request arriving after
                // removal finds it in the cache instead of starting a new job.
                waiting = pending.remove(key);
            }
            PageRender done = render;
            if (done != null) main.post(() -> {
                for (PdfPageCallback each : waiting) each.onPageRendered(done, false);
            });
        });
        return null;
    }

    /** Renders the page fitted into width x height, keeping its proportions. */
    private static PageRender render(PdfDocument document, int index, int width, int height) {
        if (document == null || index < 0 || index >= document.getPageCount() || width <= 0 || height <= 0) return null;
        PdfPage page = document.getPage(index);
        // Fits by the smaller ratio. Example: a 600x800-point page into 300x300 gives min(0.5,
        // 0.375) = 0.375, a 225x300 bitmap.
        float scale = Math.min(width / (float) page.getWidth(), height / (float) page.getHeight());
        int w = Math.max(1, Math.round(page.getWidth() * scale));
        int h = Math.max(1, Math.round(page.getHeight() * scale));
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Starts white, so areas the renderer leaves untouched show as paper.
        bitmap.eraseColor(Color.WHITE);
        // When renderPageTo reports failure the result is null, which every caller treats as no
        // result.
        return document.renderPageTo(index, bitmap, 0, 0, w, h, 0, 0) ? new PageRender(index, bitmap) : null;
    }
}
