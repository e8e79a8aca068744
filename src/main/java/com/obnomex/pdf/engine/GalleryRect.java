/*
 * Draws and scrolls a horizontal strip of media pages inside its own rectangle bounds, either as a
 * full-canvas overlay or clipped to the source item's rect on a PDF page. setSource fills parallel
 * file, bitmap, path and name arrays. Each frame, draw sets the bounds again, renders the page
 * bitmaps from the document's page store, stacks a lazily loaded caption bitmap under each page in
 * overlay mode, and eases scrollOffset toward targetScroll. The touch handlers change
 * currentIndex, scrollOffset and the dragging flag that draw reads, and draw returns true so the
 * caller draws again until the scroll settles.
 */
package com.obnomex.pdf.engine;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.obnomex.p4p.media.ArticleRepository;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.util.ImageLoader;

import de.tortano.epaper.android.uni.R;

import java.io.File;

@SuppressLint("ParcelCreator")
public class GalleryRect extends RectF {
	private ArticleRepository.MediaEntry source;
	/**
	 * Single shared gallery, set and read through setInstance and getInstance; no constructor
	 * assigns it.
	 */
	private static GalleryRect instance;
	/**
	 * Parallel arrays indexed by page position, each resized by setSource; bitmaps caches images
	 * loaded from paths, and an empty files array makes draw skip all page drawing.
	 */
	private File[] files = new File[0];
	private Bitmap[] bitmaps = null;
	private String[] paths = new String[0];
	private String[] names = new String[0];

	static {
		new Paint();
	}
	
	/**
	 * Canvas size at the previous draw, used in overlay mode to tell whether the size changed.
	 */
	private int lastWidth;
	private int lastHeight;
	private RectF pageRect = new RectF();
	private RectF thumbRect = new RectF();
	private RectF bitmapBounds = new RectF();
	private Rect sourceRect = new Rect();

	/**
	 * Page the gallery settles on; only the indexed constructor and onFling change it.
	 */
	private int currentIndex = 0;
	/**
	 * targetScroll and scrollOffset are pixels along the strip, where page i starts at width()*i;
	 * draw eases scrollOffset toward targetScroll unless dragging is set.
	 */
	private float targetScroll;
	private float scrollOffset = 0;
	private boolean dragging = false;

	/**
	 * Makes the first draw jump straight to the current page instead of animating from 0.
	 */
	private boolean needsInit = true;

	private boolean overlay;
	private Bitmap[] pageIndicators;

	private Bitmap closeButton;
	private int closeButtonMargin;
	private int landscapeTopMargin;
	private int landscapeBottomMargin;

	 /**
	  * An index outside 0..files.length-1 is ignored and the gallery starts at page 0; margins and
	  * icons are read from the running PdfReaderActivity.
	  */
	 public GalleryRect(boolean overlay, ArticleRepository.MediaEntry source, int currentIndex) {
		new Matrix();
		this.overlay = overlay;
		setSource(source);
		if(currentIndex>=0 && currentIndex<files.length)this.currentIndex = currentIndex;

		closeButtonMargin = PdfReaderActivity.getInstance().getResources().getDimensionPixelSize(R.dimen.pdfGalleryCloseBtnMargin);
		landscapeTopMargin = PdfReaderActivity.getInstance().getResources().getDimensionPixelSize(R.dimen.pdfGalleryLandscapeVerticalMarginTop);
		landscapeBottomMargin = PdfReaderActivity.getInstance().getResources().getDimensionPixelSize(R.dimen.pdfGalleryLandscapeVerticalMarginBottom);
		closeButton = PdfReaderActivity.getInstance().getBookmarkIcon();
		pageIndicators = PdfReaderActivity.getInstance().getDotIcons();
	}

