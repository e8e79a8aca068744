/*
 * Supplies a RecyclerView with reader pages, each shown either as a rendered PDF image or as an ad
 * view. A page's view type depends only on whether its adUnitView is set. Ad pages get a bare
 * FrameLayout that hosts that view, and other pages inflate PdfPageBinding. PDF bitmaps are
 * rendered off the main thread by a lazily built PdfPageRenderer. Every render call runs on one
 * shared single-thread dispatcher, so calls never overlap, and results are set on the main thread.
 */
package de.tortano.pdfrenderer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation

import de.tortano.epaper.android.uni.LinkAnnotation
import de.tortano.epaper.android.uni.R
import de.tortano.epaper.android.uni.ReaderPage
import de.tortano.epaper.android.uni.databinding.PdfPageBinding

import java.io.File
import java.util.concurrent.Executors

import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PdfPagesAdapter(
    private val pdfFile: File,
    private val linkAnnotations: List<LinkAnnotation>,
    private val context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Resolutions for rendering the bitmaps
    private val singlePageResolution: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) 3500 else 2160
    /**
     * Each half of a two-page spread is rendered at this size, so a spread's bitmap holds two such
     * renders side by side.
     */
    private val doublePageResolution: Int = 2160

    /**
     * Built on the first render call, which is always on the single-thread dispatcher. The pointer
     * drawable is shrunk to one sixth per side using integer division, so a 300x125 image becomes
     * 50x20.
     */
    private val pdfPageRenderer: PdfPageRenderer by lazy {
        val pointerImage = BitmapFactoryInstrumentation.decodeResource(context.resources, R.drawable.pointer)
        val pointerImageScaled = Bitmap.createScaledBitmap(pointerImage, pointerImage.width / 6, pointerImage.height / 6, true)
        PdfPageRenderer(pdfFile, linkAnnotations, pointerImageScaled)
    }

    /**
     * Every assignment calls notifyDataSetChanged, so all visible items rebind even when only one
     * page changed.
     */
    var readerPages: List<ReaderPage> = listOf()
        set(value) {
            field = value

            notifyDataSetChanged()
        }

    // Use a single threaded dispatcher for all PdfPageRenderer operations
    private val singleThreadDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()


    /**
     * Returns null when the page has no PDF indices. For a spread, only the left index is
     * returned.
     */
    fun getPdfPageIndex(position: Int): Int? = readerPages[position].pdfPageIndices.firstOrNull()

    // Define view types
    companion object {
        const val VIEW_TYPE_PDF_IMAGE = 1
        const val VIEW_TYPE_AD = 2

    }

    override fun getItemViewType(position: Int): Int {
        // A page with a non-null adUnitView is always an ad, whatever its pdfPageIndices hold.
        return when (readerPages[position].adUnitView) {
            null -> VIEW_TYPE_PDF_IMAGE
            else -> VIEW_TYPE_AD
        }
    }

    class AdViewHolder(adView: View) : RecyclerView.ViewHolder(adView)

    class PdfPageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_PDF_IMAGE -> createPdfPageViewHolder(parent)
            VIEW_TYPE_AD -> createAdViewHolder(parent)
            else -> throw IllegalArgumentException("Unknown view type: $viewType")
        }
    }

    private fun createPdfPageViewHolder(
        parent: ViewGroup
    ): PdfPageViewHolder {
        val binding = PdfPageBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return PdfPageViewHolder(binding.root)
    }

    private fun createAdViewHolder(parent: ViewGroup): AdViewHolder {
        // The container fills the parent, and bindAdViewHolder later places and centers the ad
        // inside it.
        return AdViewHolder(FrameLayout(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        })
    }

    override fun getItemCount(): Int = readerPages.size

    private fun bindPdfPageViewHolder(
        holder: PdfPageViewHolder,
        position: Int
    ) {
        val imageView: ImageView = holder.itemView.findViewById(R.id.image)
        // A recycled holder may still show another page's bitmap, so it is cleared before the
        // asynchronous render starts.
        imageView.setImageBitmap(null)
        val pdfPageIndices = readerPages[position].pdfPageIndices
        // Use single thread dispatcher to prevent errors from PdfPageRenderer
        val scope = CoroutineScope(singleThreadDispatcher)
        scope.launch {
            // Exactly two indices form a spread. Any other count renders only the first index at
            // single-page resolution.
            if (pdfPageIndices.size == 2) {
                val bitmap1Result = pdfPageRenderer.render(pdfPageIndices[0], doublePageResolution)
                val bitmap2Result = pdfPageRenderer.render(pdfPageIndices[1], doublePageResolution)

                val bitmap1 = bitmap1Result.getOrNull()
                val bitmap2 = bitmap2Result.getOrNull()

                // If either half fails, the spread is dropped and the image stays empty rather
                // than showing half a spread.
                if (bitmap1 == null || bitmap2 == null) {
                    return@launch
                }

                // Pages of 1000x1400 and 1000x1380 give a 2000x1400 bitmap. The second page is
                // drawn at x=1000, and the 20 rows below it are left undrawn.
                val combinedWidth = bitmap1.width + bitmap2.width
                val combinedHeight = max(bitmap1.height, bitmap2.height)

                // The combined bitmap uses the first page's config for both halves.
                val combinedBitmap = Bitmap.createBitmap(combinedWidth, combinedHeight, bitmap1.config)
                val canvas = Canvas(combinedBitmap)
                canvas.drawBitmap(bitmap1, 0f, 0f, null)
                canvas.drawBitmap(bitmap2, bitmap1.width.toFloat(), 0f, null)
                if (bitmap1Result.isSuccess) {
                    withContext(Dispatchers.Main) {
                        imageView.setImageBitmap(combinedBitmap)
                    }
                }
            } else {
                // On API 33 and higher this renders at 3500, otherwise at 2160.
                pdfPageRenderer.render(
                    pdfPageIndices[0],
                    singlePageResolution
                ).onSuccess { bitmap ->
                    withContext(Dispatchers.Main) {
                        imageView.setImageBitmap(bitmap)
                    }
                }
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Dispatch is by holder class, and any other holder type is left unbound.
        when (holder) {
            is PdfPageViewHolder -> bindPdfPageViewHolder(holder, position)
            is AdViewHolder -> bindAdViewHolder(holder, position)
        }
    }

    private fun bindAdViewHolder(holder: AdViewHolder, position: Int) {
        val page = readerPages[position]
        // A view can have only one parent, so the ad view is detached from any earlier container
        // first; addView throws otherwise. A recycled container first drops the ad it showed.
        val container = holder.itemView as FrameLayout
        container.removeAllViews()

        (page.adUnitView?.parent as? ViewGroup)?.removeView(page.adUnitView)

        // Set a fixed 1:1 aspect ratio and center the ad
        val layoutParams = FrameLayout.LayoutParams(10_000, 10_000).apply {
            gravity = Gravity.CENTER
        }
        // The same layout params replace whatever the ad view carried before, so they apply each
        // time the ad is rebound.
        page.adUnitView?.layoutParams = layoutParams

        container.addView(page.adUnitView)
    }
}
