/*
 * Shows PDF page images in a RecyclerView and adds pinch and double-tap zoom, panning of the
 * zoomed content, and mapping of taps to PDF page coordinates. Page changes, plain taps and link
 * taps go to React Native as events on the parent view. Every touch goes to a ScaleGestureDetector
 * and a GestureDetector. Their listeners change the shared scaleFactor, tranX, tranY and pan
 * limits, and dispatchDraw applies that state to the canvas. Tap handling finds the page view
 * through lastVisiblePosition, which onScrolled keeps current.
 */
package de.tortano.pdfrenderer

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView

import androidx.core.view.GestureDetectorCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter

import de.tortano.epaper.android.uni.LinkAnnotation
import de.tortano.epaper.android.uni.R

/**
 * JvmOverloads generates the one-, two- and three-argument View constructors, so the view can be
 * built from code or inflated from XML.
 */
class ZoomableRecyclerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    /**
     * Upper bound for pinch zoom and the target of a double-tap zoom-in; it can be changed from
     * outside.
     */
    var maxZoom = 5f
    /**
     * Scale 1 means unzoomed; it is also the lower clamp for pinch zoom.
     */
    val minZoom = 1f

    /**
     * How far the content may move left or up at the current zoom, always width * scale - width; a
     * 1000 px wide view at scale 2 may pan 1000 px.
     */
    private var maxTranX: Float = 0f
    private var maxTranY: Float = 0f

    /**
     * Canvas translation in view pixels, kept in [-maxTranX, 0] and [-maxTranY, 0] by the pan and
     * pinch code.
     */
    private var tranX = 0f
    private var tranY = 0f

    private var scaleFactor = minZoom

    private var scaleFocusX: Float = 0f
    private var scaleFocusY: Float = 0f

    /**
     * True between onScaleBegin and onScaleEnd, so one-finger panning does not fight the pinch.
     */
    private var isScaling: Boolean = false

    /**
     * Both detectors are created lazily, on the first touch event.
     */
    private val scaleDetector: ScaleGestureDetector by lazy {
        ScaleGestureDetector(context, ScaleListener())
    }

    private val gestureDetector: GestureDetectorCompat by lazy {
        GestureDetectorCompat(context, GestureListener())
    }

    init {
        // PagerSnapHelper settles the list on a single item after each fling.
        layoutManager = ZoomableLinearLayoutManager(context)
        PagerSnapHelper().apply {
            attachToRecyclerView(this@ZoomableRecyclerView)
        }
    }

    /**
     * Fires onPageChange only when the last fully visible item changes and is a real position; an
     * item with no PDF page index sends no event. The adapter must be a PdfPagesAdapter and the
     * context a ReactContext, or the casts throw.
     */
    override fun onScrolled(dx: Int, dy: Int) {
        super.onScrolled(dx, dy)
        val visibleItem = (layoutManager as LinearLayoutManager).findLastCompletelyVisibleItemPosition()
        if (visibleItem != lastVisiblePosition && visibleItem != RecyclerView.NO_POSITION) {
            lastVisiblePosition = visibleItem
            val pdfPageIndex = (adapter as PdfPagesAdapter).getPdfPageIndex(visibleItem)
            pdfPageIndex?.let { index ->
                val event = Arguments.createMap().apply {
                    putInt("pdfPageIndex", index)
                }
                (context as ReactContext).getJSModule(RCTEventEmitter::class.java)
                    .receiveEvent((parent as ViewGroup).id, "onPageChange", event)
            }
        }
    }

    /**
     * Searched by findLinkAnnotation on each tap; while it is empty, no tap becomes a link tap.
     */
    var linkAnnotations: List<LinkAnnotation> = listOf()

    /**
     * Each request also posts one manual layout and onLayout with the current bounds; the flag
     * folds repeated requests into a single posted pass.
     */
    override fun requestLayout() {
        super.requestLayout()
        if (!mRequestedLayout) {
            mRequestedLayout = true
            post {
                mRequestedLayout = false
                layout(left, top, right, bottom)
                this.onLayout(false, left, top, right, bottom)
            }
        }
    }

    private var mRequestedLayout = false

    /**
     * Ignores positions outside the adapter's range and does nothing when no adapter is set.
     */
    fun goToPosition(position: Int) {
        val itemCount = adapter?.itemCount ?: return
        if (position in 0 until itemCount) {
            scrollToPosition(position)
        }
    }

    /**
     * Stays NO_POSITION until onScrolled first records a fully visible item.
     */
    private var lastVisiblePosition = RecyclerView.NO_POSITION

    inner class GestureListener : GestureDetector.SimpleOnGestureListener() {

        /**
         * Pans only while zoomed and not pinching; distanceX is the previous point minus the
         * current one, so it is subtracted to follow the finger.
         */
        override fun onScroll(
            e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float
        ): Boolean {
            if (!isScaling && scaleFactor > minZoom) {
                tranX = (tranX - distanceX).coerceIn(-maxTranX, 0f)
                tranY = (tranY - distanceY).coerceIn(-maxTranY, 0f)
                invalidate()
            }
            return super.onScroll(e1, e2, distanceX, distanceY)
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            // Looks the page view up by the stored position, so the tap applies to the last fully
            // visible item.
            val visibleItem = (layoutManager as LinearLayoutManager)
                .findViewByPosition(lastVisiblePosition)
            val imageView = visibleItem?.findViewById<ImageView>(R.id.image) ?: return false

            // Reverses dispatchDraw's translate-then-scale: a tap at x 500 with tranX -200 at
            // scale 2 gives content x 350.
            val contentX = (e.x - tranX) / scaleFactor
            val contentY = (e.y - tranY) / scaleFactor

            var pdfPageIndex = (adapter as PdfPagesAdapter).getPdfPageIndex(
                lastVisiblePosition
            ) ?: 0
            val drawable = imageView.drawable
            val drawableWidth = drawable.intrinsicWidth
            val drawableHeight = drawable.intrinsicHeight

            val viewWidth = imageView.width.toFloat()
            val viewHeight = imageView.height.toFloat()

            // The drawable is assumed to be fit-centred in the ImageView. For a 1000x1500 view and
            // a 2000x1400 drawable, the scale is 0.5, the drawn size is 1000x700 and offsetY is
            // 400.
            val scaleX = viewWidth / drawableWidth
            val scaleY = viewHeight / drawableHeight
            val scale = minOf(scaleX, scaleY)

            val drawnWidth = drawableWidth * scale
            val drawnHeight = drawableHeight * scale

            val offsetX = (imageView.width - drawnWidth) / 2f
            val offsetY = (imageView.height - drawnHeight) / 2f

            // Tap position as a 0-to-1 fraction of the drawn page; anything outside that range
            // sends no event.
            val relativeX = (contentX - offsetX) / drawnWidth
            val relativeY = (contentY - offsetY) / drawnHeight

            if (relativeX < 0 || relativeY < 0 || relativeX > 1 || relativeY > 1) {
                println("Tap outside of PDF")
                return super.onSingleTapConfirmed(e)
            }

            // best matching PDF page format
            val pdfPageWidth = if (drawableWidth > drawableHeight) 1614 else 807
            // A drawable wider than it is tall uses twice the single-page width, which lets the
            // spread check below split it in half.
            val pdfPageHeight = 1133

            var pdfPointX = relativeX * pdfPageWidth
            val pdfPointY = relativeY * pdfPageHeight

            // An item that holds two PDF pages is a spread. A point past the first page's width
            // belongs to the next page: x 1000 becomes 193 on pdfPageIndex + 1.
            val layoutWidth = (adapter as PdfPagesAdapter).readerPages.getOrNull(lastVisiblePosition)?.pdfPageIndices?.size
                ?: 1
            if (layoutWidth == 2 && pdfPointX > 807) {
                pdfPointX -= 807
                pdfPageIndex += 1
            }
            // Annotations are matched with y measured from the page bottom, while the event below
            // reports y from the top.
            val foundAnnotation = findLinkAnnotation(pdfPointX, pdfPageHeight - pdfPointY, pdfPageIndex)


            val event = Arguments.createMap()
            val position = Arguments.createMap()

            position.putDouble("x", pdfPointX.toDouble())
            position.putDouble("y", pdfPointY.toDouble())
            event.putInt("pdfPageIndex", pdfPageIndex)
            event.putMap("position", position)

            println("Tapped on pdf: x=${pdfPointX}, y=${pdfPointY}, pdfPageIndex=${pdfPageIndex}")

            // A hit sends onLinkTap carrying the annotation url; otherwise the same payload goes
            // out as onSingleTap.
            when (foundAnnotation) {
                null -> (context as ReactContext).getJSModule(RCTEventEmitter::class.java)
                    .receiveEvent((parent as ViewGroup).id, "onSingleTap", event)

                else -> {
                    event.putString("url", foundAnnotation.url)
                    (context as ReactContext).getJSModule(RCTEventEmitter::class.java)
                        .receiveEvent((parent as ViewGroup).id, "onLinkTap", event)
                }
            }

            return super.onSingleTapConfirmed(e)
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            // At minimum zoom, zooms to maxZoom around the tap. Otherwise it recovers the fixed
            // point from tranX = x * (1 - s) and zooms back out around it, e.g. scale 5 and tranX
            // -800 give x 200. That branch never divides by zero, because there scaleFactor is not
            // 1.
            if (scaleFactor == minZoom) {
                animateZoomTo(e.x, e.y, scaleFactor, maxZoom)
            } else {
                animateZoomTo(tranX / (1 - scaleFactor), tranY / (1 - scaleFactor), scaleFactor, minZoom)
            }
            return true
        }

        /**
         * Each frame rebuilds the pan limits and sets the translation so the point (x, y) stays
         * still on screen. It sets no clamp, but for x between 0 and width the result already lies
         * within the limits.
         */
        private fun animateZoomTo(x: Float, y: Float, currentScale: Float, targetScale: Float) {
            ValueAnimator.ofFloat(currentScale, targetScale).apply {
                duration = 300
                interpolator = AccelerateDecelerateInterpolator()
                addUpdateListener { animation ->
                    scaleFactor = animation.animatedValue as Float
                    maxTranX = width * scaleFactor - width
                    maxTranY = height * scaleFactor - height
                    tranX = x * (1 - scaleFactor)
                    tranY = y * (1 - scaleFactor)
                    invalidate()
                }
                start()
            }
        }
    }

    /**
     * Returns the first annotation in list order whose box, edges included, holds the point on the
     * given page, with y measured up from the bottom.
     */
    fun findLinkAnnotation(pdfPointX: Float, pdfPointY: Float, pdfPageIndex: Int): LinkAnnotation? {
        linkAnnotations.forEach {
            if (it.page == pdfPageIndex && pdfPointX >= it.x && pdfPointX <= it.x + it.width && pdfPointY >= it.y && pdfPointY <= it.y + it.height) {
                return it
            }
        }
        return null
    }

    // The list only scrolls once the zoomed content has been panned to the matching edge
    fun calculateScrollAmount(dy: Int): Int {
        if (dy == 0) return 0
        return if (dy > 0 && !(tranY > -maxTranY) || dy < 0 && !(tranY < 0)) (dy / scaleFactor).toInt() else 0
    }

    inner class ScaleListener : ScaleGestureDetector.OnScaleGestureListener {
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            isScaling = true
            return true
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val prevScaleFactor = scaleFactor
            // The detector reports the change since the last event, so it is multiplied in and
            // then clamped.
            scaleFactor *= detector.scaleFactor
            scaleFactor = scaleFactor.coerceIn(minZoom, maxZoom)

            maxTranX = width * scaleFactor - width
            maxTranY = height * scaleFactor - height

            scaleFocusX = detector.focusX
            scaleFocusY = detector.focusY

            // Shifts the translation so the content point under the pinch focus stays under the
            // fingers, from the current zoom and pan. With focus 200 going from zoom 1 to 2,
            // tranX drops by 200, and 200 * 2 - 200 = 200.
            tranX = scaleFocusX - (scaleFocusX - tranX) * scaleFactor / prevScaleFactor
            tranX = tranX.coerceIn(-maxTranX, 0f)
            tranY = scaleFocusY - (scaleFocusY - tranY) * scaleFactor / prevScaleFactor
            tranY = tranY.coerceIn(-maxTranY, 0f)

            // Overscroll effects are switched off while zoomed and restored at scale 1.
            overScrollMode = if (scaleFactor > minZoom) OVER_SCROLL_NEVER else OVER_SCROLL_IF_CONTENT_SCROLLS

            invalidate()

            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            isScaling = false
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Both detectors and super see every event; running them first keeps the final || from
        // skipping any of them.
        val isScaled = scaleDetector.onTouchEvent(ev)
        val isGestured = gestureDetector.onTouchEvent(ev)
        return super.onTouchEvent(ev) || isGestured || isScaled
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Translate before scale, so screen = tran + scaleFactor * content, which is what the tap
        // mapping reverses.
        canvas.translate(tranX, tranY)
        canvas.scale(scaleFactor, scaleFactor)

        super.dispatchDraw(canvas)
    }
}
