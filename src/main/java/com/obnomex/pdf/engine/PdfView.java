/*
 * Lays out the one or two pages of its fragment's entry side by side at a common height and fits
 * them into the view. A zoom factor and a pan offset are shared by drawing, hit testing and the
 * scroll check. drawPages runs on every layout and draw: it clamps the pan, picks a render size
 * rounded to a zoom step, draws a cached bitmap or meanwhile the page's thumbnail, and asks the
 * PdfPageStore once per size for a missing render, which lands in a bitmap cache shared by all
 * instances. Touches pass through a scale detector and a gesture detector, and an open GalleryRect
 * takes taps, drags and flings before the page does.
 */
package com.obnomex.pdf.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.obnomex.p4p.media.ArticleRepository;
import com.obnomex.pdf.PdfPageCallback;
import com.obnomex.pdf.PdfReaderActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shows the page or spread of its PdfViewPageFragment fitted into the view, zoomed (double tap,
 * pinch) and panned. A tap on a media hotspot opens it (images and galleries as a GalleryRect
 * overlay); a tap elsewhere shows or hides the reader overlay.
 */
public class PdfView extends View implements PdfPageCallback {
    private static final float MAX_ZOOM = 4f;
    /** Page bitmaps by "index:width:height", shared by all page views of the open document. */
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(48 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private PdfViewPageFragment fragment;
    /**
     * Read only while panStart is set: chooses whether the first layout shows the content's left
     * or right edge.
     */
    private boolean anchorLeft = true;
    /**
     * The reader's start zoom for this page; zoom never goes below it, and reset returns to it.
     */
    private float baseZoom = 1f;
    private float zoom = 1f;
    /**
     * Offset in view pixels of the content's top-left corner; negative when the content extends
     * past the view's left or top edge.
     */
    private float panX;
    private float panY;
    /**
     * Set when a page is assigned or reset, so the next clampPan places the content by anchorLeft
     * before clamping.
     */
    private boolean panStart = true;
    private GalleryRect gallery;
    /**
     * Render keys this view has already asked for, so each size is requested once until refresh
     * clears the set.
     */
    private final Set<String> requested = new HashSet<>();
    private final Rect viewRect = new Rect();
    private final RectF pageRect = new RectF();
    private final Paint paper = new Paint();
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaler;

    public PdfView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paper.setColor(Color.WHITE);
        gestures = new GestureDetector(context, new Gestures());
        scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    /** Drops the page bitmaps of the previous document. */
    public static void clearCache() {
        cache.evictAll();
    }

    public void setPage(PdfViewPageFragment fragment) {
        this.fragment = fragment;
        PdfReaderActivity reader = PdfReaderActivity.getInstance();
        baseZoom = reader != null ? reader.getStartZoom() : 1f;
        zoom = baseZoom;
        panStart = true;
    }

    /** A spread's page seen first from the left keeps its left edge in view when zoomed. */
    public void setAnchorLeft(boolean anchorLeft) {
        this.anchorLeft = anchorLeft;
    }

    public void refresh() {
        requested.clear();
        invalidate();
    }

    public void reset() {
        zoom = baseZoom;
        panStart = true;
        invalidate();
    }

    /** The page's overlays start closed when it becomes the current page. */
    public void initCutOverlay() {
        closeGallery();
    }

    public boolean isZoomed() {
        // Compared with the start zoom, not with 1, so a page opened at a larger start zoom still
        // counts as unzoomed.
        return zoom > baseZoom;
    }

    public PdfPageStore getPdfDocument() {
        PdfReaderActivity reader = PdfReaderActivity.getInstance();
        return reader == null ? null : reader.getRenderer();
    }

    public Rect getViewRect() {
        viewRect.set(0, 0, getWidth(), getHeight());
        return viewRect;
    }

    @Override
    public void onPageRendered(PdfPageStore.PageRender render, boolean cached) {
        invalidate();
    }

    private PdfPage[] pages() {
        PageInfo entry = fragment == null ? null : fragment.getPage();
        if (entry == null) return new PdfPage[0];
        return entry.getSecondPage() == null ? new PdfPage[]{entry.getFirstPage()} : new PdfPage[]{entry.getFirstPage(), entry.getSecondPage()};
    }

    /** Common height of the entry's pages, in points. */
    private static float contentHeight(PdfPage[] pages) {
        // Starts at 1, so scale never divides by zero, even with no pages.
        float height = 1;
        for (PdfPage page : pages) height = Math.max(height, page.getHeight());
        return height;
    }

    private static float contentWidth(PdfPage[] pages, float height) {
        float width = 0;
        // Each page is scaled to the common height before its width is added. Example: pages of
        // 600x800 and 400x400 points give 600 + 800 = 1400 at height 800.
        for (PdfPage page : pages) width += page.getWidth() * height / page.getHeight();
        return Math.max(1, width);
    }

    /** Pixels per point of the (common-height) content at the current zoom. */
    private float scale(PdfPage[] pages) {
        float height = contentHeight(pages);
        // The fit factor of the whole content times zoom; with the pages above in a 1400x600 view
        // the fit is min(1.0, 0.75) = 0.75 px per point at zoom 1.
        return Math.min(getWidth() / contentWidth(pages, height), getHeight() / height) * zoom;
    }

    /** Keeps the content in view: centred when smaller than the view, else clamped. */
    private void clampPan(PdfPage[] pages) {
        float scale = scale(pages);
        float height = contentHeight(pages);
        float contentW = contentWidth(pages, height) * scale;
        float contentH = height * scale;
        if (panStart) {
            // First placement after setPage or reset: flush left, or with the right edge at the
            // view's right edge when not anchored left, before the clamp below.
            panX = anchorLeft ? 0 : getWidth() - contentW;
            panY = 0;
            panStart = false;
        }
        // Content narrower than the view is centred; wider content keeps panX within [viewWidth -
        // contentWidth, 0], so no gap opens at either side. Example: 2000 px of content in a 1000
        // px view allows -1000 to 0.
        panX = contentW <= getWidth() ? (getWidth() - contentW) / 2 : Math.max(getWidth() - contentW, Math.min(0, panX));
        panY = contentH <= getHeight() ? (getHeight() - contentH) / 2 : Math.max(getHeight() - contentH, Math.min(0, panY));
    }

    /** Where page i of the entry lies in the view; returns its pixels per point. */
    private float layoutPage(PdfPage[] pages, int i, RectF out) {
        float height = contentHeight(pages);
        float scale = scale(pages);
        float left = panX;
        for (int k = 0; k < i; k++) left += pages[k].getWidth() * height / pages[k].getHeight() * scale;
        // Per-page factor: the content scale times this page's share of the common height, so the
        // 400x400 page above gets twice the content scale.
        float pageScale = scale * height / pages[i].getHeight();
        out.set(left, panY, left + pages[i].getWidth() * pageScale, panY + pages[i].getHeight() * pageScale);
        return pageScale;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A draw pass without a canvas: it clamps the pan and queues render requests as soon as
        // the size is known.
        drawPages(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawPages(canvas);
        // A true answer from the gallery means it is still animating, so another frame follows in
        // about 16 ms.
        if (gallery != null && gallery.draw(canvas, this)) postInvalidateDelayed(16);
    }

    /** Draws the entry's pages, the rendered ones or else their thumbnails, and asks for missing renders; a null canvas only asks. */
    private void drawPages(Canvas canvas) {
        PdfPage[] pages = pages();
        if (pages.length == 0 || getWidth() == 0) return;
        clampPan(pages);
        PdfPageStore store = getPdfDocument();
        // pages are rendered at the fitted size times a whole zoom step, so zooming asks for few renders
        float step = zoom <= 1.01f ? 1 : zoom <= 2.01f ? 2 : 3;
        for (int i = 0; i < pages.length; i++) {
            float pageScale = layoutPage(pages, i, pageRect);
            // pageScale / zoom is the fitted scale, so the size changes only at zoom steps.
            // Example: a 600x800 page fitted at 0.5 px per point and zoomed to 2.5 is rendered at
            // 3 x 0.5 = 1.5 px per point, which is 900x1200.
            int width = Math.round(pages[i].getWidth() * pageScale / zoom * step);
            int height = Math.round(pages[i].getHeight() * pageScale / zoom * step);
            String key = pages[i].getIndex() + ":" + width + ":" + height;
            Bitmap bitmap = cache.get(key);
            if (bitmap == null && store != null) {
                // The thumbnail is asked for without a callback; the render request below is what
                // later triggers the redraw.
                PdfPageStore.PageRender thumb = store.getRender(pages[i].getIndex(), null);
                if (thumb != null) bitmap = thumb.getBitmap();
                // Set.add is false for a key already asked for, so frames drawn while a render is
                // running do not queue it again.
                if (requested.add(key)) {
                    store.renderPage(pages[i].getIndex(), width, height, (render, cached) -> {
                        // Stored in the static cache, so other views showing the same page at the
                        // same size reuse it.
                        cache.put(key, render.getBitmap());
                        invalidate();
                    });
                }
            }
            if (canvas != null) {
                canvas.drawRect(pageRect, paper);
                if (bitmap != null) canvas.drawBitmap(bitmap, null, pageRect, null);
            }
        }
    }

    /** The media items under a point of the view, with the first page's items first. */
    private List<ArticleRepository.MediaEntry> hitTest(float x, float y) {
        List<ArticleRepository.MediaEntry> hits = new ArrayList<>();
        PdfPage[] pages = pages();
        for (int i = 0; i < pages.length; i++) {
            float pageScale = layoutPage(pages, i, pageRect);
            if (!pageRect.contains(x, y)) continue;
            List<ArticleRepository.MediaEntry> items = fragment.getPageRects(pages[i].getIndex());
            if (items == null) continue;
            // Converts the view point to page points, the unit of the item rects, by undoing this
            // page's offset and scale.
            float px = (x - pageRect.left) / pageScale;
            float py = (y - pageRect.top) / pageScale;
            for (ArticleRepository.MediaEntry item : items) {
                if (item.getRect() != null && item.getRect().contains(px, py)) hits.add(item);
            }
        }
        return hits;
    }

    private void closeGallery() {
        if (gallery != null) {
            gallery.recycleBitmaps();
            // Clears the shared instance only when it is this view's overlay, so one opened
            // elsewhere stays registered.
            if (GalleryRect.getInstance() == gallery) GalleryRect.setInstance(null);
            gallery = null;
            invalidate();
        }
    }

    private void zoomTo(float newZoom, float focusX, float focusY) {
        // Clamps to [baseZoom, MAX_ZOOM], then scales the pan around the focus so the content
        // point under it stays put. Example: focus 500, panX 0 and zoom going from 1 to 2 give
        // panX -500; content point 500 now lies at -500 + 1000 = 500.
        newZoom = Math.max(baseZoom, Math.min(MAX_ZOOM, newZoom));
        panX = focusX - (focusX - panX) * newZoom / zoom;
        panY = focusY - (focusY - panY) * newZoom / zoom;
        zoom = newZoom;
        invalidate();
    }

    /** A tap off the hotspots shows or hides the reader overlay. */
    @Override
    public boolean performClick() {
        super.performClick();
        if (fragment == null) return false;
        // Hands the tap to the fragment: in double mode it refreshes its pages, otherwise it moves
        // to the next page.
        if (fragment.isDoubleMode()) fragment.refreshPages();
        else fragment.showNextPage();
        return true;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // While the gallery is open, the view claims horizontal scrolling both ways so that swipes
        // reach the gallery.
        if (gallery != null) return true;
        PdfPage[] pages = pages();
        if (pages.length == 0) return false;
        float contentW = contentWidth(pages, contentHeight(pages)) * scale(pages);
        // The half-pixel margin keeps rounding from reporting scroll room at a clamped edge.
        return direction < 0 ? panX < -0.5f : panX + contentW > getWidth() + 0.5f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = scaler.onTouchEvent(event);
        handled |= gestures.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP && gallery != null) gallery.clearDragging();
        return handled || super.onTouchEvent(event);
    }

    private class Gestures extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down event keeps the rest of the gesture coming to this view.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (gallery != null) {
                closeGallery();
                return true;
            }
            PdfReaderActivity reader = PdfReaderActivity.getInstance();
            List<ArticleRepository.MediaEntry> hits = hitTest(e.getX(), e.getY());
            if (!hits.isEmpty() && reader != null) {
                ArticleRepository.MediaEntry item = hits.get(0);
                // Only the first hit decides; images and galleries open in place as an overlay.
                if (item instanceof ArticleRepository.ImageItem || item instanceof ArticleRepository.GalleryItem) {
                    gallery = new GalleryRect(true, item);
                    GalleryRect.setInstance(gallery);
                    invalidate();
                    return true;
                }
                // Other media go to the reader with every hit, and tracking happens only when it
                // opened something.
                if (reader.openMediaItem(hits)) {
                    reader.trackArticles(hits, "pdf");
                    return true;
                }
            }
            return performClick();
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Toggles between the start zoom and twice that (capped at MAX_ZOOM), centred on the
            // tap.
            zoomTo(isZoomed() ? baseZoom : baseZoom * 2, e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (gallery != null) {
                gallery.onScroll(0, 0, e2, distanceX);
                invalidate();
                return true;
            }
            // The pan moves freely here; the next draw's clampPan pulls it back into range.
            panX -= distanceX;
            panY -= distanceY;
            invalidate();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (gallery != null) {
                gallery.clearDragging();
                gallery.onFling(0, 0, e2, velocityX);
                invalidate();
                return true;
            }
            return false;
        }
    }
}
