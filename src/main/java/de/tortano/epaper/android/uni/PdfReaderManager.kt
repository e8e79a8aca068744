/*
 * Displays a PDF in a React Native view as a zoomable list of pages, which can be paired into
 * spreads and can include ad pages. createViewInstance starts a main-thread coroutine that loads
 * the file from the path prop and reads page sizes and URI links with PDFBox. From the page sizes
 * it builds a single-page and a double-page layout of ReaderPage entries, starts loading ads and
 * attaches a PdfPagesAdapter. The view-mode prop and the goToPdfPageIndex command both find a PDF
 * page index in whichever layout is active and scroll to that position.
 */
package de.tortano.epaper.android.uni

import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.view.View
import android.widget.FrameLayout

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.interactive.action.PDActionURI
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink

import de.tortano.pdfrenderer.PdfPagesAdapter
import de.tortano.pdfrenderer.ZoomableRecyclerView
import de.tortano.pdfrenderer.loadFile

import java.io.File

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Inserts only when the index is a valid insertion point, from 0 up to and including size (which
 * appends); any other index is ignored without an error.
 */
fun <T> MutableList<T>.addSafely(index: Int, element: T) {
    if (index >= 0 && index <= size) {
        add(index, element)
    }
}

class PdfReaderManager(private val callerContext: ReactApplicationContext) : SimpleViewManager<View>(), CoroutineScope {

    companion object {
        const val REACT_CLASS = "RNPdfReader"
    }

    /**
     * The adPlacements prop replaces this list as a whole, and loadAds reads it once after the
     * file has loaded.
     */
    private var adPlacements = mutableListOf<AdPlacement>()
    /**
     * Both layouts are built from the same page dimensions, and loaded ads are inserted into both.
     * The adapter gets the one that isDoublePageView selects.
     */
    private var readerPagesForSinglePage = mutableListOf<ReaderPage>()
    private var readerPagesForDoublePage = mutableListOf<ReaderPage>()
    private var isDoublePageView = false
    private var path = ""
    /**
     * Holds the last PDF page requested by command, so a later view-mode switch can scroll back to
     * the same page.
     */
    private var pdfPageIndex = 0

    private var recyclerView: ZoomableRecyclerView? = null
    private val job = Job()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    override fun getName() = REACT_CLASS

    /**
     * Only goToPdfPageIndex is handled, and it reads the target PDF page from the first argument;
     * other commands and null arguments are ignored.
     */
    override fun receiveCommand(root: View, commandId: String, args: ReadableArray?) {
        when (commandId) {
            "goToPdfPageIndex" -> {
                args?.let {
                    val pdfPageIndex = it.getInt(0)
                    goToPdfPageIndex(pdfPageIndex)
                }
            }
        }
    }

    /**
     * The index is stored before the lookup, so setIsDoublePageView still has it even when no
     * position holds that page yet.
     */
    private fun goToPdfPageIndex(pdfPageIndex: Int) {
        this.pdfPageIndex = pdfPageIndex
        val index = findReaderPagePositionForPdfIndex(pdfPageIndex) ?: return
        recyclerView?.goToPosition(index)
        println("isDoublePage ${isDoublePageView}, pdfIndex ${pdfPageIndex}, position ${index}")
    }

    @ReactProp(name = "isDoublePageView")
    fun setIsDoublePageView(view: View, isDoublePageView: Boolean) {
        println("isDoublePageView")
        this.isDoublePageView = isDoublePageView
        val adapter = recyclerView?.adapter
        println("recyclerView ${recyclerView}, adapter ${adapter}, isDoublePageView ${isDoublePageView}, pdfPageIndicesForDoublePagePositions ${readerPagesForDoublePage}, pdfPageIndicesForSinglePagePositions ${readerPagesForSinglePage}")

        // Before the adapter exists, only the flag is stored and createViewInstance picks the
        // layout later. Once the adapter exists, it gets the other list and scrolls to the
        // position that holds the remembered PDF page. The return leaves the method when no
        // position matches.
        recyclerView?.adapter?.let {
            with(it as PdfPagesAdapter) {
                this.readerPages = if (isDoublePageView) readerPagesForDoublePage else readerPagesForSinglePage
                val index = findReaderPagePositionForPdfIndex(pdfPageIndex) ?: return
                recyclerView?.goToPosition(index)
            }
        }
    }

