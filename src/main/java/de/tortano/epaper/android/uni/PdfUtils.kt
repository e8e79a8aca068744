/*
 * Gives JS a promise-based page count: it opens the file read-only with the platform PdfRenderer,
 * resolves the promise with the count and rejects it on any exception.
 */
package de.tortano.epaper.android.uni

import android.content.Context
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.io.File

class PdfUtils(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName() = "PdfUtils";

    @ReactMethod
    fun getPageCount(filePath: String, promise: Promise) {
        try {
            val pageCount = getPageCount(reactContext, filePath)
            promise.resolve(pageCount)
        } catch (e: Exception) {
            promise.reject("Error getting page count", e)
        }
    }

    private fun getPageCount(context: Context, path: String): Int {
        val descriptor = ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY)
        // If the renderer cannot be created, the descriptor is closed before the exception is
        // rethrown, and the public method turns that exception into a rejection.
        val renderer = try { PdfRenderer(descriptor) } catch (e: Exception) { descriptor.close(); throw e }
        val pageCount = renderer.pageCount;
        renderer.close()
        descriptor.close()
        return pageCount;
    }
}