	public GalleryRect(boolean overlay, ArticleRepository.MediaEntry source) {
		new Matrix();
		this.overlay = overlay;
		setSource(source);

		closeButtonMargin = PdfReaderActivity.getInstance().getResources().getDimensionPixelSize(R.dimen.pdfGalleryCloseBtnMargin);
		landscapeTopMargin = PdfReaderActivity.getInstance().getResources().getDimensionPixelSize(R.dimen.pdfGalleryLandscapeVerticalMarginTop);
		landscapeBottomMargin = PdfReaderActivity.getInstance().getResources().getDimensionPixelSize(R.dimen.pdfGalleryLandscapeVerticalMarginBottom);
		closeButton = PdfReaderActivity.getInstance().getBookmarkIcon();
		pageIndicators = PdfReaderActivity.getInstance().getDotIcons();
	}
	

	public static GalleryRect getInstance() {
		return instance;
	}

	/**
	 * Loads each caption bitmap once, at the width of rect, and caches it; a slot with no path,
	 * such as the single slot of an ImageItem, stays null, so no caption is drawn for it.
	 */
	private Bitmap loadBitmap(int index, RectF rect) {
		if (bitmaps[index] == null && paths[index]!=null) {
			ImageLoader loader = PdfReaderActivity.getInstance().getPhotoDescription();
			loader.setTargetWidth((int) rect.width());
			bitmaps[index]=loader.load(paths[index]);
		}
		return bitmaps[index];
	}


	/**
	 * Allows dragging half a page past the last page: with width 1000 and 3 files the limit is
	 * 2500, mirrored by the -500 floor in onScroll.
	 */
	private float maxScroll() {
		return this.width() * (files.length - 1) + width()*0.5f;
	}

	private float currentOffset() {
		return this.width() * currentIndex;
	}
	public static void setInstance(GalleryRect instance) {
		GalleryRect.instance = instance;
	}

	/**
	 * Fits the page into the bounds keeping its aspect ratio, centres it, then shifts it right by
	 * one bounds width per index so pages sit side by side in scroll space. Example: an 800x600
	 * page in 1000x500 bounds is taller than the bounds ratio, so it becomes about 666.7x500 with
	 * ox about 166.7.
	 */
	protected void layoutBitmap(int index, Bitmap page) {
		if ((float) page.getWidth() / (float) page.getHeight() > width() / height()) {
			pageRect.set(left, top, left + width(), top + width() * (float) page.getHeight() / (float) page.getWidth());
		} else {
			pageRect.set(left, top, left + height() * (float) page.getWidth() / (float) page.getHeight(), top + height());
		}
		float oy = (height() - pageRect.height()) / 2;
		float ox = Math.abs(pageRect.width() - width()) / 2;
		pageRect.offset(ox + width() * index - .5f, oy - .5f);
	}

	protected void layoutThumb(int index, Bitmap page, Bitmap thumb) {
		// thumbnail height scaled to the page width, in whole pixels
		int thumbHeight = thumb.getHeight() * page.getWidth() / thumb.getWidth();
		// Example: an 800x600 page and a 400x100 thumb give thumbHeight 200, so page and caption
		// together form an 800x800 block.
		bitmapBounds.set(0, 0, page.getWidth(), page.getHeight() + thumbHeight);

		if ((float) bitmapBounds.width() / (float) bitmapBounds.height() > width() / height()) {
			pageRect.set(left, top, left + width(), top + width() * (float) bitmapBounds.height() / (float) bitmapBounds.width());
		} else {
			pageRect.set(left, top, left + height() * (float) bitmapBounds.width() / (float) bitmapBounds.height(), top + height());
		}

		float oy = (height() - pageRect.height()) / 2;
		float ox = Math.abs(pageRect.width() - width()) / 2;
		pageRect.offset(ox + width() * index - .5f, oy - .5f);

		thumbRect.set(pageRect);
		// Splits the fitted block at the page's share of the combined height: the 800x800 block
		// fitted to 500x500 puts the caption 375 pixels below the top.
		thumbRect.top = pageRect.top + pageRect.height() * (float) page.getHeight() / (float) (page.getHeight() + thumbHeight);
		pageRect.bottom = thumbRect.top;
	}