    @ReactProp(name = "path")
    fun setPath(view: View, path: String) {
        this.path = path
    }

    @ReactProp(name = "adPlacements")
    fun setAdPlacements(view: View, adPlacements: ReadableArray) {
        // Entries without an adUnitId are dropped. readerPageIndex is a position in the reader
        // layout, not a PDF page index.
        var adPlacementsList = mutableListOf<AdPlacement>()
        for (i in 0 until adPlacements.size()) {
            val adPlacementMap = adPlacements.getMap(i)
            val adUnitId = adPlacementMap.getString("adUnitId")
            val readerPageIndex = adPlacementMap.getInt("readerPageIndex")
            if (adUnitId != null) {
                adPlacementsList.add(AdPlacement(adUnitId, readerPageIndex))
            }
        }
        this.adPlacements = adPlacementsList
    }

    override fun createViewInstance(context: ThemedReactContext): View {
        val rootView = FrameLayout(context)
        rootView.setBackgroundColor(Color.WHITE)
        // path is read inside the coroutine, so the value present when the coroutine runs is used,
        // not the value at view creation.
        launch {
            recyclerView = ZoomableRecyclerView(context)
            rootView.addView(recyclerView)
            println("--- load path")
            launch {
                val file = loadFile(context, path)
                val (linkAnnotations, pageDimensions) = extractLinksAndDimensions(file)
                // Both layouts must exist before loadAds, because the ad listeners insert into
                // these lists.
                readerPagesForDoublePage = getReaderPagesForDoublePage(pageDimensions)
                readerPagesForSinglePage = getReaderPagesForSinglePage(pageDimensions)
                loadAds(context, rootView)
                println("Number of positions in double page view ${readerPagesForDoublePage.size} ")
                recyclerView?.linkAnnotations = linkAnnotations
                println("Number of link annotations: ${linkAnnotations.size}")
                file.deleteOnExit()
                val adapter = PdfPagesAdapter(file, mutableListOf(), context)
                recyclerView?.setAdapter(adapter)
                adapter.readerPages = if (isDoublePageView) readerPagesForDoublePage else readerPagesForSinglePage
            }
            println("--- loaded path")

        }
        return rootView
    }

