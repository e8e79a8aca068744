/*
 * Plugs the PDF features into React Native: one native module and two view managers, all built on
 * the same application context.
 */
package de.tortano.epaper.android.uni

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader

/**
 * Registers the PDF views RNPdfPage and RNPdfReader and the PdfUtils module. PDFBox reads its
 * fonts from the app's assets, so its loader is initialised first.
 */
class PdfRendererPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        // Runs every time React asks this package for modules, always before PdfUtils is
        // constructed.
        PDFBoxResourceLoader.init(reactContext.applicationContext)
        return listOf(PdfUtils(reactContext))
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*>> =
        listOf(PdfPageManager(reactContext), PdfReaderManager(reactContext))
}
