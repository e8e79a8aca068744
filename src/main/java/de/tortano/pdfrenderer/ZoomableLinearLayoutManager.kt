/*
 * Routes every vertical scroll through the attached ZoomableRecyclerView, which may shrink the
 * distance before LinearLayoutManager applies it.
 */
package de.tortano.pdfrenderer

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Vertical pages; while a page is zoomed the list scrolls only once the page has been panned to the
 * edge in the scroll direction (ZoomableRecyclerView.calculateScrollAmount).
 */
class ZoomableLinearLayoutManager(context: Context) : LinearLayoutManager(context) {

    private var recyclerView: ZoomableRecyclerView? = null

    override fun onAttachedToWindow(view: RecyclerView) {
        super.onAttachedToWindow(view)
        // Stays null when attached to a plain RecyclerView, and scrolls then pass through
        // unchanged.
        recyclerView = view as? ZoomableRecyclerView
    }

    /**
     * Returns the distance LinearLayoutManager actually scrolled, which can be less than dy.
     */
    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int =
        super.scrollVerticallyBy(recyclerView?.calculateScrollAmount(dy) ?: dy, recycler, state)
}