    internal fun loadAds(context: ThemedReactContext, rootView: FrameLayout) {
        adPlacements.forEach { adPlacement ->
            val density = context.resources.displayMetrics.density
            val adSize = AdSize(766, 1024)
            val adView = AdManagerAdView(context).apply {
                setAdSizes(adSize)
                adUnitId = adPlacement.adUnitId
            }
            // make it fill the available space
            rootView.post {
                // This runs after layout, so the root view has its size. For example, a 1080×2000
                // px view at density 2.625 is about 411×762 dp, which gives scales of 0.537 and
                // 0.744; the smaller value, 0.537, is applied to both axes.
                val availableWidthDp = rootView.width / density
                val availableHeightDp = rootView.height / density
                val scaleX = availableWidthDp / adSize.width
                val scaleY = availableHeightDp / adSize.height
                val scale = minOf(scaleX, scaleY) // use min to avoid cropping
                adView.scaleX = scale
                adView.scaleY = scale
            }

            val adRequest = AdManagerAdRequest.Builder().build()
            adView.loadAd(adRequest)

            // On success, the same ad view is inserted as a page with no PDF indices into both
            // layouts at readerPageIndex, which shifts later positions by one. addSafely skips
            // indices that are out of range. Failures are only logged.
            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    println("On Ad Loaded")
                    readerPagesForSinglePage.addSafely(adPlacement.readerPageIndex, ReaderPage(listOf(), adView))
                    readerPagesForDoublePage.addSafely(adPlacement.readerPageIndex, ReaderPage(listOf(), adView))
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    super.onAdFailedToLoad(adError)
                    println("Ad Failed to Load: ${adError.message}")
                }
            }

        }
    }

    /**
     * Returns the first position in the active layout whose page list contains the PDF index, or
     * null if none does. For example, in the double layout of six portrait pages, PDF page 4 is at
     * position 2 ([3,4]). Ad pages hold no indices and never match.
     */
    private fun findReaderPagePositionForPdfIndex(pdfIndex: Int): Int? {
        val readerPages = if (isDoublePageView) readerPagesForDoublePage else readerPagesForSinglePage
        readerPages.forEachIndexed { index, readerPage ->
            if (pdfIndex in readerPage.pdfPageIndices) return@findReaderPagePositionForPdfIndex index
        }
        return null
    }

    @ReactMethod
    fun getPageCount(context: ThemedReactContext, path: String): Int {
        val file = File(path);
        val renderer = PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
        val pageCount = renderer.pageCount;
        renderer.close()
        return pageCount
    }

    /**
     * Registers onPageChange, onSingleTap and onLinkTap as direct events, each under a
     * registration name equal to its own name.
     */
    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> {
        val export: MutableMap<String, Any> = HashMap()
        export["onPageChange"] = MapBuilder.of("registrationName", "onPageChange")
        export["onSingleTap"] = MapBuilder.of("registrationName", "onSingleTap")
        export["onLinkTap"] = MapBuilder.of("registrationName", "onLinkTap")
        return export
    }

    /**
     * Makes one entry per PDF page in order, with no ads; for example, three pages give [0], [1],
     * [2].
     */
    internal fun getReaderPagesForSinglePage(pageDimension: List<PageDimension>): MutableList<ReaderPage> {
        val readerPages = mutableListOf<ReaderPage>()
        pageDimension.indices.forEach { readerPages.add(ReaderPage(listOf(it), null)) }
        return readerPages
    }

    /**
     * Landscape pages stay single and portrait pages are paired with the next page, but never with
     * the back page. For example, six portrait pages give [0], [1,2], [3,4], [5], and five give
     * [0], [1,2], [3], [4].
     */
    internal fun getReaderPagesForDoublePage(pageDimension: List<PageDimension>): MutableList<ReaderPage> {
        val readerPages = mutableListOf<ReaderPage>()
        // Always include the front page as single
        readerPages.add(ReaderPage(listOf(0), null))
        // Process middle pages with double-page logic
        var i = 1
        // endIndex is the back page. A one-page document yields only [0], because the loop does
        // not run and the back page is skipped.
        val endIndex = pageDimension.size - 1
        while (i < endIndex) {
            val pageDim = pageDimension[i]
            // A page counts as landscape only when its width is greater than its height, so a
            // square page is treated as portrait and paired.
            if (pageDim.width > pageDim.height || i + 1 == endIndex) {
                readerPages.add(ReaderPage(listOf(i), null))
                i++
            } else {
                readerPages.add(ReaderPage(listOf(i, i + 1), null))
                i += 2
            }
        }
        // Always include the back page as single
        if (endIndex > 0) readerPages.add(ReaderPage(listOf(endIndex), null))
        return readerPages
    }

    /**
     * Loads the document with PDFBox and records each page's media box size by page index. It also
     * records each link annotation whose action is a URI, with its rectangle in PDF units from the
     * lower-left corner, and skips links with other actions. If loading or reading fails, the
     * error is printed and whatever was collected up to that point is returned.
     */
    internal fun extractLinksAndDimensions(file: File): Pair<List<LinkAnnotation>, List<PageDimension>> {
        val linkAnnotations = mutableListOf<LinkAnnotation>()
        val pageDimensions = mutableListOf<PageDimension>()

        var document: PDDocument? = null
        try {
            document = PDDocument.load(file)

            document.pages.forEachIndexed { pageIndex, page ->
                val annotations = page.annotations
                val mediaBox = page.mediaBox
                val pdfWidth = mediaBox.width
                val pdfHeight = mediaBox.height
                pageDimensions.add(PageDimension(pageIndex, pdfWidth, pdfHeight))

                annotations.forEach { annotation ->
                    if (annotation is PDAnnotationLink) {
                        val rectangle = annotation.rectangle
                        val action = annotation.action

                        if (action is PDActionURI) {
                            val url = action.uri

                            linkAnnotations.add(
                                LinkAnnotation(
                                    x = rectangle.lowerLeftX,
                                    y = rectangle.lowerLeftY,
                                    width = rectangle.width,
                                    height = rectangle.height,
                                    url = url,
                                    page = pageIndex
                                )
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            document?.close()
        }
        return Pair(linkAnnotations, pageDimensions)
    }
}
