/*
 * Downloads the given URL on the IO dispatcher and streams its body into a cache file, returning
 * that file.
 */
package de.tortano.pdfrenderer

import android.content.Context

import com.newrelic.agent.android.instrumentation.URLConnectionInstrumentation

import java.io.File
import java.io.FileOutputStream
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadFile(context: Context, url: String): File {
    return withContext(Dispatchers.IO) {
        //todo handle exceptions
        val urlConnection = URLConnectionInstrumentation.openConnection(URL(url).openConnection())
        val inputStream = urlConnection.getInputStream()
        // Fixed name, so each call truncates and replaces the previous download.
        val file = File(context.cacheDir, "temp.pdf")
         val output = FileOutputStream(file)
        inputStream.use {
            output.use {
                val buffer = ByteArray(4 * 1024) // or other buffer size
                var read = 0
                // read returns -1 at end of stream; a short last chunk writes only its read bytes.
                while (inputStream.read(buffer).also { read = it } != -1) {
                    output.write(buffer, 0, read)
                }

                output.flush()
            }
        }
        // Returned after use has closed both streams.
        file
    }
}
