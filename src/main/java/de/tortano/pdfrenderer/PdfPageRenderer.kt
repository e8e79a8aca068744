/*
 * Turns a page index into a Result holding either the finished bitmap or the exception thrown
 * while loading, reading or rendering. The PDF is parsed lazily on the first render call, and both
 * lazy fields are reused by every later call.
 */
package de.tortano.pdfrenderer

import android.graphics.Bitmap
import android.graphics.Canvas
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.rendering.PDFRenderer
import de.tortano.epaper.android.uni.LinkAnnotation
import java.io.File

/**
 * Renders single pages of a PDF file to bitmaps whose longer side is the given resolution in
 * pixels, and draws the pointer image centred on each link annotation of the page. The document is
 * opened on first use and stays open; calls must not overlap (callers use one thread).
 */
class PdfPageRenderer(
    private val file: File,
    private val linkAnnotations: List<LinkAnnotation>,
    private val pointer: Bitmap? = null
) {
    /**
     * Loaded on first access, so a missing or unreadable file fails that render call's Result, not
     * construction.
     */
    private val document: PDDocument by lazy { PDDocument.load(file) }
    private val renderer: PDFRenderer by lazy { PDFRenderer(document) }

    /**
     * Example: a 600 x 800 point media box with resolution 1600 gives scale 1600 / 800 = 2.0, so
     * the bitmap is about 1200 x 1600 pixels. An out-of-range page index also ends in a failed
     * Result.
     */
    fun render(pageIndex: Int, resolution: Int): Result<Bitmap> = runCatching {
        val mediaBox = document.getPage(pageIndex).mediaBox
        val scale = resolution / maxOf(mediaBox.width, mediaBox.height)
        val bitmap = renderer.renderImage(pageIndex, scale)
        if (pointer != null) {
            val canvas = Canvas(bitmap)
            linkAnnotations.filter { it.page == pageIndex }.forEach {
                // PDF y counts from the bottom edge, bitmap y from the top.
                val centerX = (it.x - mediaBox.lowerLeftX + it.width / 2) * scale
                // Example: a link at y 700 with height 40 on a box whose top is 842 has its centre
                // 842 - 700 - 20 = 122 points below the top, which is then multiplied by scale.
                val centerY = (mediaBox.upperRightY - it.y - it.height / 2) * scale
                // Subtracting half the pointer size puts the pointer's centre on the link's
                // centre; annotations of other pages were dropped by the filter.
                canvas.drawBitmap(pointer, centerX - pointer.width / 2f, centerY - pointer.height / 2f, null)
            }
        }
        bitmap
    }
}