	/**
	 * Frees every cached caption bitmap and clears its slot so loadBitmap reloads it later; any
	 * Throwable is swallowed.
	 */
	public void recycleBitmaps(){
		try {
			if (bitmaps != null) {
				for (int i = 0; i < bitmaps.length; i++) {
					if (bitmaps[i] != null) {
						Bitmap b = bitmaps[i];
						bitmaps[i] = null;
						b.recycle();
					}
				}
			}
		}catch (Throwable t){
		}
	}

	/**
	 * Returns true when scrollOffset differed from targetScroll before this frame's easing step,
	 * asking the caller for another frame.
	 */
	public boolean draw(Canvas canvas, PdfView pdfView) {
		canvas.save();
		// This is the overlay size test; the non-overlay branch replaces it by comparing the
		// source rect with the bounds before they are overwritten.
		boolean dirtySize = !(lastWidth == canvas.getWidth() && lastHeight == canvas.getHeight());
		if (overlay) {
			canvas.clipRect(0, 0, canvas.getWidth(), canvas.getHeight());
			set(canvas.getClipBounds());
			// Overlay bounds are the canvas clip minus the landscape margins; the bottom margin
			// also holds the page dots.
			top += landscapeTopMargin;
			bottom -= landscapeBottomMargin;
			canvas.drawARGB(100, 0, 0, 0);
		} else {
			dirtySize = !(source.getRect().width() == width() && source.getRect().height() == height());
			set(source.getRect());
			canvas.clipRect(this);
		}
		lastWidth = canvas.getWidth();
		lastHeight = canvas.getHeight();
		if (needsInit) {
			needsInit = false;
			scrollOffset = currentOffset();
			targetScroll = currentOffset();
		}
		if (files != null && files.length != 0) {

		// A single file is drawn at index 0 without any scroll translation.
		if (files.length == 1) {
			PdfPageStore.PageRender page = pdfView.getPdfDocument().getPageRender(files[0], source.getCacheKey(), pdfView.getViewRect().width(), pdfView.getViewRect().height(), pdfView);
			if (page != null) {
				layoutBitmap(0, page.getBitmap());
				Bitmap bitmap = loadBitmap(0, pageRect);
				// Page and caption are drawn together only in overlay mode; otherwise the page
				// alone fills the fitted rect.
				if (bitmap != null && overlay) {
					layoutThumb(0, page.getBitmap(), bitmap);
					canvas.drawBitmap(page.getBitmap(), page.getSourceRect(), pageRect, null);
					sourceRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
					canvas.drawBitmap(bitmap, sourceRect, thumbRect, null);
				} else {
					canvas.drawBitmap(page.getBitmap(), page.getSourceRect(), pageRect, null);
				}
				if (overlay) {
					// The close icon sits inside the top-right corner of the page area,
					// closeButtonMargin from the top and right edges.
					canvas.drawBitmap(closeButton, pageRect.right - closeButtonMargin - closeButton.getWidth(), pageRect.top + closeButtonMargin, null);
				}
			}
		} else {
			canvas.save();
			// index of the page nearest to the scroll position
			int centerIndex = (int) scrollOffset / ((int) width() - 1);
			// Rounds to the nearer page: with width 1001 the divisor is 1000, and scrollOffset
			// 1600 gives 1 with remainder 600, which exceeds 500, so centerIndex becomes 2.
			if ((int) scrollOffset % ((int) width() - 1) > ((int) width() - 1) >> 1) {
				centerIndex++;
			}
			if (centerIndex >= files.length)
				centerIndex = files.length - 1;
			if (centerIndex < 0)
				centerIndex = 0;
			// targetScroll follows currentIndex every frame; after a size change scrollOffset
			// jumps there instead of easing from a position measured in the old width.
			targetScroll = currentOffset();
			if(dirtySize) {
				scrollOffset = targetScroll;
			}
			// Shifts scroll space so page i, laid out at width()*i, is in view when scrollOffset
			// equals its offset.
			canvas.translate(-scrollOffset, 0);
			// draw previous
			if (centerIndex > 0) {
				int index = centerIndex - 1;
				PdfPageStore.PageRender page = pdfView.getPdfDocument().getPageRender(files[index], source.getCacheKey(), pdfView.getViewRect().width(), pdfView.getViewRect().height(), pdfView);
				if (page != null) {
					layoutBitmap(index, page.getBitmap());
					Bitmap bitmap = loadBitmap(index, pageRect);
					if (bitmap != null && overlay) {
						layoutThumb(index, page.getBitmap(), bitmap);
						canvas.drawBitmap(page.getBitmap(), page.getSourceRect(), pageRect, null);
						sourceRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
						canvas.drawBitmap(bitmap, sourceRect, thumbRect, null);
					} else {
						canvas.drawBitmap(page.getBitmap(), page.getSourceRect(), pageRect, null);
					}
					if (overlay) {
						canvas.drawBitmap(closeButton, pageRect.right - closeButtonMargin - closeButton.getWidth(), pageRect.top + closeButtonMargin, null);
					}
				}
			}
			// draw next
			if (centerIndex < files.length - 1) {
				int index = centerIndex + 1;
				PdfPageStore.PageRender page = pdfView.getPdfDocument().getPageRender(files[index], source.getCacheKey(), pdfView.getViewRect().width(), pdfView.getViewRect().height(), pdfView);
				if (page != null) {
					layoutBitmap(index, page.getBitmap());
					Bitmap bitmap = loadBitmap(index, pageRect);
					if (bitmap != null && overlay) {
						layoutThumb(index, page.getBitmap(), bitmap);
						canvas.drawBitmap(page.getBitmap(), page.getSourceRect(), pageRect, null);
						sourceRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
						canvas.drawBitmap(bitmap, sourceRect, thumbRect, null);
					} else {
						canvas.drawBitmap(page.getBitmap(), page.getSourceRect(), pageRect, null);
					}
					if (overlay) {
						canvas.drawBitmap(closeButton, pageRect.right - closeButtonMargin - closeButton.getWidth(), pageRect.top + closeButtonMargin, null);
					}
				}
			}
			// draw center on top
			PdfPageStore.PageRender page = pdfView.getPdfDocument().getPageRender(files[centerIndex], source.getCacheKey(), pdfView.getViewRect().width(), pdfView.getViewRect().height(), pdfView);
			if (page != null) {
				layoutBitmap(centerIndex, page.getBitmap());
				Bitmap bitmap = loadBitmap(centerIndex, pageRect);
				if (bitmap != null && overlay) {
					layoutThumb(centerIndex, page.getBitmap(), bitmap);
					canvas.drawBitmap(page.getBitmap(), page.getSourceRect(), pageRect, null);
					sourceRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
					canvas.drawBitmap(bitmap, sourceRect, thumbRect, null);
				} else {
					canvas.drawBitmap(page.getBitmap(), page.getSourceRect(), pageRect, null);
				}
				if (overlay) {
					canvas.drawBitmap(closeButton, pageRect.right - closeButtonMargin - closeButton.getWidth(), pageRect.top + closeButtonMargin, null);
				}
			}
			// Undoes the translation so the dots below are placed in unscrolled coordinates.
			canvas.restore();
			//draw page indicator
			if(files.length>1&& overlay) {
				int width = pageIndicators[0].getWidth();
				int height = pageIndicators[0].getHeight();
				int pageIndicatorGap = landscapeBottomMargin >> 1;
				float y = bottom+pageIndicatorGap-(height >> 1);
				// Example: 3 files, 20-pixel dots and a 20-pixel bottom margin give a gap of 10
				// and a total of 80, so the row starts at (width()-80)/2, centred vertically on
				// bottom+10.
				int pageIndicatorTotalWidth = files.length * width;
				pageIndicatorTotalWidth += pageIndicatorGap * (files.length - 1);
				float x = (width() - pageIndicatorTotalWidth) / 2.0F;

				for (int i = 0; i < files.length; i++) {
					int index = i==centerIndex?1:0;
					canvas.drawBitmap(pageIndicators[index], x, y, null);
					x += width + pageIndicatorGap;
				}
			}
		}
		}

		
		canvas.restore();

		boolean ret = scrollOffset != targetScroll;
		if (!dragging) {
			float off = (targetScroll - scrollOffset);
			// Moves a fifth of the remaining distance per frame and snaps once within 1% of the
			// width; while dragging, only onScroll moves scrollOffset.
			scrollOffset = (float) (off * .2 + scrollOffset);
			if (Math.abs(off) < width() * .01) {
				scrollOffset = targetScroll;
			}
		}
		return ret;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof GalleryRect))
			return false;
		GalleryRect g = (GalleryRect) o;
		return source==g.source&&overlay==g.overlay;
	}
	
	
	public int getCurrentIndex() {
		return currentIndex;
	}
	
	public ArticleRepository.MediaEntry getSource() {
		return source;
	}
	public boolean isOverlay() {
		return overlay;
	}
	public void clearDragging() {
		dragging=false;
		
	}
	/**
	 * In overlay mode the offsets are dropped and raw event coordinates are tested; otherwise ofsX
	 * and ofsY are added to the event position before the bounds test.
	 */
	public boolean hitTest(float ofsX, float ofsY, MotionEvent e) {
		if (overlay)
			ofsX = ofsY = 0;
		if (!contains(e.getX() + ofsX, e.getY() + ofsY))
			return false;
		return true;
	}
	/**
	 * Steps at most one page per fling: negative vX moves to the next page, positive to the
	 * previous, stopping at both ends; draw then eases toward the new offset.
	 */
	public boolean onFling(float ofsX, float ofsY, MotionEvent e, float vX) {
		if (overlay)
			ofsX = ofsY = 0;
		if (!contains(e.getX() + ofsX, e.getY() + ofsY))
			return false;
		if (vX < 0 && currentIndex < files.length - 1) {
			currentIndex++;
		}
		if (vX > 0 && currentIndex > 0) {
			currentIndex--;
		}
		targetScroll = currentOffset();
		return true;
	}
	/**
	 * dx is added to scrollOffset, clamped to half a page before the first and after the last
	 * page; dragging stays set until clearDragging, which pauses the easing in draw.
	 */
	public boolean onScroll(float ofsX, float ofsY, MotionEvent e, float dx) {
		if (overlay)
			ofsX = ofsY = 0;
		if (!contains(e.getX() + ofsX, e.getY() + ofsY))
			return false;
		dragging = true;
		scrollOffset += dx;
		if (scrollOffset > maxScroll())
			scrollOffset = maxScroll();
		if (scrollOffset < -width() * .5f)
			scrollOffset = -width() * .5f;
		return true;
	}

	/**
	 * An ImageItem yields one file with null path and name; a GalleryItem copies its files, paths
	 * and names into arrays sized by its file count; any other type, or a gallery with null files,
	 * keeps the previous arrays.
	 */
	public void setSource(ArticleRepository.MediaEntry source) {
		this.source = source;
		if (source instanceof ArticleRepository.ImageItem) {
			ArticleRepository.ImageItem p = (ArticleRepository.ImageItem) source;
			files = new File[1];
			bitmaps = new Bitmap[1];
			paths = new String[1];
			names = new String[1];
			files[0] = p.getFile();
		} else if (source instanceof ArticleRepository.GalleryItem) {
			ArticleRepository.GalleryItem p = (ArticleRepository.GalleryItem) source;
			File[] sourceFiles = p.getFiles();
			if (sourceFiles != null) {
			files = new File[sourceFiles.length];
			bitmaps = new Bitmap[sourceFiles.length];
			System.arraycopy(sourceFiles, 0, files, 0, sourceFiles.length);
			paths=new String[sourceFiles.length];
			System.arraycopy(p.getPaths(), 0, paths, 0, p.getPaths().length);
			names=new String[sourceFiles.length];
			System.arraycopy(p.getNames(), 0, names, 0, p.getNames().length);
			}
		}
	}
}
