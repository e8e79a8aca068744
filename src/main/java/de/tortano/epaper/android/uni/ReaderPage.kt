/*
 * Holds a reader page's PDF page indices and optional ad view.
 */
package de.tortano.epaper.android.uni

import android.view.View

data class ReaderPage(val pdfPageIndices: List<Int>, var adUnitView: View?)
