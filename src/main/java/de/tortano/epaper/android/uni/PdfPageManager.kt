/*
 * Backs a React Native view type named "RNPdfPage" whose path and page props show one page of a
 * PDF as an image. All views from this manager share one loaded file, one path and one loading
 * flag. Setting the path drops the loaded file and starts a new load. Setting the page either
 * renders at once or queues the view until the load finishes. All coroutines run on the main
 * dispatcher.
 */
package de.tortano.epaper.android.uni

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import de.tortano.pdfrenderer.PdfPageRenderer
import de.tortano.pdfrenderer.loadFile
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PdfPageManager(private val callerContext: ReactApplicationContext) : SimpleViewManager<OurView>(),
    CoroutineScope {
    companion object {
        const val REACT_CLASS = "RNPdfPage"
    }

    override fun getName() = REACT_CLASS

    private var job = Job()

    /**
     * Views waiting for the file to load; loadPdf renders each one and then empties the list.
     */
    internal val viewsToRender: MutableList<OurView> = mutableListOf()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    private var pdfFile: File? = null
    private var isLoadingFile: Boolean = false
    private var path: String = ""

    override fun createViewInstance(reactContext: ThemedReactContext): OurView {
        return OurView(reactContext)
    }

    @ReactProp(name = "path")
    fun setPath(view: OurView, newPath: String) {
        // The same path set again is ignored, so the file is not loaded twice.
        if (path != newPath) {
            path = newPath
            pdfFile = null
            isLoadingFile = false
            loadPdf(view)
        }
    }

    /**
     * Renders at once if the file is loaded; otherwise queues the view and starts a load only if
     * none is running, so many views share one load.
     */
    fun renderPage(view: OurView) {
        pdfFile?.let {
            launch {
                kotlin.runCatching {
                    renderPdf(view, pdfFile!!)
                }
            }
        } ?: run {
            viewsToRender.add(view)
            if (!isLoadingFile) {
                loadPdf(view)
            }
        }
    }

    private fun loadPdf(view: OurView) {
        isLoadingFile = true
        launch {
            val file = runCatching {
                loadFile(view.context, path).also {
                    pdfFile = it
                }
            }
            // The flag is cleared so a later renderPage can try again; queued views stay in the
            // list.
            if (file.isFailure) {
                isLoadingFile = false
                return@launch
            }
            viewsToRender.forEach {
                renderPdf(it, file.getOrThrow())
            }
            viewsToRender.clear()
            isLoadingFile = false
        }
    }

    private suspend fun renderPdf(view: OurView, file: File) {
        // The page prop counts from 1, so page 1 asks the renderer for index 0.
        PdfPageRenderer(file, mutableListOf()).render(view.page - 1, 320).apply {
            // A failed render leaves the view's current image unchanged.
            if (isSuccess) view.setImageBitmap(getOrThrow())
        }
    }

    @ReactProp(name = "page")
    fun setPage(view: OurView, page: Int) {
        // The page is stored first because renderPdf reads view.page.
        view.page = page
        renderPage(view)
    }
}
